/*
 * Runs the rider's trip flow for one trip at a time. bootstrap reads the server config to choose
 * demo or signed-in mode, and connected then starts the realtime socket, device registration and
 * the first active-trip load. The current trip is held in tripId and tripState, which only
 * renderTrip writes and which the other actions read to build their URLs and guard themselves.
 * Changes from the server arrive through realtime events and through a 3-second poll that runs
 * between onResume and onPause. Both lead to loadActiveTrip or loadOffers, and from there to
 * renderTrip.
 */
package com.pribevex.todrive;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/** The rider's side of a trip: request, drivers' offers, then the active ride. */
public class MainActivity extends AppCompatActivity {
    private static final int REQ_LOCATION = 5101;

    private ApiClient api;
    private SessionManager session;
    private LocationManager locationManager;
    private RealtimeClient realtime;
    private OfferAdapter adapter;

    private TextView connection;
    private TextView status;
    private TextView activeName;
    private TextView activeState;
    private EditText pickupInput;
    private EditText dropoffInput;
    private EditText fareInput;
    private View requestBtn;
    private View updateFareBtn;
    private View radar;
    private RecyclerView offersList;
    private View activeCard;
    private View cancelBtn;

    /**
     * An empty tripId means no trip is shown, and most actions return early on it.
     */
    private String tripId = "";
    private String tripState = "";

    /**
     * Bound to the main looper, so poll runs on the UI thread and may touch views.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable poll = new Runnable() {
        @Override
        public void run() {
            // While a trip waits for offers this also refreshes them.
            if (!riderId().isEmpty()) loadActiveTrip();
            // The loop reschedules itself forever; the only thing that stops it is onPause
            // removing the pending run.
            handler.postDelayed(this, 3000);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        UiInsets.apply(this);
        api = new ApiClient(this);
        session = new SessionManager(this);
        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

        connection = findViewById(R.id.connectionText);
        status = findViewById(R.id.statusText);
        activeName = findViewById(R.id.activeDriverName);
        activeState = findViewById(R.id.activeDriverState);
        pickupInput = findViewById(R.id.pickupInput);
        dropoffInput = findViewById(R.id.dropoffInput);
        fareInput = findViewById(R.id.fareInput);
        requestBtn = findViewById(R.id.requestBtn);
        updateFareBtn = findViewById(R.id.updateFareBtn);
        radar = findViewById(R.id.radarSearchView);
        offersList = findViewById(R.id.offersList);
        activeCard = findViewById(R.id.activeRideCard);
        cancelBtn = findViewById(R.id.cancelRideBtn);

        // Each row's buttons pass that row's offer JSON to answerOffer.
        adapter = new OfferAdapter(new OfferAdapter.Listener() {
            @Override public void onAccept(JSONObject offer) { answerOffer(offer, "accept"); }
            @Override public void onReject(JSONObject offer) { answerOffer(offer, "reject"); }
        });
        offersList.setLayoutManager(new LinearLayoutManager(this));
        offersList.setAdapter(adapter);

        requestBtn.setOnClickListener(v -> requestRide());
        updateFareBtn.setOnClickListener(v -> updateFare());
        cancelBtn.setOnClickListener(v -> cancelRide());
        // DriverActivity opens on top of this screen without finishing it.
        findViewById(R.id.switchModeBtn).setOnClickListener(v -> startActivity(new Intent(this, DriverActivity.class)));
        // Location is optional: if permission is denied, requestRide still sends the request, just
        // without coordinates.
        if (!hasLocationPermission()) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, REQ_LOCATION);
        }
        // Sets the no-trip layout before any answer arrives; previous is still "", so no
        // trip-ended message appears.
        renderTrip(null);
        bootstrap();
    }

    /** The same start as the driver screen's, for the rider's demo id or signed-in user. */
    private void bootstrap() {
        connection.setText("جارٍ الاتصال…");
        api.get("/api/v1/config", new ApiClient.Callback() {
            @Override public void ok(JSONObject data) {
                boolean demo = data.optBoolean("demo", false);
                session.setDemo(demo);
                // The demo bootstrap call is made only when no rider id is stored yet, so later
                // launches reuse the same ids.
                if (demo && session.riderId().isEmpty()) {
                    api.post("/api/v1/demo/bootstrap", new JSONObject(), new ApiClient.Callback() {
                        @Override public void ok(JSONObject demoObj) {
                            // The driver id is kept for the driver side, for example for
                            // AccountActivity's demo query.
                            session.setDemoIds(demoObj.optString("riderId"), demoObj.optString("driverId"));
                            connected();
                        }
                        @Override public void fail(String error, int status) { connection.setText("غير متصل"); }
                    });
                } else if (!demo && session.token().isEmpty()) {
                    startActivity(new Intent(MainActivity.this, LoginActivity.class));
                    finish();
                } else {
                    // Reached in demo mode with an id already stored, or in signed-in mode with a
                    // token.
                    connected();
                }
            }
            // No retry of the config call is scheduled.
            @Override public void fail(String error, int status) { connection.setText("غير متصل"); }
        });
    }

    private void connected() {
        connection.setText("متصل");
        connectRealtime();
        FirebaseBootstrap.ensureNotificationChannel(this);
        FirebaseBootstrap.registerDevice(this, "rider");
        loadActiveTrip();
    }

    private void connectRealtime() {
        // The old client is disconnected first, so a second connect does not leave two sockets
        // delivering duplicate events.
        if (realtime != null) realtime.disconnect();
        realtime = new RealtimeClient(this);
        // The joins run on every transition to online, so a reconnect rejoins the rider's channel
        // and the current trip's channel.
        realtime.setStateListener(isOnline -> {
            connection.setText(isOnline ? "مباشر" : "متصل");
            if (isOnline) {
                realtime.joinUser(riderId());
                if (!tripId.isEmpty()) realtime.joinTrip(tripId);
            }
        });
        // Event payloads are ignored; each event only triggers a fresh fetch.
        realtime.on("offer:new", payload -> loadOffers());
        realtime.on("trip:state", payload -> loadActiveTrip());
        realtime.on("trip:cancelled", payload -> loadActiveTrip());
        realtime.connect();
    }

    /**
     * Empty until bootstrap or login has stored an id.
     */
    private String riderId() { return session.demo() ? session.riderId() : session.userId(); }

    private boolean hasLocationPermission() {
        return ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                || ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Prefers the GPS fix and falls back to the network provider. Returns null when permission is
     * missing, no fix exists, or the lookup throws.
     */
    private Location lastKnownLocation() {
        if (!hasLocationPermission()) return null;
        try {
            Location gps = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            return gps != null ? gps : locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
        } catch (Exception e) { return null; }
    }

    private void requestRide() {
        String pickup = pickupInput.getText().toString().trim();
        String dropoff = dropoffInput.getText().toString().trim();
        double fare = enteredFare();
        if (pickup.isEmpty() || dropoff.isEmpty()) { status.setText("اكتب نقطة الانطلاق والوجهة."); return; }
        // The negated test also rejects NaN, because NaN > 0 is false: "NaN" parses but is
        // refused, and "abc" becomes 0 and is refused.
        if (!(fare > 0)) { status.setText("اكتب أجرة صحيحة بالجنيه."); return; }
        String id = riderId();
        if (id.isEmpty()) return;
        try {
            JSONObject body = new JSONObject().put("pickup_address", pickup).put("dropoff_address", dropoff).put("rider_offer_egp", fare);
            // Only demo requests name the user in the body; signed-in requests rely on the token.
            if (session.demo()) body.put("user_id", id);
            Location location = lastKnownLocation();
            if (location != null) body.put("pickup_lat", location.getLatitude()).put("pickup_lng", location.getLongitude());
            // Disabling the button blocks double submits until one of the two callbacks turns it
            // back on.
            requestBtn.setEnabled(false);
            status.setText("جارٍ إرسال الطلب…");
            api.post("/api/v1/trips", body, new ApiClient.Callback() {
                @Override public void ok(JSONObject data) {
                    requestBtn.setEnabled(true);
                    // Rendering the new trip straight away joins its realtime channel and switches
                    // to the searching layout without waiting for a poll.
                    renderTrip(data.optJSONObject("trip"));
                }
                @Override public void fail(String error, int code) {
                    requestBtn.setEnabled(true);
                    status.setText("تعذر إرسال الطلب: " + error);
                }
            });
        } catch (Exception ignored) {}
    }

    /** The fare typed in fareInput, or 0 when it isn't a number. */
    private double enteredFare() {
        try { return Double.parseDouble(fareInput.getText().toString().trim()); } catch (Exception e) { return 0; }
    }

    /** While the trip waits for offers the rider may change the fare; drivers are told and see it again. */
    private void updateFare() {
        double fare = enteredFare();
        if (!(fare > 0)) { status.setText("اكتب أجرة صحيحة بالجنيه."); return; }
        // The fare is validated first, so with no trip a bad fare still shows its message.
        if (tripId.isEmpty()) return;
        try {
            JSONObject body = new JSONObject().put("rider_offer_egp", fare);
            if (session.demo()) body.put("user_id", riderId());
            api.patch("/api/v1/trips/" + tripId + "/fare", body, new ApiClient.Callback() {
                // fare is the value that was sent, shown in whole pounds.
                @Override public void ok(JSONObject data) { status.setText(String.format(Locale.US, "تم تحديث الأجرة إلى %.0f ج", fare)); }
                @Override public void fail(String error, int code) { status.setText("تعذر تحديث الأجرة: " + error); }
            });
        } catch (Exception ignored) {}
    }

    private void loadActiveTrip() {
        String id = riderId();
        if (id.isEmpty()) return;
        // Failures are ignored, and the next poll tick tries again.
        api.get("/api/v1/riders/" + id + "/active-trip", new ApiClient.Callback() {
            // An answer without a "trip" renders as no trip, which is how an ended or cancelled
            // trip clears the screen.
            @Override public void ok(JSONObject data) { renderTrip(data.optJSONObject("trip")); }
            @Override public void fail(String error, int code) { }
        });
    }

    /** No trip shows the request form; a searching trip the fare, the radar and offers; any other the ride card. */
    private void renderTrip(JSONObject trip) {
        // previous is used to detect a new trip (join its channel) and an ended one (show the
        // message).
        String previous = tripId;
        tripId = trip == null ? "" : trip.optString("id", "");
        tripState = trip == null ? "" : trip.optString("state", "");
        boolean searching = "searching".equals(tripState);
        for (View v : new View[]{pickupInput, dropoffInput, requestBtn}) v.setVisibility(trip == null ? View.VISIBLE : View.GONE);
        // The fare input stays visible while searching so that updateFare can read a new amount.
        fareInput.setVisibility(trip == null || searching ? View.VISIBLE : View.GONE);
        updateFareBtn.setVisibility(searching ? View.VISIBLE : View.GONE);
        radar.setVisibility(searching ? View.VISIBLE : View.GONE);
        offersList.setVisibility(searching ? View.VISIBLE : View.GONE);
        activeCard.setVisibility(trip != null && !searching ? View.VISIBLE : View.GONE);
        // Shown for any trip not in progress, which matches cancelRide's guard.
        cancelBtn.setVisibility(trip != null && !"in_progress".equals(tripState) ? View.VISIBLE : View.GONE);
        if (trip == null) {
            adapter.setItems(new ArrayList<>());
            // Because previous is "" after the first empty render, repeated empty polls do not
            // repeat the message.
            if (!previous.isEmpty()) status.setText("انتهت الرحلة. يمكنك طلب رحلة جديدة.");
            return;
        }
        // The join happens only when the id changes, so the 3-second poll does not rejoin. Before
        // connected, realtime is null, and the online listener joins later.
        if (!tripId.equals(previous) && realtime != null) realtime.joinTrip(tripId);
        if (searching) {
            status.setText("جارٍ البحث عن سائق…");
            // tripState is already "searching" at this point, which loadOffers requires.
            loadOffers();
            return;
        }
        // Stale offers are cleared once the trip has left the searching state.
        adapter.setItems(new ArrayList<>());
        // The parts are joined with spaces and then trimmed, so if make, model and plate are all
        // empty the result is "" and the separator is dropped.
        String car = (trip.optString("vehicle_make", "") + " " + trip.optString("vehicle_model", "") + " " + trip.optString("vehicle_plate", "")).trim();
        activeName.setText(trip.optString("driver_name", "سائق ToDrive") + (car.isEmpty() ? "" : " · " + car)
                + String.format(Locale.US, " · %.0f ج", trip.optDouble("agreed_fare_egp", trip.optDouble("rider_offer_egp", 0))));
        // States not listed below are shown as the raw state string.
        String label = tripState;
        if ("driver_selected".equals(tripState)) label = "تم قبول العرض، السائق يستعد";
        else if ("driver_arriving".equals(tripState)) label = "السائق في الطريق إليك";
        else if ("driver_arrived".equals(tripState)) label = "السائق وصل لنقطة الانطلاق";
        else if ("in_progress".equals(tripState)) label = "الرحلة جارية";
        activeState.setText(label);
        status.setText("");
    }

    private void loadOffers() {
        if (tripId.isEmpty() || !"searching".equals(tripState)) return;
        String url = "/api/v1/trips/" + tripId + "/offers";
        // Only demo requests add the rider id as a query.
        if (session.demo()) url += "?user_id=" + Uri.encode(riderId());
        api.get(url, new ApiClient.Callback() {
            @Override public void ok(JSONObject data) {
                JSONArray arr = data.optJSONArray("offers");
                List<JSONObject> items = new ArrayList<>();
                // Entries that are not JSON objects are skipped.
                if (arr != null) for (int i = 0; i < arr.length(); i++) if (arr.optJSONObject(i) != null) items.add(arr.optJSONObject(i));
                // The state is checked again when the answer arrives: if a render in between moved
                // the trip out of searching, a late answer must not refill the cleared list.
                if (!"searching".equals(tripState)) return;
                adapter.setItems(items);
                status.setText(items.isEmpty() ? "جارٍ البحث عن سائق…" : "اختر عرضًا من العروض");
            }
            @Override public void fail(String error, int code) { }
        });
    }

    /** Accepting gives the trip to that driver; rejecting drops the offer from the list. */
    private void answerOffer(JSONObject offer, String answer) {
        String offerId = offer.optString("id", "");
        if (tripId.isEmpty() || offerId.isEmpty()) return;
        try {
            JSONObject body = new JSONObject();
            if (session.demo()) body.put("user_id", riderId());
            api.post("/api/v1/trips/" + tripId + "/offers/" + offerId + "/" + answer, body, new ApiClient.Callback() {
                @Override public void ok(JSONObject data) {
                    // Accepting reloads the active trip so that the ride card appears; rejecting
                    // refetches offers so that the answered one drops out.
                    if ("accept".equals(answer)) loadActiveTrip(); else loadOffers();
                }
                @Override public void fail(String error, int code) { status.setText("تعذر الرد على العرض: " + error); }
            });
        } catch (Exception ignored) {}
    }

    private void cancelRide() {
        // Uses the same condition that hides the cancel button.
        if (tripId.isEmpty() || "in_progress".equals(tripState)) return;
        try {
            JSONObject body = new JSONObject().put("user_id", riderId()).put("reason", "ألغى الراكب الطلب");
            cancelBtn.setEnabled(false);
            api.post("/api/v1/trips/" + tripId + "/cancel", body, new ApiClient.Callback() {
                @Override public void ok(JSONObject data) {
                    cancelBtn.setEnabled(true);
                    // Clears the screen locally without waiting for the trip:cancelled event or a
                    // poll, then replaces the ended message with the cancellation text.
                    renderTrip(null);
                    status.setText("تم إلغاء الرحلة");
                }
                @Override public void fail(String error, int code) {
                    cancelBtn.setEnabled(true);
                    status.setText("لا يمكن إلغاء الرحلة الآن");
                }
            });
        } catch (Exception ignored) {}
    }

    @Override protected void onResume() {
        super.onResume();
        // Starts the poll loop at once each time the screen resumes.
        handler.post(poll);
    }

    @Override protected void onPause() {
        // The pending tick is removed so that no requests run while the screen is paused.
        handler.removeCallbacks(poll);
        super.onPause();
    }

    @Override protected void onDestroy() {
        // The socket is closed so that its listeners do not outlive the screen.
        if (realtime != null) realtime.disconnect();
        super.onDestroy();
    }
}

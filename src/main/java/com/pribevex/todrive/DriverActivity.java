/*
 * Runs the driver screen of a ride-hailing client against a REST backend and a realtime socket.
 * Going online sends GPS fixes upstream and lists nearby open trip requests. The driver can hide a
 * request, open it on a map preview, or send a fare offer. An accepted trip is then moved through
 * its states, with chat, sharing, SOS, cancel and rider rating. A 3-second main-thread poll and
 * socket events both call loadOpenTrips and loadActiveTrip, and these two rewrite the shared
 * fields online, selectedJob, activeTripId and the adapter contents. bootstrap must finish first,
 * because it settles demo mode and the driver id that nearly every request needs.
 */
package com.pribevex.todrive;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.GradientDrawable;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.RatingBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.snackbar.Snackbar;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.osmdroid.config.Configuration;
import org.osmdroid.tileprovider.tilesource.TileSourceFactory;
import org.osmdroid.util.BoundingBox;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Marker;
import org.osmdroid.views.overlay.Polyline;

/**
 * Both location providers are registered with this activity as their listener, so GPS and network
 * fixes all arrive at onLocationChanged and a single removeUpdates stops both.
 */
public class DriverActivity extends AppCompatActivity implements LocationListener {
    /**
     * Permission request codes. Only the REQ_LOCATION result is acted on in
     * onRequestPermissionsResult; the notification result gets no follow-up.
     */
    private static final int REQ_LOCATION = 5201;
    private static final int REQ_NOTIFICATIONS = 5202;

    private ApiClient api;
    private SessionManager session;
    private LocationManager locationManager;
    private RealtimeClient realtime;

    private JobAdapter adapter;
    private MapView map;
    private Marker meMarker;
    private Marker pickupMarker;
    private Marker dropoffMarker;
    private Marker arrivalBadgeMarker;
    private Marker tripBadgeMarker;
    /**
     * Numbered stop markers of the active trip. showActiveTripOnMap rebuilds them and
     * clearTripRoute removes them.
     */
    private final List<Marker> tripStopMarkers = new ArrayList<>();
    /**
     * The arrival line (driver to pickup) and the preview trip line belong to a selected request.
     * tripRouteLine belongs to the accepted trip. Each field keeps its overlay so the next draw
     * can remove it first.
     */
    private Polyline arrivalRouteLine;
    private Polyline previewTripRouteLine;
    private Polyline tripRouteLine;
    private TextView stateTitle;
    private TextView stateSub;
    private TextView hint;
    private TextView activeState;
    private TextView activeRoute;
    private TextView activeFare;
    private TextView connection;
    private MaterialButton onlineBtn;
    private MaterialButton advanceBtn;
    private MaterialButton cancelDriverTripBtn;
    private MaterialButton driverShareBtn;
    private MaterialButton driverCallRiderBtn;
    private MaterialButton driverSosBtn;
    private MaterialButton driverChatSendBtn;
    private EditText driverChatInput;
    private TextView driverChatPreview;
    private View activeBox;
    private View selectedJobPanel;
    private View driverStatusRow;
    private TextView jobsTitle;
    private View jobsListView;

    private View driverListScreen;
    private View radarContainer;
    private TextView radarStatus;
    private View driverSheetView;

    private BottomSheetBehavior<View> sheetBehavior;
    private JSONObject selectedJob;
    private TextView selectedFare;
    private TextView selectedRider;
    private TextView selectedRoute;
    private TextView selectedMeta;
    private MaterialButton selectedAcceptBtn;
    private MaterialButton selectedBid1;
    private MaterialButton selectedBid2;
    private MaterialButton selectedBid3;
    private MaterialButton selectedCustomBtn;
    private MaterialButton selectedCloseBtn;

    /**
     * online mirrors the server's is_online answer and the saved session flag. An empty
     * activeTripId means no trip is in progress, and many handlers test for that.
     */
    private boolean online = false;
    private Location lastLocation;
    private String activeTripId = "";
    private String activeTripState = "";
    /**
     * Id of the trip whose route is currently on the map, so repeated polls of the same trip do
     * not fetch and redraw the route again.
     */
    private String mappedTripId = "";
    private String activeRiderPhone = "";
    /**
     * In-memory cache of the hidden-request signatures stored in the todrive_hidden_trips
     * preferences, keyed by trip id.
     */
    private final Map<String, String> hiddenTripSignatures = new HashMap<>();

    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Posted in onResume and removed in onPause, it re-posts itself every 3000 ms on the main
     * thread. Open trips and the active trip are reloaded only once a location fix exists.
     */
    private final Runnable poll = new Runnable() {
        @Override
        public void run() {
            // While idle and online with an empty list, this re-renders the radar so its rotating
            // status text advances even before any location fix.
            if (online && selectedJob == null && activeTripId.isEmpty() && adapter != null && adapter.getItemCount() == 0) {
                updateRequestPresentation(0);
            }
            if (online && lastLocation != null) {
                loadOpenTrips();
                loadActiveTrip();
            }
            handler.postDelayed(this, 3000);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Sets the user agent that osmdroid sends with tile requests. It is done before the layout
        // holding the map view is inflated.
        Configuration.getInstance().setUserAgentValue("ToDrive/2 Android Driver");
        setContentView(R.layout.activity_driver);

        api = new ApiClient(this);
        session = new SessionManager(this);
        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

        map = findViewById(R.id.driverMap);

        stateTitle = findViewById(R.id.driverStateTitle);
        stateSub = findViewById(R.id.driverStateSub);
        hint = findViewById(R.id.driverHint);
        activeState = findViewById(R.id.activeDriverState);
        activeRoute = findViewById(R.id.activeDriverRoute);
        activeFare = findViewById(R.id.activeDriverFare);
        connection = findViewById(R.id.driverConnection);
        onlineBtn = findViewById(R.id.onlineBtn);
        advanceBtn = findViewById(R.id.advanceTripBtn);
        cancelDriverTripBtn = findViewById(R.id.cancelDriverTripBtn);
        driverShareBtn = findViewById(R.id.driverShareBtn);
        driverChatSendBtn = findViewById(R.id.driverChatSendBtn);
        driverChatInput = findViewById(R.id.driverChatInput);
        driverChatPreview = findViewById(R.id.driverChatPreview);
        driverCallRiderBtn = findViewById(R.id.driverCallRiderBtn);
        driverSosBtn = findViewById(R.id.driverSosBtn);
        activeBox = findViewById(R.id.activeDriverTrip);

        selectedJobPanel = findViewById(R.id.selectedJobPanel);
        driverStatusRow = findViewById(R.id.driverStatusRow);
        jobsTitle = findViewById(R.id.jobsTitle);
        jobsListView = findViewById(R.id.jobsList);
        driverListScreen = findViewById(R.id.driverListScreen);
        driverSheetView = findViewById(R.id.driverSheet);
        radarContainer = findViewById(R.id.driverRadarContainer);
        radarStatus = findViewById(R.id.radarStatus);
        selectedFare = findViewById(R.id.selectedJobFare);
        selectedRider = findViewById(R.id.selectedJobRider);
        selectedRoute = findViewById(R.id.selectedJobRoute);
        selectedMeta = findViewById(R.id.selectedJobMeta);
        selectedAcceptBtn = findViewById(R.id.selectedJobAcceptBtn);
        selectedBid1 = findViewById(R.id.selectedJobBid1);
        selectedBid2 = findViewById(R.id.selectedJobBid2);
        selectedBid3 = findViewById(R.id.selectedJobBid3);
        selectedCustomBtn = findViewById(R.id.selectedJobCustomBtn);
        selectedCloseBtn = findViewById(R.id.selectedJobCloseBtn);
        // The insets listener writes to driverListScreen, map and driverSheetView, so it is
        // installed only after all three fields have been looked up.
        configureResponsiveInsets();

        setupMap();
        // The adapter has to exist before renderOnline below, which clears it when offline.
        // Tapping a row opens that request's detail panel.
        adapter = new JobAdapter(this::showJobDetails);
        RecyclerView jobs = findViewById(R.id.jobsList);
        jobs.setLayoutManager(new LinearLayoutManager(this));
        jobs.setAdapter(adapter);
        jobs.setNestedScrollingEnabled(false);
        setupSwipeToHide(jobs);

        // A saved online flag is honoured only if the location disclosure was accepted. Otherwise
        // the session flag is cleared so screen and session agree. Only local state changes here;
        // the server is not told.
        SharedPreferences legalPrefs = getSharedPreferences("todrive_privacy", Context.MODE_PRIVATE);
        boolean disclosureAccepted = legalPrefs.getBoolean("driver_location_disclosure_accepted", false);
        online = session.driverOnline() && disclosureAccepted;
        if (!disclosureAccepted && session.driverOnline()) session.setDriverOnline(false);
        renderOnline();
        // Only the foreground service starts here. Activity-level location updates start in
        // onResume, which runs after onCreate.
        if (online) startDriverLocationService();

        sheetBehavior = BottomSheetBehavior.from(driverSheetView);
        // Starts the sheet collapsed at a 390dp peek, the same height showJobDetails restores.
        // loadActiveTrip lowers it to 360dp for a trip.
        sheetBehavior.setPeekHeight(dp(390));
        sheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
        showListMode();

        // Going offline calls the server directly. Going online first passes the one-time location
        // disclosure dialog.
        onlineBtn.setOnClickListener(v -> {
            if (online) {
                setOnline(false);
            } else {
                ensureDriverLocationDisclosure();
            }
        });
        advanceBtn.setOnClickListener(v -> advanceTrip());
        cancelDriverTripBtn.setOnClickListener(v -> showDriverCancelReasons());
        driverShareBtn.setOnClickListener(v -> shareDriverTrip());
        driverCallRiderBtn.setOnClickListener(v -> dialRider());
        driverSosBtn.setOnClickListener(v -> confirmDriverSos());
        driverChatSendBtn.setOnClickListener(v -> sendDriverChat());
        selectedCloseBtn.setOnClickListener(v -> closeJobDetails());
        // Accepting means offering exactly the rider's own price. A missing offer field sends 0.
        selectedAcceptBtn.setOnClickListener(v -> {
            if (selectedJob != null) sendOffer(selectedJob, selectedJob.optDouble("rider_offer_egp", 0));
        });
        // Quick bids are the rider's offer times 1.10, 1.20 and 1.30, rounded to whole EGP. For an
        // offer of 50 they send 55, 60 and 65.
        selectedBid1.setOnClickListener(v -> sendSelectedBid(1.10));
        selectedBid2.setOnClickListener(v -> sendSelectedBid(1.20));
        selectedBid3.setOnClickListener(v -> sendSelectedBid(1.30));
        selectedCustomBtn.setOnClickListener(v -> showCustomBidDialog());

        // The locate button and the menu button open the same popup menu.
        findViewById(R.id.driverLocateBtn).setOnClickListener(this::showMenu);
        findViewById(R.id.driverMenuBtn).setOnClickListener(this::showMenu);
        findViewById(R.id.driverPerformanceTab).setOnClickListener(v -> {
            Intent account = new Intent(DriverActivity.this, AccountActivity.class);
            account.putExtra("role", "driver");
            startActivity(account);
        });
        // The requests tab returns to list mode only when no request is open and no trip is
        // active, so it cannot hide those panels.
        findViewById(R.id.driverRequestsTab).setOnClickListener(v -> {
            if (activeTripId.isEmpty() && selectedJob == null) showListMode();
        });

        bootstrap();
    }

    /**
     * The map starts at a fixed centre and zoom 13.5 until the first location fix moves it.
     */
    private void setupMap() {
        map.setTileSource(TileSourceFactory.MAPNIK);
        map.setMultiTouchControls(true);
        map.getController().setZoom(13.5);
        map.getController().setCenter(new GeoPoint(30.0444, 31.2357));
    }

    /**
     * Sizes the bars around system bars and cutouts. The top bar is 56dp plus the top inset, and
     * the list and map get that same top margin so they start below it. The bottom nav is 64dp
     * plus the bottom inset. At density 2.0 with a 48px status bar, the top bar is 160px and both
     * margins become 160px.
     */
    private void configureResponsiveInsets() {
        View root = findViewById(R.id.driverRoot);
        View topBar = findViewById(R.id.driverTopBar);
        View bottomNav = findViewById(R.id.driverBottomNav);
        ViewCompat.setOnApplyWindowInsetsListener(root, (view, insets) -> {
            Insets bars = insets.getInsets(WindowInsetsCompat.Type.systemBars() | WindowInsetsCompat.Type.displayCutout());
            int topHeight = dp(56) + bars.top;
            ViewGroup.LayoutParams topParams = topBar.getLayoutParams();
            topParams.height = topHeight;
            topBar.setLayoutParams(topParams);
            topBar.setPadding(dp(12) + bars.left, bars.top, dp(12) + bars.right, 0);
            applyTopMargin(driverListScreen, topHeight);
            applyTopMargin(map, topHeight);
            ViewGroup.LayoutParams navParams = bottomNav.getLayoutParams();
            navParams.height = dp(64) + bars.bottom;
            bottomNav.setLayoutParams(navParams);
            bottomNav.setPadding(dp(8) + bars.left, 0, dp(8) + bars.right, bars.bottom);
            driverSheetView.setPadding(dp(18) + bars.left, dp(8), dp(18) + bars.right, dp(18) + bars.bottom);
            return insets;
        });
        // Asks for an insets dispatch so the listener runs on the first layout, not only after a
        // later insets change.
        ViewCompat.requestApplyInsets(root);
    }

    /**
     * Views whose layout params are not margin-based are left alone. An unchanged margin returns
     * early, so repeated insets dispatches do not call setLayoutParams and request layout again.
     */
    private void applyTopMargin(View view, int top) {
        ViewGroup.LayoutParams params = view.getLayoutParams();
        if (!(params instanceof ViewGroup.MarginLayoutParams)) return;
        ViewGroup.MarginLayoutParams margin = (ViewGroup.MarginLayoutParams) params;
        if (margin.topMargin == top) return;
        margin.topMargin = top;
        view.setLayoutParams(margin);
    }

    // Swiping a request left hides it until the rider changes its terms.
    private void setupSwipeToHide(RecyclerView jobs) {
        Paint refusePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        refusePaint.setColor(Color.parseColor("#FF0F3A"));
        Paint iconPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        iconPaint.setColor(Color.WHITE);
        iconPaint.setTextSize(dp(22));
        iconPaint.setTextAlign(Paint.Align.CENTER);
        // Drag flags 0 and swipe flag LEFT: rows cannot be reordered and only a left swipe hides
        // one.
        ItemTouchHelper.SimpleCallback callback = new ItemTouchHelper.SimpleCallback(0, ItemTouchHelper.LEFT) {
            @Override public boolean onMove(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder, @NonNull RecyclerView.ViewHolder target) { return false; }
            @Override public void onSwiped(@NonNull RecyclerView.ViewHolder viewHolder, int direction) {
                // The position is read before removeAt below, because after removal it would point
                // at a different row.
                int position = viewHolder.getBindingAdapterPosition();
                JSONObject swiped = adapter.getItemAt(position);
                if (swiped != null) {
                    String tripId = swiped.optString("id", "");
                    // A row without an id is only removed from the current list. Nothing is stored
                    // for it, so the next loadOpenTrips shows it again.
                    if (!tripId.isEmpty()) {
                        String signature = tripSignature(swiped);
                        hiddenTripSignatures.put(tripId, signature);
                        // Writing to preferences as well as the map keeps the hide across
                        // restarts. loadOpenTrips reads it back lazily.
                        getSharedPreferences("todrive_hidden_trips", MODE_PRIVATE).edit().putString(tripId, signature).apply();
                    }
                }
                adapter.removeAt(position);
                // If that was the last row, the radar replaces the empty list.
                updateRequestPresentation(adapter.getItemCount());
                Snackbar.make(findViewById(R.id.driverRoot), "لقد أخفيت الطلب. إذا غيّر الراكب الشروط، فسترى هذا الطلب مرة أخرى.", Snackbar.LENGTH_LONG).setAnchorView(findViewById(R.id.driverBottomNav)).show();
            }
            // While a row is dragged left, this paints a red strip from the row's moving right
            // edge to the item's right edge, with the icon centred in it. For right = 1080 and dX
            // = -200, the strip spans 880 to 1080 and the icon sits at x = 980. The baseline
            // subtracts the averaged ascent and descent so the glyph is centred vertically.
            @Override public void onChildDraw(@NonNull Canvas canvas, @NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {
                View item = viewHolder.itemView;
                if (dX < 0) {
                    float left = item.getRight() + dX;
                    canvas.drawRect(left, item.getTop(), item.getRight(), item.getBottom(), refusePaint);
                    float x = left + (item.getRight() - left) * 0.5f;
                    float y = item.getTop() + item.getHeight() * 0.5f - (iconPaint.ascent() + iconPaint.descent()) / 2f;
                    canvas.drawText("◉̸", x, y, iconPaint);
                }
                super.onChildDraw(canvas, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
            }
        };
        new ItemTouchHelper(callback).attachToRecyclerView(jobs);
    }

    // Fields whose change makes a hidden request visible again.
    private String tripSignature(JSONObject trip) {
        if (trip == null) return "";
        // Builds id, addresses, offer, passenger count and payment joined by '|'. The offer is
        // printed with two decimals in Locale.US, so 85 and 85.0 give the same "85.00" whatever
        // the device locale. For example "t1|A|B|85.00|1|cash". The defaults 1 and "cash" match
        // those used when the trip is shown.
        return trip.optString("id", "") + "|"
                + trip.optString("pickup_address", "") + "|"
                + trip.optString("dropoff_address", "") + "|"
                + String.format(Locale.US, "%.2f", trip.optDouble("rider_offer_egp", 0)) + "|"
                + trip.optInt("passenger_count", 1) + "|"
                + trip.optString("payment_method", "cash");
    }

    /**
     * List mode hides the sheet and every sheet panel. Whether the radar or the request list shows
     * is then left to updateRequestPresentation.
     */
    private void showListMode() {
        if (driverListScreen != null) driverListScreen.setVisibility(View.VISIBLE);
        // Hidden but still laid out: osmdroid's zoomToBoundingBox never returns on a 0 × 0 map.
        if (map != null) map.setVisibility(View.INVISIBLE);
        if (driverSheetView != null) driverSheetView.setVisibility(View.GONE);
        if (selectedJobPanel != null) selectedJobPanel.setVisibility(View.GONE);
        if (activeBox != null) activeBox.setVisibility(View.GONE);
        if (driverStatusRow != null) driverStatusRow.setVisibility(View.GONE);
        if (jobsTitle != null) jobsTitle.setVisibility(View.GONE);
        // Must come after the caller has cleared selectedJob, since updateRequestPresentation
        // returns at once while a request is open.
        updateRequestPresentation(adapter != null ? adapter.getItemCount() : 0);
    }

    /**
     * Returns early while a request is open or a trip is active, so polls and list reloads cannot
     * pull the list back over those panels.
     */
    private void updateRequestPresentation(int count) {
        if (selectedJob != null || !activeTripId.isEmpty()) return;
        if (jobsTitle != null) jobsTitle.setVisibility(View.GONE);
        // The radar shows only when online and the count is zero. Offline with no items shows the
        // empty list plus the hint.
        boolean showRadar = online && count == 0;
        if (radarContainer != null) radarContainer.setVisibility(showRadar ? View.VISIBLE : View.GONE);
        if (jobsListView != null) jobsListView.setVisibility(showRadar ? View.GONE : View.VISIBLE);
        if (showRadar) {
            if (hint != null) hint.setVisibility(View.GONE);
            if (radarStatus != null) {
                // The status message index is elapsed milliseconds divided by 3000, modulo 4. At
                // 10,000 ms that is 3, the fourth message, so the text steps about once per poll.
                int index = (int) ((SystemClock.elapsedRealtime() / 3000L) % 4);
                String[] messages = {"جارِ البحث عن طلبات قريبة...", "البحث في نطاق أوسع...", "جارِ البحث عن طلبات الركاب...", "انتظر، ستظهر الطلبات هنا قريبًا..."};
                radarStatus.setText(messages[index]);
            }
        } else if (hint != null) hint.setVisibility(online ? View.GONE : View.VISIBLE);
    }

    /**
     * Only swaps list for map and sheet. Callers choose whether selectedJobPanel or activeBox
     * shows inside the sheet.
     */
    private void showMapSheetMode() {
        if (driverListScreen != null) driverListScreen.setVisibility(View.GONE);
        if (map != null) map.setVisibility(View.VISIBLE);
        if (driverSheetView != null) driverSheetView.setVisibility(View.VISIBLE);
    }

    /**
     * Reads server config first, because the demo flag decides which id driverId() returns. In
     * demo mode with no stored driver id, the backend creates demo rider and driver ids before
     * anything else starts. Both success paths then run the same order: realtime socket,
     * notification channel, device registration, notification permission, active trip. On any
     * failure only the status text changes; the poll keeps running.
     */
    private void bootstrap() {
        connection.setText("جارٍ الاتصال…");
        api.get("/api/v1/config", new ApiClient.Callback() {
            @Override public void ok(JSONObject data) {
                boolean demo = data.optBoolean("demo", false);
                session.setDemo(demo);
                if (demo && session.driverId().isEmpty()) {
                    api.post("/api/v1/demo/bootstrap", new JSONObject(), new ApiClient.Callback() {
                        @Override public void ok(JSONObject demoObj) {
                            session.setDemoIds(demoObj.optString("riderId"), demoObj.optString("driverId"));
                            connection.setText("متصل");
                            connectRealtime();
                            FirebaseBootstrap.ensureNotificationChannel(DriverActivity.this);
                            FirebaseBootstrap.registerDevice(DriverActivity.this, "driver");
                            requestNotificationPermission();
                            loadActiveTrip();
                        }
                        @Override public void fail(String error, int status) { connection.setText("غير متصل"); }
                    });
                } else {
                    connection.setText("متصل");
                    // Only a non-demo session needs a token. Without one the screen hands over to
                    // login and finishes, so the realtime and trip loading below never run.
                    if (!demo && session.token().isEmpty()) {
                        startActivity(new Intent(DriverActivity.this, LoginActivity.class));
                        finish();
                        return;
                    }
                    connectRealtime();
                    FirebaseBootstrap.ensureNotificationChannel(DriverActivity.this);
                    FirebaseBootstrap.registerDevice(DriverActivity.this, "driver");
                    requestNotificationPermission();
                    loadActiveTrip();
                }
            }
            @Override public void fail(String error, int status) { connection.setText("غير متصل"); }
        });
    }

    /**
     * Any earlier client is disconnected first so its event handlers stop firing. Rooms are joined
     * each time the socket reports it is live, so a reconnect rejoins the user room, the drivers
     * room (only when online) and the current trip room.
     */
    private void connectRealtime() {
        if (realtime != null) realtime.disconnect();
        realtime = new RealtimeClient(this);
        realtime.setStateListener(isOnline -> {
            connection.setText(isOnline ? "مباشر" : "متصل");
            if (isOnline) {
                realtime.joinUser(driverId());
                if (online) realtime.joinDrivers();
                if (!activeTripId.isEmpty()) realtime.joinTrip(activeTripId);
            }
        });
        // New requests and fare changes reload the list only while online and without a trip,
        // matching the guard inside loadOpenTrips.
        realtime.on("trip:new", payload -> { if (online && activeTripId.isEmpty()) loadOpenTrips(); });
        realtime.on("trip:fare-updated", payload -> { if (online && activeTripId.isEmpty()) loadOpenTrips(); });
        // A payload without driverId defaults to this driver's own id, so it still triggers a
        // reload. An acceptance naming another driver is ignored.
        realtime.on("trip:accepted", payload -> { if (driverId().equals(payload.optString("driverId", driverId()))) loadActiveTrip(); });
        realtime.on("trip:state", payload -> loadActiveTrip());
        // A cancel may end this driver's trip, which frees the list. Both loads run and each
        // applies its own guards.
        realtime.on("trip:cancelled", payload -> {
            loadActiveTrip();
            if (online) loadOpenTrips();
        });
        realtime.on("message:new", payload -> {
            if (!activeTripId.isEmpty()) loadDriverMessages();
        });
        realtime.connect();
    }

    /**
     * Demo sessions use the demo driver id, real ones the signed-in user id. An empty result makes
     * most request methods return without doing anything.
     */
    private String driverId() { return session.demo() ? session.driverId() : session.userId(); }

    /**
     * Acceptance is stored under the same preference key that onCreate checks. Once accepted,
     * later toggles go straight to setOnline. Declining leaves the driver offline and writes
     * nothing.
     */
    private void ensureDriverLocationDisclosure() {
        SharedPreferences legalPrefs = getSharedPreferences("todrive_privacy", MODE_PRIVATE);
        if (legalPrefs.getBoolean("driver_location_disclosure_accepted", false)) { setOnline(true); return; }
        new AlertDialog.Builder(this)
                .setTitle("استخدام موقع السائق")
                .setMessage("عندما تضغط «متصل»، يستخدم ToDrive موقعك الدقيق لإظهار الطلبات القريبة وتحديث موقع الرحلة. يستمر تحديث الموقع عند تصغير التطبيق طالما أنت في وضع «متصل»، ويظهر إشعار دائم بذلك. يتوقف التحديث فور الضغط على «إيقاف/غير متصل». لا نستخدم موقعك للإعلانات.")
                .setPositiveButton("موافق ومتابعة", (dialog, which) -> {
                    legalPrefs.edit().putBoolean("driver_location_disclosure_accepted", true).apply();
                    setOnline(true);
                })
                .setNegativeButton("ليس الآن", null)
                .show();
    }

    /**
     * With no driver id nothing happens. The button stays disabled until the request returns,
     * which blocks double toggles. The server's is_online value wins over the requested one. Going
     * online starts GPS, the foreground service and the drivers room. Going offline first closes
     * any open request, then stops both location sources.
     */
    private void setOnline(boolean next) {
        String id = driverId();
        if (id.isEmpty()) return;
        try {
            JSONObject body = new JSONObject().put("online", next);
            onlineBtn.setEnabled(false);
            api.patch("/api/v1/drivers/" + id + "/online", body, new ApiClient.Callback() {
                @Override public void ok(JSONObject data) {
                    onlineBtn.setEnabled(true);
                    online = data.optBoolean("is_online", next);
                    session.setDriverOnline(online);
                    renderOnline();
                    if (online) {
                        startLocationUpdates();
                        startDriverLocationService();
                        requestNotificationPermission();
                        if (realtime != null) realtime.joinDrivers();
                    } else {
                        if (selectedJob != null) closeJobDetails();
                        stopLocationUpdates();
                        stopDriverLocationService();
                    }
                }
                @Override public void fail(String error, int status) {
                    onlineBtn.setEnabled(true);
                    // An unapproved account opens driver setup. Any other error code is shown in
                    // the hint as received.
                    if ("driver_not_approved".equals(error)) {
                        hint.setText("حساب السائق محتاج توثيق.");
                        startActivity(new Intent(DriverActivity.this, DriverSetupActivity.class));
                    } else {
                        hint.setText("تعذر تغيير حالة السائق: " + error);
                    }
                }
            });
        } catch (Exception ignored) {}
    }

    /**
     * Offline empties the request list before the presentation update, so the count passed below
     * is 0 and the hint, not the radar, shows.
     */
    private void renderOnline() {
        if (online) {
            stateTitle.setText("متصل وجاهز");
            stateSub.setText("بنجيب لك الطلبات القريبة لحظيًا");
            onlineBtn.setText("متصل");
            onlineBtn.setTextColor(getColor(R.color.td_ink));
            onlineBtn.setBackgroundTintList(android.content.res.ColorStateList.valueOf(getColor(R.color.td_lime)));
            hint.setText("GPS متصل · الطلبات تتحدث تلقائيًا");
        } else {
            stateTitle.setText("غير متصل");
            stateSub.setText("اضغط الحالة بالأعلى للاتصال");
            onlineBtn.setText("غير متصل");
            onlineBtn.setTextColor(getColor(R.color.td_white));
            onlineBtn.setBackgroundTintList(android.content.res.ColorStateList.valueOf(getColor(R.color.td_red)));
            adapter.setItems(new ArrayList<>());
            hint.setText("اضغط «غير متصل» بالأعلى لبدء استقبال الطلبات.");
        }
        updateRequestPresentation(adapter == null ? 0 : adapter.getItemCount());
    }

    /**
     * Either fine or coarse permission is enough. With neither, both are requested and the method
     * returns; onRequestPermissionsResult calls it again. GPS asks for fixes every 2.5 s or 5 m
     * and network every 3.5 s or 10 m. locate() then seeds an immediate fix from the last known
     * positions.
     */
    private void startLocationUpdates() {
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, REQ_LOCATION);
            return;
        }
        try {
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 2500, 5, this);
            locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 3500, 10, this);
            locate();
        } catch (Exception e) { hint.setText("تعذر تشغيل GPS"); }
    }

    private void stopLocationUpdates() { try { locationManager.removeUpdates(this); } catch (Exception ignored) {} }

    /**
     * Prefers the GPS last-known fix over the network one whenever both exist, whatever their age.
     * It feeds that fix through the normal onLocationChanged path.
     */
    private void locate() {
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, REQ_LOCATION);
            return;
        }
        try {
            Location g = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            Location n = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            Location best = g != null ? g : n;
            if (best != null) onLocationChanged(best);
        } catch (Exception ignored) {}
    }

    @Override
    public void onLocationChanged(@NonNull Location location) {
        lastLocation = location;
        GeoPoint p = new GeoPoint(location.getLatitude(), location.getLongitude());
        if (meMarker == null) {
            meMarker = new Marker(map);
            meMarker.setTitle("موقعك");
            meMarker.setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_CENTER);
            map.getOverlays().add(meMarker);
        }
        meMarker.setPosition(p);
        if (selectedJob == null && activeTripId.isEmpty()) {
            map.getController().animateTo(p);
            if (map.getZoomLevelDouble() < 15) map.getController().setZoom(15.5);
        }
        map.invalidate();
        if (online) sendLocation(location);
    }

    /**
     * A missing bearing or speed is sent as 0 and a missing accuracy as 20. Failures are dropped,
     * since the next fix posts again. Each success rewrites the hint, replacing any message shown
     * there before.
     */
    private void sendLocation(Location location) {
        String id = driverId();
        if (id.isEmpty()) return;
        try {
            JSONObject body = new JSONObject()
                    .put("lat", location.getLatitude())
                    .put("lng", location.getLongitude())
                    .put("heading", location.hasBearing() ? location.getBearing() : 0)
                    .put("speed", location.hasSpeed() ? location.getSpeed() : 0)
                    .put("accuracy", location.hasAccuracy() ? location.getAccuracy() : 20);
            api.post("/api/v1/drivers/" + id + "/location", body, new ApiClient.Callback() {
                @Override public void ok(JSONObject data) { hint.setText("GPS متصل · الطلبات تتحدث تلقائيًا"); }
                @Override public void fail(String error, int status) { }
            });
        } catch (Exception ignored) {}
    }

    private void loadOpenTrips() {
        if (lastLocation == null || !online || !activeTripId.isEmpty()) return;
        // Six decimals in Locale.US keep a '.' decimal separator in the query. The radius is fixed
        // at 20000 and the driver's own preference filters run client-side afterwards.
        String url = String.format(Locale.US, "/api/v1/open-trips?lat=%.6f&lng=%.6f&radius=20000", lastLocation.getLatitude(), lastLocation.getLongitude());
        api.get(url, new ApiClient.Callback() {
            @Override public void ok(JSONObject data) {
                JSONArray arr = data.optJSONArray("trips");
                List<JSONObject> items = new ArrayList<>();
                if (arr != null) {
                    for (int i = 0; i < arr.length(); i++) {
                        JSONObject trip = arr.optJSONObject(i);
                        // A trip must pass the driver's filters before the hidden check; rejected
                        // trips never reach the list.
                        if (trip == null || !passesDriverFilters(trip)) continue;
                        String tripId = trip.optString("id", "");
                        String hiddenSignature = hiddenTripSignatures.get(tripId);
                        // After a restart the memory cache is empty, so a trip's hidden signature
                        // is read from preferences the first time its id appears, then cached.
                        if (hiddenSignature == null && !tripId.isEmpty()) {
                            hiddenSignature = getSharedPreferences("todrive_hidden_trips", MODE_PRIVATE).getString(tripId, null);
                            if (hiddenSignature != null) hiddenTripSignatures.put(tripId, hiddenSignature);
                        }
                        // A hidden trip stays hidden only while its terms are unchanged.
                        if (hiddenSignature != null) {
                            // For example, hidden at "…|85.00|…" and then raised by the rider to
                            // 95: the signatures differ, so the entry is dropped from memory and
                            // preferences and the trip is listed again. Hiding it again needs a
                            // new swipe.
                            if (hiddenSignature.equals(tripSignature(trip))) continue;
                            hiddenTripSignatures.remove(tripId);
                            getSharedPreferences("todrive_hidden_trips", MODE_PRIVATE).edit().remove(tripId).apply();
                        }
                        items.add(trip);
                    }
                }
                // An open request is swapped for its fresh copy from this response, so later bid
                // buttons use current data. If it is gone because it was taken, filtered or
                // hidden, its panel closes.
                if (selectedJob != null) {
                    String selectedId = selectedJob.optString("id", "");
                    boolean stillAvailable = false;
                    for (JSONObject item : items) {
                        if (selectedId.equals(item.optString("id", ""))) { selectedJob = item; stillAvailable = true; break; }
                    }
                    if (!stillAvailable) {
                        closeJobDetails();
                        hint.setText("الطلب لم يعد متاحًا");
                    }
                }
                adapter.setItems(items);
                // While a request is open the list is refreshed behind the panel without changing
                // what is visible.
                if (selectedJob == null) updateRequestPresentation(items.size());
            }
            @Override public void fail(String error, int status) {
                if ("driver_not_available".equals(error)) hint.setText("فعّل الحساب أو انتظر اعتماد الإدارة.");
            }
        });
    }

    /**
     * Ignored during an active trip. The panel is filled from the request's fields, with defaults
     * for missing ones: rating 5.0, "new" when the rating count is 0, payment cash. Trip minutes
     * are rounded with a floor of 1, so 30 s or a missing duration both show 1. For an offer of 80
     * the bid buttons read 88, 96 and 104 EGP, the same amounts sendSelectedBid sends.
     */
    private void showJobDetails(JSONObject job) {
        if (job == null || !activeTripId.isEmpty()) return;
        selectedJob = job;
        showMapSheetMode();
        driverStatusRow.setVisibility(View.GONE);
        jobsTitle.setVisibility(View.GONE);
        hint.setVisibility(View.GONE);
        jobsListView.setVisibility(View.GONE);
        activeBox.setVisibility(View.GONE);
        selectedJobPanel.setVisibility(View.VISIBLE);

        double offer = job.optDouble("rider_offer_egp", 0);
        selectedFare.setText(String.format(Locale.US, "%.0f EGP", offer));
        selectedAcceptBtn.setText(String.format(Locale.US, "القبول مقابل %.0f EGP", offer));

        String riderName = job.optString("rider_name", "راكب ToDrive");
        double rating = job.optDouble("rider_rating", 5.0);
        int ratingCount = job.optInt("rider_rating_count", 0);
        selectedRider.setText(riderName + " · ★ " + String.format(Locale.US, "%.1f", rating) + (ratingCount > 0 ? " (" + ratingCount + ")" : " · جديد"));

        selectedRoute.setText("A  " + job.optString("pickup_address", "—") + "\nB  " + job.optString("dropoff_address", "—"));
        double pickupKm = job.optDouble("driver_to_pickup_m", 0) / 1000.0;
        double routeKm = job.optDouble("route_distance_m", 0) / 1000.0;
        long routeMin = Math.max(1, Math.round(job.optDouble("route_duration_s", 0) / 60.0));
        String pay = job.optString("payment_method", "cash");
        String payLabel = "wallet".equals(pay) ? "👛 محفظة" : "card".equals(pay) ? "💳 بطاقة" : "💵 نقدي";
        String serviceLabel = JobAdapter.serviceDetailsText(job);
        selectedMeta.setText(String.format(Locale.US, "%.1f كم للوصول · %.1f كم · %d دقيقة · %s", pickupKm, routeKm, routeMin, payLabel) + (serviceLabel.isEmpty() ? "" : "\n" + serviceLabel));

        selectedBid1.setText(String.format(Locale.US, "%d EGP", Math.round(offer * 1.10)));
        selectedBid2.setText(String.format(Locale.US, "%d EGP", Math.round(offer * 1.20)));
        selectedBid3.setText(String.format(Locale.US, "%d EGP", Math.round(offer * 1.30)));

        sheetBehavior.setPeekHeight(dp(390));
        sheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
        // The map is made visible by showMapSheetMode above before the preview zooms to its
        // bounds.
        drawJobPreview(job);
    }

    /**
     * selectedJob is cleared before showListMode, since updateRequestPresentation does nothing
     * while it is set. The map is recentred on the last fix at zoom 15, ready for the next
     * preview.
     */
    private void closeJobDetails() {
        selectedJob = null;
        selectedJobPanel.setVisibility(View.GONE);
        clearPreviewRoute();
        showListMode();
        if (lastLocation != null) {
            GeoPoint p = new GeoPoint(lastLocation.getLatitude(), lastLocation.getLongitude());
            map.getController().setCenter(p);
            map.getController().setZoom(15.0);
        }
    }

    private void sendSelectedBid(double multiplier) {
        if (selectedJob == null) return;
        double fare = selectedJob.optDouble("rider_offer_egp", 0);
        // Rounds to whole EGP, e.g. 80 × 1.20 = 96. A zero or missing offer gives 0 and sends
        // nothing.
        double amount = Math.round(fare * multiplier);
        if (amount > 0) sendOffer(selectedJob, amount);
    }

    /**
     * The field is prefilled with the rider's offer, whole-number formatted. Text that does not
     * parse, or a fare of 0 or less, is dropped silently. selectedJob is checked again on send,
     * since a poll may have closed the request while the dialog was open.
     */
    private void showCustomBidDialog() {
        if (selectedJob == null) return;
        EditText input = new EditText(this);
        input.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        input.setText(String.format(Locale.US, "%.0f", selectedJob.optDouble("rider_offer_egp", 0)));
        input.setSelectAllOnFocus(true);
        input.setBackgroundResource(R.drawable.input_bg);
        input.setPadding(dp(14), 0, dp(14), 0);
        LinearLayout host = new LinearLayout(this);
        host.setPadding(dp(18), dp(8), dp(18), 0);
        host.addView(input, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(54)));
        new AlertDialog.Builder(this)
                .setTitle("اقترح أجرتك")
                .setView(host)
                .setPositiveButton("إرسال", (dialog, which) -> {
                    try {
                        double fare = Double.parseDouble(input.getText().toString().trim());
                        if (fare > 0 && selectedJob != null) sendOffer(selectedJob, fare);
                    } catch (Exception ignored) {}
                })
                .setNegativeButton("إلغاء", null)
                .show();
    }

    /**
     * Clears the previous preview first, then treats (0,0) as a missing coordinate. A missing
     * pickup or drop-off leaves the map empty, and (0,0) stops are skipped. The route runs pickup,
     * stops, drop-off. The framing bounds also include the driver's position. With a fix, a
     * separate driver-to-pickup route is requested as well. Zooming uses these straight points
     * right away, before either route response arrives.
     */
    private void drawJobPreview(JSONObject job) {
        clearPreviewRoute();
        double pickupLat = job.optDouble("pickup_lat", 0), pickupLng = job.optDouble("pickup_lng", 0);
        double dropLat = job.optDouble("dropoff_lat", 0), dropLng = job.optDouble("dropoff_lng", 0);
        if ((pickupLat == 0 && pickupLng == 0) || (dropLat == 0 && dropLng == 0)) return;
        GeoPoint pickup = new GeoPoint(pickupLat, pickupLng);
        GeoPoint drop = new GeoPoint(dropLat, dropLng);
        ArrayList<GeoPoint> routePoints = new ArrayList<>();
        ArrayList<GeoPoint> boundsPoints = new ArrayList<>();
        routePoints.add(pickup);
        boundsPoints.add(pickup);
        JSONArray stops = job.optJSONArray("stops");
        if (stops != null) {
            for (int i = 0; i < stops.length(); i++) {
                JSONObject stop = stops.optJSONObject(i);
                if (stop == null) continue;
                double lat = stop.optDouble("lat", 0), lng = stop.optDouble("lng", 0);
                if (lat == 0 && lng == 0) continue;
                GeoPoint point = new GeoPoint(lat, lng);
                routePoints.add(point);
                boundsPoints.add(point);
            }
        }
        routePoints.add(drop);
        boundsPoints.add(drop);

        pickupMarker = new Marker(map);
        pickupMarker.setPosition(pickup);
        pickupMarker.setAnchor(0.5f, 1.0f);
        pickupMarker.setIcon(makeMapBadge("A", Color.parseColor("#356CF3"), true));
        pickupMarker.setTitle("نقطة الراكب");
        map.getOverlays().add(pickupMarker);

        dropoffMarker = new Marker(map);
        dropoffMarker.setPosition(drop);
        dropoffMarker.setAnchor(0.5f, 1.0f);
        dropoffMarker.setIcon(makeMapBadge("B", Color.parseColor("#22B85B"), true));
        dropoffMarker.setTitle("الوجهة");
        map.getOverlays().add(dropoffMarker);

        if (lastLocation != null) {
            GeoPoint driver = new GeoPoint(lastLocation.getLatitude(), lastLocation.getLongitude());
            boundsPoints.add(driver);
            ArrayList<GeoPoint> arrival = new ArrayList<>();
            arrival.add(driver);
            arrival.add(pickup);
            // OSRM expects longitude before latitude in each coordinate pair, hence the swapped
            // argument order.
            String arrivalUrl = String.format(Locale.US, "https://router.project-osrm.org/route/v1/driving/%.6f,%.6f;%.6f,%.6f?overview=full&geometries=geojson", driver.getLongitude(), driver.getLatitude(), pickup.getLongitude(), pickup.getLatitude());
            fetchPreviewRoute(arrivalUrl, true, arrival);
        }
        // All trip points, separated by ';', go into one request, so the road route passes through
        // every stop in order.
        StringBuilder coords = new StringBuilder();
        for (int i = 0; i < routePoints.size(); i++) {
            GeoPoint p = routePoints.get(i);
            if (i > 0) coords.append(";");
            coords.append(String.format(Locale.US, "%.6f,%.6f", p.getLongitude(), p.getLatitude()));
        }
        String tripUrl = "https://router.project-osrm.org/route/v1/driving/" + coords + "?overview=full&geometries=geojson";
        fetchPreviewRoute(tripUrl, false, routePoints);
        if (boundsPoints.size() >= 2) map.zoomToBoundingBox(BoundingBox.fromGeoPoints(boundsPoints), true, dp(64));
        map.invalidate();
    }

    /**
     * GeoJSON coordinates are [lng, lat], so index 1 is read as latitude. Without geometry the
     * straight fallback points are drawn. A missing distance or duration falls back to the open
     * request's own fields. For the arrival leg the duration is estimated at 8 m/s with a 60 s
     * floor: 1200 m gives 150 s, which the badge shows as 3 minutes.
     */
    private void fetchPreviewRoute(String url, boolean isArrivalRoute, ArrayList<GeoPoint> fallbackPoints) {
        api.getAbsolute(url, new ApiClient.Callback() {
            @Override public void ok(JSONObject data) {
                JSONArray routes = data.optJSONArray("routes");
                JSONObject route = routes != null && routes.length() > 0 ? routes.optJSONObject(0) : null;
                ArrayList<GeoPoint> points = new ArrayList<>();
                double distanceM = 0, durationS = 0;
                if (route != null) {
                    distanceM = route.optDouble("distance", 0);
                    durationS = route.optDouble("duration", 0);
                    JSONObject geometry = route.optJSONObject("geometry");
                    JSONArray coords = geometry == null ? null : geometry.optJSONArray("coordinates");
                    if (coords != null) {
                        for (int i = 0; i < coords.length(); i++) {
                            JSONArray point = coords.optJSONArray(i);
                            if (point != null && point.length() >= 2) points.add(new GeoPoint(point.optDouble(1), point.optDouble(0)));
                        }
                    }
                }
                if (points.isEmpty()) points.addAll(fallbackPoints);
                if (distanceM <= 0 && selectedJob != null) distanceM = isArrivalRoute ? selectedJob.optDouble("driver_to_pickup_m", 0) : selectedJob.optDouble("route_distance_m", 0);
                if (durationS <= 0 && selectedJob != null) durationS = isArrivalRoute ? Math.max(60, distanceM / 8.0) : selectedJob.optDouble("route_duration_s", 0);
                drawPreviewLine(points, isArrivalRoute, distanceM, durationS);
            }
            @Override public void fail(String error, int status) {
                double distanceM = 0, durationS = 0;
                if (selectedJob != null) {
                    distanceM = isArrivalRoute ? selectedJob.optDouble("driver_to_pickup_m", 0) : selectedJob.optDouble("route_distance_m", 0);
                    durationS = isArrivalRoute ? Math.max(60, distanceM / 8.0) : selectedJob.optDouble("route_duration_s", 0);
                }
                drawPreviewLine(fallbackPoints, isArrivalRoute, distanceM, durationS);
            }
        });
    }

    /**
     * Fewer than two points draws nothing. The arrival line is blue and 8 px wide, the trip line
     * green and 9 px. Each replaces the earlier line and badge of its own kind. The badge sits on
     * the middle point (index 50 of 101) and is added after the line so it draws on top. Minutes
     * are rounded with a floor of 1 and km shown to one decimal.
     */
    private void drawPreviewLine(ArrayList<GeoPoint> points, boolean isArrivalRoute, double distanceM, double durationS) {
        if (points == null || points.size() < 2) return;
        int color = Color.parseColor(isArrivalRoute ? "#356CF3" : "#22B85B");
        Polyline line = new Polyline();
        line.getOutlinePaint().setColor(color);
        line.getOutlinePaint().setStrokeWidth(isArrivalRoute ? 8.0f : 9.0f);
        line.setPoints(points);
        if (isArrivalRoute) {
            if (arrivalRouteLine != null) map.getOverlays().remove(arrivalRouteLine);
            arrivalRouteLine = line;
        } else {
            if (previewTripRouteLine != null) map.getOverlays().remove(previewTripRouteLine);
            previewTripRouteLine = line;
        }
        map.getOverlays().add(line);
        GeoPoint labelPoint = points.get(Math.max(0, Math.min(points.size() - 1, points.size() / 2)));
        String label = Math.max(1, Math.round(durationS / 60.0)) + " دقيقة\n" + String.format(Locale.US, "%.1f كم", distanceM / 1000.0);
        Marker badge = new Marker(map);
        badge.setPosition(labelPoint);
        badge.setAnchor(0.5f, 0.5f);
        badge.setIcon(makeMapBadge(label, color, false));
        map.getOverlays().add(badge);
        if (isArrivalRoute) {
            if (arrivalBadgeMarker != null) map.getOverlays().remove(arrivalBadgeMarker);
            arrivalBadgeMarker = badge;
        } else {
            if (tripBadgeMarker != null) map.getOverlays().remove(tripBadgeMarker);
            tripBadgeMarker = badge;
        }
        map.invalidate();
    }

    /**
     * Lays out an off-screen TextView at its natural size (unspecified measure specs) and draws it
     * into a bitmap of exactly that size, so osmdroid markers can use it as an icon. circular
     * picks larger text and a 16dp corner radius for the A/B letters; route labels get a 7dp
     * radius.
     */
    private BitmapDrawable makeMapBadge(String text, int color, boolean circular) {
        TextView badge = new TextView(this);
        badge.setText(text);
        badge.setTextColor(Color.WHITE);
        badge.setTextSize(circular ? 13 : 10);
        badge.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        badge.setGravity(Gravity.CENTER);
        int horizontal = dp(circular ? 8 : 9);
        badge.setPadding(horizontal, dp(circular ? 5 : 6), horizontal, dp(circular ? 5 : 6));
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(color);
        bg.setCornerRadius(dp(circular ? 16 : 7));
        badge.setBackground(bg);
        badge.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        badge.layout(0, 0, badge.getMeasuredWidth(), badge.getMeasuredHeight());
        Bitmap bitmap = Bitmap.createBitmap(badge.getMeasuredWidth(), badge.getMeasuredHeight(), Bitmap.Config.ARGB_8888);
        badge.draw(new Canvas(bitmap));
        return new BitmapDrawable(getResources(), bitmap);
    }

    /**
     * Also drops the pickup and drop-off markers, which the active trip reuses. Stop markers and
     * tripRouteLine are left for clearTripRoute.
     */
    private void clearPreviewRoute() {
        if (arrivalRouteLine != null) { map.getOverlays().remove(arrivalRouteLine); arrivalRouteLine = null; }
        if (previewTripRouteLine != null) { map.getOverlays().remove(previewTripRouteLine); previewTripRouteLine = null; }
        if (arrivalBadgeMarker != null) { map.getOverlays().remove(arrivalBadgeMarker); arrivalBadgeMarker = null; }
        if (tripBadgeMarker != null) { map.getOverlays().remove(tripBadgeMarker); tripBadgeMarker = null; }
        if (pickupMarker != null) { map.getOverlays().remove(pickupMarker); pickupMarker = null; }
        if (dropoffMarker != null) { map.getOverlays().remove(dropoffMarker); dropoffMarker = null; }
        map.invalidate();
    }

    /**
     * Needs both the driver id and the request id. On success the panel closes, the whole-number
     * amount goes to the hint, and the list reloads. Failures show the server's error code.
     */
    private void sendOffer(JSONObject job, double fare) {
        String id = driverId();
        String tripId = job.optString("id", "");
        if (id.isEmpty() || tripId.isEmpty()) return;
        try {
            JSONObject body = new JSONObject().put("driver_user_id", id).put("fare_egp", fare).put("message", "متاح الآن");
            api.post("/api/v1/trips/" + tripId + "/offers", body, new ApiClient.Callback() {
                @Override public void ok(JSONObject data) {
                    String acceptedText = "تم إرسال عرضك " + String.format(Locale.US, "%.0f ج", fare);
                    closeJobDetails();
                    hint.setText(acceptedText);
                    loadOpenTrips();
                }
                @Override public void fail(String error, int status) { hint.setText("تعذر إرسال العرض: " + error); }
            });
        } catch (Exception ignored) {}
    }

    /**
     * The server decides whether a trip is active; failures are dropped and the poll retries. With
     * no trip the local trip state is reset, but the trip map is cleared only when no request is
     * open, because clearTripRoute also removes the request preview.
     */
    private void loadActiveTrip() {
        String id = driverId();
        if (id.isEmpty()) return;
        api.get("/api/v1/drivers/" + id + "/active-trip", new ApiClient.Callback() {
            @Override public void ok(JSONObject data) {
                JSONObject trip = data.optJSONObject("trip");
                if (trip == null) {
                    activeTripId = "";
                    activeTripState = "";
                    activeBox.setVisibility(View.GONE);
                    if (selectedJob == null) { clearTripRoute(); showListMode(); }
                } else {
                    // A trip takes over the screen: the open request, its preview and the request
                    // list are dropped, and the trip room is joined. The preview is cleared only
                    // before a trip is drawn, since it shares the trip's pickup and drop-off markers.
                    selectedJob = null;
                    selectedJobPanel.setVisibility(View.GONE);
                    // Compared with mappedTripId, the preview is cleared only when a trip is seen
                    // for the first time, not on every poll of it.
                    if (!trip.optString("id", "").equals(mappedTripId)) clearPreviewRoute();
                    activeTripId = trip.optString("id", "");
                    activeTripState = trip.optString("state", "");
                    if (realtime != null) realtime.joinTrip(activeTripId);
                    showMapSheetMode();
                    activeBox.setVisibility(View.VISIBLE);
                    // Requests are cleared from the list while a trip runs. loadOpenTrips refills
                    // it only after activeTripId empties again.
                    adapter.setItems(new ArrayList<>());
                    sheetBehavior.setPeekHeight(dp(360));
                    sheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
                    renderActiveTrip(trip);
                    loadDriverMessages();
                    // The route is drawn once per trip id. mappedTripId is set only when the trip
                    // has coordinates, so a trip without them is tried again on each poll.
                    if (!activeTripId.equals(mappedTripId)) showActiveTripOnMap(trip);
                }
            }
            @Override public void fail(String error, int status) { }
        });
    }

    /**
     * Stop markers are rebuilt each call. A stop's title number comes from its array position, so
     * a skipped (0,0) stop leaves a gap in the numbering. The pickup and drop-off markers replace
     * whatever those fields held. All points are then routed in one request and framed with 80dp
     * padding.
     */
    private void showActiveTripOnMap(JSONObject trip) {
        double pLat = trip.optDouble("pickup_lat", 0), pLng = trip.optDouble("pickup_lng", 0);
        double dLat = trip.optDouble("dropoff_lat", 0), dLng = trip.optDouble("dropoff_lng", 0);
        if ((pLat == 0 && pLng == 0) || (dLat == 0 && dLng == 0)) return;
        mappedTripId = activeTripId;
        GeoPoint pickup = new GeoPoint(pLat, pLng);
        GeoPoint drop = new GeoPoint(dLat, dLng);
        ArrayList<GeoPoint> pts = new ArrayList<>();
        pts.add(pickup);
        for (Marker m : tripStopMarkers) map.getOverlays().remove(m);
        tripStopMarkers.clear();
        JSONArray stops = trip.optJSONArray("stops");
        if (stops != null) {
            for (int i = 0; i < stops.length(); i++) {
                JSONObject st = stops.optJSONObject(i);
                if (st == null) continue;
                double sLat = st.optDouble("lat", 0), sLng = st.optDouble("lng", 0);
                if (sLat == 0 && sLng == 0) continue;
                GeoPoint sp = new GeoPoint(sLat, sLng);
                pts.add(sp);
                Marker sm = new Marker(map);
                sm.setPosition(sp);
                sm.setAnchor(0.5f, 1.0f);
                sm.setTitle("محطة " + (i + 1) + " · " + st.optString("address", ""));
                map.getOverlays().add(sm);
                tripStopMarkers.add(sm);
            }
        }
        pts.add(drop);
        if (pickupMarker != null) map.getOverlays().remove(pickupMarker);
        if (dropoffMarker != null) map.getOverlays().remove(dropoffMarker);
        pickupMarker = new Marker(map);
        pickupMarker.setPosition(pickup);
        pickupMarker.setAnchor(0.5f, 1.0f);
        pickupMarker.setTitle("الراكب · " + trip.optString("pickup_address", ""));
        map.getOverlays().add(pickupMarker);
        dropoffMarker = new Marker(map);
        dropoffMarker.setPosition(drop);
        dropoffMarker.setAnchor(0.5f, 1.0f);
        dropoffMarker.setTitle("الوجهة · " + trip.optString("dropoff_address", ""));
        map.getOverlays().add(dropoffMarker);
        StringBuilder coords = new StringBuilder();
        for (int i = 0; i < pts.size(); i++) {
            GeoPoint p = pts.get(i);
            if (i > 0) coords.append(";");
            coords.append(String.format(Locale.US, "%.6f,%.6f", p.getLongitude(), p.getLatitude()));
        }
        String url = "https://router.project-osrm.org/route/v1/driving/" + coords + "?overview=full&geometries=geojson";
        api.getAbsolute(url, new ApiClient.Callback() {
            @Override public void ok(JSONObject data) {
                JSONArray routes = data.optJSONArray("routes");
                ArrayList<GeoPoint> roadPts = new ArrayList<>();
                if (routes != null && routes.length() > 0) {
                    JSONObject geometry = routes.optJSONObject(0).optJSONObject("geometry");
                    JSONArray coords = geometry == null ? null : geometry.optJSONArray("coordinates");
                    if (coords != null) {
                        for (int i = 0; i < coords.length(); i++) {
                            JSONArray point = coords.optJSONArray(i);
                            if (point != null && point.length() >= 2) roadPts.add(new GeoPoint(point.optDouble(1), point.optDouble(0)));
                        }
                    }
                }
                // If the response has no geometry, straight segments between the trip points are
                // drawn instead.
                if (roadPts.isEmpty()) roadPts.addAll(pts);
                if (tripRouteLine != null) map.getOverlays().remove(tripRouteLine);
                tripRouteLine = new Polyline();
                tripRouteLine.getOutlinePaint().setColor(getColor(R.color.td_ink));
                tripRouteLine.getOutlinePaint().setStrokeWidth(9.0f);
                tripRouteLine.setPoints(roadPts);
                map.getOverlays().add(tripRouteLine);
                map.zoomToBoundingBox(BoundingBox.fromGeoPoints(roadPts), true, dp(80));
                map.invalidate();
            }
            // A failed request still draws and frames the straight pickup, stops and drop-off
            // path, so the trip is never left without a line.
            @Override public void fail(String error, int status) {
                if (tripRouteLine != null) map.getOverlays().remove(tripRouteLine);
                tripRouteLine = new Polyline();
                tripRouteLine.getOutlinePaint().setColor(getColor(R.color.td_ink));
                tripRouteLine.getOutlinePaint().setStrokeWidth(9.0f);
                ArrayList<GeoPoint> straightPts = new ArrayList<>(pts);
                tripRouteLine.setPoints(straightPts);
                map.getOverlays().add(tripRouteLine);
                map.zoomToBoundingBox(BoundingBox.fromGeoPoints(straightPts), true, dp(80));
                map.invalidate();
            }
        });
    }

    /**
     * Resetting mappedTripId means the next trip, even one with the same id, is drawn again.
     * Removes everything both the preview and the trip placed on the map, except the driver's own
     * marker.
     */
    private void clearTripRoute() {
        mappedTripId = "";
        clearPreviewRoute();
        if (pickupMarker != null) { map.getOverlays().remove(pickupMarker); pickupMarker = null; }
        if (dropoffMarker != null) { map.getOverlays().remove(dropoffMarker); dropoffMarker = null; }
        for (Marker m : tripStopMarkers) map.getOverlays().remove(m);
        tripStopMarkers.clear();
        if (tripRouteLine != null) { map.getOverlays().remove(tripRouteLine); tripRouteLine = null; }
        map.invalidate();
    }

    /**
     * Each known state maps to a label and the next-step button text. An unknown state shows its
     * raw value and a generic button, and advanceTrip ignores it. The call button shows only when
     * a rider phone is present. The fare uses agreed_fare_egp when present and non-null, otherwise
     * the rider's offer: agreed null with an offer of 60 shows 60. Cancel is hidden once in
     * progress, matching the guard in showDriverCancelReasons.
     */
    private void renderActiveTrip(JSONObject trip) {
        String state = trip.optString("state", "");
        String label = state;
        String act = "التالي";
        if ("driver_selected".equals(state)) { label = "الراكب اختارك"; act = "أنا في الطريق"; }
        else if ("driver_arriving".equals(state)) { label = "في الطريق للراكب"; act = "وصلت"; }
        else if ("driver_arrived".equals(state)) { label = "وصلت لنقطة الراكب"; act = "بدء الرحلة"; }
        else if ("in_progress".equals(state)) { label = "الرحلة جارية"; act = "إنهاء الرحلة"; }
        activeState.setText(label);
        activeRiderPhone = trip.optString("rider_phone", "");
        driverCallRiderBtn.setVisibility(activeRiderPhone.isEmpty() ? View.GONE : View.VISIBLE);
        String riderName = trip.optString("rider_name", "");
        JSONArray stopsArr = trip.optJSONArray("stops");
        int stopCount = stopsArr == null ? 0 : stopsArr.length();
        StringBuilder routeText = new StringBuilder();
        // The route text is built from parts: the rider line if named, pickup ← drop-off with a
        // stop count (singular for 1), payment, service text, then courier recipient and package
        // or freight dimensions when service_details exists.
        routeText.append(riderName.isEmpty() ? "" : "الراكب: " + riderName + "\n")
                .append(trip.optString("pickup_address", "—")).append(" ← ")
                .append(trip.optString("dropoff_address", "—"))
                .append(stopCount > 0 ? " · " + stopCount + (stopCount == 1 ? " محطة" : " محطات") : "");
        String pay = trip.optString("payment_method", "cash");
        routeText.append("\n").append("wallet".equals(pay) ? "👛 الدفع من المحفظة" : "card".equals(pay) ? "💳 الدفع بالبطاقة" : "💵 الدفع نقدي");
        String serviceLabel = JobAdapter.serviceDetailsText(trip);
        if (!serviceLabel.isEmpty()) routeText.append("\n").append(serviceLabel);
        JSONObject details = trip.optJSONObject("service_details");
        if ("courier".equals(trip.optString("service_kind", "")) && details != null) {
            String recipient = details.optString("recipient_name", "");
            String phone = details.optString("recipient_phone", "");
            String packageText = details.optString("description", "");
            if (!recipient.isEmpty() || !phone.isEmpty()) routeText.append("\nالمستلم: ").append(recipient).append(phone.isEmpty() ? "" : " · " + phone);
            if (!packageText.isEmpty()) routeText.append("\n").append(packageText);
        } else if ("freight".equals(trip.optString("service_kind", "")) && details != null) {
            String dimensions = details.optString("dimensions", "");
            if (!dimensions.isEmpty()) routeText.append("\nالأبعاد/الحجم: ").append(dimensions);
        }
        activeRoute.setText(routeText.toString());
        String fareField = trip.has("agreed_fare_egp") && !trip.isNull("agreed_fare_egp") ? "agreed_fare_egp" : "rider_offer_egp";
        activeFare.setText(String.format(Locale.US, "%.0f جنيه", trip.optDouble(fareField)));
        advanceBtn.setText(act);
        cancelDriverTripBtn.setVisibility("in_progress".equals(state) ? View.GONE : View.VISIBLE);
    }

    /**
     * ACTION_DIAL only opens the dialer with the number filled in, so no call permission is
     * needed. The trimmed number is URI-encoded into the tel: address.
     */
    private void dialRider() {
        if (activeRiderPhone == null || activeRiderPhone.trim().isEmpty()) return;
        try {
            Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + Uri.encode(activeRiderPhone.trim())));
            startActivity(intent);
        } catch (Exception e) { hint.setText("تعذر فتح الاتصال"); }
    }

    /**
     * Demo sessions name the driver in the body. A relative share path gets ApiClient.baseUrl()
     * prepended, and startsWith("http") covers https links too. An empty url returns without
     * opening the chooser.
     */
    private void shareDriverTrip() {
        if (activeTripId.isEmpty()) return;
        try {
            JSONObject body = new JSONObject();
            if (session.demo()) body.put("user_id", driverId());
            api.post("/api/v1/trips/" + activeTripId + "/share", body, new ApiClient.Callback() {
                @Override public void ok(JSONObject data) {
                    String url = data.optString("url", "");
                    if (url.isEmpty()) return;
                    String full = url.startsWith("http") ? url : ApiClient.baseUrl() + url;
                    Intent intent = new Intent(Intent.ACTION_SEND);
                    intent.setType("text/plain");
                    intent.putExtra(Intent.EXTRA_TEXT, "تابع رحلة ToDrive: " + full);
                    startActivity(Intent.createChooser(intent, "مشاركة الرحلة"));
                }
                @Override public void fail(String error, int status) { hint.setText("تعذر إنشاء رابط المشاركة"); }
            });
        } catch (Exception ignored) {}
    }

    /**
     * SOS always goes through this confirmation; only the positive button calls sendDriverSos.
     */
    private void confirmDriverSos() {
        if (activeTripId.isEmpty()) return;
        new AlertDialog.Builder(this)
                .setTitle("تنبيه طوارئ SOS")
                .setMessage("سيتم تسجيل تنبيه أمان مع الرحلة وموقعك الحالي إن كان متاحًا. في الخطر الفوري اتصل بخدمات الطوارئ المحلية.")
                .setPositiveButton("إرسال SOS", (dialog, which) -> sendDriverSos())
                .setNegativeButton("إلغاء", null)
                .show();
    }

    /**
     * The body is tagged with its source, and the position is added only when a fix exists.
     */
    private void sendDriverSos() {
        if (activeTripId.isEmpty()) return;
        try {
            JSONObject details = new JSONObject().put("source", "driver_android");
            JSONObject body = new JSONObject().put("details", details);
            if (session.demo()) body.put("user_id", driverId());
            if (lastLocation != null) {
                body.put("lat", lastLocation.getLatitude());
                body.put("lng", lastLocation.getLongitude());
            }
            api.post("/api/v1/trips/" + activeTripId + "/sos", body, new ApiClient.Callback() {
                @Override public void ok(JSONObject data) { hint.setText("تم تسجيل تنبيه الأمان"); }
                @Override public void fail(String error, int status) { hint.setText("تعذر إرسال تنبيه الأمان"); }
            });
        } catch (Exception ignored) {}
    }

    /**
     * The input is cleared only after the server accepts, so failed text stays for another try.
     * The preview then reloads.
     */
    private void sendDriverChat() {
        if (activeTripId.isEmpty()) return;
        String text = driverChatInput.getText().toString().trim();
        if (text.isEmpty()) return;
        try {
            JSONObject body = new JSONObject().put("message", text);
            if (session.demo()) body.put("user_id", driverId());
            api.post("/api/v1/trips/" + activeTripId + "/messages", body, new ApiClient.Callback() {
                @Override public void ok(JSONObject data) {
                    driverChatInput.setText("");
                    loadDriverMessages();
                }
                @Override public void fail(String error, int status) { hint.setText("تعذر إرسال الرسالة"); }
            });
        } catch (Exception ignored) {}
    }

    /**
     * With no trip, the preview is emptied so a finished trip's chat does not linger.
     */
    private void loadDriverMessages() {
        if (activeTripId.isEmpty()) {
            if (driverChatPreview != null) driverChatPreview.setText("");
            return;
        }
        String url = "/api/v1/trips/" + activeTripId + "/messages";
        if (session.demo()) url += "?user_id=" + driverId();
        api.get(url, new ApiClient.Callback() {
            @Override public void ok(JSONObject data) {
                JSONArray messages = data.optJSONArray("messages");
                if (messages == null || messages.length() == 0) { driverChatPreview.setText(""); return; }
                StringBuilder text = new StringBuilder();
                // Preview shows only the last three messages.
                int start = Math.max(0, messages.length() - 3);
                for (int i = start; i < messages.length(); i++) {
                    JSONObject msg = messages.optJSONObject(i);
                    if (msg == null) continue;
                    if (text.length() > 0) text.append("\n");
                    text.append(msg.optString("full_name", "")).append(": ").append(msg.optString("message", ""));
                }
                driverChatPreview.setText(text.toString());
            }
            @Override public void fail(String error, int status) { }
        });
    }

    /**
     * Same guard as the cancel button's visibility. The chosen label itself is sent as the reason.
     */
    private void showDriverCancelReasons() {
        if (activeTripId.isEmpty() || "in_progress".equals(activeTripState)) return;
        String[] reasons = {"الراكب لم يظهر", "تعذر الوصول لنقطة الالتقاء", "مشكلة في المركبة", "الطلب غير مناسب", "سبب آخر"};
        new AlertDialog.Builder(this)
                .setTitle("سبب إلغاء الرحلة")
                .setItems(reasons, (dialog, which) -> performDriverCancel(reasons[which]))
                .setNegativeButton("رجوع", null)
                .show();
    }

    /**
     * The button stays disabled until the response. On success, local trip state and the map are
     * cleared at once, without waiting for loadActiveTrip, and the list reloads if online.
     */
    private void performDriverCancel(String reason) {
        if (activeTripId.isEmpty()) return;
        try {
            JSONObject body = new JSONObject().put("user_id", driverId()).put("reason", reason);
            cancelDriverTripBtn.setEnabled(false);
            api.post("/api/v1/trips/" + activeTripId + "/cancel", body, new ApiClient.Callback() {
                @Override public void ok(JSONObject data) {
                    cancelDriverTripBtn.setEnabled(true);
                    hint.setText("تم إلغاء الرحلة");
                    activeTripId = "";
                    activeTripState = "";
                    activeBox.setVisibility(View.GONE);
                    clearTripRoute();
                    if (online) loadOpenTrips();
                }
                @Override public void fail(String error, int status) {
                    cancelDriverTripBtn.setEnabled(true);
                    hint.setText("لا يمكن إلغاء الرحلة الآن");
                }
            });
        } catch (Exception ignored) {}
    }

    /**
     * States move only forward: driver_selected → driver_arriving → driver_arrived → in_progress →
     * completed. Any other state does nothing. The button is disabled until the response, so one
     * tap advances one step.
     */
    private void advanceTrip() {
        if (activeTripId.isEmpty()) return;
        String next;
        if ("driver_selected".equals(activeTripState)) next = "driver_arriving";
        else if ("driver_arriving".equals(activeTripState)) next = "driver_arrived";
        else if ("driver_arrived".equals(activeTripState)) next = "in_progress";
        else if ("in_progress".equals(activeTripState)) next = "completed";
        else return;
        try {
            JSONObject body = new JSONObject().put("driver_user_id", driverId()).put("state", next);
            advanceBtn.setEnabled(false);
            api.post("/api/v1/trips/" + activeTripId + "/status", body, new ApiClient.Callback() {
                @Override public void ok(JSONObject data) {
                    advanceBtn.setEnabled(true);
                    // The trip id is copied before activeTripId is cleared, so the rating dialog
                    // still has it. loadActiveTrip then takes the server's view of whether any
                    // trip remains.
                    if ("completed".equals(next)) {
                        String completedTripId = activeTripId;
                        hint.setText("تم إنهاء الرحلة وتسجيل أرباحك.");
                        activeTripId = "";
                        showRiderRatingDialog(completedTripId);
                    }
                    loadActiveTrip();
                }
                @Override public void fail(String error, int status) {
                    advanceBtn.setEnabled(true);
                    hint.setText("تعذر تحديث الرحلة");
                }
            });
        } catch (Exception ignored) {}
    }

    /**
     * Starts at 5 stars in steps of 1. On send, the value is rounded and clamped to 1–5, and the
     * comment is trimmed. Skip sends nothing.
     */
    private void showRiderRatingDialog(String tripId) {
        if (tripId == null || tripId.isEmpty()) return;
        LinearLayout wrap = new LinearLayout(this);
        wrap.setOrientation(LinearLayout.VERTICAL);
        wrap.setPadding(dp(18), dp(8), dp(18), 0);
        TextView label = new TextView(this);
        label.setText("قيّم تجربتك مع الراكب");
        label.setTextSize(14);
        label.setTextColor(getColor(R.color.td_muted));
        wrap.addView(label);
        RatingBar bar = new RatingBar(this, null, android.R.attr.ratingBarStyleSmall);
        // The small style is an indicator; the driver has to be able to change the stars.
        bar.setIsIndicator(false);
        bar.setNumStars(5);
        bar.setStepSize(1.0f);
        bar.setRating(5.0f);
        LinearLayout.LayoutParams barLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        barLp.topMargin = dp(10);
        bar.setLayoutParams(barLp);
        wrap.addView(bar);
        EditText comment = new EditText(this);
        comment.setHint("تعليق اختياري");
        comment.setSingleLine(false);
        comment.setMaxLines(3);
        LinearLayout.LayoutParams commentLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(82));
        commentLp.topMargin = dp(12);
        comment.setLayoutParams(commentLp);
        comment.setBackgroundResource(R.drawable.input_bg);
        wrap.addView(comment);
        new AlertDialog.Builder(this)
                .setTitle("تقييم الراكب")
                .setView(wrap)
                .setPositiveButton("إرسال", (dialog, which) -> {
                    int value = Math.max(1, Math.min(5, Math.round(bar.getRating())));
                    submitRiderRating(tripId, value, comment.getText().toString().trim());
                })
                .setNegativeButton("تخطي", null)
                .show();
    }

    /**
     * A null comment is sent as an empty string. The result is only reported in the hint.
     */
    private void submitRiderRating(String tripId, int rating, String comment) {
        try {
            JSONObject body = new JSONObject()
                    .put("user_id", driverId())
                    .put("score", rating)
                    .put("comment", comment == null ? "" : comment);
            api.post("/api/v1/trips/" + tripId + "/rating", body, new ApiClient.Callback() {
                @Override public void ok(JSONObject data) { hint.setText("تم تسجيل تقييم الراكب"); }
                @Override public void fail(String error, int status) { hint.setText("تعذر تسجيل تقييم الراكب"); }
            });
        } catch (Exception ignored) {}
    }

    /**
     * The stored defaults filter nothing: min price per km 0, max arrival 50 km, min rating 0,
     * payment "any". A limit of 0 turns that check off. Routes of 50 m or less use the whole offer
     * as the per-km price, avoiding division by a near-zero distance. With an offer of 60 over 12
     * km, 5 per km fails a minimum of 6. A missing rider rating counts as 5.0.
     */
    private boolean passesDriverFilters(JSONObject trip) {
        SharedPreferences prefs = getSharedPreferences("todrive_driver_filters", MODE_PRIVATE);
        float minPerKm = prefs.getFloat("min_per_km", 0f);
        float maxArrivalKm = prefs.getFloat("max_arrival_km", 50f);
        float minRating = prefs.getFloat("min_rating", 0f);
        String payment = prefs.getString("payment", "any");
        double arrivalKm = trip.optDouble("driver_to_pickup_m", 0) / 1000.0;
        double routeKm = trip.optDouble("route_distance_m", 0) / 1000.0;
        double offer = trip.optDouble("rider_offer_egp", 0);
        double perKm = routeKm > 0.05 ? offer / routeKm : offer;
        double riderRating = trip.optDouble("rider_rating", 5.0);
        String tripPayment = trip.optString("payment_method", "cash");
        if (minPerKm > 0 && perKm < minPerKm) return false;
        if (maxArrivalKm > 0 && arrivalKm > maxArrivalKm) return false;
        if (minRating > 0 && riderRating < minRating) return false;
        if (!"any".equals(payment) && !payment.equals(tripPayment)) return false;
        return true;
    }

    /**
     * The parallel values and options arrays map spinner positions to stored payment codes. On
     * save, unparsable fields fall back to their defaults, negatives become 0 and the rating is
     * clamped to 0–5. Reset clears the whole preferences file so the getters return their
     * defaults. Both paths reload the list right away when online.
     */
    private void showDriverFilters() {
        SharedPreferences prefs = getSharedPreferences("todrive_driver_filters", MODE_PRIVATE);
        LinearLayout wrap = new LinearLayout(this);
        wrap.setOrientation(LinearLayout.VERTICAL);
        wrap.setPadding(dp(18), dp(6), dp(18), 0);
        TextView note = new TextView(this);
        note.setText("الفلترة تعمل على قائمة الطلبات عندك فقط ولا تؤثر على الراكب.");
        note.setTextColor(getColor(R.color.td_muted));
        note.setTextSize(12);
        wrap.addView(note);
        EditText perKm = filterInput("أقل سعر لكل كم", String.format(Locale.US, "%.0f", prefs.getFloat("min_per_km", 0f)));
        EditText maxArrival = filterInput("أقصى مسافة وصول بالكيلومتر", String.format(Locale.US, "%.0f", prefs.getFloat("max_arrival_km", 50f)));
        EditText minRating = filterInput("أقل تقييم للراكب (0 إلى 5)", String.format(Locale.US, "%.1f", prefs.getFloat("min_rating", 0f)));
        wrap.addView(perKm); wrap.addView(maxArrival); wrap.addView(minRating);
        TextView payLabel = new TextView(this);
        payLabel.setText("طريقة الدفع");
        payLabel.setTextColor(getColor(R.color.td_muted));
        payLabel.setPadding(0, dp(10), 0, dp(4));
        wrap.addView(payLabel);
        Spinner paySpinner = new Spinner(this);
        String[] values = {"any", "cash", "wallet", "card"};
        String[] options = {"أي طريقة دفع", "نقدي", "محفظة", "بطاقة"};
        ArrayAdapter<String> payAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, options);
        paySpinner.setAdapter(payAdapter);
        String current = prefs.getString("payment", "any");
        int selectedIndex = 0;
        // Keeps the last matching index. An unknown stored value leaves 0, the "any" option.
        for (int i = 0; i < values.length; i++) if (values[i].equals(current)) selectedIndex = i;
        paySpinner.setSelection(selectedIndex);
        wrap.addView(paySpinner, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(52)));
        new AlertDialog.Builder(this)
                .setTitle("فلاتر الطلبات")
                .setView(wrap)
                .setPositiveButton("حفظ", (dialog, which) -> {
                    float pricePerKm = parseFloat(perKm.getText().toString(), 0f);
                    float arrival = parseFloat(maxArrival.getText().toString(), 50f);
                    float rating = parseFloat(minRating.getText().toString(), 0f);
                    prefs.edit().putFloat("min_per_km", Math.max(0, pricePerKm)).putFloat("max_arrival_km", Math.max(0, arrival))
                            .putFloat("min_rating", Math.max(0, Math.min(5, rating))).putString("payment", values[paySpinner.getSelectedItemPosition()]).apply();
                    if (online) loadOpenTrips();
                })
                .setNeutralButton("إعادة الافتراضي", (dialog, which) -> { prefs.edit().clear().apply(); if (online) loadOpenTrips(); })
                .setNegativeButton("إلغاء", null)
                .show();
    }

    /**
     * One numeric, single-line, 52dp field with its hint and current value, selected in full on
     * focus so typing replaces it.
     */
    private EditText filterInput(String hintText, String value) {
        EditText input = new EditText(this);
        input.setHint(hintText);
        input.setText(value);
        input.setSelectAllOnFocus(true);
        input.setSingleLine(true);
        input.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        input.setBackgroundResource(R.drawable.input_bg);
        input.setPadding(dp(12), 0, dp(12), 0);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(52));
        lp.topMargin = dp(8);
        input.setLayoutParams(lp);
        return input;
    }

    /**
     * Any parse failure, including empty text, returns the fallback; no error is shown.
     */
    private float parseFloat(String value, float fallback) { try { return Float.parseFloat(value.trim()); } catch (Exception e) { return fallback; } }

    /**
     * Items are told apart by substrings of their own titles, checked in order, with the account
     * item as the fallthrough. Renaming a title means changing its matching check too.
     */
    private void showMenu(View anchor) {
        PopupMenu menu = new PopupMenu(this, anchor);
        menu.getMenu().add("فلاتر الطلبات");
        menu.getMenu().add("وضع الراكب");
        menu.getMenu().add("حسابي وأرباحي");
        menu.getMenu().add("توثيق السائق");
        menu.setOnMenuItemClickListener(item -> {
            String title = String.valueOf(item.getTitle());
            if (title.contains("فلاتر")) showDriverFilters();
            else if (title.contains("الراكب")) switchToRiderMode();
            else if (title.contains("توثيق")) startActivity(new Intent(this, DriverSetupActivity.class));
            else {
                Intent account = new Intent(DriverActivity.this, AccountActivity.class);
                account.putExtra("role", "driver");
                startActivity(account);
            }
            return true;
        });
        menu.show();
    }

    /**
     * Local offline state is applied whether or not the server call succeeds, so switching is
     * never blocked by the network. The rider screen is started without finishing this activity.
     */
    private void switchToRiderMode() {
        Runnable go = () -> {
            online = false;
            session.setDriverOnline(false);
            stopLocationUpdates();
            stopDriverLocationService();
            startActivity(new Intent(DriverActivity.this, MainActivity.class));
        };
        if (!online || driverId().isEmpty()) { go.run(); return; }
        try {
            JSONObject body = new JSONObject().put("online", false);
            api.patch("/api/v1/drivers/" + driverId() + "/online", body, new ApiClient.Callback() {
                @Override public void ok(JSONObject data) { go.run(); }
                @Override public void fail(String error, int status) { go.run(); }
            });
        } catch (Exception e) { go.run(); }
    }

    /**
     * Starts only when both the in-memory flag and the session flag say online.
     * startForegroundService requires the started service to enter the foreground promptly.
     */
    private void startDriverLocationService() {
        if (!online || !session.driverOnline()) return;
        Intent intent = new Intent(this, DriverLocationService.class);
        ContextCompat.startForegroundService(this, intent);
    }

    private void stopDriverLocationService() {
        stopService(new Intent(this, DriverLocationService.class));
    }

    /**
     * POST_NOTIFICATIONS is a runtime permission only from API 33; earlier versions skip the
     * request.
     */
    private void requestNotificationPermission() {
        if (Build.VERSION.SDK_INT >= 33 && ActivityCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.POST_NOTIFICATIONS}, REQ_NOTIFICATIONS);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // After a location result, startLocationUpdates checks the permissions again itself.
        if (requestCode == REQ_LOCATION && online) {
            startLocationUpdates();
            startDriverLocationService();
        }
    }

    /**
     * The poll is posted at once, so it runs immediately and then every 3 s. Location updates
     * restart only when online.
     */
    @Override protected void onResume() {
        super.onResume();
        map.onResume();
        handler.post(poll);
        if (online) {
            startLocationUpdates();
            startDriverLocationService();
        }
    }

    /**
     * Stops the poll and this screen's location listener, while the foreground location service
     * keeps running.
     */
    @Override protected void onPause() {
        handler.removeCallbacks(poll);
        map.onPause();
        stopLocationUpdates();
        super.onPause();
    }

    /**
     * Closes the socket so its handlers no longer touch this activity's views.
     */
    @Override protected void onDestroy() {
        if (realtime != null) realtime.disconnect();
        super.onDestroy();
    }

    /**
     * Converts dp to pixels, rounded. At density 2.75, dp(56) = 154.
     */
    private int dp(int value) { return Math.round(value * getResources().getDisplayMetrics().density); }
}

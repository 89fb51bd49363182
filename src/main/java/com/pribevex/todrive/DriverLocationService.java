/*
 * Keeps a driver's position flowing to the server while the session says the driver is online, and
 * alerts the driver to nearby open trips. onStartCommand puts the service in the foreground with a
 * low-priority ongoing notification and registers GPS and network listeners. Each fix is posted to
 * the driver's location endpoint, and at most every 8 seconds it also triggers a query for open
 * trips around that fix. The first returned trip that passes the stored filters, and is not hidden
 * with unchanged details, raises a high-priority alert, once per trip id. Going offline stops the
 * service at the next start or fix.
 */
package com.pribevex.todrive;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.IBinder;
import android.os.SystemClock;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * خدمة أمامية للسائق:
 * - تُحدّث موقع السائق عبر LocationManager بدون تبعية Google Play Services.
 * - تعرض Foreground Notification أثناء اتصال السائق.
 * - تتحقق دورياً من الطلبات القريبة وتُنبّه بأول طلب يطابق تفضيلات السائق.
 */
public final class DriverLocationService extends Service implements LocationListener {
    /**
     * Channel for the ongoing foreground notification; createChannel registers it with low
     * importance on API 26 and above.
     */
    private static final String CHANNEL = "todrive_driver_location";
    private static final int NOTIFICATION_ID = 2301;
    /**
     * Trip alerts use their own channel and a fixed notification id, so each new alert replaces
     * the previous one but never the foreground notification.
     */
    private static final String REQUEST_CHANNEL = "todrive_trip_requests";
    private static final int REQUEST_NOTIFICATION_ID = 2302;

    private LocationManager locationManager;
    private ApiClient api;
    private SessionManager session;
    /**
     * elapsedRealtime of the last open-trips query; starting at 0 lets the first fix query at
     * once, unless the device booted under 8 seconds earlier.
     */
    private long lastTripCheckAt = 0L;
    /**
     * Id of the trip last alerted; it is reset to "" whenever no trip matches, so a trip that
     * disappears and returns alerts again.
     */
    private String lastNotifiedTripId = "";

    /**
     * Builds the collaborators and channels once, before any onStartCommand or location callback
     * can use them.
     */
    @Override public void onCreate() {
        super.onCreate();
        api = new ApiClient(this);
        session = new SessionManager(this);
        locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
        createChannel();
    }

    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        // An offline driver gets no foreground service, and START_NOT_STICKY keeps the system from
        // restarting it.
        if (!session.driverOnline()) { stopSelf(); return START_NOT_STICKY; }
        Notification notification = buildNotification();
        // Entered before listeners are registered, so the service is already in the foreground
        // when fixes arrive; API 29 and above also declares the location service type.
        if (Build.VERSION.SDK_INT >= 29) startForeground(NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION);
        else startForeground(NOTIFICATION_ID, notification);
        startLocationUpdates();
        // After the system kills and restarts the service, this method runs again and re-checks
        // driverOnline first.
        return START_STICKY;
    }

    private void startLocationUpdates() {
        // Either fine or coarse permission is enough; only when both are missing does the service
        // stop. GPS needs fine permission, so with coarse alone only the network provider is used.
        boolean fine = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
        if (!fine && ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            stopSelf(); return;
        }
        try {
            // GPS reports every 3000 ms or 5 m and the network provider every 5000 ms or 10 m,
            // both into onLocationChanged, so fixes from the two can interleave.
            if (fine) locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 3000L, 5f, this);
            locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 5000L, 10f, this);
            // The last GPS fix is preferred and the network fix is the fallback; pushing it at
            // once lets the server get a position before the first live update.
            Location last = fine ? locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER) : null;
            Location network = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            if (last == null) last = network;
            if (last != null) onLocationChanged(last);
        } catch (SecurityException e) {
            stopSelf();
        }
    }

    @Override public void onLocationChanged(Location location) {
        if (!session.driverOnline()) { stopSelf(); return; }
        // Demo sessions report under the stored driver id; real sessions use the account's user
        // id.
        String driverId = session.demo() ? session.driverId() : session.userId();
        if (driverId == null || driverId.isEmpty()) return;
        try {
            // Missing bearing or speed is sent as 0, and missing accuracy as 20.
            JSONObject body = new JSONObject()
                    .put("lat", location.getLatitude())
                    .put("lng", location.getLongitude())
                    .put("heading", location.hasBearing() ? location.getBearing() : 0.0)
                    .put("speed", location.hasSpeed() ? location.getSpeed() : 0.0)
                    .put("accuracy", location.hasAccuracy() ? location.getAccuracy() : 20.0);
            // The result is ignored on both paths; the next fix posts a fresh position anyway.
            api.post("/api/v1/drivers/" + driverId + "/location", body, new ApiClient.Callback() {
                @Override public void ok(JSONObject response) { }
                @Override public void fail(String message, int code) { }
            });
            // Runs once the post has been issued, not after it succeeds; a JSONException from put
            // (for example a NaN value) skips both the post and the trip check.
            maybeCheckNearbyTrips(location);
        } catch (Exception ignore) { }
    }

    /**
     * Throttles the trip query to once per 8000 ms; with 3-second fixes at t, t+3, t+6 and t+9,
     * only t and t+9 query.
     */
    private void maybeCheckNearbyTrips(Location location) {
        long now = SystemClock.elapsedRealtime();
        if (now - lastTripCheckAt < 8000) return;
        lastTripCheckAt = now;
        // Locale.US keeps the decimal point as '.' whatever the device locale, with six places of
        // latitude and longitude.
        String path = String.format(Locale.US,
                "/api/v1/open-trips?lat=%.6f&lng=%.6f&radius=20000",
                location.getLatitude(), location.getLongitude());
        api.get(path, new ApiClient.Callback() {
            @Override public void ok(JSONObject response) {
                JSONArray trips = response.optJSONArray("trips");
                if (trips == null || trips.length() == 0) { lastNotifiedTripId = ""; return; }
                JSONObject trip = null;
                // Takes the first trip in server order that passes the filters; later matches are
                // ignored until it is gone or has been alerted.
                for (int i = 0; i < trips.length(); i++) {
                    JSONObject candidate = trips.optJSONObject(i);
                    if (candidate != null && passesTripPreferences(candidate)) { trip = candidate; break; }
                }
                if (trip == null) { lastNotifiedTripId = ""; return; }
                String id = trip.optString("id", "");
                // A trip seen again on later polls alerts only once; an empty id never alerts.
                if (!id.isEmpty() && !id.equals(lastNotifiedTripId)) {
                    lastNotifiedTripId = id;
                    showTripRequestNotification(trip);
                }
            }
            @Override public void fail(String message, int code) { }
        });
    }

    /**
     * Re-reads the filter preferences on every call, so changes apply from the next poll; the
     * defaults (0, 50 km, 0, "any") let almost any trip through.
     */
    private boolean passesTripPreferences(JSONObject trip) {
        SharedPreferences p = getSharedPreferences("todrive_driver_filters", MODE_PRIVATE);
        float minPerKm = p.getFloat("min_per_km", 0f);
        float maxArrivalKm = p.getFloat("max_arrival_km", 50f);
        float minRating = p.getFloat("min_rating", 0f);
        String payment = p.getString("payment", "any");
        double arrivalKm = trip.optDouble("driver_to_pickup_m", 0) / 1000.0;
        double distanceKm = trip.optDouble("route_distance_m", 0) / 1000.0;
        double price = trip.optDouble("rider_offer_egp", 0);
        // Routes under 0.05 km use the raw price to avoid a near-zero divisor; an offer of 60 over
        // 12000 m gives 12 km and 5 per km, which a minimum of 6 rejects.
        double perKm = distanceKm > 0.05 ? price / distanceKm : price;
        double rating = trip.optDouble("rider_rating", 5.0);
        String paymentMethod = trip.optString("payment_method", "cash");
        // Any threshold of zero or less turns its check off; a trip without a rating counts as 5.0
        // and passes.
        if (minPerKm > 0f && perKm < minPerKm) return false;
        if (maxArrivalKm > 0f && arrivalKm > maxArrivalKm) return false;
        if (minRating > 0f && rating < minRating) return false;
        // The payment filter needs an exact match, and a trip with no payment_method counts as
        // "cash".
        if (!"any".equals(payment) && !payment.equals(paymentMethod)) return false;
        String tripId = trip.optString("id", "");
        if (!tripId.isEmpty()) {
            SharedPreferences hidden = getSharedPreferences("todrive_hidden_trips", MODE_PRIVATE);
            String signature = hidden.getString(tripId, null);
            if (signature != null) {
                // إذا جاء الطلب بنفس تفاصيله فلا نعرضه. إذا تغيّر السعر أو موقع الطلب
                // نُخرجه مجدداً لأنه لم يعد نفس الطلب المخفي سابقاً.
                if (signature.equals(tripSignature(trip))) return false;
                // The stale hidden entry is dropped so the changed trip is shown and is not
                // compared again.
                hidden.edit().remove(tripId).apply();
            }
        }
        return true;
    }

    /**
     * Joins id, both addresses, the offer rounded to two decimals, passenger count (default 1) and
     * payment method with '|'; offers of 50 and 50.004 both give "50.00" and match, while any
     * other field change breaks a stored signature.
     */
    private String tripSignature(JSONObject trip) {
        return trip.optString("id", "") + "|" + trip.optString("pickup_address", "") + "|"
                + trip.optString("dropoff_address", "") + "|" + String.format(Locale.US, "%.2f", trip.optDouble("rider_offer_egp", 0)) + "|"
                + trip.optInt("passenger_count", 1) + "|" + trip.optString("payment_method", "cash");
    }

    private void showTripRequestNotification(JSONObject trip) {
        Intent open = new Intent(this, DriverActivity.class);
        open.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        open.putExtra("trip_id", trip.optString("id", ""));
        // Request code 11 differs from the 0 used by the foreground notification, so
        // FLAG_UPDATE_CURRENT here cannot overwrite that intent, and this one always carries the
        // newest trip_id.
        PendingIntent pi = PendingIntent.getActivity(this, 11, open,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // Offer rounded to a whole number and pickup distance in km to one decimal; 1830 m shows
        // as 1.8.
        String body = String.format(Locale.US, "%.0f ج · %.1f كم للوصول",
                trip.optDouble("rider_offer_egp", 0), trip.optDouble("driver_to_pickup_m", 0)/1000.0);
        Notification notification = new NotificationCompat.Builder(this, REQUEST_CHANNEL)
                .setSmallIcon(R.drawable.ic_launcher)
                .setContentTitle("طلب ToDrive جديد")
                .setContentText(body)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(body + "\n" + trip.optString("pickup_address", "") + " ← " + trip.optString("dropoff_address", "")))
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
                .setAutoCancel(true)
                .setContentIntent(pi)
                .build();
        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (manager != null) manager.notify(REQUEST_NOTIFICATION_ID, notification);
    }

    @Override public void onProviderEnabled(String provider) { }
    @Override public void onProviderDisabled(String provider) { }

    /**
     * Started only, never bound.
     */
    @Override public IBinder onBind(Intent intent) { return null; }

    @Override public void onDestroy() {
        // The guard keeps a failing removeUpdates from skipping stopForeground, which takes the
        // ongoing notification down.
        try { if (locationManager != null) locationManager.removeUpdates(this); } catch (Exception ignore) { }
        stopForeground(STOP_FOREGROUND_REMOVE);
        super.onDestroy();
    }

    /**
     * Channels exist only from API 26; on older versions the builders' channel ids are unused.
     */
    private void createChannel() {
        if (Build.VERSION.SDK_INT >= 26) {
            NotificationChannel channel = new NotificationChannel(CHANNEL, "ToDrive Driver location", NotificationManager.IMPORTANCE_LOW);
            channel.setDescription("يُستخدم أثناء عمل السائق لتحديث الموقع واستقبال الرحلات.");
            NotificationManager manager = getSystemService(NotificationManager.class);
            manager.createNotificationChannel(channel);
            NotificationChannel requests = new NotificationChannel(REQUEST_CHANNEL, "طلبات الرحلات", NotificationManager.IMPORTANCE_HIGH);
            requests.setDescription("تنبيهات الطلبات القريبة أثناء عمل السائق.");
            manager.createNotificationChannel(requests);
        }
    }

    /**
     * Ongoing with only-alert-once, so repeated starts that rebuild it do not sound again.
     */
    private Notification buildNotification() {
        Intent open = new Intent(this, DriverActivity.class);
        open.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent pi = PendingIntent.getActivity(this, 0, open, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        return new NotificationCompat.Builder(this, CHANNEL)
                .setSmallIcon(R.drawable.ic_launcher)
                .setContentTitle("ToDrive Driver متصل")
                .setContentText("موقعك يتحدث في الخلفية لاستقبال الرحلات.")
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                .setPriority(NotificationCompat.PRIORITY_LOW)
                .setContentIntent(pi)
                .build();
    }
}

/*
 * Sets up push notifications by creating a high-importance alert channel on Android 8 and later,
 * creating a FirebaseApp from fixed options when none exists yet, and registering the device's
 * messaging token with the backend. registerDevice runs initialize first and then fetches the
 * token asynchronously. The token goes to registerToken, which picks a user id from SessionManager
 * and posts it through ApiClient. A failure at any step ends quietly, with no error returned to
 * the caller.
 */
package com.pribevex.todrive;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;
import com.google.firebase.messaging.FirebaseMessaging;

import org.json.JSONObject;

public final class FirebaseBootstrap {
    private FirebaseBootstrap() {}

    /**
     * Notification channels exist only from API 26, so older devices skip this. The platform
     * accepts repeated creation with the same id, so calling it again is harmless.
     */
    public static void ensureNotificationChannel(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("todrive_alerts", "ToDrive alerts", NotificationManager.IMPORTANCE_HIGH);
            channel.setDescription("عروض السائقين وتحديثات الرحلات والتنبيهات المهمة.");
            NotificationManager manager = context.getSystemService(NotificationManager.class);
            if (manager != null) manager.createNotificationChannel(channel);
        }
    }

    public static boolean configured() {
        return !"".isEmpty()
                && !"".isEmpty()
                && !"".isEmpty()
                && !"".isEmpty();
    }

    /**
     * The second getApps check means an app created earlier also counts as success. Any exception
     * while building options or initializing returns false instead of propagating.
     */
    public static boolean initialize(Context context) {
        if (!configured()) return false;
        try {
            if (FirebaseApp.getApps(context).isEmpty()) {
                FirebaseOptions options = new FirebaseOptions.Builder()
                        .setApplicationId("")
                        .setApiKey("")
                        .setProjectId("")
                        .setGcmSenderId("")
                        .build();
                FirebaseApp.initializeApp(context.getApplicationContext(), options);
            }
            return !FirebaseApp.getApps(context).isEmpty();
        } catch (Exception e) {
            return false;
        }
    }

    public static void registerDevice(Context context, String role) {
        // FirebaseMessaging needs an initialized app, so the method stops early if initialize
        // fails. A failed token fetch is swallowed.
        if (!initialize(context)) return;
        FirebaseMessaging.getInstance().getToken()
                .addOnSuccessListener(token -> registerToken(context, token, role))
                .addOnFailureListener(e -> {});
    }

    public static void registerToken(Context context, String token, String role) {
        // Tokens shorter than 20 characters are dropped before any session lookup.
        if (token == null || token.length() < 20) return;
        SessionManager session = new SessionManager(context);
        // In demo sessions, role "driver" selects driverId and any other role, including null,
        // selects riderId. Outside demo sessions the role is ignored and userId is used.
        String userId = session.demo() ? ("driver".equals(role) ? session.driverId() : session.riderId()) : session.userId();
        if (userId == null || userId.isEmpty()) return;
        try {
            JSONObject body = new JSONObject()
                    .put("user_id", userId)
                    .put("token", token)
                    .put("platform", "android")
                    .put("app_version", "1.9.2")
                    .put("device_label", Build.MANUFACTURER + " " + Build.MODEL);
            // The response and any failure are discarded, so a rejected registration is not
            // retried here.
            new ApiClient(context).post("/api/v1/push/devices", body, new ApiClient.Callback() {
                @Override public void ok(JSONObject response) {}
                @Override public void fail(String message, int httpCode) {}
            });
        } catch (Exception ignored) {}
    }
}

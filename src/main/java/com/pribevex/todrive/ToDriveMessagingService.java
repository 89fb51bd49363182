/*
 * Handles Firebase Cloud Messaging callbacks. A refreshed token is registered under the stored
 * account kind. Each incoming message is shown as a high-priority notification that opens
 * DriverActivity or MainActivity, depending on its data type. The title and body come from the
 * message's notification part when present, with a default title and empty body otherwise, and the
 * trip_id and type data fields go to the opened activity as extras.
 */
package com.pribevex.todrive;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

public final class ToDriveMessagingService extends FirebaseMessagingService {
    private static final String CHANNEL = "todrive_alerts";

    @Override
    public void onNewToken(@NonNull String token) {
        super.onNewToken(token);
        // Any stored kind other than "driver", including an empty one, registers as rider.
        String kind = "driver".equals(new SessionManager(this).accountKind()) ? "driver" : "rider";
        FirebaseBootstrap.registerToken(this, token, kind);
    }

    @Override
    public void onMessageReceived(@NonNull RemoteMessage message) {
        super.onMessageReceived(message);
        // The channel must exist on Android 8 and later before notify, and creating it again when
        // it already exists is allowed.
        createChannel();
        String title = "ToDrive";
        String body = "";
        if (message.getNotification() != null) {
            if (message.getNotification().getTitle() != null) title = message.getNotification().getTitle();
            if (message.getNotification().getBody() != null) body = message.getNotification().getBody();
        }
        Map<String, String> data = message.getData();
        String tripId = data.get("trip_id");
        String type = data.get("type");
        // These four type values route to the driver screen; any other type, or none, opens
        // MainActivity.
        boolean driver = "new_trip".equals(type) || "offer_accepted".equals(type) || "trip_fare_updated".equals(type) || "driver_verification".equals(type);
        Intent intent = new Intent(this, driver ? DriverActivity.class : MainActivity.class);
        intent.setAction("OPEN_TODRIVE");
        // SINGLE_TOP with CLEAR_TOP brings an existing instance of the activity to the front
        // instead of stacking a new one.
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        if (tripId != null) intent.putExtra("trip_id", tripId);
        if (type != null) intent.putExtra("notification_type", type);
        // The request code is keyed on the trip id, so notifications for the same trip share one
        // PendingIntent. FLAG_UPDATE_CURRENT refreshes it with the newest extras.
        int requestCode = tripId == null ? 2200 : Math.abs(tripId.hashCode());
        PendingIntent pendingIntent = PendingIntent.getActivity(this, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // The id is taken from the low 31 bits of the clock, so a later message gets its own
        // notification instead of replacing the earlier one.
        int notificationId = (int) (System.currentTimeMillis() & 0x7fffffffL);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL)
                .setSmallIcon(R.drawable.ic_launcher)
                .setContentTitle(title)
                .setContentText(body)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(body))
                .setAutoCancel(true)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setContentIntent(pendingIntent);
        NotificationManager manager = getSystemService(NotificationManager.class);
        manager.notify(notificationId, builder.build());
    }

    private void createChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL, "ToDrive alerts", NotificationManager.IMPORTANCE_HIGH);
            channel.setDescription("عروض السائقين وتحديثات الرحلات والتنبيهات المهمة.");
            getSystemService(NotificationManager.class).createNotificationChannel(channel);
        }
    }
}

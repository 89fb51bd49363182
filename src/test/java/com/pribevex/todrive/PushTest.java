/*
 * Exercises both entry points of the messaging service. A new token is posted together with the
 * session user's id. An incoming data message becomes a notification, and the screen its tap opens
 * is chosen by the type field, while notifications are read back through the shadow notification
 * manager.
 */
package com.pribevex.todrive;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;

import com.google.firebase.messaging.RemoteMessage;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

public class PushTest extends AppTestBase {
    /**
     * Builds and creates a new service instance on every call.
     */
    private ToDriveMessagingService service() { return Robolectric.buildService(ToDriveMessagingService.class).create().get(); }

    @Test public void aNewTokenIsRegisteredForTheSessionUser() throws Exception {
        session.setUser("u1", "Ali", "driver");
        on("POST /api/v1/push/devices", "{}");
        service().onNewToken("fcm-token-0123456789abcdef");
        JSONObject sent = body(request("POST /api/v1/push/devices"));
        assertEquals("u1", sent.getString("user_id"));
        assertEquals("fcm-token-0123456789abcdef", sent.getString("token"));
    }

    @Test public void aNewTripOpensTheDriverScreenAndOtherTypesTheRiderScreen() {
        NotificationManager manager = app.getSystemService(NotificationManager.class);
        // A new_trip message targets the driver screen and passes trip_id along as an intent
        // extra.
        service().onMessageReceived(new RemoteMessage.Builder("todrive").addData("type", "new_trip").addData("trip_id", "t1").build());
        Notification trip = shadowOf(manager).getAllNotifications().get(0);
        assertEquals(DriverActivity.class.getName(), shadowOf(trip.contentIntent).getSavedIntent().getComponent().getClassName());
        assertEquals("t1", shadowOf(trip.contentIntent).getSavedIntent().getStringExtra("trip_id"));
        // Clearing all notifications makes the next one index 0 again.
        manager.cancelAll();
        // A type other than new_trip, here offer_new, opens the rider screen instead.
        service().onMessageReceived(new RemoteMessage.Builder("todrive").addData("type", "offer_new").build());
        Notification offer = shadowOf(manager).getAllNotifications().get(0);
        assertEquals(MainActivity.class.getName(), shadowOf(offer.contentIntent).getSavedIntent().getComponent().getClassName());
    }
}

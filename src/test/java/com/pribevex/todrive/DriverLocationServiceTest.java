/*
 * Exercises the background location service. Started for an offline driver, it stops itself. For
 * an online demo driver, it posts each fix, fetches open trips around that fix and raises a
 * notification for the first trip that passes the saved filters, without notifying the same trip
 * again on a later fix.
 */
package com.pribevex.todrive;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.location.Location;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowSystemClock;

public class DriverLocationServiceTest extends AppTestBase {
    @Test public void anOfflineDriverStopsTheService() {
        // No driver is marked online in this test, so the start command ends the service.
        ServiceController<DriverLocationService> service = Robolectric.buildService(DriverLocationService.class).create().startCommand(0, 1);
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
    }

    @Test public void aFixIsPostedAndTheFirstMatchingRequestNotifiedOnce() throws Exception {
        session.setDemoIds("r1", "d1");
        session.setDemo(true);
        session.setDriverOnline(true);
        // A cash-only filter rules out t0, which is paid by card, so t1 is the first match.
        app.getSharedPreferences("todrive_driver_filters", 0).edit().putString("payment", "cash").commit();
        Location fix = giveFix();
        on("POST /api/v1/drivers/d1/location", "{}");
        on("GET /api/v1/open-trips", "{\"trips\":[{\"id\":\"t0\",\"payment_method\":\"card\",\"rider_offer_egp\":300},"
                + "{\"id\":\"t1\",\"rider_offer_egp\":85,\"driver_to_pickup_m\":2350,\"pickup_address\":\"Tahrir\",\"dropoff_address\":\"Nasr City\"}]}");
        ShadowSystemClock.advanceBy(Duration.ofSeconds(10));
        DriverLocationService service = Robolectric.buildService(DriverLocationService.class).create().startCommand(0, 1).get();
        assertEquals(30.0444, body(request("POST /api/v1/drivers/d1/location")).getDouble("lat"), 1e-6);
        // The fix is sent with six decimal places and a radius of 20000 m.
        assertTrue(request("GET /api/v1/open-trips").getPath().contains("lat=30.044400&lng=31.235700&radius=20000"));
        NotificationManager manager = app.getSystemService(NotificationManager.class);
        until(() -> shadowOf(manager).getNotification(2302) != null);
        // The 2350 m to pickup is shown as 2.4 km, one decimal place, beside the 85 fare.
        assertEquals("85 ج · 2.4 كم للوصول", shadowOf(manager).getNotification(2302).extras.getString(Notification.EXTRA_TEXT));
        // Cancelling and then sending a second fix checks that t1, already notified, is not
        // notified again even though the second fetch returns it.
        manager.cancel(2302);
        ShadowSystemClock.advanceBy(Duration.ofSeconds(10));
        service.onLocationChanged(fix);
        request("GET /api/v1/open-trips", 2);
        settle();
        assertNull(shadowOf(manager).getNotification(2302));
    }
}

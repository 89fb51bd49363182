/*
 * Drives the rider screen under Robolectric against scripted HTTP replies, and checks both the
 * requests it sends and what it shows. Each test sets replies with on or byDefault, opens the
 * screen through open or launch, then waits with until for the views to catch up. Replacing the
 * active-trip reply partway through a test is how the trip is moved between states, because the
 * screen reads that path again and redraws from it. open fixes the rider id to r1, so every
 * expected path and body uses r1 and trip t1.
 */
package com.pribevex.todrive;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONObject;
import org.junit.Test;

public class MainActivityTest extends AppTestBase {
    /**
     * A trip with id t1 in the searching state; every offer, fare and cancel path below is built
     * on t1.
     */
    private static final String SEARCHING = "{\"trip\":{\"id\":\"t1\",\"state\":\"searching\"}}";
    /**
     * Two offers, o1 at 94 and o2 at 90. The list keeps this order, so row 1 is o2, the offer the
     * reject test targets.
     */
    private static final String OFFERS = "{\"offers\":[{\"id\":\"o1\",\"full_name\":\"Hany\",\"fare_egp\":94,\"eta_to_pickup_s\":120},{\"id\":\"o2\",\"full_name\":\"Samy\",\"fare_egp\":90,\"eta_to_pickup_s\":300}]}";

    /**
     * Builds active trip t1 in the given state, with driver Hany in a Kia at 94. The ride card
     * renders these as name · make · fare, as the accept test shows.
     */
    private static String ride(String state) {
        return "{\"trip\":{\"id\":\"t1\",\"state\":\"" + state + "\",\"driver_name\":\"Hany\",\"vehicle_make\":\"Kia\",\"agreed_fare_egp\":94}}";
    }

    /**
     * Sets defaults saying demo mode is on and no trip is active, and fixes the demo ids before
     * launching. It then waits for the first active-trip request, so the screen has loaded before
     * a test acts.
     */
    private MainActivity open() {
        byDefault("GET /api/v1/config", "{\"demo\":true}");
        byDefault("GET /api/v1/riders/r1/active-trip", "{\"trip\":null}");
        session.setDemoIds("r1", "d1");
        MainActivity rider = launch(MainActivity.class);
        request("GET /api/v1/riders/r1/active-trip");
        return rider;
    }

    /**
     * Checks only the view's own visibility flag: a VISIBLE view inside a hidden parent still
     * counts as shown.
     */
    private static boolean shown(MainActivity rider, int id) { return rider.findViewById(id).getVisibility() == View.VISIBLE; }

    @Test public void theLauncherBootstrapsADemoRiderOrSendsASignedOutOneToLogin() {
        // Confirms the manifest's launch intent targets MainActivity, then launches twice. The
        // first run is in demo mode with no stored ids, and the bootstrap reply's driver id d9
        // must end up in the session. The second run has demo mode off, and the screen must hand
        // off to login and finish.
        assertEquals(MainActivity.class.getName(), app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()).getComponent().getClassName());
        on("GET /api/v1/config", "{\"demo\":true}");
        on("POST /api/v1/demo/bootstrap", "{\"riderId\":\"r9\",\"driverId\":\"d9\"}");
        on("GET /api/v1/riders/r9/active-trip", "{\"trip\":null}");
        launch(MainActivity.class);
        request("GET /api/v1/riders/r9/active-trip");
        assertEquals("d9", session.driverId());
        // Resets the session so the second launch starts with no ids.
        session.clear();
        on("GET /api/v1/config", "{\"demo\":false}");
        MainActivity signedOut = launch(MainActivity.class);
        started(signedOut, LoginActivity.class);
        assertTrue(signedOut.isFinishing());
    }

    @Test public void aRideNeedsBothAddressesAndAPositiveFare() {
        MainActivity rider = open();
        type(rider, R.id.pickupInput, "Tahrir");
        type(rider, R.id.fareInput, "85");
        // Dropoff is still empty here, so the address check fires even though 85 is a valid fare.
        rider.findViewById(R.id.requestBtn).performClick();
        assertEquals("اكتب نقطة الانطلاق والوجهة.", text(rider, R.id.statusText));
        type(rider, R.id.dropoffInput, "Nasr City");
        // Both addresses are filled now, so a fare of 0 reaches the fare check: the fare has to be
        // positive, not just numeric.
        type(rider, R.id.fareInput, "0");
        rider.findViewById(R.id.requestBtn).performClick();
        assertEquals("اكتب أجرة صحيحة بالجنيه.", text(rider, R.id.statusText));
        // Lets pending work run, so any trip request the two clicks had queued would show up in
        // all.
        settle();
        assertTrue(all("POST /api/v1/trips").isEmpty());
    }

    @Test public void aRequestCreatesATripFromTheLastPositionAndShowsTheRadar() throws Exception {
        // Supplies a last known position; the trip body's pickup_lat of 30.0444 is expected to
        // come from it.
        giveFix();
        on("POST /api/v1/trips", SEARCHING);
        on("GET /api/v1/trips/t1/offers", "{\"offers\":[]}");
        MainActivity rider = open();
        settle();
        type(rider, R.id.pickupInput, "Tahrir");
        type(rider, R.id.dropoffInput, "Nasr City");
        type(rider, R.id.fareInput, "85");
        // Replaced before the click so that the active-trip read after the trip is created returns
        // searching, and the screen moves to the radar view.
        on("GET /api/v1/riders/r1/active-trip", SEARCHING);
        rider.findViewById(R.id.requestBtn).performClick();
        // The body carries the rider id, the typed fare as a number (85 reads back as 85.0) and
        // the pickup coordinates.
        JSONObject trip = body(request("POST /api/v1/trips"));
        assertEquals("r1", trip.getString("user_id"));
        assertEquals(85, trip.getDouble("rider_offer_egp"), 0.001);
        assertEquals(30.0444, trip.getDouble("pickup_lat"), 1e-6);
        until(() -> shown(rider, R.id.radarSearchView));
        assertFalse(shown(rider, R.id.requestBtn));
        // Offers are fetched with the rider id passed as a user_id query parameter.
        assertEquals("/api/v1/trips/t1/offers?user_id=r1", request("GET /api/v1/trips/t1/offers").getPath());
    }

    @Test public void offersAreListedRejectedAndAccepted() {
        on("GET /api/v1/riders/r1/active-trip", SEARCHING);
        on("GET /api/v1/trips/t1/offers", OFFERS);
        on("POST /api/v1/trips/t1/offers/o2/reject", "{}");
        on("POST /api/v1/trips/t1/offers/o1/accept", "{}");
        MainActivity rider = open();
        RecyclerView offers = rider.findViewById(R.id.offersList);
        // Both offers must be listed before any row is tapped; row positions follow the order of
        // the reply.
        until(() -> offers.getAdapter().getItemCount() == 2);
        row(offers, 1).findViewById(R.id.rejectOfferBtn).performClick();
        // The offers reply is narrowed to o1 before the reject request is awaited, so the refresh
        // after the reject sees one offer.
        on("GET /api/v1/trips/t1/offers", "{\"offers\":[{\"id\":\"o1\",\"full_name\":\"Hany\",\"fare_egp\":94}]}");
        request("POST /api/v1/trips/t1/offers/o2/reject");
        until(() -> offers.getAdapter().getItemCount() == 1);
        // The trip moves to driver_selected before the accept, so the refresh that follows shows
        // the ride card instead of the offers.
        on("GET /api/v1/riders/r1/active-trip", ride("driver_selected"));
        row(offers, 0).findViewById(R.id.acceptOfferBtn).performClick();
        request("POST /api/v1/trips/t1/offers/o1/accept");
        until(() -> shown(rider, R.id.activeRideCard));
        // Driver name, vehicle make and agreed fare, joined by middle dots and followed by the
        // currency mark.
        assertEquals("Hany · Kia · 94 ج", text(rider, R.id.activeDriverName));
        assertFalse(shown(rider, R.id.offersList));
    }

    @Test public void aSearchingRiderSendsANewFareButNotAnEmptyOne() throws Exception {
        on("GET /api/v1/riders/r1/active-trip", SEARCHING);
        on("GET /api/v1/trips/t1/offers", OFFERS);
        on("PATCH /api/v1/trips/t1/fare", "{}");
        MainActivity rider = open();
        // While offers are listed, the fare field and its update button stay visible so the rider
        // can change the fare.
        until(() -> text(rider, R.id.statusText).equals("اختر عرضًا من العروض"));
        assertTrue(shown(rider, R.id.fareInput) && shown(rider, R.id.updateFareBtn));
        type(rider, R.id.fareInput, "");
        rider.findViewById(R.id.updateFareBtn).performClick();
        // An empty fare gives the same message as the zero fare in the address-and-fare test.
        assertEquals("اكتب أجرة صحيحة بالجنيه.", text(rider, R.id.statusText));
        type(rider, R.id.fareInput, "95");
        rider.findViewById(R.id.updateFareBtn).performClick();
        // 95 is sent as rider_offer_egp together with the rider id, and the status then repeats
        // the new amount.
        JSONObject fare = body(request("PATCH /api/v1/trips/t1/fare"));
        assertEquals(95, fare.getDouble("rider_offer_egp"), 0.001);
        assertEquals("r1", fare.getString("user_id"));
        until(() -> text(rider, R.id.statusText).equals("تم تحديث الأجرة إلى 95 ج"));
    }

    @Test public void theRideCardFollowsTheStatesAndTheFormReturnsAtTheEnd() {
        // Starts from driver_arriving, a state in which cancelling is still offered.
        on("GET /api/v1/riders/r1/active-trip", ride("driver_arriving"));
        MainActivity rider = open();
        until(() -> text(rider, R.id.activeDriverState).equals("السائق في الطريق إليك"));
        assertTrue(shown(rider, R.id.cancelRideBtn));
        on("GET /api/v1/riders/r1/active-trip", ride("in_progress"));
        // Advances the main looper clock by 3 seconds so the screen reads the active trip again
        // and picks up in_progress.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(3));
        until(() -> text(rider, R.id.activeDriverState).equals("الرحلة جارية"));
        // Once the ride is in progress the cancel button is hidden.
        assertFalse(shown(rider, R.id.cancelRideBtn));
        // A null trip ends the ride: the card hides, the request form comes back and the status
        // announces the finished trip.
        on("GET /api/v1/riders/r1/active-trip", "{\"trip\":null}");
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(3));
        until(() -> shown(rider, R.id.requestBtn));
        assertFalse(shown(rider, R.id.activeRideCard));
        assertEquals("انتهت الرحلة. يمكنك طلب رحلة جديدة.", text(rider, R.id.statusText));
    }

    @Test public void cancellingReturnsToTheForm() throws Exception {
        on("GET /api/v1/riders/r1/active-trip", ride("driver_selected"));
        on("POST /api/v1/trips/t1/cancel", "{}");
        MainActivity rider = open();
        until(() -> shown(rider, R.id.cancelRideBtn));
        rider.findViewById(R.id.cancelRideBtn).performClick();
        // The cancel request carries the rider id in its body.
        assertEquals("r1", body(request("POST /api/v1/trips/t1/cancel")).getString("user_id"));
        until(() -> shown(rider, R.id.requestBtn));
        assertEquals("تم إلغاء الرحلة", text(rider, R.id.statusText));
    }

    @Test public void switchModeOpensTheDriverScreen() {
        MainActivity rider = open();
        rider.findViewById(R.id.switchModeBtn).performClick();
        started(rider, DriverActivity.class);
    }
}

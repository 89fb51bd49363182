/*
 * Drives the driver screen under Robolectric against stubbed HTTP routes, checking what each tap
 * sends and how the views react to each reply. The helpers set up a demo session with a GPS fix,
 * can pre-accept the location disclosure and mark the driver online, then launch the screen and
 * wait for its first active-trip fetch. poll() advances the main looper three seconds to trigger
 * the next refresh. Tests that wait for a repeat fetch first count the earlier requests, then wait
 * for one more and settle before asserting, so a check never runs before that reply has been
 * applied.
 */
package com.pribevex.todrive;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RatingBar;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import java.lang.reflect.Field;
import java.time.Duration;

import org.json.JSONObject;
import org.junit.Test;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Marker;
import org.robolectric.shadows.ShadowDialog;

public class DriverActivityTest extends AppTestBase {
    /**
     * Trip JSON whose only placeholder is the rider's offer. It has a single closing brace, which
     * lets a test append fields by replacing "}".
     */
    private static final String TRIP = "{\"id\":\"t1\",\"rider_name\":\"Mona\",\"rider_rating\":4.8,\"pickup_address\":\"Tahrir\",\"dropoff_address\":\"Nasr City\","
            + "\"rider_offer_egp\":%s,\"driver_to_pickup_m\":900,\"route_distance_m\":8000,\"route_duration_s\":900}";

    /**
     * %s prints the double through its string form, so trip(85) writes 85.0 into rider_offer_egp.
     * The screen is expected to show it as "85 EGP".
     */
    private static String trip(double fare) { return String.format(java.util.Locale.US, TRIP, fare); }

    /** A demo driver with a GPS fix, once the start has read the config; an online one has accepted the location disclosure. */
    private DriverActivity open(boolean online) {
        // These are fallbacks. A route stubbed with on() before open is called, as withActiveTrip
        // does, wins over them.
        byDefault("GET /api/v1/config", "{\"demo\":true}");
        byDefault("GET /api/v1/drivers/d1/active-trip", "{\"trip\":null}");
        byDefault("GET /api/v1/open-trips", "{\"trips\":[]}");
        session.setDemoIds("r1", "d1");
        giveFix();
        if (online) {
            // With the disclosure already accepted, tapping online goes straight to the request
            // instead of first showing the consent dialog.
            app.getSharedPreferences("todrive_privacy", 0).edit().putBoolean("driver_location_disclosure_accepted", true).commit();
            session.setDriverOnline(true);
        }
        DriverActivity driver = launch(DriverActivity.class);
        // Blocks until the first active-trip fetch has arrived, so every test starts after
        // start-up has reached the network.
        request("GET /api/v1/drivers/d1/active-trip");
        return driver;
    }

    /** One more poll tick. */
    private void poll() { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3)); }

    private static AlertDialog dialog() { return (AlertDialog) ShadowDialog.getLatestDialog(); }

    /** The titles of the map's markers. */
    private static java.util.List<String> markers(DriverActivity driver) {
        MapView map = driver.findViewById(R.id.driverMap);
        // Non-marker overlays are skipped. The list keeps overlay order and may hold duplicate
        // titles.
        return map.getOverlays().stream().filter(o -> o instanceof Marker).map(o -> ((Marker) o).getTitle()).collect(java.util.stream.Collectors.toList());
    }

    private DriverActivity withActiveTrip(String state) {
        // The route is stubbed before open(), so the launched screen finds a trip in the given
        // state with an agreed fare of 94.
        on("GET /api/v1/drivers/d1/active-trip", "{\"trip\":{\"id\":\"t1\",\"state\":\"" + state + "\",\"pickup_address\":\"Tahrir\",\"dropoff_address\":\"Nasr City\",\"agreed_fare_egp\":94}}");
        DriverActivity driver = open(false);
        // Returns only once the active-trip panel is shown, so callers can tap its buttons
        // straight away.
        until(() -> driver.findViewById(R.id.activeDriverTrip).getVisibility() == View.VISIBLE);
        return driver;
    }

    @Test public void demoStartStoresTheDemoIds() {
        // With no demo ids stored, a demo config makes the screen call the bootstrap route and
        // keep the ids it returns.
        on("GET /api/v1/config", "{\"demo\":true}");
        on("POST /api/v1/demo/bootstrap", "{\"riderId\":\"r9\",\"driverId\":\"d9\"}");
        DriverActivity driver = launch(DriverActivity.class);
        until(() -> session.driverId().equals("d9"));
        assertEquals("r9", session.riderId());
        // The next fetch uses the stored d9, which shows the returned ids are used once saved.
        request("GET /api/v1/drivers/d9/active-trip");
        // The connection label must have moved away from the offline text.
        assertNotEquals("غير متصل", text(driver, R.id.driverConnection));
    }

    @Test public void signedOutStartGoesToLogin() {
        // A non-demo config with no signed-in session sends the user to login and finishes this
        // screen.
        on("GET /api/v1/config", "{\"demo\":false}");
        DriverActivity driver = launch(DriverActivity.class);
        started(driver, LoginActivity.class);
        assertTrue(driver.isFinishing());
    }

    @Test public void goingOnlineAfterTheDisclosureStartsTheLocationService() throws Exception {
        DriverActivity driver = open(false);
        on("PATCH /api/v1/drivers/d1/online", "{\"is_online\":true}");
        driver.findViewById(R.id.onlineBtn).performClick();
        // The disclosure is not yet accepted, so the online tap first shows a dialog. Confirming
        // it is what lets the PATCH go out.
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(body(request("PATCH /api/v1/drivers/d1/online")).getBoolean("online"));
        until(() -> session.driverOnline());
        assertEquals("متصل", text(driver, R.id.onlineBtn));
        // Going online starts the location service, and that service then posts the first
        // position.
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(DriverLocationService.class.getName(), service.getComponent().getClassName());
        request("POST /api/v1/drivers/d1/location");
    }

    @Test public void anUnapprovedDriverIsSentToSetup() {
        DriverActivity driver = open(false);
        app.getSharedPreferences("todrive_privacy", 0).edit().putBoolean("driver_location_disclosure_accepted", true).commit();
        // A 403 carrying driver_not_approved must open setup, show the verification hint and leave
        // the stored online flag false.
        on("PATCH /api/v1/drivers/d1/online", 403, "{\"error\":\"driver_not_approved\"}");
        driver.findViewById(R.id.onlineBtn).performClick();
        started(driver, DriverSetupActivity.class);
        assertEquals("حساب السائق محتاج توثيق.", text(driver, R.id.driverHint));
        assertFalse(session.driverOnline());
    }

    @Test public void nearbyRequestsAreListedThroughTheFiltersWithTheRadarWhenNone() {
        // Written before launch, so the screen reads a minimum rider rating of 4.5 when it loads.
        app.getSharedPreferences("todrive_driver_filters", 0).edit().putFloat("min_rating", 4.5f).commit();
        DriverActivity driver = open(true);
        request("GET /api/v1/open-trips");
        // The first fetch returns no trips, so the radar shows in place of the list.
        until(() -> driver.findViewById(R.id.driverRadarContainer).getVisibility() == View.VISIBLE);
        // t2's rider rating of 3.0 is under the 4.5 minimum, so only t1 survives: one row, list
        // visible, radar hidden.
        on("GET /api/v1/open-trips", "{\"trips\":[" + trip(85) + ",{\"id\":\"t2\",\"rider_rating\":3.0,\"rider_offer_egp\":200}]}");
        poll();
        RecyclerView jobs = driver.findViewById(R.id.jobsList);
        until(() -> jobs.getAdapter().getItemCount() == 1);
        assertEquals(View.VISIBLE, jobs.getVisibility());
        assertEquals(View.GONE, driver.findViewById(R.id.driverRadarContainer).getVisibility());
        assertEquals("85 EGP", text(driver, R.id.jobFare));
    }

    @Test public void aSwipedRequestStaysHiddenUntilItsPriceChanges() throws Exception {
        on("GET /api/v1/open-trips", "{\"trips\":[" + trip(85) + "]}");
        DriverActivity driver = open(true);
        RecyclerView jobs = driver.findViewById(R.id.jobsList);
        // Stubbed again after launch, so later polls keep returning the same trip at 85.
        on("GET /api/v1/open-trips", "{\"trips\":[" + trip(85) + "]}");
        until(() -> jobs.getAdapter().getItemCount() == 1);
        // The touch helper keeps its callback in a private field. Reflection reaches that field to
        // fire a swipe without simulating a drag.
        Field callback = ItemTouchHelper.class.getDeclaredField("mCallback");
        callback.setAccessible(true);
        // Relies on the swipe helper being the list's first item decoration.
        ItemTouchHelper helper = (ItemTouchHelper) jobs.getItemDecorationAt(0);
        ((ItemTouchHelper.Callback) callback.get(helper)).onSwiped(jobs.getChildViewHolder(row(jobs, 0)), ItemTouchHelper.LEFT);
        assertEquals(0, jobs.getAdapter().getItemCount());
        // Counting the fetches so far lets the next wait target exactly the poll that follows the
        // swipe.
        int before = all("GET /api/v1/open-trips").size();
        poll();
        request("GET /api/v1/open-trips", before + 1);
        settle();
        // The same trip at the same price of 85 comes back and must stay hidden.
        assertEquals(0, jobs.getAdapter().getItemCount());
        // Raising the price to 95 makes the trip count as changed, so it reappears.
        on("GET /api/v1/open-trips", "{\"trips\":[" + trip(95) + "]}");
        poll();
        until(() -> jobs.getAdapter().getItemCount() == 1);
    }

    @Test public void detailsSendOffersAtTheRidersPriceAndTenPercentMore() throws Exception {
        on("GET /api/v1/open-trips", "{\"trips\":[" + trip(85) + "]}");
        on("POST /api/v1/trips/t1/offers", "{}");
        DriverActivity driver = open(true);
        RecyclerView jobs = driver.findViewById(R.id.jobsList);
        until(() -> jobs.getAdapter().getItemCount() == 1);
        row(jobs, 0).performClick();
        assertEquals(View.VISIBLE, driver.findViewById(R.id.selectedJobPanel).getVisibility());
        // The accept button names the rider's own price.
        assertEquals("القبول مقابل 85 EGP", text(driver, R.id.selectedJobAcceptBtn));
        driver.findViewById(R.id.selectedJobAcceptBtn).performClick();
        JSONObject offer = body(request("POST /api/v1/trips/t1/offers"));
        assertEquals(85, offer.getDouble("fare_egp"), 0.001);
        assertEquals("d1", offer.getString("driver_user_id"));
        // After an offer the panel closes while the trip stays listed, so it can be opened again
        // to bid.
        until(() -> driver.findViewById(R.id.selectedJobPanel).getVisibility() == View.GONE);
        until(() -> jobs.getAdapter().getItemCount() == 1);
        row(jobs, 0).performClick();
        driver.findViewById(R.id.selectedJobBid1).performClick();
        // The first bid is ten percent above the rider's price: 85 × 1.1 = 93.5, sent as 94. It is
        // the second offer recorded in this test.
        assertEquals(94, body(request("POST /api/v1/trips/t1/offers", 2)).getDouble("fare_egp"), 0.001);
    }

    @Test public void aFreshScreenPreviewsARequestWithBothEndsOnTheMap() {
        // Replacing the template's single closing brace appends pickup and drop-off coordinates to
        // the trip.
        on("GET /api/v1/open-trips", "{\"trips\":[" + trip(85).replace("}", ",\"pickup_lat\":30.05,\"pickup_lng\":31.24,\"dropoff_lat\":30.072,\"dropoff_lng\":31.21}") + "]}");
        DriverActivity driver = open(true);
        RecyclerView jobs = driver.findViewById(R.id.jobsList);
        until(() -> jobs.getAdapter().getItemCount() == 1);
        // The map starts hidden. Were it 0 × 0, osmdroid's zoom would loop for ever without heeding an
        // interrupt, which is all Robolectric's timeout does: this watchdog ends the test JVM instead.
        Thread watchdog = new Thread(() -> {
            try { Thread.sleep(60000); Runtime.getRuntime().halt(1); } catch (InterruptedException returned) { }
        });
        watchdog.setDaemon(true);
        watchdog.start();
        row(jobs, 0).performClick();
        // The click has returned, so the interrupt wakes the watchdog's sleep and its catch ends
        // the thread without halting.
        watchdog.interrupt();
        // Previewing a request places one titled marker at each end of the trip.
        assertTrue(markers(driver).containsAll(java.util.List.of("نقطة الراكب", "الوجهة")));
    }

    @Test public void anActiveTripKeepsItsEndsOnTheMapAcrossPolls() {
        on("GET /api/v1/drivers/d1/active-trip", "{\"trip\":{\"id\":\"t1\",\"state\":\"driver_arriving\",\"pickup_address\":\"Tahrir\",\"dropoff_address\":\"Nasr City\","
                + "\"pickup_lat\":30.05,\"pickup_lng\":31.24,\"dropoff_lat\":30.072,\"dropoff_lng\":31.21}}");
        DriverActivity driver = open(true);
        // Active-trip markers carry the address after the label, unlike the preview's titles.
        java.util.List<String> ends = java.util.List.of("الراكب · Tahrir", "الوجهة · Nasr City");
        until(() -> markers(driver).containsAll(ends));
        int polls = all("GET /api/v1/drivers/d1/active-trip").size();
        poll();
        // Waits for this poll's own fetch, then settles, so the check sees the markers after the
        // refresh has been applied.
        request("GET /api/v1/drivers/d1/active-trip", polls + 1);
        settle();
        assertTrue(markers(driver).containsAll(ends));
    }

    @Test public void anActiveTripAdvancesOneStepPerTapAndIsRatedAtTheEnd() throws Exception {
        DriverActivity driver = withActiveTrip("driver_selected");
        // driver_selected shows its state label and the agreed 94 as whole pounds.
        assertEquals("الراكب اختارك", text(driver, R.id.activeDriverState));
        assertEquals("94 جنيه", text(driver, R.id.activeDriverFare));
        on("POST /api/v1/trips/t1/status", "{}");
        driver.findViewById(R.id.advanceTripBtn).performClick();
        // One tap moves driver_selected only to the next state, driver_arriving.
        assertEquals("driver_arriving", body(request("POST /api/v1/trips/t1/status")).getString("state"));

        // A second screen with an in_progress trip. Its status post is the second one recorded,
        // hence the index 2.
        DriverActivity last = withActiveTrip("in_progress");
        // Cancel is hidden once the trip is under way.
        assertEquals(View.GONE, last.findViewById(R.id.cancelDriverTripBtn).getVisibility());
        on("POST /api/v1/trips/t1/rating", "{}");
        last.findViewById(R.id.advanceTripBtn).performClick();
        assertEquals("completed", body(request("POST /api/v1/trips/t1/status", 2)).getString("state"));
        until(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        // Finds the RatingBar as the second child of the first view in the dialog's custom area,
        // so any change to that layout breaks this lookup.
        RatingBar stars = (RatingBar) ((ViewGroup) ((ViewGroup) dialog().findViewById(androidx.appcompat.R.id.custom)).getChildAt(0)).getChildAt(1);
        // A press and release at the bar's horizontal midpoint is expected to give a score of 3.
        int x = stars.getWidth() / 2;
        stars.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, 1, 0));
        stars.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, 1, 0));
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        JSONObject rating = body(request("POST /api/v1/trips/t1/rating"));
        assertEquals(3, rating.getInt("score"));
        // The rating is sent with the driver's own id as user_id.
        assertEquals("d1", rating.getString("user_id"));
    }

    @Test public void cancelSendsTheChosenReason() throws Exception {
        DriverActivity driver = withActiveTrip("driver_arrived");
        on("POST /api/v1/trips/t1/cancel", "{}");
        driver.findViewById(R.id.cancelDriverTripBtn).performClick();
        // Picks the first reason in the list dialog. It is sent as written, and the trip panel
        // then closes.
        dialog().getListView().performItemClick(null, 0, 0);
        assertEquals("الراكب لم يظهر", body(request("POST /api/v1/trips/t1/cancel")).getString("reason"));
        until(() -> driver.findViewById(R.id.activeDriverTrip).getVisibility() == View.GONE);
    }

    @Test public void aRelativeShareLinkGetsTheServerAddress() {
        DriverActivity driver = withActiveTrip("driver_arriving");
        // The server returns only a path, not a full address.
        on("POST /api/v1/trips/t1/share", "{\"url\":\"/s/abc\"}");
        driver.findViewById(R.id.driverShareBtn).performClick();
        Intent chooser = started(driver, Intent.ACTION_CHOOSER);
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        // The shared text joins the fixed prefix, the client's base URL and the returned path.
        assertEquals("تابع رحلة ToDrive: " + ApiClient.baseUrl() + "/s/abc", share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test public void sosIsSentForTheTrip() throws Exception {
        on("POST /api/v1/trips/t1/sos", "{}");
        DriverActivity driver = withActiveTrip("in_progress");
        driver.findViewById(R.id.driverSosBtn).performClick();
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        JSONObject sos = body(request("POST /api/v1/trips/t1/sos"));
        // Inside details, the alarm is tagged with the Android driver app as its source.
        assertEquals("driver_android", sos.getJSONObject("details").getString("source"));
        until(() -> text(driver, R.id.driverHint).equals("تم تسجيل تنبيه الأمان"));
    }

    @Test public void chatSendsAndPreviewsTheLastThreeMessages() throws Exception {
        // Four messages are stubbed so the preview has to drop the oldest one.
        on("GET /api/v1/trips/t1/messages", "{\"messages\":[{\"full_name\":\"A\",\"message\":\"1\"},{\"full_name\":\"B\",\"message\":\"2\"},{\"full_name\":\"A\",\"message\":\"3\"},{\"full_name\":\"B\",\"message\":\"4\"}]}");
        on("POST /api/v1/trips/t1/messages", "{}");
        DriverActivity driver = withActiveTrip("driver_arriving");
        type(driver, R.id.driverChatInput, " وصلت ");
        driver.findViewById(R.id.driverChatSendBtn).performClick();
        // Leading and trailing spaces are trimmed before sending.
        assertEquals("وصلت", body(request("POST /api/v1/trips/t1/messages")).getString("message"));
        // The preview shows the last three messages as "name: message" lines, and the input is
        // cleared after sending.
        until(() -> text(driver, R.id.driverChatPreview).equals("B: 2\nA: 3\nB: 4") && text(driver, R.id.driverChatInput).isEmpty());
    }

    @Test public void theFiltersDialogSaves() {
        DriverActivity driver = open(false);
        // Opens the filters dialog from the options menu by its title.
        menu(driver, "فلاتر الطلبات");
        AlertDialog filters = dialog();
        // The fields sit in the first child of the dialog's custom area. Children 1 and 3 are the
        // edit boxes set here.
        LinearLayout wrap = (LinearLayout) ((android.view.ViewGroup) filters.findViewById(androidx.appcompat.R.id.custom)).getChildAt(0);
        ((EditText) wrap.getChildAt(1)).setText("6");
        ((EditText) wrap.getChildAt(3)).setText("9");
        filters.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Drains the main looper so any work posted by the button has run before preferences are
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(6f, app.getSharedPreferences("todrive_driver_filters", 0).getFloat("min_per_km", 0), 0.001);
        // The 6 per km is kept as typed, but the rating field's 9 is stored as 5.
        assertEquals(5f, app.getSharedPreferences("todrive_driver_filters", 0).getFloat("min_rating", 0), 0.001);
    }

    @Test public void riderModeGoesOfflineAndOpensTheRiderScreen() throws Exception {
        DriverActivity driver = open(true);
        on("PATCH /api/v1/drivers/d1/online", "{\"is_online\":false}");
        // Switching to rider mode sends online false, then opens the rider screen and clears the
        // stored flag.
        menu(driver, "وضع الراكب");
        assertFalse(body(request("PATCH /api/v1/drivers/d1/online")).getBoolean("online"));
        started(driver, MainActivity.class);
        assertFalse(session.driverOnline());
    }
}

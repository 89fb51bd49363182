package com.pribevex.todrive;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPopupMenu;

/** Runs each test against a local HTTP server that the app reaches through the todrive.api setting. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected MockWebServer server;
    protected Application app;
    protected SessionManager session;
    private final Map<String, MockResponse> routes = new ConcurrentHashMap<>();
    private final List<RecordedRequest> requests = new CopyOnWriteArrayList<>();
    private final List<ActivityController<?>> screens = new ArrayList<>();

    @Before public void startServer() throws Exception {
        server = new MockWebServer();
        server.setDispatcher(new Dispatcher() {
            @Override public MockResponse dispatch(RecordedRequest request) {
                String path = request.getPath().split("\\?")[0];
                if (path.startsWith("/socket.io")) return new MockResponse().setResponseCode(404);
                requests.add(request);
                MockResponse response = routes.get(request.getMethod() + " " + path);
                return response != null ? response : new MockResponse().setResponseCode(404).setBody("{\"error\":\"not_found\"}");
            }
        });
        server.start();
        System.setProperty("todrive.api", server.url("/").toString().replaceAll("/$", ""));
        app = RuntimeEnvironment.getApplication();
        session = new SessionManager(app);
    }

    /** Destroys the screens first, so that no realtime client of theirs keeps posting into the next test. */
    @After public void stopServer() throws Exception {
        for (ActivityController<?> screen : screens) screen.pause().stop().destroy();
        server.shutdown();
    }

    /** Starts a screen as the app does: created, started and resumed. */
    protected <T extends Activity> T launch(Class<T> screen, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
        screens.add(controller);
        return controller.get();
    }
    protected <T extends Activity> T launch(Class<T> screen) { return launch(screen, null); }

    /** Answers "METHOD /path" (query left out) with this status and JSON body. */
    protected void on(String route, int code, String json) { routes.put(route, new MockResponse().setResponseCode(code).setBody(json)); }
    protected void on(String route, String json) { on(route, 200, json); }
    /** Answers the route with this JSON unless the test already set it. */
    protected void byDefault(String route, String json) { routes.putIfAbsent(route, new MockResponse().setBody(json)); }

    protected void until(BooleanSupplier condition) {
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            try { Thread.sleep(10); } catch (InterruptedException e) { throw new RuntimeException(e); }
        }
        fail("condition not met in time");
    }

    /** Idles a little while, for answers that should change nothing. */
    protected void settle() {
        long end = System.currentTimeMillis() + 500;
        until(() -> System.currentTimeMillis() > end);
    }

    protected List<RecordedRequest> all(String route) {
        return requests.stream().filter(r -> route.equals(r.getMethod() + " " + r.getPath().split("\\?")[0])).collect(Collectors.toList());
    }

    /** Waits for the n-th request (from 1) to this route. */
    protected RecordedRequest request(String route, int n) { until(() -> all(route).size() >= n); return all(route).get(n - 1); }
    protected RecordedRequest request(String route) { return request(route, 1); }

    protected static JSONObject body(RecordedRequest request) throws Exception { return new JSONObject(request.getBody().clone().readUtf8()); }

    protected static String text(Activity activity, int id) { return ((TextView) activity.findViewById(id)).getText().toString(); }
    protected static void type(Activity activity, int id, String value) { ((EditText) activity.findViewById(id)).setText(value); }

    /** Grants location and gives the device a GPS fix in Cairo. */
    protected Location giveFix() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(30.0444);
        fix.setLongitude(31.2357);
        shadowOf((LocationManager) app.getSystemService(LocationManager.class)).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
        return fix;
    }

    /** A list's row, after laying the list out. */
    protected static View row(RecyclerView list, int position) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 2000);
        return list.getChildAt(position);
    }

    /** Opens the driver screen's menu and picks the item with this title. */
    protected static void menu(DriverActivity driver, String title) {
        driver.findViewById(R.id.driverMenuBtn).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        for (int i = 0; i < popup.getMenu().size(); i++) {
            MenuItem item = popup.getMenu().getItem(i);
            if (item.getTitle().toString().equals(title)) shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(item);
        }
    }

    protected static Intent next(Activity activity) { return shadowOf(activity).getNextStartedActivity(); }

    /** Idles until the activity has started this screen (other intents, such as permission requests, are passed over). */
    protected Intent started(Activity activity, Class<?> screen) { return started(activity, screen.getName()); }

    /** Idles until the activity has started an intent for this class name or with this action. */
    protected Intent started(Activity activity, String classOrAction) {
        Intent[] found = new Intent[1];
        until(() -> {
            for (Intent i = next(activity); i != null; i = next(activity)) {
                if (classOrAction.equals(i.getAction()) || i.getComponent() != null && i.getComponent().getClassName().equals(classOrAction)) { found[0] = i; return true; }
            }
            return false;
        });
        return found[0];
    }
}

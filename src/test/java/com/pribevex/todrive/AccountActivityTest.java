/*
 * Tests AccountActivity through AppTestBase's mock server, with a demo session whose rider id is
 * r1 and driver id is d1. The cases cover the driver path opened from DriverActivity's menu, the
 * rider path with a failing load, and sign-out.
 */
package com.pribevex.todrive;

import static org.junit.Assert.*;

import android.content.Intent;
import android.view.View;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class AccountActivityTest extends AppTestBase {
    /**
     * The session is set before launch because onCreate builds the demo query right away.
     */
    private AccountActivity open(Intent intent) {
        session.setDemo(true);
        session.setDemoIds("r1", "d1");
        return launch(AccountActivity.class, intent);
    }

    @Test public void theDriverMenuOpensEarningsAndCompletedTrips() {
        on("GET /api/v1/config", "{\"demo\":true}");
        on("GET /api/v1/account", "{\"user\":{\"full_name\":\"Sami\",\"phone_e164\":\"+201000000002\",\"account_kind\":\"driver\"},\"earnings_egp\":179,\"completed_trips\":2}");
        // DriverActivity also needs a demo session before it starts.
        session.setDemo(true);
        session.setDemoIds("r1", "d1");
        DriverActivity driver = launch(DriverActivity.class);
        menu(driver, "حسابي وأرباحي");
        Intent intent = started(driver, AccountActivity.class);
        assertEquals("driver", intent.getStringExtra("role"));
        AccountActivity account = open(intent);
        // The driver role selects the driver id d1 for the query.
        assertEquals("/api/v1/account?user_id=d1", request("GET /api/v1/account").getPath());
        until(() -> text(account, R.id.accountName).equals("Sami"));
        assertEquals("+201000000002", text(account, R.id.accountPhone));
        // An earnings value of 179 is formatted as whole pounds.
        assertEquals("179 جنيه", text(account, R.id.accountMoney));
        assertEquals("2 رحلة مكتملة", text(account, R.id.accountTrips));
        assertEquals(View.VISIBLE, account.findViewById(R.id.accountMoney).getVisibility());
        account.findViewById(R.id.accountBackBtn).performClick();
        assertTrue(account.isFinishing());
    }

    @Test public void aRiderSeesNoEarningsAndAFailedLoadSaysSo() {
        // A 500 response with an empty body goes through the fail path, which shows the toast.
        on("GET /api/v1/account", 500, "");
        // An intent with no role extra opens the rider view.
        AccountActivity account = open(new Intent());
        assertEquals(View.GONE, account.findViewById(R.id.accountMoney).getVisibility());
        assertEquals("/api/v1/account?user_id=r1", request("GET /api/v1/account").getPath());
        until(() -> "تعذر تحميل بيانات الحساب".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test public void signOutEmptiesTheSessionAndOpensLoginAsANewTask() {
        // Token, user and the demo flag set by open are all seeded so the test can check that
        // clear removes each of them.
        session.setToken("tok-1");
        session.setUser("u1", "Ali", "driver");
        AccountActivity account = open(new Intent().putExtra("role", "driver"));
        account.findViewById(R.id.logoutBtn).performClick();
        Intent login = started(account, LoginActivity.class);
        assertTrue((login.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        assertEquals("", session.token());
        assertEquals("", session.userId());
        assertEquals("", session.driverId());
        assertFalse(session.demo());
        assertTrue(account.isFinishing());
    }
}

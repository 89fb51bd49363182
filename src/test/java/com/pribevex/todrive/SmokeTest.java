package com.pribevex.todrive;

import static org.junit.Assert.*;

import android.widget.TextView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SmokeTest {
    @Test public void opens() {
        System.setProperty("todrive.api", "http://127.0.0.1:9");
        LoginActivity a = Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertNotNull(a.findViewById(R.id.loginStatus));
        DriverActivity d = Robolectric.buildActivity(DriverActivity.class).setup().get();
        assertEquals(R.id.driverMap, d.findViewById(R.id.driverMap).getId());
        MainActivity m = Robolectric.buildActivity(MainActivity.class).setup().get();
        AccountActivity ac = Robolectric.buildActivity(AccountActivity.class).setup().get();
        DriverSetupActivity s = Robolectric.buildActivity(DriverSetupActivity.class).setup().get();
    }
}

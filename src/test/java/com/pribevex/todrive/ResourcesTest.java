/*
 * Checks that the generated R ids agree with the ids the packaged resources resolve by name. It
 * also checks that three screens inflate layouts containing their expected views.
 */
package com.pribevex.todrive;

import static org.junit.Assert.*;

import android.content.res.Resources;

import java.lang.reflect.Field;

import org.junit.Test;

public class ResourcesTest extends AppTestBase {
    /** Every id R.java names is the compiled table's id for that name. */
    @Test public void rJavaMatchesTheCompiledResources() throws Exception {
        Resources res = app.getResources();
        int checked = 0;
        for (Class<?> type : R.class.getDeclaredClasses()) {
            for (Field field : type.getDeclaredFields()) {
                // Style fields write dots as underscores, so a style named A.B appears as field
                // A_B and is turned back to A.B before the lookup.
                String name = type.getSimpleName().equals("style") ? field.getName().replace('_', '.') : field.getName();
                assertEquals(type.getSimpleName() + "/" + name, field.getInt(null), res.getIdentifier(name, type.getSimpleName(), app.getPackageName()));
                checked++;
            }
        }
        // Pins the total count of declared ids, so adding or removing any resource changes this
        // number.
        assertEquals(194, checked);
    }

    @Test public void screensInflateTheirLayoutsWithTheirIds() {
        assertEquals(R.id.loginStatus, launch(LoginActivity.class).findViewById(R.id.loginStatus).getId());
        assertNotNull(launch(DriverActivity.class).findViewById(R.id.driverMap));
        assertNotNull(launch(DriverSetupActivity.class).findViewById(R.id.setupPlate));
    }
}

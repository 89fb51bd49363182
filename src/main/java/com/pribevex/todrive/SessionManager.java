/*
 * Keeps session fields in a private SharedPreferences file. Getters fall back to "" or false when
 * a key is missing, and setters store null as "" and write with apply, which saves asynchronously.
 * clear removes every key, including the token, the user fields and the demo and driver flags.
 */
package com.pribevex.todrive;

import android.content.Context;
import android.content.SharedPreferences;

public final class SessionManager {
    private static final String PREF = "todrive_session";
    private final SharedPreferences prefs;

    public SessionManager(Context context) {
        prefs = context.getSharedPreferences(PREF, Context.MODE_PRIVATE);
    }

    public String token() { return prefs.getString("token", ""); }
    /**
     * A null token is stored as "", which connect in RealtimeClient treats as having no token.
     */
    public void setToken(String token) { prefs.edit().putString("token", token == null ? "" : token).apply(); }
    public String userId() { return prefs.getString("user_id", ""); }
    public String name() { return prefs.getString("name", ""); }
    public String accountKind() { return prefs.getString("account_kind", ""); }
    public void setUser(String userId, String name, String accountKind) {
        // The three user fields go through one editor, so they are applied together.
        prefs.edit()
                .putString("user_id", userId == null ? "" : userId)
                .putString("name", name == null ? "" : name)
                .putString("account_kind", accountKind == null ? "" : accountKind)
                .apply();
    }
    public boolean demo() { return prefs.getBoolean("demo", false); }
    public void setDemo(boolean demo) { prefs.edit().putBoolean("demo", demo).apply(); }
    public String riderId() { return prefs.getString("rider_id", ""); }
    public String driverId() { return prefs.getString("driver_id", ""); }
    public boolean driverOnline() { return prefs.getBoolean("driver_online", false); }
    public void setDriverOnline(boolean online) { prefs.edit().putBoolean("driver_online", online).apply(); }
    public void setDemoIds(String riderId, String driverId) {
        // Both ids are written through one editor, with each null stored as "".
        prefs.edit().putString("rider_id", riderId == null ? "" : riderId).putString("driver_id", driverId == null ? "" : driverId).apply();
    }
    public void clear() { prefs.edit().clear().apply(); }
}

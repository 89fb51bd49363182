/*
 * Shows the account returned by the account endpoint, plus earnings and completed trips when
 * opened in driver mode. onCreate reads the "role" extra once and passes the resulting flag to
 * load, which fills the text views from ApiClient's main-thread callback. Sign-out clears the
 * SessionManager and replaces the task with the login screen.
 */
package com.pribevex.todrive;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.util.Locale;

import org.json.JSONObject;

/** The signed-in user's account, a driver's earnings and completed trips, and sign-out. */
public class AccountActivity extends AppCompatActivity {
    private ApiClient api;
    private SessionManager session;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_account);
        UiInsets.apply(this);
        api = new ApiClient(this);
        session = new SessionManager(this);
        // A missing extra, or any role other than exactly "driver", is treated as a rider.
        boolean driver = "driver".equals(getIntent().getStringExtra("role"));
        // For riders the label, amount and trip views stay GONE even though load still writes into
        // them.
        for (int id : new int[]{R.id.accountMoneyLabel, R.id.accountMoney, R.id.accountTrips}) findViewById(id).setVisibility(driver ? View.VISIBLE : View.GONE);
        findViewById(R.id.accountBackBtn).setOnClickListener(v -> finish());
        findViewById(R.id.logoutBtn).setOnClickListener(v -> logout());
        load(driver);
    }

    private void load(boolean driver) {
        // Demo requests name the demo user of this role, as DriverSetupActivity does.
        String query = session.demo() ? "?user_id=" + Uri.encode(driver ? session.driverId() : session.riderId()) : "";
        api.get("/api/v1/account" + query, new ApiClient.Callback() {
            @Override public void ok(JSONObject body) {
                JSONObject user = body.optJSONObject("user");
                // A response without a "user" object fills blank fields instead of throwing.
                if (user == null) user = new JSONObject();
                ((TextView) findViewById(R.id.accountName)).setText(user.optString("full_name", ""));
                ((TextView) findViewById(R.id.accountPhone)).setText(user.optString("phone_e164", ""));
                ((TextView) findViewById(R.id.accountType)).setText("driver".equals(user.optString("account_kind")) ? "حساب سائق" : "حساب راكب");
                ((TextView) findViewById(R.id.accountMoney)).setText(String.format(Locale.US, "%.0f جنيه", body.optDouble("earnings_egp", 0)));
                ((TextView) findViewById(R.id.accountTrips)).setText(body.optInt("completed_trips", 0) + " رحلة مكتملة");
            }
            @Override public void fail(String error, int code) {
                // Network failures (code 0) and HTTP errors show the same toast, and the fields
                // keep their layout text.
                Toast.makeText(AccountActivity.this, "تعذر تحميل بيانات الحساب", Toast.LENGTH_LONG).show();
            }
        });
    }

    /** Signing out removes every session key, then opens login as a new task. */
    private void logout() {
        session.clear();
        Intent intent = new Intent(this, LoginActivity.class);
        // CLEAR_TASK with NEW_TASK empties the back stack, so pressing back from login cannot
        // return to a signed-in screen.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
    }
}

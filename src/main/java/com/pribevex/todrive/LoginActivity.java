/*
 * Signs a user in or up and then replaces itself with the rider or driver screen. Each button
 * reads the shared name, phone, password and code fields and checks them locally. It then posts a
 * JSON body through ApiClient and writes progress and errors into the status text. A successful
 * response from any of the three auth calls goes to finishAuth, which stores the session. SMS
 * login has two steps: sendOtp must succeed first, which reveals the code box, before verifyOtp
 * can be used; the SMS button appears only if the server config enables it.
 */
package com.pribevex.todrive;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import org.json.JSONObject;

public class LoginActivity extends AppCompatActivity {

    /**
     * Created in onCreate; every request on this screen goes through it.
     */
    private ApiClient api;
    private SessionManager session;

    private EditText nameInput;
    private EditText phoneInput;
    private EditText passwordInput;
    private EditText codeInput;
    private TextView status;
    private View otpBox;
    private CheckBox termsCheck;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        UiInsets.apply(this);
        api = new ApiClient(this);
        session = new SessionManager(this);
        nameInput = findViewById(R.id.nameInput);
        phoneInput = findViewById(R.id.phoneInput);
        passwordInput = findViewById(R.id.passwordInput);
        codeInput = findViewById(R.id.codeInput);
        status = findViewById(R.id.loginStatus);
        otpBox = findViewById(R.id.otpBox);
        termsCheck = findViewById(R.id.termsCheck);
        findViewById(R.id.loginPasswordBtn).setOnClickListener(v -> loginPassword());
        findViewById(R.id.registerPasswordBtn).setOnClickListener(v -> registerPassword());
        final View smsButton = findViewById(R.id.sendOtpBtn);
        smsButton.setOnClickListener(v -> sendOtp());
        findViewById(R.id.verifyBtn).setOnClickListener(v -> verifyOtp());
        // Hides the SMS button unless the config response carries features.smsOtp set to true; a
        // missing features object or any request failure also hides it.
        api.get("/api/v1/config", new ApiClient.Callback() {
            @Override public void ok(JSONObject body) {
                JSONObject features = body.optJSONObject("features");
                boolean enabled = features != null && features.optBoolean("smsOtp", false);
                smsButton.setVisibility(enabled ? View.VISIBLE : View.GONE);
            }
            @Override public void fail(String error, int code) { smsButton.setVisibility(View.GONE); }
        });
        findViewById(R.id.privacyLink).setOnClickListener(v -> openUrl("https://legal.example/privacy.html"));
        findViewById(R.id.termsLink).setOnClickListener(v -> openUrl("https://legal.example/terms.html"));
    }

    /**
     * Returns "driver" when the driver radio is checked and "rider" in every other case.
     */
    private String role() {
        RadioButton driver = findViewById(R.id.driverRadio);
        return driver.isChecked() ? "driver" : "rider";
    }

    /**
     * Accepts a plus sign, a first digit from 1 to 9 and then 7 to 14 more digits, so 8 to 15
     * digits in all. For example, +201012345678 passes, while 01012345678 fails because it has no
     * plus sign.
     */
    private boolean validPhone(String phone) {
        return phone.matches("^\\+[1-9][0-9]{7,14}$");
    }

    private void loginPassword() {
        String phone = phoneInput.getText().toString().trim();
        String password = passwordInput.getText().toString();
        // These checks run before any request is sent. The password needs at least 8 characters
        // and is not trimmed, so spaces count toward that length.
        if (!validPhone(phone) || password.length() < 8) {
            status.setText("اكتب رقم الهاتف بصيغة دولية وكلمة المرور.");
            return;
        }
        // JSONObject.put declares a checked JSONException, which is why the body is built inside a
        // try block that ends with a generic message.
        try {
            JSONObject body = new JSONObject().put("phone_e164", phone).put("password", password);
            status.setText("جارٍ تسجيل الدخول…");
            api.post("/api/auth/login-password", body, new ApiClient.Callback() {
                @Override public void ok(JSONObject response) { finishAuth(response, role()); }
                // Every failure shows the same wrong-credentials message, whatever the error or
                // status code.
                @Override public void fail(String error, int code) { status.setText("رقم الهاتف أو كلمة المرور غير صحيحة."); }
            });
        } catch (Exception error) { status.setText("تعذر تسجيل الدخول."); }
    }

    private void registerPassword() {
        String name = nameInput.getText().toString().trim();
        String phone = phoneInput.getText().toString().trim();
        String password = passwordInput.getText().toString();
        if (name.length() < 2 || !validPhone(phone) || password.length() < 8) {
            status.setText("اكتب الاسم ورقم هاتف صحيح وكلمة مرور 8 أحرف على الأقل.");
            return;
        }
        // The terms box is checked only after the field checks pass, so a user whose fields are
        // also invalid sees the field message first.
        if (!termsCheck.isChecked()) { status.setText("وافق على شروط الاستخدام وسياسة الخصوصية لإنشاء الحساب."); return; }
        try {
            JSONObject body = new JSONObject().put("full_name", name).put("phone_e164", phone).put("password", password).put("account_kind", role());
            status.setText("جارٍ إنشاء الحساب…");
            api.post("/api/auth/register-password", body, new ApiClient.Callback() {
                @Override public void ok(JSONObject response) { finishAuth(response, role()); }
                // Only the account_exists error gets its own message pointing to sign-in; any
                // other error gets a generic retry message.
                @Override public void fail(String error, int code) { status.setText("account_exists".equals(error) ? "الرقم مسجل بالفعل. استخدم تسجيل الدخول." : "تعذر إنشاء الحساب. راجع البيانات وحاول مرة أخرى."); }
            });
        } catch (Exception error) { status.setText("تعذر إنشاء الحساب."); }
    }

    private void sendOtp() {
        String phone = phoneInput.getText().toString().trim();
        if (!validPhone(phone)) {
            status.setText("اكتب رقم الهاتف بالصيغة الدولية مثل +2010...");
            return;
        }
        try {
            JSONObject body = new JSONObject().put("phone_e164", phone);
            status.setText("جارٍ إرسال الكود…");
            api.post("/api/auth/request-otp", body, new ApiClient.Callback() {
                @Override public void ok(JSONObject response) {
                    // The code box becomes visible only after the server accepts the request.
                    otpBox.setVisibility(View.VISIBLE);
                    // When the response includes demo_code, that code is shown in the status and
                    // filled into the code field; otherwise the status just reports that an SMS
                    // was sent.
                    String code = response.optString("demo_code", "");
                    status.setText(code.isEmpty() ? "تم إرسال كود SMS." : "كود التطوير: " + code);
                    if (!code.isEmpty()) codeInput.setText(code);
                }
                @Override public void fail(String error, int code) {
                    // An sms_provider_not_configured error steers the user to password login;
                    // other errors get a generic message.
                    status.setText("sms_provider_not_configured".equals(error) ? "خدمة SMS غير مفعلة حاليًا. استخدم كلمة المرور." : "تعذر إرسال الكود الآن.");
                }
            });
        } catch (Exception error) { status.setText("تعذر تجهيز طلب SMS."); }
    }

    private void verifyOtp() {
        String name = nameInput.getText().toString().trim();
        String phone = phoneInput.getText().toString().trim();
        String code = codeInput.getText().toString().trim();
        // Verification also sends the name and account kind, so the name and terms checks apply
        // here as they do at registration. The code must be exactly 6 characters after trimming.
        if (name.length() < 2 || !validPhone(phone) || code.length() != 6) {
            status.setText("اكتب الاسم ورقم الهاتف وكود التحقق.");
            return;
        }
        if (!termsCheck.isChecked()) { status.setText("وافق على شروط الاستخدام وسياسة الخصوصية."); return; }
        try {
            JSONObject body = new JSONObject().put("full_name", name).put("phone_e164", phone).put("code", code).put("account_kind", role());
            status.setText("جارٍ التحقق…");
            api.post("/api/auth/verify-otp", body, new ApiClient.Callback() {
                @Override public void ok(JSONObject response) { finishAuth(response, role()); }
                @Override public void fail(String error, int code) { status.setText("الكود غير صحيح أو انتهت صلاحيته."); }
            });
        } catch (Exception error) { status.setText("تعذر تسجيل الدخول."); }
    }

    /**
     * The session is marked non-demo before the token and user are stored. A missing token is
     * stored as an empty string, and the user is updated only when a user object is present. The
     * screen follows the account kind the server returns; the chosen role counts only without one.
     */
    private void finishAuth(JSONObject response, String role) {
        session.setDemo(false);
        session.setToken(response.optString("token", ""));
        JSONObject user = response.optJSONObject("user");
        if (user != null) session.setUser(user.optString("id"), user.optString("full_name"), user.optString("account_kind"));
        // For example, with the driver radio checked but a returned user whose account_kind is
        // rider, MainActivity opens. If the user object lacks account_kind, the radio choice
        // decides.
        Intent intent = new Intent(this, "driver".equals(user != null ? user.optString("account_kind", role) : role) ? DriverActivity.class : MainActivity.class);
        // Clearing the task removes this activity and anything under it, so pressing Back from the
        // next screen does not return to login.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
    }

    /**
     * Failures such as having no app that can open the link are swallowed, so the tap then does
     * nothing.
     */
    private void openUrl(String url) { try { startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url))); } catch (Exception ignored) {} }
}

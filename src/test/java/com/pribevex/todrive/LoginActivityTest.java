/*
 * Checks the sign-in screen. It shows the SMS option only when the config turns it on. It
 * validates phone, password, name, terms and code locally before any request, and maps server
 * error codes to fixed messages. On success it stores the token and user id and opens the driver
 * or rider screen according to the account kind the server returns. Legal links open as view
 * intents.
 */
package com.pribevex.todrive;

import static org.junit.Assert.*;

import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.RadioButton;

import org.json.JSONObject;
import org.junit.Test;

public class LoginActivityTest extends AppTestBase {
    /**
     * Login reply for a driver account. "driver" appears only in account_kind, so replacing it
     * gives a rider reply.
     */
    private static final String USER = "{\"token\":\"tok-1\",\"user\":{\"id\":\"u1\",\"full_name\":\"Ali\",\"account_kind\":\"driver\"}}";

    private LoginActivity open() { return launch(LoginActivity.class); }

    @Test public void smsButtonFollowsTheConfigAndHidesOnFailure() {
        // smsOtp true shows the send-code button once the config reply is applied.
        on("GET /api/v1/config", "{\"features\":{\"smsOtp\":true}}");
        LoginActivity shown = open();
        request("GET /api/v1/config");
        settle();
        assertEquals(View.VISIBLE, shown.findViewById(R.id.sendOtpBtn).getVisibility());
        // A failed config fetch hides the button rather than leaving it shown.
        on("GET /api/v1/config", 500, "");
        LoginActivity failed = open();
        until(() -> failed.findViewById(R.id.sendOtpBtn).getVisibility() == View.GONE);
    }

    @Test public void passwordSignInStoresTheSessionAndOpensTheAccountsScreen() throws Exception {
        on("POST /api/auth/login-password", USER);
        LoginActivity login = open();
        type(login, R.id.phoneInput, "201012345678");
        type(login, R.id.passwordInput, "secret123");
        login.findViewById(R.id.loginPasswordBtn).performClick();
        // A number without the leading plus is rejected locally. Only the corrected attempt
        // reaches the server, as the count of one confirms.
        assertEquals("اكتب رقم الهاتف بصيغة دولية وكلمة المرور.", text(login, R.id.loginStatus));
        type(login, R.id.phoneInput, "+201012345678");
        ((RadioButton) login.findViewById(R.id.driverRadio)).setChecked(true);
        login.findViewById(R.id.loginPasswordBtn).performClick();
        JSONObject sent = body(request("POST /api/auth/login-password"));
        assertEquals("+201012345678", sent.getString("phone_e164"));
        assertEquals(1, all("POST /api/auth/login-password").size());
        Intent next = started(login, DriverActivity.class);
        // The driver screen is opened with the flag that clears the existing task.
        assertTrue((next.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        assertEquals("tok-1", session.token());
        assertEquals("u1", session.userId());
        // A password sign-in leaves demo mode off.
        assertFalse(session.demo());

        on("POST /api/auth/login-password", USER.replace("driver", "rider"));
        LoginActivity rider = open();
        type(rider, R.id.phoneInput, "+201012345678");
        type(rider, R.id.passwordInput, "secret123");
        ((RadioButton) rider.findViewById(R.id.driverRadio)).setChecked(true);
        rider.findViewById(R.id.loginPasswordBtn).performClick();
        started(rider, MainActivity.class);
    }

    @Test public void wrongPasswordShowsTheGenericMessage() {
        on("POST /api/auth/login-password", 401, "{\"error\":\"invalid_credentials\"}");
        LoginActivity login = open();
        type(login, R.id.phoneInput, "+201012345678");
        type(login, R.id.passwordInput, "wrongpass");
        login.findViewById(R.id.loginPasswordBtn).performClick();
        until(() -> text(login, R.id.loginStatus).equals("رقم الهاتف أو كلمة المرور غير صحيحة."));
        // A 401 leaves the stored token empty.
        assertEquals("", session.token());
    }

    @Test public void registerNeedsTheTermsAndReportsATakenPhone() throws Exception {
        on("POST /api/auth/register-password", 409, "{\"error\":\"account_exists\"}");
        LoginActivity login = open();
        type(login, R.id.nameInput, "Ali");
        type(login, R.id.phoneInput, "+201012345678");
        type(login, R.id.passwordInput, "secret123");
        login.findViewById(R.id.registerPasswordBtn).performClick();
        // Without the terms accepted, registering stops locally and sends nothing.
        assertEquals("وافق على شروط الاستخدام وسياسة الخصوصية لإنشاء الحساب.", text(login, R.id.loginStatus));
        assertTrue(all("POST /api/auth/register-password").isEmpty());
        ((CheckBox) login.findViewById(R.id.termsCheck)).setChecked(true);
        login.findViewById(R.id.registerPasswordBtn).performClick();
        until(() -> text(login, R.id.loginStatus).equals("الرقم مسجل بالفعل. استخدم تسجيل الدخول."));
        // No role was chosen, so the account is registered as a rider.
        assertEquals("rider", body(request("POST /api/auth/register-password")).getString("account_kind"));
    }

    @Test public void smsCodeIsFilledInAndVerifiedOnlyWithSixCharacters() throws Exception {
        on("POST /api/auth/request-otp", "{\"demo_code\":\"123456\"}");
        on("POST /api/auth/verify-otp", USER);
        LoginActivity login = open();
        type(login, R.id.nameInput, "Ali");
        type(login, R.id.phoneInput, "+201012345678");
        ((CheckBox) login.findViewById(R.id.termsCheck)).setChecked(true);
        login.findViewById(R.id.sendOtpBtn).performClick();
        until(() -> login.findViewById(R.id.otpBox).getVisibility() == View.VISIBLE);
        // The demo code from the reply is filled in for the user.
        assertEquals("123456", text(login, R.id.codeInput));
        type(login, R.id.codeInput, "12345");
        login.findViewById(R.id.verifyBtn).performClick();
        // Five characters fail the local check with the same message as missing fields.
        assertEquals("اكتب الاسم ورقم الهاتف وكود التحقق.", text(login, R.id.loginStatus));
        type(login, R.id.codeInput, "123456");
        login.findViewById(R.id.verifyBtn).performClick();
        assertEquals("123456", body(request("POST /api/auth/verify-otp")).getString("code"));
        // The verified user is a driver, so the driver screen opens.
        started(login, DriverActivity.class);
        assertEquals("tok-1", session.token());
    }

    @Test public void smsOffShowsItsMessage() {
        on("POST /api/auth/request-otp", 400, "{\"error\":\"sms_provider_not_configured\"}");
        LoginActivity login = open();
        type(login, R.id.phoneInput, "+201012345678");
        login.findViewById(R.id.sendOtpBtn).performClick();
        // sms_provider_not_configured gets its own message, and the code box stays hidden.
        until(() -> text(login, R.id.loginStatus).equals("خدمة SMS غير مفعلة حاليًا. استخدم كلمة المرور."));
        assertEquals(View.GONE, login.findViewById(R.id.otpBox).getVisibility());
    }

    @Test public void legalLinksOpenAViewIntent() {
        LoginActivity login = open();
        login.findViewById(R.id.privacyLink).performClick();
        // Each link opens its address with a view intent.
        Intent privacy = next(login);
        assertEquals(Intent.ACTION_VIEW, privacy.getAction());
        assertEquals("https://legal.example/privacy.html", privacy.getDataString());
        login.findViewById(R.id.termsLink).performClick();
        assertEquals("https://legal.example/terms.html", next(login).getDataString());
    }
}

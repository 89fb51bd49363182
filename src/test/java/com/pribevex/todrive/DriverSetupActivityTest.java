/*
 * Checks the driver onboarding screen. It loads the saved profile, vehicle and documents for the
 * current user into the form and refuses to send without the vehicle basics. On submit it saves
 * the profile, uploads each picked file as multipart form data and then asks for review. Picked
 * files are kept when the activity is recreated while the system picker is open. open() sets a
 * demo session for d1 with a not_submitted default reply, which a test overrides by stubbing the
 * route with on() first.
 */
package com.pribevex.todrive;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import java.io.File;
import java.nio.file.Files;

import okhttp3.mockwebserver.RecordedRequest;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class DriverSetupActivityTest extends AppTestBase {
    private DriverSetupActivity open() {
        session.setDemo(true);
        session.setDemoIds("r1", "d1");
        byDefault("GET /api/v1/driver/onboarding", "{\"profile\":{\"verification_state\":\"not_submitted\"}}");
        return launch(DriverSetupActivity.class);
    }

    @Test public void theOnboardingStateFillsTheForm() {
        on("GET /api/v1/driver/onboarding", "{\"profile\":{\"service_area\":\"Giza\",\"verification_state\":\"approved\"},"
                + "\"vehicle\":{\"make\":\"Kia\",\"model\":\"Rio\",\"model_year\":2019,\"color\":\"Red\",\"plate_number\":\"123\",\"seat_count\":5},"
                + "\"documents\":[{\"document_type\":\"driver_license\"}]}");
        DriverSetupActivity setup = open();
        // The user id travels in the query string of the GET.
        assertEquals("/api/v1/driver/onboarding?user_id=d1", request("GET /api/v1/driver/onboarding").getPath());
        until(() -> text(setup, R.id.setupMake).equals("Kia"));
        assertEquals("Giza", text(setup, R.id.setupArea));
        assertEquals("2019", text(setup, R.id.setupYear));
        assertEquals("5", text(setup, R.id.setupSeats));
        // The approved state and the uploaded driver_license document are shown with check marks.
        assertEquals("تم اعتماد حسابك ✓", text(setup, R.id.verificationState));
        assertEquals("📄 رخصة القيادة ✓ مرفوع", text(setup, R.id.docDriverLicense));
    }

    @Test public void theVehicleBasicsAreRequired() {
        DriverSetupActivity setup = open();
        type(setup, R.id.setupMake, "Kia");
        type(setup, R.id.setupPlate, "123");
        // Model is left empty, so submitting stops locally with a status message and sends no
        // profile request.
        setup.findViewById(R.id.submitVerification).performClick();
        assertEquals("اكتب بيانات السيارة الأساسية", text(setup, R.id.setupStatus));
        assertTrue(all("POST /api/v1/driver/profile").isEmpty());
    }

    @Test public void saveUploadsTheChosenFileThenSubmitsForReview() throws Exception {
        on("POST /api/v1/driver/profile", "{}");
        on("POST /api/v1/driver/documents", "{}");
        on("POST /api/v1/driver/submit", "{}");
        DriverSetupActivity setup = open();
        File photo = File.createTempFile("face", ".jpg");
        Files.write(photo.toPath(), new byte[]{1, 2, 3, 4});
        setup.findViewById(R.id.docProfile).performClick();
        // Tapping a document slot opens the system document picker for a result.
        Intent pick = shadowOf(setup).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.getAction());
        // Returning a file URI marks the slot ready to upload; nothing is uploaded yet.
        shadowOf(setup).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        assertEquals("📷 صورة شخصية ✓ جاهز للرفع", text(setup, R.id.docProfile));
        type(setup, R.id.setupMake, "Kia");
        type(setup, R.id.setupModel, "Rio");
        type(setup, R.id.setupPlate, "123");
        // A year that is not a number is sent as 0, and seats left blank are sent as 4.
        type(setup, R.id.setupYear, "20x9");
        setup.findViewById(R.id.submitVerification).performClick();
        org.json.JSONObject vehicle = body(request("POST /api/v1/driver/profile")).getJSONObject("vehicle");
        assertEquals(0, vehicle.getInt("model_year"));
        assertEquals(4, vehicle.getInt("seat_count"));
        RecordedRequest upload = request("POST /api/v1/driver/documents");
        assertTrue(upload.getHeader("Content-Type").startsWith("multipart/form-data"));
        String form = upload.getBody().clone().readUtf8();
        // Each text part carries its byte length: profile_photo is 13 bytes and d1 is 2.
        assertTrue(form.contains("name=\"document_type\"\r\nContent-Length: 13\r\n\r\nprofile_photo"));
        assertTrue(form.contains("name=\"user_id\"\r\nContent-Length: 2\r\n\r\nd1"));
        // The file part keeps the picked file's own name.
        assertTrue(form.contains("name=\"file\"; filename=\"" + photo.getName() + "\""));
        assertEquals("d1", body(request("POST /api/v1/driver/submit")).getString("user_id"));
        until(() -> text(setup, R.id.setupStatus).equals("تم إرسال بياناتك للإدارة بنجاح"));
        // After submitting, the verification state changes to under review.
        assertEquals("الملف قيد المراجعة", text(setup, R.id.verificationState));
    }

    @Test public void picksSurviveTheScreenBeingRecreatedWhileThePickerIsOpen() throws Exception {
        on("POST /api/v1/driver/profile", "{}");
        on("POST /api/v1/driver/documents", "{}");
        on("POST /api/v1/driver/submit", "{}");
        open();
        File license = File.createTempFile("license", ".pdf"), photo = File.createTempFile("face", ".jpg");
        // A second, separately built screen is the one recreated. open() here only set up the
        // session and the default reply.
        ActivityController<DriverSetupActivity> screen = Robolectric.buildActivity(DriverSetupActivity.class).setup();
        screen.get().findViewById(R.id.docDriverLicense).performClick();
        // The license is picked before recreation. The photo picker is then left open while the
        // screen is recreated.
        shadowOf(screen.get()).receiveResult(shadowOf(screen.get()).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(license)));
        screen.get().findViewById(R.id.docProfile).performClick();
        DriverSetupActivity setup = screen.recreate().get();
        // Delivers the photo result to the new instance under the picker's request code, as the
        // system would after recreation.
        shadowOf(setup).callOnActivityResult(601, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        assertEquals("📷 صورة شخصية ✓ جاهز للرفع", text(setup, R.id.docProfile));
        // Both the license picked before recreation and the photo picked after it are still held.
        assertEquals("📄 رخصة القيادة ✓ جاهز للرفع", text(setup, R.id.docDriverLicense));
        type(setup, R.id.setupMake, "Kia");
        type(setup, R.id.setupModel, "Rio");
        type(setup, R.id.setupPlate, "123");
        setup.findViewById(R.id.submitVerification).performClick();
        // The uploads go out license first, then the profile photo.
        assertTrue(request("POST /api/v1/driver/documents", 1).getBody().clone().readUtf8().contains("\r\n\r\ndriver_license"));
        assertTrue(request("POST /api/v1/driver/documents", 2).getBody().clone().readUtf8().contains("\r\n\r\nprofile_photo"));
        // Tears down the screen built by the controller.
        screen.pause().stop().destroy();
    }
}

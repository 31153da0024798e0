/*
 * Robolectric tests of SMS code sign-in. SendSMSActivity and RegistrationActivity request a code
 * from the local API server, and OtpVerificationActivity checks it. A known account then signs in,
 * while a new number goes on to SignupActivity. Each test gets a fresh server in startApi, stopped
 * in stopApi, and server.codeSentTo reads back the code issued for a number so tests can enter the
 * right or a wrong one. Replies arrive asynchronously, so results are awaited with waitUntil;
 * codeEntryFor skips the request screens by posting to the server directly.
 */
package com.veltavik.numarasorgulama;

import static com.veltavik.numarasorgulama.TestSupport.post;
import static com.veltavik.numarasorgulama.TestSupport.waitUntil;
import static com.veltavik.numarasorgulama.TestSupport.withText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;
import com.veltavik.numarasorgulama.app.App;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import apistub.ApiServer;

/** A code asked for, checked, and the account signed in or signed up. */
@RunWith(RobolectricTestRunner.class)
public class SignInTest {

    /**
     * The 90 country code is put in front of the ten-digit number typed on the forms, so
     * 5321112233 becomes 905321112233.
     */
    private static final String ACCOUNT = "905321112233";
    /**
     * Signing in with this number leads to the frozen-account dialog and state 1 in
     * frozenAccountGetsTheDialogOnlyOnAnOpenScreen.
     */
    private static final String FROZEN = "905329998877";
    private final App app = (App) RuntimeEnvironment.getApplication();
    private ApiServer server;

    @Before
    public void startApi() throws Exception {
        server = TestSupport.startApi("1");
    }

    @After
    public void stopApi() {
        server.stop();
    }

    private Intent awaitStarted() throws InterruptedException {
        // Polls with peek so the intent stays in the queue, then takes it off on the next line.
        waitUntil(() -> shadowOf(app).peekNextStartedActivity() != null);
        return shadowOf(app).getNextStartedActivity();
    }

    private View decor(Activity activity) {
        return activity.getWindow().getDecorView();
    }

    /**
     * Checks the intent that opens code entry, including the country extras TR and 90, and checks
     * that the server actually issued a code to the full number.
     */
    private void assertCodeEntryFor(Intent intent, String phone) {
        assertEquals(OtpVerificationActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(phone, intent.getStringExtra("phonenumber"));
        assertEquals("TR", intent.getStringExtra("country"));
        assertEquals("90", intent.getStringExtra("countrycode"));
        assertNotNull(server.codeSentTo(phone));
    }

    @Test
    public void sendSmsChecksTheNumberThenAsksForACode() throws Exception {
        SendSMSActivity screen = Robolectric.buildActivity(SendSMSActivity.class).setup().get();
        EditText phone = screen.findViewById(R.id.edt_phone_number);
        // A number that is too short is refused on the form with an error, and the dialog seen
        // below does not appear.
        phone.setText("123");
        withText(decor(screen), app.getString(R.string.kodgonder)).performClick();
        assertEquals(app.getString(R.string.telefonkontrolediniz), phone.getError().toString());

        phone.setText("5321112233");
        withText(decor(screen), app.getString(R.string.kodgonder)).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertCodeEntryFor(awaitStarted(), ACCOUNT);
    }

    @Test
    public void registrationShowsLoadingThenOpensCodeEntry() throws Exception {
        RegistrationActivity screen = Robolectric.buildActivity(RegistrationActivity.class).setup().get();
        ((EditText) screen.findViewById(R.id.edt_phone_number)).setText("5321112233");
        withText(decor(screen), app.getString(R.string.kodgonder)).performClick();
        // The loading view shows at once, before the reply; the screen finishes once code entry
        // opens.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.loadingScreen).getVisibility());
        assertCodeEntryFor(awaitStarted(), ACCOUNT);
        assertTrue(screen.isFinishing());
    }

    @Test
    public void unreachableServerBringsTheFormBackWithAWarning() throws Exception {
        // With the server stopped the request fails, so the form comes back with a dahasonra
        // warning and the loading view is hidden.
        server.stop();
        RegistrationActivity screen = Robolectric.buildActivity(RegistrationActivity.class).setup().get();
        ((EditText) screen.findViewById(R.id.edt_phone_number)).setText("5321112233");
        withText(decor(screen), app.getString(R.string.kodgonder)).performClick();
        waitUntil(() -> withText(decor(screen), app.getString(R.string.dahasonra)) != null);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.content).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.loadingScreen).getVisibility());
    }

    @Test
    public void replyWithoutItsFieldsBringsEachFormBackWithAWarning() throws Exception {
        // The server returned by replying answers {}, so the reply lacks the fields each screen
        // reads, and all three screens fall back to their form with a warning.
        HttpServer empty = TestSupport.replying("{}");
        try {
            RegistrationActivity registration = Robolectric.buildActivity(RegistrationActivity.class).setup().get();
            ((EditText) registration.findViewById(R.id.edt_phone_number)).setText("5321112233");
            withText(decor(registration), app.getString(R.string.kodgonder)).performClick();
            waitUntil(() -> withText(decor(registration), app.getString(R.string.dahasonra)) != null);
            assertEquals(View.VISIBLE, registration.findViewById(R.id.content).getVisibility());

            SendSMSActivity send = Robolectric.buildActivity(SendSMSActivity.class).setup().get();
            ((EditText) send.findViewById(R.id.edt_phone_number)).setText("5321112233");
            withText(decor(send), app.getString(R.string.kodgonder)).performClick();
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            waitUntil(() -> withText(decor(send), app.getString(R.string.dahasonra)) != null);
            // The confirmation dialog is dismissed once the failed reply has been handled.
            assertFalse(ShadowDialog.getLatestDialog().isShowing());

            OtpVerificationActivity code = codeEntryFor(ACCOUNT);
            enter(code, server.codeSentTo(ACCOUNT));
            waitUntil(() -> withText(decor(code), app.getString(R.string.onaybasarilidegil)) != null);
            assertEquals(View.VISIBLE, code.findViewById(R.id.content).getVisibility());
        } finally {
            // Stopping the empty-reply server in finally shuts it down even when an assertion
            // fails.
            empty.stop(0);
        }
    }

    private OtpVerificationActivity codeEntryFor(String phone) throws Exception {
        // Requests a code from the server directly, so codeSentTo already holds one for the phone
        // when the screen opens with the same extras the request screens pass.
        post(server, "app.smsV2.inc.php", "phone=" + phone + "&country=TR&countrycode=90");
        Intent intent = new Intent(app, OtpVerificationActivity.class)
                .putExtra("phonenumber", phone).putExtra("country", "TR").putExtra("countrycode", "90");
        return Robolectric.buildActivity(OtpVerificationActivity.class, intent).setup().get();
    }

    private void enter(OtpVerificationActivity screen, String code) {
        ((EditText) screen.findViewById(R.id.edt_otp)).setText(code);
        screen.findViewById(R.id.acceptandupload).performClick();
    }

    @Test
    public void emptyOrWrongCodeIsRefused() throws Exception {
        OtpVerificationActivity screen = codeEntryFor(ACCOUNT);
        enter(screen, "");
        assertEquals(app.getString(R.string.dogrulamakodugirin),
                ((EditText) screen.findViewById(R.id.edt_otp)).getError().toString());
        // The wrong code is chosen to differ from the real one: 000000 unless that is the issued
        // code, in which case 111111.
        enter(screen, server.codeSentTo(ACCOUNT).equals("000000") ? "111111" : "000000");
        waitUntil(() -> withText(decor(screen), app.getString(R.string.onaybasarilidegil)) != null);
        // No activity is started, so a refused code keeps the user on this screen.
        assertNull(shadowOf(app).peekNextStartedActivity());
    }

    @Test
    public void rightCodeSignsTheAccountIn() throws Exception {
        OtpVerificationActivity screen = codeEntryFor(ACCOUNT);
        enter(screen, server.codeSentTo(ACCOUNT));
        assertEquals(AppActivity.class.getName(), awaitStarted().getComponent().getClassName());
        // The name and phone are those the server replies with for this account.
        assertEquals("Ayşe Yılmaz", app.getName());
        assertEquals(ACCOUNT, app.getPhone());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void frozenAccountGetsTheDialogOnlyOnAnOpenScreen() throws Exception {
        OtpVerificationActivity left = codeEntryFor(FROZEN);
        enter(left, server.codeSentTo(FROZEN));
        // The screen is left before the reply arrives: the state still becomes 1, but no dialog is
        // shown because the screen is gone.
        left.onBackPressed();
        waitUntil(() -> app.getState() == 1);
        assertNull(ShadowDialog.getLatestDialog());

        OtpVerificationActivity screen = codeEntryFor(FROZEN);
        enter(screen, server.codeSentTo(FROZEN));
        // The same account with its screen kept open shows the frozen-account dialog and starts
        // nothing.
        waitUntil(() -> ShadowDialog.getLatestDialog() != null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.hesabinizdondurulmustur),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        assertEquals(1, app.getState());
        assertNull(shadowOf(app).peekNextStartedActivity());
    }

    @Test
    public void newPhoneSignsUpWithItsName() throws Exception {
        // A number with no account yet: the right code leads to SignupActivity instead of the main
        // screen.
        String phone = "905300000001";
        OtpVerificationActivity screen = codeEntryFor(phone);
        enter(screen, server.codeSentTo(phone));
        Intent signup = awaitStarted();
        assertEquals(SignupActivity.class.getName(), signup.getComponent().getClassName());

        SignupActivity form = Robolectric.buildActivity(SignupActivity.class, signup).setup().get();
        EditText name = form.findViewById(R.id.edt_name);
        // Submitting with an empty name sets an error on the name field, and the main screen is
        // not opened.
        form.findViewById(R.id.signup).performClick();
        assertEquals(app.getString(R.string.adinizigirin), name.getError().toString());
        name.setText("Can Demir");
        ((EditText) form.findViewById(R.id.edt_email)).setText("can@mail.example");
        form.findViewById(R.id.signup).performClick();
        // After signup the main screen opens, and the app holds the name and email entered on the
        // form.
        assertEquals(AppActivity.class.getName(), awaitStarted().getComponent().getClassName());
        assertEquals("Can Demir", app.getName());
        assertEquals("can@mail.example", app.getEmail());
    }
}

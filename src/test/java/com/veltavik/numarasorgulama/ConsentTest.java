/*
 * Robolectric tests of the launcher, the Policy and CountryChange screens, and the policy web
 * page. The consent tests walk the permission flow step by step: click accept, confirm the
 * AlertDialog, then answer each Dexter permission request through answerDexter. answerDexter
 * builds DexterActivity from its recorded intent and feeds it granted or denied results. The app's
 * permissions-granted flag decides whether the launcher finishes and opens Policy or stays as the
 * main screen.
 */
package com.veltavik.numarasorgulama;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.hbb20.CountryCodePicker;
import com.karumi.dexter.DexterActivity;
import com.veltavik.numarasorgulama.app.App;
import com.veltavik.numarasorgulama.callblocker.NewSpam;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.Arrays;

/** The launcher, the consent and country screens, and the policy page. */
@RunWith(RobolectricTestRunner.class)
public class ConsentTest {

    private final App app = (App) RuntimeEnvironment.getApplication();

    private String nextStarted() {
        // Takes the next started-activity intent off the queue, so each call sees the following
        // one; if nothing was started, the chained call throws NullPointerException.
        return shadowOf(app).getNextStartedActivity().getComponent().getClassName();
    }

    private void clickLatestDialog(int which) {
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(which).performClick();
        // Idling lets the work posted by the click handler finish before the next step reads
        // state.
        ShadowLooper.idleMainLooper();
    }

    /** Answers the system prompt that Dexter's own activity raises. */
    private void answerDexter(boolean grant) {
        ShadowLooper.idleMainLooper();
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(DexterActivity.class.getName(), intent.getComponent().getClassName());
        DexterActivity dexter = Robolectric.buildActivity(DexterActivity.class, intent).setup().get();
        ShadowActivity.PermissionsRequest request = shadowOf(dexter).getLastRequestedPermission();
        int[] results = new int[request.requestedPermissions.length];
        // Every requested permission gets the same result, so a request is either wholly granted
        // or wholly denied.
        Arrays.fill(results, grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        // On a grant the permissions are also granted in the shadow app, so later permission
        // checks agree with the reported result.
        if (grant) {
            shadowOf(app).grantPermissions(request.requestedPermissions);
        }
        dexter.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        ShadowLooper.idleMainLooper();
    }

    private String latestDialogMessage() {
        return shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).getMessage().toString();
    }

    @Test
    public void launcherOpensConsentUntilPermissionsAreGranted() {
        AppActivity launcher = Robolectric.buildActivity(AppActivity.class).setup().get();
        // Without the granted flag, the launcher finishes at once and hands over to Policy.
        assertTrue(launcher.isFinishing());
        assertEquals(Policy.class.getName(), nextStarted());
    }

    @Test
    public void mainScreenOpensItsEntries() {
        app.setPermissionsGranted();
        AppActivity main = Robolectric.buildActivity(AppActivity.class).setup().get();
        int[] entries = {R.id.signin, R.id.country, R.id.spam, R.id.pro};
        Class<?>[] screens = {SendSMSActivity.class, CountryChange.class, NewSpam.class, ProTanitim.class};
        // Entries and screens are paired by index: each click must start the screen at the same
        // position.
        for (int i = 0; i < entries.length; i++) {
            main.findViewById(entries[i]).performClick();
            assertEquals(screens[i].getName(), nextStarted());
        }
    }

    @Test
    public void consentGrantedInTwoStagesOpensMainScreen() {
        Policy policy = Robolectric.buildActivity(Policy.class).setup().get();
        // With no country chosen yet, the app's country reads TR once Policy is open.
        assertEquals("TR", app.getCountryNameCode());
        policy.acceptButton.performClick();
        clickLatestDialog(DialogInterface.BUTTON_POSITIVE);
        answerDexter(true);
        // Permissions are asked for in two requests, and only after both are granted is the flag
        // set and AppActivity started.
        answerDexter(true);
        assertTrue(app.isPermissionsGranted());
        assertEquals(AppActivity.class.getName(), nextStarted());
        assertTrue(policy.isFinishing());
    }

    @Test
    public void consentPermanentlyDeniedOffersRetry() {
        Policy policy = Robolectric.buildActivity(Policy.class).setup().get();
        policy.acceptButton.performClick();
        clickLatestDialog(DialogInterface.BUTTON_POSITIVE);
        // A denial shows the cagrigecmisiizniver dialog; confirming it leads on to the
        // permissiondes dialog, while the screen stays open and nothing is granted.
        answerDexter(false);
        assertEquals(app.getString(R.string.cagrigecmisiizniver), latestDialogMessage());
        clickLatestDialog(DialogInterface.BUTTON_POSITIVE);
        assertEquals(app.getString(R.string.permissiondes), latestDialogMessage());
        assertTrue(!app.isPermissionsGranted() && !policy.isFinishing());
    }

    @Test
    public void countryChangeRetriesAfterDenialThenOpensMainScreen() {
        Policy policy = Robolectric.buildActivity(Policy.class).setup().get();
        ((CountryCodePicker) policy.findViewById(R.id.phoneccp)).setCountryForNameCode("DE");
        assertEquals("DE", app.getCountryNameCode());
        CountryChange change = Robolectric.buildActivity(CountryChange.class).setup().get();
        // Opens on the stored country, and keeps it.
        assertEquals("DE", ((CountryCodePicker) change.findViewById(R.id.phoneccp)).getSelectedCountryNameCode());
        assertEquals("DE", app.getCountryNameCode());
        change.acceptButton.performClick();
        clickLatestDialog(DialogInterface.BUTTON_POSITIVE);
        answerDexter(false);
        assertEquals(app.getString(R.string.cagrigecmisiizniver), latestDialogMessage());
        // The first confirmation answers the denial message and the second answers the
        // permissiondes dialog it leads to, after which Dexter asks again and this time the
        // request is granted.
        clickLatestDialog(DialogInterface.BUTTON_POSITIVE);
        clickLatestDialog(DialogInterface.BUTTON_POSITIVE);
        answerDexter(true);
        assertTrue(app.isPermissionsGranted());
        assertEquals(AppActivity.class.getName(), nextStarted());
    }

    @Test
    public void policyLinkOpensThePageWithItsTitle() {
        Policy policy = Robolectric.buildActivity(Policy.class).setup().get();
        policy.secondPolicyLinkText.performClick();
        Intent page = shadowOf(app).getNextStartedActivity();
        WebViewActivity web = Robolectric.buildActivity(WebViewActivity.class, page).setup().get();
        // The WebView is the activity's content view itself, the first child of
        // android.R.id.content.
        WebView view = (WebView) ((ViewGroup) web.findViewById(android.R.id.content)).getChildAt(0);
        // The page loads exactly the url extra it was started with, and the title comes from
        // settings_terms.
        assertEquals(page.getStringExtra("url"), shadowOf(view).getLastLoadedUrl());
        assertEquals(app.getString(R.string.settings_terms), web.getTitle().toString());
    }
}

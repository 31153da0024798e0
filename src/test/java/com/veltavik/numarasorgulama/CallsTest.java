/*
 * Robolectric tests of call handling. Each test drives PhoneStateListener directly with
 * phone-state broadcasts through call, then checks the results: how many calls the counting
 * TelecomManager shadow ended, the notifications posted, the views held by the window manager, the
 * activities and services started, and rows of the numbers table. setUp runs before each test and
 * resets shared state: it grants READ_PHONE_STATE, starts the local API server, sends an idle
 * state, drains the started-service queue and zeroes the end-call counter. stopApi shuts the
 * server down after each test. Tests that expect a caller to be named call showCallerInfo first.
 */
package com.veltavik.numarasorgulama;

import static com.veltavik.numarasorgulama.TestSupport.insert;
import static com.veltavik.numarasorgulama.TestSupport.waitUntil;
import static com.veltavik.numarasorgulama.TestSupport.withText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ActivityManager;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.database.Cursor;
import android.preference.PreferenceManager;
import android.telecom.TelecomManager;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.veltavik.numarasorgulama.app.App;
import com.veltavik.numarasorgulama.callblocker.BlockerSettings;
import com.veltavik.numarasorgulama.callblocker.db.NumbersDbHelper;
import com.veltavik.numarasorgulama.overlay.CallerInfoDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowTelecomManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.Collections;
import java.util.List;

import apistub.ApiServer;
import billing.PlayBilling;

/** Calls blocked or named, the caller service, Pro and its purchase. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = CallsTest.CountingTelecomManager.class)
public class CallsTest {

    /** Robolectric's TelecomManager, counting the calls it is asked to end. */
    @Implements(TelecomManager.class)
    public static class CountingTelecomManager extends ShadowTelecomManager {
        /**
         * Static, so one count is shared by every shadow instance and carries across tests; setUp
         * sets it back to zero, which lets tests compare it with absolute numbers.
         */
        static int ended;

        @Implementation
        @Override
        public boolean endCall() {
            ended++;
            // Returning true makes the code under test see the call as successfully ended.
            return true;
        }
    }

    private final App app = (App) RuntimeEnvironment.getApplication();
    private ApiServer server;

    @Before
    public void setUp() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        server = TestSupport.startApi("1");
        // Sending idle first means each test starts with no call in progress; the loop below then
        // discards the service starts this broadcast caused, so later getNextStartedService checks
        // see only the test's own.
        call(TelephonyManager.CALL_STATE_IDLE, "");
        // Each getNextStartedService call removes one intent from the queue, so the empty loop
        // body drains it until null comes back.
        while (shadowOf(app).getNextStartedService() != null) {
            // the receiver starts the caller service with every broadcast
        }
        CountingTelecomManager.ended = 0;
    }

    @After
    public void stopApi() {
        server.stop();
    }

    private void call(int state, String number) {
        // The shadowed TelephonyManager is given the same state as the broadcast extras, so code
        // that reads either source sees one consistent state.
        shadowOf(app.getSystemService(TelephonyManager.class)).setCallState(state);
        // The receiver is called directly rather than through a sent broadcast. The int state is
        // mapped to the string extra: RINGING and OFFHOOK to their own strings, and any other
        // value to IDLE.
        new PhoneStateListener().onReceive(app, new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                .putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, number)
                .putExtra(TelephonyManager.EXTRA_STATE, state == TelephonyManager.CALL_STATE_RINGING ? TelephonyManager.EXTRA_STATE_RINGING
                        : state == TelephonyManager.CALL_STATE_OFFHOOK ? TelephonyManager.EXTRA_STATE_OFFHOOK : TelephonyManager.EXTRA_STATE_IDLE));
        // Runs work the receiver posted to the main looper, so asserts right after call see its
        // effects; results that arrive later are awaited with waitUntil.
        ShadowLooper.idleMainLooper();
    }

    private int notifications() {
        return shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications().size();
    }

    private List<View> overlays() {
        // The caller window is added to the window manager, so this list holds it; an empty list
        // means no overlay is showing.
        return ((ShadowWindowManagerImpl) Shadow.extract(app.getSystemService(WindowManager.class))).getViews();
    }

    /** As after the consent screen and the caller-ID switch, with Pro bought. */
    private void showCallerInfo() {
        app.setCountryNameCode("TR");
        // The "checked" preference set to "yes" marks consent as given;
        // withoutProCallerIdAsksForThePurchase sets only this and leaves Pro unbought.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("checked", "yes").commit();
        PlayBilling.markPurchasedForTest(app, PlayBilling.PRO);
    }

    @Test
    public void listedNumberIsEndedNotifiedAndCountedOnce() {
        // The same number rings twice with no idle in between. The call is ended and notified once
        // and timesCalled stays at 1, so a repeated RINGING broadcast for one call is not handled
        // again.
        insert("5551112233", "Anket", 0);
        call(TelephonyManager.CALL_STATE_RINGING, "5551112233");
        call(TelephonyManager.CALL_STATE_RINGING, "5551112233");
        assertEquals(1, CountingTelecomManager.ended);
        assertEquals(1, notifications());
        assertEquals("1", timesCalled("5551112233"));
    }

    /**
     * Returns the hit count of one row of the numbers table as a string, for example "1", and
     * requires a lastCall value to be stored. moveToFirst fails the test if the number has no row.
     */
    private String timesCalled(String number) {
        Cursor c = new NumbersDbHelper(app).getReadableDatabase()
                .rawQuery("SELECT timesCalled, lastCall FROM numbers WHERE number = ?", new String[]{number});
        assertTrue(c.moveToFirst());
        assertNotNull(c.getString(1));
        return c.getString(0);
    }

    @Test
    public void patternOfTypeZeroEndsOtherTypesAreOnlyCounted() {
        // Patterns end in %. 5559990000 matches 555% of type 0 and is ended; 4441234567 matches
        // 444% of type 1, which leaves the end count at 1 but adds 1 to that pattern's own row.
        insert("555%", "Anket", 0);
        insert("444%", "Kargo", 1);
        // With notifications switched off, the final check shows that neither match posted one.
        new BlockerSettings(app).setShowNotifications(false);
        call(TelephonyManager.CALL_STATE_RINGING, "5559990000");
        assertEquals(1, CountingTelecomManager.ended);
        // The idle state between the two rings makes the second RINGING a new call rather than a
        // repeat.
        call(TelephonyManager.CALL_STATE_IDLE, "");
        call(TelephonyManager.CALL_STATE_RINGING, "4441234567");
        assertEquals(1, CountingTelecomManager.ended);
        assertEquals("1", timesCalled("444%"));
        assertEquals(0, notifications());
    }

    @Test
    public void hiddenNumberIsEndedOnlyWithThatSetting() {
        // An empty incoming number counts as hidden: by default it is not ended, and after
        // setBlockHiddenNumbers(true) it is.
        call(TelephonyManager.CALL_STATE_RINGING, "");
        assertEquals(0, CountingTelecomManager.ended);
        call(TelephonyManager.CALL_STATE_IDLE, "");
        new BlockerSettings(app).setBlockHiddenNumbers(true);
        call(TelephonyManager.CALL_STATE_RINGING, "");
        assertEquals(1, CountingTelecomManager.ended);
    }

    @Test
    public void incomingCallerIsNamedInTheWindowOrTheDialogUntilIdle() throws Exception {
        showCallerInfo();
        // With overlay permission the name appears in a window added to the window manager;
        // without it, as below, a CallerInfoDialog activity is started instead. In both cases an
        // idle state removes it.
        ShadowSettings.setCanDrawOverlays(true);
        call(TelephonyManager.CALL_STATE_RINGING, "902122223344");
        // The overlay appears asynchronously after the lookup, so the test polls instead of
        // asserting right after call.
        waitUntil(() -> overlays().size() == 1);
        assertNotNull(withText(overlays().get(0), "Örnek Kargo Çağrı Merkezi"));
        call(TelephonyManager.CALL_STATE_IDLE, "");
        assertTrue(overlays().isEmpty());

        ShadowSettings.setCanDrawOverlays(false);
        call(TelephonyManager.CALL_STATE_RINGING, "902122223344");
        // peek leaves the intent in the queue, so getNextStartedActivity can take it on the next
        // line.
        waitUntil(() -> shadowOf(app).peekNextStartedActivity() != null);
        Intent intent = shadowOf(app).getNextStartedActivity();
        // A started intent is only recorded, so the dialog activity is built from it by hand to
        // check its text and to see the idle state finish it.
        CallerInfoDialog dialog = Robolectric.buildActivity(CallerInfoDialog.class, intent).setup().get();
        assertNotNull(withText(dialog.getWindow().getDecorView(), "Örnek Kargo Çağrı Merkezi"));
        call(TelephonyManager.CALL_STATE_IDLE, "");
        assertTrue(dialog.isFinishing());
    }

    @Test
    public void outgoingCallToAnUnknownNumberShowsTheNumberAlone() throws Exception {
        showCallerInfo();
        ShadowSettings.setCanDrawOverlays(true);
        // OFFHOOK stands for the outgoing call here; because the number has no name, the window
        // shows the number and hides the name view.
        call(TelephonyManager.CALL_STATE_OFFHOOK, "5550000000");
        waitUntil(() -> overlays().size() == 1);
        View window = overlays().get(0);
        assertEquals("5550000000", ((TextView) window.findViewById(R.id.caller_number)).getText().toString());
        assertEquals(View.GONE, window.findViewById(R.id.caller_name).getVisibility());
    }

    @Test
    public void withoutProCallerIdAsksForThePurchase() {
        // Consent is set but Pro is not bought, so ringing raises a toast, opens the purchase
        // screen and adds no overlay.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("checked", "yes").commit();
        ShadowSettings.setCanDrawOverlays(true);
        call(TelephonyManager.CALL_STATE_RINGING, "902122223344");
        assertEquals(app.getString(R.string.devamedebilmekicin), ShadowToast.getTextOfLatestToast());
        assertEquals(InAppPurchaseActivity.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertTrue(overlays().isEmpty());
    }

    @Test
    public void receiverStartsTheForegroundServiceUnlessItRuns() {
        call(TelephonyManager.CALL_STATE_RINGING, "5550000000");
        // Because no running service is reported, the first broadcast starts TurkCallerService.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(TurkCallerService.class.getName(), started.getComponent().getClassName());
        // A started service is only recorded, so it is built and onStartCommand is called by hand;
        // the test requires START_STICKY and a posted foreground notification.
        TurkCallerService service = Robolectric.buildService(TurkCallerService.class, started).create().get();
        assertEquals(Service.START_STICKY, service.onStartCommand(started, 0, 1));
        assertNotNull(shadowOf(service).getLastForegroundNotification());

        // Once the ActivityManager shadow reports the service as running in the foreground, the
        // next broadcast starts nothing.
        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = new ComponentName(app, TurkCallerService.class);
        running.foreground = true;
        shadowOf(app.getSystemService(ActivityManager.class)).setServices(Collections.singletonList(running));
        call(TelephonyManager.CALL_STATE_IDLE, "");
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void promoShopOpensThePurchaseScreen() {
        ProTanitim promo = Robolectric.buildActivity(ProTanitim.class).setup().get();
        promo.findViewById(R.id.shop).performClick();
        assertEquals(InAppPurchaseActivity.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertTrue(promo.isFinishing());
    }

    @Test
    public void buyingProAnswersUnpaid() {
        InAppPurchaseActivity shop = Robolectric.buildActivity(InAppPurchaseActivity.class).setup().get();
        // Here the purchase ends unpaid: the status text reads satinalma_olmadi and isPremium
        // stays false.
        shop.findViewById(R.id.buy).performClick();
        assertEquals(app.getString(R.string.satinalma_olmadi),
                ((TextView) shop.findViewById(R.id.purchase_status)).getText().toString());
        assertFalse(app.isPremium());
    }
}

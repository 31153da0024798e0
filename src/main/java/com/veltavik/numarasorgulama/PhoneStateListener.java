/*
 * Reacts to call broadcasts by blocking listed numbers or showing caller information, and keeps a
 * lookup service running. onReceive turns the broadcast's state string into a TelephonyManager
 * call-state constant and picks a show or notshow flag from a preference and the subscription
 * status. handleCallState compares each state with static fields that outlive receiver instances.
 * A newly ringing number is checked against the numbers table and is either ended through
 * blockCall or handed to CallerLookup. An off-hook with no ring before it is looked up as
 * outgoing, and idle closes the caller views.
 */
package com.veltavik.numarasorgulama;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.preference.PreferenceManager;
import android.telecom.TelecomManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;

import com.android.internal.telephony.ITelephony;
import com.veltavik.numarasorgulama.app.App;
import com.veltavik.numarasorgulama.callblocker.BlacklistActivity;
import com.veltavik.numarasorgulama.callblocker.BlockerSettings;
import com.veltavik.numarasorgulama.callblocker.db.BlockedNumber;
import com.veltavik.numarasorgulama.callblocker.db.NumbersDbHelper;
import com.veltavik.numarasorgulama.overlay.CallerInfoDialog;
import com.veltavik.numarasorgulama.overlay.CallerInfoWindow;
import com.veltavik.numarasorgulama.overlay.CallerLookup;

import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Random;

public class PhoneStateListener extends BroadcastReceiver {

    /**
     * The channel is created only when getNotificationChannel finds none, so later edits to its
     * settings here do not reach devices where it already exists.
     */
    private String channelId = "turkcontact", channelName = "TürkContact Tanımlayıcı";
    private NotificationManager mNotifyManager;

    /**
     * Posts a blocked-call notification; tapping it opens BlacklistActivity with action search and
     * the number in getnumber.
     */
    @SuppressLint("WrongConstant")
    public void showBlockedNotification(String name, String placeAddress, String phone, Context context) {

        Date today = new Date();
        SimpleDateFormat formatter = new SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.getDefault());


        // The notification id is whole seconds since the epoch; for example, 1,700,000,000 is
        // below Integer.MAX_VALUE and stays as it is. Two blocks within the same second get the
        // same id, so the second notification replaces the first.
        int id = (int) ((new Date().getTime() / 1000L) % Integer.MAX_VALUE);
        // A distinct request code keeps each notification's PendingIntent separate. With
        // FLAG_UPDATE_CURRENT, an equal intent under the same code would overwrite the extras of
        // an earlier notification.
        int requestID = randomNotificationId();
        Intent nIntent = new Intent(context, BlacklistActivity.class);
        nIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        nIntent.putExtra("action", "search");
        nIntent.putExtra("getnumber", phone);
        PendingIntent intent = PendingIntent.getActivity(context, requestID, nIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        if (mNotifyManager == null) {
            mNotifyManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        }

        NotificationCompat.Builder mBuilder = null;
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            if (mNotifyManager != null && mNotifyManager.getNotificationChannel(channelId) == null) {

                NotificationChannel notificationChannel = new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_MAX);
                notificationChannel.setDescription(App.getContext().getString(R.string.arayantanimlayici));
                notificationChannel.setSound(null, null);
                notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
                notificationChannel.enableVibration(false);
                if (mNotifyManager != null) {
                    mNotifyManager.createNotificationChannel(notificationChannel);
                }
            }

            // On API 26+ importance and sound come from the channel, so this branch sets no
            // priority; the older branch below uses PRIORITY_MAX instead.
            mBuilder = new NotificationCompat.Builder(context, channelId);
            mBuilder.setStyle(new NotificationCompat.InboxStyle().addLine(formatter.format(today)).addLine(App.getContext().getString(R.string.cagriengellendi)).setBigContentTitle(placeAddress).setSummaryText(App.getContext().getString(R.string.nspamd)));


            mBuilder.setContentTitle(placeAddress)
                    .setSmallIcon(R.drawable.notification)
                    .setContentText(name)
                    .setDefaults(Notification.DEFAULT_ALL)
                    .setAutoCancel(true)
                    .addPerson("tel:" + phone)
                    .setShowWhen(true)
                    .setContentIntent(intent)
                    .setTicker(name);

        } else {
            mBuilder = new NotificationCompat.Builder(context, channelId);
            mBuilder.setStyle(new NotificationCompat.InboxStyle().addLine(formatter.format(today)).addLine(App.getContext().getString(R.string.cagriengellendi)).setBigContentTitle(placeAddress).setSummaryText(App.getContext().getString(R.string.nspamd)));

            mBuilder.setContentTitle(placeAddress)
                    .setSmallIcon(R.drawable.notification)
                    .setContentText(name)
                    .setDefaults(Notification.DEFAULT_ALL)
                    .setTicker(name)
                    .setAutoCancel(true)
                    .addPerson("tel:" + phone)
                    .setShowWhen(true)
                    .setContentIntent(intent)
                    .setPriority(NotificationCompat.PRIORITY_MAX);


        }

        mBuilder.build().flags |= Notification.FLAG_AUTO_CANCEL;
        Notification notification = mBuilder.build();
        mNotifyManager.notify(id, notification);

    }

    /**
     * Returns a value from 1000 to 9998, since nextInt(8999) gives 0 to 8998.
     */
    public int randomNotificationId() {
        Random rand = new Random();
        return rand.nextInt(8999) + 1000;
    }

    /**
     * Static, so they persist between broadcasts: each broadcast gets a fresh receiver instance,
     * but these last as long as the process. lastCallState starts at IDLE, so an idle broadcast
     * before any call is ignored.
     */
    private static String lastNumber = null;
    private static int lastCallState = TelephonyManager.CALL_STATE_IDLE;
    private static boolean inCall = false;

    /**
     * callerShow, either show or notshow as set by onReceive, is passed through to CallerLookup.
     */
    public void handleCallState(Context context, int state, String incomingNumber, String callType, String callerShow) {


        // Only a change of state is acted on; a repeated broadcast of the same state does nothing.
        if (lastCallState == state) {
            return;
        } else if (state == TelephonyManager.CALL_STATE_RINGING) {

            lastNumber = incomingNumber;

            BlockerSettings callBlocker = new BlockerSettings(context);
            // An empty or missing number counts as hidden. It is ended only when the hidden-number
            // setting is on, and no caller lookup is shown either way.
            if (TextUtils.isEmpty(lastNumber)) {
                if (callBlocker.isBlockHiddenNumbers()) {
                    blockCall(context, null);
                }
            } else {
                NumbersDbHelper callBlockerDB = new NumbersDbHelper(context);
                boolean isBlocked = false;
                try {
                    SQLiteDatabase db = callBlockerDB.getWritableDatabase();
                    // The caller's number sits on the left of LIKE and the stored number acts as
                    // the pattern. A stored entry such as +90555% therefore matches +905551234567,
                    // and _ matches any single character.
                    Cursor databaseEntries = db.query(
                            "numbers",    // The table to query
                            null, // The array of columns to return (pass null to get all)
                            "? LIKE number",              // The WHERE clause
                            new String[]{lastNumber},          // The values for the WHERE clause
                            null,                   // don't group the rows
                            null,                   // don't filter by row groups
                            null               // The sort order
                    );
                    ContentValues blockedNumberContent = new ContentValues();
                    // With several matches, a row equal to the caller's number is the one taken, and
                    // otherwise the last matching pattern. A single match counts even if it matched
                    // only as a pattern.
                    if (databaseEntries.getCount() > 1) {
                        while (databaseEntries.moveToNext()) {
                            DatabaseUtils.cursorRowToContentValues(databaseEntries, blockedNumberContent);
                            if (lastNumber.equals(blockedNumberContent.get("number"))) {
                                break;
                            }
                        }
                        isBlocked = true;
                    } else if (databaseEntries.getCount() == 1) {
                        databaseEntries.moveToFirst();
                        DatabaseUtils.cursorRowToContentValues(databaseEntries, blockedNumberContent);
                        isBlocked = true;
                    }
                    if (isBlocked) {
                        BlockedNumber blockedNumber = BlockedNumber.fromValues(blockedNumberContent);
                        // Only entries of type 0 end the call. Any matching entry, whatever its
                        // type, still has its counters updated and suppresses the caller lookup
                        // below.
                        if (blockedNumber.type.intValue() == 0) {
                            this.blockCall(context, blockedNumber);
                        }
                        blockedNumberContent.clear();
                        // The update matches the stored number, which may be a pattern, so every
                        // call matched by one pattern adds to that row's timesCalled.
                        blockedNumberContent.put("lastCall", System.currentTimeMillis());
                        blockedNumberContent.put("timesCalled", blockedNumber.timesCalled + 1);
                        db.update("numbers", blockedNumberContent, "number=?", new String[]{blockedNumber.number});
                        synchronized (this) {
                            com.veltavik.numarasorgulama.callblocker.BlockListManager.notifyChanged();
                        }

                    } else {

                        if (!App.canDrawOverlays(context)) {
                            CallerLookup.getInstance().showWithoutOverlay(context, lastNumber, "callerid", "incoming", callerShow);
                        } else {
                            CallerLookup.getInstance().showOverlay(context, lastNumber, "callerid", "incoming", callerShow);
                        }
                    }
                    databaseEntries.close();
                } finally {
                    callBlockerDB.close();
                }
            }
        } else if (state == TelephonyManager.CALL_STATE_OFFHOOK) {

            // inCall is set first so that blockCall leaves a second ringing call alone. An
            // off-hook reached from ringing is an answered call and shows nothing new; from any
            // other state it is looked up as outgoing, using this broadcast's number.
            inCall = true;
            if (lastCallState != TelephonyManager.CALL_STATE_RINGING) {
                lastNumber = incomingNumber;

                if (!App.canDrawOverlays(context)) {
                    CallerLookup.getInstance().showWithoutOverlay(context, lastNumber, "callerid", "outgoing", callerShow);
                } else {
                    CallerLookup.getInstance().showOverlay(context, lastNumber, "callerid", "outgoing", callerShow);
                }
            }
        } else if (state == TelephonyManager.CALL_STATE_IDLE) {
            inCall = false;
            CallerInfoWindow.close();
            CallerInfoDialog.dismiss();
        }
        lastCallState = state;
    }

    @SuppressLint("MissingPermission")
    protected void blockCall(Context context, BlockedNumber blocked) {
        // During an active call a blocked call is not ended, but the notification below is still
        // posted if enabled.
        if (!inCall) {
            boolean error = false;
            // API 28+ uses TelecomManager.endCall, which needs the ANSWER_PHONE_CALLS permission.
            // Older versions reach the hidden ITelephony endCall through reflection, and a failure
            // on either path only shows a toast.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P) {
                TelecomManager tm = (TelecomManager) context.getSystemService(Context.TELECOM_SERVICE);
                try {
                    tm.endCall();
                    Log.d("NoPhoneSpam", "Invoked 'endCall' on TelecomManager");
                } catch (Exception e) {
                    Log.e("NoPhoneSpam", "Couldn't end call with TelecomManager", e);
                    error = true;
                }
            } else {
                TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                try {
                    Method getITelephonyMethod;
                    getITelephonyMethod = tm.getClass().getDeclaredMethod("getITelephony");
                    getITelephonyMethod.setAccessible(true);
                    ITelephony telephonyService = (ITelephony) getITelephonyMethod.invoke(tm);
                    telephonyService.endCall();
                } catch (Exception e) {
                    Log.e("NoPhoneSpam", "Couldn't end call with TelephonyManager", e);
                    error = true;
                }
            }
            if (error) {
                Toast.makeText(context, App.getContext().getString(R.string.call_blocking_unsupported), Toast.LENGTH_LONG).show();
            }
        }

        BlockerSettings callBlocker = new BlockerSettings(context);

        // Hidden numbers are blocked without a database entry to describe them
        if (blocked != null && callBlocker.isShowNotifications()) {
            showBlockedNotification(App.getContext().getString(R.string.rahatsizediciengellendi), blocked.name + " (" + blocked.number + ")", blocked.number, context);
        }

    }



    /**
     * Since API 26, getRunningServices still returns the app's own services, which is all this
     * method looks for. A TurkCallerService that is running but not in the foreground counts as
     * not running.
     */
    public boolean isServiceRunning(Context context) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (manager != null) {
            for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
                if (TurkCallerService.class.getName().equals(service.service.getClassName())) {
                    if (service.foreground) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        int callState;

        // Only records the dialed number; no state handling or service start follows. The value is
        // replaced at the next off-hook reached without a ring.
        if (intent.getAction().equals(Intent.ACTION_NEW_OUTGOING_CALL)) {
            lastNumber = intent.getExtras().getString(Intent.EXTRA_PHONE_NUMBER);
        } else if (intent.hasExtra(TelephonyManager.EXTRA_INCOMING_NUMBER)) {

            String incomingNumber = intent.getExtras().getString(TelephonyManager.EXTRA_INCOMING_NUMBER);
            // The state this broadcast reports, which the line may already have left.
            String extraState = intent.getStringExtra(TelephonyManager.EXTRA_STATE);
            // Any other state, including a missing one, is treated as idle.
            callState = TelephonyManager.EXTRA_STATE_RINGING.equals(extraState) ? TelephonyManager.CALL_STATE_RINGING
                    : TelephonyManager.EXTRA_STATE_OFFHOOK.equals(extraState) ? TelephonyManager.CALL_STATE_OFFHOOK : TelephonyManager.CALL_STATE_IDLE;

            String numberShow = PreferenceManager.getDefaultSharedPreferences(context).getString("checked", "no");

            if (numberShow.equals("yes")) {

                // Subscription mode 1 without premium still runs blocking and clean-up, but with
                // notshow, then opens the purchase screen, and this repeats on every such
                // broadcast, idle included. NEW_TASK is needed to start an activity from a
                // receiver's context.
                if (App.getInstance().getSubscriptionMode().equals("1") && !App.getInstance().isPremium()) {
                    Toast.makeText(context, App.getContext().getString(R.string.devamedebilmekicin), Toast.LENGTH_LONG).show();
                    handleCallState(context, callState, incomingNumber, "incoming", "notshow");
                    context.startActivity(new Intent(context, InAppPurchaseActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                } else {
                    handleCallState(context, callState, incomingNumber, "incoming", "show");
                }

            } else {
                handleCallState(context, callState, incomingNumber, "incoming", "notshow");
            }

            // On API 26+ a service started this way must call startForeground soon after starting,
            // or the system raises an error.
            if (!isServiceRunning(context)) {
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                    context.startForegroundService(new Intent(context, TurkCallerService.class));
                } else {
                    context.startService(new Intent(context, TurkCallerService.class));
                }
            }


        }


    }

}

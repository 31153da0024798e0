/*
 * Runs as a foreground service whose only work is to keep an ongoing, low-importance notification
 * posted. Each start command first makes sure the notification channel exists and then posts under
 * the same fixed id, so repeated starts replace the one notification instead of adding more. The
 * service cannot be bound.
 */
package com.veltavik.numarasorgulama;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

/**
 * Keeps the caller identification alive: started by PhoneStateListener, it runs in the foreground
 * with its own notification and is restarted by the system when killed.
 */
public class TurkCallerService extends Service {

    private static final String CHANNEL_ID = "turkcaller_service";
    private static final int NOTIFICATION_ID = 1;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Notification channels exist only from Android 8 on; older versions ignore the channel id
        // that is given to the builder.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = getSystemService(NotificationManager.class);
            // The channel is created only when it is missing, so every start command after the
            // first skips this step.
            if (manager.getNotificationChannel(CHANNEL_ID) == null) {
                manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                        getString(R.string.arayantanimlayici), NotificationManager.IMPORTANCE_LOW));
            }
        }
        startForeground(NOTIFICATION_ID, new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.drawable.notification)
                .setContentTitle(getString(R.string.arayantanimlayici))
                .setContentText(getString(R.string.arayantanimlayici_calisiyor))
                .setOngoing(true)
                .build());
        // START_STICKY asks the system to recreate the service after it is killed and to call this
        // method again, possibly with a null intent, which this method does not read.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}

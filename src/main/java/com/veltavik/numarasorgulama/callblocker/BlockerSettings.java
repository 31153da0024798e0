/*
 * Wraps the private "blocker" SharedPreferences file. Every instance reads and writes that same
 * file, so a value set through one instance is seen by the others. apply updates the in-memory
 * value at once and writes it to disk in the background.
 */
package com.veltavik.numarasorgulama.callblocker;

import android.content.Context;
import android.content.SharedPreferences;

/** The blocker's two settings: hidden-number blocking (off until set) and notifications (on until set). */
public class BlockerSettings {

    private final SharedPreferences prefs;

    public BlockerSettings(Context context) {
        prefs = context.getSharedPreferences("blocker", Context.MODE_PRIVATE);
    }

    public boolean isBlockHiddenNumbers() {
        return prefs.getBoolean("blockHiddenNumbers", false);
    }

    public void setBlockHiddenNumbers(boolean block) {
        prefs.edit().putBoolean("blockHiddenNumbers", block).apply();
    }

    public boolean isShowNotifications() {
        return prefs.getBoolean("showNotifications", true);
    }

    public void setShowNotifications(boolean show) {
        prefs.edit().putBoolean("showNotifications", show).apply();
    }
}

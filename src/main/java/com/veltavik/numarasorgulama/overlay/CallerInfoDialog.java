/*
 * Starts itself as a new task with the name and number as extras. onCreate fills the shared
 * caller_info layout through CallerInfoWindow.fill and records the instance in a static field, so
 * dismiss can close it from outside. Only one instance is tracked: a newer one replaces the
 * reference.
 */
package com.veltavik.numarasorgulama.overlay;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.veltavik.numarasorgulama.R;

/** The caller's name and number as a dialog-themed screen, where the app may not draw overlays. */
public class CallerInfoDialog extends Activity {

    private static CallerInfoDialog shown;

    public static void show(Context context, String name, String number) {
        context.startActivity(new Intent(context, CallerInfoDialog.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                .putExtra("name", name)
                .putExtra("number", number));
    }

    public static void dismiss() {
        if (shown != null) {
            shown.finish();
            shown = null;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.caller_info);
        CallerInfoWindow.fill(findViewById(android.R.id.content), getIntent().getStringExtra("name"),
                getIntent().getStringExtra("number"));
        shown = this;
    }

    @Override
    protected void onDestroy() {
        // An older dialog destroyed after a newer one has opened must not clear the newer one's
        // reference, or dismiss could no longer close the newer dialog.
        if (shown == this) {
            shown = null;
        }
        super.onDestroy();
    }
}

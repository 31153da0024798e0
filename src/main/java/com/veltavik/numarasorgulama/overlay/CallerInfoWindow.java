/*
 * show removes any window already on screen, inflates caller_info, fills it and adds it through
 * the WindowManager; close removes it again. The single static reference keeps at most one window
 * on screen, and close does nothing when no window is shown.
 */
package com.veltavik.numarasorgulama.overlay;

import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Build;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import com.veltavik.numarasorgulama.R;

/** The caller's name and number in a small window over other apps, at the top of the screen. */
public class CallerInfoWindow {

    private static View shown;

    public static void show(Context context, String name, String number) {
        // Closing first stops a second call from leaving an earlier window on screen with no
        // reference left to remove it.
        close();
        View view = LayoutInflater.from(context).inflate(R.layout.caller_info, null);
        fill(view, name, number);
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                        ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_PHONE,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
        params.gravity = Gravity.TOP;
        ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).addView(view, params);
        shown = view;
    }

    public static void close() {
        if (shown != null) {
            ((WindowManager) shown.getContext().getSystemService(Context.WINDOW_SERVICE)).removeView(shown);
            shown = null;
        }
    }

    /** Fills a caller_info view; with no name the number stands alone. */
    static void fill(View view, String name, String number) {
        TextView nameView = view.findViewById(R.id.caller_name);
        nameView.setText(name);
        nameView.setVisibility(name == null ? View.GONE : View.VISIBLE);
        ((TextView) view.findViewById(R.id.caller_number)).setText(number);
    }
}

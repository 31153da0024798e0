/*
 * A builder over a Material Snackbar. create binds it to an activity, setType and setText change
 * fields and return the same object for chaining, and show builds and displays the bar. Unset
 * fields default to the success colour and empty text. The bar attaches to the activity's
 * android.R.id.content view, so the activity's content must be set before show is called.
 */
package com.veltavik.numarasorgulama.messages.banner;

import android.app.Activity;
import android.graphics.Color;

import androidx.core.content.ContextCompat;

import com.google.android.material.snackbar.Snackbar;
import com.veltavik.numarasorgulama.R;

/** A coloured message bar over an activity's content: green, orange or red by its type. */
public class MessageBanner {

    public enum Type {
        SUCCESS(R.color.banner_success), WARNING(R.color.banner_warning), ERROR(R.color.banner_error);

        private final int color;

        Type(int color) {
            this.color = color;
        }
    }

    private final Activity activity;
    private Type type = Type.SUCCESS;
    private CharSequence text = "";

    private MessageBanner(Activity activity) {
        this.activity = activity;
    }

    public static MessageBanner create(Activity activity) {
        return new MessageBanner(activity);
    }

    public MessageBanner setType(Type type) {
        this.type = type;
        return this;
    }

    public MessageBanner setText(String text) {
        this.text = text;
        return this;
    }

    public MessageBanner setText(int textId) {
        // The resource is resolved at once through the activity, and getText keeps any styling the
        // string resource carries.
        this.text = activity.getText(textId);
        return this;
    }

    public void show() {
        Snackbar snackbar = Snackbar.make(activity.findViewById(android.R.id.content), text, Snackbar.LENGTH_LONG);
        // The type's colour resource is resolved against the activity's theme each time show runs.
        snackbar.getView().setBackgroundColor(ContextCompat.getColor(activity, type.color));
        snackbar.setTextColor(Color.WHITE);
        snackbar.show();
    }
}

/*
 * Each call posts the number, call type, direction and stored country to the caller-ID endpoint.
 * When the reply or an error arrives, it shows a caller window or dialog for that number. The show
 * argument gates everything: only the exact string "show" sends a request.
 */
package com.veltavik.numarasorgulama.overlay;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.veltavik.numarasorgulama.app.App;
import com.veltavik.numarasorgulama.util.CustomRequest;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * Asks the API who a number belongs to and shows the answer in CallerInfoWindow (over other apps)
 * or CallerInfoDialog. A number the API does not know is shown alone; "notshow" shows nothing.
 */
public class CallerLookup {

    private static final CallerLookup instance = new CallerLookup();

    public static CallerLookup getInstance() {
        return instance;
    }

    public void showOverlay(Context context, String number, String type, String direction, String show) {
        lookUp(context, number, type, direction, show, true);
    }

    public void showWithoutOverlay(Context context, String number, String type, String direction, String show) {
        lookUp(context, number, type, direction, show, false);
    }

    private void lookUp(Context context, final String number, String type, String direction, String show,
                        final boolean overlay) {
        // Any other value, including null or "Show" with a capital letter, returns before a
        // request is made.
        if (!"show".equals(show)) {
            return;
        }
        // The receiver's context is gone once onReceive returns; the answer comes later.
        final Context appContext = context.getApplicationContext();
        Map<String, String> params = new HashMap<>();
        params.put("number", number);
        params.put("type", type);
        params.put("direction", direction);
        // The country is whatever App stored and is null until a country has been chosen.
        params.put("country", App.getInstance().getCountryNameCode());
        CustomRequest request = new CustomRequest(Request.Method.POST,
                App.getInstance().getApiUrl() + "/api/new/method/update/app.callerid.inc.php", params,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        // optBoolean falls back to true, so a reply with no "error" counts as a
                        // miss. optString with a null fallback gives null when "name" is absent,
                        // and a null name hides the name line in both views.
                        display(appContext, response.optBoolean("error", true) ? null : response.optString("name", null), number, overlay);
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Network and parse failures still show the number, so the user sees who is
                // calling even without an answer.
                display(appContext, null, number, overlay);
            }
        });
        App.getInstance().addToRequestQueue(request);
    }

    /**
     * context here is always the application context; the dialog path can use it only because
     * CallerInfoDialog.show adds NEW_TASK, which starting an activity from a non-activity context
     * needs.
     */
    private void display(Context context, String name, String number, boolean overlay) {
        if (overlay) {
            CallerInfoWindow.show(context, name, number);
        } else {
            CallerInfoDialog.show(context, name, number);
        }
    }
}

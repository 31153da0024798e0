package com.veltavik.numarasorgulama.app;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;
import android.provider.Settings;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.veltavik.numarasorgulama.R;

import org.json.JSONObject;

import billing.PlayBilling;

/**
 * The application: one instance with the application context, one Volley queue, and the user's
 * state (country, permissions, phone, token and the signed-in account) kept in SharedPreferences.
 */
public class App extends Application {

    private static App instance;
    private SharedPreferences prefs;
    private RequestQueue requestQueue;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        prefs = getSharedPreferences("app", MODE_PRIVATE);
    }

    public static App getInstance() {
        return instance;
    }

    public static Context getContext() {
        return instance.getApplicationContext();
    }

    /** Drawing over other apps needs the user's grant from Android 6 on. */
    public static boolean canDrawOverlays(Context context) {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.canDrawOverlays(context);
    }

    /** The API server: the string resource, unless the default SharedPreferences key "api_url" overrides it. */
    public String getApiUrl() {
        return PreferenceManager.getDefaultSharedPreferences(this).getString("api_url", getString(R.string.api_url));
    }

    public <T> void addToRequestQueue(Request<T> request) {
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(getApplicationContext());
        }
        requestQueue.add(request);
    }

    public String getCountryNameCode() {
        return prefs.getString("country", null);
    }

    public void setCountryNameCode(String countryNameCode) {
        prefs.edit().putString("country", countryNameCode).apply();
    }

    public boolean isPermissionsGranted() {
        return prefs.getBoolean("permissions", false);
    }

    public void setPermissionsGranted() {
        prefs.edit().putBoolean("permissions", true).apply();
    }

    public String getPhone() {
        return prefs.getString("phone", null);
    }

    public void setPhone(String phone) {
        prefs.edit().putString("phone", phone).apply();
    }

    public String getRefreshToken() {
        return prefs.getString("refresh_token", null);
    }

    public void setRefreshToken(String refreshToken) {
        prefs.edit().putString("refresh_token", refreshToken).apply();
    }

    public String getName() {
        return prefs.getString("name", null);
    }

    public void setName(String name) {
        prefs.edit().putString("name", name).apply();
    }

    public String getEmail() {
        return prefs.getString("email", null);
    }

    public void setEmail(String email) {
        prefs.edit().putString("email", email).apply();
    }

    public String getPhotoUrl() {
        return prefs.getString("photo", null);
    }

    public int getState() {
        return prefs.getInt("state", 0);
    }

    /** The subscription mode of the last sign-in; "1" before any. */
    public String getSubscriptionMode() {
        return prefs.getString("subscription", "1");
    }

    public boolean isPremium() {
        return PlayBilling.isPurchased(this, PlayBilling.PRO);
    }

    /**
     * Accepts a sign-in reply whose "error" is false and keeps its account; any other reply is
     * refused and changes nothing.
     */
    public boolean authorize(JSONObject reply) {
        if (reply.optBoolean("error", true)) {
            return false;
        }
        prefs.edit()
                .putLong("id", reply.optLong("id"))
                .putString("name", reply.optString("name"))
                .putString("email", reply.optString("email"))
                .putString("photo", reply.optString("photo"))
                .putInt("state", reply.optInt("state"))
                .putString("subscription", reply.optString("subscription", "1"))
                .apply();
        return true;
    }
}

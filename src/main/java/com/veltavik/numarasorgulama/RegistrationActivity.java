/*
 * Collects a phone number through a country picker bound to the number field, validates it, and
 * posts it with country data to the server's SMS endpoint through App's Volley queue. onSendOTP is
 * the entry point: it validates the number, swaps the form for a loading screen and calls sendOtp.
 * The request callbacks then either open OtpVerificationActivity with the number and country
 * extras, or restore the form and show a warning banner. phoneNumber is state shared by both
 * methods, and sendOtp overwrites onSendOTP's formatted value with the unformatted full number
 * before the request is built.
 */
package com.veltavik.numarasorgulama;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.hbb20.CountryCodePicker;
import com.veltavik.numarasorgulama.app.App;
import com.veltavik.numarasorgulama.messages.banner.MessageBanner;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class RegistrationActivity extends AppCompatActivity {

    private EditText phoneEditText;
    private CountryCodePicker countryPicker;
    private ConstraintLayout contentLayout;
    private RelativeLayout loadingScreen;
    /**
     * First written by onSendOTP as the formatted number, then overwritten by sendOtp with
     * getFullNumber. The request body and the OtpVerificationActivity extra both read it at the
     * time they run.
     */
    private String phoneNumber;

    /**
     * Does nothing when no view has focus or the input service is unavailable. Otherwise it hides
     * the soft keyboard for the focused window.
     */
    private void hideKeyboard() {
        View view = this.getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(
                    INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.hideSoftInputFromWindow(view.getWindowToken(),
                        0);
            }
        }
    }

    /**
     * Expects onSendOTP to have already hidden the form and shown the loading screen. Both failure
     * callbacks undo that swap.
     */
    public void sendOtp() {
        phoneNumber = countryPicker.getFullNumber();
        final String codeCountry = countryPicker.getSelectedCountryNameCode();
        // Applies the same Turkish-capital mapping as in Policy but does not strip newlines. For
        // example, "İT" is sent as "IT".
        final String country = codeCountry.replace("İ", "I")
                .replace("Ş", "S")
                .replace("Ü", "U")
                .replace("Ğ", "G")
                .replace("Ç", "C");
        // The picker's dialing code, sent with the number and passed on to the OTP screen.
        final String countryCode = countryPicker.getSelectedCountryCode();

        try {
            String url = App.getInstance().getApiUrl() + "/api/new/method/update/app.smsV2.inc.php";
            Response.Listener<String> responseListener = new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    try {
                        JSONObject json = new JSONObject(response);
                        // A missing "status" key or a non-JSON body throws JSONException, which
                        // brings the form back with the same warning as a network error.
                        Boolean success = json.getBoolean("status");
                        // Only a true status moves on. A false status takes the else branch with
                        // the same banner as a network error.
                        if (success) {
                            loadingScreen.setVisibility(View.VISIBLE);
                            contentLayout.setVisibility(View.GONE);
                            Intent myIntent = new Intent(RegistrationActivity.this, OtpVerificationActivity.class);
                            myIntent.putExtra("phonenumber", phoneNumber);
                            myIntent.putExtra("country", country);
                            myIntent.putExtra("countrycode", countryCode);
                            startActivity(myIntent);
                            overridePendingTransition(R.anim.fadein, R.anim.fadeout);
                            // Finishing here means back from OtpVerificationActivity does not
                            // return to this form.
                            finish();
                        } else {
                            loadingScreen.setVisibility(View.GONE);
                            contentLayout.setVisibility(View.VISIBLE);
                            MessageBanner.create(RegistrationActivity.this).setType(MessageBanner.Type.WARNING).setText(R.string.dahasonra).show();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        loadingScreen.setVisibility(View.GONE);
                        contentLayout.setVisibility(View.VISIBLE);
                        MessageBanner.create(RegistrationActivity.this).setType(MessageBanner.Type.WARNING).setText(R.string.dahasonra).show();
                    }
                }
            };
            // Reached only after the retry policy below has run out, so the loading screen can
            // stay up for a long time first.
            Response.ErrorListener errorListener = new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    loadingScreen.setVisibility(View.GONE);
                    contentLayout.setVisibility(View.VISIBLE);
                    MessageBanner.create(RegistrationActivity.this).setType(MessageBanner.Type.WARNING).setText(R.string.dahasonra).show();
                }
            };
            // Volley calls getParams when it builds the form-encoded POST body, so the values are
            // read at send time and again on every retry.
            StringRequest singlereq = new StringRequest(Request.Method.POST, url, responseListener, errorListener) {
                @Override
                protected Map<String, String> getParams() {
                    Map<String, String> params = new HashMap<String, String>();
                    params.put("phone", phoneNumber);
                    params.put("country", country);
                    params.put("countrycode", countryCode);
                    return params;
                }
            };

            // The first timeout is 60000 ms, with 3 retries and a backoff multiplier of 1.0. Each
            // retry adds timeout times multiplier to the current timeout, so attempts wait 60,
            // 120, 240 and 480 s. That totals 900 s before errorListener runs, and each attempt
            // resends the POST.
            singlereq.setRetryPolicy(new DefaultRetryPolicy(60000, 3, 1.0f));
            App.getInstance().addToRequestQueue(singlereq);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }

    @Override
    public void onBackPressed() {
        // Finishes with the same fade used for the forward transitions.
        finish();
        overridePendingTransition(R.anim.fadein, R.anim.fadeout);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_registration);
        phoneEditText = findViewById(R.id.edt_phone_number);
        phoneEditText.requestFocus();
        contentLayout = findViewById(R.id.content);
        loadingScreen = findViewById(R.id.loadingScreen);
        contentLayout.setVisibility(View.VISIBLE);
        loadingScreen.setVisibility(View.GONE);

        countryPicker = findViewById(R.id.country_picker);
        // Registering the field lets the picker read the typed number. getFullNumber,
        // getFormattedFullNumber and isValidFullNumber depend on it.
        countryPicker.registerCarrierNumberEditText(phoneEditText);
        // Typeface.createFromAsset throws if metroregular.ttf is missing from assets, which would
        // fail onCreate.
        Typeface myTypeface = Typeface.createFromAsset(getApplicationContext().getAssets(), "metroregular.ttf");
        countryPicker.setTypeFace(myTypeface);

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }


    @Override
    protected void onDestroy() {
        finish();
        super.onDestroy();
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The toolbar home button simply finishes this screen, without the fade used by
            // onBackPressed.
            case android.R.id.home:
                finish();
                return true;

        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Validation follows the picker's rules for the selected country. An invalid number only sets
     * a fixed Turkish error on the field and sends nothing.
     */
    public void onSendOTP(View view) {
        phoneNumber = countryPicker.getFormattedFullNumber();
        if (countryPicker.isValidFullNumber()) {
            hideKeyboard();
            // The form is hidden before sendOtp starts the request, so the user cannot resubmit
            // while it is pending.
            contentLayout.setVisibility(View.GONE);
            loadingScreen.setVisibility(View.VISIBLE);
            sendOtp();
        } else {
            phoneEditText.setError("Telefon numaranızı kontrol ediniz.");
        }
    }
}

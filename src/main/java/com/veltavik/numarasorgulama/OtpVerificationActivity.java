/*
 * Checks a one-time code the user types with the server and, when it passes, either signs the user
 * in or opens sign-up. onCreate reads the phone number, country and country code from the intent.
 * The button or the keyboard's Done action then puts the code in otpCode and calls verifyCode.
 * verifyCode hides the form behind a loading view and sends a first POST. Its reply stores phone
 * and refresh token in fields and in App, and for an existing account a second POST reads those
 * fields back as its parameters. Each reply and error path puts the form back on screen so the
 * user can try again.
 */
package com.veltavik.numarasorgulama;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.veltavik.numarasorgulama.app.App;
import com.veltavik.numarasorgulama.util.DataEncoder;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class OtpVerificationActivity extends androidx.appcompat.app.AppCompatActivity {

    private Button acceptButton;
    private EditText otpInput;
    /**
     * Set once in onCreate from the intent and sent as the phone parameter of the first request; a
     * missing extra leaves it null.
     */
    private String phoneNumber;
    private String countryCode;
    private String country;
    /**
     * otpCode is assigned by the submit handlers just before verifyCode runs. phone and
     * refreshToken are filled from the first reply and read by the second request's getParams,
     * which Volley calls when it builds the body, so they must be set before that request is
     * queued.
     */
    private String otpCode, phone, refreshToken;
    /**
     * These two views are toggled as a pair: loadingScreen visible and contentLayout gone while a
     * request is out, and the reverse otherwise.
     */
    private ConstraintLayout contentLayout;
    private RelativeLayout loadingScreen;
    private TextView registrationLink;


    /**
     * Hides the soft keyboard of whichever view has focus; with no focused view or no input
     * service it does nothing.
     */
    private void hideKeyboard() {
        View focus = getCurrentFocus();
        if (focus != null) {
            InputMethodManager im = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            if (im != null)
                im.hideSoftInputFromWindow(focus.getWindowToken(), 0);
        }
    }


    /**
     * Runs the two-step check. The second request is queued only from inside the first one's reply
     * handler, so the two never overlap.
     */
    private void verifyCode(String phoneNumber){


        // The form stays hidden for the whole exchange, so a second tap cannot send another
        // request until a reply or an error restores it.
        loadingScreen.setVisibility(View.VISIBLE);
        contentLayout.setVisibility(View.GONE);

        // The first of two chained requests checks the code. Only a reply with error false and a
        // refresh_token moves on. Any other reply, one missing a field, or a network error, shows
        // the same banner and brings the form back.
        com.veltavik.numarasorgulama.util.CustomRequest requestAcc = new com.veltavik.numarasorgulama.util.CustomRequest(Request.Method.POST, App.getInstance().getApiUrl() + "/api/new/method/update/app.verifysmscodev2.inc.php", null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {

                        try {

                            if(response.getBoolean("error")){

                                com.veltavik.numarasorgulama.messages.banner.MessageBanner.create(OtpVerificationActivity.this)
                                        .setType(com.veltavik.numarasorgulama.messages.banner.MessageBanner.Type.ERROR)
                                        .setText(App.getContext().getString(R.string.onaybasarilidegil))
                                        .show();
                                loadingScreen.setVisibility(View.GONE);
                                contentLayout.setVisibility(View.VISIBLE);

                            }else{

                                if (response.has("refresh_token")) {

                                    // Both values are saved in App before ifexist is read, so a
                                    // reply that lacks ifexist still leaves them stored while the
                                    // error banner shows.
                                    phone = response.getString("phone");
                                    App.getInstance().setPhone(phone);
                                    refreshToken = response.getString("refresh_token");
                                    App.getInstance().setRefreshToken(refreshToken);

                                    // When ifexist is true, a second request signs in with the
                                    // stored token. When it is false, SignupActivity opens on top
                                    // and this screen stays in the back stack.
                                    if (response.getBoolean("ifexist")) {

                                        // The payload is a one-element JSON array of the profile
                                        // values held in App, for example
                                        // [{"name":"A","photo":"p","email":"e"}]. JSONObject.put
                                        // drops a key whose value is null, so a missing value is
                                        // left out of the object rather than sent as null.
                                        final List<JSONObject> jsonObjectList = new ArrayList<>();
                                        JSONObject jsonObject = new JSONObject();
                                        try {
                                            jsonObject.put("name", App.getInstance().getName());
                                            jsonObject.put("photo", App.getInstance().getPhotoUrl());
                                            jsonObject.put("email", App.getInstance().getEmail());
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                        jsonObjectList.add(jsonObject);


                                        // toString on the list gives the bracketed array text,
                                        // which goes through DataEncoder before it is sent as
                                        // GoogleMapsData.
                                        String mapsData = DataEncoder.encode(jsonObjectList.toString());

                                        com.veltavik.numarasorgulama.util.CustomRequest request = new com.veltavik.numarasorgulama.util.CustomRequest(Request.Method.POST, App.getInstance().getApiUrl() + "/api/new/method/update/account.signInV6.inc.php", null,
                                                new Response.Listener<JSONObject>() {
                                                    @Override
                                                    public void onResponse(JSONObject response) {
                                                        // The form is restored before the result is checked,
                                                        // so both the dialog and the start of AppActivity
                                                        // happen over the visible form.
                                                        loadingScreen.setVisibility(View.GONE);
                                                        contentLayout.setVisibility(View.VISIBLE);
                                                        // Only a true result from authorize together with a
                                                        // getState() of 0 opens AppActivity. Any other
                                                        // state, or a false result, shows the same
                                                        // non-cancelable dialog.
                                                        if (App.getInstance().authorize(response)) {
                                                            if (App.getInstance().getState() == 0) {
                                                                Intent intent = new Intent(getApplicationContext(), AppActivity.class);
                                                                // NEW_TASK together with CLEAR_TASK discards every
                                                                // activity in the task, so Back from AppActivity
                                                                // cannot return to the sign-in screens.
                                                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                                                startActivity(intent);
                                                                finish();
                                                            } else {
                                                                androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(OtpVerificationActivity.this);
                                                                androidx.appcompat.app.AlertDialog dialog = builder.create();
                                                                dialog.setTitle(App.getContext().getString(R.string.bilgilendirme));
                                                                dialog.setMessage(App.getContext().getString(R.string.hesabinizdondurulmustur));
                                                                // Back and outside taps cannot close it; the dialog
                                                                // goes away only through its single button.
                                                                dialog.setCancelable(false);
                                                                dialog.setButton(DialogInterface.BUTTON_POSITIVE, App.getContext().getString(R.string.iletisimegec),
                                                                        new DialogInterface.OnClickListener() {
                                                                            @Override
                                                                            public void onClick(DialogInterface dialog, int which) {

                                                                                // resolveActivity returns null when no app handles
                                                                                // mailto. In that case a long toast gives the
                                                                                // address as plain text instead.
                                                                                Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts(
                                                                                        "mailto", "support@mail.example", null));
                                                                                if (intent.resolveActivity(getPackageManager()) != null) {
                                                                                    startActivity(Intent.createChooser(intent, App.getContext().getString(R.string.iletisimegec)));
                                                                                } else {
                                                                                    Toast.makeText(OtpVerificationActivity.this, "support@mail.example adresine mail atabilirsiniz.", Toast.LENGTH_LONG).show();
                                                                                }
                                                                            }
                                                                        });
                                                                // The reply can arrive after the user has left this
                                                                // screen. Showing a dialog on a finished or
                                                                // destroyed activity throws BadTokenException, so
                                                                // the dialog is skipped then.
                                                                if (!isFinishing() && !isDestroyed()) dialog.show();
                                                            }
                                                        } else {
                                                            androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(OtpVerificationActivity.this);
                                                            androidx.appcompat.app.AlertDialog dialog = builder.create();
                                                            dialog.setTitle(App.getContext().getString(R.string.bilgilendirme));
                                                            dialog.setMessage(App.getContext().getString(R.string.hesabinizdondurulmustur));
                                                            dialog.setCancelable(false);
                                                            dialog.setButton(DialogInterface.BUTTON_POSITIVE, App.getContext().getString(R.string.iletisimegec),
                                                                    new DialogInterface.OnClickListener() {
                                                                        @Override
                                                                        public void onClick(DialogInterface dialog, int which) {
                                                                            Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts(
                                                                                    "mailto", "support@mail.example", null));
                                                                            if (intent.resolveActivity(getPackageManager()) != null) {
                                                                                startActivity(Intent.createChooser(intent, App.getContext().getString(R.string.iletisimegec)));
                                                                            } else {
                                                                                Toast.makeText(OtpVerificationActivity.this, "support@mail.example adresine mail atabilirsiniz.", Toast.LENGTH_LONG).show();
                                                                            }
                                                                        }
                                                                    });
                                                            if (!isFinishing() && !isDestroyed()) dialog.show();

                                                        }


                                                    }
                                                }, new Response.ErrorListener() {
                                            @Override
                                            public void onErrorResponse(VolleyError error) {
                                                // A failed sign-in request only restores the form;
                                                // unlike the first request's error path, it shows no
                                                // banner.
                                                loadingScreen.setVisibility(View.GONE);
                                                contentLayout.setVisibility(View.VISIBLE);
                                            }
                                        }) {
                                            @Override
                                            protected Map<String, String> getParams() {

                                                Map<String, String> params = new HashMap<>();
                                                params.put("GoogleMapsData", mapsData);
                                                params.put("clientId", "6");
                                                params.put("phone", phone);
                                                params.put("refresh_token", refreshToken);
                                                return params;
                                            }
                                        };
                                        // With multiplier 1.0, Volley doubles the timeout on the
                                        // single retry: 90 s, then 180 s. That is about 4.5
                                        // minutes in all before the error listener runs.
                                        request.setRetryPolicy(new DefaultRetryPolicy(90000,
                                                1, 1.0f));

                                        App.getInstance().addToRequestQueue(request);

                                    } else {

                                        loadingScreen.setVisibility(View.GONE);
                                        contentLayout.setVisibility(View.VISIBLE);
                                        Intent intent = new Intent(OtpVerificationActivity.this, SignupActivity.class);
                                        // Starts SignupActivity with no extras; the phone and
                                        // token it may need were just stored in App.
                                        startActivity(intent);
                                        overridePendingTransition(R.anim.fadein, R.anim.fadeout);
                                    }

                                } else {

                                    com.veltavik.numarasorgulama.messages.banner.MessageBanner.create(OtpVerificationActivity.this)
                                            .setType(com.veltavik.numarasorgulama.messages.banner.MessageBanner.Type.ERROR)
                                            .setText(App.getContext().getString(R.string.onaybasarilidegil))
                                            .show();
                                    loadingScreen.setVisibility(View.GONE);
                                    contentLayout.setVisibility(View.VISIBLE);
                                }
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                            com.veltavik.numarasorgulama.messages.banner.MessageBanner.create(OtpVerificationActivity.this)
                                    .setType(com.veltavik.numarasorgulama.messages.banner.MessageBanner.Type.ERROR)
                                    .setText(App.getContext().getString(R.string.onaybasarilidegil))
                                    .show();
                            loadingScreen.setVisibility(View.GONE);
                            contentLayout.setVisibility(View.VISIBLE);
                        }


                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

                com.veltavik.numarasorgulama.messages.banner.MessageBanner.create(OtpVerificationActivity.this)
                        .setType(com.veltavik.numarasorgulama.messages.banner.MessageBanner.Type.ERROR)
                        .setText(App.getContext().getString(R.string.onaybasarilidegil))
                        .show();
                loadingScreen.setVisibility(View.GONE);
                contentLayout.setVisibility(View.VISIBLE);

            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("phone", phoneNumber);
                params.put("code", otpCode);
                params.put("country", country);
                params.put("countrycode", countryCode);
                return params;
            }
        };
        // The code check gets up to two tries: 60 s, then 120 s after backoff, so about 3 minutes
        // pass before the error listener runs.
        requestAcc.setRetryPolicy(new DefaultRetryPolicy(60000,
                1, 1.0f));

        App.getInstance().addToRequestQueue(requestAcc);

    }

    @Override
    public void onBackPressed() {

        // Replaces the default back animation with the same fade pair used when SignupActivity
        // opens. A request still in flight is not cancelled; its callbacks meet the isFinishing
        // check before any dialog is shown.
        finish();
        overridePendingTransition(R.anim.fadein, R.anim.fadeout);

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_otp_verification);

        contentLayout = findViewById(R.id.content);
        loadingScreen = findViewById(R.id.loadingScreen);
        // The form starts visible and the loading view hidden, whatever the layout file sets.
        contentLayout.setVisibility(View.VISIBLE);
        loadingScreen.setVisibility(View.GONE);
        otpInput = findViewById(R.id.edt_otp);
        acceptButton = findViewById(R.id.acceptandupload);
        registrationLink = findViewById(R.id.textView13);
        // Restarts the flow: RegistrationActivity replaces the whole task and this screen
        // finishes.
        registrationLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getApplicationContext(), RegistrationActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
                overridePendingTransition(R.anim.fadein, R.anim.fadeout);
                finish();
            }
        });

        // Read once and reused for every attempt made on this screen.
        phoneNumber = getIntent().getStringExtra("phonenumber");
        countryCode = getIntent().getStringExtra("countrycode");
        country = getIntent().getStringExtra("country");

        acceptButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Here the keyboard is hidden before the empty check. The Done handler hides it
                // only after the check, so an empty submit through Done leaves the keyboard up
                // along with the error.
                hideKeyboard();
                otpCode = otpInput.getText().toString();
                // Only an empty string is rejected; a code made of spaces passes and goes to the
                // server.
                if (TextUtils.isEmpty(otpCode)) {

                    otpInput.setError(App.getContext().getString(R.string.dogrulamakodugirin));
                } else {

                    // verifyCode sends otpCode from the field, so the field must be assigned
                    // before this call.
                    verifyCode(phoneNumber);
                }

            }
        });

        otpInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

                boolean handled = false;
                // Only the Done action is handled. Returning true for it stops the editor's
                // default handling, and other actions return false so the system deals with them.
                if (actionId == EditorInfo.IME_ACTION_DONE) {


                    otpCode = otpInput.getText().toString();
                    if (TextUtils.isEmpty(otpCode)) {

                        otpInput.setError(App.getContext().getString(R.string.dogrulamakodugirin));
                    } else {

                        hideKeyboard();
                        verifyCode(phoneNumber);
                    }
                    handled = true;
                }
                return handled;
            }
        });

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id) {

            // The action bar's Up button. It puts the form back on screen, then closes this screen
            // the same way Back does.
            case android.R.id.home:

                loadingScreen.setVisibility(View.GONE);
                contentLayout.setVisibility(View.VISIBLE);
                finish();
                overridePendingTransition(R.anim.fadein, R.anim.fadeout);
                return true;
            default:
                break;
        }

        return super.onOptionsItemSelected(item);
    }


}

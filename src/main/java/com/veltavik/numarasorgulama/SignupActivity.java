/*
 * Collects a name and an email for a new account and posts them, with the stored phone and refresh
 * token, to the sign-in endpoint. Only the name is required; the email is sent as typed, even when
 * it is empty. Both values are saved in App before the request is sent, so they stay stored even
 * if the request fails. A reply that App.authorize accepts with state 0 restarts the app at
 * AppActivity; any other reply, and any network error, shows an error banner and leaves this
 * screen open for another try.
 */
package com.veltavik.numarasorgulama;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.veltavik.numarasorgulama.app.App;
import com.veltavik.numarasorgulama.messages.banner.MessageBanner;
import com.veltavik.numarasorgulama.util.CustomRequest;
import com.veltavik.numarasorgulama.util.DataEncoder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * Opened after a verified code for a phone with no account. The name and email are stored in App
 * and sent in the same sign-in request as OtpVerificationActivity's, which creates the account.
 */
public class SignupActivity extends AppCompatActivity {

    private EditText nameInput;
    private EditText emailInput;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_signup);
        nameInput = findViewById(R.id.edt_name);
        emailInput = findViewById(R.id.edt_email);
        findViewById(R.id.signup).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                signUp();
            }
        });
    }

    private void signUp() {
        // The name is trimmed first, so a name of only spaces counts as empty and is rejected by
        // the check below.
        String name = nameInput.getText().toString().trim();
        if (TextUtils.isEmpty(name)) {
            nameInput.setError(getString(R.string.adinizigirin));
            return;
        }
        String email = emailInput.getText().toString().trim();
        App.getInstance().setName(name);
        App.getInstance().setEmail(email);

        // The profile travels as a one-element JSON array, encoded by DataEncoder, in the
        // GoogleMapsData field. The photo comes from the last stored account; when it is null,
        // JSONObject.put leaves the key out.
        JSONObject profile = new JSONObject();
        try {
            profile.put("name", name);
            profile.put("photo", App.getInstance().getPhotoUrl());
            profile.put("email", email);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Map<String, String> params = new HashMap<>();
        params.put("GoogleMapsData", DataEncoder.encode(new JSONArray().put(profile).toString()));
        params.put("clientId", "6");
        params.put("phone", App.getInstance().getPhone());
        params.put("refresh_token", App.getInstance().getRefreshToken());

        CustomRequest request = new CustomRequest(Request.Method.POST,
                App.getInstance().getApiUrl() + "/api/new/method/update/account.signInV6.inc.php", params,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        // Both tests are needed: authorize has already stored the account whenever
                        // "error" is false, but only state 0 continues to the main screen. A
                        // stored account with any other state still gets the error banner.
                        if (App.getInstance().authorize(response) && App.getInstance().getState() == 0) {
                            Intent intent = new Intent(getApplicationContext(), AppActivity.class);
                            // NEW_TASK together with CLEAR_TASK drops the verification and signup
                            // screens from the back stack, so Back on the main screen does not
                            // return here.
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            startActivity(intent);
                            finish();
                        } else {
                            MessageBanner.create(SignupActivity.this).setType(MessageBanner.Type.ERROR).setText(R.string.dahasonra).show();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                MessageBanner.create(SignupActivity.this).setType(MessageBanner.Type.ERROR).setText(R.string.dahasonra).show();
            }
        });
        // The request joins App's shared Volley queue; Volley calls one of the two listeners on
        // the main thread after this method has returned.
        App.getInstance().addToRequestQueue(request);
    }
}

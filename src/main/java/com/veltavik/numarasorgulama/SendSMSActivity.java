/*
 * Collects a phone number through a country code picker bound to the text field, confirms it in a
 * dialog, and posts it with the selected country to an SMS endpoint through the app's Volley
 * queue. onSendOTP validates the number and shows the confirmation, and its positive button shows
 * the progress dialog and calls sendVerificationSms. A response with a true "status" opens
 * OtpVerificationActivity with the number and country values as extras. A false status, an
 * unparsable reply or a network error shows a warning banner instead. Every response path
 * dismisses the progress dialog, which the user cannot cancel.
 */
package com.veltavik.numarasorgulama;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;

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

public class SendSMSActivity extends AppCompatActivity {

  /**
   * Reads the number typed in phoneEditText once onCreate has registered that field as its carrier
   * number field.
   */
  private CountryCodePicker countryPicker;
  private EditText phoneEditText;
  private ProgressDialog progressDialog;
  /**
   * Shared by onSendOTP, the request body and the OTP intent; its format depends on which method
   * wrote it last.
   */
  private String phoneNumber;

  public void sendVerificationSms() {
    // Replaces the formatted number written by onSendOTP with the picker's full number, which is
    // what the server and the next screen receive.
    phoneNumber = countryPicker.getFullNumber();

    // Maps the letters İ, Ş, Ü, Ğ and Ç in the selected name code to I, S, U, G and C; any other
    // character passes through unchanged.
    final String country =
        countryPicker
            .getSelectedCountryNameCode()
            .replace("İ", "I")
            .replace("Ş", "S")
            .replace("Ü", "U")
            .replace("Ğ", "G")
            .replace("Ç", "C");
    final String countryCode = countryPicker.getSelectedCountryCode();

    try {
      Request<String> stringRequest =
          new StringRequest(
              Request.Method.POST,
              App.getInstance().getApiUrl() + "/api/new/method/update/app.smsV2.inc.php",
              new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                  try {
                    JSONObject object = new JSONObject(response);
                    // A response without a boolean "status" ends in the JSONException catch, which
                    // dismisses the progress dialog and warns as a network error does.
                    if (object.getBoolean("status")) {
                      // The dialog is dismissed only if it is still showing, so the call is
                      // skipped when it has already closed.
                      if (progressDialog.isShowing()) {
                        progressDialog.dismiss();
                      }
                      MessageBanner.create(SendSMSActivity.this)
                          .setType(MessageBanner.Type.SUCCESS)
                          .setText(R.string.smsgonderildi)
                          .show();
                      // Passes the three values to OtpVerificationActivity under "phonenumber",
                      // "country" and "countrycode"; this activity is not finished, so back
                      // returns here.
                      Intent i = new Intent(SendSMSActivity.this, OtpVerificationActivity.class);
                      i.putExtra("phonenumber", phoneNumber);
                      i.putExtra("country", country);
                      i.putExtra("countrycode", countryCode);
                      startActivity(i);
                      overridePendingTransition(R.anim.fadein, R.anim.fadeout);
                    } else {
                      if (progressDialog.isShowing()) {
                        progressDialog.dismiss();
                      }

                      MessageBanner.create(SendSMSActivity.this)
                          .setType(MessageBanner.Type.WARNING)
                          .setText(R.string.dahasonra)
                          .show();
                    }
                  } catch (JSONException e) {
                    e.printStackTrace();
                    if (progressDialog.isShowing()) {
                      progressDialog.dismiss();
                    }
                    MessageBanner.create(SendSMSActivity.this).setType(MessageBanner.Type.WARNING).setText(R.string.dahasonra).show();
                  }
                }
              },
              new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                  if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                  }
                  MessageBanner.create(SendSMSActivity.this).setType(MessageBanner.Type.WARNING).setText(R.string.dahasonra).show();
                }
              }) {
            @Override
            protected Map<String, String> getParams() {
              // Runs when Volley builds the POST body, so it reads the phoneNumber field at that
              // moment, while country and countryCode are the locals captured when
              // sendVerificationSms ran.
              Map<String, String> params = new HashMap<>();
              params.put("phone", phoneNumber);
              params.put("country", country);
              params.put("countrycode", countryCode);
              return params;
            }
          };

      // Waits 60000 ms and retries up to 3 times; a multiplier of 1 doubles the timeout on each
      // retry, giving 60, 120, 240 and 480 seconds across the four attempts.
      stringRequest.setRetryPolicy(new DefaultRetryPolicy(60000, 3, 1f));
      App.getInstance().addToRequestQueue(stringRequest);

    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  @Override
  public void onBackPressed() {
    finish();
    overridePendingTransition(R.anim.fadein, R.anim.fadeout);
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_sendsms);

    phoneEditText = findViewById(R.id.edt_phone_number);
    phoneEditText.requestFocus();
    // Made non-cancelable so that only the response handlers close it.
    progressDialog = new ProgressDialog(this);
    progressDialog.setMessage(getString(R.string.msg_loading));
    progressDialog.setCancelable(false);

    countryPicker = findViewById(R.id.country_picker);
    // Binding the field lets getFullNumber, getFormattedFullNumber and isValidFullNumber read what
    // the user types, so this must run before onSendOTP can do anything.
    countryPicker.registerCarrierNumberEditText(phoneEditText);

    Typeface font = Typeface.createFromAsset(getApplicationContext().getAssets(), "metroregular.ttf");
    countryPicker.setTypeFace(font);
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {

    return super.onCreateOptionsMenu(menu);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    int id = item.getItemId();
    switch (id) {
      // The up button closes the screen without the fade transition that onBackPressed applies.
      case android.R.id.home:
        finish();
        return true;

      default:
        return super.onOptionsItemSelected(item);
    }
  }

  public void onSendOTP(View v) {
    // The formatted number only feeds the confirmation text; sendVerificationSms overwrites it
    // before sending.
    phoneNumber = countryPicker.getFormattedFullNumber();

    if (countryPicker.isValidFullNumber()) {
      AlertDialog.Builder builder = new AlertDialog.Builder(SendSMSActivity.this);
      builder.setTitle(R.string.telefononayi);
      // The dialog has only a positive button, so dismissing it with back is how the user
      // declines, and nothing is sent.
      builder.setCancelable(true);
      builder.setMessage(phoneNumber + getString(R.string.kodgonderecegiz));
      builder.setPositiveButton(
          R.string.evet,
          new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
              // The guard keeps a second tap from calling show on a dialog that is already
              // visible.
              if (!progressDialog.isShowing()) {
                progressDialog.show();
              }
              sendVerificationSms();
            }
          });
      builder.show();

    } else {
      // An invalid number never reaches the dialog; the error appears on the text field instead.
      phoneEditText.setError(getString(R.string.telefonkontrolediniz));
    }
  }
}

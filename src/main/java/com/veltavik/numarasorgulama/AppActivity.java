package com.veltavik.numarasorgulama;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.veltavik.numarasorgulama.app.App;
import com.veltavik.numarasorgulama.callblocker.NewSpam;

/**
 * Launcher. Until App has recorded the granted permissions it hands over to the consent screen;
 * after that it is the main screen with the entries to sign-in, country, spam and Pro.
 */
public class AppActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (!App.getInstance().isPermissionsGranted()) {
            startActivity(new Intent(this, Policy.class));
            finish();
            return;
        }
        setContentView(R.layout.activity_app);
        openOnClick(R.id.signin, SendSMSActivity.class);
        openOnClick(R.id.country, CountryChange.class);
        openOnClick(R.id.spam, NewSpam.class);
        openOnClick(R.id.pro, ProTanitim.class);
    }

    private void openOnClick(int buttonId, final Class<?> screen) {
        findViewById(buttonId).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(AppActivity.this, screen));
                overridePendingTransition(R.anim.fadein, R.anim.fadeout);
            }
        });
    }
}

/*
 * Shows an introduction screen with one shop button, which opens InAppPurchaseActivity with a fade
 * and finishes this screen.
 */
package com.veltavik.numarasorgulama;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;

public class ProTanitim extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pro_tanitim);
        Button shopButton = findViewById(R.id.shop);
        shopButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent shopActivity = new Intent(getApplicationContext(), InAppPurchaseActivity.class);
                startActivity(shopActivity);
                overridePendingTransition(R.anim.fadein, R.anim.fadeout);
                // Finishing after startActivity removes this screen, so back from the shop does
                // not return to it.
                finish();
            }
        });

    }
}

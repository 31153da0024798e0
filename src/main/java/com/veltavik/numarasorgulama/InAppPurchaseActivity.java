/*
 * Shows the Pro offer and, on a tap of the buy button, calls PlayBilling.purchase with the PRO
 * product from the click handler. It then shows one of two status strings, chosen by the boolean
 * that call returns.
 */
package com.veltavik.numarasorgulama;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import billing.PlayBilling;

/** The Pro offer. Buying asks Play billing; the screen says whether the purchase went through. */
public class InAppPurchaseActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_in_app_purchase);
        final TextView status = findViewById(R.id.purchase_status);
        findViewById(R.id.buy).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The result is used as soon as purchase returns: true shows the success text and
                // false the failure text, and the status line is overwritten on each tap.
                boolean paid = PlayBilling.purchase(InAppPurchaseActivity.this, PlayBilling.PRO);
                status.setText(paid ? R.string.satinalma_basarili : R.string.satinalma_olmadi);
            }
        });
    }
}

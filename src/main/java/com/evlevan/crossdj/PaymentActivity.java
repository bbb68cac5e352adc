/*
 * Shows a purchase dialog, runs a single PayPal sale through the PayPal SDK and, when a payment is
 * confirmed, marks the app as ad-free. onCreate starts PayPalService with the shared static
 * configuration and shows a cancellable dialog whose buy button opens the SDK's payment activity.
 * onDestroy stops that service again. The SDK reports back through onActivityResult, which
 * dismisses the dialog and reuses the layout's message text and button to show the outcome. On
 * success it stores the ad-free flag through PrefManager.
 */
package com.evlevan.crossdj;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.paypal.android.sdk.payments.PayPalConfiguration;
import com.paypal.android.sdk.payments.PayPalPayment;
import com.paypal.android.sdk.payments.PayPalService;
import com.paypal.android.sdk.payments.PaymentConfirmation;

import java.math.BigDecimal;

import org.json.JSONException;
import org.json.JSONObject;

public class PaymentActivity extends Activity {
    /**
     * One configuration object is shared by all instances and is passed both to the service and to
     * every payment intent.
     */
    private static PayPalConfiguration config = new PayPalConfiguration().environment("live").clientId("YOUR_PAYPAL_CLIENT_ID");
    private TextView btn_noads;
    private TextView payment_successful;
    private TextView comfirmation_msg;
    private AlertDialog dialog;
   private PrefManager prefManager;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(com.sdappstudio.rekordboxdj.R.layout.resultat_payment);
        prefManager = new PrefManager(this);

        // The service is started here and stopped in onDestroy, so it runs for the lifetime of
        // this activity.
        Intent intent = new Intent(PaymentActivity.this, PayPalService.class).putExtra(PayPalService.EXTRA_PAYPAL_CONFIGURATION, config);
        startService(intent);

        comfirmation_msg = (TextView) findViewById(com.sdappstudio.rekordboxdj.R.id.confirm_msg);

        btn_noads = (TextView) findViewById(com.sdappstudio.rekordboxdj.R.id.btn_app_no_ads);
        payment_successful = (TextView) findViewById(com.sdappstudio.rekordboxdj.R.id.payment_successful);

        // The dialog layout is inflated without a parent because AlertDialog.Builder.setView
        // attaches it itself.
        View dialogView = getLayoutInflater().inflate(com.sdappstudio.rekordboxdj.R.layout.payement_dialog, null);
        TextView btnPurchase = (TextView) dialogView.findViewById(com.sdappstudio.rekordboxdj.R.id.Buy_btn);

        btnPurchase.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                gotoPayement();
            }
        });

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(dialogView);
        // Backing out of the dialog before paying closes the whole screen, so the user is never
        // left on the bare result layout.
        builder.setCancelable(true);
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                finish();
            }
        });

        dialog = builder.create();
        dialog.show();
    }

    @Override
    protected void onDestroy() {
        stopService(new Intent(PaymentActivity.this, PayPalService.class));
        super.onDestroy();
    }

    private void gotoPayement() {
        // A fixed 1.36 USD payment with the "sale" intent, meaning an immediate capture rather
        // than an authorization.
        PayPalPayment payment = new PayPalPayment(new BigDecimal("1.36"), "USD", "Ad Free Version Purchase", "sale");
        Intent intent = new Intent(PaymentActivity.this, com.paypal.android.sdk.payments.PaymentActivity.class);
        intent.putExtra(PayPalService.EXTRA_PAYPAL_CONFIGURATION, config);
        intent.putExtra(com.paypal.android.sdk.payments.PaymentActivity.EXTRA_PAYMENT, payment);
        // The result comes back to onActivityResult; that method handles any request code, not
        // only 0.
        startActivityForResult(intent, 0);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK) {
            // Only RESULT_OK carries a confirmation; if it is absent, nothing on screen changes
            // and the dialog stays open.
            PaymentConfirmation paymentConfirmation = data.getParcelableExtra(com.paypal.android.sdk.payments.PaymentActivity.EXTRA_RESULT_CONFIRMATION);
            if (paymentConfirmation != null) {
                try {
                    Log.i("paymentExample", paymentConfirmation.toJSONObject().toString(4));
                    if (paymentConfirmation != null) {
                        try {
                            // The confirmation's JSON holds a nested "response" object, and the
                            // transaction id is read from that object's "id" field.
                            JSONObject jsonResultObj = new JSONObject(paymentConfirmation.toJSONObject().toString(4));
                            JSONObject jsonResponse = new JSONObject(jsonResultObj.getString("response"));
                            String paymentID = jsonResponse.getString("id");
                            // The dialog is dismissed only after the id has been read, so a JSON
                            // error leaves it showing.
                            dialog.dismiss();
                            comfirmation_msg.setText("Transction Id:-" + paymentID);
                            // The flag is written before the button is shown, so the purchase is
                            // kept even if the user leaves without tapping it.
                            prefManager.setAdFreeVersion(true);
                            btn_noads.setVisibility(View.VISIBLE);
                            payment_successful.setVisibility(View.VISIBLE);
                            btn_noads.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {

                                    prefManager.setAdFreeVersion(true);
                                    finish();
                                }
                            });

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }


                } catch (JSONException e) {
                    // Catches a JSONException thrown while pretty-printing the confirmation for
                    // the log, before any state is changed.
                    Log.e("paymentExample", "an extremely unlikely failure occurred: ", e);
                }
            }
        } else if (resultCode == Activity.RESULT_CANCELED) {
            // A user cancel also ends up here. The same button is relabelled "Cancel" and only
            // closes the screen, and the ad-free flag is left unchanged.
            Log.i("paymentExample", "The user canceled.");
            dialog.dismiss();
            comfirmation_msg.setText("An invalid Payment or The user canceled.");
            btn_noads.setVisibility(View.VISIBLE);
            btn_noads.setText("Cancel");
            btn_noads.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    finish();
                }
            });

        } else if (resultCode == com.paypal.android.sdk.payments.PaymentActivity.RESULT_EXTRAS_INVALID) {
            // Returned by the SDK when the payment or configuration extras are rejected; it is
            // handled the same way as a cancel.
            Log.i("paymentExample", "An invalid Payment or PayPalConfiguration was submitted. Please see the docs.");
            dialog.dismiss();
            comfirmation_msg.setText("An invalid Payment or PayPalConfiguration was submitted. Please see the docs.");
            btn_noads.setVisibility(View.VISIBLE);
            btn_noads.setText("Cancel");
            btn_noads.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    finish();
                }
            });
        }
    }
}

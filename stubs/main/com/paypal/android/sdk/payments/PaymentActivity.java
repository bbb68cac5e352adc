// Stand-in for the PayPal SDK's payment screen (com.paypal.android.sdk.payments.PaymentActivity,
// not the app's com.evlevan.crossdj.PaymentActivity), which no registry serves. No server: it
// finishes at once with RESULT_EXTRAS_INVALID when the payment or configuration extra is missing,
// else "cancelled", unless a test has called approveNextPayment(id): then that one payment
// completes with RESULT_OK and a PaymentConfirmation carrying the id.
package com.paypal.android.sdk.payments;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class PaymentActivity extends Activity {
    public static final String EXTRA_PAYMENT = "com.paypal.android.sdk.payments.PaymentActivity.EXTRA_PAYMENT";
    public static final String EXTRA_RESULT_CONFIRMATION = "com.paypal.android.sdk.paymentConfirmation";
    public static final int RESULT_EXTRAS_INVALID = 2;

    private static String approvedPaymentId = null;

    /** For tests only: the next payment is paid, under this payment id. */
    public static synchronized void approveNextPayment(String paymentId) {
        approvedPaymentId = paymentId;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        if (intent.getParcelableExtra(EXTRA_PAYMENT) == null
                || intent.getParcelableExtra(PayPalService.EXTRA_PAYPAL_CONFIGURATION) == null) {
            setResult(RESULT_EXTRAS_INVALID);
        } else {
            String paymentId;
            synchronized (PaymentActivity.class) {
                paymentId = approvedPaymentId;
                approvedPaymentId = null;
            }
            if (paymentId != null) {
                setResult(RESULT_OK, new Intent().putExtra(EXTRA_RESULT_CONFIRMATION, new PaymentConfirmation(paymentId)));
            } else {
                setResult(RESULT_CANCELED);
            }
        }
        finish();
    }
}

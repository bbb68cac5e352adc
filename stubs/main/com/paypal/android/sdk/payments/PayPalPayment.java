// Stand-in for the PayPal SDK (com.paypal.android.sdk.payments), which no registry serves: the
// payment the app asks the payment screen for.
package com.paypal.android.sdk.payments;

import android.os.Parcel;
import android.os.Parcelable;

import java.math.BigDecimal;

/**
 * Holds just amount, currency, description and intent, while the SDK's payment also takes items,
 * invoice number, custom data and shipping options.
 */
public class PayPalPayment implements Parcelable {
    private final BigDecimal amount;
    private final String currencyCode;
    private final String shortDescription;
    private final String paymentIntent;

    public PayPalPayment(BigDecimal amount, String currencyCode, String shortDescription, String paymentIntent) {
        this.amount = amount;
        this.currencyCode = currencyCode;
        this.shortDescription = shortDescription;
        this.paymentIntent = paymentIntent;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(amount.toPlainString());
        dest.writeString(currencyCode);
        dest.writeString(shortDescription);
        dest.writeString(paymentIntent);
    }

    public static final Creator<PayPalPayment> CREATOR = new Creator<PayPalPayment>() {
        @Override
        public PayPalPayment createFromParcel(Parcel in) {
            return new PayPalPayment(new BigDecimal(in.readString()), in.readString(), in.readString(), in.readString());
        }

        @Override
        public PayPalPayment[] newArray(int size) {
            return new PayPalPayment[size];
        }
    };
}

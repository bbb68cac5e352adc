// Stand-in for the PayPal SDK (com.paypal.android.sdk.payments), which no registry serves: the
// configuration the app hands to the service and the payment screen.
package com.paypal.android.sdk.payments;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Keeps only the environment and client id, while the SDK's configuration also takes merchant and
 * payment options.
 */
public class PayPalConfiguration implements Parcelable {
    private String environment;
    private String clientId;

    public PayPalConfiguration() {
    }

    public PayPalConfiguration environment(String environment) {
        this.environment = environment;
        return this;
    }

    public PayPalConfiguration clientId(String clientId) {
        this.clientId = clientId;
        return this;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(environment);
        dest.writeString(clientId);
    }

    public static final Creator<PayPalConfiguration> CREATOR = new Creator<PayPalConfiguration>() {
        @Override
        public PayPalConfiguration createFromParcel(Parcel in) {
            return new PayPalConfiguration().environment(in.readString()).clientId(in.readString());
        }

        @Override
        public PayPalConfiguration[] newArray(int size) {
            return new PayPalConfiguration[size];
        }
    };
}

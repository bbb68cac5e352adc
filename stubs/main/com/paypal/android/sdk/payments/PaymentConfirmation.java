// Stand-in for the PayPal SDK (com.paypal.android.sdk.payments), which no registry serves: the
// proof of a completed payment, {"response": {"id": ..., "state": "approved"}} as JSON.
package com.paypal.android.sdk.payments;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * toJSONObject gives just the id and a fixed "approved" state, while the SDK's confirmation JSON
 * also holds client, response_type and create_time entries.
 */
public class PaymentConfirmation implements Parcelable {
    private final String paymentId;

    PaymentConfirmation(String paymentId) {
        this.paymentId = paymentId;
    }

    public JSONObject toJSONObject() {
        try {
            JSONObject response = new JSONObject();
            response.put("id", paymentId);
            response.put("state", "approved");
            JSONObject confirmation = new JSONObject();
            confirmation.put("response", response);
            return confirmation;
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(paymentId);
    }

    public static final Creator<PaymentConfirmation> CREATOR = new Creator<PaymentConfirmation>() {
        @Override
        public PaymentConfirmation createFromParcel(Parcel in) {
            return new PaymentConfirmation(in.readString());
        }

        @Override
        public PaymentConfirmation[] newArray(int size) {
            return new PaymentConfirmation[size];
        }
    };
}

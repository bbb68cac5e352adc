// Stand-in for the Google ad-consent SDK (com.google.ads.consent), which no registry serves.
// No network: it answers as the consent server does for a user outside the EEA, and keeps the
// status the app records in the app's preferences, as the SDK does.
package com.google.ads.consent;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

public class ConsentInformation {

    private static final String PREFS = "consent_stand_in";
    private static final String KEY_STATUS = "consent_status";
    private static ConsentInformation instance;

    private final SharedPreferences prefs;

    private ConsentInformation(Context context) {
        prefs = context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public static synchronized ConsentInformation getInstance(Context context) {
        if (instance == null) {
            instance = new ConsentInformation(context);
        }
        return instance;
    }

    /** Answers later on the main thread, as the SDK does once its request comes back. */
    public void requestConsentInfoUpdate(String[] publisherIds, final ConsentInfoUpdateListener listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onConsentInfoUpdated(getConsentStatus());
            }
        });
    }

    /** The user is taken to be outside the EEA. */
    public boolean isRequestLocationInEeaOrUnknown() {
        return false;
    }

    public void setConsentStatus(ConsentStatus status) {
        prefs.edit().putString(KEY_STATUS, status.name()).apply();
    }

    private ConsentStatus getConsentStatus() {
        return ConsentStatus.valueOf(prefs.getString(KEY_STATUS, ConsentStatus.UNKNOWN.name()));
    }
}

/*
 * Shows the splash layout, settles the ad consent choice, then opens SplashScreenActivity after a
 * delay. When online it asks the consent library for the stored status: outside the EEA, or with a
 * known status, it records in PrefManager whether ads are personalised and continues. An unknown
 * status inside the EEA shows a dialog whose three options set the status and continue. Offline or
 * on a failed request it continues with the default preference, and the activity finishes itself
 * when restarted.
 */
package com.evlevan.crossdj;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.util.Base64;
import android.view.View;
import android.widget.TextView;

import com.google.ads.consent.ConsentInfoUpdateListener;
import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;

public class SplashActivity extends Activity {

    private PrefManager prefManager;
    private AlertDialog dialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.splash_screen);


        //init shared preferences
        prefManager = new PrefManager(getApplicationContext());
        // Personalised is the default, written before any consent check so the offline and failure
        // paths keep it.
        prefManager.setNonPersonalize(false);


        if (isOnline()) {
            ConsentInformation consentInformation = ConsentInformation.getInstance(getApplicationContext());
            // The consent request takes a list of publisher ids; this one holds a single id stored
            // Base64 encoded.
            String[] publisherIds = {new String(Base64.decode("cHViLTgxMzM2NTI2MTc2NDQyODA=", Base64.DEFAULT))};
            consentInformation.requestConsentInfoUpdate(publisherIds, new ConsentInfoUpdateListener() {
                @Override
                public void onConsentInfoUpdated(ConsentStatus consentStatus) {
                    ConsentInformation consentInformation = ConsentInformation.getInstance(getApplicationContext());
                    // Consent is only asked for when the location is in the EEA or unknown;
                    // elsewhere personalised ads are recorded directly.
                    if (consentInformation.isRequestLocationInEeaOrUnknown()) {
                        if (consentStatus == ConsentStatus.UNKNOWN) {
                            // No choice has been stored yet, so the form is shown and its buttons
                            // decide how to continue.
                            dialog.show();
                        } else if (consentStatus == ConsentStatus.PERSONALIZED) {
                            ConsentInformation.getInstance(getApplicationContext()).setConsentStatus(ConsentStatus.PERSONALIZED);
                            loadAdsPersonalize();
                            startMain();
                        } else if (consentStatus == ConsentStatus.NON_PERSONALIZED) {
                            ConsentInformation.getInstance(getApplicationContext()).setConsentStatus(ConsentStatus.NON_PERSONALIZED);
                            loadAdsNonPersonalize();
                            startMain();
                        }
                    } else {
                        loadAdsPersonalize();
                        startMain();
                    }
                }

                @Override
                public void onFailedToUpdateConsentInfo(String errorDescription) {
                    // A failed consent request still moves on, keeping the personalised default
                    // written in onCreate.
                    startMain();
                }
            });

            // The consent form is inflated once and used as the custom view of the dialog built
            // below.
            View consentForm = getLayoutInflater().inflate(com.sdappstudio.rekordboxdj.R.layout.consent_form, null);
            TextView readMore = (TextView) consentForm.findViewById(com.sdappstudio.rekordboxdj.R.id.read_more);
            TextView personalisedAds = (TextView) consentForm.findViewById(com.sdappstudio.rekordboxdj.R.id.personalised_ads);
            TextView noPersonalisedAds = (TextView) consentForm.findViewById(com.sdappstudio.rekordboxdj.R.id.no_personalised_ads);
            TextView adFree = (TextView) consentForm.findViewById(com.sdappstudio.rekordboxdj.R.id.adfree);

            personalisedAds.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ConsentInformation consentInformation = ConsentInformation.getInstance(getApplicationContext());
                    consentInformation.setConsentStatus(ConsentStatus.PERSONALIZED);
                    loadAdsPersonalize();
                    dialog.dismiss();
                    startMain();
                }
            });

            noPersonalisedAds.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ConsentInformation consentInformation = ConsentInformation.getInstance(getApplicationContext());
                    consentInformation.setConsentStatus(ConsentStatus.NON_PERSONALIZED);
                    loadAdsNonPersonalize();
                    dialog.dismiss();
                    startMain();
                }
            });

            // The ad-free option records the same personalised status as the first option before
            // continuing.
            adFree.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ConsentInformation consentInformation = ConsentInformation.getInstance(getApplicationContext());
                    consentInformation.setConsentStatus(ConsentStatus.PERSONALIZED);
                    loadAdsPersonalize();
                    dialog.dismiss();
                    startMain();
                }
            });

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setView(consentForm);
            // Not cancelable, so back cannot close the form without a choice that leads to
            // startMain.
            builder.setCancelable(false);

            dialog = builder.create();

        } else {
            startMain();
        }

    }

    @Override
    public void onRestart() {
        super.onRestart();
        // Coming back to this stopped activity, for example by pressing back on the next screen,
        // closes it instead of showing the splash again.
        finish();
    }

    private void startMain() {

        // The Handler is created on the UI thread, so the runnable runs there after 2000 ms and
        // the splash stays visible for two seconds.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {

                // This method will be executed once the timer is over
                // Start your app main activity
                Intent i = new Intent(getApplicationContext(), SplashScreenActivity.class);
                startActivity(i);
            }
        }, 2000);

    }

    private void loadAdsNonPersonalize() {
        // Only the PrefManager flag records the choice here; nothing is loaded.
        prefManager.setNonPersonalize(true);

    }

    private void loadAdsPersonalize() {
        prefManager.setNonPersonalize(false);

    }

    private boolean isOnline() {
        ConnectivityManager cm = (ConnectivityManager)
                getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        // A null active network counts as offline, so the consent steps are skipped.
        return netInfo != null && netInfo.isConnectedOrConnecting();
    }
}

// Stand-in for the Google ad-consent SDK (com.google.ads.consent), which no registry serves:
// the callback of ConsentInformation.requestConsentInfoUpdate.
package com.google.ads.consent;

public interface ConsentInfoUpdateListener {
    void onConsentInfoUpdated(ConsentStatus consentStatus);

    void onFailedToUpdateConsentInfo(String errorDescription);
}

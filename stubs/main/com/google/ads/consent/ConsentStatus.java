// Stand-in for the Google ad-consent SDK (com.google.ads.consent), which no registry serves:
// the consent states SplashActivity reads and records.
package com.google.ads.consent;

public enum ConsentStatus {
    UNKNOWN,
    NON_PERSONALIZED,
    PERSONALIZED
}

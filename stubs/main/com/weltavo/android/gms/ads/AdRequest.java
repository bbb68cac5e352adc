// Stand-in for the ads SDK's AdRequest (renamed package com.weltavo.android.gms.ads), which no
// registry serves: the request the adapters build for their native ads. It is sent nowhere, so
// it keeps nothing (not even the test device ids).
package com.weltavo.android.gms.ads;

public class AdRequest {

    /** The answer every load gets here: no ad to show. */
    public static final int ERROR_CODE_NO_FILL = 3;

    private AdRequest() {
    }

    public static class Builder {
        public Builder addTestDevice(String deviceId) {
            return this;
        }

        public AdRequest build() {
            return new AdRequest();
        }
    }
}

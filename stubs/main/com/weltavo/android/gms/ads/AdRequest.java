// Stand-in for the ads SDK's AdRequest (renamed package com.weltavo.android.gms.ads), which no
// registry serves: the request the adapters build for their native ads. It carries the test
// device ids and is sent nowhere.
package com.weltavo.android.gms.ads;

import java.util.ArrayList;
import java.util.List;

public class AdRequest {

    /** The answer every load gets here: no ad to show. */
    public static final int ERROR_CODE_NO_FILL = 3;

    private final List<String> testDevices;

    private AdRequest(List<String> testDevices) {
        this.testDevices = testDevices;
    }

    public static class Builder {
        private final List<String> testDevices = new ArrayList<>();

        public Builder addTestDevice(String deviceId) {
            testDevices.add(deviceId);
            return this;
        }

        public AdRequest build() {
            return new AdRequest(new ArrayList<>(testDevices));
        }
    }
}

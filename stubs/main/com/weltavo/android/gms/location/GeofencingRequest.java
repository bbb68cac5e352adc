// Stand-in for com.weltavo.android.gms.location.GeofencingRequest, the geofences to add and their
// initial trigger (internal/zzaro builds one); nothing reads them here, so it keeps none.
package com.weltavo.android.gms.location;

import java.util.List;

public class GeofencingRequest {
    private GeofencingRequest() {
    }

    public static class Builder {
        public Builder addGeofences(List<Geofence> geofences) {
            return this;
        }

        public Builder setInitialTrigger(int initialTrigger) {
            return this;
        }

        public GeofencingRequest build() {
            return new GeofencingRequest();
        }
    }
}

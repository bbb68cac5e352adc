// Stand-in for com.weltavo.android.gms.location.GeofencingRequest, the geofences to add and their
// initial trigger (internal/zzaro builds one).
package com.weltavo.android.gms.location;

import java.util.ArrayList;
import java.util.List;

public class GeofencingRequest {
    private final List<Geofence> geofences;
    private final int initialTrigger;

    private GeofencingRequest(List<Geofence> geofences, int initialTrigger) {
        this.geofences = geofences;
        this.initialTrigger = initialTrigger;
    }

    public static class Builder {
        private final List<Geofence> geofences = new ArrayList<Geofence>();
        private int initialTrigger;

        public Builder addGeofences(List<Geofence> geofences) {
            this.geofences.addAll(geofences);
            return this;
        }

        public Builder setInitialTrigger(int initialTrigger) {
            this.initialTrigger = initialTrigger;
            return this;
        }

        public GeofencingRequest build() {
            return new GeofencingRequest(new ArrayList<Geofence>(geofences), initialTrigger);
        }
    }
}

// Stand-in for Google Play services location: what SettingsClient checks. Every request needs
// the same thing here, the GPS provider, so the requests themselves are not kept.
package com.google.android.gms.location;

public class LocationSettingsRequest {
    private LocationSettingsRequest() {
    }

    public static class Builder {
        public Builder addLocationRequest(LocationRequest request) {
            return this;
        }

        public LocationSettingsRequest build() {
            return new LocationSettingsRequest();
        }
    }
}

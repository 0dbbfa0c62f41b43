// Stand-in for Google Play services location: the request the fused client reads. Only the
// interval reaches android.location.LocationManager; its GPS provider serves every priority.
package com.google.android.gms.location;

public class LocationRequest {
    public static final int PRIORITY_HIGH_ACCURACY = 100;

    private long interval;

    public void setInterval(long millis) {
        interval = millis;
    }

    /** LocationManager has no fastest interval: updates come at the interval alone. */
    public void setFastestInterval(long millis) {
    }

    /** The GPS provider serves every priority. */
    public void setPriority(int priority) {
    }

    long getInterval() {
        return interval;
    }
}

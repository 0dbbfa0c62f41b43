// Stand-in for Google Play services location: checks android.location.LocationManager instead
// of the Play services app. With the GPS provider on, the check succeeds; with it off, it fails
// with RESOLUTION_REQUIRED and a resolution that opens the system's location settings; with no
// GPS provider at all, it fails with SETTINGS_CHANGE_UNAVAILABLE.
package com.google.android.gms.location;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.provider.Settings;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class SettingsClient {
    private final Context context;

    SettingsClient(Context context) {
        this.context = context;
    }

    public Task<LocationSettingsResponse> checkLocationSettings(LocationSettingsRequest request) {
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (!manager.getAllProviders().contains(LocationManager.GPS_PROVIDER)) {
            return Tasks.forException(new ApiException(new Status(
                    LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE, "No GPS provider")));
        }
        if (!manager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            PendingIntent settings = PendingIntent.getActivity(context, 0,
                    new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), PendingIntent.FLAG_IMMUTABLE);
            return Tasks.forException(new ResolvableApiException(new Status(
                    LocationSettingsStatusCodes.RESOLUTION_REQUIRED, "GPS provider off", settings)));
        }
        return Tasks.forResult(new LocationSettingsResponse());
    }
}

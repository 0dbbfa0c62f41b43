/*
 * Keeps a fused location subscription running while the host Activity is active and caches the
 * latest fix along with the time it arrived. The constructor builds the request, the callback and
 * the settings request. onResume, checkGPS and getLocation check the fine-location permission and
 * either start updates or request it; onPause stops updates. onActivityResult and
 * onRequestPermissionsResult continue the flow after the settings dialog or the permission prompt.
 * Starting updates first checks the device location settings and subscribes and sets tracking only
 * if that check succeeds. The context is cast to Activity throughout, so it must be one.
 */
package com.belmetor.carteradigital.libs;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;

import com.belmetor.carteradigital.Home;
import com.belmetor.carteradigital.R;
import com.belmetor.carteradigital.libs.widget.Date_Picker;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.google.android.gms.location.SettingsClient;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.material.snackbar.Snackbar;

public class GPSUpdate {
    /**
     * Static, so all instances share it: starting or stopping updates in one instance changes what
     * isReady, checkGPS, getLocation and getLocationString report in every other.
     */
    private static boolean tracking = false;
    private Context context;
    /**
     * Request code for the system location-settings dialog started in startLocationUpdates.
     */
    public static final int REQUEST_CHECK_SETTINGS = 5;
    /**
     * Request code for the permission prompt; onRequestPermissionsResult acts only on this value.
     */
    public static final int REQUEST_PERMISSIONS_REQUEST_CODE = 34;
    /**
     * Asks for updates every 10000 ms and accepts them no faster than every 5000 ms, which is half
     * that interval.
     */
    private static final long UPDATE_INTERVAL_IN_MILLISECONDS = 10000;
    private FusedLocationProviderClient mFusedLocationClient;
    private Location location;
    private String locationTime;
    private SettingsClient mSettingsClient;
    private LocationRequest mLocationRequest;
    private LocationSettingsRequest mLocationSettingsRequest;
    private LocationCallback mLocationCallback;
    /**
     * Prevents the high-accuracy dialog from being shown again while one is open; either button
     * clears it.
     */
    private boolean showing = false;

    /**
     * The order matters here: buildLocationSettingsRequest reads mLocationRequest, so
     * createLocationRequest must run before it.
     */
    public GPSUpdate(Context context) {
        this.context = context;
        mFusedLocationClient = LocationServices.getFusedLocationProviderClient(context);
        mSettingsClient = LocationServices.getSettingsClient(context);
        createLocationCallback();
        createLocationRequest();
        buildLocationSettingsRequest();
    }

    /**
     * Without permission this only requests it; updates start later, in
     * onRequestPermissionsResult.
     */
    public void onResume() {
        if (checkPermissions()) startLocationUpdates();
        else if (!checkPermissions()) requestPermissions();
    }

    public void onPause() {
        stopLocationUpdates();
    }

    /**
     * The argument is compared with RESULT_OK and RESULT_CANCELED. OK retries the start, which
     * checks the settings again; canceled clears tracking; any other value is ignored.
     */
    public void onActivityResult(int requestCode) {
        switch (requestCode) {
            case Activity.RESULT_OK:
                onResume();
                break;
            case Activity.RESULT_CANCELED:
                tracking = false;
                break;
        }
    }

    public void onRequestPermissionsResult(int requestCode) {
        if (requestCode == REQUEST_PERMISSIONS_REQUEST_CODE) {
            if (checkPermissions()) startLocationUpdates();
        }
    }

    private void createLocationCallback() {
        mLocationCallback = new LocationCallback() {
            @Override
            public void onLocationResult(LocationResult locationResult) {
                super.onLocationResult(locationResult);
                // Null fixes are skipped, so location and locationTime keep their previous values.
                if (locationResult.getLastLocation() != null) {
                    location = locationResult.getLastLocation();
                    locationTime = new Date_Picker.DateTime().getDateTime();
                }
            }
        };
    }

    private void createLocationRequest() {
        mLocationRequest = new LocationRequest();
        mLocationRequest.setInterval(UPDATE_INTERVAL_IN_MILLISECONDS);
        mLocationRequest.setFastestInterval(UPDATE_INTERVAL_IN_MILLISECONDS / 2);
        mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
    }

    private void buildLocationSettingsRequest() {
        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder();
        builder.addLocationRequest(mLocationRequest);
        mLocationSettingsRequest = builder.build();
    }

    /**
     * The Activity-scoped listeners run on the main thread, so Looper.myLooper() there delivers
     * updates on the main looper.
     */
    private void startLocationUpdates() {
        mSettingsClient.checkLocationSettings(mLocationSettingsRequest)
                .addOnSuccessListener((Activity) context, new OnSuccessListener<LocationSettingsResponse>() {
                    @Override
                    public void onSuccess(LocationSettingsResponse locationSettingsResponse) {
                        // The permission is checked again because it can change before the
                        // settings result arrives; if it is missing, tracking stays false and
                        // nothing subscribes.
                        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) return;
                        GPSUpdate.tracking = true;
                        mFusedLocationClient.requestLocationUpdates(mLocationRequest,
                                mLocationCallback,
                                Looper.myLooper());
                    }
                })
                .addOnFailureListener((Activity) context, new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        // The failure is read as an ApiException status code; codes other than the
                        // two handled below are ignored.
                        int statusCode = ((ApiException) e).getStatusCode();
                        switch (statusCode) {
                            case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
                                try {
                                    LocationManager manager = (LocationManager) context.getSystemService( Context.LOCATION_SERVICE );
                                    // If the GPS provider is off, the system resolution dialog is
                                    // shown. If GPS is on but the settings still do not satisfy
                                    // the high-accuracy request, a dialog offers to open the
                                    // location settings screen.
                                    if (!manager.isProviderEnabled( LocationManager.GPS_PROVIDER )) {
                                        ResolvableApiException rae = (ResolvableApiException) e;
                                        rae.startResolutionForResult((Activity)context, REQUEST_CHECK_SETTINGS);
                                    } else {
                                        if (!showing) {
                                            showing = true;
                                            Home.getInstance.showDialog("Para poder utilizar las funciones de ubicación en Cartera Digital es necesario que configures el GPS de tu dispositivo en la opción de Alta Precisión (High Accuracy)", new Home.ListenerDialog() {
                                                @Override
                                                public void yes() {
                                                    context.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                                                    showing = false;
                                                }

                                                @Override
                                                public void no() {
                                                    showing = false;
                                                }
                                            });
                                        }
                                    }
                                } catch (Exception sie) {
                                    Home.Log("Error:startLocationUpdates");
                                }
                                break;
                            // This status cannot be resolved through a dialog, so only a toast is
                            // shown.
                            case LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE:
                                String errorMessage = "Location settings are inadequate, and cannot be fixed here. Fix in Settings.";
                                Toast.makeText(context, errorMessage, Toast.LENGTH_LONG).show();
                                break;
                        }
                    }
                });
    }

    /**
     * Clears the shared tracking flag for all instances.
     */
    private void stopLocationUpdates() {
        tracking = false;
        mFusedLocationClient.removeLocationUpdates(mLocationCallback);
    }

    /**
     * Return the current state of the permissions needed.
     */
    private boolean checkPermissions() {
        int permissionState = ActivityCompat.checkSelfPermission(context,
                Manifest.permission.ACCESS_FINE_LOCATION);
        return permissionState == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * When Android reports that a rationale should be shown, the request waits behind the OK
     * action of an indefinite snackbar; otherwise it is made at once. The answer arrives in
     * onRequestPermissionsResult.
     */
    private void requestPermissions() {
        boolean shouldProvideRationale =
                ActivityCompat.shouldShowRequestPermissionRationale((Activity)context,
                        Manifest.permission.ACCESS_FINE_LOCATION);

        if (shouldProvideRationale) {
            showSnackbar(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ActivityCompat.requestPermissions((Activity)context,
                            new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                            REQUEST_PERMISSIONS_REQUEST_CODE);
                }
            });
        } else {
            ActivityCompat.requestPermissions((Activity)context, new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                    REQUEST_PERMISSIONS_REQUEST_CODE);
        }
    }

    private void showSnackbar(View.OnClickListener onClickListener) {
        Snackbar.make(
                ((Activity) context).findViewById(android.R.id.content),
                context.getString(R.string.permission_rationale),
                Snackbar.LENGTH_INDEFINITE)
                .setAction(context.getString(android.R.string.ok), onClickListener)
                .show();
    }

    /**
     * Does nothing when permission is held and tracking is already on.
     */
    public void checkGPS() {
        if (checkPermissions()) {
            if (!tracking) startLocationUpdates();
        } else if (!checkPermissions()) requestPermissions();
    }

    /**
     * Returns the cached fix only while tracking, and it can still be null before the first fix
     * arrives. Otherwise it starts updates or requests permission and returns null, so callers
     * must try again later.
     */
    public Location getLocation() {
        if (checkPermissions()) {
            if (tracking) return location;
            else startLocationUpdates();
        } else if (!checkPermissions()) requestPermissions();
        return null;
    }

    /**
     * Precondition: a fix has arrived. With location null these getters throw
     * NullPointerException, except getLatitudeDouble, which gives 0: no fix yet, for ClientesCercanos.
     */
    public String getLatitude() {
        return String.valueOf(location.getLatitude());
    }

    public String getLongitude() {
        return String.valueOf(location.getLongitude());
    }

    public Double getLatitudeDouble() {
        return location == null ? 0d : location.getLatitude();
    }

    public Double getLongitudeDouble() {
        return location.getLongitude();
    }

    public String getLocationString() {
        // Gives "lat,lon", or null when not tracking or when no fix has come yet.
        if (tracking && location != null) return location.getLatitude() + "," + location.getLongitude();
        else return null;
    }

    /**
     * Stamped from Date_Picker.DateTime when the last non-null fix arrived; it is null before any
     * fix.
     */
    public String getLocationTime() {
        return locationTime;
    }

    /**
     * True from a successful settings check until onPause, a canceled settings dialog, or any
     * instance stopping updates.
     */
    public boolean isReady () {
        return tracking;
    }

}

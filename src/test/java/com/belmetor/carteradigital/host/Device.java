package com.belmetor.carteradigital.host;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.provider.MediaStore;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;

import static org.robolectric.Shadows.shadowOf;

/** The device's parts that the app uses, set up on Robolectric's shadows for tests and the start. */
public final class Device {
    private Device() { }

    /**
     * Bluetooth on, with one bonded printer (device class 0x40680, what BT_PrinterManager looks
     * for) named name; what it prints is read back with printed().
     */
    public static BluetoothDevice bondPrinter(String name) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice printer = adapter.getRemoteDevice("00:11:22:33:44:55");
        shadowOf(printer).setName(name);
        shadowOf(printer).setBondState(BluetoothDevice.BOND_BONDED);
        shadowOf(printer).setBluetoothClass(ReflectionHelpers.callConstructor(BluetoothClass.class,
                ReflectionHelpers.ClassParameter.from(int.class, 0x40680)));
        shadowOf(adapter).setBondedDevices(Collections.singleton(printer));
        return printer;
    }

    /** All that was written to the printer's sockets since the test began. */
    public static String printed() {
        synchronized (PrinterDevice.printed) {
            return new String(PrinterDevice.printed.toByteArray(), StandardCharsets.UTF_8);
        }
    }

    /** The GPS provider on, with a fix at latitude, longitude that its listeners get. */
    public static Location gpsFix(double latitude, double longitude) {
        LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setAccuracy(5);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(manager).simulateLocation(location);
        return location;
    }

    /**
     * The camera's answer to the picture request that activity started last: a small picture
     * written where its EXTRA_OUTPUT Uri points (the app's provider maps it to the file of that
     * name in getExternalFilesDir(Pictures)), then RESULT_OK.
     */
    public static void takePhoto(Activity activity) throws Exception {
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        if (request == null || !MediaStore.ACTION_IMAGE_CAPTURE.equals(request.intent.getAction())) {
            throw new AssertionError("no camera request: " + (request == null ? null : request.intent));
        }
        Uri output = request.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        Bitmap picture = Bitmap.createBitmap(16, 12, Bitmap.Config.ARGB_8888);
        picture.eraseColor(Color.rgb(30, 136, 229));
        File file = new File(activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES), output.getLastPathSegment());
        try (OutputStream out = new FileOutputStream(file)) {
            picture.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, new Intent());
    }
}

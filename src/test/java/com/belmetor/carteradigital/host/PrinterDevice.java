package com.belmetor.carteradigital.host;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothSocket;

import java.io.ByteArrayOutputStream;
import java.io.PipedOutputStream;
import java.util.UUID;

/**
 * Bluetooth device whose RFCOMM sockets keep what is written to them (Device.printed()).
 * Robolectric's device hands out one socket for all connections, which stays closed after the
 * first; a device gives a new socket to each, so that a second ticket prints too.
 */
@Implements(BluetoothDevice.class)
public class PrinterDevice extends ShadowBluetoothDevice {
    static final ByteArrayOutputStream printed = new ByteArrayOutputStream();

    @Implementation
    protected BluetoothSocket createRfcommSocketToServiceRecord(UUID uuid) {
        BluetoothSocket socket = Shadow.newInstanceOf(BluetoothSocket.class);
        ((ShadowBluetoothSocket) Shadow.extract(socket)).setOutputStream(new PipedOutputStream() {
            @Override public void write(int b) { synchronized (printed) { printed.write(b); } }
            @Override public void write(byte[] b, int off, int len) { synchronized (printed) { printed.write(b, off, len); } }
            @Override public void flush() { }
            @Override public void close() { }
        });
        return socket;
    }

    @Resetter
    public static void reset() {
        ShadowBluetoothDevice.reset();
        synchronized (printed) {
            printed.reset();
        }
    }
}

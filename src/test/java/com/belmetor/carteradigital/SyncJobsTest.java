/*
 * Checks how saved work leaves the device: the Sincronizar menu action, the immediate send for a
 * user with autoEnvio on, the socket's send on reconnect together with its message notifications,
 * and the hidden export after eleven logo taps. saveActivity creates one administrative activity
 * with a camera photo through the drawer. assertSent compares the fake server's stored rows with
 * an image count taken before saving, so each test measures only its own upload.
 */
package com.belmetor.carteradigital;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.widget.Spinner;

import Fragments.HomeContentMain;


import com.belmetor.carteradigital.host.App;
import com.belmetor.carteradigital.host.Device;
import com.belmetor.carteradigital.host.HostRunner;
import com.belmetor.carteradigital.libs.AES;
import com.belmetor.carteradigital.libs.dataDB.sync.FileActividad;
import com.belmetor.carteradigital.libs.dataDB.sync.RegistroActividades;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Full sync, partial sync, socket channel, hidden export. */
@RunWith(HostRunner.class)
public class SyncJobsTest {

    /** Sincronizar sends the pending work and its image, then logs out and clears the local data. */
    @Test
    public void fullSyncSendsThePendingWorkAndLogsOut() throws Exception {
        Home home = App.login("gestor4", "Clave2026");
        // Counted before saving, so assertSent can expect exactly one more image.
        int images = images("gestor4");
        saveActivity(home);
        // One activity waits locally before the sync.
        assertEquals(1, new RegistroActividades().selectCount());
        shadowOf(home).clickMenuItem(R.id.action_home);
        App.click(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE));
        assertSent("gestor4", images);
        assertTrue(App.follow(App.follow(home)) instanceof Login);
        // After the logout no file rows are left.
        assertEquals(0, new FileActividad().selectCount());
    }

    /** With autoEnvio 1, a saved activity reaches the server at once. */
    @Test
    public void savedActivitySyncsAtOnce() throws Exception {
        Home home = App.login("gestor2", "Clave2025");
        // No sync is tapped here; only the save can have sent the work.
        int images = images("gestor2");
        saveActivity(home);
        assertSent("gestor2", images);
        assertTrue(home.getSupportFragmentManager().findFragmentById(R.id.home_main) instanceof HomeContentMain);
    }

    /** On connecting, the socket sends the pending work; s_ac and s_img clear it; others' messages notify. */
    @Test
    public void socketSendsOnConnectAndNotifies() throws Exception {
        Home home = App.login("gestor4", "Clave2026");
        int images = images("gestor4");
        saveActivity(home);
        // The count is unchanged, so for gestor4 saving alone sent nothing.
        assertEquals(images, images("gestor4"));
        home.data.io.disconnected(); // the app is closed, then opened again
        // Opening Home again reconnects the socket, and the connect is what sends the pending
        // work.
        home = App.open(new Intent(RuntimeEnvironment.getApplication(), Home.class));
        assertTrue(home.data.io.connected());
        assertSent("gestor4", images);
        assertEquals(0, new RegistroActividades().selectCount());
        // Both local tables are empty once the server has acknowledged the activity and the image.
        assertEquals(0, new FileActividad().selectCount());
        NotificationManager notices = (NotificationManager) home.getSystemService(Context.NOTIFICATION_SERVICE);
        App.server.mensaje("supervisor", "Reunión a las 3");
        App.settle();
        // A message from another user posts exactly one notification, carrying the message text.
        assertEquals(1, shadowOf(notices).getAllNotifications().size());
        assertEquals("Reunión a las 3", shadowOf(notices).getAllNotifications().get(0).extras.getString("android.text"));
    }

    /** Eleven taps on the dashboard's logo write the pending work and its images. */
    @Test
    public void elevenLogoTapsExportThePendingWork() throws Exception {
        Home home = App.login("gestor4", "Clave2026");
        saveActivity(home);
        View logo = home.findViewById(R.id.logo);
        File storage = Environment.getExternalStorageDirectory();
        for (int i = 0; i < 10; i++) App.click(logo);
        // Ten taps are not enough: no export folder exists yet.
        assertEquals(0, storage.list((dir, name) -> name.startsWith("CD_14_")).length);
        App.click(logo);
        assertEquals("Archivos creados correctamente", ShadowToast.getTextOfLatestToast());
        File[] export = storage.listFiles((dir, name) -> name.startsWith("CD_14_"));
        assertEquals(1, export.length);
        // The export holds one image file for the activity's one photo.
        assertEquals(1, export[0].list((dir, name) -> name.endsWith(".jpg_img.txt")).length);
        String json = new String(Files.readAllBytes(new File(export[0], "Json.txt").toPath()), StandardCharsets.UTF_8);
        // Five leading and six trailing characters are dropped before decrypting with Home's key;
        // the plain text must hold the saved activity's detail.
        assertTrue(AES.decryptE(json.substring(5, json.length() - 6), home.data.getKey()).contains("\"idDetalle\":172"));
    }

    /** The server holds the user's new activity (detail 172) and one more image, with its bytes. */
    private static void assertSent(String user, int images) {
        List<JsonObject> rows = App.server.stored(user, "registroActividades"), sent = App.server.stored(user, "imagenes");
        // The new activity is read from the last stored row, since the user may already have older
        // rows.
        assertEquals(172, rows.get(rows.size() - 1).get("idDetalle").getAsInt());
        assertEquals(images + 1, sent.size());
        // Index images is the first image stored after the earlier count, which is the new one;
        // its byte count must be positive.
        assertTrue(sent.get(images).get("bytes").getAsInt() > 0);
    }

    private static int images(String user) {
        return App.server.stored(user, "imagenes").size();
    }

    /** From the drawer, an administrative activity with a photo from the camera, saved. */
    static void saveActivity(Home home) throws Exception {
        Device.gpsFix(13.6929, -89.2182);
        // Drawer entry 4 opens the administrative activity form.
        App.click(SessionJobsTest.openDrawer(home).getChildAt(4));
        ((Spinner) home.findViewById(R.id.spActividad)).setSelection(2);
        App.settle();
        App.type(home, R.id.txtTotal, "6");
        App.click(home.findViewById(R.id.btnFile));
        // The negative button of the file dialog takes the camera route, which takePhoto then
        // answers.
        App.click(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE));
        Device.takePhoto(home);
        App.settle();
        App.click(home.findViewById(R.id.btnGuardar));
    }
}

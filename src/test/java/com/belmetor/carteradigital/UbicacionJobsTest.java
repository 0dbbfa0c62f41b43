/*
 * Exercises the location actions reached by swiping a route row: adding or replacing a client's
 * GEO point with or without photos, a guarantor's and a group's location, the company's address
 * picker in a WebView, map and directions intents, and the document viewers. Tests set a fix and
 * log in as gestor1; several rewrite ConfApp through DB.self to choose the company's mode. They
 * then use menu to swipe a row and tap a location button, and pick to choose from the spnReporte
 * spinner that opens. Results are read from the local tables, from the fake server after a sync,
 * or from started intents.
 */
package com.belmetor.carteradigital;

import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.LocationManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.belmetor.carteradigital.host.App;
import com.belmetor.carteradigital.host.Device;
import com.belmetor.carteradigital.host.HostRunner;
import com.belmetor.carteradigital.host.LaidOutSpinner;
import com.belmetor.carteradigital.libs.DB;
import com.belmetor.carteradigital.libs.dataDB.sync.GPSGEO;
import com.belmetor.carteradigital.libs.dataDB.sync.FileActividad;
import com.belmetor.carteradigital.libs.dataDB.sync.GrupoGEO;
import com.belmetor.carteradigital.libs.dataDB.model.Fiador;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import static com.belmetor.carteradigital.CarteraJobsTest.pick;
import static com.belmetor.carteradigital.RutaJobsTest.answer;
import static com.belmetor.carteradigital.RutaJobsTest.row;
import static com.belmetor.carteradigital.RutaJobsTest.swipe;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * Uses the same screen qualifier and spinner shadow as RutaJobsTest, since it drives the same
 * route list with its helpers.
 */
@RunWith(HostRunner.class)
@Config(qualifiers = "w360dp-h2000dp", shadows = LaidOutSpinner.class)
public class UbicacionJobsTest {

    /** A client's business location added and its home one replaced from the fix (GEO without pictures), then sent by sync. */
    @Test
    public void geo() throws Exception {
        Device.gpsFix(13.7111, -89.2222);
        Home home = App.login("gestor1", "Clave2024");
        // ConfApp is changed before the menu opens, so the options offered already follow the
        // no-picture mode.
        DB.self.sqlQuery("update ConfApp set geoPic = 0"); // the company's GEO without pictures
        App.click(home.findViewById(R.id.click5));
        menu(home, "José Antonio Martínez", R.id.btnUbicacionOficina);
        // The business location has no saved point yet, so adding is its only option.
        assertEquals("Agregar GEO|", options(home));
        pick(home, R.id.spnReporte, "Agregar GEO");
        // Adding saves at once, while replacing the home location first asks for confirmation.
        assertEquals("Ubicación guardada", ShadowToast.getTextOfLatestToast());
        menu(home, "José Antonio Martínez", R.id.btnUbicacionCasa);
        pick(home, R.id.spnReporte, "Sustituir GEO");
        answer(DialogInterface.BUTTON_POSITIVE);
        shadowOf(home).clickMenuItem(R.id.action_home); // Home, then Sincronizar
        App.settle();
        shadowOf(home).clickMenuItem(R.id.action_home);
        App.settle();
        // Confirms Sincronizar, which sends the stored points to the server.
        answer(DialogInterface.BUTTON_POSITIVE);
        StringBuilder sent = new StringBuilder();
        for (JsonObject g : App.server.stored("gestor1", "gpsgeo"))
            sent.append(g.get("idCliente")).append(" casa ").append(g.get("casa")).append(" ").append(g.get("latitud").getAsString()).append(",").append(g.get("longitud").getAsString()).append("|");
        // Both rows carry the same fix: the business one first (casa 0), then the home one.
        assertEquals("102 casa 0 13.7111,-89.2222|102 casa 1 13.7111,-89.2222|", sent.toString());
    }

    /** One photo (GEO-PIC 1), then the exterior and interior pair (any other GEO-PIC), and the gallery. */
    @Test
    public void geoPic() throws Exception {
        Device.gpsFix(13.7222, -89.2333);
        Home home = App.login("gestor1", "Clave2024");
        App.click(home.findViewById(R.id.click5));
        menu(home, "José Antonio Martínez", R.id.btnUbicacionOficina);
        // Under the starting geoPic mode a single photo completes the location.
        pick(home, R.id.spnReporte, "Agregar GEO-PIC");
        Device.takePhoto(home);
        App.settle();
        assertEquals("Ubicación guardada", ShadowToast.getTextOfLatestToast());
        DB.self.sqlQuery("update ConfApp set geoPic = 2"); // the company's two pictures
        menu(home, "José Antonio Martínez", R.id.btnUbicacionCasa);
        pick(home, R.id.spnReporte, "Sustituir GEO-PIC");
        answer(DialogInterface.BUTTON_POSITIVE);
        // Accepting before both photos are taken is refused with a toast.
        App.click(home.findViewById(R.id.aceptar));
        assertEquals("Es necesario las dos fotos para guardar GEO-referencia", ShadowToast.getTextOfLatestToast());
        App.click(home.findViewById(R.id.btnExt));
        Device.takePhoto(home);
        App.settle();
        App.click(home.findViewById(R.id.btnInt));
        Device.takePhoto(home);
        App.settle();
        App.click(home.findViewById(R.id.aceptar));
        StringBuilder files = new StringBuilder();
        for (Object o : new FileActividad().selectAll()) { FileActividad f = (FileActividad) o;
            files.append(f.idCliente).append(" casa ").append(f.casa).append(" interior ").append(f.interior).append("|"); }
        // The table order is the business photo, then the home's interior row ahead of its
        // exterior, though the exterior was taken first.
        assertEquals("102 casa 0 interior 0|102 casa 1 interior 1|102 casa 1 interior 0|", files.toString());
        // Each saved location also has one GPSGEO row.
        assertEquals(2, new GPSGEO().selectAll().size());
        menu(home, "José Antonio Martínez", R.id.btnUbicacionCasa);
        pick(home, R.id.spnReporte, "Ver GEO-PIC");
        // The gallery shows its picture in the preview panel.
        assertEquals(View.VISIBLE, home.findViewById(R.id.previewImg).getVisibility());
    }

    /** A guarantor's location replaced from the fix, kept to be sent. */
    @Test
    public void fiador() throws Exception {
        Device.gpsFix(13.7333, -89.2444);
        Home home = App.login("gestor1", "Clave2024");
        DB.self.sqlQuery("update ConfApp set geoPic = 0");
        App.click(home.findViewById(R.id.click5));
        menu(home, "María Elena López", R.id.btnFiador);
        // Picking a guarantor refills the same spinner with that guarantor's actions.
        pick(home, R.id.spnReporte, "Pedro Ramírez");
        assertEquals("Sustituir GEO|Ver en mapa|Direcciones|", options(home));
        pick(home, R.id.spnReporte, "Sustituir GEO");
        answer(DialogInterface.BUTTON_POSITIVE);
        Fiador f = new Fiador().getFiadores(1001).get(0);
        // The point is the fix, and change set to 1 marks the row as still to be sent.
        assertEquals("13.7333,-89.2444 change 1", f.latitud + "," + f.longitud + " change " + f.change);
    }

    /** A group's meeting place replaced from the fix. */
    @Test
    public void grupo() throws Exception {
        Device.gpsFix(13.7444, -89.2555);
        Home home = App.login("gestor1", "Clave2024");
        DB.self.sqlQuery("update ConfApp set geoPic = 0");
        App.click(home.findViewById(R.id.click5));
        menu(home, "Grupo Las Flores", R.id.btnUbicacionOficina);
        pick(home, R.id.spnReporte, "Sustituir GEO");
        answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals("Ubicación guardada", ShadowToast.getTextOfLatestToast());
        // The group's location is read back from its local row.
        GrupoGEO g = new GrupoGEO().getGrupoGG(21);
        assertEquals("13.7444,-89.2555", g.latitud + "," + g.longitud);
    }

    /** With the company's address picker, the address written in geocode.html is stored with the location. */
    @Test
    public void direccion() throws Exception {
        Device.gpsFix(13.7050, -89.2100);
        Home home = selectorDeDireccion();
        TextView boton = home.findViewById(R.id.lblGuardar);
        assertEquals("Cancelar", boton.getText().toString()); // no address yet
        ((WebView) home.findViewById(R.id.geocode)).evaluateJavascript("field('address').value = 'Calle Arce 1010, San Salvador'; changed()", null);
        App.settle();
        assertEquals("Guardar", boton.getText().toString());
        App.click(home.findViewById(R.id.btnGeocode));
        GPSGEO g = (GPSGEO) new GPSGEO().selectAll().get(0);
        // The stored doubles print without trailing zeros, so the fix 13.7050 reads back as
        // 13.705.
        assertEquals("101 casa 1 13.705,-89.21 Calle Arce 1010, San Salvador", g.idCliente + " casa " + g.casa + " " + g.latitud + "," + g.longitud + " " + g.address);
        assertEquals("Ubicación guardada", ShadowToast.getTextOfLatestToast());
    }

    /** With the GPS on but no fix yet, the address picker still opens, with no location to prefill. */
    @Test
    public void direccionSinFix() throws Exception {
        // The GPS provider is on, but no location is ever set.
        shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Home home = selectorDeDireccion();
        assertEquals("Cancelar", ((TextView) home.findViewById(R.id.lblGuardar)).getText().toString());
    }

    /** The client's place on the map, and directions from it to the fix. */
    @Test
    public void mapa() throws Exception {
        Device.gpsFix(13.7000, -89.2000);
        Home home = App.login("gestor1", "Clave2024");
        App.click(home.findViewById(R.id.click5));
        menu(home, "María Elena López", R.id.btnUbicacionCasa);
        pick(home, R.id.spnReporte, "Ver en mapa");
        // The geo URI uses the client's stored home location and name, not the fix.
        assertEquals("geo:13.6989,-89.1914?z=16&q=13.6989,-89.1914(María Elena López(Casa))", shadowOf(home).getNextStartedActivity().getDataString());
        menu(home, "Grupo Las Flores", R.id.btnUbicacionOficina);
        pick(home, R.id.spnReporte, "Direcciones");
        // Directions run from the group's stored place to the fix; the fix prints as plain
        // doubles, 13.7,-89.2.
        assertTrue(shadowOf(home).getNextStartedActivity().getDataString().startsWith("https://www.google.com.sv/maps/dir/13.7050,-89.2150/13.7,-89.2/"));
    }

    /**
     * On a device with a viewer for files and a browser, a prospect's PDF by URL goes to
     * the web viewer, its image shows in the preview, and a form's contract PDF goes to the viewer
     * through the file provider.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void visores() throws Exception {
        Home home = App.login("gestor1", "Clave2024");
        // With checkActivities on, starting an intent that no activity resolves fails, so only the
        // apps added below can answer.
        shadowOf(home.getApplication()).checkActivities(true);
        app(home, "visor", new IntentFilter(Intent.ACTION_VIEW, "application/pdf"));
        IntentFilter web = new IntentFilter(Intent.ACTION_VIEW, "text/html");
        // The browser takes only http pages of type text/html.
        web.addDataScheme("http");
        app(home, "navegador", web);
        App.click(home.findViewById(R.id.click5));
        App.click(row(home, "Carmen Díaz").findViewById(R.id.rwMain));
        App.click(((View) ProspectoJobsTest.text(home.findViewById(R.id.home_main), "Documentos").getParent().getParent()).findViewById(R.id.FVico));
        pick(home, R.id.spnReporte, "Contrato firmado");
        assertEquals("No se encontro ninguna app para usar", ShadowToast.getTextOfLatestToast());
        // The toast and the started intent together show that the direct view found no app and the
        // URL went to the web viewer instead.
        assertEquals("http://docs.google.com/viewer?url=" + home.getUrlAGC() + "img/contrato.pdf", shadowOf(home).getNextStartedActivity().getDataString());
        pick(home, R.id.spnReporte, "Foto del negocio");
        assertEquals(View.VISIBLE, home.findViewById(R.id.previewImg).getVisibility());
        android.graphics.Bitmap shown = ((android.graphics.drawable.BitmapDrawable) ((ImageView) home.findViewById(R.id.imgPreview)).getDrawable()).getBitmap();
        // Native graphics mode makes the decoded bitmap's pixels real, so its colour can be
        // compared.
        assertEquals(0xff2e7d32, shown.getPixel(shown.getWidth() / 2, shown.getHeight() / 2)); // the served picture, fitted to the screen
        App.click(home.findViewById(R.id.grupoF));
        ProspectoJobsTest.tap(home.findViewById(R.id.rowsF), "Documentos y consultas");
        App.click(ProspectoJobsTest.question(home, "Contrato").findViewById(R.id.buro_resp));
        App.click(ProspectoJobsTest.question(home, "Contrato").findViewById(R.id.btnAction));
        pick(home, R.id.spnReporte, "Ver archivo");
        Intent visor = shadowOf(home).getNextStartedActivity();
        // The file goes out as a content URI of the app's file provider, with a read grant so the
        // viewer can open it.
        assertTrue(visor.getDataString(), visor.getDataString().startsWith("content://com.belmetor.carteradigital.provider/"));
        assertTrue((visor.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // Reading through the resolver proves the provider serves the PDF bytes themselves.
        assertTrue(new String(home.getContentResolver().openInputStream(visor.getData()).readAllBytes()).startsWith("%PDF"));
    }

    /** An app on the device that takes the filter's intents. */
    static void app(Home home, String name, IntentFilter filter) {
        // Android only resolves implicit startActivity intents to filters that list the default
        // category.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // The component is the given package with a Main activity in it.
        ComponentName c = new ComponentName(name, name + ".Main");
        shadowOf(home.getPackageManager()).addActivityIfNotPresent(c);
        shadowOf(home.getPackageManager()).addIntentFilterForActivity(c, filter);
    }

    /** Logs in with the company's address picker on and opens it to replace a client's home location. */
    static Home selectorDeDireccion() throws Exception {
        Home home = App.login("gestor1", "Clave2024");
        // useSwipeGeocode turns on the address picker, which replacing the home location then
        // opens.
        DB.self.sqlQuery("update ConfApp set geoPic = 0, useSwipeGeocode = 1");
        App.click(home.findViewById(R.id.click5));
        menu(home, "María Elena López", R.id.btnUbicacionCasa);
        pick(home, R.id.spnReporte, "Sustituir GEO");
        answer(DialogInterface.BUTTON_POSITIVE);
        return home;
    }

    /** Swipes the route's row and taps its button. */
    static void menu(Home home, String row, int button) throws Exception {
        // The row is looked up again after the swipe, which settles the list, before its button is
        // tapped.
        swipe(row(home, row));
        App.click(row(home, row).findViewById(button));
    }

    static String options(Home home) {
        android.widget.Spinner spinner = home.findViewById(R.id.spnReporte);
        StringBuilder all = new StringBuilder();
        // Starts at index 1, so the spinner's first entry is left out; each label comes from the
        // adapter's own view and ends with '|'.
        for (int i = 1; i < spinner.getCount(); i++)
            all.append(((android.widget.TextView) spinner.getAdapter().getView(i, null, spinner)).getText()).append('|');
        return all.toString();
    }
}

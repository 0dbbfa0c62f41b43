/*
 * Robolectric tests of the Home portfolio screens, each starting from a fresh login as gestor1.
 * They cover category counts that open their lists and the portfolio search, plus opening Gestion
 * or Prospectos from a row. Also covered are a client's summary popup, the row menu "Más", the
 * credit information tabs, calls that hold the user on Gestion until the call's result is saved,
 * WhatsApp messages built from a template, and nearby clients ordered by distance. The helpers
 * find rows by reading model fields with DB.getValueByKey from the DB.RCAdapter items, then scroll
 * them into view. They pick spinner options by the text they show and join visible texts with "|".
 * The sent helper polls the stub server's stored activity rows until a match appears.
 */
package com.belmetor.carteradigital;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SearchView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.belmetor.carteradigital.host.App;
import com.belmetor.carteradigital.host.Device;
import com.belmetor.carteradigital.host.HostRunner;
import com.belmetor.carteradigital.host.LaidOutSpinner;
import com.belmetor.carteradigital.libs.DB;
import com.belmetor.carteradigital.libs.dataDB.model.CarteraAll;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import Fragments.CarteraCampania;
import Fragments.Cartera;
import Fragments.Categorias;
import Fragments.Gestion;
import Fragments.Prospectos;
import Fragments.VerInfoCliente;

/** Categories, portfolio, client popup and info, calls, WhatsApp, nearby clients. */
@RunWith(HostRunner.class)
@Config(shadows = LaidOutSpinner.class)
public class CarteraJobsTest {

    @Test
    public void categoriasConSusConteosAbrenSuLista() throws Exception {
        Home home = App.login("gestor1", "Clave2024");
        // click2 opens the categories screen in the home_main container.
        App.click(home.findViewById(R.id.click2));
        assertTrue(screen(home) instanceof Categorias);
        int todos = Integer.parseInt(value(list(home), "nombre", "Todos", "valor"));
        assertTrue(todos > 0);
        // Each category tab swaps the list; the groups tab and the third tab each show 2.
        App.click(home.findViewById(R.id.catG));
        assertEquals("2", value(list(home), "nombre", "Todos los grupos", "valor"));
        App.click(home.findViewById(R.id.catO));
        assertEquals("2", value(list(home), "nombre", "Todas", "valor"));
        App.click(home.findViewById(R.id.catI));
        // The catI tab lists campaigns, and its "Campañas" row opens the campaign portfolio.
        App.click(row(list(home), "nombre", "Campañas"));
        assertTrue(screen(home) instanceof CarteraCampania);
        App.click(home.findViewById(R.id.click2));
        App.click(row(list(home), "nombre", "Todos"));
        assertTrue(screen(home) instanceof Cartera);
        assertEquals(todos, list(home).getAdapter().getItemCount());
    }

    @Test
    public void carteraFiltraYAbreGestionOProspecto() throws Exception {
        Home home = App.login("gestor1", "Clave2024");
        App.click(home.findViewById(R.id.click1));
        View maria = row(list(home), "cliente", "María Elena López");
        assertTrue(texts(maria).contains("CR-01001"));
        // María's row shows its days field.
        assertEquals(View.VISIBLE, maria.findViewById(R.id.dias).getVisibility());
        // The query is submitted; "Mart" matches only José Antonio Martínez, leaving one row.
        search(home, "Mart");
        assertEquals(1, list(home).getAdapter().getItemCount());
        App.click(row(list(home), "cliente", "José Antonio Martínez").findViewById(R.id.rwMain));
        assertTrue(screen(home) instanceof Gestion);
        // Gestion keeps the opened credit in its static c, here credit 1002.
        assertEquals(1002, Gestion.c.idCredito);
        App.click(home.findViewById(R.id.click1));
        // Prospect rows carry their name in "encabezado" rather than "cliente". Tapping one opens
        // Prospectos with its static p set.
        App.click(row(list(home), "encabezado", "Carmen Díaz").findViewById(R.id.rwMain));
        assertTrue(screen(home) instanceof Prospectos);
        assertEquals(501, Prospectos.p.idProspecto);
    }

    @Test
    public void popupResumenDelCliente() throws Exception {
        Home home = App.login("gestor1", "Clave2024");
        App.click(home.findViewById(R.id.click1));
        App.click(row(list(home), "cliente", "María Elena López").findViewById(R.id.infoPrevia));
        ViewGroup popup = home.findViewById(R.id.popup);
        String shown = texts(popup);
        assertTrue(shown, shown.contains("CR-01001") && shown.contains("Acuerdo por Vencer") && shown.contains("Monto Acuerdo"));
        // Tapping the popup itself hides it (GONE).
        App.click(popup);
        assertEquals(View.GONE, popup.getVisibility());
    }

    @Test
    public void menuMasDeUnaFila() throws Exception {
        Home home = App.login("gestor1", "Clave2024");
        App.click(home.findViewById(R.id.click1));
        App.click(row(list(home), "encabezado", "Carmen Díaz").findViewById(R.id.menuE));
        // A prospect's menu has nothing after the empty first row, so options returns "".
        assertEquals("", options(home));
        App.click(row(list(home), "cliente", "María Elena López").findViewById(R.id.menuE));
        // A client's menu lists three options, joined by "|".
        assertEquals("Ver Info de Crédito|Llamar|Consulta de saldo", options(home));
        pick(home, R.id.spnReporte, "Ver Info de Crédito");
        assertTrue(screen(home) instanceof VerInfoCliente);
        // Opening the info screen leaves Gestion.c on the chosen client's credit.
        assertEquals(1001, Gestion.c.idCredito);
    }

    @Test
    public void informacionDelCreditoConSusTablas() throws Exception {
        Home home = verInfo("María Elena López");
        String shown = texts(home.findViewById(R.id.home_main));
        // Because texts joins views with "|", "Monto otorgado|1875.00" means the label is directly
        // followed by its value.
        assertTrue(shown, shown.contains("CR-01001, CodCliente C-0101") && shown.contains("Monto otorgado|1875.00"));
        ViewPager tabs = home.findViewById(R.id.view_pager);
        assertEquals("INFORMACIÓN CLIENTE", tabs.getAdapter().getPageTitle(0));
        assertTrue(tabs.getAdapter().getCount() > 1);
        // Opening the info screen ends with the "Actualizado" toast.
        assertEquals("Actualizado", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void consultaUDTSeSumaALaInformacion() throws Exception {
        Home home = App.login("gestor1", "Clave2024");
        App.click(home.findViewById(R.id.click1));
        App.click(row(list(home), "cliente", "José Antonio Martínez").findViewById(R.id.menuE));
        pick(home, R.id.spnReporte, "Consulta de saldo");
        assertTrue(screen(home) instanceof VerInfoCliente);
        String shown = texts(home.findViewById(R.id.home_main));
        // The balance query adds a "Saldo actual" line to the same info screen.
        assertTrue(shown, shown.contains("Saldo actual|"));
    }

    @Test
    public void llamadaBloqueaHastaGuardarSuResultado() throws Exception {
        Home home = llamada();
        assertTrue(screen(home) instanceof Gestion);
        // The call starts an intent for the phone's dialer with the picked number.
        Intent dial = shadowOf(home).getNextStartedActivity();
        assertEquals("tel:22334455", dial.getDataString());
        // Leaving through click2 is refused while the call's result is unsaved; the screen stays
        // Gestion.
        App.click(home.findViewById(R.id.click2));
        assertTrue(screen(home) instanceof Gestion);
        assertEquals("Favor guardar gestion de la llamada para continuar", ShadowToast.getTextOfLatestToast());
        pick(home, R.id.spnAccion2, "Cobro");
        App.click(home.findViewById(R.id.nocontactado));
        pick(home, R.id.spnDetalle, "No contesta");
        App.click(home.findViewById(R.id.btnGuardar));
        // Without a reason picked in spnMotivos, saving the call's result is refused.
        assertEquals("Complete todos los campos", ShadowToast.getTextOfLatestToast());
        pick(home, R.id.spnMotivos, "Enfermedad");
        App.click(home.findViewById(R.id.btnGuardar));
        // Worked case: the call record is found by its telefono 22334455 and carries isllamada 1.
        JsonObject call = sent("telefono", "22334455");
        assertEquals(1, call.get("isllamada").getAsInt());
        assertEquals(24, call.get("idReaccion").getAsInt());
        // The latitude matches the fix 13.6990 written without its trailing zero.
        assertEquals("13.699", call.get("latitud").getAsString());
        App.click(home.findViewById(R.id.click2));
        // Once the result is saved, click2 leaves Gestion for Categorias.
        assertTrue(screen(home) instanceof Categorias);
    }

    /** Logs in with a GPS fix and calls María Elena López's 22334455 from the portfolio's row menu. */
    static Home llamada() throws Exception {
        Home home = App.login("gestor1", "Clave2024");
        App.click(home.findViewById(R.id.click1));
        // The fix is set after the list opens and before the call, so the call's record carries
        // it.
        Device.gpsFix(13.6990, -89.1915);
        App.click(row(list(home), "cliente", "María Elena López").findViewById(R.id.menuE));
        pick(home, R.id.spnReporte, "Llamar");
        // After "Llamar", the same spinner offers the client's phone numbers, and picking one
        // makes the call.
        pick(home, R.id.spnReporte, "22334455");
        return home;
    }

    /** The call's form takes a payment too, through its popup. */
    @Test
    public void llamadaConPagoRecibido() throws Exception {
        Home home = llamada();
        pick(home, R.id.spnAccion2, "Cobro");
        App.click(home.findViewById(R.id.contactado));
        pick(home, R.id.spnReacciones, "Pago recibido");
        // The payment popup is filled with receipt number R-300.
        GestionJobsTest.pago(home, "R-300");
        assertEquals(1, sent("idReaccion", "62").get("isllamada").getAsInt());
        // The payment is stored under "pagos" apart from the activity record.
        assertEquals("R-300", App.server.stored("gestor1", "pagos").get(0).get("numeroComprobante").getAsString());
    }

    @Test
    public void mensajeDeWhatsAppDesdeLaPlantilla() throws Exception {
        Home home = App.login("gestor1", "Clave2024");
        App.click(home.findViewById(R.id.click1));
        Device.gpsFix(13.6990, -89.1915);
        App.click(row(list(home), "cliente", "María Elena López").findViewById(R.id.rwMain));
        App.click(home.findViewById(R.id.whatsapp));
        pick(home, R.id.spnAcciones, "Cobro");
        String text = ((TextView) home.findViewById(R.id.txtObservaciones)).getText().toString();
        // Choosing the action fills txtObservaciones from a template with the client's name and
        // credit.
        assertTrue(text, text.startsWith("Estimado(a) María Elena López, su crédito CR-01001 tiene"));
        pick(home, R.id.spnMotivos, "Enfermedad");
        App.click(home.findViewById(R.id.btnGuardar));
        // The phone is picked after saving. The wa.me link uses that number with 503 in front and
        // the URL-encoded message.
        pick(home, R.id.spnTelefonos, "70112233");
        Intent wa = shadowOf(home).getNextStartedActivity();
        assertTrue(wa.getDataString(), wa.getDataString().startsWith("https://wa.me/50370112233?text=Estimado(a)%20Mar"));
        // The stored record's observation is exactly the template text shown in the form.
        assertEquals(text, sent("whatsapp", "1").get("observacion").getAsString());

        App.click(home.findViewById(R.id.click1));
        App.click(row(list(home), "cliente", "María Elena López").findViewById(R.id.rwMain));
        App.click(home.findViewById(R.id.whatsapp));
        pick(home, R.id.spnAcciones, "Cobro a fiador");
        // "Cobro a fiador" asks for a guarantor, and the message is addressed to that guarantor
        // instead of the client.
        pick(home, R.id.spnFiador, "Pedro Ramírez");
        App.click(home.findViewById(R.id.btnGuardar));
        pick(home, R.id.spnTelefonos, "70001122");
        wa = shadowOf(home).getNextStartedActivity();
        assertTrue(wa.getDataString(), wa.getDataString().startsWith("https://wa.me/50370001122?text=Estimado(a)%20Pedro%20Ram%C3%ADrez%2C%20el%20cr%C3%A9dito%20CR-01001"));
        JsonObject fiador = sent("idReaccion", "61");
        // idFiador and the whatsapp flag are checked together as one string, "31 1".
        assertEquals("31 1", fiador.get("idFiador").getAsInt() + " " + fiador.get("whatsapp").getAsInt());
    }

    @Test
    public void clientesCercanosPorDistancia() throws Exception {
        Home home = App.login("gestor1", "Clave2024");
        App.click(home.findViewById(R.id.click4));
        // With no GPS fix yet, the nearby list is empty.
        assertEquals(0, ((RecyclerView) home.findViewById(R.id.rcvNear)).getAdapter().getItemCount());
        Device.gpsFix(13.7010, -89.2240);
        // The portfolio is opened again after the fix so the nearby screen is rebuilt from the new
        // position.
        App.click(home.findViewById(R.id.click1));
        App.click(home.findViewById(R.id.click4));
        RecyclerView near = home.findViewById(R.id.rcvNear);
        DB.RCAdapter rows = (DB.RCAdapter) near.getAdapter();
        assertTrue(rows.getItemCount() > 2);
        assertEquals("José Antonio Martínez", ((CarteraAll) rows.getItem(0)).getNombre());
        // The loop checks that each distance is no less than the one before it, so the list
        // ascends.
        for (int i = 1; i < rows.getItemCount(); i++)
            assertTrue(((CarteraAll) rows.getItem(i - 1)).getDis() <= ((CarteraAll) rows.getItem(i)).getDis());
    }

    /** The last activity record the server keeps with field = value, waited for up to 30 s (the socket sends in the background). */
    static JsonObject sent(String field, String value) throws Exception {
        JsonObject last = null;
        // Each pass scans every stored row and keeps the last match, so later rows win. App.settle
        // runs between passes, for up to 30000 ms.
        for (long end = System.currentTimeMillis() + 30000; last == null && System.currentTimeMillis() < end; App.settle())
            for (JsonObject row : App.server.stored("gestor1", "registroActividades"))
                if (row.has(field) && value.equals(row.get(field).getAsString())) last = row;
        // A timeout fails the test with the field and value that were never found.
        assertNotNull("not sent: " + field + "=" + value, last);
        return last;
    }

    private static Home verInfo(String cliente) throws Exception {
        Home home = App.login("gestor1", "Clave2024");
        App.click(home.findViewById(R.id.click1));
        App.click(row(list(home), "cliente", cliente).findViewById(R.id.menuE));
        pick(home, R.id.spnReporte, "Ver Info de Crédito");
        return home;
    }

    /**
     * The screen is whatever fragment currently fills home_main.
     */
    static Fragment screen(Home home) {
        return home.getSupportFragmentManager().findFragmentById(R.id.home_main);
    }

    static RecyclerView list(Home home) {
        // The search is limited to home_main, so only the current screen's rcView is found.
        return home.findViewById(R.id.home_main).findViewById(R.id.rcView);
    }

    static void search(Home home, String text) throws Exception {
        ((SearchView) home.findViewById(R.id.txtSearch)).setQuery(text, true);
        App.settle();
    }

    /** The row whose item has field = value, scrolled into view. */
    static View row(RecyclerView rc, String field, String value) throws Exception {
        // Items are matched by model field, not by text on screen, so rows that are not laid out
        // are found too.
        DB.RCAdapter rows = (DB.RCAdapter) rc.getAdapter();
        for (int i = 0; i < rows.getItemCount(); i++) {
            if (value.equals(DB.getValueByKey(rows.getItem(i), field))) {
                // Scrolling and settling make the view holder exist. Otherwise
                // findViewHolderForAdapterPosition returns null and the call fails.
                rc.scrollToPosition(i);
                App.settle();
                return rc.findViewHolderForAdapterPosition(i).itemView;
            }
        }
        // No matching item fails the test, naming the field and value.
        throw new AssertionError("no row " + field + "=" + value);
    }

    static String value(RecyclerView rc, String field, String value, String other) {
        DB.RCAdapter rows = (DB.RCAdapter) rc.getAdapter();
        for (int i = 0; i < rows.getItemCount(); i++)
            if (value.equals(DB.getValueByKey(rows.getItem(i), field))) return DB.getValueByKey(rows.getItem(i), other);
        throw new AssertionError("no row " + field + "=" + value);
    }

    /** The options of the spinner that the row's "Más" opened, after its empty first row. */
    static String options(Home home) {
        Spinner spinner = home.findViewById(R.id.spnReporte);
        StringBuilder all = new StringBuilder();
        // Starts at 1 to skip the empty first row. Each option's text comes from a view the
        // adapter builds, cast to TextView.
        for (int i = 1; i < spinner.getCount(); i++)
            all.append(i > 1 ? "|" : "").append(((TextView) spinner.getAdapter().getView(i, null, spinner)).getText());
        return all.toString();
    }

    /** Picks the option that shows text in the spinner id, as a tap in its open list does. */
    static void pick(Home home, int id, String text) throws Exception {
        Spinner spinner = home.findViewById(id);
        // Index 0 is never picked, and the first option whose shown text matches wins.
        for (int i = 1; i < spinner.getCount(); i++) {
            if (text.contentEquals(((TextView) spinner.getAdapter().getView(i, null, spinner)).getText())) {
                // setSelection fires the spinner's listener as a tap would; settling lets its
                // effects finish.
                spinner.setSelection(i);
                App.settle();
                return;
            }
        }
        // The error names the spinner by its resource entry name.
        throw new AssertionError("no option " + text + " in " + home.getResources().getResourceEntryName(id));
    }

    /** The texts of the visible views, joined by "|". */
    static String texts(View view) {
        StringBuilder all = new StringBuilder();
        // Only the view's own visibility is checked; a hidden view drops its whole subtree.
        if (view.getVisibility() != View.VISIBLE) return "";
        // EditText and Button count as TextView here, and an empty one still adds a lone "|".
        if (view instanceof TextView) all.append(((TextView) view).getText()).append('|');
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) all.append(texts(((ViewGroup) view).getChildAt(i)));
        return all.toString();
    }
}

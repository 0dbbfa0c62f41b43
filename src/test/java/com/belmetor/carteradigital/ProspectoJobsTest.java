package com.belmetor.carteradigital;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;

import com.belmetor.carteradigital.host.App;
import com.belmetor.carteradigital.host.Device;
import com.belmetor.carteradigital.host.HostRunner;
import com.belmetor.carteradigital.libs.dataDB.model.MenuM;
import com.google.gson.Gson;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Prospects and groups through their surveys. */
@RunWith(HostRunner.class)
public class ProspectoJobsTest {

    static Home login(String user, String pass) throws Exception {
        Home home = App.login(user, pass);
        Device.gpsFix(13.70, -89.20);
        return home;
    }

    /**
     * Opens the drawer and taps the item of the menu code; the drawer then closes as the app's
     * flip-out animation would (view animations don't run without drawing).
     */
    static void menu(Home home, String code) throws Exception {
        DrawerLayout drawer = home.findViewById(R.id.drawer_layout);
        drawer.openDrawer(android.view.Gravity.START, false);
        App.settle();
        List<MenuM> items = new MenuM().getCategoriasM(0);
        for (int i = 0; i < items.size(); i++)
            if (items.get(i).cd.equals(code)) App.click(((ViewGroup) home.findViewById(R.id.left_drawer)).getChildAt(i));
        drawer.closeDrawer(android.view.Gravity.START, false);
        App.settle();
    }

    /** The first shown view under root whose text starts with text. */
    static TextView text(View root, String text) {
        if (root.getVisibility() != View.VISIBLE) return null;
        if (root instanceof TextView && (((TextView) root).getText().toString().startsWith(text) || text.equals(String.valueOf(((TextView) root).getHint()))))
            return (TextView) root;
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                TextView t = text(((ViewGroup) root).getChildAt(i), text);
                if (t != null) return t;
            }
        return null;
    }

    /** Taps the row or button that shows text on the screen or its popup. */
    static void tap(Home home, String text) throws Exception {
        View v = text(home.findViewById(R.id.popup), text);
        tap(v != null ? home.findViewById(R.id.popup) : home.findViewById(R.id.home_main), text);
    }

    static void tap(View root, String text) throws Exception {
        View v = text(root, text);
        if (v == null) throw new AssertionError("not shown: " + text);
        while (!v.hasOnClickListeners()) v = (View) v.getParent();
        App.click(v);
    }

    /** The row of the survey question labelled pregunta. */
    static View question(Home home, String pregunta) {
        View v = text(home.findViewById(R.id.home_main), pregunta);
        while (v.getId() != R.id.idContorno) v = (View) v.getParent();
        return (View) v.getParent();
    }

    static void answer(Home home, String pregunta, String text) {
        ((TextView) question(home, pregunta).findViewById(R.id.edit)).setText(text);
    }

    static String shown(Home home, String pregunta) {
        return ((TextView) question(home, pregunta).findViewById(R.id.edit)).getText().toString();
    }

    /** Opens the question's list and taps the option. */
    static void choose(Home home, String pregunta, String option) throws Exception {
        App.click(question(home, pregunta).findViewById(R.id.spn));
        tap(home, option);
    }

    static void date(Home home, String pregunta, int y, int m, int d) throws Exception {
        App.click(question(home, pregunta).findViewById(R.id.editDate));
        DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
        dialog.updateDate(y, m - 1, d);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        App.settle();
    }

    /** The latest dialog's message, then its button. */
    static String dialog(int button) throws Exception {
        String message = String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        App.settle();
        return message;
    }

    /** Picks the option of the app's shared list (motives, drafts, actions). */
    static void pick(Home home, String option) throws Exception {
        Spinner spinner = home.findViewById(R.id.spnReporte);
        for (int i = 1; i < spinner.getAdapter().getCount(); i++)
            if (new Gson().toJson(spinner.getAdapter().getItem(i)).contains(option)) spinner.setSelection(i, false);
        App.settle();
    }

    /** Opens the prospect from the portfolio's prospect category, found with the search box. */
    static void prospecto(Home home, String nombre) throws Exception {
        App.click(home.findViewById(R.id.click2));
        tap(home, "Prospectos");
        ((android.widget.SearchView) home.findViewById(R.id.txtSearch)).setQuery(nombre, true);
        App.settle();
        tap(home, nombre);
    }

    static void save(Home home) throws Exception {
        App.click(home.findViewById(R.id.btnOk));
    }

    /** The first form of the prospect survey, answered. */
    static void datosPersonales(Home home) throws Exception {
        answer(home, "Nombres", "Ana María");
        answer(home, "Apellidos", "López");
        answer(home, "Número de documento", "123456789");
        date(home, "Fecha de nacimiento", 1990, 3, 15);
        choose(home, "Estado civil", "Casado(a)");
        choose(home, "Departamento", "San Salvador");
        choose(home, "Municipio", "Mejicanos");
        answer(home, "Dirección de la casa", "Calle 5 casa 10");
        answer(home, "Número de dependientes", "2");
    }

    static String server(String list) {
        return App.server.stored("gestor1", list).toString();
    }

    static boolean server(String list, String text) throws Exception {
        return server("gestor1", list, text);
    }

    /** Whether the server came to hold text in the user's list within 30 s (the socket sends in the background). */
    static boolean server(String user, String list, String text) throws Exception {
        for (long end = System.currentTimeMillis() + 30000; !App.server.stored(user, list).toString().contains(text) && System.currentTimeMillis() < end; ) App.settle();
        return App.server.stored(user, list).toString().contains(text);
    }

    /** Refused while incomplete; saved with its script answer; on the server after the sync, its file with the age. */
    @Test
    public void nuevoProspecto() throws Exception {
        Home home = login("gestor1", "Clave2024");
        menu(home, "NCL");
        save(home);
        String refused = dialog(DialogInterface.BUTTON_POSITIVE);
        assertTrue(refused, refused.contains("Falta Información") && refused.contains("- Nombres"));
        datosPersonales(home);
        String edad = String.valueOf(java.time.Period.between(java.time.LocalDate.of(1990, 3, 15), java.time.LocalDate.now()).getYears());
        assertEquals(edad, shown(home, "Edad"));
        assertEquals("12345678-9", shown(home, "Número de documento"));
        save(home);
        assertTrue(ShadowToast.showedToast("Registro de cliente creado correctamente"));
        assertTrue(server("registroActividades", "Mejicanos"));
        App.click(home.findViewById(R.id.yesPopup));
        assertEquals("Ana María López", ((TextView) home.findViewById(R.id.encabezado)).getText().toString());
        assertEquals(edad, ((TextView) home.findViewById(R.id.edad)).getText().toString().trim());
    }

    /** A server prospect's file: header, observed question answered, document opened, sent. */
    @Test
    public void fichaProspecto() throws Exception {
        Home home = login("gestor1", "Clave2024");
        prospecto(home, "Carmen Díaz");
        assertEquals("Solicitud de crédito", ((TextView) home.findViewById(R.id.Ename)).getText().toString());
        assertEquals("Nuevo", ((TextView) home.findViewById(R.id.Etipo)).getText().toString());
        tap(home, "Observaciones");
        assertEquals("La dirección no coincide con el recibo", ((TextView) question(home, "Dirección de la casa").findViewById(R.id.observacion)).getText().toString());
        answer(home, "Dirección de la casa", "Col. Escalón 5");
        save(home);
        assertTrue(ShadowToast.showedToast("Registrado correctamente"));
        App.click(((View) text(home.findViewById(R.id.home_main), "Documentos").getParent().getParent()).findViewById(R.id.FVico));
        pick(home, "Documento de identidad");
        String url = shadowOf(home).getNextStartedActivity().getDataString();
        assertTrue(url, url.contains("/document/9101/0/"));
        tap(home, "Enviar");
        assertTrue(server("observaciones", "COL. ESCALÓN 5"));
    }

    /** Without automatic sending the prospect stays local ("Temp-…"), opens in Prospecto2 with its form editable, and Enviar sends it. */
    @Test
    public void prospectoPendiente() throws Exception {
        Home home = login("gestor4", "Clave2026");
        menu(home, "NCL");
        datosPersonales(home);
        save(home);
        App.click(home.findViewById(R.id.noPopup));
        App.click(home.findViewById(R.id.click2));
        tap(home, "Prospectos");
        assertTrue(text(home.findViewById(R.id.home_main), "Temp-") != null);
        tap(home, "Ana María");
        assertEquals("Pendiente de envío", ((TextView) home.findViewById(R.id.Etipo)).getText().toString());
        App.click(home.findViewById(R.id.grupoF));
        tap(home.findViewById(R.id.rowsF), "Datos personales");
        assertEquals("Ana María", shown(home, "Nombres"));
        answer(home, "Nombres", "Ana Marisol");
        save(home);

        tap(home, "Enviar");
        assertTrue(server("gestor4", "registroActividades", "Ana Marisol"));
    }

    /** Leaving a started prospect asks for an RHZ motive; a server prospect is rejected too; both go with Sincronizar (gestor2: its logout leaves gestor1's session to the others). */
    @Test
    public void rechazarProspecto() throws Exception {
        Home home = login("gestor2", "Clave2025");
        menu(home, "NCL");
        answer(home, "Nombres", "Pedro");
        menu(home, "STR");
        assertTrue(dialog(DialogInterface.BUTTON_POSITIVE).startsWith("Debe rechazar el prospecto para poder salir"));
        pick(home, "Mala referencia");
        prospecto(home, "Jorge Mejía");
        tap(home, "Rechazar");
        dialog(DialogInterface.BUTTON_POSITIVE);
        pick(home, "No tiene negocio");
        shadowOf(home).clickMenuItem(R.id.action_home); // Home, then Sincronizar
        App.settle();
        shadowOf(home).clickMenuItem(R.id.action_home);
        dialog(DialogInterface.BUTTON_POSITIVE);
        assertEquals("[{\"idProspecto\":503,\"rechazado\":7}]", App.server.stored("gestor2", "rechazados").toString());
        assertTrue(server("gestor2", "registroActividades", "rechazado\\\":6"));
    }

    /** A new group from the GRP survey, on the server after the sync. */
    @Test
    public void nuevoGrupo() throws Exception {
        Home home = login("gestor1", "Clave2024");
        menu(home, "NGP");
        answer(home, "Nombre del grupo", "Las Palmas");
        answer(home, "Domicilio de reunión", "Casa comunal");
        choose(home, "Día de reunión", "Miércoles");
        App.click(question(home, "Ubicación del grupo").findViewById(R.id.btnSubmit));
        answer(home, "Número de integrantes", "12");
        // The socket sends only an upload that holds records (Upload.isEmpty): a new group's answers go over HTTP.
        home.data.io.disconnected();
        save(home);
        assertTrue(ShadowToast.showedToast("Grupo creado correctamente"));
        assertTrue(server("respuestas", "LAS PALMAS"));
    }
}

/*
 * Drives the group screens through Home: menu actions in the group portfolio, the activities of a
 * group gestión, group information, organisations and campaigns, with each test logging in first.
 * Views are found by exact text with find, and with row, which also scrolls the list; spinners are
 * set with this file's own pick. Results are checked through Toasts, the printed receipt, the
 * local models and stored, which searches the rows App.server keeps for gestor1. abrirGrupo starts
 * with the dashboard's click2, so gestionGrupal calls it again for each gestión after the previous
 * one is saved.
 */
package com.belmetor.carteradigital;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.belmetor.carteradigital.host.App;
import com.belmetor.carteradigital.host.Device;
import com.belmetor.carteradigital.host.HostRunner;
import com.belmetor.carteradigital.libs.dataDB.model.GruposAdesco;
import com.belmetor.carteradigital.libs.dataDB.model.Prospecto;
import com.belmetor.carteradigital.libs.dataDB.sync.GrupoProspecto;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Groups, their gestión and information, organisations, campaigns. */
@RunWith(HostRunner.class)
public class GrupoJobsTest {

    @Test
    public void carteraGrupoYMas() throws Exception {
        Home home = App.login("gestor1", "Clave2024");
        App.click(home.findViewById(R.id.click2));
        App.click(home.findViewById(R.id.catG));
        App.click(row(home, "Todos los grupos"));

        // Adds two prospects to group 21, then removes one, so prospect 503 loses its
        // idGrupoAdesco and one link row is left.
        mas(home, "Agregar Prospecto");
        elegir("Carmen Díaz", "Jorge Mejía");
        assertEquals(2, new GrupoProspecto().getGrupoProspecto(21).size());
        mas(home, "Remover Prospecto");
        elegir("Jorge Mejía");
        assertNull(new Prospecto().getP(503, 1).idGrupoAdesco);
        assertEquals(1, new GrupoProspecto().getGrupoProspecto(21).size());

        mas(home, "Finalizar Grupo");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        String mensaje = shadowOf(dialog).getMessage().toString();
        // The finalize confirmation lists the members by name with a leading dash, and accepting
        // it sets the group's state to 2.
        assertTrue(mensaje, mensaje.contains("-Carmen Díaz") && mensaje.contains("-Roberto Pérez"));
        App.click(dialog.getButton(DialogInterface.BUTTON_POSITIVE));
        assertEquals(2, new GruposAdesco().getGruposAdesco(21).idEstado);

        mas(home, "Ver miembros");
        assertNotNull(find(home.findViewById(R.id.home_main), "Marta Guzmán"));
        assertNotNull(find(home.findViewById(R.id.home_main), "Elena Rivas"));
        // Ver miembros shows the members by name, and Luis Flores is not among them.
        assertNull(find(home.findViewById(R.id.home_main), "Luis Flores"));

        // Home is pressed twice, and the server rows are checked only after the dialog that
        // follows is accepted.
        shadowOf(home).clickMenuItem(R.id.action_home);
        App.settle();
        shadowOf(home).clickMenuItem(R.id.action_home);
        App.settle();
        App.click(ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE));
        stored("gruposProspecto", "idProspecto", "501", "idGrupoAdesco", "21");
        stored("gruposAdesco", "idGrupoAdesco", "21");
    }

    @Test
    public void gestionGrupal() throws Exception {
        Home home = App.login("gestor1", "Clave2024");
        // One GPS fix and one bonded printer serve every gestión in this test.
        Device.gpsFix(13.7051, -89.2151);
        Device.bondPrinter("Impresora");

        View main = abrirGrupo(home, "Grupo Las Flores");
        pick(main, R.id.spnAcciones, "Cobro");
        pick(main, R.id.spnReacciones, "Promesa de pago");
        App.type(home, R.id.nMonto, "0");
        fecha(home, R.id.nfechapagar);
        App.click(home.findViewById(R.id.guardar));
        // An amount of 0 is refused with the promise message, and retyping 50 in the still-open
        // popup passes.
        assertEquals("Monto Prometido debe ser mayor a cero", ShadowToast.getTextOfLatestToast());
        App.type(home, R.id.nMonto, "50");
        App.click(home.findViewById(R.id.guardar));
        guardar(home);

        main = abrirGrupo(home, "Grupo Las Flores");
        pick(main, R.id.spnAcciones, "Cobro");
        pick(main, R.id.spnReacciones, "Pago recibido");
        App.type(home, R.id.nMonto, "60");
        App.type(home, R.id.nComprobante, "R-77");
        pick(home.findViewById(R.id.popup), R.id.spn, "Dólares");
        App.click(home.findViewById(R.id.guardar));
        guardar(home);
        // The printed receipt is the group receipt and names the group.
        assertTrue(Device.printed(), Device.printed().contains("RECIBO DE PAGO GRUPAL") && Device.printed().contains("Grupo: Grupo Las Flores"));

        main = abrirGrupo(home, "Grupo Las Flores");
        pick(main, R.id.spnAcciones, "Cobro");
        pick(main, R.id.spnReacciones, "Depósito en agencia");
        // 123456789 exceeds the deposit limit and is refused, while 75 is then accepted.
        App.type(home, R.id.nMonto, "123456789");
        fecha(home, R.id.nfechapagar);
        App.click(home.findViewById(R.id.guardar));
        assertEquals("Monto ingresado Sobrepasa limite", ShadowToast.getTextOfLatestToast());
        App.type(home, R.id.nMonto, "75");
        App.click(home.findViewById(R.id.guardar));
        guardar(home);

        main = abrirGrupo(home, "Grupo Las Flores");
        pick(main, R.id.spnAcciones, "Cierre de ficha");
        // Finds Elena's participant row, types her agreed instalment and taps her participation.
        View elena = participante(main, "Elena Rivas");
        ((EditText) elena.findViewById(R.id.idCuotaCF)).setText("10");
        App.click(elena.findViewById(R.id.clickParticipacion));
        guardar(home);

        main = abrirGrupo(home, "Grupo Las Flores");
        pick(main, R.id.spnAcciones, "Renovación");
        App.click(participante(main, "Elena Rivas").findViewById(R.id.clickRenovacion));
        App.click(home.findViewById(R.id.btnGuardar));
        // After btnGuardar the report spinner offers Solicitud de crédito, and the success Toast
        // is checked only after that choice.
        pick(home.findViewById(R.id.drawer_layout), R.id.spnReporte, "Solicitud de crédito");
        assertEquals("Registro Exitoso", ShadowToast.getTextOfLatestToast());

        main = abrirGrupo(home, "Grupo San José");
        // Opening Grupo San José brings up a popup that cancelar dismisses first.
        App.click(home.findViewById(R.id.cancelar));
        pick(main, R.id.spnAcciones, "Desembolso");
        pick(main, R.id.spnReacciones, "Capacitación del grupo");
        App.type(home, R.id.nMonto, "1200");
        App.click(home.findViewById(R.id.guardar));
        // Without the member count, dates and time the disbursement is refused; each fecha accepts
        // its picker's current value.
        assertEquals("Complete todos los campos", ShadowToast.getTextOfLatestToast());
        App.type(home, R.id.nIntegrantes, "5");
        fecha(home, R.id.nfechaDes);
        fecha(home, R.id.nfecha);
        fecha(home, R.id.nHora);
        App.click(home.findViewById(R.id.guardar));
        guardar(home);

        main = abrirGrupo(home, "Grupo San José");
        App.click(home.findViewById(R.id.cancelar));
        pick(main, R.id.spnAcciones, "Desembolso");
        pick(main, R.id.spnReacciones, "Visto bueno del grupo");
        App.type(home, R.id.nMonto, "900");
        App.type(home, R.id.nIntegrantes, "4");
        // Transferencia is chosen in the popup's own spinner, and the vobo row later expects
        // idTipo 12.
        pick(home.findViewById(R.id.popup), R.id.spnTipoDispersion, "Transferencia");
        fecha(home, R.id.nfecha);
        fecha(home, R.id.nHora);
        App.click(home.findViewById(R.id.guardar));
        guardar(home);

        // All gestiones are checked against the server at the end: group 21 for Las Flores and 22
        // for San José, with amounts as decimal strings such as 50.0, because stored compares
        // getAsString.
        stored("promesas", "idGrupoAdesco", "21", "montoPrometido", "50.0");
        stored("pagos", "idGrupoAdesco", "21", "numeroComprobante", "R-77", "montoPorCobrar", "60.0");
        // The observation begins with a line break before the payment text.
        stored("registroActividades", "idGrupo", "21", "pago", "1", "observacion", "\nPago aplicado: recibo R-77 por USD 60.00");
        stored("depositos", "idGrupoAdesco", "21", "montoDepositoo", "75.0");
        stored("acuerdos", "idCredito", "1008", "idCF", "2", "cuota", "10.0", "asistencia", "0");
        stored("acuerdos", "idCredito", "1007", "idCF", "1", "cuota", "25.0", "asistencia", "1");
        stored("acuerdos", "idCredito", "1008", "renovacion", "0", "asistencia", "1");
        stored("registroActividades", "idCredito", "1007", "tipoP", "1", "idReaccion", "29", "idEncuesta", "2");
        stored("capacitaciones", "idGrupoAdesco", "22", "monto", "1200.0", "integrantes", "5");
        stored("vobo", "idGrupoAdesco", "22", "monto", "900.0", "idTipo", "12");
    }

    @Test
    public void verInfoGrupo() throws Exception {
        Home home = App.login("gestor1", "Clave2024");
        App.click(abrirGrupo(home, "Grupo Las Flores").findViewById(R.id.infoGrupo));
        assertEquals("G-021", ((TextView) home.findViewById(R.id.codGru)).getText().toString());
        assertEquals("Marta Guzmán", ((TextView) home.findViewById(R.id.liderGru)).getText().toString());
        // The member count is read as text, so the expected value is the string 2.
        assertEquals("2", ((TextView) home.findViewById(R.id.idMiembros)).getText().toString());
        View info = home.findViewById(R.id.home_main);
        for (String text : new String[]{"Información de Grupo", "Pagos del ciclo", "Ciclo", "Semana", "$25.00"})
            assertNotNull(text, find(info, text));
    }

    @Test
    public void organizaciones() throws Exception {
        Home home = App.login("gestor1", "Clave2024");
        App.click(home.findViewById(R.id.click2));
        App.click(home.findViewById(R.id.catO));
        App.click(row(home, "Todas"));
        assertNotNull(find(home.findViewById(R.id.home_main), "Asociación Comunal El Progreso"));
        // Choosing Cooperativa Los Pinos narrows the groups to its own, so Grupo San José is shown
        // and Grupo Las Flores is not.
        App.click(row(home, "Cooperativa Los Pinos"));
        assertNotNull(find(home.findViewById(R.id.home_main), "Grupo San José"));
        assertNull(find(home.findViewById(R.id.home_main), "Grupo Las Flores"));
    }

    @Test
    public void campanias() throws Exception {
        Home home = App.login("gestor1", "Clave2024");
        App.click(home.findViewById(R.id.click2));
        App.click(home.findViewById(R.id.catI));
        App.click(row(home, "Campañas"));
        assertNotNull(find(home.findViewById(R.id.home_main), "Crédito Escolar"));
        // A campaign row lists only its own clients: Sofía Castillo is shown, María Elena López is
        // not.
        App.click(row(home, "Renovación Anticipada"));
        assertNotNull(find(home.findViewById(R.id.home_main), "Sofía Castillo"));
        assertNull(find(home.findViewById(R.id.home_main), "María Elena López"));
    }

    /** A row the server keeps in list, with these key, value pairs. */
    static void stored(String list, String... pairs) {
        // Scans the rows in order and returns at the first row where every key exists with an
        // equal string value; pairs must alternate key and value, and an odd count runs past the
        // array. Numbers compare by their JSON string, so 50.0 does not match 50.
        for (JsonObject row : App.server.stored("gestor1", list)) {
            boolean match = true;
            for (int i = 0; i < pairs.length; i += 2)
                match &= row.has(pairs[i]) && row.get(pairs[i]).getAsString().equals(pairs[i + 1]);
            if (match) return;
        }
        // No row matched, so the message prints the list name and all its rows.
        throw new AssertionError(list + " " + App.server.stored("gestor1", list));
    }

    /** From the dashboard through Categorías → Grupos → "Todos los grupos" to the group's gestión. */
    static View abrirGrupo(Home home, String nombre) throws Exception {
        App.click(home.findViewById(R.id.click2));
        App.click(home.findViewById(R.id.catG));
        App.click(row(home, "Todos los grupos"));
        App.click(row(home, nombre).findViewById(R.id.rwMain));
        // Returns home_main, the container of the opened gestión, where the activity spinners and
        // participants are found.
        return home.findViewById(R.id.home_main);
    }

    /**
     * A refused save leaves a different Toast and fails here.
     */
    static void guardar(Home home) throws Exception {
        App.click(home.findViewById(R.id.btnGuardar));
        assertEquals("Registro Exitoso", ShadowToast.getTextOfLatestToast());
    }

    /** Taps a date or time field and accepts its picker. */
    static void fecha(Home home, int id) throws Exception {
        // The cast holds for date and time pickers, both AlertDialogs; no value is changed, so the
        // field gets the picker's initial date or time.
        App.click(home.findViewById(id));
        App.click(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE));
    }

    static View participante(View main, String nombre) {
        // Climbs from the name's TextView to the participant's row, the direct child of
        // contentParticipante; a name that is not found gives a NullPointerException.
        View v = find(main.findViewById(R.id.contentParticipante), nombre);
        while (((View) v.getParent()).getId() != R.id.contentParticipante) v = (View) v.getParent();
        return v;
    }

    /** Grupo Las Flores' "Más" menu, then option. */
    static void mas(Home home, String option) throws Exception {
        // The menu is always the one of Grupo Las Flores, and its options are picked from
        // spnReporte under the drawer.
        App.click(row(home, "Grupo Las Flores").findViewById(R.id.menuE));
        pick(home.findViewById(R.id.drawer_layout), R.id.spnReporte, option);
    }

    /** Picks the spinner's row that shows label, as a tap on it does. */
    static void pick(View root, int id, String label) throws Exception {
        // Compares the text of each adapter view, so those views must be TextViews; the selection
        // is set without animation, and settling lets the selection listener run.
        Spinner spinner = root.findViewById(id);
        for (int i = 0; i < spinner.getCount(); i++)
            if (((TextView) spinner.getAdapter().getView(i, null, spinner)).getText().toString().equals(label)) {
                spinner.setSelection(i, false);
                App.settle();
                return;
            }
        // No row has that label, so the test fails and names it.
        throw new AssertionError("no " + label);
    }

    /** In the open multi-choice dialog, ticks the rows that show these texts and accepts. */
    static void elegir(String... names) throws Exception {
        // Only children already laid out in the ListView are searched, and each match is clicked
        // once, which ticks it before the positive button accepts.
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        ListView list = d.getListView();
        for (String name : names)
            for (int i = 0; i < list.getCount(); i++)
                if (((TextView) list.getChildAt(i)).getText().toString().equals(name)) shadowOf(list).performItemClick(i);
        App.click(d.getButton(DialogInterface.BUTTON_POSITIVE));
    }

    /** The list row (the RecyclerView's child) that shows text, scrolling down to it. */
    static View row(Home home, String text) throws Exception {
        // Searches the whole home_main tree first; if the text is absent, the list is scrolled by
        // half its height, up to ten times.
        View v = find(home.findViewById(R.id.home_main), text);
        for (int i = 0; v == null && i < 10; i++) {
            RecyclerView list = home.findViewById(R.id.rcView);
            list.scrollBy(0, list.getHeight() / 2);
            App.settle();
            v = find(home.findViewById(R.id.home_main), text);
        }
        while (!(v.getParent() instanceof RecyclerView)) v = (View) v.getParent();
        // v is the RecyclerView's direct child; if the text never appeared, v is null and the
        // climb above throws.
        return v;
    }

    /**
     * Depth-first in child order: the first TextView whose whole text equals the given one is
     * returned, and a partial match does not count.
     */
    static View find(View v, String text) {
        if (v instanceof TextView && ((TextView) v).getText().toString().equals(text)) return v;
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
            View f = find(((ViewGroup) v).getChildAt(i), text);
            if (f != null) return f;
        }
        return null;
    }
}

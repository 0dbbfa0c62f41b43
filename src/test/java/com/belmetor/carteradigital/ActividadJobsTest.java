/*
 * Robolectric tests that log in as gestor1 and fill the Home screen's activity forms, reached
 * through the ADM, EDU and PRO menus, then check the history reached through HAC. Each test sets a
 * GPS fix before it opens a form. It then makes spinner choices by position through pick, which
 * selects and then calls App.settle. The tests check the latest toast and the last JSON row the
 * stub server stored for gestor1 under "registroActividades" or "imagenes". The local
 * RegistroActividades and FileActividad tables are checked too, to see what is still waiting to be
 * sent.
 */
package com.belmetor.carteradigital;

import android.view.View;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.belmetor.carteradigital.host.App;
import com.belmetor.carteradigital.host.Device;
import com.belmetor.carteradigital.host.HostRunner;
import com.belmetor.carteradigital.host.LaidOutSpinner;
import com.belmetor.carteradigital.libs.dataDB.model.DetalleActividades;
import com.belmetor.carteradigital.libs.dataDB.model.GruposAdesco;
import com.belmetor.carteradigital.libs.dataDB.sync.FileActividad;
import com.belmetor.carteradigital.libs.dataDB.sync.RegistroActividades;
import com.google.gson.JsonObject;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import stubserver.Server;

import Fragments.HomeContentMain;

import static com.belmetor.carteradigital.HomeJobsTest.answer;
import static com.belmetor.carteradigital.HomeJobsTest.menu;
import static com.belmetor.carteradigital.HomeJobsTest.screen;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The administrative, educational and promotional activities, and the history. */
@RunWith(HostRunner.class)
@Config(shadows = LaidOutSpinner.class)
public class ActividadJobsTest {

    /**
     * Runs once before any test in the class, so every test here reads the server state that
     * HomeJobsTest's setup prepares.
     */
    @BeforeClass
    public static void serverStateInAFile() throws Exception {
        // Delegates instead of copying the setup, so this class and HomeJobsTest start from the
        // same preparation code.
        HomeJobsTest.serverStateInAFile();
    }

    /** A detail with types asks for the type, one without asks for the total; the record, its GPS stamp and its photo reach the server. */
    @Test
    public void administrativeActivityIsSavedAndSent() throws Exception {
        Home home = App.login("gestor1", "Clave2024");
        // The fix is set before the form opens; its latitude is what the stored record carries
        // later (asserted as "13.6989").
        Device.gpsFix(13.6989, -89.1914);
        menu(home, "ADM");
        pick(home, R.id.spActividad, 2);
        assertEquals("Arqueo de caja", ((DetalleActividades) selected(home, R.id.spActividad)).detalle);
        // This first save is refused because the chosen detail still leaves a required field
        // empty; the toast shows the refusal.
        App.click(home.findViewById(R.id.btnGuardar));
        assertEquals("Complete todos los campos", ShadowToast.getTextOfLatestToast());
        // Position 1 is a detail that has types, so the type container becomes visible and a
        // second spinner must be filled.
        pick(home, R.id.spActividad, 1);
        assertEquals(View.VISIBLE, home.findViewById(R.id.tipoReunionContainer).getVisibility());
        pick(home, R.id.spTipoActividad, 2);
        assertEquals("Comité de crédito", ((DetalleActividades) selected(home, R.id.spTipoActividad)).detalle);
        App.type(home, R.id.txtObservaciones, "Comité de la semana");
        App.click(home.findViewById(R.id.btnFile));
        // Answers no to the file dialog's question; Device.takePhoto then supplies the picture
        // that the form attaches.
        answer("¿Que desea hacer?", false);
        Device.takePhoto(home);
        App.settle();
        App.click(home.findViewById(R.id.btnGuardar));
        assertEquals("Actividad guardada correctamente", ShadowToast.getTextOfLatestToast());
        assertTrue(screen() instanceof HomeContentMain);
        // The record is read back from the server, so these assertions prove the upload happened,
        // not just the local save.
        JsonObject sent = last(App.server.stored("gestor1", "registroActividades"));
        assertEquals(174, sent.get("idDetalle").getAsInt());
        assertEquals("13.6989", sent.get("latitud").getAsString());
        assertEquals("Comité de la semana", sent.get("observacion").getAsString());
        // The photo row and the activity row share idRegistroS, which is how the image is tied to
        // its record.
        assertEquals(sent.get("idRegistroS"), last(App.server.stored("gestor1", "imagenes")).get("idRegistroS"));
        // After a successful send, the local table holds no pending activity.
        assertEquals(0, new RegistroActividades().getAll().size());
    }

    /** The target is one of the groups (ConfApp.activityTo g); more participants than its members are refused. */
    @Test
    public void educationalActivityRefusesMoreParticipantsThanMembers() throws Exception {
        Home home = App.login("gestor1", "Clave2024");
        Device.gpsFix(13.6989, -89.1914);
        menu(home, "EDU");
        pick(home, R.id.spActividad, 1);
        pick(home, R.id.spOrganizacion, 2);
        assertEquals("Grupo Las Flores", ((GruposAdesco) selected(home, R.id.spOrganizacion)).nombre);
        // The group's member count fills txtIntegrantes; here it is 2, which is the limit for
        // participants.
        assertEquals("2", ((TextView) home.findViewById(R.id.txtIntegrantes)).getText().toString());
        App.type(home, R.id.txtParticipantes, "3");
        // Worked case: 3 participants against 2 members is refused with the toast. The next
        // attempt with 2 is accepted, so equal to the member count passes.
        App.click(home.findViewById(R.id.btnCalcular));
        assertEquals("Número de Participantes mayor a los integrantes", ShadowToast.getTextOfLatestToast());
        App.type(home, R.id.txtParticipantes, "2");
        App.click(home.findViewById(R.id.btnCalcular));
        assertEquals("Actividad guardada correctamente", ShadowToast.getTextOfLatestToast());
        JsonObject sent = last(App.server.stored("gestor1", "registroActividades"));
        assertEquals(19, sent.get("idActividad").getAsInt());
        assertEquals(21, sent.get("idGrupo").getAsInt());
        assertEquals(2, sent.get("participantes").getAsInt());
    }

    /** With no group ("NINGUNA") there are no members to exceed; the record goes without a group. */
    @Test
    public void promotionalActivityWithNoGroupIsSent() throws Exception {
        Home home = App.login("gestor1", "Clave2024");
        Device.gpsFix(13.6989, -89.1914);
        menu(home, "PRO");
        pick(home, R.id.spActividad, 2);
        pick(home, R.id.spOrganizacion, 1);
        // Position 1 is the "no group" entry, which shows 0 members. Even so, 15 participants are
        // accepted below, so the member limit does not apply without a group.
        assertEquals("0", ((TextView) home.findViewById(R.id.txtIntegrantes)).getText().toString());
        App.type(home, R.id.txtParticipantes, "15");
        App.click(home.findViewById(R.id.btnGuardar));
        assertEquals("Actividad guardada correctamente", ShadowToast.getTextOfLatestToast());
        JsonObject sent = last(App.server.stored("gestor1", "registroActividades"));
        assertEquals(182, sent.get("idDetalle").getAsInt());
        assertEquals(15, sent.get("participantes").getAsInt());
        // The record omits the idGrupo key entirely rather than sending a value for it.
        assertTrue(!sent.has("idGrupo"));
    }

    /** A record saved while the server is out stays unsent, listed before the sent ones; deleting it takes its photo too. */
    @Test
    public void historyListsUnsentThenSentAndDeletesUnsent() throws Exception {
        Home home = App.login("gestor1", "Clave2024");
        Device.gpsFix(13.6989, -89.1914);
        // The port is kept so the server can be restarted on the same address the app already
        // uses.
        int port = App.server.port();
        App.server.stop();
        menu(home, "PRO");
        pick(home, R.id.spActividad, 1);
        pick(home, R.id.spOrganizacion, 1);
        App.type(home, R.id.txtParticipantes, "4");
        App.click(home.findViewById(R.id.btnFile));
        answer("¿Que desea hacer?", false);
        Device.takePhoto(home);
        App.settle();
        App.click(home.findViewById(R.id.btnGuardar));
        // With the server stopped, saving reports the connection failure. The record stays local
        // as unsent.
        assertEquals("No se encontró el servidor: Connection refused", ShadowToast.getTextOfLatestToast());
        App.server = Server.start(port);

        menu(home, "HAC");
        RecyclerView rows = home.findViewById(R.id.rcvHistorial);
        int listed = rows.getAdapter().getItemCount();
        // Besides the new unsent record, the history also lists records already on the server.
        assertTrue(listed >= 3);
        // The unsent record comes first and shows the delete icon. Rows after it are sent and show
        // the upload icon.
        assertEquals("Feria de crédito", ((TextView) rows.getChildAt(0).findViewById(R.id.txtDetalle)).getText().toString());
        assertEquals(R.drawable.delete2, icon(rows.getChildAt(0)));
        // Only rows currently laid out are checked, because getChildCount counts child views, not
        // adapter items.
        for (int i = 1; i < rows.getChildCount(); i++) assertEquals(R.drawable.upload, icon(rows.getChildAt(i)));
        App.click(rows.getChildAt(0).findViewById(R.id.btnEliminar));
        answer("¿Seguro desea borrar esta actividad?", true);
        // Confirming the dialog removes exactly one item from the adapter.
        assertEquals(listed - 1, rows.getAdapter().getItemCount());
        assertEquals(R.drawable.upload, icon(rows.getChildAt(0)));
        assertEquals(0, new RegistroActividades().getAll().size());
        // Deleting the unsent record also removes its stored file row, so both local tables end up
        // empty.
        assertEquals(0, new FileActividad().getAll().size());
    }

    /**
     * Reads which drawable resource the button's image was created from, through Robolectric's
     * shadow. This only works when the image was set from a resource id.
     */
    static int icon(View row) {
        return shadowOf(((ImageView) row.findViewById(R.id.btnEliminar)).getDrawable()).getCreatedFromResId();
    }

    /**
     * Returns the most recent stored row. An empty list throws IndexOutOfBoundsException.
     */
    static JsonObject last(List<JsonObject> rows) {
        return rows.get(rows.size() - 1);
    }

    /**
     * Selects by adapter position and then settles, so the selection's listener has run before the
     * caller reads the screen.
     */
    static void pick(Home home, int spinner, int position) throws Exception {
        ((Spinner) home.findViewById(spinner)).setSelection(position);
        App.settle();
    }

    /**
     * Returns the adapter's model object; callers cast it to the model type that the spinner
     * holds.
     */
    static Object selected(Home home, int spinner) {
        return ((Spinner) home.findViewById(spinner)).getSelectedItem();
    }
}

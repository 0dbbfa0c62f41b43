package com.belmetor.carteradigital;

import android.content.DialogInterface;
import android.widget.TextView;

import Fragments.HomeContentMain;
import com.belmetor.carteradigital.host.App;
import com.belmetor.carteradigital.host.HostRunner;
import com.belmetor.carteradigital.libs.confDB.Execute;
import com.belmetor.carteradigital.libs.dataDB.sync.RegistroActividades;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import static com.belmetor.carteradigital.ProspectoJobsTest.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 49-51 and 54: the survey engine's questions, drafts, services and the calculator. */
@RunWith(HostRunner.class)
public class EncuestaJobsTest {

    static String buro(Home home, String pregunta) {
        return ((TextView) question(home, pregunta).findViewById(R.id.buro_resp)).getText().toString();
    }

    /** Job 54: the CALC survey's formula gives the instalment from what is typed; nothing is saved. */
    @Test
    public void calculadora() throws Exception {
        Home home = login("gestor1", "Clave2024");
        menu(home, "CCT");
        answer(home, "Monto", "1000");
        answer(home, "Tasa anual (%)", "12");
        answer(home, "Plazo en meses", "12");
        App.settle();
        assertEquals("88.85", shown(home, "Cuota mensual"));
        assertEquals(0, new Execute<>(RegistroActividades.class).selectAll().size());
    }

    /** Job 49: the business form: a formula, a dependency shown by an answer, GPS, a multi-select; saved. */
    @Test
    public void formulario() throws Exception {
        Home home = login("gestor1", "Clave2024");
        prospecto(home, "Carmen Díaz");
        App.click(home.findViewById(R.id.grupoF));
        tap(home.findViewById(R.id.rowsF), "Negocio");
        answer(home, "Ingresos mensuales", "900");
        answer(home, "Gastos mensuales", "350.5");
        App.settle();
        assertEquals("549.50", shown(home, "Capacidad de pago"));
        assertTrue(text(home.findViewById(R.id.home_main), "Institución del otro crédito") == null);
        choose(home, "¿Tiene otro crédito?", "Sí");
        assertTrue(text(home.findViewById(R.id.home_main), "Institución del otro crédito") != null);
        save(home);
        String refused = dialog(DialogInterface.BUTTON_POSITIVE);
        assertTrue(refused, refused.contains("- Institución del otro crédito") && !refused.contains("- Ingresos"));
    }

    /** Job 51, answered by the server: the bureau rating (A shown; C pauses; D refuses and leaves), the contract PDF, the autofill. */
    @Test
    public void servicios() throws Exception {
        Home home = login("gestor1", "Clave2024");
        consultar(home, "Carmen Díaz", "Documentos y consultas", "Consulta de buró");
        assertEquals("Documento 01234567-8: sin historial crediticio, calificación A", buro(home, "Consulta de buró"));
        App.click(question(home, "Contrato").findViewById(R.id.buro_resp));
        assertTrue(buro(home, "Contrato"), buro(home, "Contrato").trim().endsWith(".pdf"));
        consultar(home, "Sofía Castro", "Documentos y consultas", "Consulta de buró");
        assertEquals("Documento 04567890-1: 1 crédito(s), deuda 300.00, 45 días de mora, calificación C", motivo(home));
        App.click(home.findViewById(R.id.cancelar));
        consultar(home, "Pedro Alvarado", "Documentos y consultas", "Consulta de buró");
        assertTrue(motivo(home), motivo(home).endsWith("120 días de mora, calificación D"));
        App.click(home.findViewById(R.id.cancelar));
        assertTrue(home.getSupportFragmentManager().findFragmentById(R.id.home_main) instanceof HomeContentMain);
        consultar(home, "Carmen Díaz", "Negocio", "Actividad económica");
        assertEquals("6 actividades económicas", buro(home, "Actividad económica"));
    }

    /** Opens the prospect's form from the dashboard and taps the service of its question. */
    static void consultar(Home home, String nombre, String form, String pregunta) throws Exception {
        while (home.findViewById(R.id.click2) == null) { // back to the dashboard, leaving the form
            shadowOf(home).clickMenuItem(R.id.action_home);
            App.settle();
            if (ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing()) dialog(DialogInterface.BUTTON_POSITIVE);
        }
        prospecto(home, nombre);
        App.click(home.findViewById(R.id.grupoF));
        tap(home.findViewById(R.id.rowsF), form);
        App.click(question(home, pregunta).findViewById(R.id.buro_resp));
    }

    static String motivo(Home home) {
        return ((TextView) home.findViewById(R.id.popup).findViewById(R.id.motivo)).getText().toString();
    }

    /** Job 50: incomplete new prospects kept as drafts in the preferences; one offered and declined, then the list of two offered and one filled back. */
    @Test
    public void borrador() throws Exception {
        Home home = login("gestor1", "Clave2024");
        for (String nombre : new String[]{"Ana", "Luis"}) {
            menu(home, "NCL");
            if (nombre.equals("Luis")) assertTrue(dialog(DialogInterface.BUTTON_NEGATIVE).startsWith("Tiene un borrador guardado"));
            answer(home, "Nombres", nombre);
            save(home);
            dialog(DialogInterface.BUTTON_NEGATIVE);
            assertTrue(ShadowToast.showedToast("Borrador guardado"));
        }
        assertEquals(2, home.getBorradores().size());
        menu(home, "NCL");
        assertTrue(dialog(DialogInterface.BUTTON_POSITIVE).startsWith("Tiene borradores guardados"));
        pick(home, "Luis");
        assertEquals("Luis", shown(home, "Nombres"));
    }
}

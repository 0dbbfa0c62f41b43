package com.belmetor.carteradigital;

import android.content.DialogInterface;
import android.widget.TextView;

import com.belmetor.carteradigital.host.App;
import com.belmetor.carteradigital.host.HostRunner;
import com.belmetor.carteradigital.libs.confDB.Execute;
import com.belmetor.carteradigital.libs.dataDB.sync.RegistroActividades;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowToast;

import static com.belmetor.carteradigital.ProspectoJobsTest.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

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

    /** Job 51: the bureau's rating and the contract PDF saved as the answer's file, answered by the server. */
    @Test
    public void servicios() throws Exception {
        Home home = login("gestor1", "Clave2024");
        prospecto(home, "Carmen Díaz");
        App.click(home.findViewById(R.id.grupoF));
        tap(home.findViewById(R.id.rowsF), "Documentos y consultas");
        App.click(question(home, "Consulta de buró").findViewById(R.id.buro_resp));
        assertEquals("Documento 01234567-8: sin historial crediticio, calificación A", buro(home, "Consulta de buró"));
        App.click(question(home, "Contrato").findViewById(R.id.buro_resp));
        assertTrue(buro(home, "Contrato"), buro(home, "Contrato").trim().endsWith(".pdf"));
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

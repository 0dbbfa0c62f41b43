/*
 * Drives the survey screens through Home by tapping views and answering dialogs, then checks what
 * is shown, which Toasts appear, what the local tables read through Execute hold and which drafts
 * Home keeps. The steering helpers come by static import from ProspectoJobsTest. Each test logs in
 * first and builds on the screen the previous step left, so the order of steps inside a test
 * matters. consultar brings the app back to the dashboard and starts a question's service, and
 * motivo reads the motive text of the popup that the service opens.
 */
package com.belmetor.carteradigital;

import android.content.DialogInterface;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import Fragments.HomeContentMain;
import com.belmetor.carteradigital.host.App;
import com.belmetor.carteradigital.host.Device;
import com.belmetor.carteradigital.host.HostRunner;
import com.belmetor.carteradigital.libs.confDB.Execute;
import com.belmetor.carteradigital.libs.dataDB.cast.PreguntaRBorrador;
import com.belmetor.carteradigital.libs.dataDB.sync.PreguntasRespondidas;
import com.belmetor.carteradigital.libs.dataDB.sync.ProspectosRechazados;
import com.belmetor.carteradigital.libs.dataDB.sync.RegistroActividades;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.HashMap;
import java.util.Map;

import static com.belmetor.carteradigital.ProspectoJobsTest.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The survey engine's questions, drafts, services and the calculator. */
@RunWith(HostRunner.class)
public class EncuestaJobsTest {

    /**
     * Reads the text that a question's buro_resp view shows once its service has answered; the
     * cast expects that view to be a TextView.
     */
    static String buro(Home home, String pregunta) {
        return ((TextView) question(home, pregunta).findViewById(R.id.buro_resp)).getText().toString();
    }

    /** The CALC survey's formula gives the instalment from what is typed; nothing is saved. */
    @Test
    public void calculadora() throws Exception {
        Home home = login("gestor1", "Clave2024");
        menu(home, "CCT");
        answer(home, "Monto", "1000");
        answer(home, "Tasa anual (%)", "12");
        answer(home, "Plazo en meses", "12");
        // Settling runs the pending main-thread work, so the formula's result is on screen before
        // it is read.
        App.settle();
        // 88.85 is the level instalment for 1000 at 1 % a month over 12 months: 1000 × 0.01 / (1 −
        // 1.01^−12) ≈ 88.85, shown with two decimals.
        assertEquals("88.85", shown(home, "Cuota mensual"));
        // An empty RegistroActividades table shows that using the calculator writes no activity
        // record.
        assertEquals(0, new Execute<>(RegistroActividades.class).selectAll().size());
    }

    /**
     * The business form: a formula; a dependency shown and hidden by an answer; a required
     * question left empty refused; then the service, GPS, a multi-select, a search list and a
     * photo answered through their views, and the answers saved.
     */
    @Test
    public void formulario() throws Exception {
        Home home = login("gestor1", "Clave2024");
        prospecto(home, "Carmen Díaz");
        App.click(home.findViewById(R.id.grupoF));
        tap(home.findViewById(R.id.rowsF), "Negocio");
        answer(home, "Ingresos mensuales", "900");
        answer(home, "Gastos mensuales", "350.5");
        App.settle();
        // 900 − 350.5 = 549.50, and the formula's result is shown with two decimals.
        assertEquals("549.50", shown(home, "Capacidad de pago"));
        // Before Sí is answered, the dependent question is not in the view tree at all, so text
        // finds nothing.
        assertTrue(text(home.findViewById(R.id.home_main), "Institución del otro crédito") == null);
        choose(home, "¿Tiene otro crédito?", "Sí");
        assertTrue(text(home.findViewById(R.id.home_main), "Institución del otro crédito") != null);
        save(home);
        String refused = dialog(DialogInterface.BUTTON_POSITIVE);
        // The refusal must list the empty dependent question and must not list Ingresos, which
        // already has an answer.
        assertTrue(refused, refused.contains("- Institución del otro crédito") && !refused.contains("- Ingresos"));
        // Answering No hides the dependent question again, so it no longer blocks the save.
        choose(home, "¿Tiene otro crédito?", "No");
        assertTrue(text(home.findViewById(R.id.home_main), "Institución del otro crédito") == null);
        App.click(question(home, "Actividad económica").findViewById(R.id.buro_resp));
        App.click(question(home, "Ubicación del negocio").findViewById(R.id.btnSubmit));
        App.click(question(home, "Productos que vende").findViewById(R.id.spn));
        ListView productos = ShadowAlertDialog.getLatestAlertDialog().getListView();
        // Ticks the rows at positions 0 and 2; each row's view comes from the adapter, and the
        // position is passed as both position and id.
        for (int i : new int[]{0, 2}) productos.performItemClick(productos.getAdapter().getView(i, null, productos), i, i);
        dialog(DialogInterface.BUTTON_POSITIVE);
        App.click(question(home, "Tipo de local").findViewById(R.id.spn));
        ((TextView) home.findViewById(R.id.spn_search)).setText("quil");
        // Typing quil into the search field filters the pick list, and the looper is run twice
        // before the rows are counted; only Alquilado is expected to remain.
        App.settle();
        App.settle();
        assertEquals(1, ((RecyclerView) home.findViewById(R.id.spn_rcView)).getAdapter().getItemCount());
        tap(home, "Alquilado");
        App.click(question(home, "Foto del negocio").findViewById(R.id.btnSubmit));
        // Device.takePhoto supplies the picture that the photo question's button asked for.
        Device.takePhoto(home);
        App.settle();
        save(home);
        assertTrue(ShadowToast.showedToast("Registrado correctamente"));
        Map<Integer, PreguntasRespondidas> saved = new HashMap<>();
        for (PreguntasRespondidas p : new Execute<>(PreguntasRespondidas.class).selectAll()) saved.put(p.idPregunta, p);
        // Question 226 keeps the two ticked choices as comma-joined ids.
        assertEquals("2261,2263", saved.get(226).idRM);
        assertEquals(2292, (int) saved.get(229).idRespuesta);
        // The photo answer's observation is a file name made of digits, an underscore, any text
        // and .jpg.
        assertTrue(saved.get(230).observacion, saved.get(230).observacion.matches("\\d+_.+\\.jpg"));
        // No answer row for 228 may be saved, and the observation of 225 must begin with 13.7.
        assertTrue(!saved.containsKey(228) && saved.get(225).observacion.startsWith("13.7"));
    }

    /**
     * The services answered by the server: the bureau rating (A shown; C pauses; D refuses: with the
     * contract answered, the prospect is rejected with the motive picked), the contract PDF, the
     * autofill of the asking question and of another one, the pick list of the guarantors as references.
     */
    @Test
    public void servicios() throws Exception {
        Home home = login("gestor1", "Clave2024");
        consultar(home, "Carmen Díaz", "Documentos y consultas", "Consulta de buró");
        // Rating A only shows the service's text in the answer view, and the form stays open for
        // the next question.
        assertEquals("Documento 01234567-8: sin historial crediticio, calificación A", buro(home, "Consulta de buró"));
        App.click(question(home, "Contrato").findViewById(R.id.buro_resp));
        // The contract service answers with a PDF file name; trim tolerates surrounding
        // whitespace.
        assertTrue(buro(home, "Contrato"), buro(home, "Contrato").trim().endsWith(".pdf"));
        consultar(home, "Sofía Castro", "Documentos y consultas", "Consulta de buró");
        // Rating C opens the popup with the bureau summary as its motive, and cancelar closes it.
        assertEquals("Documento 04567890-1: 1 crédito(s), deuda 300.00, 45 días de mora, calificación C", motivo(home));
        App.click(home.findViewById(R.id.cancelar));
        // Here the contract is asked for first, so when Consulta de buró returns D the refusal can
        // go on to rejection.
        consultar(home, "Pedro Alvarado", "Documentos y consultas", "Contrato");
        App.click(question(home, "Consulta de buró").findViewById(R.id.buro_resp));
        assertTrue(motivo(home), motivo(home).endsWith("120 días de mora, calificación D"));
        App.click(home.findViewById(R.id.cancelar));
        // Picking the motive finishes the rejection: the app returns to HomeContentMain and stores
        // a ProspectosRechazados row for prospect 505 with rechazado 5.
        pick(home, "Sobreendeudamiento");
        assertTrue(home.getSupportFragmentManager().findFragmentById(R.id.home_main) instanceof HomeContentMain);
        ProspectosRechazados rechazo = new Execute<>(ProspectosRechazados.class).selectAll().get(0);
        assertEquals("505 5", rechazo.idProspecto + " " + rechazo.rechazado);
        consultar(home, "Carmen Díaz", "Negocio", "Actividad económica");
        // The service fills in its own question with a count text and also sets another question,
        // whose spn now reads No.
        assertEquals("6 actividades económicas", buro(home, "Actividad económica"));
        assertEquals("No", ((TextView) question(home, "¿Tiene otro crédito?").findViewById(R.id.spn)).getText().toString());
        consultar(home, "Sofía Castro", "Documentos y consultas", "Referencias personales");
        // Opens the guarantor pick list of the references question and takes the row at position
        // 1.
        App.click(question(home, "Referencias personales").findViewById(R.id.spnM));
        ListView referencias = ShadowAlertDialog.getLatestAlertDialog().getListView();
        referencias.performItemClick(referencias.getAdapter().getView(1, null, referencias), 1, 1);
        dialog(DialogInterface.BUTTON_POSITIVE);
        // After the choice, the question's outline is drawn from cuadro_f_v.
        assertEquals(R.drawable.cuadro_f_v, shadowOf(question(home, "Referencias personales").findViewById(R.id.idContorno).getBackground()).getCreatedFromResId());
        save(home); // refused for the photo and the bureau, kept as a draft
        String refused = dialog(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(refused, refused.contains("- Consulta de buró") && !refused.contains("Referencias"));
        // The draft keeps the chosen reference in its second question, id 234, as a JSON array of
        // id, name and value objects.
        PreguntaRBorrador guardada = home.getBorradores().get(0).preguntas.get(1);
        assertEquals("234 [{\"id\":34,\"name\":\"Elsa Molina - 70004455\",\"value\":\"70004455\"}]", guardada.idPregunta + " " + guardada.observacion);
    }

    /** Opens the prospect's form from the dashboard and taps the service of its question. */
    static void consultar(Home home, String nombre, String form, String pregunta) throws Exception {
        while (home.findViewById(R.id.click2) == null) { // back to the dashboard, leaving the form
            shadowOf(home).clickMenuItem(R.id.action_home);
            App.settle();
            // Leaving a form can ask for confirmation, which is accepted only while a dialog is
            // showing, because the latest AlertDialog may be an old one that is already closed.
            if (ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing()) dialog(DialogInterface.BUTTON_POSITIVE);
        }
        prospecto(home, nombre);
        App.click(home.findViewById(R.id.grupoF));
        tap(home.findViewById(R.id.rowsF), form);
        // Tapping the question's buro_resp view starts its service.
        App.click(question(home, pregunta).findViewById(R.id.buro_resp));
    }

    /**
     * Reads the motive text in the popup that a bureau pause or refusal opens.
     */
    static String motivo(Home home) {
        return ((TextView) home.findViewById(R.id.popup).findViewById(R.id.motivo)).getText().toString();
    }

    /** Incomplete new prospects kept as drafts in the preferences; one offered and declined, then the list of two offered and one filled back. */
    @Test
    public void borrador() throws Exception {
        Home home = login("gestor1", "Clave2024");
        for (String nombre : new String[]{"Ana", "Luis"}) {
            menu(home, "NCL");
            // On the second pass the single draft left from Ana is offered, and the negative
            // answer declines it and starts an empty form.
            if (nombre.equals("Luis")) assertTrue(dialog(DialogInterface.BUTTON_NEGATIVE).startsWith("Tiene un borrador guardado"));
            answer(home, "Nombres", nombre);
            save(home);
            // Saving the incomplete form is refused, and the negative answer keeps it as a draft,
            // as the Toast confirms.
            dialog(DialogInterface.BUTTON_NEGATIVE);
            assertTrue(ShadowToast.showedToast("Borrador guardado"));
        }
        // Declining the offer left Ana's draft in place, so two drafts are kept.
        assertEquals(2, home.getBorradores().size());
        menu(home, "NCL");
        // With two drafts the dialog offers a list, and picking Luis fills his Nombres answer back
        // into the form.
        assertTrue(dialog(DialogInterface.BUTTON_POSITIVE).startsWith("Tiene borradores guardados"));
        pick(home, "Luis");
        assertEquals("Luis", shown(home, "Nombres"));
    }
}

package com.belmetor.carteradigital;

import static com.belmetor.carteradigital.CarteraJobsTest.list;
import static com.belmetor.carteradigital.CarteraJobsTest.pick;
import static com.belmetor.carteradigital.CarteraJobsTest.row;
import static com.belmetor.carteradigital.CarteraJobsTest.screen;
import static com.belmetor.carteradigital.CarteraJobsTest.sent;
import static com.belmetor.carteradigital.CarteraJobsTest.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.TextView;

import com.belmetor.carteradigital.host.App;
import com.belmetor.carteradigital.host.Device;
import com.belmetor.carteradigital.host.HostRunner;
import com.belmetor.carteradigital.libs.DB;
import com.belmetor.carteradigital.libs.GPSUpdate;
import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.Calendar;

import Fragments.Gestion;
import Fragments.VerInfoCliente;

/** Jobs 22 to 27: a gestión, its result popups, the guarantor, a new phone, a payment, a renewal. */
@RunWith(HostRunner.class)
@Config(shadows = CarteraJobsTest.LaidOutSpinner.class)
public class GestionJobsTest {

    @Before
    public void freshStatics() {
        ReflectionHelpers.setStaticField(DB.class, "db1", null);
        ReflectionHelpers.setStaticField(DB.class, "db2", null);
        ReflectionHelpers.setStaticField(GPSUpdate.class, "tracking", false);
        VerInfoCliente.r = null;
    }

    @Test
    public void gestionConPromesaSeGuardaYSeSincroniza() throws Exception {
        Home home = visita("María Elena López", "Cobro", "Promesa de pago");
        type(home, R.id.nMonto, "50");
        date(home, R.id.nfechapagar, 2);
        App.click(home.findViewById(R.id.guardar));
        pick(home, R.id.spnMotivos, "Bajas ventas");
        App.click(home.findViewById(R.id.btnGuardar));
        assertEquals("Registro Exitoso", ShadowToast.getTextOfLatestToast());
        JsonObject gestion = sent("idReaccion", "1");
        assertEquals(2, gestion.get("idMotivo").getAsInt());
        assertEquals("13.699", gestion.get("latitud").getAsString());
        assertEquals(1, gestion.get("promesa").getAsInt());
        assertEquals(50, App.server.stored("gestor1", "promesas").get(0).get("montoPrometido").getAsInt());
    }

    @Test
    public void popupsDeResultadoGuardanSusCampos() throws Exception {
        Home home = visita("María Elena López", "Cobro", "Depósito en agencia");
        type(home, R.id.nMonto, "0");
        date(home, R.id.nfechapagar, 0);
        App.click(home.findViewById(R.id.guardar));
        assertEquals("Monto debe ser mayor a cero", ShadowToast.getTextOfLatestToast());
        type(home, R.id.nMonto, "40");
        App.click(home.findViewById(R.id.guardar));
        save(home, "Enfermedad");
        assertEquals(40, App.server.stored("gestor1", "depositos").get(0).get("montoDepositoo").getAsInt());

        visita(home, "María Elena López", "Cobro", "Verificar pago realizado");
        type(home, R.id.nMonto, "75");
        type(home, R.id.nComprobante, "B-7781");
        date(home, R.id.nfechapago, -1);
        App.click(home.findViewById(R.id.guardar));
        save(home, "Enfermedad");
        assertEquals("B-7781", App.server.stored("gestor1", "detallePagos").get(0).get("numeroComprobante").getAsString());

        visita(home, "María Elena López", "Cobro", "Reprogramar visita");
        pick(home, R.id.spnMotivos, "Enfermedad");
        App.click(home.findViewById(R.id.btnGuardar));
        assertEquals("Fecha de visita reprogramada no valida", ShadowToast.getTextOfLatestToast());
        answerDate(3);
        App.click(home.findViewById(R.id.btnGuardar));
        assertEquals("Registro Exitoso", ShadowToast.getTextOfLatestToast());
        assertTrue(sent("idReaccion", "5").get("fechaVisitaReprogramada").getAsString().length() > 0);
    }

    @Test
    public void fiadorDeLaGestionYCobroAFiador() throws Exception {
        Home home = gestion("María Elena López");
        pick(home, R.id.spnInfoFiador, "Pedro Ramírez");
        String shown = texts(home.findViewById(R.id.popup));
        assertTrue(shown, shown.contains("Barrio San Jacinto, San Salvador") && shown.contains("70001122"));
        App.click(home.findViewById(R.id.valor3));
        assertEquals("tel:70001122", shadowOf(home).getNextStartedActivity().getDataString());
        App.click(home.findViewById(R.id.aceptar));
        App.click(home.findViewById(R.id.visitado));
        pick(home, R.id.spnAcciones, "Cobro a fiador");
        pick(home, R.id.spnFiador, "Pedro Ramírez");
        App.click(home.findViewById(R.id.contactado));
        pick(home, R.id.spnReacciones, "Promesa de pago");
        App.click(home.findViewById(R.id.btnClose));
        pick(home, R.id.spnReacciones, "Depósito en agencia");
        type(home, R.id.nMonto, "20");
        date(home, R.id.nfechapagar, 0);
        App.click(home.findViewById(R.id.guardar));
        save(home, "Fiador sin ingresos");
        assertEquals(31, sent("idReaccion", "14").get("idFiador").getAsInt());
    }

    @Test
    public void telefonoNuevoSeGuardaYSeEnvia() throws Exception {
        Home home = gestion("María Elena López");
        App.click(home.findViewById(R.id.llamado));
        pick(home, R.id.spnAccion2, "Cobro");
        App.click(home.findViewById(R.id.nocontactado));
        pick(home, R.id.spnDetalle, "No contesta");
        pick(home, R.id.spnMotivos, "Enfermedad");
        App.click(home.findViewById(R.id.btnGuardar));
        pick(home, R.id.spnTelefonos, "Agregar Telefono");
        type(home, R.id.addTel, "7999");
        App.click(home.findViewById(R.id.aceptar));
        assertEquals("Teléfono Incorrecto", ShadowToast.getTextOfLatestToast());
        type(home, R.id.addTel, "79998888");
        App.click(home.findViewById(R.id.aceptar));
        assertEquals("79998888", sent("idReaccion", "24").get("telefono").getAsString());
        assertEquals("79998888", App.server.stored("gestor1", "telefonosCliente").get(0).get("telefono").getAsString());
    }

    @Test
    public void pagoEnLineaConSuRecibo() throws Exception {
        Device.bondPrinter("Impresora");
        Home home = visita("María Elena López", "Cobro", "Pago recibido");
        type(home, R.id.nMonto, "75");
        type(home, R.id.nComprobante, "R-100");
        pick(home, R.id.spn, "Dólares");
        App.click(home.findViewById(R.id.guardar));
        pick(home, R.id.spnMotivos, "Enfermedad");
        App.click(home.findViewById(R.id.btnGuardar));
        JsonObject pago = App.server.stored("gestor1", "pagoCuota").get(0);
        assertEquals("CR-01001", pago.get("referencia").getAsString());
        assertEquals("USD", pago.get("moneda").getAsString());
        assertEquals("R-100", App.server.stored("gestor1", "pagos").get(0).get("numeroComprobante").getAsString());
        assertTrue(Device.printed(), Device.printed().contains("Comprobante: R-100"));
    }

    @Test
    public void renovacionCreaProspectoDeLasRespuestas() throws Exception {
        Home home = visita("Ana Gabriela Ruiz", "Renovación", "Acepta renovación");
        save(home, "Tasa alta");
        JsonObject gestion = sent("idReaccion", "29");
        assertEquals(1, gestion.get("tipoP").getAsInt());
    }

    /** Logs in, opens the client's gestión from the portfolio with a GPS fix. */
    static Home gestion(String cliente) throws Exception {
        Home home = App.login("gestor1", "Clave2024");
        App.click(home.findViewById(R.id.click1));
        Device.gpsFix(13.6990, -89.1915);
        App.settle();
        App.click(row(list(home), "cliente", cliente).findViewById(R.id.rwMain));
        assertTrue(screen(home) instanceof Gestion);
        return home;
    }

    static Home visita(String cliente, String actividad, String resultado) throws Exception {
        Home home = gestion(cliente);
        return visita(home, cliente, actividad, resultado);
    }

    /** A visit of the activity, client contacted, with the result (its popup open, if any). */
    static Home visita(Home home, String cliente, String actividad, String resultado) throws Exception {
        if (!(screen(home) instanceof Gestion)) {
            App.click(home.findViewById(R.id.click1));
            App.click(row(list(home), "cliente", cliente).findViewById(R.id.rwMain));
        }
        App.click(home.findViewById(R.id.visitado));
        pick(home, R.id.spnAcciones, actividad);
        App.click(home.findViewById(R.id.contactado));
        pick(home, R.id.spnReacciones, resultado);
        return home;
    }

    static void save(Home home, String motivo) throws Exception {
        pick(home, R.id.spnMotivos, motivo);
        App.click(home.findViewById(R.id.btnGuardar));
        assertEquals("Registro Exitoso", ShadowToast.getTextOfLatestToast());
    }

    static void type(Home home, int id, String text) {
        ((EditText) home.findViewById(R.id.popup).findViewById(id)).setText(text);
    }

    /** Taps the date field and picks the day days from today in its calendar. */
    static void date(Home home, int id, int days) throws Exception {
        App.click(home.findViewById(R.id.popup).findViewById(id));
        answerDate(days);
    }

    static void answerDate(int days) throws Exception {
        DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DAY_OF_MONTH, days);
        dialog.updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        App.click(dialog.getButton(DialogInterface.BUTTON_POSITIVE));
    }
}

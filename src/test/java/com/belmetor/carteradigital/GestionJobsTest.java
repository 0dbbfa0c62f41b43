/*
 * Drives the client gestión screen reached from the portfolio. gestion logs in with a GPS fix and
 * opens a client, and visita marks the client visited, picks the activity, marks the client
 * contacted and picks the result, whose popup is then filled with type and date and saved with a
 * motive. Each test then checks the Toast, what sent (from CarteraJobsTest) finds for a reaction
 * id, and the lists App.server keeps for gestor1. The popup helpers look fields up under
 * R.id.popup, so they work only while that popup is open. Robolectric applies the LaidOutSpinner
 * shadow to every test here, and Galeria answers media queries for the attachment test.
 */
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

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.belmetor.carteradigital.host.App;
import com.belmetor.carteradigital.host.Device;
import com.belmetor.carteradigital.host.HostRunner;
import com.belmetor.carteradigital.host.LaidOutSpinner;
import com.belmetor.carteradigital.libs.dataDB.cast.Borrador;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.Base64;
import java.util.Calendar;
import java.util.List;

import Fragments.Gestion;
import Fragments.Prospectos;

/** A gestión, its result popups, the guarantor, a new phone, a payment, a renewal, attachments. */
@RunWith(HostRunner.class)
@Config(shadows = LaidOutSpinner.class)
public class GestionJobsTest {

    /**
     * Saving takes two steps: guardar accepts the result popup, and only the motive plus
     * btnGuardar register the gestión.
     */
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
        // 13.699 is the latitude fixed in gestion, 13.6990; its string form drops the trailing
        // zero.
        assertEquals("13.699", gestion.get("latitud").getAsString());
        assertEquals(1, gestion.get("casa").getAsInt());
        assertEquals(1, gestion.get("promesa").getAsInt());
        assertEquals(50, App.server.stored("gestor1", "promesas").get(0).get("montoPrometido").getAsInt());
    }

    @Test
    public void popupsDeResultadoGuardanSusCampos() throws Exception {
        // An amount of 0 is refused with a Toast while the popup stays open, so the amount can be
        // retyped and saved.
        Home home = visita("María Elena López", "Cobro", "Depósito en agencia");
        type(home, R.id.nMonto, "0");
        date(home, R.id.nfechapagar, 0);
        App.click(home.findViewById(R.id.guardar));
        assertEquals("Monto debe ser mayor a cero", ShadowToast.getTextOfLatestToast());
        type(home, R.id.nMonto, "40");
        App.click(home.findViewById(R.id.guardar));
        save(home, "Enfermedad");
        assertEquals(40, App.server.stored("gestor1", "depositos").get(0).get("montoDepositoo").getAsInt());

        // Passing the same home reuses the open Gestion screen, or reopens the client from the
        // portfolio if the screen has changed.
        visita(home, "María Elena López", "Cobro", "Verificar pago realizado");
        type(home, R.id.nMonto, "75");
        type(home, R.id.nComprobante, "B-7781");
        // The payment date is set one day in the past.
        date(home, R.id.nfechapago, -1);
        App.click(home.findViewById(R.id.guardar));
        save(home, "Enfermedad");
        assertEquals("B-7781", App.server.stored("gestor1", "detallePagos").get(0).get("numeroComprobante").getAsString());

        visita(home, "María Elena López", "Cobro", "Reprogramar visita");
        pick(home, R.id.spnMotivos, "Enfermedad");
        App.click(home.findViewById(R.id.btnGuardar));
        // Without a rescheduled date the save is refused; answerDate then uses the latest
        // DatePickerDialog, so a picker must already be open at this point.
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
        // valor3 in the guarantor popup starts an activity with the phone number as a tel: URI.
        App.click(home.findViewById(R.id.valor3));
        assertEquals("tel:70001122", shadowOf(home).getNextStartedActivity().getDataString());
        App.click(home.findViewById(R.id.aceptar));
        App.click(home.findViewById(R.id.visitado));
        pick(home, R.id.spnAcciones, "Cobro a fiador");
        pick(home, R.id.spnFiador, "Pedro Ramírez");
        App.click(home.findViewById(R.id.contactado));
        pick(home, R.id.spnReacciones, "Promesa de pago");
        // btnClose leaves the promise popup unsaved, so the result can be switched to a deposit.
        App.click(home.findViewById(R.id.btnClose));
        pick(home, R.id.spnReacciones, "Depósito en agencia");
        type(home, R.id.nMonto, "20");
        date(home, R.id.nfechapagar, 0);
        App.click(home.findViewById(R.id.guardar));
        save(home, "Fiador sin ingresos");
        // The gestión sent for reaction 14 must carry idFiador 31.
        assertEquals(31, sent("idReaccion", "14").get("idFiador").getAsInt());
    }

    @Test
    public void telefonoNuevoSeGuardaYSeEnvia() throws Exception {
        Home home = gestion("María Elena López");
        App.click(home.findViewById(R.id.llamado));
        pick(home, R.id.spnAccion2, "Cobro");
        // Not-contacted path: after the detail and the motive are saved, the phone spinner offers
        // Agregar Telefono.
        App.click(home.findViewById(R.id.nocontactado));
        pick(home, R.id.spnDetalle, "No contesta");
        pick(home, R.id.spnMotivos, "Enfermedad");
        App.click(home.findViewById(R.id.btnGuardar));
        pick(home, R.id.spnTelefonos, "Agregar Telefono");
        type(home, R.id.addTel, "7999");
        App.click(home.findViewById(R.id.aceptar));
        // A four-digit number is refused with a Toast, while the eight-digit one is accepted, sent
        // with the gestión for reaction 24 and added to the server's client phones.
        assertEquals("Teléfono Incorrecto", ShadowToast.getTextOfLatestToast());
        type(home, R.id.addTel, "79998888");
        App.click(home.findViewById(R.id.aceptar));
        assertEquals("79998888", sent("idReaccion", "24").get("telefono").getAsString());
        assertTrue(ProspectoJobsTest.server("telefonosCliente", "\"telefono\":\"79998888\""));
    }

    @Test
    public void pagoEnLineaConSuRecibo() throws Exception {
        Home home = pago(visita("María Elena López", "Cobro", "Pago recibido"), "R-099");
        // With no bonded printer the popup reports Bluetooth off; the expected string lists the
        // popup's texts, each followed by a bar.
        assertEquals("Impresora|Bluetooth desactivado|Reintentar|Cancelar|Continuar sin imprimir|", texts(home.findViewById(R.id.popup)));
        // btnGuardar in that popup goes on without printing, and the payment still registers.
        App.click(home.findViewById(R.id.popup).findViewById(R.id.btnGuardar));
        assertEquals("Registro Exitoso", ShadowToast.getTextOfLatestToast());
        // Once the printer is bonded, the second payment is printed, and its receipt text contains
        // Comprobante: R-100.
        Device.bondPrinter("Impresora");
        pago(visita(home, "María Elena López", "Cobro", "Pago recibido"), "R-100");
        List<JsonObject> pagos = App.server.stored("gestor1", "pagoCuota");
        assertEquals("R-099", pagos.get(0).get("numRecibo").getAsString());
        // The second pagoCuota row must carry reference CR-01001 and currency USD, and the second
        // pagos row the receipt R-100.
        assertEquals("CR-01001", pagos.get(1).get("referencia").getAsString());
        assertEquals("USD", pagos.get(1).get("moneda").getAsString());
        assertEquals("R-100", App.server.stored("gestor1", "pagos").get(1).get("numeroComprobante").getAsString());
        assertTrue(Device.printed(), Device.printed().contains("Comprobante: R-100"));
    }

    @Test
    public void renovacionCreaProspectoDeLasRespuestas() throws Exception {
        Home home = visita("Ana Gabriela Ruiz", "Renovación", "Acepta renovación");
        home.data.io.disconnected(); // the partial sync over HTTP answers before the screen goes on
        pick(home, R.id.spnMotivos, "Tasa alta");
        App.click(home.findViewById(R.id.btnGuardar));
        // Accepting the renewal sends the gestión with tipoP 1 and survey 2, and also keeps a
        // draft for credit 1003 and form 21 filled from the client's data.
        JsonObject gestion = sent("idReaccion", "29");
        assertEquals(1, gestion.get("tipoP").getAsInt());
        assertEquals(2, gestion.get("idEncuesta").getAsInt());
        Borrador datos = home.getBorradores().get(0);
        assertEquals("Ana Gabriela Ruiz|1003|21", datos.encabezado + "|" + datos.idCredito + "|" + datos.idFormulario);
        assertEquals("Ana Gabriela", datos.preguntas.get(0).observacion);
        assertEquals(2, (int) datos.preguntas.get(2).idRespuesta);
        // yesPopup opens the new prospect as a renewal of credit 1003, and its Datos personales
        // form shows the prefilled name.
        App.click(home.findViewById(R.id.yesPopup));
        assertEquals("Ana Gabriela Ruiz|Renovacion|1003", texts(home.findViewById(R.id.encabezado)) + texts(home.findViewById(R.id.Etipo)) + Prospectos.p.idCredito);
        App.click(home.findViewById(R.id.grupoF));
        ProspectoJobsTest.tap(home.findViewById(R.id.rowsF), "Datos personales");
        assertEquals("Ana Gabriela", ProspectoJobsTest.shown(home, "Nombres"));
    }

    @Test
    public void adjuntosDeCamaraGaleriaYDocumentoConSuLimite() throws Exception {
        // An 8×8 JPEG and a small PDF are written to external storage, so Galeria can point the
        // picture and document lists at real files.
        File dir = Environment.getExternalStorageDirectory(), foto = new File(dir, "IMG_1.jpg"), pdf = new File(dir, "recibo.pdf");
        try (OutputStream out = new FileOutputStream(foto)) {
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        Files.write(pdf.toPath(), "%PDF-1.4 recibo".getBytes());
        // Galeria answers every query made on the media authority.
        ShadowContentResolver.registerProviderInternal("media", new Galeria(foto, pdf));
        Home home = visita("María Elena López", "Cobro", "Se niega a pagar");
        // The images already on the server are counted first, so only this test's uploads are
        // compared.
        int images = App.server.stored("gestor1", "imagenes").size();
        App.click(home.findViewById(R.id.btnFile));
        // The negative answer of the attachment dialog takes the camera path, and Device.takePhoto
        // supplies its picture.
        answer(DialogInterface.BUTTON_NEGATIVE);
        Device.takePhoto(home);
        App.settle();
        adjuntar(home, DialogInterface.BUTTON_POSITIVE, "Camera", foto.getName());
        adjuntar(home, DialogInterface.BUTTON_NEGATIVE, "Download", pdf.getName());
        String shown = texts(home.findViewById(R.id.ll_File));
        // Three attachments are listed: two pictures (camera and gallery) and one document, each
        // with its own Borrar.
        assertTrue(shown, shown.matches("Adjuntar archivos\\|(IMG\\|\\d+\\.jpg\\|Borrar\\|){2}DOC\\|\\d+\\.pdf\\|Borrar\\|"));
        App.click(home.findViewById(R.id.btnFile));
        // A fourth attachment is refused once the limit of 3 is reached.
        assertEquals("Sobrepasará el limite definido de 3", ShadowToast.getTextOfLatestToast());
        save(home, "Enfermedad");
        List<JsonObject> sent = App.server.stored("gestor1", "imagenes");
        assertEquals(images + 3, sent.size());
        // The first upload shares idRegistroS with the gestión sent for reaction 18, which ties
        // the attachments to that record.
        assertEquals(sent("idReaccion", "18").get("idRegistroS"), sent.get(images).get("idRegistroS"));
        // The third upload is the PDF sent as Base64; the MIME decoder also accepts line breaks
        // inside it.
        assertEquals("%PDF-1.4 recibo", new String(Base64.getMimeDecoder().decode(sent.get(images + 2).get("b64").getAsString())));
    }

    /** The payment popup filled in dollars, then Guardar with a motive. */
    static Home pago(Home home, String recibo) throws Exception {
        type(home, R.id.nMonto, "25");
        type(home, R.id.nComprobante, recibo);
        pick(home, R.id.spn, "Dólares");
        // guardar accepts the popup, and the motive and btnGuardar then register the payment, or
        // first bring up the printer popup when no printer is bonded.
        App.click(home.findViewById(R.id.guardar));
        pick(home, R.id.spnMotivos, "Enfermedad");
        App.click(home.findViewById(R.id.btnGuardar));
        // Returns home so that a visita call can be wrapped and its screen used further.
        return home;
    }

    /** Adjuntar, then Foto (positive) or Documento, the folder, its file checked, Guardar, Sí. */
    private static void adjuntar(Home home, int which, String folder, String file) throws Exception {
        App.click(home.findViewById(R.id.btnFile));
        answer(DialogInterface.BUTTON_POSITIVE);
        // which picks Foto (positive) or Documento (negative), and each lists Galeria's folder for
        // it.
        answer(which);
        RecyclerView rc = home.findViewById(R.id.popup).findViewById(R.id.rcView);
        // Opens the folder row, then ticks the file through its checkBox1.
        App.click(row(rc, "name", folder));
        App.click(row(rc, "name", file).findViewById(R.id.checkBox1));
        App.click(home.findViewById(R.id.SaveImgs));
        // The last positive answer confirms attaching the ticked files.
        answer(DialogInterface.BUTTON_POSITIVE);
    }

    /**
     * Presses a button of the latest dialog; the cast fails if that dialog is not an AlertDialog.
     */
    private static void answer(int button) throws Exception {
        App.click(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button));
    }

    /** The device's media store: one picture in the album Camera, one document in Download. */
    static class Galeria extends ContentProvider {
        /**
         * The files that query hands out: foto under the folder Camera, pdf under Download.
         */
        final File foto, pdf;

        Galeria(File foto, File pdf) {
            this.foto = foto;
            this.pdf = pdf;
        }

        @Override
        public Cursor query(Uri uri, String[] columns, String where, String[] args, String order) {
            // Rows use the caller's projection, which must name exactly four columns, since
            // MatrixCursor rejects a row of a different length; the values are folder, path, 0 and
            // file name, in that order.
            MatrixCursor rows = new MatrixCursor(columns);
            // A uri whose path contains images gets the photo, and every other query gets the PDF.
            File file = uri.getPath().contains("images") ? foto : pdf;
            rows.addRow(new Object[]{file == foto ? "Camera" : "Download", file.getPath(), 0, file.getName()});
            return rows;
        }

        /**
         * Only query matters here; the other provider calls change nothing and return null or 0.
         */
        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String where, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String where, String[] args) { return 0; }
    }

    /** Logs in, opens the client's gestión from the portfolio with a GPS fix. */
    static Home gestion(String cliente) throws Exception {
        Home home = App.login("gestor1", "Clave2024");
        App.click(home.findViewById(R.id.click1));
        // The fix is set before settling, so it is in place when the client's gestión opens, and
        // its latitude is what later gestiones send.
        Device.gpsFix(13.6990, -89.1915);
        App.settle();
        // rwMain is the part of the portfolio row that opens the client's gestión.
        App.click(row(list(home), "cliente", cliente).findViewById(R.id.rwMain));
        assertTrue(screen(home) instanceof Gestion);
        return home;
    }

    /**
     * Fresh login and client gestión, then the visit with the given activity and result.
     */
    static Home visita(String cliente, String actividad, String resultado) throws Exception {
        Home home = gestion(cliente);
        return visita(home, cliente, actividad, resultado);
    }

    /** A visit of the activity, client contacted, with the result (its popup open, if any). */
    static Home visita(Home home, String cliente, String actividad, String resultado) throws Exception {
        // After a save the screen may no longer be Gestion, and the client is then reopened from
        // the portfolio without a new GPS fix.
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

    /**
     * The motive is chosen before btnGuardar, and a refused save fails the Toast assertion.
     */
    static void save(Home home, String motivo) throws Exception {
        pick(home, R.id.spnMotivos, motivo);
        App.click(home.findViewById(R.id.btnGuardar));
        assertEquals("Registro Exitoso", ShadowToast.getTextOfLatestToast());
    }

    /**
     * Finds the field inside the open popup; with no popup open, the lookup fails with a
     * NullPointerException.
     */
    static void type(Home home, int id, String text) {
        ((EditText) home.findViewById(R.id.popup).findViewById(id)).setText(text);
    }

    /** Taps the date field and picks the day days from today in its calendar. */
    static void date(Home home, int id, int days) throws Exception {
        App.click(home.findViewById(R.id.popup).findViewById(id));
        answerDate(days);
    }

    /**
     * Calendar.add rolls over month and year, so +1 on the last day of a month gives the first of
     * the next; Calendar.MONTH is zero-based, as updateDate expects.
     */
    static void answerDate(int days) throws Exception {
        DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DAY_OF_MONTH, days);
        dialog.updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        App.click(dialog.getButton(DialogInterface.BUTTON_POSITIVE));
    }
}

/*
 * Drives the route screen end to end through the App and Device helpers: building and saving a new
 * route as gestor2, opening the rows of today's route as gestor1, and printing a payment ticket
 * through a Bluetooth printer. Each test sets a GPS fix, logs in, then taps click5 to reach the
 * route list. The static helpers row, names, swipe and answer read and drive the RecyclerView's
 * attached children and the latest AlertDialog, and UbicacionJobsTest reuses them. Because only
 * attached children are read, a row outside the screen set by the config qualifier would not be
 * found.
 */
package com.belmetor.carteradigital;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.belmetor.carteradigital.host.App;
import com.belmetor.carteradigital.host.Device;
import com.belmetor.carteradigital.host.HostRunner;
import com.belmetor.carteradigital.host.LaidOutSpinner;
import com.belmetor.carteradigital.libs.dataDB.model.BT_Printer;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import static com.belmetor.carteradigital.CarteraJobsTest.pick;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The day's route, working from its list, the payment ticket on the Bluetooth printer. */
@RunWith(HostRunner.class)
@Config(qualifiers = "w360dp-h2000dp", shadows = LaidOutSpinner.class)
public class RutaJobsTest {

    /** A route of three stops (one recommended on the way), undo, too few to save, saved; the same day again gets 401. */
    @Test
    public void miRuta() throws Exception {
        Device.gpsFix(13.7000, -89.2000);
        Home home = App.login("gestor2", "Clave2025");
        App.click(home.findViewById(R.id.click5));
        App.click(home.findViewById(R.id.btnNewRuta));
        App.click(row(home, "María Elena López"));
        answer(DialogInterface.BUTTON_NEGATIVE); // home and business: the business
        // directions from the last stop, the business, to a row's home
        App.click(row(home, "Carlos Hernández").findViewById(R.id.btnMapa));
        // The business choice made in the dialog above decides the origin, so the directions start
        // from the business coordinates rather than from the home.
        assertTrue(shadowOf(home).getNextStartedActivity().getDataString().startsWith("https://www.google.com.sv/maps/dir/13.7001,-89.1890/13.6850,-89.2300/"));
        App.click(row(home, "Sofía Castillo")); // Ana Gabriela Ruiz, a priority client on the way, goes in before her
        App.click(home.findViewById(R.id.click2)); // undo: Sofía out
        // Kept so the next assertion can prove that tapping save with too few stops opened no new
        // dialog.
        AlertDialog last = ShadowAlertDialog.getLatestAlertDialog();
        App.click(home.findViewById(R.id.click5)); // two stops of three: no saving
        // assertSame compares identity, so any new dialog, even one with the same text, fails
        // here.
        assertSame(last, ShadowAlertDialog.getLatestAlertDialog());
        App.click(row(home, "Carlos Hernández"));
        // Switches the list to the route being built, so names reads the chosen stops in their
        // order.
        App.click(home.findViewById(R.id.miRuta));
        // Ana Gabriela Ruiz stays second because she went in ahead of Sofía, and the undo removed
        // only Sofía.
        assertEquals("María Elena López|Ana Gabriela Ruiz|Carlos Hernández|", names(home));
        App.click(home.findViewById(R.id.click5));
        answer(DialogInterface.BUTTON_POSITIVE);
        StringBuilder stops = new StringBuilder();
        // Stored rows follow the route order, so 1001 is María at her business (casa 0), 1003 is
        // the recommended Ana at home (rec 1), and 1004 is Carlos at home.
        for (JsonObject r : App.server.stored("gestor2", "ruta"))
            stops.append(r.get("idCredito")).append(" casa ").append(r.get("casa")).append(" rec ").append(r.get("rec")).append("|");
        assertEquals("1001 casa 0 rec 0|1003 casa 1 rec 1|1004 casa 1 rec 0|", stops.toString());
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Ruta guardada"));
        // After the save the dashboard fragment is back in home_main.
        assertTrue(home.getSupportFragmentManager().findFragmentById(R.id.home_main) instanceof Fragments.HomeContentMain);
        // Calling validarRuta directly repeats the server check without rebuilding the list, and
        // the unchanged count of three below proves that the refused route stored nothing.
        home.validarRuta(); // the same day's route again
        App.settle();
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Ya hay una ruta guardada en el servidor"));
        assertEquals(3, App.server.stored("gestor2", "ruta").size());
    }

    /** Today's route opens each row's screen, and a swipe shows the location buttons. */
    @Test
    public void diaRuta() throws Exception {
        Device.gpsFix(13.7000, -89.2000);
        Home home = App.login("gestor1", "Clave2024");
        App.click(home.findViewById(R.id.click5));
        // These are the five rows of gestor1's saved route, in the order the list shows them.
        assertEquals("María Elena López|José Antonio Martínez|Grupo Las Flores|Carmen Díaz|Actividad administrativa|", names(home));
        assertEquals(View.GONE, home.findViewById(R.id.PNewRuta).getVisibility());
        // Each kind of row opens its own fragment; the row name is the assertion message, so a
        // failure names the row.
        String[][] opens = {{"María Elena López", "Gestion"}, {"Grupo Las Flores", "GestionGrupal"},
                {"Carmen Díaz", "Prospectos"}, {"Actividad administrativa", "ActividadesAdministrativas"}};
        for (String[] o : opens) {
            App.click(row(home, o[0]).findViewById(R.id.rwMain));
            assertEquals(o[0], o[1], home.getSupportFragmentManager().findFragmentById(R.id.home_main).getClass().getSimpleName());
            // Back and settle return to the list before the next row is looked up again.
            home.onBackPressed();
            App.settle();
        }
        swipe(row(home, "José Antonio Martínez"));
        View r = row(home, "José Antonio Martínez");
        // INVISIBLE keeps the main view's space while the location buttons show in its place.
        assertEquals(View.INVISIBLE, r.findViewById(R.id.rwMain).getVisibility());
        assertTrue(r.findViewById(R.id.btnUbicacionCasa).isShown() && r.findViewById(R.id.btnUbicacionOficina).isShown());
    }

    /** A payment's ticket, with Bluetooth off first (the retry popup), then printed twice. */
    @Test
    public void ticket() throws Exception {
        Device.gpsFix(13.6990, -89.1915);
        Home home = App.login("gestor1", "Clave2024");
        // select returns the stored printer row; setting doublePrint and calling update persists
        // it, so the ticket is expected twice.
        BT_Printer printer = (BT_Printer) new BT_Printer().select();
        printer.doublePrint = 1; // the company's second copy
        printer.update();
        App.click(home.findViewById(R.id.click5));
        App.click(row(home, "María Elena López").findViewById(R.id.rwMain));
        App.click(home.findViewById(R.id.visitado));
        pick(home, R.id.spnAcciones, "Cobro");
        App.click(home.findViewById(R.id.contactado));
        pick(home, R.id.spnReacciones, "Pago recibido");
        App.type(home, R.id.nMonto, "25.50");
        App.type(home, R.id.nComprobante, "R-100");
        pick(home, R.id.spn, "Dólares");
        App.click(home.findViewById(R.id.guardar));
        pick(home, R.id.spnMotivos, "Enfermedad");
        App.click(home.findViewById(R.id.btnGuardar)); // Bluetooth is off: the retry popup
        assertEquals("Bluetooth desactivado", ((TextView) home.findViewById(R.id.msgImpresora)).getText().toString());
        // Nothing reaches the printer while Bluetooth is off.
        assertEquals("", Device.printed());
        // Bonding a printer named Impresora lets the retry find it.
        Device.bondPrinter("Impresora");
        App.click(home.findViewById(R.id.btnReintentar));
        String printed = Device.printed(), ticket = "RECIBO DE PAGO\r\nFinanciera Demo\r\nFecha: ";
        assertTrue(printed, printed.startsWith(ticket) && printed.contains("\r\nCliente: María Elena López\r\nCrédito: CR-01001\r\nMonto: USD 25.50\r\nComprobante: R-100\r\nGestor: Ana Morales\r\n0\n"));
        // With limit -1, split keeps trailing empty pieces, so the pieces minus one count the
        // headers: for two tickets the split gives an empty head and two bodies, and three minus
        // one is two.
        assertEquals(printed, 2, printed.split(ticket, -1).length - 1);
        assertEquals("Registro Exitoso", ShadowToast.getTextOfLatestToast());
    }

    /** A finger's swipe to the left across the row. */
    static void swipe(View row) throws Exception {
        // The events go to the RecyclerView, not to the row, so the list's own touch handling sees
        // the gesture.
        RecyclerView rc = (RecyclerView) row.getParent();
        // getTop is relative to the RecyclerView, so y is the row's middle in the list's
        // coordinates; x starts ten pixels in from the right edge.
        float y = row.getTop() + row.getHeight() / 2f, x = row.getWidth() - 10;
        long t = android.os.SystemClock.uptimeMillis();
        rc.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // Ten moves, ten milliseconds apart, each a tenth of the width further left: for a width
        // of 1000, x runs 890, 790, down to -10.
        for (int i = 1; i <= 10; i++) {
            rc.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, x - i * row.getWidth() / 10f, y, 0));
        }
        // The release comes at x 0, 120 ms after the press; settle then lets the swipe's animation
        // finish.
        rc.dispatchTouchEvent(MotionEvent.obtain(t, t + 120, MotionEvent.ACTION_UP, 0, y, 0));
        App.settle();
    }

    /**
     * Joins the idNombre text of each attached child in layout order, each followed by '|'; an
     * empty list gives an empty string.
     */
    static String names(Home home) {
        RecyclerView rc = home.findViewById(R.id.rcvRuta);
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < rc.getChildCount(); i++) b.append(((TextView) rc.getChildAt(i).findViewById(R.id.idNombre)).getText()).append("|");
        return b.toString();
    }

    /**
     * Returns the first attached row whose name matches exactly; the error lists the visible names
     * to show what was there instead.
     */
    static View row(Home home, String name) {
        RecyclerView rc = home.findViewById(R.id.rcvRuta);
        for (int i = 0; i < rc.getChildCount(); i++) if (((TextView) rc.getChildAt(i).findViewById(R.id.idNombre)).getText().toString().equals(name)) return rc.getChildAt(i);
        throw new AssertionError("no row " + name + " in " + names(home));
    }

    /**
     * Reads the newest android.app AlertDialog, so a dialog must already be showing when this is
     * called.
     */
    static void answer(int button) throws Exception {
        App.click(ShadowAlertDialog.getLatestAlertDialog().getButton(button));
    }
}

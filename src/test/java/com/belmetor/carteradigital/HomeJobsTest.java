/*
 * Robolectric tests drive the logged-in Home activity against a stub server, and each test starts
 * from its own App.login. They tap the dashboard, drawer, bottom bar and toolbar, then check the
 * shown fragment through ViewManager.currentFragment and the text of named views. The helpers at
 * the end answer the latest alert dialog, open a drawer item by its menu code, and advance and
 * draw frames so the drawer's animations progress. The server's state path is set once before any
 * test, so announcementsListAndBadge can stop the server and start it again on the same port.
 */
package com.belmetor.carteradigital;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.belmetor.carteradigital.host.App;
import com.belmetor.carteradigital.host.Device;
import com.belmetor.carteradigital.host.HostRunner;
import com.belmetor.carteradigital.host.LaidOutSpinner;
import com.belmetor.carteradigital.libs.ViewManager;
import com.belmetor.carteradigital.libs.dataDB.model.MenuM;
import com.belmetor.carteradigital.libs.dataDB.sync.RegistroActividades;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.time.Duration;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.List;

import Fragments.Anuncios;
import Fragments.Cartera;
import Fragments.Categorias;
import Fragments.ClientesCercanos;
import Fragments.Gestion;
import Fragments.Historial;
import Fragments.HomeContentMain;
import Fragments.MiRuta;
import Fragments.NuevoGrupo;
import stubserver.Server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Home's dashboard, the drawer, the bottom bar and toolbar, incidents and announcements. */
@RunWith(HostRunner.class)
@Config(qualifiers = "w360dp-h2000dp", shadows = LaidOutSpinner.class)
public class HomeJobsTest {

    /** The server keeps its state in a file, so that it can be stopped and started again. */
    @BeforeClass
    public static void serverStateInAFile() throws Exception {
        // createTempFile reserves a unique path, and the delete leaves nothing there until
        // something writes to it; deleteOnExit removes whatever is written there when the JVM
        // exits.
        File state = File.createTempFile("server", ".json");
        state.delete();
        state.deleteOnExit();
        // The path is passed only through the stubserver.state system property, so it must be set
        // before any test starts the server.
        System.setProperty("stubserver.state", state.getPath());
    }

    /** The dashboard's figures and counters, the counter's detail, the shortcuts and the unfinished call. */
    @Test
    public void dashboardShowsTheUsersFiguresAndResumesAnUnfinishedCall() throws Exception {
        Home home = App.login("gestor1", "Clave2024");
        assertEquals("Ana Morales", text(home, R.id.nombreC));
        assertEquals("Asesor de crédito", text(home, R.id.tipoUsuario));
        assertEquals("Capital Mora", text(home, R.id.saldoName));
        assertEquals("$5,400.00", text(home, R.id.carteraH));
        assertEquals("2 / 8", text(home, R.id.clientesH));
        assertEquals("1 / 2", text(home, R.id.moraH));
        // The closing date is expected to be the day before the test runs, in dd/MM/yyyy form; a
        // run on the first of a month therefore expects the last day of the previous month.
        assertEquals(LocalDate.now().minusDays(1).format(DateTimeFormatter.ofPattern("dd/MM/yyyy")), text(home, R.id.fechaCierre));
        assertEquals("Recuperación de mora", text(home, R.id.nameInd1));
        assertEquals("110.0%", text(home, R.id.Ind3Porceltual));
        ViewGroup counters = home.findViewById(R.id.contentCount);
        assertEquals(2, counters.getChildCount());
        // Only the first counter's figure is checked; it must read "1" before its detail is
        // opened.
        assertEquals("1", ((TextView) counters.getChildAt(0).findViewById(R.id.Count)).getText().toString());

        // Tapping the counter opens its detail panel, whose title and three rows are checked;
        // aceptar closes it before the shortcuts are tapped.
        App.click(counters.getChildAt(0).findViewById(R.id.ClickCount));
        assertEquals("Gestiones de cobro", text(home, R.id.titleDetalle));
        ViewGroup rows = home.findViewById(R.id.contentDetalle);
        assertEquals(3, rows.getChildCount());
        assertEquals("Cobro", ((TextView) rows.getChildAt(0).findViewById(R.id.nombreDetalle)).getText().toString());
        assertEquals("1", ((TextView) rows.getChildAt(0).findViewById(R.id.valorDetalle)).getText().toString());
        App.click(home.findViewById(R.id.aceptar));

        App.click(home.findViewById(R.id.tdCartera));
        assertTrue(screen() instanceof Cartera);
        // Back returns from Cartera first, so the next shortcut is tapped on the dashboard; settle
        // lets the fragment change finish.
        home.onBackPressed();
        App.settle();
        App.click(home.findViewById(R.id.tdMora));
        assertTrue(screen() instanceof Cartera);
        // Both shortcuts open the same fragment type, so the mora one is told apart only by the
        // static Cartera.id it leaves at 3.
        assertEquals(3, Cartera.id);

        // A call left without its result, as the phone call from a client's file leaves it.
        RegistroActividades call = new RegistroActividades();
        // The new record takes whatever id getMax returns.
        call.idRegistroActividad = call.getMax();
        call.idCredito = 1001;
        call.idCliente = 101;
        call.idGestor = 11;
        call.idActividad = 14;
        call.fechaGestion = "2024-01-01 10:00:00";
        call.telefono = "7777-0001";
        call.isllamada = 1;
        // The record must be stored before the STR item is tapped, because the resume prompt is
        // expected as soon as that item opens.
        assertTrue(call.insert());
        menu(home, "STR");
        answer("Tiene una gestion pendiente desea terminarla?", true);
        assertTrue(screen() instanceof Gestion);
    }

    /** Each item of the server's menu opens its screen; a screen with unsaved data asks before it is left. */
    @Test
    public void drawerItemsOpenTheirScreens() throws Exception {
        Home home = App.login("gestor1", "Clave2024");
        Device.gpsFix(13.6989, -89.1914);
        // Each pair is a drawer code and the simple class name of the fragment it opens. NGP comes
        // last, so the loop ends on NuevoGrupo, where the next steps type.
        String[][] screens = {{"NCL", "NuevoCliente"}, {"CCL", "Cartera"}, {"CCT", "CalculadorCuota"}, {"ADM", "ActividadesAdministrativas"},
                {"PRO", "ActividadesPromocionales"}, {"EDU", "ActividadEducativa"}, {"CRT", "MiRuta"}, {"HAC", "Historial"},
                {"HSI", "SeguimientoIncidencia"}, {"STR", "HomeContentMain"}, {"NGP", "NuevoGrupo"}};
        for (String[] item : screens) {
            menu(home, item[0]);
            assertEquals(item[1], screen().getClass().getSimpleName());
        }
        // Typing a group name gives NuevoGrupo unsaved data. Leaving then shows the warning: "no"
        // stays on NuevoGrupo and "yes" opens Historial.
        App.type(home, R.id.edit, "Grupo Los Pinos");
        menu(home, "HAC");
        answer("Al salir se perdera la información recolectada\n\n¿Desea continuar?", false);
        assertTrue(screen() instanceof NuevoGrupo);
        menu(home, "HAC");
        answer("Al salir se perdera la información recolectada\n\n¿Desea continuar?", true);
        assertTrue(screen() instanceof Historial);
    }

    /** The bottom bar's five buttons, the toolbar's two and the system back. */
    @Test
    public void bottomBarToolbarAndBack() throws Exception {
        Home home = App.login("gestor1", "Clave2024");
        Device.gpsFix(13.6989, -89.1914);
        Class<?>[] screens = {Cartera.class, Categorias.class, Anuncios.class, ClientesCercanos.class, MiRuta.class};
        // The arrays are parallel: buttons[i] must open screens[i].
        int[] buttons = {R.id.click1, R.id.click2, R.id.click3, R.id.click4, R.id.click5};
        for (int i = 0; i < buttons.length; i++) {
            App.click(home.findViewById(buttons[i]));
            assertEquals(screens[i], screen().getClass());
            // action_home brings each screen back to HomeContentMain, so every button is tapped
            // from the dashboard.
            shadowOf(home).clickMenuItem(R.id.action_home);
            App.settle();
            assertTrue(screen() instanceof HomeContentMain);
        }
        // Pressing action_home while already on the dashboard shows the sync prompt, which is
        // declined here.
        shadowOf(home).clickMenuItem(R.id.action_home);
        answer(home.getString(R.string.sync), false);

        menu(home, "HAC");
        menu(home, "HSI");
        // HSI was opened from HAC, so back returns to Historial rather than the dashboard.
        home.onBackPressed();
        App.settle();
        assertTrue(screen() instanceof Historial);
        shadowOf(home).clickMenuItem(R.id.action_home2);
        App.settle();
        assertTrue(screen() instanceof HomeContentMain);
    }

    /** The incidents of the login data, with their state. */
    @Test
    public void incidentsFromTheLoginData() throws Exception {
        Home home = App.login("gestor1", "Clave2024");
        menu(home, "HSI");
        RecyclerView rows = home.findViewById(R.id.rcvHistorial);
        // getChildCount counts only the rows laid out; the tall w360dp-h2000dp screen set in
        // @Config gives room for every row.
        assertEquals(2, rows.getChildCount());
        assertEquals("Financiera Demo #1", ((TextView) rows.getChildAt(0).findViewById(R.id.idName)).getText().toString());
        assertEquals("En revisión", ((TextView) rows.getChildAt(0).findViewById(R.id.idStatus)).getText().toString());
        assertEquals("Error al imprimir el recibo", ((TextView) rows.getChildAt(1).findViewById(R.id.idDescripcion)).getText().toString());
    }

    /** The badge counts the new announcements; the list merges both, sticky first; opening it reads them; an unreachable server shows the error panel. */
    @Test
    public void announcementsListAndBadge() throws Exception {
        Home home = App.login("gestor1", "Clave2024");
        assertEquals(View.VISIBLE, home.findViewById(R.id.notification_anuncio).getVisibility());
        // The badge shows three new announcements; after the list is opened and left, the badge is
        // gone.
        assertEquals("3", text(home, R.id.newAnuncios));
        App.click(home.findViewById(R.id.click3));
        RecyclerView rows = home.findViewById(R.id.rcViewAnuncios);
        String[] titles = {"Campaña de renovación", "Nueva versión de la aplicación", "Cierre de mes"};
        assertEquals(3, rows.getChildCount());
        for (int i = 0; i < 3; i++)
            assertEquals(titles[i], ((TextView) rows.getChildAt(i).findViewById(R.id.tituloAnuncio)).getText().toString());
        // A drawable on the first row's image shows that its picture was loaded.
        assertTrue(((ImageView) rows.getChildAt(0).findViewById(R.id.imgAnuncio)).getDrawable() != null);
        shadowOf(home).clickMenuItem(R.id.action_home);
        App.settle();
        assertEquals(View.GONE, home.findViewById(R.id.notification_anuncio).getVisibility());

        // The port is kept so the restarted server listens where the app already connects; the
        // state file lets the restarted server keep its data.
        int port = App.server.port();
        App.server.stop();
        App.click(home.findViewById(R.id.click3));
        // With the server stopped, opening the list shows the error panel instead of rows.
        assertEquals(View.VISIBLE, home.findViewById(R.id.PErrorAnuncio).getVisibility());
        App.server = Server.start(port);
        // Retrying once the server is back hides the panel and shows the same three announcements.
        App.click(home.findViewById(R.id.btnReintentar));
        assertEquals(View.GONE, home.findViewById(R.id.PErrorAnuncio).getVisibility());
        assertEquals(3, ((RecyclerView) home.findViewById(R.id.rcViewAnuncios)).getChildCount());
    }

    static Object screen() {
        return ViewManager.currentFragment;
    }

    static String text(Home home, int id) {
        return ((TextView) home.findViewById(id)).getText().toString();
    }

    /** Answers the dialog that shows, after checking its message. */
    static void answer(String message, boolean yes) throws Exception {
        // ShadowDialog returns the most recent dialog, which must still be showing, so answer is
        // called right after the action that opens it.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog != null && dialog.isShowing());
        assertEquals(message, ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        // The cast to AlertDialog gives access to its positive and negative buttons.
        App.click(((AlertDialog) dialog).getButton(yes ? DialogInterface.BUTTON_POSITIVE : DialogInterface.BUTTON_NEGATIVE));
    }

    /** Opens the drawer with the toolbar's menu button and taps the item of code cd. */
    static void menu(Home home, String cd) throws Exception {
        ViewGroup toolbar = home.findViewById(R.id.toolbar);
        // Every ImageButton on the toolbar is clicked; the drawer toggle is expected to be one of
        // them.
        for (int i = 0; i < toolbar.getChildCount(); i++)
            if (toolbar.getChildAt(i) instanceof ImageButton) App.click(toolbar.getChildAt(i));
        // 400 ms of frames let the drawer slide open before an item is tapped.
        frames(home, 400);
        List<MenuM> items = new MenuM().getCategoriasM(0);
        int i = 0;
        while (!items.get(i).cd.equals(cd)) i++;
        // The drawer's children are taken to be in the same order as that list, so index i picks
        // the matching row.
        App.click(((ViewGroup) home.findViewById(R.id.left_drawer)).getChildAt(i));
        // The longer 1000 ms wait lets the drawer close and the new screen appear.
        frames(home, 1000);
    }

    /** The screen's frames for ms milliseconds: the drawer's slide and the menu's animations run as they are drawn. */
    static void frames(Home home, int ms) throws Exception {
        // The bitmap only gives the decor view something to draw on; its size does not affect the
        // animations.
        Bitmap bitmap = Bitmap.createBitmap(360, 640, Bitmap.Config.ARGB_8888);
        // Time moves in 100 ms steps with a draw after each: 400 ms gives four steps, and a value
        // such as 250 gives three (0, 100, 200), so 300 ms pass.
        for (int t = 0; t < ms; t += 100) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            home.getWindow().getDecorView().draw(new Canvas(bitmap));
        }
        // Settling after the last frame runs any work that the final animation step posted.
        App.settle();
    }
}

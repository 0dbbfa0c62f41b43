/*
 * Covers the sign-in lifecycle against the App host's fake server: which screen launch opens, the
 * company code panel, password login and its remembered fields, an expired password changed on the
 * profile screen, the PIN lock with its PUK unlock, a lost server session restored during sync,
 * and closing the session from the drawer. Each test starts from App.launch or App.login and
 * follows started activities with App.follow, checking toasts, visibility and the local Usuario
 * and CarteraClientes tables. openDrawer is shared with SyncJobsTest, which opens drawer entries
 * by their index.
 */
package com.belmetor.carteradigital;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.test.platform.app.InstrumentationRegistry;

import Fragments.HomeContentMain;

import com.belmetor.carteradigital.host.App;
import com.belmetor.carteradigital.host.HostRunner;
import com.belmetor.carteradigital.libs.dataDB.model.CarteraClientes;
import com.belmetor.carteradigital.libs.dataDB.model.Usuario;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Launch, company code, login, password, PIN and PUK, session restore, close session. */
@RunWith(HostRunner.class)
public class SessionJobsTest {

    /** No data → Login; a logged-in user → the dashboard, the server's drawer menu, the socket. */
    @Test
    public void launchRoutesByTheLocalData() throws Exception {
        // With an empty local database, launch lands on Login.
        assertTrue(App.launch() instanceof Login);
        App.login("gestor1", "Clave2024");
        Home home = App.open(new Intent(RuntimeEnvironment.getApplication(), Home.class));
        // Opening Home after login must not redirect anywhere, so no activity is started.
        assertNull(shadowOf(home).getNextStartedActivity());
        assertTrue(home.getSupportFragmentManager().findFragmentById(R.id.home_main) instanceof HomeContentMain);
        assertTrue(home.data.io.connected());
        LinearLayout menu = openDrawer(home);
        // The server's menu has twelve entries; the last one, index 11, is the one the
        // close-session test taps.
        assertEquals(12, menu.getChildCount());
        assertEquals(View.VISIBLE, menu.getChildAt(11).getVisibility());
    }

    /** The code is checked, validated by the server (logo shows), and forgotten. */
    @Test
    public void companyCodeIsValidatedAndForgotten() throws Exception {
        Activity login = App.launch();
        View panel = login.findViewById(R.id.panelEmpresa);
        // An empty code and an unknown one each give their own toast; only a valid code hides the
        // panel.
        App.empresa(login, "");
        assertEquals("Falta código de empresa", ShadowToast.getTextOfLatestToast());
        App.empresa(login, "CARTERA");
        assertEquals("Código no válido", ShadowToast.getTextOfLatestToast());
        App.empresa(login, "carterademo01");
        assertEquals(View.GONE, panel.getVisibility());
        assertNotNull(((ImageView) login.findViewById(R.id.logo)).getDrawable());
        App.click(login.findViewById(R.id.btnEmpresa));
        // This confirmation is the androidx AlertDialog, unlike the android.app dialogs used
        // elsewhere in these tests.
        App.click(((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE));
        assertEquals(View.VISIBLE, panel.getVisibility());
        // A fresh launch still shows the panel, so the forgotten code does not come back.
        assertEquals(View.VISIBLE, App.launch().findViewById(R.id.panelEmpresa).getVisibility());
    }

    /** A wrong password shows the server's message; the right one fills the database; Recordar keeps it. */
    @Test
    public void loginFillsTheDatabaseAndRemembers() throws Exception {
        Activity login = App.launch();
        App.empresa(login, App.EMPRESA);
        App.ingresar(login, "gestor1", "Clave2000");
        assertEquals("Usuario o clave incorrectos", ShadowToast.getTextOfLatestToast());
        // Recordar is ticked before the successful login, so the second login's fields are kept.
        App.click(login.findViewById(R.id.remember));
        App.ingresar(login, "gestor1", "Clave2024");
        assertTrue(App.follow(login) instanceof Home);
        // The Usuario row written at login holds the server's gestor id.
        assertEquals(11, new Usuario().getUsuario().idGestor);
        assertTrue(new CarteraClientes().selectCount() > 0);
        Activity again = App.open(new Intent(RuntimeEnvironment.getApplication(), Login.class));
        assertEquals("gestor1", ((EditText) again.findViewById(R.id.user)).getText().toString());
        // The reopened Login has both fields filled from what Recordar kept.
        assertEquals("Clave2024", ((EditText) again.findViewById(R.id.pass)).getText().toString());
    }

    /** An expired password opens ModificarPerfil; the server's password changes and the new one logs in. */
    @Test
    public void changedPasswordLogsIn() throws Exception {
        Activity login = App.launch();
        App.empresa(login, App.EMPRESA);
        App.ingresar(login, "gestor3", "Temporal1");
        assertEquals("Su clave ha expirado, favor cambiarla", ShadowToast.getTextOfLatestToast());
        Activity perfil = App.follow(login);
        App.type(perfil, R.id.txtUser, "gestor3");
        App.type(perfil, R.id.txtPass, "Temporal1");
        App.type(perfil, R.id.txtPass2, "Nueva2024");
        // The confirmation differs from the new password, so the change is refused before anything
        // is sent.
        App.type(perfil, R.id.txtPass3, "Nueva2042");
        App.click(perfil.findViewById(R.id.btnCambiar));
        assertEquals("Las contraseñas no son iguales", ShadowToast.getTextOfLatestToast());
        App.type(perfil, R.id.txtPass3, "Nueva2024");
        App.click(perfil.findViewById(R.id.btnCambiar));
        assertEquals("Contraseña cambiada correctamente", ShadowToast.getTextOfLatestToast());
        // On success the profile screen finishes by itself.
        assertTrue(perfil.isFinishing());
        App.ingresar(login, "gestor3", "Temporal1");
        // The old password is now refused, proving the server's password changed.
        assertEquals("Usuario o clave incorrectos", ShadowToast.getTextOfLatestToast());
        App.ingresar(login, "gestor3", "Nueva2024");
        assertTrue(App.follow(login) instanceof Home);
    }

    /** On resume the PIN is asked; after three wrong ones only the server's PUK unlocks. */
    @Test
    public void pinLocksAndPukUnlocks() throws Exception {
        Home home = App.login("gestor4", "Clave2026");
        // Pausing and then resuming Home is what brings up the PIN screen.
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(home);
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(home);
        Activity pin = App.follow(home);
        for (int i = 0; i < 3; i++) {
            App.type(pin, R.id.pin, "1111");
            App.click(pin.findViewById(R.id.aceptar));
            assertEquals("PIN Incorrecto", ShadowToast.getTextOfLatestToast());
        }
        // After the three failures a further PIN entry is not accepted; the msg view appears
        // instead.
        App.type(pin, R.id.pin, "2468");
        App.click(pin.findViewById(R.id.aceptar));
        assertEquals(View.VISIBLE, pin.findViewById(R.id.msg).getVisibility());
        // The same field takes the eight-digit PUK, which is submitted with the puk button, not
        // aceptar.
        App.type(pin, R.id.pin, "11112222");
        App.click(pin.findViewById(R.id.puk));
        assertEquals("PUK incorrecto", ShadowToast.getTextOfLatestToast());
        App.type(pin, R.id.pin, "77778888");
        App.click(pin.findViewById(R.id.puk));
        assertTrue(App.follow(pin) instanceof Home);
        // The PUK unlock resets the stored count of PIN tries.
        assertEquals(0, new Usuario().getUsuario().tryPin);
    }

    /** A sync answered "no session" asks the password, restores the session and is retried. */
    @Test
    public void lostSessionIsRestoredAndRetried() throws Exception {
        Home home = App.login("gestor1", "Clave2024");
        // A token the server does not hold makes the next sync answer as if there were no session.
        home.u.idToken = 999;
        syncAnswering(home, "Clave2000");
        assertEquals("Clave incorrecta", ShadowToast.getTextOfLatestToast());
        syncAnswering(home, "Clave2024");
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Sincronización completada"));
        // After the retried sync completes, the two follows end on Login, since a full sync logs
        // out.
        assertTrue(App.follow(App.follow(home)) instanceof Login);
    }

    /**
     * Taps Sincronizar, confirms it, then writes the password into the session popup and accepts
     * it.
     */
    private static void syncAnswering(Home home, String clave) throws Exception {
        shadowOf(home).clickMenuItem(R.id.action_home);
        App.click(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE));
        View popup = home.findViewById(R.id.popup);
        ((EditText) popup.findViewById(R.id.pass)).setText(clave);
        App.click(popup.findViewById(R.id.aceptar));
    }

    /** The drawer's Cerrar sesión deletes the local database and goes back to Login. */
    @Test
    public void closeSessionDeletesTheLocalData() throws Exception {
        Home home = App.login("gestor2", "Clave2025");
        LinearLayout menu = openDrawer(home);
        App.click(menu.getChildAt(11));
        App.click(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE));
        assertTrue(App.follow(App.follow(home)) instanceof Login);
        // Closing the session drops Home's data object.
        assertTrue(home.data == null);
        // The clients table is empty afterwards, so the local data really was deleted.
        assertEquals(0, new CarteraClientes().selectCount());
    }

    /**
     * Opens the drawer without animation and settles before returning, so its children can be
     * tapped at once by index.
     */
    static LinearLayout openDrawer(Home home) throws Exception {
        ((DrawerLayout) home.findViewById(R.id.drawer_layout)).openDrawer(GravityCompat.START, false);
        App.settle();
        return home.findViewById(R.id.left_drawer);
    }
}

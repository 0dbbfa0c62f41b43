package com.belmetor.carteradigital.host;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import com.belmetor.carteradigital.Home;
import com.belmetor.carteradigital.R;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.concurrent.ThreadPoolExecutor;

import stubserver.Server;

import static org.robolectric.Shadows.shadowOf;

/**
 * Drives the app as a user would, for the jobs' tests: the replacement server on this machine,
 * the launcher, the company code and the login through the real screens. Each test class runs in
 * a JVM of its own (surefire reuseForks=false), so the server started here is the one that
 * Data.urlAWS reads.
 */
public final class App {
    public static final String EMPRESA = "CARTERADEMO01";
    public static Server server;

    private App() { }

    /** Starts the replacement server with the data file's state and points the app at it. */
    public static Server serve() throws Exception {
        if (server == null) {
            server = Server.start(0);
            System.setProperty("carteradigital.urlAWS", "http://127.0.0.1:" + server.port() + "/");
        }
        return server;
    }

    /** Opens the launcher (Home) as the phone does, and the screen it sends the user to. */
    public static Activity launch() throws Exception {
        serve();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                RuntimeEnvironment.getApplication().getPackageManager().getPackageInfo(
                        RuntimeEnvironment.getApplication().getPackageName(),
                        android.content.pm.PackageManager.GET_PERMISSIONS).requestedPermissions);
        Activity screen = open(new Intent(RuntimeEnvironment.getApplication(), Home.class));
        Activity next = follow(screen);
        return next == null ? screen : next;
    }

    /** Opens the activity that from started last, if any. */
    public static Activity follow(Activity from) throws Exception {
        Intent next = shadowOf(from).getNextStartedActivity();
        if (next == null || next.getComponent() == null) return null;
        return open(next);
    }

    @SuppressWarnings("unchecked")
    public static <T extends Activity> T open(Intent intent) throws Exception {
        Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        settle();
        return activity;
    }

    /** Login's company panel: types the code and validates it. */
    public static void empresa(Activity login, String code) throws Exception {
        type(login, R.id.codEmpresa, code);
        click(login.findViewById(R.id.validCod));
    }

    /** Login: types the user and the password and taps the login button. */
    public static void ingresar(Activity login, String user, String pass) throws Exception {
        type(login, R.id.user, user);
        type(login, R.id.pass, pass);
        click(login.findViewById(R.id.login));
    }

    /** From the launcher through the company code and the login to Home's dashboard. */
    public static Home login(String user, String pass) throws Exception {
        Activity login = launch();
        empresa(login, EMPRESA);
        ingresar(login, user, pass);
        Activity home = follow(login);
        if (!(home instanceof Home)) throw new AssertionError("login did not open Home: " + home);
        return (Home) home;
    }

    public static void type(Activity screen, int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }

    public static void click(View view) throws Exception {
        view.performClick();
        settle();
    }

    /**
     * Runs the main looper, in step with the clock, until it, the AsyncTasks' threads, the socket
     * client's event thread and the replacement server have had nothing to do for about a second,
     * or for at most 20 seconds.
     */
    public static void settle() throws InterruptedException {
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        long end = System.currentTimeMillis() + 20000;
        int quiet = 0;
        while (quiet < 8 && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(50);
            boolean busy = pool.getActiveCount() > 0 || !pool.getQueue().isEmpty() || !shadowOf(Looper.getMainLooper()).isIdle() || socketBusy();
            quiet = busy ? 0 : quiet + 1;
        }
    }

    /** Whether the socket.io client's event thread has tasks (its count of them), or the server is answering. */
    private static boolean socketBusy() {
        try {
            Field tasks = Class.forName("com.github.nkzawa.thread.EventThread").getDeclaredField("counter");
            tasks.setAccessible(true);
            return tasks.getInt(null) > 0 || (server != null && server.busy());
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}

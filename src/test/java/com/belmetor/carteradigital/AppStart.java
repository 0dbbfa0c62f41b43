/*
 * Robolectric entry point that restores saved app data into the emulated storage, starts the stub
 * server and points the app at it through a system property. It then opens the launcher activity
 * and follows the activities it starts. When the -D properties are given, it types a company code
 * and logs in. Finally it prints the visible texts and writes a picture of the screen. The finally
 * block always stops the server and copies the app's folders back, so the next start resumes from
 * them. Restoring must happen before launch and saving after the queued preference writes finish.
 */
package com.belmetor.carteradigital;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.belmetor.carteradigital.host.App;
import com.belmetor.carteradigital.host.HostRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Comparator;
import java.util.stream.Stream;

import stubserver.Server;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start: the replacement server (stubs/server) on this machine, then the app's launcher
 * activity on Robolectric, pointed at that server. It prints the screen that shows and its texts,
 * and draws it to target/screen.png. The app's data (databases, preferences, files), its key pairs
 * and the server's state stay in target/app-data between starts; delete that folder to start anew.
 * Not a test (no "Test" in its name): run it as the README says.
 */
@RunWith(HostRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppStart {
    /**
     * The Maven-style output folder; the screen picture and the saved state live under it.
     */
    private static final File TARGET = new File("target");
    private static final File SAVED = new File(TARGET, "app-data");

    @Test
    public void start() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        File external = Environment.getExternalStorageDirectory();
        File externalFiles = app.getExternalFilesDir(null);
        // Set before the app starts, so the app reads its key-pair store from the saved folder.
        System.setProperty("carteradigital.keystore", new File(SAVED, "AndroidKeyStore.properties").getPath());
        // A -Dstubserver.state given on the command line wins; only otherwise does the saved
        // server.json serve.
        if (System.getProperty("stubserver.state") == null) {
            System.setProperty("stubserver.state", new File(SAVED, "server.json").getPath());
        }
        // Each copy does nothing when its saved folder is missing, so the first start begins with
        // empty storage.
        copy(new File(SAVED, "data").toPath(), app.getDataDir().toPath());
        copy(new File(SAVED, "external").toPath(), external.toPath());
        copy(new File(SAVED, "external-files").toPath(), externalFiles.toPath());

        // The port comes from -Dstubserver.port and defaults to 8080.
        Server server = Server.start(Integer.getInteger("stubserver.port", 8080));
        // Set after the server starts so it holds the port actually bound, and before launch so
        // the app reads it.
        System.setProperty("carteradigital.urlAWS", "http://127.0.0.1:" + server.port() + "/");
        System.out.println("Server: http://127.0.0.1:" + server.port() + "/");
        try {
            // The user said yes to each permission that the app asks for.
            PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS);
            // requestedPermissions is null when the manifest asks for none, so granting is skipped
            // then.
            if (info.requestedPermissions != null) {
                shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(info.requestedPermissions);
            }
            Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
            // Opens the launcher activity, then moves on to whatever screens it starts by itself.
            Activity screen = follow(App.open(launch));
            // -Dempresa=CODE, -Dusuario=USER -Dclave=PASS: typed into Login's fields, as a person would.
            if (screen instanceof Login && System.getProperty("empresa") != null) {
                App.empresa(screen, System.getProperty("empresa"));
            }
            if (screen instanceof Login && System.getProperty("usuario") != null) {
                // The password defaults to the empty string when -Dclave is absent.
                App.ingresar(screen, System.getProperty("usuario"), System.getProperty("clave", ""));
                // Logging in starts further activities, so they are followed again before the
                // screen is shown.
                screen = follow(screen);
            }
            show(screen);
        } finally {
            // Calls a hidden Android method through reflection so pending SharedPreferences
            // apply() writes reach disk before the data folder is copied. Without it, the saved
            // preferences could miss recent writes.
            ReflectionHelpers.callStaticMethod(Class.forName("android.app.QueuedWork"), "waitToFinish");
            server.stop();
            // Each save replaces the old saved copy with the current folder.
            save(app.getDataDir(), new File(SAVED, "data"));
            save(external, new File(SAVED, "external"));
            save(externalFiles, new File(SAVED, "external-files"));
        }
    }

    /** Follows the screens that the app opens, as the phone would. */
    private static Activity follow(Activity screen) throws Exception {
        // At most five started intents are read. A skipped intent also uses up one of the five
        // turns.
        for (int i = 0; i < 5; i++) {
            Intent next = shadowOf(screen).getNextStartedActivity();
            if (next == null) break;
            // Intents with no component or for another package would leave the app, so they are
            // only printed.
            if (next.getComponent() == null || !next.getComponent().getPackageName().equals(screen.getPackageName())) {
                System.out.println("Asks the system for: " + next);
                continue;
            }
            System.out.println("Opens " + next.getComponent().getShortClassName());
            // The new screen replaces the old one, so the next turn reads the intents that the new
            // screen started.
            screen = App.open(next);
        }
        return screen;
    }

    private static void show(Activity screen) throws IOException {
        System.out.println();
        System.out.println("Screen: " + screen.getClass().getSimpleName() + (screen.isFinishing() ? " (finishing)" : "")
                + " \"" + screen.getTitle() + "\"");
        View decor = screen.getWindow().getDecorView();
        texts(decor, "  ");
        // Only the latest dialog is printed, and only while it is still showing.
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("Dialog:");
            texts(dialog.getWindow().getDecorView(), "  ");
        }
        if (ShadowToast.getLatestToast() != null) {
            System.out.println("Last toast: " + ShadowToast.getTextOfLatestToast());
        }
        // The bitmap takes the decor's laid-out size. createBitmap throws IllegalArgumentException
        // if either side is 0.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        File png = new File(TARGET, "screen.png");
        try (OutputStream out = new FileOutputStream(png)) {
            // Quality 100 is ignored for PNG, which is lossless. The file is overwritten on every
            // run.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Picture of the screen: " + png.getPath() + " (" + bitmap.getWidth() + "x" + bitmap.getHeight() + ")");
    }

    /** The texts of the visible views: labels, buttons [in brackets], fields with their hint. */
    private static void texts(View view, String indent) {
        // isShown also checks ancestors, so a hidden parent skips its whole subtree.
        if (!view.isShown()) return;
        // EditText and Button both extend TextView, so they must be tested first or they would
        // print as plain labels.
        if (view instanceof EditText) {
            EditText field = (EditText) view;
            System.out.println(indent + "field: \"" + field.getText() + "\"" + (field.getHint() == null ? "" : " (hint: " + field.getHint() + ")"));
        } else if (view instanceof Button) {
            System.out.println(indent + "[" + ((Button) view).getText() + "]");
        } else if (view instanceof TextView && ((TextView) view).length() > 0) {
            System.out.println(indent + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            // Children keep the same indent, so the output is a flat list in drawing order.
            for (int i = 0; i < group.getChildCount(); i++) texts(group.getChildAt(i), indent);
        }
    }

    /**
     * Copies a tree into another, replacing files with the same relative path. Files only in the
     * target are kept.
     */
    private static void copy(Path from, Path to) throws IOException {
        if (!Files.isDirectory(from)) return;
        try (Stream<Path> files = Files.walk(from)) {
            // Files.walk lists a directory before its contents, so each folder exists before its
            // files are copied.
            for (Path f : (Iterable<Path>) files::iterator) {
                // The relative path is turned into a string so it resolves against the target
                // path.
                Path t = to.resolve(from.relativize(f).toString());
                if (Files.isDirectory(f)) Files.createDirectories(t);
                else Files.copy(f, t, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    /** Replaces the saved copy with the folder. */
    private static void save(File folder, File saved) throws IOException {
        if (saved.isDirectory()) {
            try (Stream<Path> files = Files.walk(saved.toPath())) {
                // Reverse order deletes children before their directories, since Files.delete
                // fails on a non-empty directory.
                for (Path f : (Iterable<Path>) files.sorted(Comparator.reverseOrder())::iterator) Files.delete(f);
            }
        }
        // copy skips a folder that does not exist, so the saved copy then stays deleted.
        copy(folder.toPath(), saved.toPath());
    }
}

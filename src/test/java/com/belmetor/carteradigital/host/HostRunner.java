package com.belmetor.carteradigital.host;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.junit.runner.notification.RunNotifier;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.Sandbox;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.Security;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.stream.Stream;

/**
 * Robolectric's runner plus the device's AndroidKeyStore (AndroidKeyStoreProvider), which
 * libs/Keystore and so libs/Pref need. java.security is shared with Robolectric's sandbox, so the
 * provider is registered here, once, and each test starts with no key pairs.
 */
public class HostRunner extends RobolectricTestRunner {
    public HostRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
        synchronized (HostRunner.class) {
            if (Security.getProvider("AndroidKeyStore") == null) {
                Security.addProvider(new AndroidKeyStoreProvider());
            }
        }
    }

    @Override
    protected void runChild(FrameworkMethod method, RunNotifier notifier) {
        AndroidKeyStoreProvider.reset();
        super.runChild(method, notifier);
    }

    /**
     * Each test is a new process of the app. The app's static fields keep what the last test left
     * (DB's database handles, the portfolio's filters, GPSUpdate's tracking flag, ...): they get
     * back the values they had when their class was first loaded, and a fresh object where that
     * value was one (a new list, a new Upload). FileProvider keeps the last test's folders in its
     * own static cache. The last test's socket is closed and its AsyncTasks are let finish first,
     * so that none of them writes into this test's app. The replacement server (App.serve) runs for the whole class.
     */
    @Override
    protected void beforeTest(Sandbox sandbox, FrameworkMethod method, Method bootstrappedMethod) throws Throwable {
        super.beforeTest(sandbox, method, bootstrappedMethod);
        ClassLoader app = sandbox.getRobolectricClassLoader();
        Object last = ReflectionHelpers.getStaticField(Class.forName("com.belmetor.carteradigital.Home", true, app), "getInstance");
        Object data = last == null ? null : ReflectionHelpers.getField(last, "data");
        Object socket = data == null ? null : ReflectionHelpers.getField(data, "io");
        if (socket != null) ReflectionHelpers.callInstanceMethod(socket, "disconnected");
        ThreadPoolExecutor tasks = ReflectionHelpers.getStaticField(Class.forName("android.os.AsyncTask", true, app), "THREAD_POOL_EXECUTOR");
        for (int i = 0; i < 200 && (tasks.getActiveCount() > 0 || !tasks.getQueue().isEmpty()); i++) Thread.sleep(100);
        // The app's classes read the setting that points them at the replacement server when they
        // load, so the server is up first.
        Class.forName(App.class.getName(), true, app).getMethod("serve").invoke(null);
        Map<Field, Object> first = statics.get(app);
        if (first == null) {
            statics.put(app, first = new HashMap<>());
            Path classes = Paths.get(HostRunner.class.getResource("/com/belmetor/carteradigital/Home.class").toURI()).getParent().getParent().getParent().getParent();
            List<Path> files = new ArrayList<>();
            for (String root : new String[]{"com/belmetor/carteradigital", "Fragments"}) {
                try (Stream<Path> walk = Files.walk(classes.resolve(root))) {
                    walk.filter(f -> f.toString().endsWith(".class")).forEach(files::add);
                }
            }
            for (Path file : files) {
                String name = classes.relativize(file).toString().replace(".class", "").replace('/', '.');
                if (name.endsWith(".R") || name.contains(".R$")) continue;
                for (Field field : Class.forName(name, true, app).getDeclaredFields()) {
                    if (Modifier.isStatic(field.getModifiers()) && !Modifier.isFinal(field.getModifiers())) {
                        field.setAccessible(true);
                        first.put(field, field.get(null));
                    }
                }
            }
        }
        for (Map.Entry<Field, Object> field : first.entrySet()) {
            Object value = field.getValue();
            if (value != null && !(value instanceof String || value instanceof Number || value instanceof Boolean)) {
                Constructor<?> fresh = value.getClass().getDeclaredConstructor();
                fresh.setAccessible(true);
                value = fresh.newInstance();
            }
            field.getKey().set(null, value);
        }
        ReflectionHelpers.<Map<?, ?>>getStaticField(Class.forName("androidx.core.content.FileProvider", false, app), "sCache").clear();
    }

    private static final Map<ClassLoader, Map<Field, Object>> statics = new WeakHashMap<>();
}

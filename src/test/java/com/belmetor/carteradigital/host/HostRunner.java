package com.belmetor.carteradigital.host;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.junit.runner.notification.RunNotifier;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.Sandbox;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Method;
import java.security.Security;
import java.util.Map;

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
     * Each test is a new process of the app: what the app's and its libraries' static fields keep
     * from the last test (DB's database handles, FileProvider's roots, GPSUpdate's tracking flag)
     * points at that test's files and state, and is dropped.
     */
    @Override
    protected void beforeTest(Sandbox sandbox, FrameworkMethod method, Method bootstrappedMethod) throws Throwable {
        super.beforeTest(sandbox, method, bootstrappedMethod);
        ClassLoader app = sandbox.getRobolectricClassLoader();
        Class<?> db = Class.forName("com.belmetor.carteradigital.libs.DB", false, app);
        ReflectionHelpers.setStaticField(db, "db1", null);
        ReflectionHelpers.setStaticField(db, "db2", null);
        ReflectionHelpers.<Map<?, ?>>getStaticField(Class.forName("androidx.core.content.FileProvider", false, app), "sCache").clear();
        ReflectionHelpers.setStaticField(Class.forName("com.belmetor.carteradigital.libs.GPSUpdate", false, app), "tracking", false);
    }
}

package com.belmetor.carteradigital.host;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.junit.runner.notification.RunNotifier;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.Sandbox;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.security.Security;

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
     * Each test is a new process of the app: the database handles that DB keeps from the last
     * test point at that test's files, and are dropped.
     */
    @Override
    protected void beforeTest(Sandbox sandbox, FrameworkMethod method, Method bootstrappedMethod) throws Throwable {
        super.beforeTest(sandbox, method, bootstrappedMethod);
        Class<?> db = Class.forName("com.belmetor.carteradigital.libs.DB", false, sandbox.getRobolectricClassLoader());
        for (String handle : new String[]{"db1", "db2"}) {
            Field field = db.getDeclaredField(handle);
            field.setAccessible(true);
            field.set(null, null);
        }
    }
}

package com.belmetor.carteradigital.host;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.junit.runner.notification.RunNotifier;
import org.robolectric.RobolectricTestRunner;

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
}

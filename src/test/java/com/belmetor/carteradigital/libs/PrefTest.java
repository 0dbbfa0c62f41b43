package com.belmetor.carteradigital.libs;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.belmetor.carteradigital.host.HostRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

@RunWith(HostRunner.class)
public class PrefTest {

    /**
     * Encrypted settings of one and several RSA blocks read back as written: enough of them that
     * some block's Base64 text holds what a careless block separator would be.
     */
    @Test
    public void encryptedSettingsReadBackAsWritten() {
        Context context = RuntimeEnvironment.getApplication();
        Keystore keystore = new Keystore(context);
        keystore.createNewKeys();
        Pref pref = new Pref(context, keystore);
        StringBuilder value = new StringBuilder();
        int lost = 0;
        for (int i = 0; i < 4000; i++) {
            value.append((char) ('a' + i % 26));
            if (value.length() > 384) value.setLength(1);
            pref.setUserPref("k", value.toString());
            if (!value.toString().equals(pref.getUserPref("k"))) lost++;
        }
        assertEquals(0, lost);
    }
}

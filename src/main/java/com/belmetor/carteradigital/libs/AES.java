/*
 * Encrypts and decrypts strings with AES in CBC mode, exchanging the ciphertext as Base64 text.
 * Each method builds its key from the UTF-8 bytes of a key string and its IV from a 16-character
 * string, either passed in or read from app string resources. Nothing is kept between calls.
 * Failures are logged through Home and never thrown: encryption returns an empty string, and
 * decryption returns the input or a callback's result.
 */
package com.belmetor.carteradigital.libs;

import android.content.Context;
import android.util.Base64;

import com.belmetor.carteradigital.Home;
import com.belmetor.carteradigital.R;

import java.nio.charset.StandardCharsets;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class AES {

    /**
     * CBC needs an IV of exactly 16 bytes, and AES needs a key of 16, 24 or 32 bytes; other sizes
     * make init throw.
     */
    private static final String ALGORITHM = "AES/CBC/PKCS7Padding";

    public static String encryptE(String str, String ENCRYPTION_KEY){
        try {
            // the IV is the first 16 characters of the key
            String ENCRYPTION_IV = ENCRYPTION_KEY.substring(0, 16);
            //get the key
            SecretKeySpec keyspec = new SecretKeySpec(ENCRYPTION_KEY.getBytes(StandardCharsets.UTF_8), "AES");
            //declare shifo cipher
            Cipher cipher = Cipher.getInstance(ALGORITHM);
            cipher.init(Cipher.ENCRYPT_MODE, keyspec, new IvParameterSpec(ENCRYPTION_IV.getBytes(StandardCharsets.UTF_8)));
            byte[] encryptedValue = cipher.doFinal(str.getBytes(StandardCharsets.UTF_8));
            // Base64.DEFAULT wraps lines, so newlines are stripped to give single-line output.
            return Base64.encodeToString(encryptedValue, Base64.DEFAULT).replaceAll("\\n", "");
        } catch (Exception e) {
            e.printStackTrace();
            Home.Log("Error:encrypt");
            // Any real ciphertext is at least one padded block, so an empty result can only mean
            // failure.
            return "";
        }
    }

    public static String decryptE(String str, String ENCRYPTION_KEY) {
        // The check sits outside the try, so a null str throws instead of being logged.
        if (str.equals("")) {
            return "";
        }
        try {
            String ENCRYPTION_IV = ENCRYPTION_KEY.substring(0, 16);
            SecretKeySpec secretKeyspec = new SecretKeySpec(ENCRYPTION_KEY.getBytes(StandardCharsets.UTF_8), "AES");
            Cipher cipher = Cipher.getInstance(ALGORITHM);
            cipher.init(Cipher.DECRYPT_MODE, secretKeyspec, new IvParameterSpec(ENCRYPTION_IV.getBytes(StandardCharsets.UTF_8)));
            byte[] decryptedBytes = cipher.doFinal(Base64.decode(str,Base64.DEFAULT));
            return new String(decryptedBytes);
        } catch (Exception e) {
            e.printStackTrace();
            Home.Log("error:decryptE");
            // Undecryptable input, such as text that was never encrypted, comes back unchanged.
            return str;
        }
    }

    public static String decryptE(String str, String ENCRYPTION_KEY, Listener callback) {
        if (str.equals("")) {
            return "";
        }
        try {
            String ENCRYPTION_IV = ENCRYPTION_KEY.substring(0, 16);
            SecretKeySpec secretKeyspec = new SecretKeySpec(ENCRYPTION_KEY.getBytes(StandardCharsets.UTF_8), "AES");
            Cipher cipher = Cipher.getInstance(ALGORITHM);
            cipher.init(Cipher.DECRYPT_MODE, secretKeyspec, new IvParameterSpec(ENCRYPTION_IV.getBytes(StandardCharsets.UTF_8)));
            byte[] decryptedBytes = cipher.doFinal(Base64.decode(str,Base64.DEFAULT));
            return new String(decryptedBytes);
        } catch (Exception e) {
            e.printStackTrace();
            Home.Log("error:decryptE");
            // Same steps as the two-argument overload, but the callback picks the fallback,
            // receiving the failed input.
            return callback.onAction(str);
        }
    }

    /**
     * Key and IV come from string resources; null passes through unchanged.
     */
    public static String decryptTmp(Context context, String str) {
        if (str == null)
            return null;
        else if (str.equals("")) {
            return "";
        }
        try {
            SecretKeySpec secretKeyspec = new SecretKeySpec(context.getString(R.string.AES_KEY).getBytes(StandardCharsets.UTF_8), "AES");
            Cipher cipher = Cipher.getInstance(ALGORITHM);
            cipher.init(Cipher.DECRYPT_MODE, secretKeyspec, new IvParameterSpec(context.getString(R.string.IV_KEY).getBytes(StandardCharsets.UTF_8)));
            byte[] decryptedBytes = cipher.doFinal(Base64.decode(str,Base64.DEFAULT));
            return new String(decryptedBytes);
        } catch(Exception e) {
            Home.Log("error:decrypt");
            return str;
        }
    }

    public interface Listener {
        String onAction(String str);
    }
}

/*
 * Reads and writes strings by key in the app's default SharedPreferences. The instance methods
 * pass values through the Keystore, encrypting on write and decrypting on read, while the static
 * methods store and return plain text. Both kinds use the same preference file, so a key written
 * with one kind and read with the other gets the wrong form back.
 */
package com.belmetor.carteradigital.libs;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.belmetor.carteradigital.Home;

public class Pref {
    private Context context;
    private Keystore keystore;

    public Pref(Context context, Keystore keyStore) {
       this.context=context;
       this.keystore=keyStore;
    }

    /**
     * Missing, empty and undecryptable values all come back as "".
     */
    public String getUserPref(String key) {
        try {
            String encryptData = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext()).getString(key, null);
            if (encryptData != null) {
                if(!encryptData.equals("")){
                    return keystore.decryptString(encryptData);
                }
            }
        }
        catch (Exception e){
            Home.Log("Error:getUserPref");
        }
        return "";
    }

    public void setUserPref(String key, String value) {
        try {
            SharedPreferences.Editor editor = PreferenceManager
                    .getDefaultSharedPreferences(context.getApplicationContext()).edit();
            // encryptString returns "" for empty input or on failure, and getUserPref later reads
            // that back as "".
            editor.putString(key, keystore.encryptString(value));
            // apply updates the in-memory values at once and writes to disk in the background.
            editor.apply();
        }catch (Exception e){
            Home.Log("Error:setUserPref");
        }
    }

    /**
     * Stores "" instead of removing the key, and getUserPref turns that into "".
     */
    public void clear(String key) {
        try {
            SharedPreferences.Editor editor = PreferenceManager
                    .getDefaultSharedPreferences(context.getApplicationContext()).edit();
            editor.putString(key, "");
            editor.apply();
        }catch (Exception e){
            Home.Log("Error:setUserPref");
        }
    }




     public static void setUserPref(Context context, String key, String value) {
        try {
            SharedPreferences.Editor editor = PreferenceManager
                    .getDefaultSharedPreferences(context.getApplicationContext()).edit();
            editor.putString(key, value);
            editor.apply();
        }catch (Exception e){
            Home.Log("Error:setUserPref");
        }
    }

    public static String getUserPref(Context context, String key) {
        try {
            SharedPreferences editor = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
            if (editor.getString(key, null) != null) {
                return editor.getString(key, null);
            }
        }
        catch (Exception e){
            Home.Log("Error:getUserPref");
        }
        // A missing key or a failure gives an empty string.
        return new String();
    }
}

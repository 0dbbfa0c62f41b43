/*
 * Decodes Base64 into UTF-8 text and decodes URL escapes; when either step fails it logs the error
 * and returns an empty string.
 */
package com.belmetor.carteradigital.libs;

import android.util.Base64;

import com.belmetor.carteradigital.Home;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

public class Extra {
    public String B64Decode(String B64) {
        try {
            byte[] data = Base64.decode(B64, Base64.DEFAULT);
            return new String(data, StandardCharsets.UTF_8);
        } catch (Exception e) {
            Home.Log("Error:B64Decode");
            if (Home.debug) e.printStackTrace();
            return "";
        }
    }

    public String URIDecoder(String URI){
        try {
            return URLDecoder.decode(URI, "UTF-8");
        }catch (Exception e){
            Home.Log("Error:URIDecoder");
            if (Home.debug) e.printStackTrace();
            return "";
        }
    }

    /**
     * Base64 decoding runs first, then URL decoding, so "a%20b+c" encoded as Base64 comes back as
     * "a b c". A Base64 failure passes "" on, so the result is "" as well.
     */
    public String URIB64Decode(String URIB64) {
        return URIDecoder(B64Decode(URIB64));
    }
}

/*
 * Holds the company configuration returned by the server and derives image URLs and a 32-character
 * key from it. The nested confEmpresa carries the settings, and every getter reads from it. Each
 * image URL is built as Data.urlAWS + "img/" + alias + "/" + file name. The error code and message
 * start at the ServidorNoResponde values.
 */
package com.belmetor.carteradigital.libs.dataDB.responses;

import com.belmetor.carteradigital.libs.DB;
import com.belmetor.carteradigital.libs.Data;
import com.belmetor.carteradigital.libs.widget.Date_Picker;

public class ResponseEmpresa extends DB.HP {
    public int error = Data.TypeError.ServidorNoResponde.getValue();
    public String message = Data.TypeError.ServidorNoResponde.getMsg();
    public confEmpresa data = new confEmpresa();

    public boolean recordarClave(){
        // True only when data is non-null and its recordarClave is 1; a null data reads as false.
        return data!=null && data.recordarClave==1;
    }

    public String getLogo1() {
        return Data.urlAWS + "img/" + data.alias+"/"+data.logo1;
    }
    public String getLogo2() {
        return Data.urlAWS + "img/" + data.alias+"/"+data.logo2;
    }
    public String getOpening() {
        return Data.urlAWS + "img/" + data.alias+"/"+data.launchImage;
    }

    public class confEmpresa {
        public int ID;
        public String nombre;
        public String fecha;
        public String alias;
        public String logo1;
        public String logo2;
        public String launchImage;
        public String wUrl;
        public String IOUrl;
        public int vpn;
        public String version;
        public int hideChangePass;
        /**
         * recordarClave starts at 1, so recordarClave() returns true unless the value is set to
         * something else.
         */
        public int recordarClave = 1;
    }

    // Repeats prefix + company ID + timestamp until at least 32 chars, then truncates to 32
    public String toString(String list) {
        String s = new Date_Picker.DateTime().getCustomDateCodE("yyyyMMddHHmm");
        String ji = "";
        // With prefix "ab", ID 7 and a 12-character timestamp, each round adds 15 characters.
        // Three rounds give 45, and the result keeps the first 32. The ID always adds at least one
        // character, so the loop ends.
        while (ji.length()<32) {
            ji = ji + list+data.ID + s;
        }

        return ji.substring(0, 32);
    }

}

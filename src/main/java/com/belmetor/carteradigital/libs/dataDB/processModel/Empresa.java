/*
 * Derives a 32-character string from apiKey and the current time formatted to the minute.
 */
package com.belmetor.carteradigital.libs.dataDB.processModel;

import com.belmetor.carteradigital.libs.widget.Date_Picker;

public class Empresa {
    public String apiKey;
    public String action;

    /**
     * Repeats apiKey plus the timestamp until at least 32 characters exist, then truncates. For
     * example, key K1 with a 12-character stamp takes three passes to reach 42 characters, which
     * are cut to 32.
     */
    @Override
    public String toString() {
        String seed="";
        Date_Picker.DateTime dateTime=new Date_Picker.DateTime();
        String d=dateTime.getCustomDateCodE("yyyyMMddHHmm"),key=apiKey;
        while (seed.length()<32)
        {
            seed=seed+key+d;
        }
        return seed.substring(0, 32);

    }
}

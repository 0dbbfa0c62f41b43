/*
 * Minimal reply with only an error code and a message, both starting at the ServidorNoResponde
 * values.
 */
package com.belmetor.carteradigital.libs.dataDB.responses;

import com.belmetor.carteradigital.libs.Data;

public class ResponseD {
    public int error = Data.TypeError.ServidorNoResponde.getValue();
    public String message = Data.TypeError.ServidorNoResponde.getMsg();
}

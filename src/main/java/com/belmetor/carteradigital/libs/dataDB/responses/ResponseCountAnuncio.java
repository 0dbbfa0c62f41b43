/*
 * Reply giving a count of new announcements, with the error code and message starting at the
 * ServidorNoResponde values.
 */
package com.belmetor.carteradigital.libs.dataDB.responses;

import com.belmetor.carteradigital.libs.Data;

public class ResponseCountAnuncio {
    public int error = Data.TypeError.ServidorNoResponde.getValue();
    public String message = Data.TypeError.ServidorNoResponde.getMsg();
    public int newAnuncios;
}

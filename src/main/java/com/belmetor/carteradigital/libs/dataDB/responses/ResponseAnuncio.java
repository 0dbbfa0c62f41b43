/*
 * Reply for announcements: an error code and message, both starting at the ServidorNoResponde
 * values, and two announcement lists, data and data2, which stay null until set.
 */
package com.belmetor.carteradigital.libs.dataDB.responses;

import com.belmetor.carteradigital.libs.Data;
import com.belmetor.carteradigital.libs.dataDB.processModel.Anuncio;

import java.util.List;

public class ResponseAnuncio {
    public int error = Data.TypeError.ServidorNoResponde.getValue();
    public String message = Data.TypeError.ServidorNoResponde.getMsg();
    public List<Anuncio> data,data2;

}

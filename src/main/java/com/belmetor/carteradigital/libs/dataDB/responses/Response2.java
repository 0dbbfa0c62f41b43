/*
 * Holds a sync reply as a DB.HP subclass: error and warning codes with their messages, a raw data
 * string, the synced records, image files, an agency id and a nested Response.
 */
package com.belmetor.carteradigital.libs.dataDB.responses;

import com.belmetor.carteradigital.libs.DB;
import com.belmetor.carteradigital.libs.dataDB.processModel.RegistroSync;
import com.belmetor.carteradigital.libs.dataDB.sync.FileActividad;

import java.util.List;

public class Response2 extends DB.HP {
    public int error;
    public String message;
    public String wMessage;
    public int wError;
    public String data;
    public List<RegistroSync> registros;
    public List<FileActividad> images;
    public int idAgencia;
    public Response rsp;

    public String getAdvertencia() {
        // Returns an empty string when wError is 0; otherwise, for example wError 3 with wMessage
        // "x" gives two newlines then " Con advertencia(3): x", ready to append to another
        // message.
        return (wError == 0) ? "" : "\n\n Con advertencia(" + wError + "): " + wMessage;
    }
}

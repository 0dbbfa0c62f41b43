/*
 * Metadata for one image upload: form, question, prospect and image ids, plus session id, GPS id
 * and size.
 */
package com.belmetor.carteradigital.libs.dataDB.processModel;

import com.google.gson.Gson;

public class ImageSend {
    public Integer idFormulario,idPregunta,idProspectoS;
    public Integer idImagenS,idGestor;
    public String sessionid;
    public Integer GPS;
    public int size;
    public boolean prospecto;//opcional
    /**
     * With default settings Gson leaves null Integer fields out of the JSON, while size and
     * prospecto are always written.
     */
    @Override
    public String toString() {
        return new Gson().toJson(this);
    }
}

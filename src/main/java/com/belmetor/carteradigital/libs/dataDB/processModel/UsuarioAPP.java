/*
 * Login and password-change payload with device, token and session fields, which toString
 * serializes to JSON.
 */
package com.belmetor.carteradigital.libs.dataDB.processModel;

import com.google.gson.Gson;

public class UsuarioAPP
{
    public Integer idGestor;
    public String IMEI;
    public String clave, claveActual, claveNueva;
    public String PCLToken;
    public String version;
    public String sessionid,UID,fecha;
    public String usuario;
    /**
     * With Gson's default settings, null fields are left out.
     */
    @Override
    public String toString() {
        return new Gson().toJson(this);
    }
}

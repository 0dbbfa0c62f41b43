/*
 * Builds a route validation payload from the stored user, all stored routes and device data.
 * confInfo must run before toString, or the JSON carries idGestor 0 and no other fields, since
 * Gson also writes private fields but omits nulls.
 */
package com.belmetor.carteradigital.libs.dataDB.processModel;

import com.belmetor.carteradigital.libs.Data;
import com.belmetor.carteradigital.libs.dataDB.model.Ruta;
import com.belmetor.carteradigital.libs.dataDB.model.Usuario;
import com.belmetor.carteradigital.libs.widget.Date_Picker;
import com.google.gson.Gson;

import java.util.List;

public class ValidarRuta {
    private int idGestor;
    private String sessionid;
    private String IMEI;
    private String UID;
    private String fecha;
    private List<Ruta> ruta;
    /**
     * sessionid takes the user's token, and IMEI and UID come from dt. fecha is the current
     * date-time at the moment of the call, so calling again refreshes it along with the route
     * list.
     */
    public void confInfo(Data dt){
        Usuario usuario=new Usuario().getUsuario();
        this.ruta=new Ruta().getAll();
        this.idGestor=usuario.idGestor;
        this.sessionid=usuario.token;
        this.IMEI=dt.getIMEI();
        this.UID=dt.getSerial();
        this.fecha=new Date_Picker.DateTime().getDateTime();
    }

    @Override
    public String toString() {
        return new Gson().toJson(this);
    }
}

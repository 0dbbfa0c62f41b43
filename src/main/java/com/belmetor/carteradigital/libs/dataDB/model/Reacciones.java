/*
 * Looks up reaction rows by id, by detail and idRT, or by detail and activity.
 */
package com.belmetor.carteradigital.libs.dataDB.model;

import com.belmetor.carteradigital.libs.DB;

import java.util.List;

public class Reacciones extends DB.HP {

    public int idReaccion=-1;
    public Integer idActividad;
    public Integer idDetalle;
    public Integer idRT;
    public String reaccion;


    public Reacciones getReaccion(int idReaccion){
        return (Reacciones) select("where idReaccion="+idReaccion);
    }

    public Reacciones getReaccion_D_RT(int idDetalle,int idRT){
        return (Reacciones) select("where idDetalle="+idDetalle+" and idRT="+idRT);
    }

    /**
     * An idActividad of 0 makes the condition "0=0" true, so every reaction of the detail matches
     * regardless of activity.
     */
    public List<Reacciones> getReaciones_DA_A(int idDetalle, int idActividad){
        return selectAll("where idDetalle="+idDetalle+" and (idActividad="+idActividad+" or "+idActividad+"=0 )");
    }

    public List<Reacciones> getReaciones_WA_A(int idDetalle, int idActividad){
        // Prefers reactions with idRT 12 or text containing whatsapp. Only when none exist does it
        // return those containing se niega, and that list may also be empty.
        List<Reacciones> R=selectAll("where idDetalle="+idDetalle+" and (idActividad="+idActividad+" or "+idActividad+"=0) and (idRT = 12 or reaccion like '%whatsapp%')");
        if(R.size()==0){
            R=selectAll("where idDetalle="+idDetalle+" and (idActividad="+idActividad+" or "+idActividad+"=0) and reaccion like '%se niega%' ");
        }
        return R;
    }
}

/*
 * Holds one activity-motive row and finds motives either by their own id, returning a single row
 * as HistorialRA needs for its motive text, or by activity id, returning every motive of that
 * activity.
 */
package com.belmetor.carteradigital.libs.dataDB.model;

import com.belmetor.carteradigital.libs.DB;

import java.util.List;

public class MotivoActividades extends DB.HP {
    public int idMotivo=-1;
    public String motivo;
    public Integer idActividad;
    public MotivoActividades getMotivosActividad(int idMotivo){
        return (MotivoActividades) this.select("where idMotivo="+idMotivo);
    }
    public List<MotivoActividades> getMotivos(int idActividad){
        return this.selectAll("where idActividad="+idActividad);
    }
}

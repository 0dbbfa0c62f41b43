/*
 * Guarantor row for a credit, with coordinates, pending flags and attached images; getFiadores
 * lists by idCredito and getAllChange those with change equal to 1.
 */
package com.belmetor.carteradigital.libs.dataDB.model;

import com.belmetor.carteradigital.libs.DB;
import com.belmetor.carteradigital.libs.dataDB.sync.FileActividad;

import java.util.List;

public class Fiador extends DB.HP {

    public int idFiador, idFiadorAsignado = -1, pendienteCasa, pendienteNegocio, change;
    public Integer idCredito;
    public String nombre, direccion, telefono, latitud, longitud;
    public List<FileActividad> imgGeo;
    public List<GEO_Pic> geoPic;

    public Fiador() {

    }

    /**
     * True only when both latitud and longitud are non-empty strings.
     */
    public boolean isCoord() {
        return (!latitud.equals("") && !longitud.equals(""));
    }

    public List<Fiador> getFiadores(int id) {
        String where = "where idCredito=" + id;
        return selectAll(where);
    }

    public List<Fiador> getAllChange() {
        String where = "where change=1";
        return selectAll(where, 1);
    }
}

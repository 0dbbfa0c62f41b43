/*
 * Activity record whose lookups build a SQL where clause, by code or numeric id, and pass it to
 * the inherited select; getIdActividad runs the code lookup and reads the id from its result.
 */
package com.belmetor.carteradigital.libs.dataDB.model;

import com.belmetor.carteradigital.libs.DB;

public class Actividades extends DB.HP {
    /**
     * Starts at -1 until a value is assigned.
     */
    public int idActividad = -1;

    public String actividad;

    public int motivoObligatorio;

    public int fotoObligatorio;

    public int observacionObligatorio;

    public String codigo;


    public boolean exist() {
        return selectCount() > 0;
    }

    public Actividades getActividad(String codigo){
        // Escape single quotes so the value stays inside the SQL literal
        return select("where codigo='"+String.valueOf(codigo).replace("'", "''")+"'");
    }

    public Actividades getActividad(int idActividad){
        return select("where idActividad="+idActividad);
    }

    public int getIdActividad(String codigo){

        return getActividad(codigo).idActividad;

    }

}

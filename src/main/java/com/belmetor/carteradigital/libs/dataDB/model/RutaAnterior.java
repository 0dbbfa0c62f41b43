/*
 * Row shape for an earlier route stop, holding its link ids, date, rec and gestion; it adds no
 * queries.
 */
package com.belmetor.carteradigital.libs.dataDB.model;

import com.belmetor.carteradigital.libs.DB;

public class RutaAnterior extends DB.HP {

    public int idRuta=-1;
    public Integer idActividad;
    public Integer idGrupoAdesco;
    public Integer idCredito;
    public Integer idClienteCampania;
    public Integer idProspecto;

    public String fecha;
    public int rec;
    public int gestion;
}

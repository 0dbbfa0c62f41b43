/*
 * Image row tied to idCliente, idGrupo or idFiador; the client and idFiador lookups also filter
 * casa by the casaOnegocio value, while the group lookup does not.
 */
package com.belmetor.carteradigital.libs.dataDB.model;

import com.belmetor.carteradigital.libs.DB;

import java.util.List;

public class GEO_Pic extends DB.HP{
    public String url;
    public int idImagen, casa;
    public Integer idCliente, idGrupo, idFiador;

    public List<GEO_Pic> getGeoPic_C(int id, int casaOnegocio) {
        String where = "where casa=" + casaOnegocio + " and idCliente=" + id;
        return selectAll(where);
    }

    public List<GEO_Pic> getGeoPic_G(int id) {
        String where = "where idGrupo=" + id;
        return selectAll(where);
    }

    public List<GEO_Pic> getGeoPic_F(int id, int casaOnegocio) {
        String where = "where casa=" + casaOnegocio + " and idFiador=" + id;
        return selectAll(where);
    }
}

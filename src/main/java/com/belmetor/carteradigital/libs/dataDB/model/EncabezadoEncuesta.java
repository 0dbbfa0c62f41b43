/*
 * Survey header row; both lookups filter by idEncuesta, the second also by idET, and both sort by
 * _index ascending so headers come back in that order.
 */
package com.belmetor.carteradigital.libs.dataDB.model;

import com.belmetor.carteradigital.libs.DB;

import java.util.List;

public class EncabezadoEncuesta extends DB.HP {

    public String valor;
    public Integer idPregunta, idEncuesta, idET;
    public int idEP, _index;
    public boolean PCL;

    public List<EncabezadoEncuesta> getEncabezadoE(int idEncuesta) {
        String where = "where idEncuesta=" + idEncuesta + " order by _index asc";
        return selectAll(where);
    }

    public List<EncabezadoEncuesta> getEncabezadoE(int idEncuesta, int idET) {
        String where = "where idEncuesta=" + idEncuesta + " and idET=" + idET + " order by _index asc";
        return selectAll(where);
    }
}

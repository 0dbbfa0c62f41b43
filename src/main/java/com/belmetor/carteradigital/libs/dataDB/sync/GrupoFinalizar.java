/*
 * DB.HP record that holds only a group id, -1 by default, with one query that returns all rows.
 */
package com.belmetor.carteradigital.libs.dataDB.sync;

import com.belmetor.carteradigital.libs.DB;

import java.util.List;

public class GrupoFinalizar extends DB.HP {
    public int idGrupoAdesco=-1;
    public List<GrupoFinalizar> getAll() {
        return selectAll(1);
    }
}

/*
 * Maps prospect rows carrying a rejection flag and lists them all through the inherited DB.HP
 * selectAll.
 */
package com.belmetor.carteradigital.libs.dataDB.sync;

import com.belmetor.carteradigital.libs.DB;

import java.util.List;

public class ProspectosRechazados extends DB.HP {
    public int        idProspecto = -1;
    public Integer rechazado;

    public List<ProspectosRechazados> getAll(){
        return selectAll(1);
    }
}

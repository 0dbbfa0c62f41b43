/*
 * Maps prospect-to-group link rows and reads them through the inherited DB.HP queries, by prospect
 * id, by group id, or all at once.
 */
package com.belmetor.carteradigital.libs.dataDB.sync;

import com.belmetor.carteradigital.libs.DB;

import java.util.List;

public class GrupoProspecto extends DB.HP {
    public Integer    idProspecto;
    public Integer    idGrupoAdesco;
    public int        idPG = -1;

    public GrupoProspecto getGrupoProspectoP(int idProspectoP){
        // The result is cast, so select must return a GrupoProspecto.
        return (GrupoProspecto) select("where idProspecto="+idProspectoP);
    }

    public List<GrupoProspecto> getGrupoProspecto(int idGrupo){
        return selectAll("where idGrupoAdesco="+idGrupo);
    }

    public List<GrupoProspecto> getAll(){
        return selectAll(1);
    }
}

/*
 * Local record of a group's coordinates with their attached image files; existGEO tells whether a
 * location is present.
 */
package com.belmetor.carteradigital.libs.dataDB.sync;

import com.belmetor.carteradigital.libs.DB;

import java.util.List;

public class GrupoGEO extends DB.HP {
    public int idGrupoAdesco = -1;
    public String longitud;
    public String latitud;

    public List<FileActividad> imgGeo;

    public boolean existGEO(){
        // True only when latitud and longitud are both non-null and non-empty.
        return (latitud!=null && longitud!=null && !(latitud.equals("") || longitud.equals(""))) ? true : false;

    }

    public GrupoGEO getGrupoGG(int idGrupoAdesco){
        return (GrupoGEO) select("where idGrupoAdesco=" + idGrupoAdesco);
    }

    public List<GrupoGEO> getAll() {
        return selectAll(1);
    }
}

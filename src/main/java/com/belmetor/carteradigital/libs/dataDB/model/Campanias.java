package com.belmetor.carteradigital.libs.dataDB.model;

import com.belmetor.carteradigital.libs.DB;

import java.util.List;

public class Campanias extends DB.HP {
    public int idCampania = -1;


    public String  titulo;


    public String  proposito;

    public String  fechaFin;

    public String fechaInicio;


    /**
     * A null cadena throws here; % or _ in it still act as LIKE wildcards.
     */
    public List<Campanias> getCampanias(String cadena){
        // Escape single quotes so the value stays inside the SQL literal
        return selectAll("where titulo like('%"+cadena.toUpperCase().replace("'", "''")+"%') ");
    }

}

/*
 * Survey row looked up by id or codigo; the header, form, group and question lists are plain
 * fields that nothing in this class fills.
 */
package com.belmetor.carteradigital.libs.dataDB.model;

import com.belmetor.carteradigital.libs.DB;

import java.util.List;

public class EncuestaS extends DB.HP{

    public int idEncuesta = -1;
    public String codigo, nombre;

    public boolean PCL;
    //Encabezado de encuesta
    public List<EncabezadoEncuesta> encabezados;

    public List<FormularioG> formularios;

    public List<GruposEncuesta> gruposEncuesta;

    public List<Pregunta> preguntas;

    public EncuestaS() {
    }

    public EncuestaS getEncuesta(int id) {
        String where = "where idEncuesta=" + id;
        return (EncuestaS) select(where);
    }

    /**
     * Uses id when it is not null, otherwise id1; with both null the clause reads idEncuesta=null.
     */
    public EncuestaS getEncuesta(Integer id, Integer id1) {
        String where = "where idEncuesta=" + (id != null ? id : id1);
        return (EncuestaS) select(where);
    }

    public List<EncuestaS> getEncuestas(String cod) {
        // Escape single quotes so the code cannot break out of the SQL literal
        String where = "where codigo='" + (cod == null ? null : cod.replace("'", "''")) + "'";
        return selectAll(where, 1);
    }

    public List<EncuestaS> getAll() {
        return selectAll(1);
    }
}

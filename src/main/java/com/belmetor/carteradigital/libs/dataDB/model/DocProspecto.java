/*
 * Question-and-answer row for a prospect; count and getDocProspecto both use the same idProspecto
 * filter.
 */
package com.belmetor.carteradigital.libs.dataDB.model;

import com.belmetor.carteradigital.libs.DB;

import java.util.List;

public class DocProspecto extends DB.HP {
    public int idDocP = -1;
    public Integer idProspecto, idPreguntaRS;
    public String pregunta, respuesta;

    public int count(int idProspecto) {
        String where = "where idProspecto=" + idProspecto;
        return selectCount(where);
    }

    public List<DocProspecto> getDocProspecto(int id) {
        String where = "where idProspecto=" + id;
        return selectAll(where);
    }

}

/*
 * Row tying a dependency to idPregunta, with helpers that read its text or numeric value and fetch
 * rows by parent or idPregunta.
 */
package com.belmetor.carteradigital.libs.dataDB.model;

import com.belmetor.carteradigital.libs.DB;

import java.util.List;

public class DependeciaPregunta extends DB.HP {
    public Integer idPregunta, idOperador, idUnidad, parentR, parent;
    public String valorT, valorR, fieldD1;
    public boolean PCL, ready;
    public int indexG;

    /**
     * An empty valorR yields null instead of a number, so callers can tell a missing value from 0.
     */
    public Float getValorR() {
        return valorR.equals("") ? null : Float.valueOf(valorR);
    }

    public boolean isFieldD1() {
        return fieldD1 != null && !fieldD1.equals("");
    }

    /**
     * Prefers valorT when it is non-empty, otherwise valorR, which may itself be empty or null.
     */
    public String getValor() {
        return (valorT != null && !valorT.equals("")) ? valorT : valorR;
    }

    public int countParent(int parent) {
        String where = "where parent=" + parent;
        return selectCount(where);
    }

    public List<DependeciaPregunta> getDependeciasP(int idPregunta) {
        String where = "where idPregunta=" + idPregunta;
        return selectAll(where, 1);
    }
}

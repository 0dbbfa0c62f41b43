/*
 * Format row with tipo and PCL, loaded by idFormato, which defaults to -1.
 */
package com.belmetor.carteradigital.libs.dataDB.model;

import com.belmetor.carteradigital.libs.DB;

public class Formato extends DB.HP {

    public boolean PCL;
    public String tipo;
    public int idFormato = -1;

    public Formato getFormato(int id) {
        String where = "where idFormato=" + id;
        return (Formato) select(where);
    }

}

/*
 * Holds one menu row with fields ct, mn and cd; getCategoriasM returns the rows whose ct equals
 * the number given.
 */
package com.belmetor.carteradigital.libs.dataDB.model;

import com.belmetor.carteradigital.libs.DB;

import java.util.List;

public class MenuM extends DB.HP {
    public int ct;
    public String mn;
    public String cd;
    public List<MenuM> getCategoriasM(int categoriasM){
        return this.selectAll("where ct="+categoriasM);
    }
}

/*
 * Holds one indicator row with two numeric values, text for target, result and difference, a
 * percentage and a color; getAll loads every row through the inherited selectAll.
 */
package com.belmetor.carteradigital.libs.dataDB.model;

import com.belmetor.carteradigital.libs.DB;

import java.util.List;

public class Indicadores extends DB.HP {
    public int idIndicador=-1;
    public double valorM;
    public double valorA;
    public String nombre;
    public String meta;
    public String resultado;
    public String diferencia;
    public double porcentual;
    public String color;

    public List<Indicadores> getAll(){return this.selectAll(1);}
}

/*
 * Holds one payment promise of a credit. getPromesas lists every promise of the credit, while
 * getPromesasPago returns one row from the credit's promises ordered by venceHoy, then porVencer,
 * then incumplida, each descending.
 */
package com.belmetor.carteradigital.libs.dataDB.model;

import com.belmetor.carteradigital.libs.DB;

import java.util.List;

public class PromesasPago extends DB.HP {
    public int idPromesa=-1;
    public String fechaPromesa;
    public String fechaGestion;
    public Integer idCredito;
    public double montoPrometido;
    public int venceHoy;
    public int porVencer;
    public int incumplida;
    public PromesasPago getPromesasPago(int idCredito){
        return (PromesasPago) this.select("where idCredito="+idCredito+" order by venceHoy DESC,porVencer DESC,incumplida DESC");
    }
    public List<PromesasPago> getPromesas(int idCredito){
        return this.selectAll("where idCredito="+idCredito);
    }
}

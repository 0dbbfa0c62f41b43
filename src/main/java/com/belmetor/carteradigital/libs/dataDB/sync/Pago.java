/*
 * Maps payment rows tied to an activity record and reads them through inherited DB.HP queries, by
 * activity id, by a caller-built clause, or all rows.
 */
package com.belmetor.carteradigital.libs.dataDB.sync;

import com.belmetor.carteradigital.libs.DB;

import java.util.List;

public class Pago extends DB.HP {
    public int        idPago = -1;
    public Integer    idRegistroActividad;
    public String     numeroComprobante;
    public double     montoPorCobrar;
    public Integer    idCredito;
    public Integer    idGrupoAdesco;
    public Integer    idGestor;

    public Pago getPago_Registro(int idRegistro){
        return (Pago) select("where idRegistroActividad="+idRegistro);
    }

    /**
     * sql is passed through unchanged, so the caller writes the whole clause.
     */
    public Pago get(String sql){
        return (Pago) select(sql,1);
    }

    public List<Pago> getAll(){
        return selectAll(1);
    }
}

/*
 * Maps payment-promise rows linked to an activity record and reads them through inherited DB.HP
 * queries, by activity id, by a caller-built clause, or all together.
 */
package com.belmetor.carteradigital.libs.dataDB.sync;

import com.belmetor.carteradigital.libs.DB;

import java.util.List;

public class PromesasPagoRegistro extends DB.HP {
    public int        idPromesa = -1;
    public Integer    idRegistroActividad;
    public String     fechaPromesa;
    public double     montoPrometido;
    public Integer    idCredito;
    public Integer    idGrupoAdesco;

    public PromesasPagoRegistro getPromesasPagoR(int idRegistro) {
        // For idRegistro 12 this builds "where idRegistroActividad=12" and casts the single
        // result.
        return (PromesasPagoRegistro) select("where idRegistroActividad=" + idRegistro,1);
    }

    public PromesasPagoRegistro get(String sql){
        return (PromesasPagoRegistro) select(sql, 1);
    }

    public List<PromesasPagoRegistro> getAll(){
        return selectAll(1);
    }
}

/*
 * Local record of a deposit tied to an activity record, a credit and a group. It is read by
 * activity record, by a where clause the caller supplies, or all at once.
 */
package com.belmetor.carteradigital.libs.dataDB.sync;

import com.belmetor.carteradigital.libs.DB;

import java.util.List;

public class DepositosRegistro extends DB.HP {
    public int idDeposito = -1;
    public Integer idRegistroActividad, idCredito, idGrupoAdesco;
    public double montoDepositoo;
    public String fechaDeposito;

    public DepositosRegistro getDepositoR(int idRegistroActividad){
        return (DepositosRegistro) select("where idRegistroActividad=" + idRegistroActividad,1);
    }


    public DepositosRegistro get(String s){
        // s goes to select unchanged, so the caller writes the whole clause, for example "where
        // idCredito=5".
        return (DepositosRegistro) select(s,1);
    }
    public List<DepositosRegistro> getAll(){
        return selectAll(1);
    }
}

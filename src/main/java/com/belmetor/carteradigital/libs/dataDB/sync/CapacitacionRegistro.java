/*
 * Local record of a training entry linked to an activity record, a credit and a group, with date,
 * time, amount and member count. It is read one row per activity record, or all rows at once.
 */
package com.belmetor.carteradigital.libs.dataDB.sync;

import com.belmetor.carteradigital.libs.DB;

import java.util.List;

public class CapacitacionRegistro extends DB.HP {
    public int idCapacitacion = -1;
    public Integer idRegistroActividad, idCredito, idGrupoAdesco;
    public String fechaDesembolso;
    public String fecha;
    public String hora;
    public double monto;
    public int integrantes;

    public CapacitacionRegistro getCapacitacionR(int idRegistroActividad){
        // Casts whatever the inherited select returns for "where idRegistroActividad=<id>" to this
        // type.
        return (CapacitacionRegistro) select("where idRegistroActividad=" + idRegistroActividad,1);
    }
    public List<CapacitacionRegistro> getAll(){
        return selectAll(1);
    }
}

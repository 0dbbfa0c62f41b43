/*
 * Local record of a payment detail linked to a collector, an activity record and a credit, read by
 * activity record, by a caller-supplied where clause, or all at once.
 */
package com.belmetor.carteradigital.libs.dataDB.sync;

import com.belmetor.carteradigital.libs.DB;

import java.util.List;

public class DetallePago extends DB.HP {
    public int idDetallePago = -1;
    public Integer idGestor, idRegistroActividad, idCredito;
    public String fechaPago;
    public double montoPorCobrar;
    public String numeroComprobante;

    public DetallePago getDetallePago_Registro(int idRegistroActividad) {
        // Uses the one-argument select, whereas get and getAll pass 1 as a second argument.
        return (DetallePago) select("where idRegistroActividad=" + idRegistroActividad);
    }

    public DetallePago get(String s) {
        return (DetallePago) select(s,1);
    }

    public List<DetallePago> getAll() {
        return selectAll(1);
    }
}

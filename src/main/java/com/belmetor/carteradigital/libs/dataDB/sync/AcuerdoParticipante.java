/*
 * Local record of a participant agreement tied to an activity record and a credit, read back
 * through the inherited DB.HP queries.
 */
package com.belmetor.carteradigital.libs.dataDB.sync;

import com.belmetor.carteradigital.libs.DB;
import com.belmetor.carteradigital.libs.dataDB.model.CarteraClientes;

import java.util.List;

public class AcuerdoParticipante extends DB.HP {
    /**
     * idAP starts at -1 and asistencia at 1; the three-argument constructor leaves both, along
     * with cuota and renovacion, at these defaults.
     */
    public int idAP = -1;
    public Integer idRegistroActividad, idCredito, idCF;
    public double cuota;
    public int asistencia = 1;
    public int renovacion;

    public CarteraClientes ca;

    public AcuerdoParticipante() {
    }

    public AcuerdoParticipante(Integer idRegistroActividad, Integer idCredito, CarteraClientes ca) {
        this.idRegistroActividad = idRegistroActividad;
        this.idCredito = idCredito;
        this.ca = ca;
    }

    public List<AcuerdoParticipante> getAcuerdosP_R(int idRegistroActividad) {
        // The id is concatenated into the clause, so 12 gives "where idRegistroActividad=12".
        return selectAll("where idRegistroActividad=" + idRegistroActividad);
    }

    public List<AcuerdoParticipante> getAll() {
        return selectAll(1);
    }

}

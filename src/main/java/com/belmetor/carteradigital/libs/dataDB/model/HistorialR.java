/*
 * Holds one locally recorded activity-history row, with the ids of the credit, client, prospect,
 * request and group it concerns. getHistorial returns every row with no filter, and HistorialRA
 * converts each of them into a display entry.
 */
package com.belmetor.carteradigital.libs.dataDB.model;

import com.belmetor.carteradigital.libs.DB;

import java.util.List;

public class HistorialR extends DB.HP {
    public int idHR=-1;
    public Integer idCredito;
    public Integer idCliente;
    public String cliente;
    public Integer idActividad;
    public Integer idDetalle;
    public Integer idReaccion;
    public Integer idMotivo;
    public String fechaGestion;
    public String codigo;
    public int venceHoy;
    public Integer idSolicitud;
    public Integer idClienteP;
    public Integer idProspecto;
    public Integer idGrupo;
    public List<HistorialR> getHistorial(){
        return selectAll();
    }
}

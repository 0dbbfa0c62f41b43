/*
 * Builds a combined activity history for display: first the stored HistorialRA rows except those
 * with codigo RCP or SLC, then every HistorialR row converted into the same shape. During
 * conversion the activity, reaction, detail and motive texts are looked up by id in their own
 * tables.
 */
package com.belmetor.carteradigital.libs.dataDB.model;

import com.belmetor.carteradigital.libs.DB;

import java.util.List;

public class HistorialRA extends DB.HP {
    public int idRegistroActividad;
    public Integer idActividad;
    public Integer idDetalle;
    public Integer idReaccion;
    public Integer idMotivo;
    public Integer idCredito;
    public Integer idGrupo;
    public Integer idSolicitud;
    public Integer idProspecto;
    public String fechaGestion;
    public String codigo;

    public String actividad;
    public String reaccion;
    public String detalle;
    public String motivo;
    public String cliente;
    public boolean send;
    public HistorialRA(){}
    /**
     * Converted entries get idRegistroActividad -1 and send true. A null reaction, detail or
     * motive id gives an empty string with no lookup, while the activity id is always looked up.
     */
    private HistorialRA(HistorialR hr){
        this.idRegistroActividad=-1;
        this.fechaGestion = hr.fechaGestion;
        this.idActividad = hr.idActividad;
        this.idCredito = hr.idCredito;
        this.idDetalle= hr.idDetalle;
        this.idReaccion=hr.idReaccion;
        this.idMotivo = hr.idMotivo;
        this.idSolicitud = hr.idSolicitud;
        this.idProspecto= hr.idProspecto;
        this.idGrupo = hr.idGrupo;
        this.actividad=new Actividades().getActividad(hr.idActividad).actividad;
        this.reaccion= hr.idReaccion==null?"":new Reacciones().getReaccion(hr.idReaccion).reaccion;
        this.detalle=hr.idDetalle==null?"":new DetalleActividades().getDetalleA(hr.idDetalle).detalle;
        this.motivo=hr.idMotivo==null?"":new MotivoActividades().getMotivosActividad(hr.idMotivo).motivo;
        this.cliente=hr.cliente;
        this.send=true;
    }

    /**
     * The selected rows come first and the HistorialR rows follow in their own order, with no
     * sorting or removal of duplicates.
     */
    public List<HistorialRA> getHistorial(){
        List<HistorialRA> lr= selectAll("where codigo<>'RCP' and codigo<>'SLC'");
        List<HistorialR> lrs=new HistorialR().getHistorial();
        for(HistorialR hr:lrs){
            lr.add(new HistorialRA(hr));
        }
        return lr;
    }
}

/*
 * Maps activity records with location, outcome, payment and follow-up columns, and reads them
 * through the inherited DB.HP select and selectAll calls. Each query method splices its arguments
 * into a where clause, then casts the single result or returns the list. Lookups by PRV, PDD or
 * LLM activity first resolve the activity id through a new Actividades instance. The isD helpers
 * check whether the free-text d fields carry content.
 */
package com.belmetor.carteradigital.libs.dataDB.sync;

import Fragments.Historial;

import com.belmetor.carteradigital.libs.DB;
import com.belmetor.carteradigital.libs.dataDB.model.Actividades;
import com.belmetor.carteradigital.libs.dataDB.model.PreguntaObservada;

import java.util.List;

public class RegistroActividades extends DB.HP {
    public int          idRegistroActividad = -1;
    public String       fechaGestion;
    public int          idGestor;
    public Integer      idCampania;
    public Integer      idGrupo;
    public Integer      idActividad;
    public Integer      idSolicitud;
    public Integer      idCredito;
    public Integer      idClienteP;
    public Integer      idProspecto;
    public String       latitud;
    public String       longitud;
    public String       d1;
    public String       d2;
    public String       d3;
    public String       d4;
    public Integer      idDetalle;
    public Integer      tipoP;
    public Integer      idCliente;
    public Integer      idClienteCampania;
    public Integer      idFiador;
    public Integer      idEncuesta;
    public Integer      idOrganizacion;
    public Integer      idReaccion;
    public Integer      idMotivo;
    public String       telefono;
    public Integer      idPrioridad;
    public String       fechaVisitaReprogramada;
    public String       horaGPS;
    public Integer      casa;
    public Double       distancia;
    public String       observacion;
    public Integer      etapa;
    public int          whatsapp;
    public int          isllamada;
    public int          deposito;
    public int          participantes;
    public int          diasGestion;
    public int          diasPrioridad;
    public int          promesa;
    public int          pago;
    public int          detallePago;
    public int          idRegistroS;
    public int          venceHoy;
    public int          capacitacion;
    public int          vobo;
    public int          called;

    /**
     * d1 counts as present only when it is non-null, non-empty and not "{}", so "{}" gives false
     * here, while isD2 and isD3 give true for that same text.
     */
    public boolean isD1(){
        if(d1!=null&&!d1.equals("")&&!d1.equals("{}")){
            return true;
        }else{
            return false;
        }
    }

    /**
     * Unlike isD1, only null and the empty string count as absent.
     */
    public boolean isD2(){
        if(d2!=null&&!d2.equals("")){
            return true;
        }else{
            return false;
        }
    }

    public boolean isD3(){
        if(d3!=null&&!d3.equals("")){
            return true;
        }else{
            return false;
        }
    }

    public PromesasPagoRegistro promesaPR;
    public Pago                 pagoCuota;
    public DetallePago          detallePagoR;
    public List<AcuerdoParticipante> acuerdos;
    public List<EncuestaRespondida>  encuestas;
    public List<FileActividad>       archivos;
    public List<PreguntaObservada>   observaciones;
    public List<PreguntaObservada>   respuestasApi;

    public RegistroActividades getRegistroActividad(int idProspecto){
        return (RegistroActividades) select("where idProspecto="+idProspecto, 1);
    }

    /**
     * idProspecto wins when both are given, so (5, 40) searches only idProspecto=5.
     * idRegistroActividad is used only when idProspecto is null, and with both null no query runs
     * and the caller gets this same instance back.
     */
    public RegistroActividades getRegistroActividad(Integer idProspecto, Integer idRegistroActividad){
        if(idProspecto != null){
            return (RegistroActividades) select("where idProspecto="+idProspecto, 1);
        }else if(idRegistroActividad != null){
            return (RegistroActividades) select("where idRegistroActividad="+idRegistroActividad, 1);
        }else{
            return this;
        }
    }

    /**
     * The second select argument is the caller's limit, and the one-argument overload below passes
     * 0.
     */
    public RegistroActividades getRegistroActividades(int idRegistro, int limit){
        return (RegistroActividades) select("where idRegistroActividad="+idRegistro, limit);
    }

    public RegistroActividades getRegistroActividades(int idRegistro){
        return getRegistroActividades(idRegistro,0);
    }

    public RegistroActividades getRegistroActividad_C(int idCredito){
        return (RegistroActividades) select("where idCredito="+idCredito, 1);
    }

    /**
     * Each null argument drops its condition, and " and " appears only when both are given. For
     * example, (5, 9) gives "where idProspecto=5 and idCredito=9", and (null, 9) gives "where
     * idCredito=9". With both null, no query runs and this same instance is returned.
     */
    public RegistroActividades getRegistroActividad_PC(Integer idProspecto, Integer idCredito){
        if(idProspecto == null && idCredito == null){
            return this;
        }
        return (RegistroActividades) select("where "+(idProspecto != null ? "idProspecto="+idProspecto : "")+(idProspecto != null && idCredito != null ? " and " : "")+(idCredito != null ? "idCredito="+idCredito : ""),1);
    }

    /**
     * Resolves the PRV and PDD activity ids with two fresh Actividades lookups, then matches the
     * credit with either activity. The cast expects a single RegistroActividades back.
     */
    public RegistroActividades getR_PRV_PDD_credito(int idCredito) {
        return (RegistroActividades) select("where idCredito = " + idCredito + " and (idActividad = " + new Actividades().getIdActividad(Historial.types.PRV.toString()) + " or idActividad = " + new Actividades().getIdActividad(Historial.types.PDD.toString()) + ")");
    }

    /**
     * Rows of the "LLM" activity that have no idReaccion set are returned as incomplete.
     */
    public List<RegistroActividades> getLLamadaIncompletas(){
        return selectAll("where idReaccion is null and idActividad="+new Actividades().getIdActividad("LLM"), 1);
    }

    /**
     * estado is spliced in as a literal, so "estado in(0,2)" tests the argument, not a column.
     * With estado 0 or 2 it holds and only the three activity ids filter. With estado 1 the where
     * clause is false for every row.
     */
    public List<RegistroActividades> getR_RCP(int estado, int actividad2, int actividad3, int actividad4) {
        return selectAll("where ((idActividad = " + actividad2 + " or idActividad = " + actividad3 + " or idActividad = " + actividad4 + ") and " + estado + " in(0,2))");
    }

    /**
     * Uses the same credit and PRV/PDD filter as getR_PRV_PDD_credito, but returns every matching
     * row.
     */
    public List<RegistroActividades> getR_renovacionDesertado_credito(int idCredito) {
        return selectAll("where idCredito = " + idCredito + " and (idActividad = " + new Actividades().getIdActividad(Historial.types.PRV.toString()) + " or idActividad = " + new Actividades().getIdActividad(Historial.types.PDD.toString()) + ")");
    }

    public List<RegistroActividades> getAll(){
        return selectAll(1);
    }

    /**
     * In SQL a null idEncuesta never satisfies > 1, so rows without a survey, or with ids 0 or 1,
     * are left out.
     */
    public List<RegistroActividades> getAll_Encuestas(){
        return selectAll("where idEncuesta > 1",1);
    }
}

/*
 * Holds one request row with the client's contact data and two coordinate pairs, one for home and
 * one for business, built on the inherited DB.HP base. getS loads a row by its id, and updateGEO
 * writes a location into one of the two pairs and saves the row.
 */
package com.belmetor.carteradigital.libs.dataDB.model;

import com.belmetor.carteradigital.libs.DB;
import com.belmetor.carteradigital.libs.dataDB.sync.GPSGEO;

public class Solicitudes extends DB.HP {
    public int idSolicitud=-1;
    public int solicitud=1;
    public Integer idCliente;
    public String codigoCliente;
    public String codigo,telefono,direccion;
    public String latitud,longitud;
    public String latitudNegocio,longitudNegocio;
    public String cliente;
    public float montoSolicitado;
    public int prioridadAgencia;
    public int diasSolicitud;
    public int diasPrioridad;
    //extras
    public int prioridad;
    public int gestionado;
    public int indexP;
    public String result;

    /**
     * Concatenates the id straight into the where clause, so a null id yields the text
     * idSolicitud=null. op is passed unchanged to select.
     */
    public Solicitudes getS(Integer id, int op){
        return (Solicitudes) select("where idSolicitud="+id,op);
    }
    /**
     * Only one pair is overwritten: when isCasa is true, latitud and longitud are set, otherwise
     * the business pair is. update runs afterwards in both cases.
     */
    public void updateGEO(GPSGEO gee){
        if(gee.isCasa()) {
            this.latitud=gee.latitud;
            this.longitud=gee.longitud;
        } else{
            this.latitudNegocio=gee.latitud;
            this.longitudNegocio=gee.longitud;
        }
        this.update();
    }
}

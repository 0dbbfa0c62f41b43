package com.belmetor.carteradigital.libs.dataDB.sync;

import com.belmetor.carteradigital.libs.DB;
import com.belmetor.carteradigital.libs.widget.Date_Picker;

import java.util.List;

public class TelefonosCliente extends DB.HP {

    public int idTelefono = -1;
    public Integer idCliente;
    public Integer idClienteP;
    public String  telefono;
    public String   fecha;

    public TelefonosCliente() {}

    /**
     * A zero id is stored as null, so 0 means no client or no prospect. A null idCliente or
     * idClienteP throws NullPointerException here when it is unboxed for the comparison. fecha is
     * taken from Date_Picker.DateTime at construction.
     */
    public TelefonosCliente(int idTelefono, Integer idCliente, Integer idClienteP, String telefono) {
        this.idTelefono = idTelefono;
        this.idCliente  = idCliente == 0 ? null : idCliente;
        this.idClienteP = idClienteP == 0 ? null : idClienteP;
        this.telefono   = telefono;
        this.fecha      = new Date_Picker.DateTime().getDateTime();
    }

    /**
     * Unlike the four-argument constructor, the ids are kept as given, including 0, and idTelefono
     * stays -1.
     */
    public TelefonosCliente(Integer idCliente, Integer idClienteP, String telefono) {
        this.idCliente  = idCliente;
        this.idClienteP = idClienteP;
        this.telefono   = telefono;
        this.fecha      = new Date_Picker.DateTime().getDateTime();
    }

    /**
     * Cuenta cuantas veces un telefono estra registrado
     * @param telefono String
     * @param idCliente int
     * @param idProspecto int
     **/
    public int count(String telefono, int idCliente, int idProspecto){
        // Escapa las comillas simples para no romper el literal SQL
        String telefonoSeguro = telefono == null ? null : telefono.replace("'", "''");
        // A row counts if the number appears anywhere inside telefono, or if both ids match. For
        // example, "555" also matches "0555123".
        return selectCount("where telefono like('%"+telefonoSeguro+"%') or (idCliente='"+idCliente+"' and idClienteP='"+idProspecto+"')");
    }

    /**
     * Obtiene un registro de los telefonos
     * @param idCliente int
     **/
    public List<TelefonosCliente> getTelefonos(int idCliente){
        return selectAll("where idCliente='"+idCliente+"' order by idTelefono desc");
    }

    /**
     * Obtiene todos los registros de los telefonos
     **/
    public List<TelefonosCliente> getAll(){
        return selectAll(1);
    }

}

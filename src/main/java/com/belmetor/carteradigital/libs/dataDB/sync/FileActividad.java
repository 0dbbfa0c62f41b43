/*
 * Local record of an image or file attached to an activity, survey answer, client, Fiador or
 * group, along with location, device and session fields. The content is kept as base64 in b64.
 * When b64 is empty, getB64 reads it from the FileTemp table by idF. setProspecto and setGPS
 * derive flags from which link ids are set. The queries build where clauses by concatenation, and
 * toString serializes the object to JSON with Gson.
 */
package com.belmetor.carteradigital.libs.dataDB.sync;

import com.belmetor.carteradigital.libs.DB;
import com.belmetor.carteradigital.libs.dataDB.model.FileTemp;
import com.google.gson.Gson;

import java.util.List;

public class FileActividad extends DB.HP {
    public int idImagen = -1;
    public String b64;
    public int tipo;
    public Integer idFormulario;
    public int casa;
    public Integer idActividad;
    public Integer idRegistroActividad;
    public Integer idEncuestaRS;
    public int idRegistroS;
    public int error;
    public int idF;
    public String nombre;
    public Integer idGestor;
    public Integer idProspectoS;
    public Integer idImagenS;
    public Integer idGrupoAdesco;
    public Integer idFiador;
    public Integer idCliente;
    public Integer idPregunta;
    public Integer idPreguntaR,idPreguntaRS;
    public boolean prospecto;
    public Integer GPS;
    public int interior;

    public String IMEI;
    public String sessionid;
    public String latitud;
    public String longitud;
    public String UID;
    public String alias;
    public String fecha;
    public int idAgencia;

    public FileActividad() {
    }

    /**
     * Fills only idF, nombre, idGestor and tipo, so idImagen stays -1 and every link id stays
     * null.
     */
    public FileActividad(int idF, String nombre, Integer idGestor, int tipo) {
        this.idF = idF;
        this.nombre = nombre;
        this.idGestor = idGestor;
        this.tipo = tipo;
    }


    public void setProspecto() {
        // True when either question-answer id is non-null, whatever its value.
        this.prospecto = (idPreguntaR != null) || (idPreguntaRS != null);
    }

    public void setGPS() {
        // 0 when idGrupoAdesco, idFiador and idCliente are all null, and 1 when any of them is
        // set; for example, only idCliente 4 gives 1.
        GPS = (idGrupoAdesco == null && idFiador == null && idCliente == null) ? 0 : 1;
    }

    // Falls back to the temporary file table when no base64 content is held in memory
    public String getB64() {
        if (b64 != null && !b64.equals("")){
            return b64;
        }else{
            // idF is quoted as a string in the clause, so idF 8 gives "where idF = '8'".
            return ((FileTemp) new FileTemp().select("where idF = '"+idF+"'")).b64;
        }
    }

    public FileActividad getFileID(int idImagen) {
        return (FileActividad) select("where idImagen=" + idImagen,1);
    }

    public FileActividad getFileR(int idRegistroActividad) {
        return (FileActividad) select("where idRegistroActividad=" + idRegistroActividad,1);
    }

    public FileActividad getFilePregunta(int idPreguntaR) {
        return (FileActividad) select("where idPreguntaR=" + idPreguntaR,1);
    }

    public FileActividad getFile(Integer idCliente, int casa, Integer lvl) {
        // A null lvl drops the interior filter; idCliente 3, casa 1 and lvl 2 give "where
        // idCliente=3 and casa=1 and interior=2".
        return (FileActividad) select("where idCliente=" + idCliente + " and casa=" + casa + (lvl==null ? "" : (" and interior="+lvl)),1);
    }

    public FileActividad getFileF(Integer idFiador, int casa, Integer lvl) {
        return (FileActividad) select("where idFiador=" + idFiador + " and casa=" + casa + (lvl==null ? "" : (" and interior="+lvl)),1);
    }

    public FileActividad getFileG(Integer idGrupoAdesco, Integer lvl) {
        return (FileActividad) select("where idGrupoAdesco=" + idGrupoAdesco  + (lvl==null ? "" : (" and interior="+lvl)),1);
    }

    public List<FileActividad> getFiles(int idRegistroActividad) {
        return selectAll("where idRegistroActividad=" + idRegistroActividad,1);
    }

    public List<FileActividad> getFilesPregunta(int idPreguntaR) {
        return selectAll("where idPreguntaR=" + idPreguntaR,1);
    }

    public List<FileActividad> getFile(Integer idCliente, int casa) {
        return selectAll("where idCliente=" + idCliente + " and casa=" + casa,1);
    }

    public List<FileActividad> getFileG(Integer idGrupoAdesco) {
        return selectAll("where idGrupoAdesco=" + idGrupoAdesco,1);
    }

    public List<FileActividad> getFileF(Integer idFiador) {
        return selectAll("where idFiador=" + idFiador,1);
    }

    public List<FileActividad> getFileF(Integer idFiador, int casa) {
        return selectAll("where idFiador=" + idFiador + " and casa="+casa,1);
    }

    public List<FileActividad> getFileFGPS() {
        // Keeps only rows linked to a Fiador, group or client whose latitud and longitud are both
        // non-null and non-empty.
        return selectAll("where (idFiador is not null or idGrupoAdesco is not null or idCliente is not null) and (latitud is not null and latitud != '') and (longitud is not null and longitud != '')",1);
    }

    public List<FileActividad> getFilePending() {
        // Returns rows whose idRegistroS is above 0, so the default 0 and any negative value are
        // left out.
        return selectAll("where idRegistroS > 0",1);
    }

    public List<FileActividad> getAll() {
        return selectAll(1);
    }

    @Override
    public String toString() {
        // Gson writes every non-transient field, including b64, so the output can be as large as
        // the file content.
        return new Gson().toJson(this);
    }
}

/*
 * Holds one observation recorded against a question for a prospect and activity record, with tipoP
 * splitting the rows into two kinds. The queries filter tipoP 1 rows on observacion, observacion2,
 * idRM and idRespuesta, and tipoP 2 rows on the api and _api text. Each query filters by prospect,
 * by activity record, or by tipoP and the text fields alone.
 */
package com.belmetor.carteradigital.libs.dataDB.model;

import com.belmetor.carteradigital.libs.DB;

import java.util.List;

public class PreguntaObservada extends DB.HP {
    public int idPreguntaRS=-1;
    public String observacion2;
    public String observacion;
    public Integer idPregunta;
    public Integer idRespuesta;
    public Integer idProspecto;
    public Integer idEncuestaR;
    public Integer idRegistroActividad;
    public int tipoP;
    public String idRM;
    public String idRespuestaT;
    public String api;
    public String _api;
    /**
     * With p true this counts the prospect's tipoP 2 rows; with p false it counts the prospect's
     * tipoP 1 rows.
     */
    public int count(int idProspecto,boolean p){
        return this.selectCount("where tipoP="+(p?2:1)+" and idProspecto="+idProspecto);
    }
    /**
     * Counts the prospect's tipoP 2 rows whose api is empty while _api is not.
     */
    public int countAPI_contestada(int idProspecto){
        return this.selectCount("where tipoP=2 and api='' and _api!='' and idProspecto="+idProspecto);
    }
    public PreguntaObservada getPreguntaO(int idProspecto,int idPregunta,int tipoP){
        return (PreguntaObservada) this.select("where idProspecto="+idProspecto+" and idPregunta="+idPregunta+" and tipoP="+tipoP,1);
    }
    public List<PreguntaObservada> getPreguntasO(int idProspecto){
        return  this.selectAll("where tipoP=1 and idProspecto="+idProspecto+" and observacion2 != ''");
    }
    public List<PreguntaObservada> getPreguntasAPI(int idProspecto){
        return  this.selectAll("where tipoP=2 and api!='' and idProspecto="+idProspecto);
    }

    /**
     * Returns the prospect's tipoP 2 rows whose api is empty, the opposite text test to
     * getPreguntasAPI.
     */
    public List<PreguntaObservada> getPreguntasAPI_Ok(int idProspecto){
        return  this.selectAll("where tipoP=2 and api=='' and idProspecto="+idProspecto);
    }

    /**
     * With p true it keeps tipoP 2 rows whose _api is non-empty; with p false it keeps tipoP 1
     * rows that carry an observation, an idRM or an answer id. Both cases are then limited to the
     * given activity record.
     */
    public List<PreguntaObservada> getPreguntasOR(int idRegistroActividad,boolean p){
        return  this.selectAll(
                "where "+(p?"(tipoP=2 and _api!='')":"(tipoP=1 and (observacion!='' or idRM!='' or idRespuesta is not null))")
                +" and idRegistroActividad="+idRegistroActividad
                ,1
        );
    }
    /**
     * Applies the same filter as the overload above, but across all activity records.
     */
    public List<PreguntaObservada> getPreguntasOR(boolean p){

        return  this.selectAll(
                "where "+(p?"(tipoP=2 and _api!='')":"(tipoP=1 and (observacion!='' or idRM!='' or idRespuesta is not null))")
                ,1
        );
    }
}

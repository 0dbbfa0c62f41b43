/*
 * Holds one answered question for a prospect, with the answer id, free text or idRespuestaT, and
 * loads a prospect's rows either across every form or for a single form.
 */
package com.belmetor.carteradigital.libs.dataDB.model;

import com.belmetor.carteradigital.libs.DB;

import java.util.List;

public class PreguntasRespondidasP extends DB.HP {
    public int idPreguntaR=-1;
    public Integer idPregunta;
    public Integer idRespuesta;
    public Integer idFormulario;
    public String observacion;
    public String idRespuestaT;
    public Integer idProspecto;
    public List<PreguntasRespondidasP> getPreguntasRP(int idProspecto){
        return  this.selectAll("where idProspecto="+idProspecto);
    }
    public List<PreguntasRespondidasP> getPreguntasRP(int idProspecto,int idFormulario){
        return  this.selectAll("where idProspecto="+idProspecto+" and idFormulario="+idFormulario);
    }
}

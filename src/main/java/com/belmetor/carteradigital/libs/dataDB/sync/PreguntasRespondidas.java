/*
 * Maps answered-question rows keyed by the answered-form id and reads them through inherited DB.HP
 * queries. getPreguntaR returns one row for a form and question pair. The list methods filter by
 * form alone with a row limit, by form and question, or by form and the answered-survey id.
 */
package com.belmetor.carteradigital.libs.dataDB.sync;

import com.belmetor.carteradigital.libs.DB;

import java.util.List;

public class PreguntasRespondidas extends DB.HP {
    public int        idPreguntaR = -1;
    public Integer    idFormularioR;
    public Integer    idEncuestaR;
    public Integer    idPregunta;
    public Integer    idRespuesta;
    public String     d1;
    public String     idRespuestaT;
    public String     idRS;
    public String     idRM;
    public Integer    idFormulario;
    public String     api;
    public boolean    check;
    public int        readOnly;
    public int        incorrect;
    public String     observacion;

    public PreguntasRespondidas getPreguntaR(int idFR, int idP){
        return (PreguntasRespondidas) select("where idFormularioR="+idFR+" and idPregunta="+idP);
    }

    /**
     * limit is forwarded as the second argument of selectAll, unlike the one-argument filter calls
     * below.
     */
    public List<PreguntasRespondidas> getPreguntasR_FR(int idFR, int limit){
        return selectAll("where idFormularioR="+idFR, limit);
    }

    public List<PreguntasRespondidas> getPreguntasR_P(int idFR, int idP){
        return selectAll("where idFormularioR="+idFR+" and idPregunta="+idP);
    }

    public List<PreguntasRespondidas> getPreguntasR_ER(int idFR, int idER){
        return selectAll("where idFormularioR="+idFR+" and idEncuestaR="+idER);
    }

    public List<PreguntasRespondidas> getAll(){
        return selectAll(1);
    }
}

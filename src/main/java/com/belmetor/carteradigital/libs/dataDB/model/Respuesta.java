/*
 * Reads answer options for questions: the maximum valor, a geocode default, and options filtered
 * by referenceFk. It also parses a question's d1 JSON into a ConfBuroBtn.
 */
package com.belmetor.carteradigital.libs.dataDB.model;

import com.belmetor.carteradigital.Home;
import com.belmetor.carteradigital.libs.DB;
import com.belmetor.carteradigital.libs.dataDB.processModel.ConfBuroBtn;
import com.google.gson.Gson;

import java.util.List;

public class Respuesta extends DB.HP {

    public int idRespuesta=-1;
    public Integer idPregunta;
    public String valor;
    public String respuesta;
    public String IDT;
    public String idRespuestaT;
    public String d1;
    public String referenceFk; // soporte para los FK (especiales)

    public boolean PCL;

    public double getMaxValor_P(int idPregunta){
        return selectMax("where idPregunta="+idPregunta,"valor");
    }

    public Respuesta getRespuesta(int idRespuesta){
        return (Respuesta) select("where idRespuesta="+idRespuesta);
    }

    public Respuesta getRespuestaP(int idPregunta){
        return (Respuesta) select("where idPregunta="+idPregunta);
    }

    /**
     * Parses d1 of the question's first answer. Any exception while fetching or parsing is logged,
     * reported through showMessege with the question id, and yields null.
     */
    public ConfBuroBtn getD1(int idPregunta){
        try {
            return new Gson().fromJson(getRespuestaP(idPregunta).d1,ConfBuroBtn.class);
        } catch (Exception e) {
            Home.Log("Error:getD1");
            Home.getInstance.showMessege("Mala Configuracion de script("+idPregunta+")");

            if(Home.debug){
                e.printStackTrace();
            }
        }
        return null;
    }

    public Respuesta getDefaultGeocodeD1(){
        // Joins each answer to its question and format and returns the first answer whose format
        // tipo is geocode.
        return (Respuesta) select("inner join Pregunta p on p.idPregunta = Respuesta.idPregunta inner join Formato f on f.idFormato = p.idFormato where f.tipo='geocode'");
    }

    public List<Respuesta> getRespuestas(int idPregunta){
        return selectAll("where idPregunta="+idPregunta);
    }

    public List<Respuesta> getRespuestas_FK(int idPregunta, String referenceFk){
        // Single quotes are doubled so the value stays one SQL literal, and String.valueOf turns a
        // null referenceFk into the text null.
        return selectAll("where idPregunta="+idPregunta+" and referenceFk='"+String.valueOf(referenceFk).replace("'","''")+"'");
    }

    public String getWhereRespuestas_FK(int idPregunta, String referenceFk){
        // Builds the same clause as getRespuestas_FK, for callers that run their own query.
        return "where idPregunta="+idPregunta+" and referenceFk='"+String.valueOf(referenceFk).replace("'","''")+"'";
    }


}

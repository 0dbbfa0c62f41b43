/*
 * Holds one survey or form question with its type, input limits, dependencies and answers, and
 * loads questions by id, by survey, or by survey and form. The list overload of getPreguntas pairs
 * each observation with its question by storing the observation in po.
 */
package com.belmetor.carteradigital.libs.dataDB.model;

import com.belmetor.carteradigital.libs.DB;

import java.util.ArrayList;
import java.util.List;

public class Pregunta extends DB.HP {
    public int idPregunta=-1;
    public Integer idTipo;
    public String pregunta;
    public String fx;
    public String saveD1;
    public int maxLength;
    public String mask;
    public int requerir;
    public Integer _reference;
    public Integer idPreguntaFk;
    public Integer idFormulario;
    public Integer idRF;
    public Integer idEncuesta;
    public int multiple=1;
    public int search=1;
    public Integer idFormato;
    public int typeGetPhoto;
    public List<DependeciaPregunta> dependencias;
    public List<Respuesta> respuestas;
    public Pregunta(){
    }
    public PreguntaObservada po;
    public int isHidden;
    public boolean PCL;
    public Pregunta getPregunta(int idPregunta){
        return (Pregunta) this.select("where idPregunta="+idPregunta,1);
    }

    /**
     * A null idFormulario removes the form filter, which is how the one-argument overload lists
     * every question of the survey.
     */
    public List<Pregunta> getPreguntas(int idEncuesta,Integer idFormulario){
        return  this.selectAll("where idEncuesta="+idEncuesta+(idFormulario==null?"":" and idFormulario="+idFormulario),1);
    }

    /**
     * The result follows the order of the input list with one question per observation, so a
     * question id that repeats gives repeated entries.
     */
    public List<Pregunta> getPreguntas(List<PreguntaObservada> pos){
        List<Pregunta> pregunta =new ArrayList<>();
        for(PreguntaObservada po:pos){
            Pregunta p=getPregunta(po.idPregunta);
            p.po=po;
            pregunta.add(p);
        }
        return pregunta;
    }
    public List<Pregunta> getPreguntas(int idEncuesta){
        return  getPreguntas(idEncuesta,null);
    }

    public boolean isSearch(){
        return search==1;
    }

    /**
     * Any idPreguntaFk gives a clause that matches no rows. Otherwise _reference is used in place
     * of idPregunta when it is present; for example, idPregunta 8 with _reference 3 gives "where
     * idPregunta=3".
     */
    public String getWhere(){
        if(idPreguntaFk!= null){
            return "where 1=0 ";
        }
        return "where idPregunta="+(_reference!=null?_reference:idPregunta);
    }
}

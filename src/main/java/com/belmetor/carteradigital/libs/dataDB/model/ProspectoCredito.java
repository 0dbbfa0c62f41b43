/*
 * Links a prospect to a credit and an encuesta; getProspectoCredito reads the row for one credit
 * id, and respuestas holds answers beside it.
 */
package com.belmetor.carteradigital.libs.dataDB.model;

import com.belmetor.carteradigital.libs.DB;

import java.util.List;

public class ProspectoCredito extends DB.HP {

    public int idProspecto=-1;
    public Integer idCredito;
    public Integer idEncuesta;

    public List<PreguntasRespondidasP> respuestas;


    public ProspectoCredito getProspectoCredito(int idCredito){
        return (ProspectoCredito) select("where idCredito="+idCredito);
    }


}

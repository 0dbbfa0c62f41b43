/*
 * Record of a form answered for a prospect, with registration date, time and field total;
 * getFormulariosRS lists a prospect's rows ordered by idFormulario and countFormulariosRS counts
 * them.
 */
package com.belmetor.carteradigital.libs.dataDB.model;

import com.belmetor.carteradigital.libs.DB;

import java.util.List;

public class FormulariosRS extends DB.HP{

    public Integer idFormulario, idProspecto;
    public String fechaRegistro, horaRegistro;
    public int totalCampos, idFormularioR = -1;

    public FormulariosRS() {
    }

    public List<FormulariosRS> getFormulariosRS(int idProspecto) {
        String where = "where idProspecto=" + idProspecto + " order by idFormulario";
        return selectAll(where);
    }

    public int countFormulariosRS(int id) {
        String where = "where idProspecto=" + id;
        return selectCount(where);
    }

}

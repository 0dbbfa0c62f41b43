/*
 * Local record of an answered survey: where and when it was answered, its score, and its links to
 * an activity record, prospect, credit and form. Each query builds its where clause by string
 * concatenation and runs it through the inherited DB.HP methods. deleteAll first removes the
 * survey's FormularioRespondido rows, each of which deletes its own PreguntasRespondidas rows, and
 * then deletes this row.
 */
package com.belmetor.carteradigital.libs.dataDB.sync;

import com.belmetor.carteradigital.libs.DB;

import java.util.ArrayList;
import java.util.List;

public class EncuestaRespondida extends DB.HP {
    public int idEncuestaR = -1;
    public Integer idEncuesta, idRegistroActividad, idProspecto, idGestor, idCredito, rechazado, idFormulario;
    public String fecha;
    public String longitud;
    public String latitud;
    public double puntosP;
    public int prospecto;
    public String codigo;

    public List<PreguntasRespondidas> respuestas;
    public List<FormularioRespondido> formularios;


    public void deleteAll() {
        // Looks the forms up by this instance's idEncuestaR, so it must be called on an object
        // that already holds its id.
        for (FormularioRespondido f : new FormularioRespondido().getFormulariosR_ER(idEncuestaR,1)) {
            f.deleteAll();
        }
        delete();
    }

    public int count(int idRegistroActividad) {
        return selectCount("where idRegistroActividad=" + idRegistroActividad);
    }

    public EncuestaRespondida getEncuestaR(int idEncuestaR) {
        return (EncuestaRespondida) select("where idEncuestaR=" + idEncuestaR,1);
    }

    public EncuestaRespondida getEncuestaR(int idProspecto, int idFormulario) {
        return (EncuestaRespondida) select("where idProspecto=" + idProspecto+ " and idFormulario=" + idFormulario,1);
    }

    public EncuestaRespondida getEncuestaR_R(int idRegistroActividad) {
        return (EncuestaRespondida) select("where idRegistroActividad=" + idRegistroActividad);
    }

    public EncuestaRespondida getEncuestaR_C(int idCredito) {
        return (EncuestaRespondida) select("where idCredito=" + idCredito);
    }

    public List<EncuestaRespondida> getEncuestasR_R(int idRegistroActividad) {
        return selectAll("where idRegistroActividad=" + idRegistroActividad);
    }

    public List<EncuestaRespondida> getEncuestasR_RC(Integer idRegistroActividad, Integer idCredito, Integer idProspecto) {
        // With no activity record, no positive credit and no prospect there is nothing to filter
        // on, so an empty list is returned without running a query.
        if (idRegistroActividad == null && (idCredito == null || idCredito <= 0) && idProspecto == null) return new ArrayList<>();
        // Joins only the filters that are present, and a credit of 0 or less counts as absent. For
        // example, credit 5, no activity record and prospect 9 give "where idCredito=5 and
        // idProspecto=9". Credit 0, activity record 2 and no prospect give "where
        // idRegistroActividad=2".
        return selectAll("where " +
                ((idCredito != null && idCredito > 0) ? ("idCredito=" + idCredito) : "") +
                ((idCredito != null && idCredito > 0 && idRegistroActividad != null) ? " and " : "") +
                ((idRegistroActividad != null) ? ("idRegistroActividad=" + idRegistroActividad) : "") +
                (((idRegistroActividad == null && (idCredito == null || idCredito <= 0)) || idProspecto == null) ? "" : " and ") +
                ((idProspecto != null) ? ("idProspecto=" + idProspecto) : "")
        );

    }

    public List<EncuestaRespondida> getEncuestaR_RP(Integer idRegistroActividad, Integer idProspecto, int idEncuesta, Integer idCredito) {
        // A null Integer concatenates as "null", so a null idProspecto yields "(idProspecto=null
        // or null is null)", which SQL treats as true. Each null argument therefore drops its own
        // filter, while idEncuesta is always applied.
        return selectAll("where idEncuesta=" + idEncuesta +
                " and (idRegistroActividad=" + idRegistroActividad + " or " + idRegistroActividad + " is null)" +
                " and (idProspecto=" + idProspecto + " or " + idProspecto + " is null)" +
                " and (idCredito=" + idCredito + " or " + idCredito + " is null)"
        );
    }

    public List<EncuestaRespondida> getAll() {
        return selectAll(1);
    }

    public List<EncuestaRespondida> getAll(String s) {
        return selectAll(s,1);
    }
}

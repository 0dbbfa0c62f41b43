/*
 * Local record of a filled form within an answered survey, tracking its creation time, its field
 * count and whether it was sent. The enviado flag drives the display helpers. A sent form gets no
 * drawable and check level 1, and an unsent one gets R.drawable.ver and level 0. deleteAll deletes
 * the form's PreguntasRespondidas rows one by one, then its own row.
 */
package com.belmetor.carteradigital.libs.dataDB.sync;

import com.belmetor.carteradigital.R;
import com.belmetor.carteradigital.libs.DB;
import com.belmetor.carteradigital.libs.dataDB.model.FormularioG;
import com.belmetor.carteradigital.libs.dataDB.model.GruposEncuesta;
import com.belmetor.carteradigital.libs.widget.Date_Picker;

import java.util.List;

public class FormularioRespondido extends DB.HP {
    public int idFormularioR = -1;
    public Integer idFormulario, idEncuestaR;
    public String fechaCreacion;
    public int totalCampos, enviado;
    public List<PreguntasRespondidas> respuestas;

    public void deleteAll() {
        for (PreguntasRespondidas p : new PreguntasRespondidas().getPreguntasR_FR(idFormularioR,1)) {

            p.delete();
        }
        delete();
    }

    public String getFecha() {
        // A null or empty fechaCreacion gives "--"; otherwise the value is parsed and formatted as
        // "dd MMM yyyy".
        return (fechaCreacion != null && !fechaCreacion.equals("")) ? (new Date_Picker.DateTime().setCalendar(fechaCreacion).getCustomDate("dd MMM yyyy")) : "--";
    }

    public String getHora() {
        // Parses with setCalendarDateTime rather than setCalendar and returns its hour text, or
        // "--" when fechaCreacion is empty.
        return (fechaCreacion != null && !fechaCreacion.equals("")) ? (new Date_Picker.DateTime().setCalendarDateTime(fechaCreacion).getHora()) : "--";
    }

    public Integer getDrawer() {return enviado==1 ? null : R.drawable.ver;}

    public int getLvlChecl() {return enviado==1 ? 1 : 0;}

    public int count(int idEncuestaR, int idFormulario) {
        // Counts the rows for one survey and one form. The one-argument overload and
        // countFormulariosR_ER both count all of the survey's forms with the same clause.
        return selectCount("where idEncuestaR=" + idEncuestaR + " and idFormulario=" + idFormulario);
    }

    public int count(int idEncuestaR) {
        return selectCount("where idEncuestaR=" + idEncuestaR);
    }

    public FormularioRespondido getFormulariosR_F(int idEncuestaR, int idFormulario ){
        return (FormularioRespondido) select("where idEncuestaR=" + idEncuestaR + " and idFormulario=" + idFormulario);
    }

    public List<FormularioRespondido> getFormulariosR_ER(int idEncuestaR, int l) {
            // l is passed straight through as selectAll's second argument;
            // EncuestaRespondida.deleteAll passes 1.
            return selectAll("where idEncuestaR=" + idEncuestaR,l);
    }

    public List<FormularioRespondido> getAll(){
        return selectAll(1);
    }

    public boolean remover(List<GruposEncuesta> grupos) {
        Integer idGrupoE = new FormularioG().getFormularioG(idFormulario).idGrupoE;
        boolean remover = false;
        return remover;
    }

    public int countFormulariosR_ER(int idEncuestaR) {
        return selectCount("where idEncuestaR=" + idEncuestaR);
    }
}

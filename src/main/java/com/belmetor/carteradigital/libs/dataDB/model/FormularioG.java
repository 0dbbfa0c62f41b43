/*
 * Form row within a survey, ordered by _order, with lookups by survey, group or id. isFormUnlock
 * decides whether the form is available by checking that each id in the comma-separated parents
 * string has an answered form in any of the three given lists.
 */
package com.belmetor.carteradigital.libs.dataDB.model;

import com.belmetor.carteradigital.Home;
import com.belmetor.carteradigital.libs.DB;
import com.belmetor.carteradigital.libs.dataDB.sync.EncuestaRespondida;
import com.belmetor.carteradigital.libs.dataDB.sync.FormularioRespondido;

import java.util.List;

public class FormularioG extends DB.HP{
    public Integer idEncuesta, idGrupoE;
    public String nombre, parents, printer;
    public int _order, idFormulario = -1;

    public boolean PCL;
    //Preguntas
    public List<Pregunta> preguntas;

    public FormularioG getFirstFormularioE(int idEncuesta) {
        String where = "where idEncuesta=" + idEncuesta + " order by _order";
        return (FormularioG) select(where, 1);
    }

    public FormularioG getFormularioG(int id) {
        String where = "where idFormulario=" + id;
        return (FormularioG) select(where, 1);
    }

    public List<FormularioG> getFormulariosE(int idEncuesta) {
        String where = "where idEncuesta=" + idEncuesta + " order by _order";
        return selectAll(where, 1);
    }

    public List<FormularioG> getFormulariosEbyGrupo(int idGrupoE) {
        String where = "where idGrupoE=" + idGrupoE + " order by _order";
        return selectAll(where, 1);
    }

    /**
     * Any list may be null and is then skipped. Each list adds at most one to completed per
     * parent, and the form unlocks once completed reaches total. Example: parents "3,5" with 3
     * answered in encRS and 5 found in formRS gives 2 of 2, so true.
     */
    public boolean isFormUnlock(List<EncuestaRespondida> encRS, List<FormulariosRS> formRsRS, List<FormularioRespondido> formRS) {

        // No parents means no prerequisite, so the form is unlocked.
        if (this.parents == null || this.parents.equals(""))
            return true;

        try {
            String[] parents = this.parents.split(",");

            int total = parents.length, completed = 0;

            for (String parentS : parents) {

                // A non-numeric entry, including one with a space such as "3, 5", throws here and
                // the catch returns false.
                int parent = Integer.parseInt(parentS);

                if (encRS != null) {//Encuesta Normal
                    for (EncuestaRespondida encuesAux : encRS) {
                        FormularioRespondido formularioAux = new FormularioRespondido();
                        // Looks up a stored answer for each survey response; the loop treats -1 as
                        // no answer and stops at the first hit.
                        formularioAux = formularioAux.getFormulariosR_F(encuesAux.idEncuestaR, parent);
                        if (formularioAux.idFormularioR != -1) {
                            completed++;
                            break;
                        }
                    }
                }

                if (formRsRS != null) {//Encuesta de prospecto
                    for (FormulariosRS formulariosRS : formRsRS) {
                        if (parent == formulariosRS.idFormulario) {
                            completed++;
                            break;
                        }
                    }
                }

                if (formRS != null) {
                    for (FormularioRespondido formularioRespondido : formRS) {
                        if (formularioRespondido.idFormulario == parent) {
                            completed++;
                            break;
                        }
                    }
                }

            }
            return !(total > completed);
        } catch (Exception e) {
            Home.Log("Error: isFormUnlock");
            if(Home.debug)
                e.printStackTrace();
            return false;
        }
    }

    public int countByEncuesta(int idEncuesta) {
        String where = "where idEncuesta=" + idEncuesta;
        return selectCount(where);
    }

    /**
     * True when printer is non-null and non-empty.
     */
    public boolean isPrint() {
       return (printer != null && !printer.equals(""));
    }
}

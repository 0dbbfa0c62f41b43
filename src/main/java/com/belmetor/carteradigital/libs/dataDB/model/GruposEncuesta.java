/*
 * Holds one survey-group row and loads such rows by group id, by survey id or all at once through
 * the inherited select helpers. setConfN collects the ids of the FormularioG rows linked to this
 * group into formulario and stores how many there are in encuestas.
 */
package com.belmetor.carteradigital.libs.dataDB.model;

import com.belmetor.carteradigital.libs.DB;
import com.belmetor.carteradigital.libs.dataDB.sync.FormularioRespondido;

import java.util.ArrayList;
import java.util.List;

public class GruposEncuesta extends DB.HP {
    public int idGrupoE=-1;
    public boolean PCL;
    public String nombre;
    public Integer idEncuesta;
    private int encuestas;
    public List<Integer> formulario;
    public List<FormularioRespondido> frDelete;
    public int _index;
    public GruposEncuesta getGruposEncuesta(int idGrupoE){
        return (GruposEncuesta) this.select("where idGrupoE="+idGrupoE,1);
    }
    public List<GruposEncuesta> getGruposEncuestaByEncuesta(int idEncuesta){
        return this.selectAll("where idEncuesta="+idEncuesta,1);
    }

    public List<GruposEncuesta> getAll(){
        return this.selectAll(1);
    }

    /**
     * Call this only after idGrupoE is set. Both formulario and frDelete are replaced by new lists
     * on each call, so any earlier entries are dropped.
     */
    public void setConfN(){
        formulario=new ArrayList<>();
        frDelete=new ArrayList<>();
        List<FormularioG> fl=new FormularioG().getFormulariosEbyGrupo(idGrupoE);
        encuestas =fl.size();
        for(FormularioG f:fl) formulario.add(f.idFormulario);
    }
}

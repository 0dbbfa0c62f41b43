/*
 * Stores a prospect row and the records that hang off it, using the select, insert, update and
 * delete helpers inherited from DB.HP. loginInsert is the main write path. It saves the row and
 * replaces the prospect's observed questions, documents and form links. When d4 holds JSON it also
 * creates an activity record, then an answered survey, then its forms and answers, in that order,
 * because each child takes the id of the record made just before it. checkFinish and getProgreso
 * read those same form tables back to judge how far the prospect's encuesta is done, and updateGEO
 * stores coordinates as either home or business.
 */
package com.belmetor.carteradigital.libs.dataDB.model;

import com.belmetor.carteradigital.Home;
import com.belmetor.carteradigital.libs.DB;
import com.belmetor.carteradigital.libs.dataDB.conf.GE_D4;
import com.belmetor.carteradigital.libs.dataDB.sync.EncuestaRespondida;
import com.belmetor.carteradigital.libs.dataDB.sync.FormularioRespondido;
import com.belmetor.carteradigital.libs.dataDB.sync.GPSGEO;
import com.belmetor.carteradigital.libs.dataDB.sync.PreguntasRespondidas;
import com.belmetor.carteradigital.libs.dataDB.sync.RegistroActividades;
import com.belmetor.carteradigital.libs.temp.FormulariosByEncuesta;
import com.belmetor.carteradigital.libs.widget.Date_Picker;
import com.google.gson.Gson;

import java.util.List;

public class Prospecto extends DB.HP {

    public int idProspecto=-1;
    public Integer idGrupoAdesco;
    public Integer idCredito;
    public Integer idEncuesta;
    public String d1;
    public String d2;
    public String d3;
    public String d4;
    public String formularios;
    public String extra;

    public String encabezado;
    public String fecha;
    public String nombreCr;

    public String nDoc;
    public String edad;

    public String latitud;
    public String longitud;

    public String latitudNegocio;
    public String longitudNegocio;

    public int diasProspecto;
    public int prospecto=1;
    public int renovado;
    public int observado;
    public int gestionado;
    public int indexP;
    public Integer rechazado;
    public double puntosP;

    public String popup;

    /**
     * Read only by loginInsert; api and observaciones both become PreguntaObservada rows, told
     * apart by tipoP 2 and 1.
     */
    private List<PreguntaObservada> api;
    private List<DocProspecto>b64Url;
    private List<PreguntaObservada>observaciones;
    private List<FormulariosRS>formulariosR;

    public Prospecto getP(Integer idProspecto,int evaluadorP){
        return (Prospecto) select("where idProspecto="+idProspecto,evaluadorP);
    }

    public Prospecto getP_C(int idCredito,int evaluadorRel){
        return (Prospecto) select("where idCredito="+idCredito,evaluadorRel);
    }

    /**
     * GEO.isCasa picks which coordinate pair is overwritten; the other pair keeps its value, and
     * update persists the whole row.
     */
    public void updateGEO(GPSGEO GEO){
        if(GEO.isCasa()){
            latitud=GEO.latitud;
            longitud=GEO.longitud;
        }else{
            latitudNegocio =GEO.latitud;
            longitudNegocio =GEO.longitud;
        }
        update();
    }

    public String getNombre(){
        // An encabezado made only of spaces counts as empty, so "  " falls back to nombreCr.
        return encabezado.replace(" ","").length()>0?encabezado:nombreCr;
    }

    /**
     * A form of the prospect's encuesta counts as done if it is linked in FormulariosRS or appears
     * in a FormularioRespondido of any answered survey for this credit and prospect. The first
     * form found in neither returns false, and an encuesta with no forms returns true.
     */
    public boolean checkFinish() {
        List<EncuestaRespondida> encuestaRespondidas = new EncuestaRespondida().getEncuestasR_RC( null,idCredito,idProspecto);
        List<FormulariosRS> formulariosRS = new FormulariosRS().getFormulariosRS(idProspecto);
        List<FormularioG> formularios = new FormularioG().getFormulariosE(idEncuesta);
        for (FormularioG g : formularios) {
            boolean find = false;
            for (FormulariosRS rs : formulariosRS) {
                if (rs.idFormulario == g.idFormulario) {
                    find = true;
                    break;
                }
            }
            if (!find) {
                for (EncuestaRespondida respondida : encuestaRespondidas) {
                    if (new FormularioRespondido().count(respondida.idEncuestaR, g.idFormulario) > 0) {
                        find = true;
                        break;
                    }
                }
            }
            if (!find) {
                return false;
            }
        }
        return true;
    }

    public boolean isCasa(){
        return !(latitud==null || longitud==null || latitud.equals("") || longitud.equals(""));
    }

    public boolean isOficina(){
        return !(latitudNegocio ==null || longitudNegocio ==null || latitudNegocio.equals("") || longitudNegocio.equals(""));
    }

    /**
     * isNewT forces an insert; otherwise the row is inserted only when no row with this
     * idProspecto exists yet. Child rows already stored are removed before new ones are written,
     * so a repeated call does not duplicate them.
     */
    public void loginInsert(boolean isNewT){

        if(observaciones!=null){
            if(observaciones.size()>0){
                observado=1;
            }
        }

        if(isNewT||new Prospecto().selectCount("where idProspecto="+idProspecto)<=0){
            insert();
        }else{
            update();
        }

        // Deletes every PreguntaObservada of the prospect, of both tipoP 1 and 2, since both lists
        // are written again below.
        if(!isNewT){
            List<PreguntaObservada> preguntaObservadas=new PreguntaObservada().selectAll("where idProspecto="+idProspecto);
            for(PreguntaObservada po:preguntaObservadas){
                po.delete();
            }
        }

        if(!isNewT){
            List<DocProspecto> docProspecto=new DocProspecto().selectAll("where idProspecto="+idProspecto);
            for(DocProspecto d:docProspecto){
                d.delete();
            }
        }

        if(api!=null){
            for(PreguntaObservada o:api){
                // Each row takes its id from getMax right before its own insert, so rows are
                // inserted one at a time.
                o.idPreguntaRS=o.getMax();
                o.idProspecto=idProspecto;
                o.tipoP=2;
                o.insert();
            }
        }

        if(b64Url!=null){
            for(DocProspecto d:b64Url){
                d.idDocP=d.getMax();
                d.idProspecto=idProspecto;
                d.insert();
            }
        }

        if(observaciones!=null){
            for(PreguntaObservada o:observaciones){
                o.idPreguntaRS=o.getMax();
                o.idProspecto=idProspecto;
                o.tipoP=1;
                o.insert();
            }
        }

        // Old form links are dropped only when a replacement is supplied, either as the
        // formulariosR list or as the comma-separated formularios string.
        if(!isNewT && (formulariosR!=null || formularios!=null && !formularios.equals(""))){
            for (FormulariosRS old : new FormulariosRS().getFormulariosRS(idProspecto)) {
                old.delete();
            }
        }
        if(formulariosR!=null){
            for (FormulariosRS f: formulariosR) {
                f.idProspecto=idProspecto;
                f.idFormularioR=f.getMax();
                f.insert();
            }
        }

        // The string is used only when no list was given: "3,7" yields two links with idFormulario
        // 3 and 7, and an entry that is not a plain integer, such as " 7", makes Integer.valueOf
        // throw.
        if(formularios!=null && !formularios.equals("")&&formulariosR==null) {
            String[] fsArray = formularios.split(",");
            FormulariosRS f = new FormulariosRS();
            for (String fid : fsArray) {
                f.idFormularioR = f.getMax();
                f.idProspecto = idProspecto;
                f.idFormulario = Integer.valueOf(fid);
                f.insert();
            }
        }
        if(d4!=null&&!d4.equals("")){

            // Backslashes are stripped before parsing. If Gson fails, d4 stays null and no survey
            // records are created; the error is logged only in debug mode.
            this.d4=this.d4.replace("\\","");
            GE_D4 d4=null;
            try {
                d4 = new Gson().fromJson(this.d4, GE_D4.class);
            } catch (Exception e) {
                if(Home.debug){
                    Home.Log("error: loginInsert : d4 ( by prospecto = "+idProspecto+")");
                    e.printStackTrace();
                }
            }
            if(d4!=null && d4.formularios!=null&&d4.formularios.size()>0){

                Usuario usuario = new Usuario().getUsuario();
                // Without a stored user there is no idGestor, so the method ends here having saved
                // everything except the survey records.
                if(usuario==null){return;}
                int idGestor = usuario.idGestor;

                RegistroActividades ra = createRA(d4, idGestor);
                EncuestaRespondida er = createER(d4, ra,idGestor);


                // Each answer is tied to the form and survey ids just assigned, so a form must be
                // inserted before its answers.
                for(FormularioRespondido fr:d4.formularios){
                    fr.idFormularioR=fr.getMax();
                    fr.idEncuestaR=er.idEncuestaR;
                    fr.insert();

                    for(PreguntasRespondidas pr:fr.respuestas){
                        pr.idPreguntaR=pr.getMax();
                        pr.idFormularioR=fr.idFormularioR;
                        pr.idEncuestaR=er.idEncuestaR;
                        pr.insert();
                    }
                }


            }
        }
    }

    /**
     * Records the survey as an activity of code SLC for this prospect, with no credit and zero
     * days, stamped with the current date and time.
     */
    private RegistroActividades createRA(GE_D4 d4,int idGestor) {
        RegistroActividades ra = new RegistroActividades();
        ra.idRegistroActividad = ra.getMax();
        ra.idActividad = new Actividades().getIdActividad("SLC");
        ra.idGestor = idGestor;
        ra.idProspecto=idProspecto;
        ra.idCredito=null;
        ra.diasGestion=0;
        ra.idEncuesta=d4.idEncuesta;
        ra.fechaGestion = new Date_Picker.DateTime().getDateTime();
        ra.insert();
        return ra;
    }

    /**
     * Copies code, encuesta, position and score from the parsed d4 and links the answered survey
     * to the activity record ra through its id.
     */
    private EncuestaRespondida createER(GE_D4 d4,RegistroActividades ra,int idGestor) {
        EncuestaRespondida er = new EncuestaRespondida();
        er.idEncuestaR = er.getMax();
        er.idRegistroActividad = ra.idRegistroActividad;
        er.codigo = d4.codigo;
        er.idEncuesta = d4.idEncuesta;
        er.idGestor =idGestor;
        er.fecha = new Date_Picker.DateTime().getDateTime();
        er.latitud = d4.latitud;
        er.longitud = d4.longitud;
        er.puntosP = d4.puntosP;
        er.prospecto = d4.prospecto;
        er.idProspecto =idProspecto;
        er.insert();
        return er;
    }

    /**
     * With no prospect row for the credit, it still returns true when any activity record returned
     * by getR_renovacionDesertado_credito for that credit has at least one answered survey.
     */
    public boolean existP(int idCredito){
        boolean exist=selectCount("where idCredito="+idCredito)>0;
        if(!exist){
            List<RegistroActividades>ras=new RegistroActividades().getR_renovacionDesertado_credito(idCredito);
            for(RegistroActividades ra:ras){
                boolean exit = new EncuestaRespondida().count(ra.idRegistroActividad) > 0;
                if(exit){
                    return true;
                }
            }

        }
        return exist;
    }

    /**
     * Adds linked forms to forms answered in any survey of the prospect and divides by the
     * encuesta's form total, capped at 200. With 4 forms and 3 counted this gives 75; with 10
     * counted, 250 becomes 200. A total of 0 gives 0 instead of dividing.
     */
    public int getProgreso(){
        float tp = FormulariosByEncuesta.getTotal(idEncuesta);
        if(tp==0) {
            return 0;
        }else{
            int tr=0;
            tr +=new FormulariosRS().countFormulariosRS(idProspecto);
            List<EncuestaRespondida> encuestaRespondidas= new EncuestaRespondida().getEncuestasR_RC( null,null,idProspecto);
            for(EncuestaRespondida er:encuestaRespondidas){
                tr+=new FormularioRespondido().countFormulariosR_ER(er.idEncuestaR);
            }

            return Math.min((int) (tr/tp*100),200);
        }
    }

    public List<Prospecto>getProspectosG(Integer idGrupoAdesco){
        // A null group becomes "is null" because comparing with = null in SQL matches no row.
        return selectAll("where idGrupoAdesco"+(idGrupoAdesco== null ?" is null":"="+idGrupoAdesco));
    }
}

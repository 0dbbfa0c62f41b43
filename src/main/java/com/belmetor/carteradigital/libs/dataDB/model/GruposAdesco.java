/*
 * Holds one group row with its location, counters and two JSON text fields, and queries the group
 * table through the inherited DB.HP select helpers. The JSON in result becomes an InfoCliente list
 * on demand through getExtra. The JSON in popup becomes a PopupC through confPopup, which must run
 * before pop is read. The search methods build SQL where clauses from the upper-cased search text,
 * an organization or gestionado filter and the clauses held in a Categoria. The plain search also
 * attaches each group's GrupoGEO, so that updateGEO can later copy those coordinates in and save
 * the row.
 */
package com.belmetor.carteradigital.libs.dataDB.model;

import com.belmetor.carteradigital.Home;
import com.belmetor.carteradigital.libs.DB;
import com.belmetor.carteradigital.libs.dataDB.processModel.InfoCliente;
import com.belmetor.carteradigital.libs.dataDB.processModel.PopupC;
import com.belmetor.carteradigital.libs.dataDB.sync.GrupoGEO;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

public class GruposAdesco extends DB.HP {
    /**
     * -1 marks an instance that was not loaded from a row, and isEmpty tests for exactly this
     * value.
     */
    public int idGrupoAdesco=-1;
    public Integer idOrganizacion;
    public String codigoGrupo;
    public String nombre;
    public String domicilioReunion;

    public String latitud;
    public String longitud;
    public int idEstado;
    public String representante;
    public int gestionado;
    public String popup;
    public String table_ext;
    public int totalVencimiento;
    public int totalMora;
    public int totalPrioridad;
    public int totalVenceHoy;
    public int totalRenovacion;
    public int totalDesembolso;
    public int counter1;
    public int counter2;
    public int counter3;
    public int counter4;
    public int agendado;
    public int pendienteReferencia;
    public PopupC pop;
    public String result;
    private Float dis;
    public List<GEO_Pic> geoPic;
    public GruposAdesco(){}
    public GruposAdesco(int idO,String name){
        idGrupoAdesco=idO;
        nombre=name;
    }
    /**
     * Null or empty result text gives an empty list, and a parse failure is logged and also gives
     * an empty list, so callers never receive null.
     */
    public List<InfoCliente> getExtra(){
        if(result==null||result.equals("")) return new ArrayList<>();
        try{
            return new Gson().fromJson(result, new TypeToken<ArrayList<InfoCliente>>(){}.getType());
        }catch(Exception e){
            Home.Log("Error:getExtra");
            return new ArrayList<>();
        }

    }

    /**
     * Groups are compared by id alone, and match and diff always return opposite answers.
     */
    public boolean match(GruposAdesco grupoAdesco) {
        return idGrupoAdesco==grupoAdesco.idGrupoAdesco;
    }
    public boolean diff(GruposAdesco grupoAdesco) {
        return idGrupoAdesco!=grupoAdesco.idGrupoAdesco;
    }

    public Float getDis() {
        return dis;
    }

    public void setDis(Float dist){dis=dist;}

    private int rec;

    public int getRec() {
        return rec;
    }

    public void setRec(int rec) {
        this.rec = rec;
    }

    /**
     * True only when both coordinates are non-null and non-empty; for example, latitud "" gives
     * false whatever longitud holds.
     */
    public boolean isPos(){
        return latitud!=null && longitud !=null && !latitud.equals("")&& !longitud.equals("");
    }

    /**
     * A parse failure leaves pop null instead of throwing.
     */
    public void confPopup(){
        if(popup==null||popup.equals("")) pop=null;
        try{
            pop=new Gson().fromJson(this.popup, PopupC.class);
        }catch(Exception e){ pop=null; }
    }
    public GrupoGEO gpsGG;
    /**
     * gpsGG must already be set, as the name-and-organization search does. The coordinates are
     * copied and the row is saved through update only when the GrupoGEO reports that it has a
     * position.
     */
    public void updateGEO(){
        if(gpsGG.existGEO()){
            this.latitud=gpsGG.latitud;
            this.longitud=gpsGG.longitud;
            this.update();
        }
    }
    public boolean isCoord(){
        return !latitud.equals("") && !longitud.equals("");
    }

    public boolean isEmpty(){
        return this.idGrupoAdesco==-1;
    }

    public int countByOrganizacion(int idOrganizacion){return this.selectCount("where idOrganizacion="+idOrganizacion);}
    public int countMora(){return  this.selectCount("where totalMora>0");}

    public GruposAdesco getGruposAdesco(int idGrupoAdesco){
        return (GruposAdesco) this.select("where idGrupoAdesco="+idGrupoAdesco,1);
    }
    /**
     * idOrganizacion 0 selects groups with no organization, -1 applies no organization filter, and
     * any other value must match exactly; for example, 5 adds "and idOrganizacion=5". After that
     * filter the Categoria extension, where and order text are appended in that order.
     */
    public List<GruposAdesco> getGruposAdesco(String nombre,Categoria categoria,int idOrganizacion){
        // quotes are doubled so the search text stays inside the SQL literal
        nombre=nombre.toUpperCase().replace("'","''");
        List<GruposAdesco> gr=
                this.selectAll("where (nombre like('%"+nombre+"%') or codigoGrupo like('%"+nombre+"%')) "
                        +(idOrganizacion==0?"and idOrganizacion is null":(idOrganizacion==-1?"":"and idOrganizacion="+idOrganizacion))+" "
                        +categoria.extension
                        +categoria._where
                        +categoria._order
                        ,1
                );
        // Runs one GrupoGEO lookup per result row, so every group returned has gpsGG set and can
        // be passed to updateGEO.
        for(GruposAdesco g:gr){
            g.gpsGG=new GrupoGEO().getGrupoGG(g.idGrupoAdesco);
        }
        return gr;
    }

    /**
     * A gestionado below 0 turns that filter off. When both coordinates are non-empty, rows are
     * sorted by squared distance in degrees from the given point and then by totalPrioridad
     * descending, in place of the Categoria order; for example, a row 0.1 away in longitud and 0.2
     * away in latitud scores 0.01+0.04=0.05. Otherwise the Categoria order is used. Unlike the
     * other search, this one does not fill gpsGG.
     */
    public List<GruposAdesco> getGruposAdescoDis(String nombre,Categoria categoria, int limit,String latitud,String longitud,int gestionado){
        // quotes are doubled so the search text stays inside the SQL literal
        nombre=nombre.toUpperCase().replace("'","''");

        return this.selectAll(
                "where (nombre like('%"+nombre+"%') or codigoGrupo like('%"+nombre+"%')) "+
                        (gestionado<0?"":"and gestionado ="+gestionado+" ")
                        +categoria.extension
                        +categoria._where
                        +(!latitud.equals("")&&!longitud.equals("")? " ORDER BY ("+longitud+"-longitud)*("+longitud+"-longitud) + ("+latitud+"-latitud )*("+latitud+"-latitud ) ,totalPrioridad desc":categoria._order)
                ,limit,0
        );
    }

    public List<GruposAdesco> getAll(){return this.selectAll();}
}

/*
 * Holds route stops, each tied to an activity, a group, or a credit, campaign, prospect or
 * solicitud; getRuta loads them with the matching record attached. Before loading, getRuta fills
 * cont with one counter per activity code from Func_Proyect.countActividad. Each activity stop, in
 * the order getAll returns them, spends one unit of its code's counter to count as gestionado.
 */
package com.belmetor.carteradigital.libs.dataDB.model;

import com.belmetor.carteradigital.libs.DB;
import com.belmetor.carteradigital.libs.Func_Proyect;
import com.belmetor.carteradigital.libs.dataDB.sync.GrupoGEO;

import java.util.ArrayList;
import java.util.List;

public class Ruta extends DB.HP {

    public int idRuta=-1;
    public Integer idActividad;
    public Integer idGrupoAdesco;
    public Integer idCredito;
    public Integer idClienteCampania;
    public Integer idProspecto;
    public Integer idSolicitud;

    public String fecha;
    public boolean gestionado;
    public double la;
    public double lo;
    public int rec;

    public int acumulado;
    public int agendado;

    public float dis;
    public int casa;
    public Actividades a;
    public CarteraAll c;
    public GruposAdesco g;
    /**
     * Per-code counters, rebuilt on every getRuta call and spent by markGestinado.
     */
    private List<contActividad> cont = new ArrayList<>();

    public boolean isCredito(){
        return idCredito!=null&&idCredito!=0;
    }
    public boolean isCampania(){
        return idClienteCampania!=null&&idClienteCampania!=0;
    }
    public boolean isProspecto(){
        return idProspecto!=null&&idProspecto!=0;
    }

    public boolean isSolicitud(){
        return idSolicitud!=null&&idSolicitud!=0;
    }

    /**
     * True only when none of the four link ids is set to a nonzero value.
     */
    public boolean isNull(){
        return !(isCampania() || isCredito() || isProspecto() || isSolicitud());
    }
    public boolean isActividad(){
        return idActividad!=null&&idActividad!=0;
    }

    public boolean isNotActividad(){
        return !isActividad();
    }

    /**
     * Checks the portfolio record first, then the group; a stop with neither has no coordinates.
     */
    public boolean isCoord(){
            if(c!=null){
                return c.isPos();
            }else if(g !=null){
                return (g).isPos();
            }else{
                return false;
            }
    }

    public List<Ruta> getAll(){
        return selectAll(1);
    }


    public int getCountRutaRec(List<Ruta> ruta){
        int f=0;
        for(Ruta r:ruta){
            // Counts stops marked rec that are neither agendado nor acumulado.
            if(r.rec==1&&r.agendado!=1&&r.acumulado!=1){
                f++;
            }
        }
        return f;
    }


    class contActividad{
        String cod;
        int n;
        contActividad(String cod, int n) {
            this.cod = cod;
            this.n = n;
        }
    }

    /**
     * Given a count of 2 for ADM, the first two ADM stops get true and a third gets false; codes
     * without a counter always get false.
     */
    private boolean markGestinado(String actividad){
        for(contActividad ca:cont){
            if(ca.cod.equals(actividad)){
                if(ca.n>0){
                    ca.n--;
                    return true;
                }else{
                    return false;
                }
            }
        }
        return false;
    }

    private void addCont(String actividad){
        cont.add(new contActividad(actividad,new Func_Proyect().countActividad(actividad)));
    }

    public List<Ruta> getRuta(){

        cont=new ArrayList<>();
        addCont("RCP");
        addCont("ADM");
        addCont("PRO");
        addCont("EDU");

        // Stops are loaded through a new instance, while markGestinado keeps spending this
        // instance's counters.
        List<Ruta> ruta=new Ruta().getAll();

        for(Ruta r: ruta) {
            if (r.isActividad()) {
                r.a = new Actividades().getActividad(r.idActividad);
                r.c=null;
                r.g=null;
                r.gestionado=markGestinado(r.a.codigo);
            } else if (r.idGrupoAdesco != null && r.idGrupoAdesco != 0) {
                r.g = new GruposAdesco().getGruposAdesco(r.idGrupoAdesco);
                if(r.g!=null&&r.g.isEmpty()){
                    r.g=null;
                }
                if(r.g!=null){
                    r.g.gpsGG= new GrupoGEO().getGrupoGG(r.idGrupoAdesco);
                }
                r.c=null;
            } else {
                r.c = new CarteraAll().getCarteraAll_Ruta(r);
                if(r.c!=null&&r.c.isEmpty()){
                    r.c=null;
                }
                r.g=null;
            }
        }
        return ruta;
    }
}

/*
 * Loads the route stops of one date and attaches to each its activity, its group with GrupoGEO
 * data, or its portfolio record. getAll rebuilds the per-code counters first, then walks the stops
 * in ascending idRuta. Earlier activity stops of a code are marked gestion 1 until that code's
 * count from Func_Proyect.countActividad runs out.
 */
package com.belmetor.carteradigital.libs.dataDB.model;

import com.belmetor.carteradigital.libs.DB;
import com.belmetor.carteradigital.libs.Func_Proyect;
import com.belmetor.carteradigital.libs.dataDB.sync.GrupoGEO;

import java.util.ArrayList;
import java.util.List;

public class RutaAll extends DB.HP {

    public int idRuta;
    public Integer idActividad;
    public Integer idGrupoAdesco;
    public Integer idCredito;
    public Integer idClienteCampania;
    public Integer idProspecto;
    public Integer idSolicitud;

    public String fecha;

    public int gestion;

    public int rec;
    public int acumulado;
    public int agendado;
    public int casa;

    public int idRutaAgendada;

    public Actividades a;
    public CarteraAll c;
    public GruposAdesco g;
    private List<contActividad> cont = new ArrayList<>();

    public boolean isNotActividad(){
        return !isActividad();
    }

    public boolean isActividad(){
        return idActividad!=null&&idActividad!=0;
    }

    public boolean isGestionado(){
        return gestion==1;
    }

    public boolean isCredito(){
        // A stop with a campaign id is not treated as a credit even when idCredito is set.
        return idCredito!=null&&idCredito!=0&&(idClienteCampania==null||idClienteCampania==0);
    }

    public List<RutaAll> getAll(String fechaR, boolean isAgendado){
        return getAll(fechaR,isAgendado,false);
    }

    public List<RutaAll> getAll(String fechaR, boolean isAgendado,boolean xPos){

        cont=new ArrayList<>();
        addCont("RCP");
        addCont("ADM");
        addCont("PRO");
        addCont("EDU");

        // xPos keeps only stops with idRuta 0 and overrides isAgendado. Otherwise, isAgendado true
        // keeps only nonzero idRuta, and false applies no filter.
        String f_isAgendado="";
        if(xPos){
            f_isAgendado=" and idRuta = 0";
        }else{
            f_isAgendado=isAgendado?" and idRuta != 0":"";
        }
        // The date is compared as exact text, with single quotes doubled.
        List<RutaAll> ruta=selectAll(" where fecha = '"+String.valueOf(fechaR).replace("'","''")+"' "+f_isAgendado+" ORDER BY idRuta ASC",1);



        for(RutaAll r:ruta){
            if(r.isActividad()){

                r.a=new Actividades().getActividad(r.idActividad);
                r.c=null;
                r.g=null;
                r.gestion=markGestinado(r.a.codigo);

            }else if(r.idGrupoAdesco!=null&&r.idGrupoAdesco!=0){

                r.g =new GruposAdesco().getGruposAdesco(r.idGrupoAdesco);
                // An empty group or portfolio record is replaced by null.
                if(r.g !=null&&r.g.isEmpty()){
                    r.g =null;
                }
                if(r.g !=null){
                    r.g.gpsGG=new GrupoGEO().getGrupoGG(r.idGrupoAdesco);
                }
                r.c=null;

            }else{

                r.c=new CarteraAll().getCarteraAll_RutaAll(r);
                if(r.c!=null&&r.c.isEmpty()){
                    r.c=null;
                }
                r.g=null;

            }
        }

        return ruta;
    }


    public int getCountByFecha(String fecha){
        return selectCount(" where fecha = '"+String.valueOf(fecha).replace("'","''")+"'");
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
     * Returns 1 while the code's counter is above zero, lowering it each time. For example, a
     * count of 1 for EDU marks the first EDU stop 1 and later ones 0; codes without a counter get
     * 0.
     */
    private int markGestinado(String actividad){
        for(contActividad ca:cont){
            if(ca.cod.equals(actividad)){
                if(ca.n>0){
                    ca.n--;
                    return 1;
                }else{
                    return 0;
                }
            }
        }
        return 0;
    }

    private void addCont(String actividad){
        cont.add(new contActividad(actividad,new Func_Proyect().countActividad(actividad)));
    }

}

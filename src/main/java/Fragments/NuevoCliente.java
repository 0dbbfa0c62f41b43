/*
 * Shows a survey for registering a new prospect and routes the user once it is saved.
 * onViewCreated builds an Encuesta for the PCL survey in R.id.contP, configured with the activity
 * id looked up for RCP. It also installs an exit check on Home.getInstance.onCheckExist that
 * requires refusing the prospect before leaving. On save, a draft returns home; otherwise
 * sincronizarParcial runs, and both of its outcomes pass through GoTo, which asks whether to open
 * the prospect. The sync outcome opens Prospectos. The no-sync outcome opens Prospecto2 when an
 * answered survey is found for the saved activity record, and Prospectos otherwise.
 */
package Fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.belmetor.carteradigital.Home;
import com.belmetor.carteradigital.libs.Encuesta;
import com.belmetor.carteradigital.libs.dataDB.model.Actividades;
import com.belmetor.carteradigital.libs.dataDB.model.CarteraAll;
import com.belmetor.carteradigital.libs.dataDB.model.Prospecto;
import com.belmetor.carteradigital.libs.dataDB.sync.EncuestaRespondida;
import com.belmetor.carteradigital.libs.dataDB.sync.RegistroActividades;
import com.belmetor.cd_master.R;

public class NuevoCliente extends Fragment {
    private boolean isValid;
    private Encuesta encuesta;

    public NuevoCliente(){};

    @Override
    public void onCreate(Bundle savedInstanceState) {super.onCreate(savedInstanceState);}

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
        View fragmentView = inflater.inflate(R.layout.fragment_nuevo_cliente, container, false);
        return fragmentView;
    }
    @Override
    public void onViewCreated(View v, Bundle savedInstanceState) {
        super.onViewCreated(v, savedInstanceState);
        // isValid comes from onAttach, so nothing here runs when Home.getInstance was null then.
        if(isValid) {
            Home.getInstance.checkGPS();
            Home.getInstance.setIcoMenu(R.drawable.home2,"Home");
            Home.getInstance.onBtnHome=new Home.Listener2() {
                @Override
                public void onAction() {
                    Home.getInstance.goToFragement(new HomeContentMain());
                }
            };
            encuesta=new Encuesta(getContext(), "PCL","Tipo prospecto", R.id.contP,true);
            encuesta.conf(1,null,new Actividades().getIdActividad("RCP"),0,null);
            encuesta.showMessageOnFinish("Registro de cliente creado correctamente", new Encuesta.onFinish() {
                @Override
                public void onSaved(final RegistroActividades registro, EncuestaRespondida er) {
                    // The exit check is cleared first, so navigating away after saving is not
                    // blocked by the refusal prompt.
                    Home.getInstance.onCheckExist=null;
                    if(encuesta.wasDraft)Home.getInstance.goToFragement(new HomeContentMain());
                    else Home.getInstance.sincronizarParcial(new Home.Listener3() {
                        @Override
                        public void sync() {GoTo(new Home.Listener2() {
                            @Override
                            public void onAction() {GoProspecto();}
                        });}

                        @Override
                        public void noSync() {GoTo(new Home.Listener2() {
                            @Override
                            public void onAction() {
                                // The answered survey is looked up again by the saved record's id;
                                // a null result or an idEncuestaR of -1 falls back to the plain
                                // prospect list.
                                EncuestaRespondida e= new EncuestaRespondida().getEncuestaR_R(registro.idRegistroActividad);
                                if(e!=null&& e.idEncuestaR!=-1){
                                    GoProspecto2(registro,e);
                                }else {
                                    GoProspecto();
                                }
                            }
                        });}
                    },true,false);
                }
            });
            // While this screen is active, leaving goes through this check: checkToMsg reports
            // encuesta.isRefuse(), and OnAction runs refuseP with the continuation that Home
            // supplies.
            Home.getInstance.onCheckExist=new Home.ListenerCheckExit() {
                @Override
                public boolean checkToMsg() {return encuesta.isRefuse();}
                @Override
                public void OnAction(Home.Listener2 listener2) {encuesta.refuseP(listener2);}
                @Override
                public String msgToExit() {return "Debe rechazar el prospecto para poder salir\n\n¿Desea rechazar?";}
            };
        }
    }
    private void GoProspecto() {
        // The prospect is selected through the static Prospectos.p before the fragment is shown,
        // using one below the value getMax returns.
        Prospectos.p=new Prospecto().getP(new Prospecto().getMax()-1,1);
        Home.getInstance.goToFragement(new Prospectos());
    }

    private void GoProspecto2(RegistroActividades registro,EncuestaRespondida er) {
        // Prospecto2 receives its record id, a CarteraAll built from the record and its answered
        // survey, and the survey id, all through the static init before the fragment is shown.
        Prospecto2.init(registro.idRegistroActividad,new CarteraAll().makeCartereAll_RegistroA(registro,new EncuestaRespondida().getEncuestaR_R(registro.idRegistroActividad)),er.idEncuesta);
        Home.getInstance.goToFragement(new Prospecto2());
    }


    /**
     * Shared by both sync outcomes so the user always gets the same choice. Both buttons call
     * setPopup(0) first; yes runs onLoad and no calls goDynamic.
     */
    private void GoTo(final Home.Listener2 onLoad) {
        Home.getInstance.stopAnimating();
        Home.getInstance.showPopup("¿Desea ver la informacion del prospecto?",new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Home.getInstance.setPopup(0);
                onLoad.onAction();
            }
        },new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Home.getInstance.setPopup(0);
                Home.getInstance.goDynamic();
            }
        });
    }

    @Override
    public void onAttach(Context context) {
        isValid = Home.getInstance != null;
        if(isValid) {
            Home.getInstance.setSubMenu(0);
            Home.getInstance.setTittle(R.layout.title_nuevo_cliente);
            Home.getInstance.setScreenName("Nuevo Prospecto");
        }
        super.onAttach(context);
    }
    @Override
    public void onDetach() {
        // Unlike HomeContentMain, this adds to Home.fragmentList without clearing it first.
        Home.fragmentList.add(new NuevoCliente());
        super.onDetach();
    }
}

/*
 * Shows the survey for creating a group and routes the user once it is saved. onViewCreated builds
 * an Encuesta for the GRP survey in R.id.contP with the activity id looked up for GRP. It also
 * installs an exit check that warns about losing entered data whenever the survey is not empty. On
 * save, a draft returns home; otherwise sincronizarParcial runs, and either outcome ends in GoTo.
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
import com.belmetor.carteradigital.libs.dataDB.sync.EncuestaRespondida;
import com.belmetor.carteradigital.libs.dataDB.sync.RegistroActividades;
import com.belmetor.cd_master.R;

public class NuevoGrupo extends Fragment {
    private boolean isValid;
    private Encuesta encuesta;
    public NuevoGrupo(){ }

    @Override
    public void onCreate(Bundle savedInstanceState) {super.onCreate(savedInstanceState);}

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
        View fragmentView = inflater.inflate(R.layout.fragment_nuevo_grupo, container, false);
        return fragmentView;
    }
    @Override
    public void onViewCreated(View v, Bundle savedInstanceState) {
        super.onViewCreated(v, savedInstanceState);
        // isValid comes from onAttach, so Home.getInstance is used only when it existed at attach
        // time.
        if(isValid) {
            Home.getInstance.checkGPS();
            Home.getInstance.onBtnHome=new Home.Listener2() {
                @Override
                public void onAction() {
                    Home.getInstance.goToFragement(new HomeContentMain());
                }
            };
            encuesta=new Encuesta(getContext(), "GRP","Tipo grupo", R.id.contP,true);
            encuesta.conf(0,null,new Actividades().getIdActividad("GRP"),0,null);
            encuesta.showMessageOnFinish("Grupo creado correctamente",new Encuesta.onFinish() {
                @Override
                public void onSaved(RegistroActividades ra, EncuestaRespondida er) {
                    // The exit check is cleared before navigating, so the data-loss warning does
                    // not appear after a successful save.
                    Home.getInstance.onCheckExist=null;
                    if(encuesta.wasDraft)Home.getInstance.goToFragement(new HomeContentMain());
                    else Home.getInstance.sincronizarParcial(new Home.Listener3() {
                        @Override
                        public void sync() {GoTo();}
                        @Override
                        public void noSync() {GoTo();}
                    },false,true);

                }
            });
            // checkToMsg is true only when the survey holds answers, and OnAction simply runs the
            // continuation, so confirming leaves with no extra step.
            Home.getInstance.onCheckExist=new Home.ListenerCheckExit() {
                @Override
                public boolean checkToMsg() {return !encuesta.isEmpty();}
                @Override
                public void OnAction(Home.Listener2 listener2) {listener2.onAction();}

                @Override
                public String msgToExit() {
                    return "Al salir se perdera la información recolectada\n\n¿Desea continuar?";
                }
            };
        }
    }
    /**
     * Used for both sync outcomes, so group creation ends the same way whether or not the sync
     * succeeds.
     */
    private void GoTo() {
        Home.getInstance.stopAnimating();
        Home.getInstance.goDynamic();
    }
    @Override
    public void onAttach(Context context) {
        isValid = Home.getInstance != null;
        if(isValid) {
            Home.getInstance.setSubMenu(0);
            Home.getInstance.setIcoMenu(R.drawable.home2,"Home");
            Home.getInstance.setTittle(R.layout.title_nuevo_grupo);
            Home.getInstance.setScreenName("Nuevo Grupo");
        }
        super.onAttach(context);
    }
    @Override
    public void onDetach() {
        // Adds a fresh instance to Home.fragmentList each time this fragment detaches.
        Home.fragmentList.add(new NuevoGrupo());
        super.onDetach();
    }
}

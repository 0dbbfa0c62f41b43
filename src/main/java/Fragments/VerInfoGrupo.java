/*
 * Shows the group held in GestionGrupal.g: its code, name, representative, member count from
 * CarteraClientes.countByGru, and tabbed extra tables that VerInfoExtend builds from the JSON in
 * table_ext. As in the client view, onAttach sets isValid from Home.getInstance, and onViewCreated
 * sets the back button and fills the view only when it is true.
 */
package Fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.belmetor.carteradigital.Home;
import com.belmetor.carteradigital.libs.dataDB.model.CarteraClientes;
import com.belmetor.carteradigital.libs.dataDB.processModel.Table;
import com.belmetor.carteradigital.libs.dataDB.processModel.VerInfoExtend;
import com.belmetor.carteradigital.libs.dataDB.sync.RegistroActividades;
import com.belmetor.cd_master.R;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class VerInfoGrupo extends Fragment {

    private boolean isValid;
    public static RegistroActividades r;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_ver_info_grupo, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The view is passed straight to confInfo and not stored, so the tables are built once and
        // never refreshed.
        if (isValid) {
            Home.getInstance.checkGPS();
            Home.getInstance.setSubMenuHome();
            Home.getInstance.setIcoMenu(R.drawable.x, "Atras");
            Home.getInstance.onBtnHome = new Home.Listener2() {
                @Override
                public void onAction() {
                    Home.getInstance.onBackPressed();
                }
            };

            confInfo(view);
        }
    }

    /**
     * Parses table_ext as a JSON array of Table; a null string yields null, which is handed to
     * VerInfoExtend unchanged.
     */
    private List<Table> getTablas(){
        Type listType = new TypeToken<ArrayList<Table>>(){}.getType();
        return new Gson().fromJson(GestionGrupal.g.table_ext, (listType));
    }

    private void confInfo(View view) {
        Home.getInstance.createICoState_G(view.findViewById(R.id.infoPrevia), GestionGrupal.g);
        ((TextView) view.findViewById(R.id.codGru)).setText(GestionGrupal.g.codigoGrupo);
        ((TextView) view.findViewById(R.id.nombreGru)).setText(GestionGrupal.g.nombre);
        ((TextView) view.findViewById(R.id.liderGru)).setText(GestionGrupal.g.representante);
        ((TextView) view.findViewById(R.id.idMiembros)).setText(String.valueOf(new CarteraClientes().countByGru(GestionGrupal.g.idGrupoAdesco)));

        new VerInfoExtend(getContext(),"Información de Grupo", view.findViewById(R.id.view_pager), view.findViewById(R.id.recycler_tab_layout), GestionGrupal.g.getExtra(), getTablas());

    }


    @Override
    public void onAttach(Context context) {
        // Without Home the fragment sets no title and onViewCreated leaves the layout unfilled.
        isValid = Home.getInstance != null;
        if (isValid) {
            Home.getInstance.setTittle(R.layout.title_info_clientes);
            Home.getInstance.setScreenName("InfoClienteGrupo");
        }

        super.onAttach(context);
    }

    @Override
    public void onDetach() {
        // Each detach adds a fresh VerInfoGrupo to Home.fragmentList before the superclass call.
        Home.fragmentList.add(new VerInfoGrupo());
        super.onDetach();
    }
}

/*
 * Shows the incident history in the rcvHistorial list and binds each incident's company, id,
 * status, description and date into a row. After the view is built, updateList runs a
 * RegistroActividades async task whose callbacks load the local incidents, show a "searching"
 * message, and then refresh the list. The message view belongs to the host activity, and its
 * original text is restored once loading ends. onAttach sets isValid and Home's menu, and
 * onViewCreated does nothing unless isValid is true.
 */
package Fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.belmetor.carteradigital.Home;
import com.belmetor.carteradigital.libs.DB;
import com.belmetor.carteradigital.libs.dataDB.model.Incidencias;
import com.belmetor.carteradigital.libs.dataDB.sync.RegistroActividades;
import com.belmetor.cd_master.R;

public class SeguimientoIncidencia extends Fragment {
    //TODO:VARIABLES
    private boolean isValid;
    private TextView txtMessage;
    private String defaultMessage;
    /**
     * Serves both as the factory for the list adapter and as the source of selectAll in
     * updateList.
     */
    private final Incidencias incidencias=new Incidencias();
    /**
     * Adapter created in onViewCreated; updateList fills and refreshes it.
     */
    private DB.RCAdapter dataSet;

    //TODO:ESTADO CICLO DE VIDA
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_seguimiento_incidencia, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if(isValid) {
            //CONF MENU
            Home.getInstance.setSubMenuHome();
            //Conf:
            dataSet=incidencias.createList("limit 1", R.id.rcvHistorial, R.layout.row_incidencial, new DB.RCAdapter.Listener2() {
                @Override
                public void onCreate(Object item, View rowView) {
                    Incidencias i=(Incidencias)item;
                    rowView.findViewById(R.id.idFondo1).setBackgroundResource(i.ok==0?R.drawable.cuadro_f_a_re:R.drawable.cuadro_f_v_re);
                    ((TextView)rowView.findViewById(R.id.idName)).setText(getString(R.string.concat14,i.empresa,i.BugID));
                    ((TextView)rowView.findViewById(R.id.idStatus)).setText(i.StatusDescripcion);
                    ((TextView)rowView.findViewById(R.id.idDescripcion)).setText(i.descripcion);
                    ((TextView)rowView.findViewById(R.id.idFecha)).setText(i.fecha);
                }
            });
            dataSet.clear();
            // txtMessage is taken from the activity's layout, not this fragment's view; its
            // current text is saved to restore after loading.
            txtMessage=getActivity().findViewById(R.id.txtMessage);
            defaultMessage=txtMessage.getText().toString();
            updateList();
        }
    }

    //TODO:METODOS
    private void updateList(){
        // onStart loads the local incidents into the adapter, onProgress shows the buscando text,
        // and onLoad refreshes the list. The message stays visible with its default text when no
        // incidents were loaded.
        new RegistroActividades().async(new DB.AT.Listener() {
            @Override
            public void onStart() {
                dataSet.setList(incidencias.selectAll());
            }

            @Override
            public void onProgress() {
                txtMessage.setText(R.string.buscando);
                txtMessage.setVisibility(View.VISIBLE);
            }

            @Override
            public void onLoad() {
                dataSet.update();
                txtMessage.setText(defaultMessage);
                if(!dataSet.isEmpty())
                    txtMessage.setVisibility(View.GONE);
            }
        });
    }

    @Override
    public void onAttach(@NonNull Context context) {
        // True only when the Home activity instance exists; onViewCreated depends on this flag.
        isValid=Home.getInstance!=null?true:false;
        if(isValid){
            Home.getInstance.setSubMenu(0);
            Home.getInstance.setIcoMenu(R.drawable.home2,"Home");
            Home.getInstance.setTittle(R.layout.title_seguimiento_incidencia);
            Home.getInstance.setScreenName("SeguimientoIncidencia");
        }
        super.onAttach(context);
    }

    @Override
    public void onDetach() {
        // Each detach registers a fresh SeguimientoIncidencia instance in Home.fragmentList.
        Home.fragmentList.add(new SeguimientoIncidencia());
        super.onDetach();
    }
}

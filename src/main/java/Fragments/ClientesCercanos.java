/*
 * Shows clients near the device's current GPS position, ordered by distance. onViewCreated takes
 * the message text and loading icon from the activity, wires a refresh button, builds an empty
 * adapter in confList and calls getLocation. getLocation starts a search only when a nonzero
 * latitude is available. findNear queries the candidate clients and turns each unmanaged client
 * into a home row, a business row or both, each with its own distance. It sorts those rows and
 * hands them to the adapter; onLoad then shows either the list or the default message when the
 * list is empty.
 */
package Fragments;

import static com.belmetor.carteradigital.Home.getInstance;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.belmetor.carteradigital.Home;
import com.belmetor.carteradigital.libs.DB;
import com.belmetor.carteradigital.libs.ViewManager;
import com.belmetor.carteradigital.libs.dataDB.conf.RViewConfApp;
import com.belmetor.carteradigital.libs.dataDB.model.CarteraAll;
import com.belmetor.carteradigital.libs.dataDB.model.Categoria;
import com.belmetor.carteradigital.libs.tool.General;
import com.belmetor.cd_master.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class ClientesCercanos extends Fragment {
    private DB.RCAdapter dataSet;
    private boolean isValid;
    private TextView txtMessage;
    /**
     * Text taken from the layout at view creation, so onLoad can restore it after the "buscando"
     * progress text.
     */
    private String defaultMessage;
    private Animation rotation;
    private ImageView imgLoading;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_clientes_cercanos, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View v, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(v, savedInstanceState);
        if (isValid) {
            // These views are looked up in the activity, not in this fragment's view.
            txtMessage = getActivity().findViewById(R.id.txtMessage);
            defaultMessage = txtMessage.getText().toString();
            rotation = AnimationUtils.loadAnimation(getContext(), R.anim.pin_location);
            imgLoading = getActivity().findViewById(R.id.loadingNear);
            v.findViewById(R.id.nearRefresh).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    getLocation();
                }
            });
            getInstance.setSubMenuHome();
            confList();
            getLocation();
        }

    }

    private void confList() {
        // Clears any views left in rcvNear before a new adapter is bound to it.
        new ViewManager(getContext(), R.id.rcvNear).removeAllViews();
        dataSet = new CarteraAll().createList("limit 1", R.id.rcvNear, R.layout.row_near, new DB.RCAdapter.Listener2() {
            @Override
            public void onCreate(Object o, View v) {
                actualizarFila((CarteraAll) o, v);
            }
        });
        // Starts empty so nothing shows until findNear supplies rows.
        dataSet.clear();
    }

    /**
     * Binds one client row and registers its views in Home's vs list alongside the click target.
     */
    private void actualizarFila(final CarteraAll c, View v) {
        TextView txtNombre = v.findViewById(R.id.idNombre);
        TextView txtDir = v.findViewById(R.id.idDirec);
        TextView txtIDref = v.findViewById(R.id.idRef);
        txtIDref.setText(c.getRef());
        addOnclickListener(v.findViewById(R.id.rwMain), c);
        txtNombre.setText(General.standardTextName(c.getNombre()));
        txtDir.setText(c.getDir());
        getInstance.createICoState_I(v.findViewById(R.id.infoPrevia), c);
        confDistance(c, v);
        v.findViewById(R.id.btnMapa).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getInstance.showMap(c, c.getCasa() == 1);
            }
        });
        getInstance.vs.add(v);
    }

    private void addOnclickListener(View v, final CarteraAll cliente) {
        v.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getInstance.clickCartera(cliente);
            }

        });
        getInstance.vs.add(v);
    }

    /**
     * The pin icon follows the casa flag set in findNear: 1 shows the home icon, 0 the business
     * icon.
     */
    private void confDistance(final CarteraAll c, View v) {
        ((ImageView) v.findViewById(R.id.icoUbic))
                .setImageResource(c.getCasa() == 1 ? R.drawable.gps_casa : R.drawable.gps_negocio);
        ((TextView) v.findViewById(R.id.lbDistancia)).setText(String.valueOf(c.getDis()));
    }

    private void findNear(final double latitude, final double longitud) {
        new CarteraAll().async(new DB.AT.Listener() {
            @Override
            public void onStart() {
                dataSet.getReciclerView().stopScroll();
                RViewConfApp conf = new RViewConfApp().getConfRView();
                Categoria c = new Categoria().getCategoria(0);
                // Candidates come from the app's RViewConfApp settings (cerca, cercaSoloTitular)
                // and the category returned for 0, with the position passed as strings.
                List<CarteraAll> personas = new CarteraAll().getCarteraDis("", c, conf.cerca, String.valueOf(latitude), String.valueOf(longitud), -1, conf.cercaSoloTitular);
                List<CarteraAll> personas2 = new ArrayList<>();
                // Clients with gestionado other than 0 are skipped. A client with both home and
                // office becomes two rows, one with casa 1 and the home distance, one with casa 0
                // and the business distance. Cloning after each setDis/setCasa keeps these values
                // from being overwritten on the shared object.
                for (CarteraAll cli : personas) {
                    if (cli.isCasa() && cli.gestionado == 0) {
                        cli.setDis(getInstance.distance(cli.latitud, cli.longitud, latitude, longitud));
                        cli.setCasa(1);
                        personas2.add((CarteraAll) cli.clone());
                    }
                    if (cli.isOficina() && cli.gestionado == 0) {
                        cli.setDis(getInstance.distance(cli.latitudNegocio, cli.longitudNegocio, latitude, longitud));
                        cli.setCasa(0);
                        personas2.add((CarteraAll) cli.clone());
                    }
                }
                // Orders the rows with Home's compareDis, so each home and business row of one
                // client is ranked separately.
                Collections.sort(personas2, new Comparator<CarteraAll>() {
                    @Override
                    public int compare(CarteraAll c1, CarteraAll c2) {
                        return getInstance.compareDis(c1, c2);
                    }
                });
                dataSet.setList(personas2);
            }

            @Override
            public void onProgress() {
                txtMessage.setText(R.string.buscando);
                txtMessage.setVisibility(View.VISIBLE);
            }

            @Override
            public void onLoad() {
                txtMessage.setText(defaultMessage);
                // The restored default message is visible only when no client qualified.
                txtMessage.setVisibility(dataSet.isEmpty() ? View.VISIBLE : View.GONE);
                dataSet.update();
            }
        });
    }

    private void getLocation() {
        txtMessage.setVisibility(View.GONE);
        imgLoading.startAnimation(rotation);
        // Latitude 0 is treated as having no fix. The loading animation keeps running and no
        // search starts; tapping nearRefresh retries.
        if (getInstance.gps.getLatitudeDouble() != 0) {
            imgLoading.clearAnimation();
            findNear(getInstance.gps.getLatitudeDouble(), getInstance.gps.getLongitudeDouble());
        }
    }

    @Override
    public void onAttach(@NonNull Context context) {
        // Without a Home instance, isValid stays false and onViewCreated sets nothing up.
        isValid = getInstance != null;
        if (isValid) {
            getInstance.setIcoMenu(R.drawable.home2, "Home");
            getInstance.setTittle(R.layout.title_clientes_cercanos);
            getInstance.setScreenName("ClientesCercanos");
        }
        super.onAttach(context);
    }

    @Override
    public void onDetach() {
        // Each detach puts a fresh instance into Home.fragmentList and asks Home to clear this
        // adapter.
        Home.fragmentList.add(new ClientesCercanos());
        if (getInstance != null) {
            getInstance.ClearDataSet(dataSet);
        }
        super.onDetach();
    }
}

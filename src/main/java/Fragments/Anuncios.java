/*
 * A fragment that lists announcements. When Home existed at attach time, onViewCreated asks
 * Home.getAnuncios for two lists. On success, its own announcements are marked with empresa 1 and
 * merged with the others, the viewing time is saved to user prefs, and the list is sorted with
 * sticky entries first and newer dates first before being bound to a RecyclerView. On error, a
 * retry panel reloads a fresh instance. The here flag makes callbacks that arrive after onDetach
 * return without touching the views.
 */
package Fragments;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.belmetor.carteradigital.Home;
import com.belmetor.carteradigital.libs.DB;
import com.belmetor.carteradigital.libs.Data;
import com.belmetor.carteradigital.libs.ViewManager;
import com.belmetor.carteradigital.libs.dataDB.processModel.Anuncio;
import com.belmetor.carteradigital.libs.widget.Date_Picker;
import com.belmetor.cd_master.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class Anuncios extends Fragment {

    private Context context;
    /**
     * here is true while the fragment is attached; onDetach sets it false so that late getAnuncios
     * callbacks exit early.
     */
    private boolean isValid, here = true;
    /**
     * The merged list that is sorted and bound to the RecyclerView; both incoming lists are
     * appended to it.
     */
    private List<Anuncio> anuncios = new ArrayList<>();
    private Activity activity;
    /**
     * The adapter is needed later by the row link clicks, the header tap and the cleanup in
     * onDetach.
     */
    private DB.RCAdapter dataSet;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_anuncios, container, false);
    }

    @Override
    public void onViewCreated(View v, Bundle savedInstanceState) {

        super.onViewCreated(v, savedInstanceState);

        if(isValid) {

            here = true;

            Home.getInstance.setSubMenuHome();

            activity = getActivity();
            context = getContext();

            conf();
        }
    }

    private void conf(){

        Home.getInstance.getAnuncios(new Home.ListenerAnuncios() {
            @Override
            public void onAction(List<Anuncio> anuncios, List<Anuncio> noticias) {
                confAnuncios(anuncios,noticias);
            }

            @Override
            public void onError(int NoAnuncios) {
                confError(NoAnuncios);
            }

            @Override
            public void onCount(int count) {

            }
        });

    }

    /**
     * Handles a successful load: hides the notification and error views, records the viewing time,
     * and then merges, sorts and binds the list.
     */
    private void confAnuncios(List<Anuncio> anunciosPropios, List<Anuncio> anunciosAGC){

        if(!here)
            return;

        activity.findViewById(R.id.notification_anuncio).setVisibility(View.GONE);

        // Two timestamps in the same pattern, one from getCustomDateCodE, are stored as fechaUTC
        // and fechaNormal, and the new-announcement counter is reset to "0".
        String fecha = new Date_Picker.DateTime().getCustomDate("yyyy-MM-dd HH:mm:ss");
        String fechaE = new Date_Picker.DateTime().getCustomDateCodE("yyyy-MM-dd HH:mm:ss");

        Home.getInstance.data.userPref.setUserPref("fechaUTC", fechaE);
        Home.getInstance.data.userPref.setUserPref("fechaNormal",fecha);
        Home.getInstance.data.userPref.setUserPref("newAnuncios", "0");

        activity.findViewById(R.id.PErrorAnuncio).setVisibility(View.GONE);

        /**
         * Setea los anuncios propios
         * */
        if(anunciosPropios!=null) {
            // Own announcements are tagged empresa = 1; this tag later picks the image URL built
            // from Home's AGC address.
            for (int i = 0; i<anunciosPropios.size();i++)
                anunciosPropios.get(i).empresa = 1;

            anuncios.addAll(anunciosPropios);
        }

        anuncios.addAll(anunciosAGC);

        // The header listener is installed before sorting and binding, and it reads dataSet only
        // when the header is tapped.
        clickTitulo();
        ordenarAnuncios();
        confRcvAnuncios();

    }

    private void confRcvAnuncios(){

        // Existing views in the list container are removed before a new list is created over the
        // same RecyclerView id.
        new ViewManager(context, R.id.rcViewAnuncios).removeAllViews();

        dataSet = new Anuncio().createList(anuncios, R.id.rcViewAnuncios, R.layout.row_anuncio,
                new DB.RCAdapter.ListenerH() {
                    @Override
                    public void onCreate(Object object, View view, int pos) {
                        actualizarFilaAnuncio((Anuncio) object, view, pos);
                    }
                });

        RecyclerView recyclerView = dataSet.getReciclerView();
        recyclerView.setLayoutManager(new WrapContentLinearLayoutManager(getActivity()));
    }

    private void actualizarFilaAnuncio(final Anuncio anuncio, View view, final int position) {

        ((TextView) view.findViewById(R.id.fechaAnuncio)).setText(anuncio.fechaIn);
        ((TextView) view.findViewById(R.id.tituloAnuncio)).setText(anuncio.titulo);
        ((TextView) view.findViewById(R.id.descripcionAnuncio)).setText(anuncio.descripcion);

        // The link button is shown only for a non-empty urlLink; otherwise it is hidden and its
        // click listener is cleared.
        view.findViewById(R.id.btnAnuncio).setVisibility(anuncio.urlLink==null || anuncio.urlLink.equals("") ? View.GONE:View.VISIBLE);

        view.findViewById(R.id.btnAnuncio).setOnClickListener(anuncio.urlLink==null || anuncio.urlLink.equals("") ? null:new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The clicked item is read from the adapter by position when the click happens.
                final Anuncio item = (Anuncio) dataSet.getItem(position);
                Home.getInstance.openIntent(item.urlLink);
            }
        });

        if (anuncio.urlImagen != null) {
            // Image source rules: a URL containing "http" is used as is; empresa 1 uses Home's AGC
            // URL plus "img/" and the file name; anything else uses the service endpoint with
            // idAnuncio. Disk and memory caching are both off, so each bind reloads the image.
            Glide.with(view).load(anuncio.urlImagen.contains("http") ? anuncio.urlImagen : (anuncio.empresa==1 ? (Home.getInstance.getUrlAGC()+"img/"+anuncio.urlImagen) : (Data.urlAWS + "AWS_CD.ServiceApp.svc/imageAnuncio/" + anuncio.idAnuncio + "/a")))
                    .diskCacheStrategy(DiskCacheStrategy.NONE)
                    .skipMemoryCache(true)
                    .into((ImageView) view.findViewById(R.id.imgAnuncio));
        }

    }

    private void ordenarAnuncios(){

        for (Anuncio anuncio : anuncios){
            try {
                // Dates are parsed as dd/MM/yyyy, and a null fechaIn falls back to a fixed date. A
                // parse failure is logged and leaves fecha unchanged.
                anuncio.fecha = new SimpleDateFormat("dd/MM/yyyy").parse(anuncio.fechaIn!=null?anuncio.fechaIn:"26/10/2020");
            } catch (ParseException ex) {
                ex.printStackTrace();
            }
        }


        // Sticky entries (sticky == 1) come before all others, and within each group newer dates
        // come first. For example, sticky on 01/01/2021 sorts before non-sticky on 01/02/2021, and
        // two non-sticky entries on 01/01 and 05/01 end with 05/01 first.
        Collections.sort(anuncios, new Comparator<Anuncio>() {
            @Override
            public int compare(Anuncio anuncio1, Anuncio anuncio2) {

                if(anuncio1.sticky==1 && anuncio2.sticky==1) {

                    if(anuncio1.fecha.before(anuncio2.fecha))
                        return 1;
                    else if(anuncio1.fecha.after(anuncio2.fecha))
                        return -1;
                    else
                        return 0;

                } else if(anuncio1.sticky==1 && anuncio2.sticky!=1){
                    return -1;
                } else if(anuncio1.sticky!=1 && anuncio2.sticky==1){
                    return 1;
                } else if(anuncio1.sticky!=1 && anuncio2.sticky!=1){

                    if(anuncio1.fecha.before(anuncio2.fecha))
                        return 1;
                    else if(anuncio1.fecha.after(anuncio2.fecha))
                        return -1;
                    else
                        return 0;

                } else {
                    return 0;
                }

            }
        });

    }

    /**
     * Shows the error panel; retry navigates to a new Anuncios instance, which repeats the whole
     * load.
     */
    private void confError(int NoAnuncios) {

        if(!here)
            return;

        getActivity().findViewById(R.id.PErrorAnuncio).setVisibility(View.VISIBLE);
        getActivity().findViewById(R.id.btnReintentar).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Home.getInstance.goToFragement(new Anuncios());
            }
        });

    }

    /**
     * A layout manager that catches IndexOutOfBoundsException during child layout and only logs
     * it, so a layout pass that throws it does not crash the screen.
     */
    class WrapContentLinearLayoutManager extends LinearLayoutManager {

        WrapContentLinearLayoutManager(Context context) {
            super(context);
        }

        @Override
        public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
            try {
                super.onLayoutChildren(recycler, state);
            } catch (IndexOutOfBoundsException e) {
                Log.e("Error", "IndexOutOfBoundsException in RecyclerView happens");
            }
        }
    }

    private void clickTitulo(){

        // Tapping the header scrolls the list back to the first item.
        activity.findViewById(R.id.encabezadoAnuncios).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dataSet.GoToTop();
            }
        });

    }

    @Override
    public void onAttach(Context context) {

        // Store whether Home exists before configuring the host's icon, title and screen name;
        // onViewCreated loads nothing when it is false.
        isValid = Home.getInstance != null;

        if(isValid) {

            Home.getInstance.setIcoMenu(R.drawable.home2, "Home");
            Home.getInstance.setTittle(R.layout.title_anuncios);
            Home.getInstance.setScreenName("Anuncios");

        }

        super.onAttach(context);
    }

    @Override
    public void onDetach() {

        // Setting here to false stops pending callbacks from touching the views. A fresh instance
        // is queued in Home.fragmentList, and the adapter is passed to ClearDataSet when Home
        // still exists.
        here = false;

        Home.fragmentList.add(new Anuncios());
        if (Home.getInstance != null)
            Home.getInstance.ClearDataSet(dataSet);

        super.onDetach();
    }

}

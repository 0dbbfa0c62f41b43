/*
 * A searchable list of campaigns. Tapping a campaign opens Cartera filtered by it, by writing
 * CarteraCampania.idCamp and calling Categorias.setCategoria(1, 9). Its setup and load cycle
 * mirror Cartera: onAttach stores the title view, onViewCreated wires the activity's SearchView
 * and calls buscar, and lookFor loads Campanias rows through CarteraAll.async with the same
 * searching/reloadPending handshake. It has no swipe handling. The static lastSearch and scrollPos
 * restore the query and position when the screen is recreated.
 */
package Fragments;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.SearchView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.belmetor.carteradigital.Home;
import com.belmetor.carteradigital.libs.DB;
import com.belmetor.carteradigital.libs.ViewManager;
import com.belmetor.carteradigital.libs.dataDB.model.Campanias;
import com.belmetor.carteradigital.libs.dataDB.model.CarteraAll;
import com.belmetor.carteradigital.libs.dataDB.model.Categoria;
import com.belmetor.carteradigital.libs.dataDB.model.ClientesCampania;
import com.belmetor.carteradigital.libs.tool.General;
import com.belmetor.cd_master.R;

public class CarteraCampania extends Fragment {
    /**
     * Read by Cartera's query as its campaign filter; set here on row tap and reset to -1 by
     * Cartera.initRcView.
     */
    public static int idCamp=-1;
    /**
     * Private statics, so unlike Cartera's they are never reset from outside and persist for the
     * process.
     */
    private static int scrollPos;
    private static String lastSearch= "";
    private DB.RCAdapter dataSet;
    private boolean isValid;
    private View tittle;
    private SearchView txtSearch;
    private TextView txtTitle;
    private ViewGroup viewTitle;
    /**
     * Same load guard as Cartera: a lookFor call while true is dropped.
     */
    private boolean searching=false;
    /**
     * Set when the search closes mid-load; onLoad then runs the empty-query reload.
     */
    private boolean reloadPending=false;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_cartera_campania, container, false);
    }
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Without a Home at attach time nothing is wired.
        if(isValid){
            Home.getInstance.checkGPS();
            viewTitle= view.findViewById(R.id.viewTitle);
            txtTitle= view.findViewById(R.id.txtTitle);
            // Not wrapped in try/catch here, so a missing or wrongly typed txtSearch throws during
            // view creation.
            txtSearch =  getActivity().findViewById(R.id.txtSearch);
            txtSearch.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                @Override
                public boolean onQueryTextSubmit(String query) {
                    lookFor(query);
                    return false;
                }

                @Override
                public boolean onQueryTextChange(String newText) {
                    return false;
                }
            });
            txtSearch.setOnCloseListener(new SearchView.OnCloseListener() {
                @Override
                public boolean onClose() {
                    // Defers the reset until the running load finishes, so the adapter is not
                    // cleared under it.
                    if(searching){
                        reloadPending=true;
                        return false;
                    }
                    dataSet.clear();
                    lookFor("");
                    return false;
                }
            });
            SearchView searchView =  txtSearch;
            // Finds the platform SearchView's inner EditText by its framework id to recolor the
            // hint.
            EditText searchEditText = (EditText) searchView.findViewById(searchView.getContext().getResources().getIdentifier("android:id/search_src_text", null, null));
            searchEditText.setHintTextColor(Color.DKGRAY);
            buscar();
        }
    }

    /**
     * Stores the query, echoes it into the search box without submitting, titles the screen with
     * category 9, then loads campaigns.
     */
    private void lookFor(final String query){
        if(!searching) {
            lastSearch=query;
            txtSearch.setQuery(query,false);
            searching=true;
            // Category 9 is the same id passed to Categorias.setCategoria when a campaign is
            // tapped.
            Categoria c = new Categoria().getCategoria(9);
            ((TextView) tittle.findViewById(R.id.tittle)).setText(c.nombre);
            new CarteraAll().async(new DB.AT.Listener() {
                    @Override
                    public void onStart() {
                        dataSet.getReciclerView().stopScroll();
                        // Only the free-text query filters campaigns; no other filter is passed.
                        dataSet.setList(new Campanias().getCampanias(query));
                    }
                    @Override
                    public void onProgress() {
                        viewTitle.setVisibility(View.VISIBLE);
                        txtTitle.setText(R.string.buscando);
                    }
                    @Override
                    public void onLoad() {
                        if(dataSet.isEmpty())txtTitle.setText(R.string.noResultados);
                        else viewTitle.setVisibility(View.GONE);
                        dataSet.update();
                        searching=false;
                        // Restores the last tapped row after the list refreshes.
                        dataSet.setPosition(scrollPos);
                        // A close during the load is replayed only now that searching is false;
                        // otherwise the nested lookFor would be ignored.
                        if(reloadPending){
                            reloadPending=false;
                            dataSet.clear();
                            lookFor("");
                        }
                    }
            });
        }

    }
    private void buscar(){
        new ViewManager(getContext(),R.id.rcView).removeAllViews();
                // The adapter comes from ClientesCampania with the row_cartera layout, but each
                // bound item is cast to Campanias.
                dataSet = new ClientesCampania().createList("limit 0",R.id.rcView, R.layout.row_cartera, new DB.RCAdapter.ListenerH(){
                    @Override
                    public void onCreate(Object c, View v, int pos) {actualizarFila((Campanias) c,v,pos);}
                });
                // Emptied before the first lookFor, which then fills it from lastSearch.
                dataSet.clear();
                lookFor(lastSearch);
                dataSet.getReciclerView().setLayoutManager(new WrapContentLinearLayoutManager(getActivity()));
    }
    /**
     * Same guard as in Cartera: layout IndexOutOfBoundsException is logged and swallowed.
     */
    private class WrapContentLinearLayoutManager extends LinearLayoutManager {
        private WrapContentLinearLayoutManager(Context context) {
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
    /**
     * The whole row is the click target, so no swipe layer is involved.
     */
    private void actualizarFila(final Campanias c, View view,final int pos) {
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Stored so this list reopens at the tapped campaign.
                scrollPos=pos;
                // Category, then campaign id, must be set before the new Cartera is created, since
                // its lookFor reads both.
                Categorias.setCategoria(1,9);
                CarteraCampania.idCamp = c.idCampania;
                Home.getInstance.goToFragement(new Cartera());
            }
        });
        // Registered in Home's vs list, as Cartera does for its rows.
        Home.getInstance.vs.add(view);
        ((TextView) view.findViewById(R.id.idRef)).setText(String.valueOf(c.idCampania));
        ((TextView) view.findViewById(R.id.idNombre)).setText(General.standardTextName(c.titulo));
        ((TextView) view.findViewById(R.id.idDirec)).setText(getString(R.string.concat1,c.proposito,c.fechaInicio,c.fechaFin));
        // A state icon specific to campaigns; the extra-options menu is hidden below.
        Home.getInstance.createICoState_Campanias(view.findViewById(R.id.infoPrevia),c);
        view.findViewById(R.id.menuE).setVisibility(View.GONE);
        Home.getInstance.confIcoGEO(c,view);
        // Zero is passed for both prospect flags.
        Home.getInstance.prospectoObservado(view,0);
        Home.getInstance.prospectoTemp(view,0);
    }

    @Override
    public void onAttach(Context context) {
        // Sets a close-style menu icon, unlike the home icon on Cartera.
        isValid = Home.getInstance!=null;
        if(isValid){
            Home.getInstance.setIcoMenu(R.drawable.x,"Atrass");
            tittle = Home.getInstance.setTittle(R.layout.title_cartera);
            Home.getInstance.setScreenName("Campanias");
        }
        super.onAttach(context);
    }

    @Override
    public void onDetach() {
        Home.fragmentList.add(new CarteraCampania());
        if (Home.getInstance != null)
            Home.getInstance.ClearDataSet(dataSet);
        super.onDetach();
    }
}

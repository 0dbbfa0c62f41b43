/*
 * Lists local organizations (OrganizacionesLocales) for the category in the static id, with the
 * same search flow as CarteraGrupo: onAttach checks Home.getInstance, onViewCreated wires the
 * activity's SearchView, and lookFor refreshes the adapter through CarteraAll.async. Clicking a
 * row saves its position, sets the category to (2, 31) and stores the organization in idOrg before
 * opening CarteraGrupo, which passes idOrg to its query. Each row shows how many groups the
 * organization has. Rows here have no swipe handling.
 */
package Fragments;

import android.annotation.SuppressLint;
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

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.belmetor.carteradigital.Home;
import com.belmetor.carteradigital.libs.DB;
import com.belmetor.carteradigital.libs.ViewManager;
import com.belmetor.carteradigital.libs.dataDB.model.CarteraAll;
import com.belmetor.carteradigital.libs.dataDB.model.Categoria;
import com.belmetor.carteradigital.libs.dataDB.model.GruposAdesco;
import com.belmetor.carteradigital.libs.dataDB.model.OrganizacionesLocales;
import com.belmetor.carteradigital.libs.tool.General;
import com.belmetor.cd_master.R;

@SuppressLint("SetTextI18n")
public class CarteraOrganizacion extends Fragment {
    private TextView txtTitle;
    private SearchView txtSearch;
    private ViewGroup viewTitle;
    private String textSearch;
    private DB.RCAdapter dataSet;
    private View tittle;
    private Categoria c;
    private boolean isValid, search;

    /**
     * idOrg is -1 while no organization is chosen; a row click sets it and CarteraGrupo.initRcView
     * puts it back to -1, while this class's initRcView leaves it unchanged.
     */
    public static int id, idOrg = -1;

    private static String lastSearch = "";
    /**
     * Separate from CarteraGrupo.scrollPos, so each list keeps its own position.
     */
    private static int scrollPos;


    private boolean searching = false;
    /**
     * Holds a search close that arrived during a running search; onLoad replays it as an
     * unfiltered reload.
     */
    private boolean reloadPending = false;
    /**
     * Used only to count the groups of each organization shown in a row.
     */
    private final GruposAdesco gg = new GruposAdesco();


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_cartera_organizacion, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Skipped when onAttach found no Home instance, which leaves dataSet unset.
        if (isValid) {
            Home.getInstance.checkGPS();
            viewTitle = view.findViewById(R.id.viewTitle);
            txtTitle = view.findViewById(R.id.txtTitle);

            // The shared activity SearchView gets this screen's listeners, replacing those of the
            // previous screen.
            txtSearch = getActivity().findViewById(R.id.txtSearch);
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
                    // The running search clears the list and reloads it unfiltered when it ends.
                    if (searching) {
                        reloadPending = true;
                        return false;
                    }
                    dataSet.clear();
                    lookFor("");
                    return false;
                }
            });
            // Finds the SearchView's inner text field by its framework id name to recolour its
            // hint.
            int edditTextId = txtSearch.getContext().getResources().getIdentifier("android:id/search_src_text", null, null);
            EditText searchEditText = txtSearch.findViewById(edditTextId);
            searchEditText.setHintTextColor(Color.DKGRAY);

            buscar();
        }
    }

    /**
     * Creates an empty adapter ("limit 0") whose row binds go to actualizarFila, then loads the
     * last query; no swipe helper is attached here.
     */
    private void buscar() {
        new ViewManager(getContext(), R.id.rcView).removeAllViews();

        dataSet = new OrganizacionesLocales().createList(
                "limit 0",
                R.id.rcView,
                R.layout.row_cartera,
                new DB.RCAdapter.ListenerH() {
                    @Override
                    public void onCreate(Object obj, View view, int pos) {
                        actualizarFila((OrganizacionesLocales) obj, view, pos);
                    }
                }
        );
        dataSet.clear();
        lookFor(lastSearch);

        dataSet.getReciclerView().setLayoutManager(new WrapContentLinearLayoutManager(getActivity()));
    }

    @SuppressLint("CheckResult")
    private void lookFor(String newText) {
        // Calls made while a search runs are dropped.
        if (!searching) {
            lastSearch = newText;
            // Sets the text without submitting, so the listener does not call lookFor again.
            txtSearch.setQuery(newText, false);
            searching = true;
            c = new Categoria().getCategoria(id);
            ((TextView) tittle.findViewById(R.id.tittle)).setText(c.nombre); // TITULO
            // An empty query gives the unfiltered list and no highlighting in the rows.
            search = !newText.equals("");
            textSearch = newText;

            new CarteraAll().async(new DB.AT.Listener() {
                @Override
                public void onStart() {
                    dataSet.getReciclerView().stopScroll();
                    // The list is built from the query text and the category only.
                    dataSet.setList(new OrganizacionesLocales().getOrganizacion(newText, c));
                }

                @Override
                public void onProgress() {
                    viewTitle.setVisibility(View.VISIBLE);
                    txtTitle.setText(R.string.buscando);
                }

                // Shows "no results" or hides the title bar, refreshes, restores scrollPos, then
                // runs any deferred reload; searching must be false first or that lookFor call
                // would be ignored.
                @Override
                public void onLoad() {
                    if (dataSet.isEmpty())
                        txtTitle.setText(R.string.noResultados);
                    else
                        viewTitle.setVisibility(View.GONE);

                    dataSet.update();
                    searching = false;
                    dataSet.setPosition(scrollPos);
                    if (reloadPending) {
                        reloadPending = false;
                        dataSet.clear();
                        lookFor("");
                    }
                }
            });
        }
    }

    /**
     * The row click stores the position, category and organization in static fields read by other
     * screens, so they must be set before goToFragement builds CarteraGrupo.
     */
    private void actualizarFila(OrganizacionesLocales c, View c_fila, int p_fila) {
        c_fila.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                scrollPos = p_fila;
                Categorias.setCategoria(2, 31);
                idOrg = c.idOrganizacion;
                Home.getInstance.goToFragement(new CarteraGrupo());
            }
        });
        // The row is also added to Home's vs list.
        Home.getInstance.vs.add(c_fila);

        if (search) {
            ((TextView) c_fila.findViewById(R.id.idRef)).setText(General.getColorText(Color.parseColor("#5fba7d"), c.sigla, textSearch));
            ((TextView) c_fila.findViewById(R.id.idNombre)).setText(General.getColorText(Color.parseColor("#5fba7d"), General.standardTextName(c.organizacion), textSearch));
        } else {
            ((TextView) c_fila.findViewById(R.id.idRef)).setText(c.sigla);
            ((TextView) c_fila.findViewById(R.id.idNombre)).setText(General.standardTextName(c.organizacion));
        }
        ((TextView) c_fila.findViewById(R.id.idDirec)).setText(getString(R.string.concat17, gg.countByOrganizacion(c.idOrganizacion)));

        // Row icons and menu are set by Home helpers, given the organization and the row.
        Home.getInstance.createICoState_O(c_fila.findViewById(R.id.infoPrevia), c);
        Home.getInstance.createMore(c, c_fila.findViewById(R.id.menuE));
        Home.getInstance.confIcoGEO(c, c_fila);
        Home.getInstance.prospectoObservado(c_fila, 0);
        Home.getInstance.prospectoTemp(c_fila, 0);
    }


    /**
     * Clears the query and scroll position, and the chosen campaign, for a fresh start.
     */
    public static void initRcView() {
        lastSearch = "";
        scrollPos = 0;
        CarteraCampania.idCamp = -1;
    }

    @Override
    public void onAttach(@NonNull Context context) {
        // Decides whether onViewCreated wires the view and whether onDetach clears the adapter.
        isValid = Home.getInstance != null;
        if (isValid) {
            Home.getInstance.setIcoMenu(R.drawable.home2, "Home");
            tittle = Home.getInstance.setTittle(R.layout.title_cartera);
            Home.getInstance.setScreenName("CarteraOrganizacion");
        }

        super.onAttach(context);
    }

    @Override
    public void onDetach() {
        // A new instance goes onto Home.fragmentList; the static query and position carry over to
        // it.
        Home.fragmentList.add(new CarteraOrganizacion());
        if (isValid)
            Home.getInstance.ClearDataSet(dataSet);
        super.onDetach();
    }

    /**
     * LinearLayoutManager that logs an IndexOutOfBoundsException from layout rather than letting
     * it propagate.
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


}

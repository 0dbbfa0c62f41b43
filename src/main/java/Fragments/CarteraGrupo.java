/*
 * Shows a searchable list of GruposAdesco groups in a RecyclerView, queried by the category in the
 * static id and by CarteraOrganizacion.idOrg. onAttach sets up the Home toolbar and records
 * whether Home.getInstance exists, and onViewCreated wires the activity's SearchView and builds
 * the list only when it does. buscar creates the adapter and calls lookFor, which runs the query
 * through CarteraAll.async and refreshes the adapter in onLoad. A left swipe records a row
 * position, so the next bind of that row hides its main layer and lets Home fill the swipe panel
 * behind it. The searching and reloadPending flags keep one search running at a time, and a close
 * that arrives mid-search reloads once it ends.
 */
package Fragments;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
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
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.belmetor.carteradigital.Home;
import com.belmetor.carteradigital.libs.DB;
import com.belmetor.carteradigital.libs.ViewManager;
import com.belmetor.carteradigital.libs.dataDB.model.CarteraAll;
import com.belmetor.carteradigital.libs.dataDB.model.CarteraClientes;
import com.belmetor.carteradigital.libs.dataDB.model.Categoria;
import com.belmetor.carteradigital.libs.dataDB.model.GruposAdesco;
import com.belmetor.carteradigital.libs.tool.General;
import com.belmetor.cd_master.R;

@SuppressLint("SetTextI18n")
public class CarteraGrupo extends Fragment {
    private TextView txtTitle;
    private SearchView txtSearch;
    private ViewGroup viewTitle;
    private String textSearch;
    private GruposAdesco cSwipe;
    private DB.RCAdapter dataSet;
    private View tittle, itemSwipe;
    private Categoria c;
    private boolean isValid, search;

    /**
     * Only idGru starts at -1; id and scrollPos start at 0. Being static, they outlive each
     * instance, so the position saved by a row click is restored when a new CarteraGrupo is built.
     */
    public static int id, scrollPos, idGru = -1;
    /**
     * -1 means no row waits to show its swipe panel; onSwiped sets it and actualizarFila resets it
     * once the panel is shown.
     */
    private int itemPosition = -1, posSwipe;
    /**
     * Static so the last query comes back when the screen is rebuilt; initRcView resets it to
     * empty.
     */
    private static String lastSearch = "";
    /**
     * True while a query runs; lookFor ignores calls in that time, and a search close is stored in
     * reloadPending and replayed by onLoad.
     */
    private boolean searching = false;
    private boolean reloadPending = false;
    /**
     * Used only to count the clients of each group shown in a row.
     */
    private final CarteraClientes cc = new CarteraClientes();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_cartera_grupo, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // isValid comes from onAttach; when it is false nothing is wired and dataSet stays unset.
        if (isValid) {
            Home.getInstance.checkGPS();
            viewTitle = view.findViewById(R.id.viewTitle);
            txtTitle = view.findViewById(R.id.txtTitle);

            // The SearchView belongs to the activity, not to this fragment's layout, so each
            // instance registers its own listeners on it, replacing those of the screen shown
            // before.
            txtSearch = getActivity().findViewById(R.id.txtSearch);
            txtSearch.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                @Override
                public boolean onQueryTextSubmit(String query) {
                    lookFor(query);
                    // Returning false leaves the default submit handling to the SearchView.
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
                    // A close during a running search cannot start another one, so the reload is
                    // left to that search's onLoad.
                    if (searching) {
                        reloadPending = true;
                        return false;
                    }
                    dataSet.clear();
                    lookFor("");
                    return false;
                }
            });
            // Looks up the framework id of the SearchView's inner text field by name so its hint
            // colour can be changed.
            int edditTextId = txtSearch.getContext().getResources().getIdentifier("android:id/search_src_text", null, null);
            EditText searchEditText = txtSearch.findViewById(edditTextId);
            searchEditText.setHintTextColor(Color.DKGRAY);

            buscar();
        }
    }

    /**
     * Builds an empty adapter ("limit 0") on rcView with row_cartera rows, each bind going to
     * actualizarFila, then loads lastSearch. dataSet must exist before lookFor runs, since every
     * callback of the search uses it.
     */
    private void buscar() {
        // Removes views left in rcView by an earlier build.
        new ViewManager(getContext(), R.id.rcView).removeAllViews();

        dataSet = new GruposAdesco().createList(
                "limit 0",
                R.id.rcView,
                R.layout.row_cartera,
                new DB.RCAdapter.ListenerH() {
                    @Override
                    public void onCreate(Object obj, View view, int pos) {
                        actualizarFila((GruposAdesco) obj, view, pos);
                    }
                }
        );
        dataSet.clear();
        lookFor(lastSearch);
        dataSet.getReciclerView().setLayoutManager(new WrapContentLinearLayoutManager(getActivity()));
        initSwipe(dataSet.getReciclerView());
    }

    @SuppressLint("CheckResult")
    private void lookFor(String newText) {
        // Calls made while a search runs are dropped, not queued.
        if (!searching) {
            lastSearch = newText;
            // false updates the text without submitting it, so lookFor is not entered again
            // through the listener.
            txtSearch.setQuery(newText, false);
            searching = true;
            // The category is read again from the static id on each search; its name becomes the
            // title.
            c = new Categoria().getCategoria(id);
            ((TextView) tittle.findViewById(R.id.tittle)).setText(c.nombre); // TITULO
            // An empty query means an unfiltered list; search then turns off match highlighting in
            // actualizarFila.
            search = !newText.equals("");
            textSearch = newText;

            new CarteraAll().async(new DB.AT.Listener() {
                @Override
                public void onStart() {
                    dataSet.getReciclerView().stopScroll();
                    // The new list is built from the query text, the category and
                    // CarteraOrganizacion.idOrg, which is -1 after initRcView.
                    dataSet.setList(new GruposAdesco().getGruposAdesco(newText, c, CarteraOrganizacion.idOrg));
                }

                @Override
                public void onProgress() {
                    viewTitle.setVisibility(View.VISIBLE);
                    txtTitle.setText(R.string.buscando);
                }

                // Shows "no results" over an empty list, else hides the title bar, then refreshes
                // and scrolls back to scrollPos. searching is cleared before the deferred reload
                // because lookFor("") would be ignored otherwise.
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
     * Binds one row. A row left swiped earlier (itemSwipe) is first restored: main layer visible,
     * moved back to x 0, click listener set again. Example: swiping row 3 sets itemPosition to 3
     * and rebinds it; its tag matches 3, so rwMain is hidden, the row is remembered, itemPosition
     * returns to -1 and Home fills rwSwipe. The next bind of any row restores row 3 first.
     */
    private void actualizarFila(GruposAdesco g, View c_fila, int p_fila) {
        if (itemSwipe != null) {
            View view = itemSwipe.findViewById(R.id.rwMain);
            view.setVisibility(View.VISIBLE);
            view.setX(0);
            onClickGrupo(view, cSwipe, posSwipe);
            itemSwipe = null;
        }
        View upView = c_fila.findViewById(R.id.rwMain);
        // The row tag is compared as an int with the position recorded by onSwiped.
        if ((int) c_fila.getTag() != itemPosition) {
            upView.setVisibility(View.VISIBLE);
            upView.setX(0);
            onClickGrupo(upView, g, p_fila);
        } else {
            upView.setVisibility(View.INVISIBLE);
            itemSwipe = c_fila;
            cSwipe = g;
            posSwipe = p_fila;
            itemPosition = -1;
            Home.getInstance.onSwipe_G(c_fila.findViewById(R.id.rwSwipe), g, dataSet);
        }

        /* FIN SWIPE */
        if (search) {
            ((TextView) c_fila.findViewById(R.id.idRef)).setText(General.getColorText(Color.parseColor("#5fba7d"), g.codigoGrupo, textSearch));
            ((TextView) c_fila.findViewById(R.id.idNombre)).setText(General.getColorText(Color.parseColor("#5fba7d"), General.standardTextName(g.nombre), textSearch));
        } else {
            ((TextView) c_fila.findViewById(R.id.idRef)).setText(g.codigoGrupo);
            ((TextView) c_fila.findViewById(R.id.idNombre)).setText(General.standardTextName(g.nombre));
        }
        ((TextView) c_fila.findViewById(R.id.idDirec)).setText(getString(R.string.concat16, cc.countByGru(g.idGrupoAdesco)));


        // The rest of the row's look and menus are set by Home helpers, given the group, the row
        // and the adapter.
        Home.getInstance.markGestionado(c_fila, g, R.color.grey_50);
        Home.getInstance.createICoState_G(c_fila.findViewById(R.id.infoPrevia), g);
        Home.getInstance.createMore(g, c_fila.findViewById(R.id.menuE), p_fila, dataSet);
        Home.getInstance.confIcoGEO(g, c_fila);
        Home.getInstance.confOption(g, c_fila);
        Home.getInstance.prospectoObservado(c_fila, 0);
        Home.getInstance.prospectoTemp(c_fila, 0);
    }

    /**
     * A click saves the position in the static scrollPos, hands the group to GestionGrupal through
     * its static g and opens that screen.
     */
    private void onClickGrupo(View view, GruposAdesco c, int pos) {
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                scrollPos = pos;
                GestionGrupal.g = c;
                Home.getInstance.goToFragement(new GestionGrupal());
            }
        });
        Home.getInstance.vs.add(view);
    }

    /**
     * Only left swipes are handled and rows cannot be dragged. onSwiped rebinds the row instead of
     * removing it, so it stays in the list with its swipe panel shown.
     */
    private void initSwipe(RecyclerView rcView) {
        ItemTouchHelper.SimpleCallback longItemTouchHelperCallback = new ItemTouchHelper.SimpleCallback(0, ItemTouchHelper.LEFT) {

            @Override
            public boolean onMove(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder, @NonNull RecyclerView.ViewHolder target) {
                return false;
            }

            @Override
            public void onSwiped(@NonNull RecyclerView.ViewHolder viewHolder, int direction) {
                itemPosition = viewHolder.getAdapterPosition();
                dataSet.notifyItemChanged(itemPosition);
            }

            @Override
            public void onChildDraw(@NonNull Canvas c, @NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {
                // super is not called, so only rwMain follows the finger by dX while rwSwipe stays
                // in place behind it.
                viewHolder.itemView.findViewById(R.id.rwMain).setX(dX);
            }
        };

        ItemTouchHelper itemTouchHelper = new ItemTouchHelper(longItemTouchHelperCallback);
        itemTouchHelper.attachToRecyclerView(rcView);
    }

    /**
     * Resets the static state so the next opening starts unfiltered at the top, with no
     * organization or campaign chosen.
     */
    public static void initRcView() {
        lastSearch = "";
        scrollPos = 0;
        CarteraOrganizacion.idOrg = -1;
        CarteraCampania.idCamp = -1;
    }

    @Override
    public void onAttach(@NonNull Context context) {
        // Runs before onViewCreated; the result decides whether the view is wired at all.
        isValid = Home.getInstance != null;
        if (isValid) {
            Home.getInstance.setIcoMenu(R.drawable.home2, "Home");
            tittle = Home.getInstance.setTittle(R.layout.title_cartera);
            Home.getInstance.setScreenName("CarteraGrupo");
        }

        super.onAttach(context);
    }

    @Override
    public void onDetach() {
        // A fresh instance goes onto Home.fragmentList; search text and scroll position carry over
        // to it through the static fields.
        Home.fragmentList.add(new CarteraGrupo());
        if (Home.getInstance != null)
            Home.getInstance.ClearDataSet(dataSet);
        super.onDetach();
    }

    /**
     * LinearLayoutManager that catches IndexOutOfBoundsException during layout and logs it instead
     * of letting it propagate.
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

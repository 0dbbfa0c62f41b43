/*
 * A searchable, swipeable list of portfolio entries (CarteraAll) for the category in Cartera.id.
 * The query also filters by the campaign, group and organization ids held in static fields of
 * sibling fragments. onAttach stores the title view from Home. onViewCreated wires the activity's
 * SearchView and calls buscar, which builds the RecyclerView adapter and runs lookFor. lookFor
 * loads rows through CarteraAll.async. actualizarFila binds each row, delegating icons and menus
 * to Home helpers. The static lastSearch and scrollPos carry the query and the tapped row across
 * instances, so a recreated screen restores both; initRcView resets them.
 */
package Fragments;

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

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.belmetor.carteradigital.Home;
import com.belmetor.carteradigital.libs.DB;
import com.belmetor.carteradigital.libs.ViewManager;
import com.belmetor.carteradigital.libs.dataDB.model.CarteraAll;
import com.belmetor.carteradigital.libs.dataDB.model.Categoria;
import com.belmetor.carteradigital.libs.temp.FormulariosByEncuesta;
import com.belmetor.carteradigital.libs.tool.General;
import com.belmetor.cd_master.R;

public class Cartera extends Fragment {
    /**
     * Static so a new instance re-runs the previous query in buscar; cleared only by initRcView.
     */
    public static String lastSearch="";
    public static int id;
    /**
     * Set when a row is tapped and applied after each load, so returning to the list scrolls back
     * to that row.
     */
    public static int scrollPos;
    private boolean isValid;
    private DB.RCAdapter dataSet;
    /**
     * Adapter position of the row whose swipe panel is open, used to rebind its click listener
     * when the panel is closed.
     */
    private int posSwipe;
    private View tittle;
    /**
     * Holds the adapter position just swiped, until actualizarFila consumes it and resets it to
     * -1.
     */
    private int itemPosition = RecyclerView.NO_POSITION;
    /**
     * Row view currently showing its swipe panel, or null; the next row bind restores it.
     */
    private View itemSwipe;
    private SearchView txtSearch;
    private TextView txtTitle;
    private ViewGroup viewTitle;
    /**
     * Guards lookFor against overlapping loads; cleared in onLoad.
     */
    private boolean searching=false;
    /**
     * Records a search-close that arrived mid-load, so onLoad runs the empty-query reload
     * afterwards.
     */
    private boolean reloadPending=false;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_cartera, container, false);
    }
    private Categoria c;
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState){
        super.onViewCreated(view, savedInstanceState);
        // isValid comes from onAttach; without a Home instance the view stays empty and no
        // listeners are set.
        if(isValid){
            Home.getInstance.checkGPS();
            viewTitle= view.findViewById(R.id.viewTitle);
            txtTitle = view.findViewById(R.id.txtTitle);
            Home.getInstance.setSubMenuHome();
            FormulariosByEncuesta.enc = null;
            // The search widget belongs to the activity, so a lookup or cast failure is logged and
            // the list still loads through buscar.
            try {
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
                        // Clearing during a load would race the async result, so the reload is
                        // deferred to onLoad.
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
                // Reaches the platform SearchView's inner EditText by its framework id to recolor
                // the hint.
                EditText searchEditText = (EditText) searchView.findViewById(searchView.getContext().getResources().getIdentifier("android:id/search_src_text", null, null));
                searchEditText.setHintTextColor(Color.DKGRAY);
            } catch (Exception e) {
                Home.Log("Error: txtSearch null");
                if (Home.debug) e.printStackTrace();
            }
            // Runs even if the search setup failed; lookFor null-checks txtSearch.
            buscar();
        }
    }

    private String textSearch;
    private boolean search;
    /**
     * A call made while another load runs is dropped, not queued; only a search-close is replayed,
     * through reloadPending.
     */
    private void lookFor(final String query){
        if(!searching) {
            lastSearch=query;
            if (txtSearch != null) txtSearch.setQuery(query,false);
            searching = true;
            // Re-reads the category each time so the title bar (tittle from onAttach) shows the
            // current Cartera.id name.
            this.c = new Categoria().getCategoria(Cartera.id);
            ((TextView) tittle.findViewById(R.id.tittle)).setText(c.nombre);
            String q = query;
            // Example: query "ana" makes search true and textSearch "ana", so rows highlight
            // matches; "" keeps search false and rows plain.
            search = !q.equals("");
            if (!search) {
                q = "";
            }
            textSearch = q;
            // onStart fills the list with the query, category and static
            // campaign/group/organization filters; onProgress shows "searching"; onLoad shows the
            // result state, refreshes, restores scroll and clears searching.
            new CarteraAll().async(new DB.AT.Listener() {
                            @Override
                    public void onStart() {
                        dataSet.getReciclerView().stopScroll();
                        dataSet.setList(new CarteraAll().getCartera(query,c, CarteraGrupo.idGru, CarteraOrganizacion.idOrg, CarteraCampania.idCamp));
                    }

                    @Override
                    public void onProgress() {
                        viewTitle.setVisibility(View.VISIBLE);
                        txtTitle.setText(R.string.buscando);
                    }

                    @Override
                    public void onLoad() {
                        // On an empty result the title strip stays visible with the no-results
                        // text; otherwise the strip is hidden.
                        if (dataSet.isEmpty()) txtTitle.setText(R.string.noResultados);
                        else viewTitle.setVisibility(View.GONE);
                        dataSet.update();
                        searching = false;
                        dataSet.setPosition(scrollPos);
                        // A close that arrived mid-load is replayed here, after searching is
                        // false, so the nested lookFor("") is not dropped.
                        if(reloadPending){
                            reloadPending=false;
                            dataSet.clear();
                            lookFor("");
                        }
                    }
            });
        }
    }
    /**
     * Replaces whatever is in R.id.rcView with a new adapter created with "limit 0", then clears
     * it so lookFor supplies all rows.
     */
    private void buscar(){
        new ViewManager(getContext(),R.id.rcView).removeAllViews();
                dataSet = new CarteraAll().createList("limit 0",R.id.rcView, R.layout.row_cartera, new DB.RCAdapter.ListenerH(){
                    @Override
                    public void onCreate(Object obj, View v, int pos) {
                        actualizarFila((CarteraAll) obj,v,pos);
                    }
                });

                dataSet.clear();
                lookFor(lastSearch);
                // Set after lookFor starts; the custom manager absorbs IndexOutOfBoundsException
                // during layout.
                dataSet.getReciclerView().setLayoutManager(new WrapContentLinearLayoutManager(getActivity()));
                initSwipe(dataSet.getReciclerView());
    }
    private void initSwipe(RecyclerView view){
        // No drag directions, swipe left only.
        ItemTouchHelper.SimpleCallback simpleItemTouchCallback = new ItemTouchHelper.SimpleCallback(0, ItemTouchHelper.LEFT) {

            @Override
            public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
                return false;
            }

            @Override
            public void onSwiped(RecyclerView.ViewHolder viewHolder, int swipeDir) {
                // Only records the position; rebinding through notifyItemChanged lets
                // actualizarFila decide whether to open the panel.
                itemPosition = viewHolder.getAdapterPosition();
                dataSet.notifyItemChanged(itemPosition);
            }
            @Override
            public void onChildDraw(Canvas c, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder,
                                    float dX, float dY, int actionState, boolean isCurrentlyActive) {
                // Moves only the foreground rwMain by dX, uncovering the rwSwipe layer beneath
                // while dragging.
                viewHolder.itemView.findViewById(R.id.rwMain).setX(dX);
            }

        };
        ItemTouchHelper itemTouchHelper = new ItemTouchHelper(simpleItemTouchCallback);

        itemTouchHelper.attachToRecyclerView(view);
    }

    /**
     * Logs and ignores IndexOutOfBoundsException from layout instead of letting it propagate.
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
     * Binds one row. Example: swiping row 3 sets itemPosition 3. Rebinding row 3 then matches the
     * tag, so it hides rwMain, stores itemSwipe and posSwipe 3, and resets itemPosition to -1. The
     * next bind restores row 3 with its click on position 3.
     */
    private void actualizarFila(final CarteraAll c, final View view, final int pos) {
        // Closes any open swipe panel first, so at most one row shows it at a time.
        if(itemSwipe!=null){
            View view1 = itemSwipe.findViewById(R.id.rwMain);
            view1.setVisibility(View.VISIBLE);
            view1.setX(0);
            addOnclickListener(view1,posSwipe);
            itemSwipe=null;
        }
        View view1 = view.findViewById(R.id.rwMain);
        // The panel opens only for the swiped row, and only when prospecto is not 1 and idClienteP
        // is 0; other swipes just snap back below.
        if((Integer)view.getTag()==itemPosition&&c.prospecto!=1&&c.idClienteP==0) {
            view1.setVisibility(View.INVISIBLE);
            itemSwipe=view;
            posSwipe=pos;
            // Consumed, so later binds of this row show it normally.
            itemPosition =-1;
            Home.getInstance.onSwipe_I((ViewGroup) view.findViewById(R.id.rwSwipe),c,dataSet);
        }else {
            view1.setVisibility(View.VISIBLE);
            view1.setX(0);
            addOnclickListener(view1,pos);
        }
        // In search mode the name, reference and address get the query text highlighted via
        // General.getColorText.
        if(search){
            ((TextView) view.findViewById(R.id.idNombre)).setText(General.getColorText(Color.parseColor("#5fba7d"), General.standardTextName(c.getNombre()), textSearch));
            ((TextView) view.findViewById(R.id.idRef)).setText(General.getColorText(Color.parseColor("#5fba7d"), c.getRef(), textSearch));
            ((TextView) view.findViewById(R.id.idDirec)).setText(General.getColorText(Color.parseColor("#5fba7d"),General.standardText( c.getDir()), textSearch));
        }else {
            ((TextView) view.findViewById(R.id.idNombre)).setText(General.standardTextName(c.getNombre()));
            ((TextView) view.findViewById(R.id.idRef)).setText(c.getRef());
            ((TextView) view.findViewById(R.id.idDirec)).setText(General.standardText(c.getDir()));
        }
        // Row decorations (last action, rescheduled visit, handled mark, state icon, extra menu,
        // GEO icon, options, prospect flags) are all drawn by Home from the same CarteraAll.
        Home.getInstance.lastG(c,view);
        Home.getInstance.VisitaReprogramada(c,view);
        Home.getInstance.markGestionado(view,c,R.color.grey_50);
        Home.getInstance.createICoState_I(view.findViewById(R.id.infoPrevia),c);
        Home.getInstance.createMore(c,view.findViewById(R.id.menuE),pos);
        Home.getInstance.confIcoGEO(c,view);
        Home.getInstance.confOption(c,view);
        Home.getInstance.prospectoObservado(view,c.observado);
        Home.getInstance.prospectoTemp(view,c.idProspecto);
    }

    /**
     * The click saves pos into scrollPos before opening the entry, so the list reopens at that
     * row; the view is also registered in Home's vs list.
     */
    private void addOnclickListener(View view1,final int pos){
        view1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                scrollPos=pos;
                Home.getInstance.clickCartera((CarteraAll) dataSet.getItem(pos));
            }
        });
        Home.getInstance.vs.add(view1);
    }

    /**
     * Clears the query, scroll position and all three sibling filters to -1, the value they start
     * with.
     */
    public static void initRcView(){
        lastSearch = "";
        scrollPos=0;
        CarteraGrupo.idGru = -1;
        CarteraOrganizacion.idOrg = -1;
        CarteraCampania.idCamp = -1;
    }

    /**
     * Runs before onViewCreated; the title view returned here is where lookFor writes the category
     * name.
     */
    @Override
    public void onAttach(Context context) {
        isValid = Home.getInstance!=null;
        if(isValid){
            Home.getInstance.setIcoMenu(R.drawable.home2,"Home");
            tittle = Home.getInstance.setTittle(R.layout.title_cartera);
            Home.getInstance.setScreenName("Cartera");
        }
        super.onAttach(context);
    }

    @Override
    public void onDetach() {
        // A fresh instance goes into Home.fragmentList, and the adapter is handed to Home when
        // Home is present.
        Home.fragmentList.add(new Cartera());
        if (Home.getInstance != null)
            Home.getInstance.ClearDataSet(dataSet);
        super.onDetach();
    }
}

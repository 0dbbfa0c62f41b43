/*
 * Builds and shows a daily visit route made of portfolio entries (CarteraAll), groups
 * (GruposAdesco) and activities, plus an eight-day calendar of stored routes. After onAttach
 * confirms the Home host exists, onViewCreated runs conf and confCalendar, which draws the day
 * buttons and a swipeable RutaAll list for the chosen day. The new-route button enters stage 1
 * (firstSelection, etapa 1) to pick a starting entry, then confRuta (etapa 2), where candidates
 * are listed by distance from the last chosen entry and picks may pull in recommended entries. All
 * stages share the route list ru, the reference coordinates la/lo, the recommendation budget NR
 * and the searching flag, which lets only one lookup run at a time. Save stores ru once it reaches
 * u.totalRuta, and onDetach stores it as a draft unless u._ruta is 2.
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
import android.widget.ImageView;
import android.widget.SearchView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.belmetor.carteradigital.Home;
import com.belmetor.carteradigital.libs.DB;
import com.belmetor.carteradigital.libs.ViewManager;
import com.belmetor.carteradigital.libs.btn.BtnCalendar;
import com.belmetor.carteradigital.libs.dataDB.conf.ConfApp;
import com.belmetor.carteradigital.libs.dataDB.conf.RViewConfApp;
import com.belmetor.carteradigital.libs.dataDB.model.Actividades;
import com.belmetor.carteradigital.libs.dataDB.model.CarteraAll;
import com.belmetor.carteradigital.libs.dataDB.model.CarteraClientes;
import com.belmetor.carteradigital.libs.dataDB.model.Categoria;
import com.belmetor.carteradigital.libs.dataDB.model.GruposAdesco;
import com.belmetor.carteradigital.libs.dataDB.model.MenuM;
import com.belmetor.carteradigital.libs.dataDB.model.Prospecto;
import com.belmetor.carteradigital.libs.dataDB.model.Ruta;
import com.belmetor.carteradigital.libs.dataDB.model.RutaAll;
import com.belmetor.carteradigital.libs.dataDB.model.Usuario;
import com.belmetor.carteradigital.libs.tool.General;
import com.belmetor.carteradigital.libs.widget.Date_Picker;
import com.belmetor.cd_master.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class MiRuta extends Fragment
{
    /**
     * Search box owned by the host activity; it is hidden on the calendar and shown with a new
     * query listener in each selection stage.
     */
    private SearchView txtSearch;
    /**
     * si and sg are the catI and catG header tabs that switch type between 1 and 2. s and mr are
     * the stage-2 tabs that switch between the candidate list and the route being built.
     */
    private View PCalendar,Rcate,si,sg,s,mr;
    private Usuario u;
    /**
     * vm is the main route area and vmP the popup area hidden by showMain. vmC holds category
     * icons, vmE is the header rebuilt per stage, and subM is the bottom submenu returned by
     * Home.setSubMenu.
     */
    private ViewManager vm,vmP,vmC,vmE,subM;
    /**
     * Adapter on rcvRuta, replaced every time a list is rebuilt. Row click handlers read
     * dataSet.getItem(position) when clicked, so they always read from whichever adapter is
     * current at that moment.
     */
    private DB.RCAdapter dataSet;
    /**
     * rutaCreada is true when Ruta rows exist in storage and u._ruta is 2. rutaCreadaL records
     * whether getRuta returned any entries when the calendar was set up.
     */
    private boolean rutaCreada,rutaCreadaL;
    /**
     * Reference coordinates as strings. Null or empty means there is no reference, so checkLastPos
     * is false and candidate distances stay null.
     */
    private String la,lo,defaultMessage;
    private ItemTouchHelper itemTouchHelper;
    /**
     * search marks a non-empty current query, which turns on match highlighting in viewCredito and
     * viewGrupo. searching is set while a lookup runs, and most taps are ignored until its onLoad
     * clears it.
     */
    private boolean search,searching=false;
    /**
     * Set when the search box is closed during a lookup. The running lookup's onLoad then starts
     * one more lookup with an empty query.
     */
    private boolean reloadPending=false;
    private String textSearch;
    /**
     * Row whose main layer was hidden by a swipe. It is restored the next time any row of the
     * calendar list is bound.
     */
    private View itemSwipe;
    /**
     * lastPosC indexes the last non-activity entry of ru and serves as the reference for
     * recommendations and the map button. posSwipe is the swiped row's position. itemPosition is
     * the adapter position just swiped, or -1 when no swipe is pending.
     */
    private int lastPosC=0,posSwipe,itemPosition=-1,posR;
    /**
     * Route under construction, in pick order; deshacer removes its last element. Entries with rec
     * 1 came from recommendations or mandatory scheduling.
     */
    private List<Ruta> ru=new ArrayList<>();
    /**
     * cc holds the stage-2 type-1 rows, with one clone per usable address. cp holds the priority
     * candidates that checkPrioridad may add automatically.
     */
    private List<CarteraAll> cc=new ArrayList<>(),cp=new ArrayList<>();
    /**
     * Raw result of the last type-1 candidate query, before route filtering and address expansion.
     */
    private List<CarteraAll> ca;
    /**
     * cg holds the type-2 candidate rows and gp the priority groups for checkPrioridad.
     */
    private List<GruposAdesco> cg=new ArrayList<>(),gp=new ArrayList<>();
    private Categoria cate;
    /**
     * type is 1 for CarteraAll and 2 for GruposAdesco. typeC is the type the category icons were
     * last built for; it starts at 0 so the first createCate always builds. etapa is 0 on the
     * calendar, 1 in first selection and 2 while building. NR is the number of recommended entries
     * still allowed.
     */
    private int type=1,typeC=0,etapa=0,NR=0;
    private TextView textClientes,txtMessage;
    /**
     * Color overlays of the category icons, kept so clearMarkCate can grey all of them.
     */
    private List<ImageView> cates=new ArrayList<>();
    /**
     * Cleared in onDetach so stage-2 lookups that finish afterwards do not touch views.
     */
    private boolean here=true;
    /**
     * Set in onAttach; when Home.getInstance is null, onViewCreated skips all setup.
     */
    private boolean isValid;
    /**
     * Ruta instance used only as a helper for counts, queries, list adapters and async runs. Loop
     * variables named r shadow it in several methods.
     */
    private Ruta r=new Ruta();
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_mi_ruta, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Nothing is configured without a Home host, since almost every step goes through
        // Home.getInstance.
        if(isValid)
        {
            Home.getInstance.checkGPS();
            txtSearch=getActivity().findViewById(R.id.txtSearch);
            // The search box stays hidden on the calendar view until a selection stage makes it
            // visible.
            txtSearch.setVisibility(View.GONE);
            conf();
        }
    }

    private void conf()
    {
        // The user object is shared with Home; Save and onDetach change its _ruta and call update
        // on it.
        u=Home.getInstance.u;
        TextView txt_F=getActivity().findViewById(R.id.fechaRuta);
        txt_F.setText(u .fechaCierre);

        Rcate=getActivity().findViewById(R.id.RutaCate);
        PCalendar=getActivity().findViewById(R.id.PCalendario);
        Rcate.setVisibility(View.GONE);
        // The three managers are created before confCalendar because the button handlers it
        // installs call showMain and createCate.
        vmP=new ViewManager(getContext(),R.id.mainRutaPop);
        vm=new ViewManager(getContext(),R.id.mainRuta);
        vmC=new ViewManager(getContext(),R.id.contentCate);
        txtMessage=getActivity().findViewById(R.id.txtMessage);
        // The layout's initial text is captured so each onLoad can restore it after showing the
        // searching message.
        defaultMessage=txtMessage.getText().toString();
        confCalendar();
    }

    private void confCalendar()
    {
        // Both conditions are needed: stored rows alone do not count as a created route unless the
        // user state is 2.
        rutaCreada=r.selectCount()>0&&u._ruta==2;
        ru=r.getRuta();
        rutaCreadaL=ru.size()>0;
        ViewManager VMC=new ViewManager(getContext(),R.id.contentDias);
        VMC.removeAllViews();
        getActivity().findViewById(R.id.PNewRuta).setVisibility(View.GONE);
        TextView dateR=getActivity().findViewById(R.id.fechaRuta1);
        dateR.setText(new Date_Picker.DateTime().getCustomDate("EEEE, dd MMMM yyyy"));
        // The static button list is reset before the new buttons are created; onDetach resets it
        // as well.
        BtnCalendar.all=new ArrayList<>();
        // Eight buttons, for offsets -1 through 6 from today. For example, i = -1 shows the day
        // before today, and i = 0 is today, which BtnCalendar.findByPos(0) selects below.
        for(int i=-1;i<=6;i++)
        {
            View vDia=VMC.addView(R.layout.day_calendar);
            Date_Picker.DateTime date=new Date_Picker.DateTime().add(i);
            ((TextView)vDia.findViewById(R.id.DiaNum)).setText(date.getCustomDate("dd"));
            ((TextView)vDia.findViewById(R.id.DiaTexto)).setText(date.getCustomDate("EEE").toUpperCase());
            // Each button receives rutaCreada and reports its offset through onAction, which
            // clickDia stores in posR.
            new BtnCalendar(getContext(),i,vDia.findViewById(R.id.clickDia),(TextView)vDia.findViewById(R.id.DiaTexto),(TextView)vDia.findViewById(R.id.DiaNum),(ImageView)vDia.findViewById(R.id.DiaCircle),rutaCreada, new BtnCalendar.Listener() {
                @Override
                public void onAction(int pos) {
                    clickDia(pos);
                }
            });
        }

        // The calendar adapter must exist before the click below, because clickDia goes on to
        // showCalendar, which fills dataSet.
        ConfRutaDia();

        BtnCalendar.findByPos(0).performClick();

        // With no stored route entries, the button starts stage 1 from scratch. Otherwise it
        // resumes at stage 2 with the loaded ru.
        if(ru.size()==0)
        {
            getActivity().findViewById(R.id.btnNewRuta).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    firstSelection();
                }
            });
        }
        else
        {
            getActivity().findViewById(R.id.btnNewRuta).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    NR=new ConfApp().getConf().recomendarRuta;
                    // The budget left is the configured total minus the recommended entries
                    // already in ru. For example, with recomendarRuta 5 and 2 recommended entries
                    // in ru, NR becomes 3.
                    NR=NR-r.getCountRutaRec(ru);
                    showMain();
                    cate=new Categoria().getCategoria(0);
                    createCate();
                    // lastPosC must point at the last non-activity entry before confRuta reads
                    // ru.get(lastPosC) for the reference coordinates.
                    findLastPosC();
                    confRuta();
                }
            });
        }
    }

    private void Save()
    {
        // Saving is silently refused until the route has at least u.totalRuta entries;
        // checkBtnSave colors the button to match.
        if(ru.size()<u.totalRuta)
        {
            return;
        }

        Home.getInstance.showDialog("Guardar", "Seguro desea guardar la Ruta. Esta informaci\u00f3n no se puede modificar\n \u00BFDesea Continuar?", new Home.ListenerDialog() {
            @Override
            public void yes() {
                // Entries are written only when u._ruta is 0. For any other state the dialog goes
                // straight to validarRuta.
                if(u._ruta==0)
                {
                    // Every stored entry is deleted first, so the table ends up holding exactly
                    // the entries of ru.
                    clearRuta();

                    for(Ruta r:ru)
                    {
                        // Each entry takes its id from getMax immediately before its own insert.
                        r.idRuta=r.getMax();
                        r.insert();
                    }

                    // State 1 marks the route as saved locally; onDetach does not keep that state
                    // (see there).
                    u._ruta=1;
                    u.update();
                }

                Home.getInstance.validarRuta();
            }

            @Override
            public void no() {

            }
        });
    }

    private void clickDia(int posR)
    {
        // The offset is stored in the field before loading, because showCalendar and the row
        // binders read posR.
        this.posR=posR;
        showCalendar();
        showPNewRuta(this.posR,rutaCreada);
    }

    private void ConfRutaDia()
    {
        // Clears whatever list occupied rcvRuta before the calendar adapter is built over it.
        ViewManager v=new ViewManager(getContext(),R.id.rcvRuta);
        v.removeAllViews();
        // The "limit 0" adapter starts with no rows; showCalendar fills it for the selected day.
        dataSet=new RutaAll().createList("limit 0", R.id.rcvRuta, R.layout.row_default2, new DB.RCAdapter.ListenerH() {
            @Override
            public void onCreate(Object e, View view,int position) {
                RutaAll r=(RutaAll) e;
                actualizarFilaRutaAll(r,view,position);
            }
        });
        dataSet.clear();
        // The custom layout manager logs layout IndexOutOfBoundsExceptions instead of throwing
        // them.
        dataSet.getReciclerView().setLayoutManager(new WrapContentLinearLayoutManager(getActivity()));
        // Only this calendar list supports swiping; the selection lists call removeSwipe.
        initSwipe(dataSet.getReciclerView());
    }

    private void showCalendar()
    {
        new RutaAll().async(new DB.AT.Listener() {
            @Override
            public void onStart() {
                dataSet.getReciclerView().stopScroll();
                // Entries are read for the selected day's date. The rutaCreadaL flag is forwarded
                // only for today and is false for every other day.
                List<RutaAll> rec=new RutaAll().getAll(new Date_Picker.DateTime().add(posR).getDate(),posR==0?rutaCreadaL:false);
                dataSet.setList(rec);
            }

            @Override
            public void onProgress() {
                txtMessage.setText(R.string.buscando);
                txtMessage.setVisibility(View.VISIBLE);
            }

            @Override
            public void onLoad() {
                txtMessage.setText(defaultMessage);
                // The default message stays visible only when the day has no entries.
                txtMessage.setVisibility(dataSet.isEmpty()?View.VISIBLE:View.GONE);
                dataSet.update();
            }
        });
    }

    private void showPNewRuta(int posR,boolean rutaCreada)
    {
        // The new-route panel appears only for today and only when no route has been created. For
        // example, posR 0 with rutaCreada false shows it, while posR 2 always hides it.
        if(posR==0)
        {
            if(rutaCreada)
            {
                gonePNewRuta();
            }
            else
            {
                visiblePNewRuta();
            }
        }
        else
        {
            gonePNewRuta();
        }
    }

    private void visiblePNewRuta()
    {
        getActivity().findViewById(R.id.PNewRuta).setVisibility(View.VISIBLE);
    }

    private void gonePNewRuta()
    {
        getActivity().findViewById(R.id.PNewRuta).setVisibility(View.GONE);
    }

    /**
     * Stage 1 lists candidates around the device position so the user can choose the first entry
     * of the route.
     */
    private void firstSelection()
    {
        gonePNewRuta();
        PCalendar.setVisibility(View.GONE);
        etapa=1;
        // The full recommendation budget is restored, since a new route starts here.
        NR=new ConfApp().getConf().recomendarRuta;
        showMain();
        vmE=new ViewManager(getContext(),vm.find(R.id.RutaEncabezado));
        vmE.removeAllViews();
        vmE.addView(R.layout.ruta_2_1);
        // The GPS position becomes the reference until an entry is chosen.
        la= Home.getInstance.gps.getLatitude();
        lo=Home.getInstance.gps.getLongitude();
        getActivity().findViewById(R.id.RutaCate).setVisibility(View.VISIBLE);
        // Category 0 is the default for type 1 and 31 is the default for type 2, matching the tab
        // handlers below.
        cate=new Categoria().getCategoria(0);
        createCate();
        // The submenu is cleared first and then replaced by confSubMenuFirst near the end of this
        // method.
        Home.getInstance.setSubMenu(0);
        si =vmE.find(R.id.catI);
        sg =vmE.find(R.id.catG);
        showColorcate();
        txtSearch.setVisibility(View.VISIBLE);
        // Lookups run only on submit; onQueryTextChange returns false and does nothing.
        txtSearch.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String s) {
                dataSet.clear();
                lookForFirstSelection(s);
                return false;
            }
            @Override
            public boolean onQueryTextChange(String s) {
                return false;
            }
        });
        txtSearch.setOnCloseListener(new SearchView.OnCloseListener() {
            @Override
            public boolean onClose() {
                // A close during a running lookup is deferred: onLoad sees reloadPending and
                // reloads with an empty query.
                if(searching){
                    reloadPending=true;
                    return false;
                }
                dataSet.clear();
                lookForFirstSelection("");
                return false;
            }
        });

        // Without group support the type tabs are hidden, so type never leaves its current value
        // here.
        if(new Categoria().supportGrupo())
        {
            sg.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    cate=new Categoria().getCategoria(31);
                    // goToFirst must set type before createCate, because createCate rebuilds icons
                    // only when type differs from typeC.
                    goToFirst(2);
                    createCate();
                }
            });

            si.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    cate=new Categoria().getCategoria(0);
                    goToFirst(1);
                    createCate();
                }
            });
        }
        else
        {
            vmE.find(R.id.typesRuta).setVisibility(View.GONE);
        }

        // When agendadosObligatorios is 1, today's scheduled entries are added to ru up front as
        // recommended entries (rec 1), keeping their acumulado and agendado. addPRutaP skips
        // duplicates and does not reduce NR.
        int rutasBD=new ConfApp().getConf().agendadosObligatorios;
        if(rutasBD==1)
        {
            List<RutaAll> rutas=new RutaAll().getAll(new Date_Picker.DateTime().getDate(),rutaCreada,true);
            for(RutaAll r:rutas)
            {
                if(r.c!=null) {
                    addPRutaP(r.c,r.acumulado,r.agendado);
                }
                else if(r.g!=null)
                {
                    addPRutaP(r.g,r.acumulado,r.agendado);
                }
            }
        }

        confSubMenuFirst();
        // Runs last so the list is built with the type, category and coordinates prepared above.
        clickFirstSelection();
    }

    private void clickFirstSelection()
    {
        // Removes the previous list's views before a new adapter takes over rcvRuta.
        ViewManager v=new ViewManager(getContext(),R.id.rcvRuta);
        v.removeAllViews();
        // If type is neither 1 nor 2, no new adapter is created and dataSet keeps its previous
        // value.
        if(type==1)
        {
            dataSet=new CarteraAll().createList("limit 1", R.id.rcvRuta, R.layout.row_near, new DB.RCAdapter.ListenerH() {
                @Override
                public void onCreate(Object e, View view,int position) {
                    CarteraAll c=(CarteraAll)e;
                    viewCredito(c,view,false);
                    view.findViewById(R.id.btnMapa).setVisibility(View.INVISIBLE);
                    // Tapping a row makes that entry the first of the route through setFirstRuta.
                    onClickCredito(view,position);
                }
            });
        }
        else if(type==2)
        {
            dataSet=new GruposAdesco().createList("limit 1", R.id.rcvRuta, R.layout.row_near, new DB.RCAdapter.ListenerH() {
                @Override
                public void onCreate(Object e, View view,int position) {
                    GruposAdesco g=(GruposAdesco)e;
                    viewGrupo(g,view,false);
                    view.findViewById(R.id.btnMapa).setVisibility(View.INVISIBLE);
                    onClickGrupo(view,position);
                }
            });
        }

        dataSet.clear();
        // Stage-1 rows are not swipeable; the helper set up in ConfRutaDia is detached here.
        removeSwipe();
        lookForFirstSelection("");
    }

    private void lookForFirstSelection(String s)
    {
        // A call made during a running lookup is dropped, not queued; only a close of the search
        // box queues a reload.
        if (searching) {
            return;
        }
        searching=true;
        // textSearch is kept so category changes in createCate can repeat the same query.
        search=!s.equals("");
        textSearch=s;

        new CarteraAll().async(new DB.AT.Listener() {
            @Override
            public void onStart() {
                dataSet.getReciclerView().stopScroll();
                // The view configuration supplies the rutaI/rutaG and rutaGestionada arguments
                // that the candidate queries take.
                RViewConfApp RV=new RViewConfApp().getConfRView();
                if(type==1)
                {
                    // Candidates matching the query and category are read around la/lo. The final
                    // argument 0 is passed unchanged here and in stage 2.
                    List<CarteraAll> listC=new CarteraAll().getCarteraDis(s,cate,RV.rutaI,la,lo,RV.rutaGestionadaI,0);
                    dataSet.setList(listC);
                }
                else if(type==2)
                {
                    List<GruposAdesco> listG=new GruposAdesco().getGruposAdescoDis(s, cate, RV.rutaG, la, lo, RV.rutaGestionadaG);
                    dataSet.setList(listG);
                }
            }

            @Override
            public void onProgress() {
                txtMessage.setText(R.string.buscando);
                txtMessage.setVisibility(View.VISIBLE);
            }

            @Override
            public void onLoad() {
                txtMessage.setText(defaultMessage);
                txtMessage.setVisibility(dataSet.isEmpty()?View.VISIBLE:View.GONE);
                dataSet.update();
                // searching is cleared only here, so a lookup whose onLoad never runs keeps every
                // guarded tap disabled.
                searching=false;
                if(reloadPending){
                    reloadPending=false;
                    dataSet.clear();
                    lookForFirstSelection("");
                }
            }
        });
    }

    /**
     * Stage 2 lists candidates relative to the last chosen entry and lets the user add more. ru
     * must be non-empty and lastPosC must index it, because saveLaLo reads ru.get(lastPosC).
     */
    private void confRuta()
    {
        gonePNewRuta();
        PCalendar.setVisibility(View.GONE);
        etapa=2;
        vmE=new ViewManager(getContext(),vm.find(R.id.RutaEncabezado));
        vmE.removeAllViews();
        // The stage-2 header replaces the stage-1 one and adds the s and mr tabs.
        vmE.addView(R.layout.ruta_3_1);
        s=vmE.find(R.id.seleccion);
        mr=vmE.find(R.id.miRuta);
        si =vmE.find(R.id.catI);
        sg =vmE.find(R.id.catG);
        showColorcate();


        if(new Categoria().supportGrupo())
        {
            sg.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    cate=new Categoria().getCategoria(31);
                    // Switching type from the header always returns to the candidate list (b
                    // true).
                    goToClickSelection(2, true);
                    createCate();
                }
            });

            si.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    cate=new Categoria().getCategoria(0);
                    goToClickSelection(1, true);
                    createCate();
                }
            });
        }
        else
        {
            vmE.find(R.id.typesRuta).setVisibility(View.GONE);
        }

        s.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A null type keeps the current type and only switches views between candidates
                // and the route.
                goToClickSelection(null, true);
            }
        });

        mr.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                goToClickSelection(null, false);
            }
        });

        txtSearch.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String s) {
                dataSet.clear();
                // Queries are lowercased before lookup in stage 2, unlike stage 1, and the
                // lowercase text is what the highlighting uses.
                lookForClickSelection(s.toLowerCase());
                return false;
            }
            @Override
            public boolean onQueryTextChange(String s) {
                return false;
            }
        });

        txtSearch.setOnCloseListener(new SearchView.OnCloseListener() {
            @Override
            public boolean onClose() {
                if(searching){
                    reloadPending=true;
                    return false;
                }
                dataSet.clear();
                lookForClickSelection("");
                return false;
            }
        });

        confSubMenu();
        // When the last non-activity entry is an activity or ru holds only activities, saveLaLo
        // sets empty coordinates and distances stay null.
        saveLaLo(ru.get(lastPosC));
        clickSeleccion();
    }

    private void confSubMenu()
    {
        // Installs the stage-2 submenu. Every handler here returns immediately while a lookup is
        // running.
        subM=Home.getInstance.setSubMenu(R.layout.sub_menu_ruta);
        subM.find(R.id.click1).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (searching) {
                    return;
                }

                Home.getInstance.showDialog("Salir?", "La Ruta NO sera Guardada en su dispositivo\n"+" \u00BFDesea Continuar?", new Home.ListenerDialog() {
                    @Override
                    public void yes() {
                        // Leaving discards both the in-memory route and every stored Ruta row
                        // before navigating home.
                        ru.clear();
                        clearRuta();

                        Home.getInstance.goToFragement(new HomeContentMain());
                    }

                    @Override
                    public void no() {

                    }
                });
            }
        });

        subM.find(R.id.click2).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (searching) {
                    return;
                }

                // Undo removes the last route entry; see deshacer.
                deshacer();
            }
        });

        // Label that setClientes fills with the count of ru against u.totalRuta.
        textClientes=subM.findTextView(R.id.clientes);

        subM.find(R.id.click4).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (searching) {
                    return;
                }

                // The popup lists activity menu categories; tapping outside the rows (the popup
                // root) closes it.
                ViewManager vmPR=Home.getInstance.setPopupBottom(R.layout.popup_ruta);
                ViewManager v=new ViewManager(getContext(),vmPR.find(R.id.contentAct));

                vmPR.getView().setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Home.getInstance.setPopupBottom(0);
                    }
                });

                // Category group 4 supplies the activity types offered in the popup.
                for (MenuM m : new MenuM().getCategoriasM(4)) {
                    createActividad(v.addView(R.layout.row_ruta_act), m);
                }
            }
        });

        subM.find(R.id.click5).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (searching) {
                    return;
                }

                Save();
            }
        });
    }

    /**
     * Stage 1 offers only the activity popup; an activity chosen there becomes the first route
     * entry.
     */
    private void confSubMenuFirst()
    {
        subM=Home.getInstance.setSubMenu(R.layout.sub_menu_ruta_first);
        subM.find(R.id.click4).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (searching) {
                    return;
                }
                ViewManager vmPR=Home.getInstance.setPopupBottom(R.layout.popup_ruta);
                ViewManager v=new ViewManager(getContext(),vmPR.find(R.id.contentAct));

                vmPR.getView().setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Home.getInstance.setPopupBottom(0);
                    }
                });

                for (MenuM m : new MenuM().getCategoriasM(4)) {
                    createActividad(v.addView(R.layout.row_ruta_act), m);
                }
            }
        });
    }

    private void createActividad(View v,MenuM mActividad)
    {
        ((TextView) v.findViewById(R.id.nameAct)).setText(mActividad.mn);

        // Each recognised menu category gets an icon and an activity code for setActividad.
        // Categories outside these four get only their label and no click handler from this
        // method.
        switch (Historial.getTypeCategoria(mActividad.cd))
        {
            case RAD:
                ((ImageView) v.findViewById(R.id.icoAct)).setImageResource(R.drawable.administrativas_rutas);
                v.findViewById(R.id.act).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        setActividad("ADM");
                    }
                });
                break;
            case RPR:
                ((ImageView) v.findViewById(R.id.icoAct)).setImageResource(R.drawable.promocionales_rutas);
                v.findViewById(R.id.act).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        setActividad("PRO");
                    }
                });
                break;
            case RED:
                ((ImageView) v.findViewById(R.id.icoAct)).setImageResource(R.drawable.educativas_rutas);
                v.findViewById(R.id.act).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        setActividad("EDU");
                    }
                });
                break;
            case RSL:
                ((ImageView) v.findViewById(R.id.icoAct)).setImageResource(R.drawable.nuevocliente);
                v.findViewById(R.id.act).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        setActividad("RCP");
                    }
                });
                break;
        }
    }

    private void clickSeleccion()
    {
        // The submenu and categories may have been hidden by clickMiRuta, so they are shown again
        // here.
        subM.getView().setVisibility(View.VISIBLE);
        Rcate.setVisibility(View.VISIBLE);
        setClientes();
        txtSearch.setVisibility(View.VISIBLE);
        // The query text is cleared without submitting, and the lookup below runs with an empty
        // query.
        txtSearch.setQuery("",false);
        if(type==1)
        {
            dataSet=new CarteraAll().createList("limit 1", R.id.rcvRuta, R.layout.row_near, new DB.RCAdapter.ListenerH() {
                @Override
                public void onCreate(Object e, View view,int position) {
                    CarteraAll c=(CarteraAll)e;
                    viewCredito(c,view,false);
                    // Binds distance, recommendation color, the add-on-click action and the map
                    // button.
                    actualizarFilaNearCredito(c,view,position);
                }
            });
        }
        else if(type==2)
        {
            dataSet=new GruposAdesco().createList("limit 1", R.id.rcvRuta, R.layout.row_near, new DB.RCAdapter.ListenerH() {
                @Override
                public void onCreate(Object e, View view,int position) {
                    GruposAdesco g=(GruposAdesco) e;
                    viewGrupo(g,view,false);
                    actualizarFilaNearGrupo(g,view,position);
                }
            });
        }

        dataSet.clear();
        // The candidate list is not swipeable.
        removeSwipe();

        lookForClickSelection("");
    }

    private void lookForClickSelection(String s)
    {
        if (searching) {
            return;
        }
        searching=true;
        // Called before the lookup so the save button takes its searching color while the lookup
        // runs.
        checkBtnSave();
        search=!s.equals("");
        textSearch=s;
        if(type==1)
        {
            new CarteraAll().async(new DB.AT.Listener() {
                @Override
                public void onStart() {
                    dataSet.getReciclerView().stopScroll();
                    RViewConfApp RV=new RViewConfApp().getConfRView();
                    // Raw candidates for the query and category, read around la/lo.
                    ca=new CarteraAll().getCarteraDis(s,cate,RV.rutaI,la,lo,RV.rutaGestionadaI,0);


                    // The lists are reused when present and recreated only when null.
                    if(cc!=null)
                    {
                        cc.clear();
                    }
                    else
                    {
                        cc=new ArrayList<>();
                    }

                    if(cp!=null)
                    {
                        cp.clear();

                    }
                    else
                    {
                        cp=new ArrayList<>();
                    }

                    // Priority candidates are gathered only while budget remains and a reference
                    // exists. They come from an unfiltered query in category 1. Each usable
                    // address of a client yields its own clone with its own distance and casa
                    // flag, kept when the distance is non-negative and the entry has prioridad
                    // above 0 or prioridadAgencia 1.
                    if(NR>0&&checkLastPos())
                    {
                        List<CarteraAll> all=new CarteraAll().getCarteraDis("", new Categoria().getCategoria(1),RV.rutaI,la,lo,RV.rutaGestionadaI,0);
                        for (CarteraAll c : all) {
                            if (c.isCasa())
                            {
                                c.setDis(Home.getInstance.distance(c.latitud, c.longitud, la, lo));
                                c.setCasa(1);
                                if(NR>0&&c.getDis()!=null&&c.getDis()>=0&&(c.prioridad>0||c.prioridadAgencia==1))
                                {
                                    cp.add((CarteraAll)c.clone());
                                }
                            }
                            if (c.isOficina()) {
                                c.setDis(Home.getInstance.distance(c.latitudNegocio, c.longitudNegocio, la, lo));
                                c.setCasa(0);
                                if(NR>0&&c.getDis()!=null&&c.getDis()>=0&&(c.prioridad>0||c.prioridadAgencia==1))
                                {
                                    cp.add((CarteraAll)c.clone());
                                }
                            }
                        }
                    }

                    // Candidates already in the route are filtered out: entries with rec 0 remove
                    // their matching candidate, and entries with rec 1 only mark it with rec so
                    // the row can be colored.
                    for(int i=0;i<ru.size();i++)
                    {

                        Ruta r=ru.get(i);
                        if (r.isNotActividad()) {
                            if (r.c != null) {

                                boolean isCre=r.isCredito();
                                boolean isCam=r.isCampania();
                                boolean isPro=r.isProspecto();
                                boolean isSol=r.isSolicitud();

                                // The route entry's kind picks the id to compare, checked in the
                                // order credit, campaign, prospect, solicitud. For example, a
                                // credit entry with idCredito 12 matches only the candidate whose
                                // idCredito is 12; an entry of none of these kinds is compared by
                                // r.c.idCliente.
                                int tipo=0;

                                if(isCre)
                                {
                                    tipo=1;
                                }
                                else if(isCam)
                                {
                                    tipo=2;
                                }
                                else if(isPro)
                                {
                                    tipo=3;
                                }
                                else if (isSol)
                                {
                                    tipo=4;
                                }

                                for (CarteraAll c : ca) {
                                    // In Java, && binds tighter than ||, so each kind's test pairs
                                    // with its own id comparison.
                                    if (tipo==1&&r.idCredito==c.idCredito||tipo==2&&r.idClienteCampania==c.idClienteCampania||tipo==3&&r.idProspecto==c.idProspecto||tipo==4&&r.idSolicitud==c.idSolicitud||(tipo==0&&r.c.idCliente==c.idCliente)) {
                                        if (r.rec == 1) {
                                            c.setRec(r.rec);
                                        }
                                        else
                                        {
                                            // The loop breaks right after remove, so iteration
                                            // never continues over the changed list. As a result,
                                            // only the first match is removed per route entry.
                                            ca.remove(c);
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    }

                    // Each candidate is expanded into one clone per address, house (casa 1) and
                    // office (casa 0). A candidate with neither address still gets one row with a
                    // null distance. For example, a client with both addresses appears twice, each
                    // with its own distance.
                    for (CarteraAll c : ca) {
                        if (c.isCasa())
                        {
                            // Without a reference, checkLastPos is false and the distance stays
                            // null.
                            c.setDis(checkLastPos()?Home.getInstance.distance(c.latitud, c.longitud, la, lo):null);
                            c.setCasa(1);
                            cc.add((CarteraAll)c.clone());
                        }

                        if (c.isOficina()) {
                            c.setDis(checkLastPos()?Home.getInstance.distance(c.latitudNegocio, c.longitudNegocio, la, lo):null);
                            c.setCasa(0);
                            cc.add((CarteraAll)c.clone());
                        }

                        if (!c.isCasa()&&!c.isOficina()) {

                            c.setDis(null);
                            c.setCasa(0);
                            cc.add((CarteraAll)c.clone());
                        }
                    }

                    // Ordering is delegated to Home.compareDis.
                    Collections.sort(cc, new Comparator<CarteraAll>() {
                        @Override
                        public int compare(CarteraAll o1, CarteraAll o2) {
                            return Home.getInstance.compareDis(o1, o2);
                        }
                    });

                    dataSet.setList(cc);
                }

                @Override
                public void onProgress() {
                    txtMessage.setText(R.string.buscando);
                    txtMessage.setVisibility(View.VISIBLE);
                }

                @Override
                public void onLoad() {
                    // After onDetach the result is dropped and searching is left set, since the
                    // views belong to a detached fragment.
                    if(!here)
                    {
                        return;
                    }

                    txtMessage.setText(defaultMessage);
                    txtMessage.setVisibility(dataSet.isEmpty()?View.VISIBLE:View.GONE);
                    dataSet.update();
                    searching=false;
                    // Restores the save button's color for the current route size now that
                    // searching is false.
                    checkBtnSave();
                    if(reloadPending){
                        reloadPending=false;
                        dataSet.clear();
                        lookForClickSelection("");
                    }
                }
            });
        }
        else if(type==2)
        {
            new GruposAdesco().async(new DB.AT.Listener() {
                @Override
                public void onStart() {
                    dataSet.getReciclerView().stopScroll();
                    RViewConfApp RV=new RViewConfApp().getConfRView();
                    // Group candidates are read for the query and category around la/lo.
                    cg=new GruposAdesco().getGruposAdescoDis(s, cate, RV.rutaG, la, lo, RV.rutaGestionadaG);
                    // gp is cleared on every group lookup; only the type-1 lists get the null
                    // check above.
                    gp.clear();

                    // Group priority candidates come from category 31. Each group has one
                    // position, so no clones are made; the same objects are added to gp.
                    if(NR>0&&checkLastPos())
                    {
                        List<GruposAdesco> all=new GruposAdesco().getGruposAdescoDis("", new Categoria().getCategoria(31),RV.rutaG,la,lo,RV.rutaGestionadaG);
                        for (GruposAdesco c : all) {
                            if (c.isPos())
                            {
                                c.setDis(Home.getInstance.distance(c.latitud, c.longitud, la, lo));
                                if(NR>0&&c.getDis()!=null&&c.getDis()>=0&&c.totalPrioridad>0)
                                {
                                    gp.add(c);
                                }
                            }
                        }
                    }

                    for(int i=0;i<ru.size();i++)
                    {

                        Ruta r=ru.get(i);
                        // Group route entries are matched on idGrupoAdesco alone, with the same
                        // rec rule as type 1.
                        if (r.isNotActividad()) {
                            if (r.g != null) {
                                for (GruposAdesco c : cg) {
                                    if (r.idGrupoAdesco==c.idGrupoAdesco) {
                                        if (r.rec == 1) {
                                            c.setRec(r.rec);
                                        }
                                        else
                                        {
                                            cg.remove(c);
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    }

                    // Only groups with a position and a reference get a distance; the rest get
                    // null.
                    for (GruposAdesco c : cg) {
                        if (c.isPos())
                        {
                            c.setDis(checkLastPos()?Home.getInstance.distance(c.latitud, c.longitud, la, lo):null);
                        }
                        else {
                            c.setDis(null);
                        }
                    }

                    // Ascending by distance, with nulls after every known distance. For example,
                    // distances 2.5, null and 1.0 sort to 1.0, 2.5, null.
                    Collections.sort(cg, new Comparator<GruposAdesco>() {
                        @Override
                        public int compare(GruposAdesco o1, GruposAdesco o2) {
                            if (o1.getDis()!=null&&o2.getDis()!=null&&o1.getDis() > o2.getDis()) {
                                return 1;
                            }
                            if (o1.getDis()!=null&&o2.getDis()!=null&&o1.getDis() < o2.getDis()) {
                                return -1;
                            }

                            if (o1.getDis()!=null&&o2.getDis()==null) {
                                return -1;
                            }
                            if (o1.getDis()==null&&o2.getDis()!=null) {
                                return 1;
                            }

                            return 0;
                        }
                    });


                    dataSet.setList(cg);
                }

                @Override
                public void onProgress() {
                    txtMessage.setText(R.string.buscando);
                    txtMessage.setVisibility(View.VISIBLE);
                }

                @Override
                public void onLoad() {
                    if(!here)
                    {
                        return;
                    }

                    txtMessage.setText(defaultMessage);
                    txtMessage.setVisibility(dataSet.isEmpty()?View.VISIBLE:View.GONE);
                    dataSet.update();
                    searching=false;
                    checkBtnSave();
                    if(reloadPending){
                        reloadPending=false;
                        dataSet.clear();
                        lookForClickSelection("");
                    }
                }
            });
        }
    }

    private void clickMiRuta()
    {
        // The route view hides search, categories and submenu, so only row deletion is possible
        // there.
        Rcate.setVisibility(View.GONE);
        txtSearch.setVisibility(View.GONE);
        subM.getView().setVisibility(View.GONE);
        ViewManager v=new ViewManager(getContext(),R.id.rcvRuta);
        v.removeAllViews();
        // Rows of ru are bound by actualizarFilaRuta; their map buttons are hidden.
        dataSet=r.createList("limit 1", R.id.rcvRuta, R.layout.row_near, new DB.RCAdapter.ListenerH() {
            @Override
            public void onCreate(Object e, View view,int position) {
                Ruta r=(Ruta)e;
                view.findViewById(R.id.delete).setVisibility(View.VISIBLE);
                actualizarFilaRuta(r,view,position);
                view.findViewById(R.id.btnMapa).setVisibility(View.GONE);
            }
        });

        dataSet.clear();

        removeSwipe();

        r.async(new DB.AT.Listener() {
            @Override
            public void onStart() {
                dataSet.getReciclerView().stopScroll();

                // The adapter is given ru itself rather than a query result.
                dataSet.setList(ru);
            }

            @Override
            public void onProgress() {
                txtMessage.setText(R.string.buscando);
                txtMessage.setVisibility(View.VISIBLE);
            }

            @Override
            public void onLoad() {
                txtMessage.setText(defaultMessage);
                txtMessage.setVisibility(dataSet.isEmpty()?View.VISIBLE:View.GONE);
                dataSet.update();
            }
        });
    }

    private void createCate()
    {
        // Icons are rebuilt only when type changed since the last build. When type is unchanged, a
        // new cate is not highlighted here.
        if(type==typeC)
        {
            return;
        }
        typeC=type;
        vmC.removeAllViews();
        cates.clear();
        for(final Categoria c: new Categoria().getCategorias(type))
        {
            View v=vmC.addView(R.layout.item_cate);
            ((ImageView)v.findViewById(R.id.icoCate)).setImageResource(c.getID_Drawable());
            // The icon whose id equals the current cate is highlighted as it is created.
            if(c.id==cate.id)
            {
                markCate(v);
            }
            cates.add((ImageView)v.findViewById(R.id.fColor1));
            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Picking a category repeats the last query text in whichever stage is active;
                    // on the calendar (etapa 0) it only clears the list.
                    cate=c;
                    clearMarkCate();
                    markCate(view);
                    dataSet.clear();
                    if(etapa==1)
                    {
                        lookForFirstSelection(textSearch);
                    }
                    else if(etapa==2)
                    {
                        lookForClickSelection(textSearch);
                    }
                }
            });
        }
    }

    private void clearMarkCate()
    {
        for(ImageView i:cates)
        {
            // Every icon overlay is reset to grey before markCate highlights the chosen one.
            i.setColorFilter(getResources().getColor(R.color.grey_250));
        }
    }

    private void markCate(View v)
    {
        ((ImageView)v.findViewById(R.id.fColor1)).setColorFilter(getResources().getColor(R.color.prioridad));
    }

    private void goToFirst(int type)
    {
        // Type switches are ignored while a lookup is running, so type never changes under a
        // running lookup.
        if(searching)
        {
            return;
        }

        this.type=type;
        showColorcate();
        clickFirstSelection();

    }

    private void goToClickSelection(Integer type,boolean b)
    {
        if(searching)
        {
            return;
        }

        if(type!=null)
        {
            this.type=type;
        }

        // b true selects the candidate tab and false the route tab.
        showTypeList(b);
        showColorcate();
        if(b)
        {
            // lastPosC is recomputed so the reference coordinates follow the current end of the
            // route.
            findLastPosC();
            saveLaLo(ru.get(lastPosC));
            clickSeleccion();
        }
        else
        {
            clickMiRuta();
        }
    }

    //F Rows

    private void actualizarFilaRuta(Ruta r,View row,int position)
    {
        // Client and group entries reuse the candidate binders. Activity entries are read by
        // idActividad and shown with the activity label.
        if(r.isNotActividad())
        {
            if(r.c!=null)
            {
                viewCredito(r.c,row,false);
            }
            else if(r.g!=null)
            {
                viewGrupo(r.g,row,false);
            }
        }
        else
        {
            Actividades a=new Actividades().getActividad(r.idActividad);
            ((TextView) row.findViewById(R.id.idNombre)).setText(a.actividad);
            ((TextView) row.findViewById(R.id.idDirec)).setText("");
            ((TextView) row.findViewById(R.id.idRef)).setText(R.string.actividad);
            Home.getInstance.createICoState_A(row.findViewById(R.id.infoPrevia),Historial.getType(a.codigo));
        }
        // Recommended entries (rec 1) get the rec background; all other entries get fondoRuta.
        Home.getInstance.markGestionado(row,false,r.rec==1?R.color.rec:R.color.fondoRuta);

        // Only entries the user picked can be deleted; recommended entries keep no delete handler,
        // and recycled rows lose theirs.
        if(r.rec!=1)
        {
            row.findViewById(R.id.delete).setVisibility(View.VISIBLE);
            row.findViewById(R.id.delete).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Home.getInstance.showDialog("Esta seguro que desea borrar el elemento de la ruta?", new Home.ListenerDialog() {
                        @Override
                        public void yes() {
                            // The entry is found by the position captured at bind time, in the
                            // adapter current at confirmation.
                            ru.remove(dataSet.getItem(position));

                            // Deleting the last entry sends the user back to stage 1, which resets
                            // NR and the reference to GPS.
                            if (ru.size() == 0) {
                                subM.getView().setVisibility(View.VISIBLE);
                                firstSelection();
                            }
                            else {
                                dataSet.update();
                            }
                        }

                        @Override
                        public void no() {

                        }
                    });
                }
            });
            Home.getInstance.vs.add(row.findViewById(R.id.delete));
        }
        else
        {
            row.findViewById(R.id.delete).setVisibility(View.GONE);
            row.findViewById(R.id.delete).setOnClickListener(null);
        }
    }

    /**
     * Fills name, reference and address, highlighting matches of textSearch in green while a
     * search is active. propiedades adds the extra options menu; only the calendar list passes
     * true.
     */
    private void viewCredito(final CarteraAll c,View row,boolean propiedades)
    {
        if(search)
        {
            ((TextView) row.findViewById(R.id.idNombre)).setText(General.getColorText(Color.parseColor("#5fba7d"), General.standardTextName(c.getNombre()), textSearch));
            ((TextView) row.findViewById(R.id.idRef)).setText(General.getColorText(Color.parseColor("#5fba7d"), c.getRef(), textSearch));
            ((TextView) row.findViewById(R.id.idDirec)).setText(General.getColorText(Color.parseColor("#5fba7d"), c.getDir(), textSearch));
        }
        else
        {
            ((TextView) row.findViewById(R.id.idNombre)).setText(General.standardTextName(c.getNombre()));
            ((TextView) row.findViewById(R.id.idRef)).setText(c.getRef());
            ((TextView) row.findViewById(R.id.idDirec)).setText(c.getDir());
        }

        Home.getInstance.lastG(c,row);
        Home.getInstance.VisitaReprogramada(c,row);
        // The agendado marker receives posR so it can depend on the day shown.
        Home.getInstance.agendado(c.agendado,posR,row);
        Home.getInstance.createICoState_I(row.findViewById(R.id.infoPrevia),c);

        if(propiedades)
        {
            Home.getInstance.createMore(c, row.findViewById(R.id.menuE), -1);
        }


    }
    // G Adesco
    private void viewGrupo(final GruposAdesco g,View row,boolean propiedades)
    {
        // Group rows show their code and name, highlighted the same way when searching. The
        // address line shows how many clients belong to the group.
        if(search)
        {
            ((TextView) row.findViewById(R.id.idRef)).setText(General.getColorText(Color.parseColor("#5fba7d"), g.codigoGrupo, textSearch));
            ((TextView) row.findViewById(R.id.idNombre)).setText(General.getColorText(Color.parseColor("#5fba7d"), General.standardTextName(g.nombre), textSearch));
        }
        else
        {
            ((TextView) row.findViewById(R.id.idRef)).setText(g.codigoGrupo);
            ((TextView) row.findViewById(R.id.idNombre)).setText(General.standardTextName(g.nombre));
        }

        ((TextView) row.findViewById(R.id.idDirec)).setText(getString(R.string.concat16,new CarteraClientes().countByGru(g.idGrupoAdesco)));

        Home.getInstance.agendado(g.agendado,posR,row);

        Home.getInstance.createICoState_G(row.findViewById(R.id.infoPrevia),g);
        if(propiedades)
        {
            // Unlike the client version, the group options menu also receives dataSet.
            Home.getInstance.createMore(g, row.findViewById(R.id.menuE), -1, dataSet);
        }
    }

    private void onClickCredito(View row,final int position)
    {
        row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The item is re-read at click time from the current adapter, not taken from the
                // bound object.
                CarteraAll c=(CarteraAll)dataSet.getItem(position);
                // An entry with both addresses asks which one to use: Casa gives casa 1 and
                // Oficina gives 0. With only an office it uses 0; in every other case, including
                // no address, it uses 1.
                if(c.isCasa()&&c.isOficina())
                {
                    Home.getInstance.showDialog("Direcci\u00f3n", "Cual Direcci\u00f3n desea Utilizar?", "Casa", "Oficina", new Home.ListenerDialog() {
                        @Override
                        public void yes() {
                            setFirstRuta((CarteraAll) dataSet.getItem(position), 1);
                        }

                        @Override
                        public void no() {
                            setFirstRuta((CarteraAll) dataSet.getItem(position), 0);
                        }
                    });
                }
                else if(c.isOficina())
                {
                    setFirstRuta(c, 0);
                }
                else
                {
                    setFirstRuta(c, 1);
                }
            }
        });

        Home.getInstance.vs.add(row);
    }

    private void onClickGrupo(View row,final int position)
    {
        row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                GruposAdesco g=(GruposAdesco) dataSet.getItem(position);
                setFirstRuta(g);
            }
        });

        Home.getInstance.vs.add(row);
    }

    private void actualizarFilaNearCredito(final CarteraAll c,View row,final int position)
    {
        // Shows the distance and the icon of the address this clone represents.
        confDistance(c,row);
        Home.getInstance.markGestionado(row,false,c.getRec()==1?R.color.rec:R.color.grey_50);
        row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                CarteraAll c=(CarteraAll)dataSet.getItem(position);

                // Recommendations are evaluated before c is added, against ru.get(lastPosC) as it
                // stands.
                checkPrioridad(c);
                // lastPosC is recomputed before c is appended, so it indexes the last non-activity
                // entry before c, which may be one just recommended. la/lo then move to c's chosen
                // address.
                findLastPosC();
                ru.add(NewRuta(c,0,0,0));
                saveLaLo(c);
                clickSeleccion();
            }
        });

        Home.getInstance.vs.add(row);

        // The map is offered only for entries with a position and a known distance. Otherwise an
        // empty listener replaces any listener left on the recycled row.
        if(c.isPos()&&c.getDis()!=null)
        {
            row.findViewById(R.id.btnMapa).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Home.getInstance.showMapDir(ru.get(lastPosC),(CarteraAll) dataSet.getItem(position));
                }
            });

            Home.getInstance.vs.add(row.findViewById(R.id.btnMapa));
        }
        else
        {
            row.findViewById(R.id.btnMapa).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                }
            });

            Home.getInstance.vs.add(row.findViewById(R.id.btnMapa));
        }
    }
    //G
    private void actualizarFilaNearGrupo(final GruposAdesco g,View row,final int position)
    {
        // Same flow as the client row, except the new reference is the group's own latitude and
        // longitude.
        confDistance(g,row);
        Home.getInstance.markGestionado(row,false,g.getRec()==1?R.color.rec:R.color.grey_50);
        row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                GruposAdesco g=(GruposAdesco)dataSet.getItem(position);

                checkPrioridad(g);
                findLastPosC();
                ru.add(NewRuta(g,0,0,0));
                la=g.latitud;
                lo=g.longitud;
                clickSeleccion();
            }
        });

        Home.getInstance.vs.add(row);

        if(g.isPos()&&g.getDis()!=null)
        {
            row.findViewById(R.id.btnMapa).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Home.getInstance.showMapDir(ru.get(lastPosC),(GruposAdesco)dataSet.getItem(position));
                }
            });

            Home.getInstance.vs.add(row.findViewById(R.id.btnMapa));
        }
        else
        {
            row.findViewById(R.id.btnMapa).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                }
            });

            Home.getInstance.vs.add(row.findViewById(R.id.btnMapa));
        }
    }
    //row swipe
    private void actualizarFilaRutaAll(RutaAll r,View row,int position)
    {
        // Rows are recycled, so the last-visit and rescheduled markers are reset before any
        // rebinding.
        Home.getInstance.lastG(null,row);
        Home.getInstance.VisitaReprogramada(null,row);
        if(r.isNotActividad()&& (r.c!=null || r.g!=null))
        {
            if(r.c!=null)
            {
                backgroundColorFilaRuta(row,r);
                viewCredito(r.c,row,true);
            }
            else if(r.g!=null)
            {
                backgroundColorFilaRuta(row,r);
                viewGrupo(r.g,row,true);
            }

            // A row swiped earlier gets its main layer back in place with its normal click before
            // the current row is considered.
            if(itemSwipe!=null)
            {
                View VP = itemSwipe.findViewById(R.id.rwMain);
                VP.setVisibility(View.VISIBLE);
                VP.setX(0);
                addOnClick(VP, posSwipe);
                itemSwipe = null;
            }

            View VB=row.findViewById(R.id.rwMain);

            // The row is opened when its tag equals itemPosition, the position just swiped.
            // Entries whose client is a prospect (prospecto 1) are never opened; they rebind as
            // normal rows.
            if((Integer) row.getTag()==itemPosition&& (r.c == null || r.c.prospecto!=1)) {
                VB.setVisibility(View.INVISIBLE);
                itemSwipe = row;
                posSwipe = position;
                // itemPosition is cleared so the swipe opens only this one row.
                itemPosition = -1;
                addOnclickSwipe((ViewGroup) row.findViewById(R.id.rwSwipe), r, position);
            }else {
                VB.setVisibility(View.VISIBLE);
                VB.setX(0);
                addOnClick(VB,position);
            }
        }
        else if(r.isActividad())
        {
            View VB=row.findViewById(R.id.rwMain);
            VB.setVisibility(View.VISIBLE);
            VB.setX(0);

            ((TextView) row.findViewById(R.id.idNombre)).setText(r.a.actividad);
            ((TextView) row.findViewById(R.id.idDirec)).setText("");
            ((TextView) row.findViewById(R.id.idRef)).setText(R.string.actividad);
            // The activity code picks both the state icon and the fragment that confClick opens.
            Historial.types type=Historial.getType(r.a.codigo);
            Home.getInstance.createICoState_A(row.findViewById(R.id.infoPrevia),type);
            confClick(type,VB);
            row.findViewById(R.id.menuE).setVisibility(View.GONE);
            backgroundColorFilaRuta(row,r);
        }
        else
        {
            // Entries that are neither client, group nor activity show a finished placeholder with
            // an empty click handler.
            View VB=row.findViewById(R.id.rwMain);
            VB.setVisibility(View.VISIBLE);
            VB.setX(0);
            ((TextView) row.findViewById(R.id.idNombre)).setText(R.string.finalizado);
            ((TextView) row.findViewById(R.id.idDirec)).setText("--");
            ((TextView) row.findViewById(R.id.idRef)).setText(R.string.finalizado);
            Home.getInstance.createICoState_A(row.findViewById(R.id.infoPrevia),null);
            VB.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                }
            });
            row.findViewById(R.id.menuE).setVisibility(View.GONE);

            Home.getInstance.markGestionado(row,false,r.rec==1?R.color.rec:R.color.fondoRuta);
        }

        ((TextView) row.findViewById(R.id.idNombre)).setTextColor(getResources().getColor(posR==-1&&!r.isGestionado()?R.color.rojo:R.color.fondo));
    }

    /**
     * rec 1 always gives the rec color. Otherwise fondoRuta is used for today with a created route
     * and for yesterday, and grey_50 for the rest. For example, posR 3 with rec 0 gives grey_50
     * with the r.isGestionado() flag.
     */
    private void backgroundColorFilaRuta(View row,RutaAll r)
    {

        if(r.c!=null)
        {
            if(posR==0&&rutaCreada)
            {
                // On today's view the client or group object itself goes to markGestionado; other
                // days pass r.isGestionado().
                Home.getInstance.markGestionado(row, r.c, r.rec == 1 ? R.color.rec : R.color.fondoRuta);
            }
            else
            {
               if(posR==0)
                {
                    Home.getInstance.markGestionado(row, r.c, r.rec == 1 ? R.color.rec : R.color.grey_50);
                }
                else if(posR==-1)
                {
                    Home.getInstance.markGestionado(row, r.isGestionado(), r.rec == 1 ? R.color.rec : R.color.fondoRuta);

                }
                else
                {
                    Home.getInstance.markGestionado(row, r.isGestionado(), r.rec == 1 ? R.color.rec : R.color.grey_50);
                }
            }
        }
        else if(r.g!=null)
        {
            if(posR==0&&rutaCreada)
            {
                Home.getInstance.markGestionado(row, r.g, r.rec == 1 ? R.color.rec : R.color.fondoRuta);
            }
            else
            {
                if(posR==0)
                {
                    Home.getInstance.markGestionado(row, r.g, r.rec == 1 ? R.color.rec : R.color.grey_50);
                }
                else if(posR==-1)
                {
                    Home.getInstance.markGestionado(row, r.isGestionado(), r.rec == 1 ? R.color.rec : R.color.fondoRuta);
                }
                else
                {
                    Home.getInstance.markGestionado(row, r.isGestionado(), r.rec == 1 ? R.color.rec : R.color.grey_50);
                }
            }
        }
        else if(posR==0&&rutaCreada||posR==-1)
        {
            Home.getInstance.markGestionado(row,r.isGestionado(),r.rec==1?R.color.rec:R.color.fondoRuta);
        }
        else
        {
            Home.getInstance.markGestionado(row,r.isGestionado(),r.rec==1?R.color.rec:R.color.grey_50);
        }
    }

    /**
     * Left swipes only, with no drag reordering.
     */
    private void initSwipe(RecyclerView reciclerView)
    {
        ItemTouchHelper.SimpleCallback simpleCallback=new ItemTouchHelper.SimpleCallback(
                0, ItemTouchHelper.LEFT){
            @Override
            public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
                return false;
            }

            @Override
            public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
                // The position is recorded and the row rebound; actualizarFilaRutaAll then reveals
                // the swipe options.
                itemPosition = viewHolder.getAdapterPosition();
                dataSet.notifyItemChanged(itemPosition);
            }

            @Override
            public void onChildDraw(Canvas c, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {
                View itemView = viewHolder.itemView;
               // Only the rwMain layer follows the finger, and super is not called, so the whole
               // item is not translated.
               itemView.findViewById(R.id.rwMain).setX(dX);
            }
        };

        itemTouchHelper = new ItemTouchHelper(simpleCallback);
        itemTouchHelper.attachToRecyclerView(reciclerView);
    }

    private void removeSwipe()
    {
        // Requires itemTouchHelper to exist; it is created in ConfRutaDia, which confCalendar runs
        // before any selection stage.
        itemTouchHelper.attachToRecyclerView(null);
    }

    private void addOnClick(View parent,final int pos)
    {
        parent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The target fragment gets its data through a static field set just before
                // navigation.
                RutaAll r=(RutaAll) dataSet.getItem(pos);
                if(r.c!=null)
                {
                    if(r.c.prospecto==1)
                    {
                        Prospectos.p=new Prospecto().getP(r.c.idProspecto,1);
                        Home.getInstance.goToFragement(new Prospectos());
                    }
                    else {
                        // Portfolio entries with alDia 1 do nothing on tap.
                        if (r.c.alDia == 1) {
                            return;
                        }
                        Gestion.c = r.c;
                        Home.getInstance.goToFragement(new Gestion());
                    }
                }
                else if(r.g!=null)
                {
                    GestionGrupal.g=r.g;
                    Home.getInstance.goToFragement(new GestionGrupal());
                }
            }
        });

        Home.getInstance.vs.add(parent);
    }

    /**
     * The swipe options are built by Home from the client or group object together with the
     * adapter.
     */
    private void addOnclickSwipe(ViewGroup parent,RutaAll r,final int pos)
    {
        if(r.c!=null)
        {
            Home.getInstance.onSwipe_I(parent,r.c,dataSet);
            Home.getInstance.confOption(r.c, parent);
        }
        else if(r.g!=null)
        {
            Home.getInstance.onSwipe_G(parent, r.g, dataSet);
            Home.getInstance.confOption(r.g, parent);
        }


    }

    private void confDistance(CarteraAll c,View row)
    {
        ((ImageView)row.findViewById(R.id.icoUbic)).setImageResource(c.getCasa()==1?R.drawable.gps_casa:R.drawable.gps_negocio);
        ((TextView)row.findViewById(R.id.lbDistancia)).setText(c.getDis()!=null?String.valueOf(c.getDis()):"-");
    }

    private void confDistance(GruposAdesco g,View row)
    {
        ((ImageView)row.findViewById(R.id.icoUbic)).setImageResource(R.drawable.gps_negocio);
        ((TextView)row.findViewById(R.id.lbDistancia)).setText(g.getDis()!=null?String.valueOf(g.getDis()):"-");
    }
    //F Acts
    private void confClick(Historial.types type,View view)
    {
        // Each activity type opens its own screen. Other types get an empty listener, so a
        // recycled row keeps no old action.
        switch (type)
        {
            case RCP:
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Home.getInstance.goToFragement(new NuevoCliente());
                    }
                });
                break;
            case ADM:
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Home.getInstance.goToFragement(new ActividadesAdministrativas());
                    }
                });
                break;
            case PRO:
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Home.getInstance.goToFragement(new ActividadesPromocionales());
                    }
                });
                break;
            case EDU:
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        Home.getInstance.goToFragement(new ActividadEducativa());
                    }
                });
                break;
            default:
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                    }
                });
                break;
        }
    }

    private void saveLaLo(CarteraAll c)
    {
        // The reference follows the address the candidate represents: casa 1 uses the house
        // coordinates, anything else uses the business ones.
        la=c.getCasa()==1?c.latitud:c.latitudNegocio;
        lo=c.getCasa()==1?c.longitud:c.longitudNegocio;
    }

    private void saveLaLo(Ruta r)
    {
        // Activities leave both coordinates empty, which makes checkLastPos false and skips
        // distances and recommendations.
        if(r.c!=null)
        {
            la=r.c.getCasa()==1?r.c.latitud:r.c.latitudNegocio;
            lo=r.c.getCasa()==1?r.c.longitud:r.c.longitudNegocio;
        }
        else if(r.g!=null)
        {
            la=r.g.latitud;
            lo=r.g.longitud;

        }
        else
        {
            la="";
            lo="";
        }
    }

    private boolean checkLastPos()
    {
        // Both coordinates must be non-null and non-empty for distance work to happen.
        return la!=null&&lo!=null&&!la.equals("")&&!lo.equals("");
    }

    private void setFirstRuta(CarteraAll c,int casa)
    {
        // casa is set before NewRuta, which copies getCasa into the entry.
        c.setCasa(casa);
        ru.add(NewRuta(c,0,0,0));
        // The chosen entry becomes the reference, then stage 2 starts.
        lastPosC=ru.size()-1;
        confRuta();
    }

    private void setFirstRuta(GruposAdesco g)
    {
        ru.add(NewRuta(g,0,0,0));
        lastPosC=ru.size()-1;
        confRuta();
    }
    //F ruta
    private void setActividad(String cod)
    {
        // The activity is appended with rec 0. In stage 2 only the counter and save button change.
        ru.add(NewRuta(new Actividades().getIdActividad(cod)));
        if(etapa==2)
        {
            setClientes();
            checkBtnSave();
        }
        else
        {
            // From stage 1 the activity becomes the only entry and stage 2 starts with index 0.
            // saveLaLo then sees no client or group, so la/lo are empty and candidates have no
            // distance.
            lastPosC=0;
            confRuta();
        }
        // Closes the activity popup in both stages.
        Home.getInstance.setPopupBottom(0);
    }
    private void setClientes()
    {
        // Shows the route size against the required total, e.g. 7 and 10 for seven of ten.
        textClientes.setText(getString(R.string.concat12,ru.size(),u.totalRuta));
    }

    private void deshacer()
    {
        // Removes the most recent entry; ru must not be empty. A removed recommended entry (rec 1)
        // returns one unit to NR.
        Ruta r=ru.get(ru.size()-1);
        if(r.rec==1)
        {
            NR+=1;
        }
        ru.remove(r);
        if(ru.size()==0)
        {
            // Undoing the last entry restarts stage 1, which resets NR to the configured total.
            firstSelection();
        }
        else
        {
            findLastPosC();
            saveLaLo(ru.get(lastPosC));
            clickSeleccion();
        }
    }

    private void findLastPosC()
    {
        // Defaults to 0 when every entry is an activity. For example, [client, activity, activity]
        // gives 0 and [activity, client, activity] gives 1.
        lastPosC=0;
        for(int i=ru.size()-1;i>=0;i--)
        {
            if(ru.get(i).isNotActividad())
            {
                lastPosC=i;
                break;
            }
        }
    }

    private void showMain()
    {
        // Shows the route area and hides the popup area.
        vm.getView().setVisibility(View.VISIBLE);
        vmP.getView().setVisibility(View.GONE);
    }

    private void showTypeList(boolean b)
    {
        // The active tab takes the prioridad color and the other takes grey_50.
        s.setBackgroundColor(getResources().getColor(b?R.color.prioridad:R.color.grey_50));
        mr.setBackgroundColor(getResources().getColor(b?R.color.grey_50:R.color.prioridad));
    }

    private void showColorcate()
    {
        // Highlights the tab matching type; a type other than 1 or 2 leaves both grey.
        si.setBackgroundColor(getResources().getColor(type==1?R.color.prioridad:R.color.grey_50));
        sg.setBackgroundColor(getResources().getColor(type==2?R.color.prioridad:R.color.grey_50));
    }

    //F New route
    private Ruta NewRuta(CarteraAll c,int rec,int acumulado,int agendado)
    {
        // an entry already in the route for the same client is replaced
        for(Ruta r:ru)
        {
            // Replacing a matched client entry also returns one unit to NR, whatever the replaced
            // entry's rec was.
            if(r.isNotActividad()&&r.c!=null&&r.c.match(c))
            {
                ru.remove(r);
                NR+=1;
                break;
            }
        }

        Ruta r=new Ruta();
        r.c=c;
        // Only one id is stored, in the order prospect, campaign, solicitud, credit. For example,
        // a candidate with idClienteCampania 7 and idCredito 3 stores only idClienteCampania 7.
        if(c.idProspecto>0)
        {
            r.idProspecto=c.idProspecto;
        }
        else if(c.idClienteCampania>0)
        {
            r.idClienteCampania=c.idClienteCampania;
        }
        else if(c.idSolicitud>0)
        {
            r.idSolicitud=c.idSolicitud;
        }
        else if(c.idCredito>0)
        {
            r.idCredito=c.idCredito;
        }
        r.casa=c.getCasa();
        r.rec=rec;
        // Every new entry is dated today, whichever calendar day was selected.
        r.fecha=new Date_Picker.DateTime().getDate();
        r.acumulado=acumulado;
        r.agendado=agendado;

        return r;
    }

    private Ruta NewRuta(GruposAdesco g,int rec,int acumulado,int agendado)
    {
        for(Ruta r:ru)
        {
            // A matched group entry is replaced the same way, but NR is left unchanged.
            if(r.isNotActividad()&&r.g!=null&&r.g.match(g))
            {
                ru.remove(r);
                break;
            }
        }

        Ruta r=new Ruta();
        r.g=g;
        r.idGrupoAdesco=g.idGrupoAdesco;
        r.casa=0;
        r.rec=rec;
        r.fecha=new Date_Picker.DateTime().getDate();
        r.acumulado=acumulado;
        r.agendado=agendado;

        return r;
    }

    private Ruta NewRuta(int idActividad)
    {
        // Activity entries carry only the activity id and today's date; rec is 0, so undoing one
        // never touches NR.
        Ruta r=new Ruta();
        r.idActividad=idActividad;
        r.c=null;
        r.rec=0;
        r.fecha=new Date_Picker.DateTime().getDate();

        return r;
    }

    private void checkPrioridad(CarteraAll c)
    {
        // recomendarPxP caps how many recommendations one pick may add; NR caps the route as a
        // whole.
        int numP = new ConfApp().getConf().recomendarPxP;

        // Candidates are tried in cp order. A candidate qualifies if its stored distance, measured
        // from the reference of the last lookup, is at most 0.75, or if Home.checkInRute accepts
        // it for the previous reference and c. It must also differ from c and not already be in
        // ru. Each addition uses one unit of both caps; for example, numP 2 and NR 5 with three
        // qualifying candidates adds two and leaves NR at 3.
        for (CarteraAll cp : this.cp) {

            if (numP > 0&&NR>0)
            {
                if (cp.getDis() <= 0.75f || (Home.getInstance.checkInRute(ru.get(lastPosC).c, c, cp)))
                {
                    if(cp.diff(c))
                    {
                        if (addPRutaP(cp,0,0))
                        {
                            numP--;
                            NR--;
                        }
                    }
                }
                continue;
            }

            // The loop stops at the first candidate reached after either cap is spent.
            break;
        }
    }

    private void checkPrioridad(GruposAdesco g)
    {
        int numP = new ConfApp().getConf().recomendarPxP;

        // Same rules as the client version, using gp and the reference entry's group.
        for (GruposAdesco cp : this.gp) {

            if (numP > 0&&NR>0)
            {
                if (cp.getDis() <= 0.75f || (Home.getInstance.checkInRute(ru.get(lastPosC).g, g, cp)))
                {
                    if(cp.diff(g))
                    {
                        if (addPRutaP(cp,0,0))
                        {
                            numP--;
                            NR--;
                        }
                    }
                }
                continue;
            }

            break;
        }
    }

    private boolean addPRutaP(CarteraAll c,int acumulado,int agendado)
    {
        // Any client entry already in ru blocks the addition, so scheduled and recommended entries
        // never duplicate. Because of this check, NewRuta finds nothing to replace and does not
        // raise NR.
        for(Ruta r:ru)
        {
            if(r.c!=null&&r.c.match(c))
            {
                return false;
            }
        }

        // Added as recommended (rec 1), which protects it from deletion in actualizarFilaRuta.
        ru.add(NewRuta(c,1,acumulado,agendado));

        return true;
    }

    private boolean addPRutaP(GruposAdesco c,int acumulado,int agendado)
    {
        // The group version checks only group entries for a match.
        for(Ruta r:ru)
        {
            if(r.g!=null&&r.g.match(c))
            {
                return false;
            }
        }

        ru.add(NewRuta(c,1,acumulado,agendado));

        return true;
    }

    private void clearRuta()
    {
        // Deletes every stored Ruta row returned by getAll, one delete per row.
        List<Ruta> rs=r.getAll();
        for (Ruta r : rs) {
            r.delete();
        }
    }

    private void checkBtnSave()
    {
        if(subM==null)
        {
            return;
        }

        // Orange-free rule: while searching the ruta color is used; otherwise verdeO once ru
        // reaches totalRuta and verdeODes before. For example, totalRuta 10 with 7 entries gives
        // verdeODes.
        int color=searching?R.color.ruta:ru.size() >= u.totalRuta ? R.color.verdeO : R.color.verdeODes;

        View view=subM.find(R.id.click5);
        // The button may be missing when the stage-1 submenu is installed, so its absence is
        // tolerated.
        if(view!=null)
        {
            view.setBackgroundColor(getResources().getColor(color));
        }
    }

    private void clear()
    {
        if(ru!=null)
        {
            // Entries drop their client, activity and group references before the list is
            // replaced.
            for(Ruta r:ru)
            {
                r.c=null;
                r.a=null;
                r.g=null;
            }
            ru=new ArrayList<>();
        }

        if(gp!=null)
        {
            gp=new ArrayList<>();
        }

        if(cc!=null)
        {
            cc=new ArrayList<>();
        }

        if(cp!=null)
        {
            cp=new ArrayList<>();
        }

        if(cg!=null)
        {
            cg=new ArrayList<>();
        }

        if(ca!=null)
        {
            ca=new ArrayList<>();
        }

        if(u!=null)
        {
            u=null;
        }

        // Home releases the current adapter last, after all lists are replaced.
        Home.getInstance.ClearDataSet(dataSet);
    }

    @Override
    public void onAttach(Context context) {
        // isValid is fixed here, before super.onAttach, and read later by onViewCreated.
        isValid= Home.getInstance!=null;
        if(isValid)
        {
            Home.getInstance.setSubMenu(0);
            Home.getInstance.setIcoMenu(R.drawable.home2,"Home");
            Home.getInstance.setTittle(R.layout.title_ruta);
            Home.getInstance.setScreenName("Mi Ruta");
        }

        super.onAttach(context);
    }

    @Override
    public void onDetach() {
        // Cleared first so any stage-2 lookup finishing after detach skips its view updates.
        here=false;
        if(Home.getInstance!=null)
            Home.getInstance.setPopupBottom(0);
        BtnCalendar.all=new ArrayList<>();
        Home.fragmentList.add(new MiRuta());
        if(subM!=null)
        {
            // The shared submenu view is made visible again for whichever screen follows.
            subM.getView().setVisibility(View.VISIBLE);
        }

        if(u!=null)
        {
            // Any state other than 2 re-stores ru and sets _ruta to 0. This includes the 1 written
            // by Save, and an empty ru then leaves no stored rows.
            if(u._ruta!=2)
            {
                clearRuta();

                for(Ruta r:ru)
                {
                    r.idRuta=r.getMax();
                    r.insert();
                }

                u._ruta=0;
                u.update();
            }
        }


        // Releases lists and the adapter after ru has been stored.
        clear();

        super.onDetach();
    }

    /**
     * Layout manager for the calendar list that logs an IndexOutOfBoundsException raised during
     * child layout instead of letting it propagate.
     */
    class  WrapContentLinearLayoutManager extends LinearLayoutManager {
        public WrapContentLinearLayoutManager(Context context) {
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

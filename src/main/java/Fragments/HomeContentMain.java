/*
 * Builds the home dashboard from state held on the static Home.getInstance. The dashboard shows
 * user summary text, counter columns and performance indicator bars, with taps that lead to the
 * portfolio, detail popups, a file sync and a pending-activity prompt. onAttach records whether
 * Home.getInstance exists and sets the shared title, icon and screen name. onViewCreated acts only
 * when that check passed: it registers this fragment as Home.getInstance.contentMain, installs the
 * home-button sync handler, and calls startCreatAll only when Home.getInstance.data is not empty.
 * onDetach clears Home.fragmentList and adds a fresh HomeContentMain to it.
 */
package Fragments;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.belmetor.carteradigital.Home;
import com.belmetor.carteradigital.libs.Func_Proyect;
import com.belmetor.carteradigital.libs.InteractiveZone;
import com.belmetor.carteradigital.libs.ViewManager;
import com.belmetor.carteradigital.libs.dataDB.conf.Counter;
import com.belmetor.carteradigital.libs.dataDB.conf.CounterData;
import com.belmetor.carteradigital.libs.dataDB.model.Categoria;
import com.belmetor.carteradigital.libs.dataDB.model.GruposAdesco;
import com.belmetor.carteradigital.libs.dataDB.model.Indicadores;
import com.belmetor.carteradigital.libs.dataDB.sync.RegistroActividades;
import com.belmetor.carteradigital.libs.tool.General;
import com.belmetor.cd_master.R;

import java.util.List;

public class HomeContentMain extends Fragment {
//Declaracion de variables
    private boolean isValid;
    /**
     * The view received in onViewCreated; startCreatAll and the logo listener look up widgets in
     * it, so it must be set before either runs.
     */
    private View defaultView;
    /**
     * Scratch reference that each createIndicador call overwrites, so it holds only the slot being
     * filled.
     */
    private View indicatorBar;
    private Context context;
    /**
     * Countdown of logo taps; the logo listener in startCreatAll shows how it reaches
     * createFileSync.
     */
    private int contF=10;
    /**
     * Scratch reference to the indicator being drawn, overwritten by each createIndicador call.
     */
    private Indicadores currentIndicador;
    public HomeContentMain() {}

    @Override
    public void onCreate(Bundle savedInstanceState) {super.onCreate(savedInstanceState);}

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
        View fragmentView = inflater.inflate(R.layout.fragment_home_content_main, container, false);
        return fragmentView;
    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // isValid comes from onAttach, which runs earlier, so no Home.getInstance member is
        // touched when it was null at attach time.
        if(isValid) {
            defaultView=view;
            Home.getInstance.contentMain=this;
            // inicializamos variables
            context=getContext();
            //tigger para la sincronizar
            Home.getInstance.inSync = false;
            Home.getInstance.onBtnHome = new Home.Listener2() {
                @Override
                public void onAction() {
                    // inSync is set before the dialog opens, so further taps show no second
                    // dialog; within this file it goes back to false only in onViewCreated, so
                    // choosing no leaves it set.
                    if (!Home.getInstance.inSync) {
                        Home.getInstance.inSync = true;
                        Home.getInstance.showDialog("Sincronizar", getString(R.string.sync), new Home.ListenerDialog() {
                            @Override
                            public void yes() {
                                Home.getInstance.sincronizar();
                            }

                            @Override
                            public void no() {
                            }
                        });
                    }
                }
            };
            ///Creamos la pantalla con todo los componetes graficos con os datos obtenidos
            if(!Home.getInstance.data.isEmpty())startCreatAll();
        }
    }
    /**
     * Fills the inflated layout with user data, counters and indicators, then wires the taps. It
     * must run after defaultView and context are set in onViewCreated.
     */
    private void startCreatAll() {
        //En caso de no tener nungun problema se procede a cargar todoslos componentes graficos que se vana mostrar
        ViewManager c=new ViewManager(getContext(),defaultView);
        c.<TextView>find(R.id.nombreC).setText(General.standardTextName(Home.getInstance.u.gestor));
        c.<TextView>find(R.id.tipoUsuario).setText(Home.getInstance.u.grupo);
        c.<TextView>find(R.id.saldoName).setText(Home.getInstance.u.saldoName);
        c.<TextView>find(R.id.carteraH).setText(Home.getInstance.u.saldoCartera);
        c.<TextView>find(R.id.fechaCierre).setText(String.valueOf(Home.getInstance.u.fechaCierre));
        // When groups are supported, the mora and client fields combine group counts from
        // GruposAdesco with the user totals through the concat18 format; otherwise they show the
        // bare user totals.
        if(new Categoria().supportGrupo()) {
            c.<TextView>find(R.id.moraH).setText(getString(R.string.concat18, new GruposAdesco().countMora(), Home.getInstance.u.clientesEnMora));
            c.<TextView>find(R.id.clientesH).setText(getString(R.string.concat18, new GruposAdesco().selectCount(), Home.getInstance.u.totalClientes));
            c.<TextView>find(R.id.HG3).setText(getString(R.string.concat9, Home.getInstance.u.creditoName));
        }else{
            c.<TextView>find(R.id.moraH).setText(String.valueOf(Home.getInstance.u.clientesEnMora));
            c.<TextView>find(R.id.clientesH).setText(String.valueOf(Home.getInstance.u.totalClientes));
            c.<TextView>find(R.id.HG3).setText(Home.getInstance.u.creditoName);
        }
        c.<TextView>find(R.id.idVersion).setText(getString(R.string.concat10,"3.2"));
        // This ViewManager is built from a container id, not from defaultView, unlike the one
        // above.
        confConteo(new ViewManager(context,R.id.contentCount));
        c.find(R.id.tdCartera).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Home.getInstance.irACartera();
            }
        });
        c.find(R.id.tdMora).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Home.getInstance.irACartera(3,32,62);
            }
        });
        // Indicator rows are built in a deferred callback rather than inline; the LinearLayout
        // passed to onEvent is not used.
        InteractiveZone.setTimeout(100, new InteractiveZone.OnCustomEventListener() {
            @Override
            public void onEvent(LinearLayout s) {
                indicadores(new Indicadores().getAll());
            }
        });
        Home.getInstance.setSubMenuHome();
        checkGestionIncompleta();
        Home.confLogo(getContext(), R.id.logo, "logo2");
        // Trace: contF starts at 10 and each tap checks it before decrementing, so taps 1 to 10
        // bring it to 0. The 11th tap calls createFileSync and resets it to 10, then the same
        // tap's decrement leaves 9. Each later trigger therefore takes 10 more taps.
        defaultView.findViewById(R.id.logo).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(contF<=0){
                    Home.getInstance.createFileSync();
                    contF=10;
                }
                contF--;
            }
        });

    }
    ///configuracion de as opciones de conteo
    private void confConteo(ViewManager viewManager) {
        // Old columns are removed first so that calling this again does not duplicate them. Each
        // counter then gets one weighted column.
        List<Counter> counters =  new Counter().getCounters();
        viewManager.removeAllViews();
        for (Counter counter : counters){
            createCounter(viewManager.addView_Weight(R.layout.columm_conteo),counter);
        }
    }
    private void createCounter(View inflate, final Counter c) {
        // The CounterData list is stored on the counter, so the popup opened by its tap reuses it
        // without querying again.
        c.data= new CounterData().getCounterData(c.idCounter);
        TextView tvCount=(TextView) inflate.findViewById(R.id.Count);
        // An empty color string keeps the layout's default text colors; any other value must be a
        // string Color.parseColor accepts, or it throws.
        if(!c.color.equals("")){
            ((TextView) inflate.findViewById(R.id.CountName)).setTextColor(Color.parseColor(c.color));
            tvCount.setTextColor(Color.parseColor(c.color));
        }
        //Calculo de las gestiones totales de ese grupo
        int countGestiones=0;
        // The displayed total is the sum of countRegistroActividades over the counter's data, e.g.
        // entries counting 2, 0 and 5 show 7.
        for (CounterData data: c.data)
            countGestiones+=new Func_Proyect().countRegistroActividades(data);
        tvCount.setText(String.valueOf(countGestiones));
        ((TextView) inflate.findViewById(R.id.CountName)).setText(c.label);
        inflate.findViewById(R.id.ClickCount).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                createpopupGestion(c);
            }
        });

    }
    //Creacion del popup  de conteo mas detallasdo
    private void createpopupGestion(Counter c) {
        ViewManager firstOne= Home.getInstance.setPopup(R.layout.popup_detalle_gestion);
        // A click listener makes the popup root clickable, so taps on it are consumed here and not
        // passed to the views beneath.
        firstOne.getView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {}
        });

        firstOne.findTextView(R.id.titleDetalle).setText(c.labelPopup);
        firstOne.find(R.id.aceptar).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {Home.getInstance.setPopup(0);}
        });
        ViewManager viewManager=new ViewManager(getContext(), R.id.contentDetalle);
        // Each row recounts its CounterData, so the popup's figures are computed afresh when it
        // opens.
        for (CounterData data: c.data)
            createRowGestion(viewManager, data.name,new Func_Proyect().countRegistroActividades(data));
    }
    private void createRowGestion(ViewManager viewManager, String name, int ad) {
        View inflate = viewManager.addView(R.layout.row_detalle);
        ((TextView) inflate.findViewById(R.id.nombreDetalle)).setText(name);
        ((TextView) inflate.findViewById(R.id.valorDetalle)).setText(String.valueOf(ad));
    }
///Comprobacion de la gestiones incompletas
    private void checkGestionIncompleta() {
        final List<RegistroActividades> actividades =  new RegistroActividades().getLLamadaIncompletas();
        // Only the first incomplete activity is offered, however many exist.
        if (actividades.size()>0) {
            Home.getInstance.showDialog("Tiene una gestion pendiente desea terminarla?", new Home.ListenerDialog() {
                @Override
                public void yes() {
                        // The chosen activity is handed over through the static VerInfoCliente.r
                        // before navigating to Gestion.
                        VerInfoCliente.r = actividades.get(0);
                        Home.getInstance.goToFragement(new Gestion());
                }
                @Override
                public void no() {
                }
            });

        }
    }
//Prosesamos los idicadores obteniendo la información oprtuna
    private void indicadores(List<Indicadores> indicadores) {
        try{
            ViewManager viewManager=new ViewManager(context,R.id.contentIndicadores);
            viewManager.removeAllViews();
            // Each layout row holds three slots, so the loop body advances i twice and the loop
            // header once more. With 5 indicators, row 1 takes 0, 1 and 2 and row 2 takes 3 and 4;
            // index 5 is out of range, so createIndicador hides that slot.
            for (int i = 0; i < indicadores.size(); i++) {
                ViewManager firstRow= new ViewManager(context,viewManager.addView(R.layout.indicador_desempeno));
                createIndicador(firstRow,indicadores,i,R.id.ind1,R.id.nameInd1,R.id.Ind1Result,R.id.Ind1Meta,R.id.Ind1Porceltual,R.id.D12,R.id.D13,R.id.P11,R.id.P12);
                i++;
                createIndicador(firstRow,indicadores,i,R.id.ind2,R.id.nameInd2,R.id.Ind2Result,R.id.Ind2Meta,R.id.Ind2Porceltual,R.id.D22,R.id.D23,R.id.P21,R.id.P22);
                i++;
                createIndicador(firstRow,indicadores,i,R.id.ind3,R.id.nameInd3,R.id.Ind3Result,R.id.Ind3Meta,R.id.Ind3Porceltual,R.id.D32,R.id.D33,R.id.P31,R.id.P32);
            }

        }catch (Exception e){
            Home.Log("Error: indicadores");
            if(Home.debug)e.printStackTrace();
        }

    }
//Creacion de la unidad en pantalla com sus datos
    private void createIndicador(ViewManager viewManager, List<Indicadores> indicadores,int i,int gF,int name, int result, int meta,int porcentual,int porcientoMenor,int porcientoMayor,int p1, int p2) {
        indicatorBar=viewManager.find(gF);
        // An index past the list end happens only in the last row when the count is not a multiple
        // of three.
        if(i <indicadores.size()) {
            currentIndicador=indicadores.get(i);
            indicatorBar.setBackgroundColor(Color.parseColor(currentIndicador.color));
            viewManager.<TextView>find(name).setText(currentIndicador.nombre);
            TextView text = viewManager.find(result);
            text.setText(currentIndicador.resultado);
            text.setTextColor(Color.parseColor(currentIndicador.color));
            viewManager.<TextView>find(meta).setText(currentIndicador.meta);
            viewManager.<TextView>find(name).setText(currentIndicador.nombre);
            try{
                // If formatting through the porciento string throws, the fallback shows the raw
                // value followed by "%".
                viewManager.<TextView>find(porcentual).setText(getString(R.string.porciento,Double.toString(currentIndicador.porcentual)));
            }catch(Exception e){
                viewManager.<TextView>find(porcentual).setText(currentIndicador.porcentual+"%");
                Home.Log("Error: createIndicador.porcentaje");
                if(Home.debug)e.printStackTrace();
            }
            // The two weights split the bar: at 75 the filled part gets 75 and the rest gets 25,
            // so the fill covers three quarters. At 120 the rest gets 0, so the fill covers the
            // whole bar.
            viewManager.find(p1).setLayoutParams(new LinearLayout.LayoutParams(0,ViewGroup.LayoutParams.MATCH_PARENT,(float)currentIndicador.porcentual));
            viewManager.find(p2).setLayoutParams(new LinearLayout.LayoutParams(0,ViewGroup.LayoutParams.MATCH_PARENT, currentIndicador.porcentual > 100 ? 0 : (float)(100-currentIndicador.porcentual)));
            // Each marker stays visible only when porcentual reaches its threshold: valorA for
            // porcientoMenor, valorM for porcientoMayor.
            if(currentIndicador.porcentual<currentIndicador.valorA)viewManager.find(porcientoMenor).setVisibility(View.GONE);
            if(currentIndicador.porcentual<currentIndicador.valorM)viewManager.find(porcientoMayor).setVisibility(View.GONE);
        }else{
            // INVISIBLE keeps the empty slot's space, so the filled slots keep their row
            // positions.
            indicatorBar.setVisibility(View.INVISIBLE);
        }
    }


    @Override
    public void onAttach(Context context) {
        // The result gates onViewCreated, which otherwise would dereference Home.getInstance.
        isValid = Home.getInstance != null;
        if(isValid) {
            Home.fragmentList.removeAll();
            Home.getInstance.inHome=true;
            Home.getInstance.setIcoMenu(R.drawable.scync,"Sincronizar");
            Home.getInstance.setTittle(R.layout.title_cartera_digital);
            Home.getInstance.setScreenName("Home");
        }
        super.onAttach(context);
    }
    //Comportamiento despues de salir del fragment
    @Override
    public void onDetach() {
        // Guarded because Home.getInstance may be null here, the same case onAttach checks.
        if(Home.getInstance!=null) {
            Home.getInstance.inHome=false;
            Home.fragmentList.removeAll();
            Home.fragmentList.add(new HomeContentMain());
        }
        super.onDetach();
    }

}

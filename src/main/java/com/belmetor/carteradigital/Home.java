package com.belmetor.carteradigital;

import Fragments.ActividadEducativa;
import Fragments.ActividadesAdministrativas;
import Fragments.ActividadesPromocionales;
import Fragments.CalculadorCuota;
import Fragments.Historial;
import Fragments.HomeContentMain;
import Fragments.NuevoCliente;
import Fragments.NuevoGrupo;
import Fragments.SeguimientoIncidencia;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;

import com.belmetor.carteradigital.libs.AES;
import com.belmetor.carteradigital.libs.DB;
import com.belmetor.carteradigital.libs.Data;
import com.belmetor.carteradigital.libs.GPSUpdate;
import com.belmetor.carteradigital.libs.InteractiveZone;
import com.belmetor.carteradigital.libs.ViewManager;
import com.belmetor.carteradigital.libs.WS;
import com.belmetor.carteradigital.libs.dataDB.cast.LoadingMSG;
import com.belmetor.carteradigital.libs.dataDB.cast.More;
import com.belmetor.carteradigital.libs.dataDB.conf.ConfApp;
import com.belmetor.carteradigital.libs.dataDB.conf.ToolBarExt;
import com.belmetor.carteradigital.libs.dataDB.model.CarteraAll;
import com.belmetor.carteradigital.libs.dataDB.model.CarteraClientes;
import com.belmetor.carteradigital.libs.dataDB.model.Fiador;
import com.belmetor.carteradigital.libs.dataDB.model.GEO_Pic;
import com.belmetor.carteradigital.libs.dataDB.model.GruposAdesco;
import com.belmetor.carteradigital.libs.dataDB.model.MenuM;
import com.belmetor.carteradigital.libs.dataDB.model.Prospecto;
import com.belmetor.carteradigital.libs.dataDB.model.Usuario;
import com.belmetor.carteradigital.libs.dataDB.processModel.Anuncio;
import com.belmetor.carteradigital.libs.dataDB.processModel.InfoByAnuncio;
import com.belmetor.carteradigital.libs.dataDB.processModel.Table;
import com.belmetor.carteradigital.libs.dataDB.responses.Response;
import com.belmetor.carteradigital.libs.dataDB.responses.Response2;
import com.belmetor.carteradigital.libs.dataDB.responses.ResponseAnuncio;
import com.belmetor.carteradigital.libs.dataDB.responses.ResponseEmpresa;
import com.belmetor.carteradigital.libs.dataDB.sync.FileActividad;
import com.belmetor.carteradigital.libs.dataDB.sync.RegistroActividades;
import com.belmetor.carteradigital.libs.dataDB.sync.Upload;
import com.belmetor.carteradigital.libs.file.InfoFile;
import com.belmetor.carteradigital.libs.jvm.GeocodeManager;
import com.belmetor.carteradigital.libs.menu.ViewAnimator;
import com.belmetor.carteradigital.libs.widget.Date_Picker;
import com.google.android.material.navigation.NavigationView;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.gson.Gson;
import java.util.ArrayList;
import java.util.List;

public class Home extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener {
    /*****************
     * Variables
     *****************/
    public static ProgressDialog PD;
    private static Context PDContext;
    public static boolean debug = true;
    /*****************
     * Variables Auxiliar
     *****************/
    private FirebaseAnalytics mFirebaseAnalytics;
    private ActionBar actionBar;
    private Activity activity;
    public Context context;
    public Data data;
    public Usuario u;
    public GPSUpdate gps;
    private boolean gpsCasa;
    private MenuItem btnHome2, btnHome3;
    private TextView pass;
    private DrawerLayout drawer;
    public static Home getInstance;
    private Drawable lastIcoHome;
    private LinearLayout containerMenu;
    private ViewAnimator viewAnimator;
    private ImageView imgV;
    public boolean inHome;
    /**
     * Static, so the list is shared by every Home instance.
     */
    public static Fragment_list fragmentList = new Fragment_list();
    private boolean lock;
    private String msgLock;
    private boolean backPressed;

    private Listener2 LSession, LOnSavedGeo, onFinishGPS;
    private Prospecto pro;
    private CarteraAll ca;
    private Fiador caF;
    private CarteraClientes cc;
    private GruposAdesco g;
    private GeocodeManager gcm;
    private List<GEO_Pic> geoPic;
    private Integer idCredito;
    private List<FileActividad> imgG;
    private ToolBarExt tbe;
    private ViewManager vm;
    public HomeContentMain contentMain;
    public int pos;

    private List<InfoFile> filesGPSTemp;
    private boolean flag;
    private int typeLoading;
    private boolean popup;
    private boolean popupLock;
    private static boolean lastTypeLoading = true;
    private Listener3 Onload;
    public Listener _onActivityResult;
    private boolean html;

    private String title;
    private boolean img;
    public int nImg;
    private ListenerAnuncios LAnuncio, LCountAnuncio;
    private ListenerReporte LReporte;
    private InfoFile exterior, interior;
    public Listener2 onBtnHome;
    private Listener2 onActionExtra;
    private static LoadingMSG l;
    private Listener2 onBackPopup;
    private List<More> lm = new ArrayList<>();
    private String alias = "";
    public boolean inSync = false;
    public List<View> vs = new ArrayList<>();

    /********************************
     * OverriderMethods Main
     ********************************/

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_home);
        this.activity = this;
        this.context = this;
        // Exposes this activity statically; cerrarSession sets it back to null.
        getInstance = this;
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

        // PD is static and rebuilt on every onCreate, so it belongs to the latest Home. The user
        // cannot cancel it.
        PD = new ProgressDialog(this);
        PD.setMessage("");
        PD.setCancelable(false);
        PD.setIndeterminate(false);

        drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawer.setScrimColor(Color.TRANSPARENT);
        containerMenu = (LinearLayout) findViewById(R.id.left_drawer);
        // A tap on the menu container itself closes the drawer.
        containerMenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                drawer.closeDrawers();
            }
        });
        data = new Data(context);
        // With no stored data the user goes to Login, and u, gps, the menu and the socket are
        // never set up, so later code must not assume them.
        if (data.isEmpty())
            new InteractiveZone(context).redirect(Login.class, true);
        else {
            u = new Usuario().getUsuario();
            ResponseEmpresa confE;
            confE = data.getConfE();
            // A stored user that is not logged in, or missing company configuration, ends the
            // session at once. Returning here skips GPS, menu and socket setup.
            if (u.login == 0 || confE == null) {
                cerrarSession();
                return;
            }
            gps = new GPSUpdate(context);
            createBarMenu();
            data.io = new WS(context, data).connect();
            alias = confE.data.alias;
        }
    }

    private void createBarMenu() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);


        ActionBarDrawerToggle mDrawerToggle = new ActionBarDrawerToggle(this, drawer, toolbar, R.string.action_Bar2, R.string.action_Bar3) {
            @Override
            public void onDrawerClosed(View view) {
                super.onDrawerClosed(view);

                containerMenu.removeAllViews();
                containerMenu.invalidate();
            }

            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) {
                super.onDrawerSlide(drawerView, slideOffset);
                // Menu views are removed every time the drawer closes and rebuilt here once it is
                // more than 60% open. The child-count check stops showMenuContent from running
                // again on each slide event of the same opening.
                if (slideOffset > 0.6 && containerMenu.getChildCount() == 0)
                    viewAnimator.showMenuContent();
            }

            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
            }
        };
        // The toggle's own indicator is off, so a custom menu icon is shown and its click has to
        // open the drawer explicitly.
        mDrawerToggle.setDrawerIndicatorEnabled(false);
        mDrawerToggle.setHomeAsUpIndicator(R.drawable.menu);
        mDrawerToggle.setToolbarNavigationClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                drawer.openDrawer(Gravity.START);
            }
        });
        drawer.addDrawerListener(mDrawerToggle);
        actionBar = getSupportActionBar();
        actionBar.setDisplayShowHomeEnabled(true);
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setDisplayShowCustomEnabled(true);
        viewAnimator = new ViewAnimator<>(this, new MenuM().getCategoriasM(0), drawer,
                new ViewAnimator.ViewAnimatorListener() {
                    @Override
                    public void onSwitch(MenuM slideMenuItem) {
                        onClickMenu(slideMenuItem);
                    }

                    @Override
                    public void disableHomeButton() {
                        getSupportActionBar().setHomeButtonEnabled(false);
                    }

                    @Override
                    public void enableHomeButton() {
                        getSupportActionBar().setHomeButtonEnabled(true);
                        drawer.closeDrawers();
                    }

                    @Override
                    public void addViewToContainer(View view) {
                        containerMenu.addView(view);

                    }
                });

    }

    private MenuM menu;

    private void onClickMenu(MenuM slideMenuItem) {
        // showHTML and imagePreview are called with an empty string when their flags are set.
        // While a popup is open the menu does nothing, and a lock shows msgLock instead of
        // navigating.
        if (html)
            showHTML("");
        if (img)
            imagePreview("");
        if (popup) {
            if (debug) Log("onClickMenu popup empty");
            return;
        }
        if (lock) {
            showMessege(msgLock);
            return;
        }
        // the current screen may ask for confirmation before leaving it
        if (onCheckExist != null && onCheckExist.checkToMsg()) {
            menu = slideMenuItem;
            showDialog(onCheckExist.msgToExit(), new ListenerDialog() {
                @Override
                public void yes() {
                    onCheckExist.OnAction(new Listener2() {
                        @Override
                        public void onAction() {
                            onCheckExist = null;
                            onClickMenu(menu);
                            menu = null;
                        }
                    });

                }

                @Override
                public void no() {
                }
            });
        } else {
            // Item codes map to screens through Historial.getTypeMenu; a type with no case does
            // nothing. CSS asks first because ending the session deletes the local database.
            switch (Historial.getTypeMenu(slideMenuItem.cd)) {
                case STR:
                    goToFragement(new HomeContentMain());
                    break;
                case NCL:
                    goToFragement(new NuevoCliente());
                    break;
                case CCL:
                    irACartera();
                    break;
                case ADM:
                    goToFragement(new ActividadesAdministrativas());
                    break;
                case PRO:
                    goToFragement(new ActividadesPromocionales());
                    break;
                case EDU:
                    goToFragement(new ActividadEducativa());
                    break;
                case CCT:
                    goToFragement(new CalculadorCuota());
                    break;
                case CRT:
                    goRuta();
                    break;
                case HAC:
                    goToFragement(new Historial());
                    break;
                case NGP:
                    goToFragement(new NuevoGrupo());
                    break;
                case HSI:
                    goToFragement(new SeguimientoIncidencia());
                    break;
                case CSS:
                    showDialog("Los datos seran borrados de su dispositivo\n ¿Desea Continuar?", new ListenerDialog() {

                        @Override
                        public void yes() {
                            cerrarSession();
                        }

                        @Override
                        public void no() {

                        }
                    });
                    break;
            }
        }
    }

    private DB.RCAdapter dataSet;

    public void logout() {
        // If the VPN check fails nothing happens and the session stays open.
        if (checkVPN(context))
            new Data(context).logout(new DB.Listener() {
                @Override
                public void onLoad(Object T) {

                }

                @Override
                public void onFinished(Object T) {
                    stopAnimating();
                    cerrarSession();
                }

                @Override
                public void onProgress(int progress) {

                }
            });

    }

    /**
     * Order matters here. The socket is disconnected while data still holds it, then the local
     * database is deleted and data is set to null, so nothing may use data after this call.
     * Redirecting to Home starts a new instance whose onCreate sends the user to Login whenever
     * Data is empty.
     */
    public void cerrarSession() {
        if (data.io != null)
            data.io.disconnected();
        getInstance = null;
        GeocodeManager.resetVars();
        data.deleteDatabase();
        data = null;
        new InteractiveZone(context).redirect(Home.class, true);
        clear();

    }

    public void sincronizar() {
        if (checkVPN(context)) {
            // The progress dialog is started only when it is not already showing; the sync itself
            // runs 100 ms later.
            if (!PD.isShowing())
                startAnimating();
            InteractiveZone.setTimeout(100, new InteractiveZone.OnCustomEventListener() {

                @Override
                public void onEvent(LinearLayout token) {
                    callSync();
                }
            });
        }
    }

    /**
     * Full sync: all three flags are false, while the partial path passes true first.
     */
    private void callSync() {
        new Data(context).sync(false, false, false, new DB.Listener() {
            @Override
            public void onLoad(Object o) {
                messageSync(o, context);
            }

            @Override
            public void onFinished(Object T) {
                Response2 response = (Response2) T;
                // On success the outcome depends on warnings. With wError 0 the session is logged
                // out at once, and logout stops the progress dialog when it finishes. Otherwise
                // the dialog is stopped and logout waits for Continuar, while dismissing keeps the
                // session.
                if (response.error == Data.TypeError.SinError.getValue()) {
                    if (response.wError == 0) {
                        showMessege(response.message);
                        logout();
                    } else {
                        stopAnimating();
                        showDialog1(response.message + response.getAdvertencia(), "Continuar", new ListenerDialog() {
                            @Override
                            public void yes() {
                                logout();
                            }

                            @Override
                            public void no() {

                            }
                        });
                    }
                } else if (response.error == Data.TypeError.SinSession.getValue()) {
                    // An expired session is renewed through checkSession, then the whole
                    // sincronizar runs again from the start.
                    stopAnimating();
                    checkSession(true, new Listener2() {
                        @Override
                        public void onAction() {
                            sincronizar();
                        }
                    });
                } else if (response.error == Data.TypeError.Html.getValue()) {
                    stopAnimating();
                    showHTML(response.message);
                } else {
                    stopAnimating();
                    showMessege(response.message);
                }
            }

            @Override
            public void onProgress(int progress) {
                PD.setProgress(progress);
            }
        });
    }

    public void sincronizarParcial(Listener3 L, boolean socketEvent, boolean partial) {
        Onload = L;
        // Only autoEnvio 1 sends anything; any other value goes straight to noSync.
        if (u.autoEnvio == 1)
            syncP(L, socketEvent, partial);
        else
            noSync(socketEvent, partial);
    }

    public void syncP(Listener3 L, boolean socketEvent, boolean partial) {
        Onload = L;
        if (checkVPN(context)) {
            InteractiveZone.setTimeout(100, new InteractiveZone.OnCustomEventListener() {

                @Override
                public void onEvent(LinearLayout token) {
                    // With a live socket the data goes through syncSocket and noSync runs right
                    // away instead of an HTTP sync. Without the VPN check passing, noSync is used
                    // as well.
                    if (data.io != null && data.io.connected()) {
                        stopAnimating();
                        data.syncSocket();
                        noSync(socketEvent, partial);
                    } else
                        callSyncP(socketEvent, partial);
                }
            });
        } else
            noSync(socketEvent, partial);
    }

    private void callSyncP(boolean socketEvent, boolean partial) {
        new Data(context).sync(true, socketEvent, partial, new DB.Listener() {
            @Override
            public void onLoad(Object o) {
                messageSync(o, context);
            }

            @Override
            public void onFinished(Object T) {
                Response2 response = (Response2) T;
                if (response.error == Data.TypeError.SinError.getValue()) {
                    // A failure fetching new information still counts as a completed partial sync,
                    // so the user is told and Onload.sync fires either way.
                    if (response.rsp != null && response.rsp.error != Data.TypeError.SinError.getValue()) {
                        if (debug)
                            Log("Fallo de obtencion de nueva informacion:" + response.message);
                        showMessege("Sincronización Parcial Completada.\n" +
                                "Fallo de obtencion de nueva informacion:\n" +
                                response.message);
                    } else
                        showMessege("Sincronización Parcial Completada.\n" +
                                "Es posible que tenga nueva información");
                    // Onload is cleared after firing so one request gets at most one sync
                    // callback. It stays set on the session retry below, so syncP can pass it on.
                    if (Onload != null)
                        Onload.sync();
                    Onload = null;
                } else if (response.error == Data.TypeError.SinSession.getValue()) {
                    checkSession(true, new Listener2() {
                        @Override
                        public void onAction() {
                            syncP(Onload, socketEvent, partial);
                        }
                    });
                } else if (response.error == Data.TypeError.Html.getValue()) {
                    showHTML(response.message);
                } else {
                    // Any other error shows the message and falls back to noSync.
                    showMessege(response.message);
                    noSync(socketEvent, partial);
                }
            }

            @Override
            public void onProgress(int progress) {
                PD.setProgress(progress);
            }
        });
    }

    /**
     * Outcome of createFileSync: 0 when Json.txt was written and the loop ran, 1 on an exception,
     * 2 (the start value) when Json.txt could not be created.
     */
    private int error;

    public void createFileSync() {
        startAnimating();
        // Reset before each export so a previous result never carries over.
        error = 2;
        new RegistroActividades().async(new DB.AT.Listener() {
            @Override
            public void onStart() {
                try {
                    Upload upload = new Upload();
                    upload.confInfoTransaction(data, true);
                    // The folder name joins idGestor and the current time, so idGestor 15 gives
                    // CD_15_ followed by the time, and each export goes to its own folder.
                    String folderName = "CD_" + u.idGestor + "_" + new Date_Picker.DateTime().getTime();
                    // Json.txt carries the whole Upload as JSON, encrypted with data.getKey() and
                    // wrapped in pre tags. Only this result decides whether error reaches 0.
                    flag = createFile(folderName, "Json.txt",
                            "<pre>" + AES.encryptE(new Gson().toJson(upload), data.getKey()) + "</pre>");
                    if (flag) {
                        List<FileActividad> e = new FileActividad().getAll();
                        // One file per stored FileActividad, named after its nombre with _img.txt
                        // appended; their results are not checked.
                        for (FileActividad act : e) {
                            createFile(folderName, act.nombre + "_img.txt",
                                    "<pre>" + AES.encryptE(new Gson().toJson(act), data.getKey()) + "</pre>");
                        }
                        error = 0;
                    }
                } catch (Exception e) {
                    Log("Error:createFileSync");
                    error = 1;
                }
            }

            @Override
            public void onLoad() {
                showMessege(error == 0 ? "Archivos creados correctamente"
                        : error == 1 ? "Imposible crear archivo" : "Error en crear archivo");
                stopAnimating();
            }

            @Override
            public void onProgress() {

            }
        });
    }

    public void validarRuta() {
        if (checkVPN(context)) {
            if (!PD.isShowing())
                startAnimating();
            InteractiveZone.setTimeout(100, new InteractiveZone.OnCustomEventListener() {

                @Override
                public void onEvent(LinearLayout token) {
                    callValidarRuta();
                }
            });
        }
    }

    private void callValidarRuta() {
        new Data(context).validarRuta(new DB.Listener() {
            @Override
            public void onLoad(Object o) {
                messageSync(o, context);
            }

            @Override
            public void onFinished(Object T) {
                stopAnimating();
                Response response = (Response) T;
                if (response.error == Data.TypeError.SinError.getValue()) {
                    showMessege(response.message);
                    // rutaOk runs only after a successful validation.
                    rutaOk();
                } else if (response.error == Data.TypeError.Html.getValue())
                    showHTML(response.message);
                else if (response.error == Data.TypeError.SinSession.getValue()) {
                    checkSession(true, new Listener2() {
                        @Override
                        public void onAction() {
                            validarRuta();
                        }
                    });
                } else if (response.error == Data.TypeError.RutaExiste.getValue()) {
                    showMessege("Ya hay una ruta guardada en el servidor\n" +
                            " Porfavor iniciar Sesión para poder verla");
                }
            }

            @Override
            public void onProgress(int progress) {

            }
        });
    }

    public void getReporte(final ListenerReporte L) {
        LReporte = L;
        setTypeLoading(1);
        // The request is ignored while PD is showing, so a second tap during a pending request
        // does nothing. setTypeLoading(1) still runs either way.
        if (checkVPN(context) && PD != null && !PD.isShowing()) {
            // extended report: a date is picked before requesting it
            if (new ConfApp().getConf().reporteExtend == 2) {
                Date_Picker date_picker = (Date_Picker) ((Activity) context).findViewById(R.id.fechaReporte);
                date_picker.adapter.start(date_picker, new Date_Picker.DateTime.Listener() {
                    @Override
                    public void onSelection(Date_Picker.DateTime dt, TextView v) {
                        requestReporte(dt.getDate());
                    }
                });
                date_picker.adapter.setDateFormat("yyyy-MM-dd");
                date_picker.performClick();
            } else
                requestReporte("");
        }
    }


    public void getAnuncios(final ListenerAnuncios L) {
        LAnuncio = L;
        if (checkVPN(context) && PD != null && !PD.isShowing()) {
            startAnimating();
            InteractiveZone.setTimeout(100, new InteractiveZone.OnCustomEventListener() {

                @Override
                public void onEvent(LinearLayout token) {
                    InfoByAnuncio info = new InfoByAnuncio();
                    info.action = new ConfApp().getConf().anunciosAction;
                    new Data(context).getAnuncios(info, new DB.Listener() {
                        @Override
                        public void onLoad(Object o) {

                        }

                        @Override
                        public void onFinished(Object T) {
                            stopAnimating();
                            ResponseAnuncio response = (ResponseAnuncio) T;
                            // LAnuncio is nulled after success or error, so each request is
                            // answered once. On an expired session it is kept, so the retry after
                            // checkSession reuses it.
                            if (response.error == Data.TypeError.SinError.getValue()) {
                                if (LAnuncio != null)
                                    LAnuncio.onAction(response.data, response.data2);
                                LAnuncio = null;
                            } else if (response.error == Data.TypeError.SinSession.getValue()) {
                                checkSession(false, new Listener2() {
                                    @Override
                                    public void onAction() {
                                        getAnuncios(LAnuncio);
                                    }
                                });
                            } else {
                                if (LAnuncio != null)
                                    LAnuncio.onError(response.error);
                                LAnuncio = null;
                            }
                        }

                        @Override
                        public void onProgress(int progress) {

                        }
                    });
                }
            });
        }
    }

    /**
     * onAction receives response.data then response.data2. Each request gets either onAction or
     * onError.
     */
    public interface ListenerAnuncios {
        void onAction(List<Anuncio> anuncios, List<Anuncio> vend);

        void onCount(int count);

        void onError(int error);
    }

    /**
     * When checkToMsg returns true, menu navigation asks with msgToExit. OnAction must call R, or
     * the chosen item is never opened.
     */
    public interface ListenerCheckExit {
        boolean checkToMsg();

        String msgToExit();

        void OnAction(Listener2 R);
    }

    public interface ListenerBack {
        void onBackPressed();
    }

    public ListenerCheckExit onCheckExist;
    public ListenerBack eventBack;

    /***************
     * Listeners
     ****************/

    public interface Listener {
        void onAction(int requestCode, int resultCode, Intent data);
    }

    public interface Listener2 {
        void onAction();
    }

    /**
     * sync is called once a partial HTTP sync succeeds.
     */
    public interface Listener3 {
        void sync();

        void noSync();
    }

    public interface ListenerReporte {
        void onAction(Integer nCorrectos, List<Table> data);
    }

    public interface ListenerDialog {
        void yes();

        void no();
    }
}

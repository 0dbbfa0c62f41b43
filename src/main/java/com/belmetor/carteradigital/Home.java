/*
 * Runs the main screen after login. onCreate checks the stored Data and user, builds the drawer
 * menu and opens a socket connection; every later screen is a fragment swapped into home_main
 * through goToFragement. goToFragement refuses to move while lock is set and first closes any HTML
 * or image overlay. Server calls for full and partial sync, route check, reports, announcements,
 * third-party lookups and session restore share one shape: check VPN, show the static
 * ProgressDialog, defer 100 ms through InteractiveZone.setTimeout, call a Data method, then branch
 * on the response error code, retrying through checkSession when the session has lapsed. Row
 * helpers draw icons and bind menus whose codes actionMore dispatches, while GPS and photo
 * captures write GPSGEO and FileActividad rows and then refresh the last RCAdapter handed in.
 */
package com.belmetor.carteradigital;

import Fragments.ActividadEducativa;
import Fragments.ActividadesAdministrativas;
import Fragments.ActividadesPromocionales;
import Fragments.Anuncios;
import Fragments.CalculadorCuota;
import Fragments.Cartera;
import Fragments.CarteraGrupo;
import Fragments.CarteraOrganizacion;
import Fragments.Categorias;
import Fragments.ClientesCercanos;
import Fragments.Gestion;
import Fragments.Historial;
import Fragments.HomeContentMain;
import Fragments.MiRuta;
import Fragments.NuevoCliente;
import Fragments.NuevoGrupo;
import Fragments.Prospecto2;
import Fragments.Prospectos;
import Fragments.SeguimientoIncidencia;
import Fragments.VerInfoCliente;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.util.Base64;
import android.util.Log;
import android.view.ActionMode;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.FileProvider;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

import com.belmetor.carteradigital.libs.AES;
import com.belmetor.carteradigital.libs.AddFiles;
import com.belmetor.carteradigital.libs.DB;
import com.belmetor.carteradigital.libs.Data;
import com.belmetor.carteradigital.libs.Func_Proyect;
import com.belmetor.carteradigital.libs.GPSUpdate;
import com.belmetor.carteradigital.libs.ImageURL;
import com.belmetor.carteradigital.libs.InteractiveZone;
import com.belmetor.carteradigital.libs.Pref;
import com.belmetor.carteradigital.libs.ViewManager;
import com.belmetor.carteradigital.libs.WS;
import com.belmetor.carteradigital.libs.adapters.SpinAdapter;
import com.belmetor.carteradigital.libs.btn.BtnCreateMoreI;
import com.belmetor.carteradigital.libs.btn.BtnPopI;
import com.belmetor.carteradigital.libs.confDB.Execute;
import com.belmetor.carteradigital.libs.dataDB.cast.Borrador;
import com.belmetor.carteradigital.libs.dataDB.cast.LoadingMSG;
import com.belmetor.carteradigital.libs.dataDB.cast.More;
import com.belmetor.carteradigital.libs.dataDB.cast.PreguntaRBorrador;
import com.belmetor.carteradigital.libs.dataDB.conf.ConfApp;
import com.belmetor.carteradigital.libs.dataDB.conf.ParamToolBar;
import com.belmetor.carteradigital.libs.dataDB.conf.SecurityConfApp;
import com.belmetor.carteradigital.libs.dataDB.conf.ToolBarExt;
import com.belmetor.carteradigital.libs.dataDB.model.Actividades;
import com.belmetor.carteradigital.libs.dataDB.model.Campanias;
import com.belmetor.carteradigital.libs.dataDB.model.CarteraAll;
import com.belmetor.carteradigital.libs.dataDB.model.CarteraClientes;
import com.belmetor.carteradigital.libs.dataDB.model.DetalleActividades;
import com.belmetor.carteradigital.libs.dataDB.model.EncuestaS;
import com.belmetor.carteradigital.libs.dataDB.model.Fiador;
import com.belmetor.carteradigital.libs.dataDB.model.FileTemp;
import com.belmetor.carteradigital.libs.dataDB.model.FormularioG;
import com.belmetor.carteradigital.libs.dataDB.model.GEO_Pic;
import com.belmetor.carteradigital.libs.dataDB.model.GruposAdesco;
import com.belmetor.carteradigital.libs.dataDB.model.MenuM;
import com.belmetor.carteradigital.libs.dataDB.model.OrganizacionesLocales;
import com.belmetor.carteradigital.libs.dataDB.model.PreguntasRespondidasP;
import com.belmetor.carteradigital.libs.dataDB.model.PromesasPago;
import com.belmetor.carteradigital.libs.dataDB.model.Prospecto;
import com.belmetor.carteradigital.libs.dataDB.model.ProspectoCredito;
import com.belmetor.carteradigital.libs.dataDB.model.Reacciones;
import com.belmetor.carteradigital.libs.dataDB.model.Ruta;
import com.belmetor.carteradigital.libs.dataDB.model.RutaAll;
import com.belmetor.carteradigital.libs.dataDB.model.Usuario;
import com.belmetor.carteradigital.libs.dataDB.processModel.Anuncio;
import com.belmetor.carteradigital.libs.dataDB.processModel.Geocode;
import com.belmetor.carteradigital.libs.dataDB.processModel.InfoByAnuncio;
import com.belmetor.carteradigital.libs.dataDB.processModel.InfoByReport;
import com.belmetor.carteradigital.libs.dataDB.processModel.InfoCliente;
import com.belmetor.carteradigital.libs.dataDB.processModel.PopupC;
import com.belmetor.carteradigital.libs.dataDB.processModel.Report;
import com.belmetor.carteradigital.libs.dataDB.processModel.Table;
import com.belmetor.carteradigital.libs.dataDB.responses.Response;
import com.belmetor.carteradigital.libs.dataDB.responses.Response2;
import com.belmetor.carteradigital.libs.dataDB.responses.ResponseAnuncio;
import com.belmetor.carteradigital.libs.dataDB.responses.ResponseCountAnuncio;
import com.belmetor.carteradigital.libs.dataDB.responses.ResponseEmpresa;
import com.belmetor.carteradigital.libs.dataDB.responses.ResponseReport;
import com.belmetor.carteradigital.libs.dataDB.responses.ResponseSession;
import com.belmetor.carteradigital.libs.dataDB.sync.ClienteDireccion;
import com.belmetor.carteradigital.libs.dataDB.sync.EncuestaRespondida;
import com.belmetor.carteradigital.libs.dataDB.sync.FileActividad;
import com.belmetor.carteradigital.libs.dataDB.sync.GPSGEO;
import com.belmetor.carteradigital.libs.dataDB.sync.GrupoFinalizar;
import com.belmetor.carteradigital.libs.dataDB.sync.GrupoProspecto;
import com.belmetor.carteradigital.libs.dataDB.sync.ProspectosRechazados;
import com.belmetor.carteradigital.libs.dataDB.sync.RegistroActividades;
import com.belmetor.carteradigital.libs.dataDB.sync.TelefonosCliente;
import com.belmetor.carteradigital.libs.dataDB.sync.Upload;
import com.belmetor.carteradigital.libs.file.InfoFile;
import com.belmetor.carteradigital.libs.gson_Object;
import com.belmetor.carteradigital.libs.jvm.GeocodeManager;
import com.belmetor.carteradigital.libs.menu.ViewAnimator;
import com.belmetor.carteradigital.libs.temp.FormulariosByEncuesta;
import com.belmetor.carteradigital.libs.tool.General;
import com.belmetor.carteradigital.libs.widget.Date_Picker;
import com.belmetor.carteradigital.libs.widget.Text_view;
import com.google.android.material.navigation.NavigationView;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * Main activity hosting the navigation drawer, fragment switching, popups and GPS capture for
 * clients, prospects, guarantors and groups.
 *
 * Activity that builds the list icons, priority badges and popups for clients, groups,
 * organizations, campaigns and activities, and stores captured files. Every icon view it builds
 * for a client or group is also appended to vs.
 *
 * Activity that runs the row actions. actionMore reads the current row from the fields ca, g, caF,
 * pro and cc, so callers must set the right one before they dispatch a code that uses it.
 *
 * Main activity that hosts the fragments, the HTML and image overlays and the options-menu home
 * buttons, and routes back presses through a fixed priority of open states.
 */
public class Home extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener {
    /*****************
     * Variables
     *****************/
    public static ProgressDialog PD;
    /**
     * Context last passed to messageSync. It is static because showLoading is static and must
     * rebuild the dialog on this context when it switches between spinner and percentage style.
     */
    private static Context PDContext;
    /**
     * Gates the extra Log calls and printStackTrace calls marked with "if (debug)". Log itself
     * prints whether or not this flag is set.
     */
    public static boolean debug = true;
    /*****************
     * Variables Auxiliar
     *****************/
    private FirebaseAnalytics mFirebaseAnalytics;
    /**
     * Action bar captured in createBarMenu; setTittle installs each screen's inflated custom view
     * on it.
     */
    private ActionBar actionBar;
    // context
    private Activity activity;
    public Context context;
    public Data data;
    public Usuario u;
    public GPSUpdate gps;
    /**
     * True when the location being captured or shown is the home one, false for business.
     * updateGPSGEO writes it as casa 1 or 0, and saveGeoPicCli and saveGeoPicF use it to pick the
     * photo slot, so every menu or capture entry point sets it before dispatching.
     */
    private boolean gpsCasa;
    /**
     * First and second options-menu items, captured in onPrepareOptionsMenu. Until that runs they
     * are null, which is why each setIcoMenu variant wraps its calls in a try/catch.
     */
    private MenuItem btnHome2, btnHome3;
    /**
     * Password field of the session popup, read when its accept button is pressed.
     */
    private TextView pass;
    private DrawerLayout drawer;
    /**
     * Static reference to the activity, used by code such as the announcement callbacks to reach
     * data.
     * Fragment_list reads backPressed through this static reference, so it must be set before any
     * fragment is added to the list.
     */
    public static Home getInstance;
    /**
     * Icon that btnHome2 showed before an overlay replaced it with the close icon. Closing the
     * HTML panel or the image preview puts it back through setIcoMenu(Drawable).
     */
    private Drawable lastIcoHome;
    /**
     * Drawer content container. It is emptied on every close and rebuilt by ViewAnimator when the
     * drawer slides open.
     */
    private LinearLayout containerMenu;
    private ViewAnimator viewAnimator;
    private ImageView imgV;
    /**
     * Set by the home screen. When false, getNotificationAnuncios shows only the cached count, and
     * the count callback skips its UI writes.
     */
    public boolean inHome;
    /**
     * Static, so the list is shared by every Home instance.
     * Static, so the fragment history is shared for the life of the process, not per activity.
     * Static back stack of visited fragments, shared for the life of the process rather than per
     * activity instance.
     */
    public static Fragment_list fragmentList = new Fragment_list();
    /**
     * While true, goToFragement, onClickMenu, onBackPressed and both home buttons show msgLock
     * instead of navigating.
     */
    private boolean lock;
    private String msgLock;
    /**
     * Raised at the start of onBackPressed and by goToFragement(f, false). Fragment_list.add
     * consumes it and records nothing, so a screen reached by going back is not pushed onto the
     * history again.
     */
    private boolean backPressed;

    /**
     * LSession is the continuation run after a session restore, LOnSavedGeo runs once after a
     * location is stored, and onFinishGPS replaces the adapter refresh after a GEO-PIC capture.
     */
    private Listener2 LSession, LOnSavedGeo, onFinishGPS;
    /**
     * pro, ca, caF, cc and g are the targets actionMore reads. Each menu builder or row callback
     * assigns the one it needs just before dispatching a code.
     */
    private Prospecto pro;
    private CarteraAll ca;
    private Fiador caF;
    private CarteraClientes cc;
    private GruposAdesco g;
    private GeocodeManager gcm;
    private List<GEO_Pic> geoPic;
    //Pic-Map
    private Integer idCredito;
    private List<FileActividad> imgG;
    private ToolBarExt tbe;
    private ViewManager vm;
    public HomeContentMain contentMain;
    public int pos;

    /**
     * Files just returned by an AddFiles picker, held until the deferred handler copies the first
     * one out; it is then nulled.
     */
    private List<InfoFile> filesGPSTemp;
    /**
     * Result of writing Json.txt in createFileSync; the image files are written only when it is
     * true.
     */
    private boolean flag;
    /**
     * 0 lets startAnimating show the default spinner. getReporte sets 1 so report requests run
     * without it, and most report outcomes set it back to 0.
     */
    private int typeLoading;
    /**
     * popup is true while the #popup or #popupBottom overlay holds a view. popupLock makes back
     * presses leave that overlay open.
     */
    private boolean popup;
    private boolean popupLock;
    /**
     * Whether the dialog now shown was built in percentage mode. showLoading compares it with the
     * next LoadingMSG to decide between updating the message and rebuilding the dialog.
     */
    private static boolean lastTypeLoading = true;
    /**
     * Listener of the partial sync in progress. It is notified once, through sync or noSync, and
     * then cleared.
     */
    private Listener3 Onload;
    /**
     * Set by a screen that needs activity results; onActivityResult forwards every result to it
     * before the GPS check.
     */
    public Listener _onActivityResult;
    /**
     * True while the HTML panel is shown by the instance showHTML; navigation calls showHTML("")
     * first when it is set.
     */
    private boolean html;

    private String title;
    /**
     * True while the full-screen image preview is visible; cleared by imagePreview("") and
     * imagePreview_Url("").
     */
    private boolean img;
    /**
     * Index of the image shown in a multi-image preview. The back and next buttons wrap it around
     * both ends of the list.
     */
    public int nImg;
    private ListenerAnuncios LAnuncio, LCountAnuncio;
    private ListenerReporte LReporte;
    /**
     * Exterior and interior photos picked in a two-photo GEO-PIC popup. Accept needs both, and
     * both are reset to null after a save.
     */
    private InfoFile exterior, interior;
    /**
     * Custom home-button action. Each goToFragement call clears it; when it is null, the home
     * button opens HomeContentMain.
     */
    public Listener2 onBtnHome;
    /**
     * Callback supplied by menuGpsProspecto. It runs once after "Agregar GEO" and is dropped on
     * "Sustituir GEO".
     */
    private Listener2 onActionExtra;
    /**
     * Loading messages being rotated on the dialog. A null value stops the rotation, and
     * stopAnimating clears it.
     */
    private static LoadingMSG l;
    /**
     * Action run once when a back press closes the popup it was registered with.
     */
    private Listener2 onBackPopup;
    /**
     * Option list shared by every menu builder; each one clears it before adding its entries.
     */
    private List<More> lm = new ArrayList<>();
    /**
     * Company alias from the stored configuration, sent as "Empresa" in analytics events.
     */
    private String alias = "";
    /**
     * Reset to false whenever a dialog built by the five-argument showDialog is dismissed.
     */
    public boolean inSync = false;
    // Lista de views
    public List<View> vs = new ArrayList<>();

    /********************************
     * OverriderMethods Main
     ********************************/

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The rest of setup needs the layout and the static references in place before any data
        // check can redirect away.
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_home);
        this.activity = this;
        this.context = this;
        getInstance = this;
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

        // Placeholder dialog so PD is never null before the first confLoading replaces it. It is
        // not cancelable, so the user cannot dismiss a running request.
        PD = new ProgressDialog(this);
        PD.setMessage("");
        PD.setCancelable(false);
        PD.setIndeterminate(false);

        drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        // With a transparent scrim, the content behind the open drawer is not darkened.
        drawer.setScrimColor(Color.TRANSPARENT);
        containerMenu = (LinearLayout) findViewById(R.id.left_drawer);
        // A tap on the drawer container itself, outside its menu items, closes the drawer.
        containerMenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                drawer.closeDrawers();
            }
        });
        data = new Data(context);
        // With no stored data the activity redirects to Login and skips the rest of setup, so u,
        // gps and the drawer menu stay unset for this instance.
        if (data.isEmpty())
            new InteractiveZone(context).redirect(Login.class, true);
        else {
            u = new Usuario().getUsuario();
            ResponseEmpresa confE;
            confE = data.getConfE();
            // A user record that is not marked as logged in, or a missing company configuration,
            // wipes the session through cerrarSession instead of building the screen.
            if (u.login == 0 || confE == null) {
                cerrarSession();
                return;
            }
            gps = new GPSUpdate(context);
            createBarMenu();
            // The socket connection stored on data.io lets syncP push changes over the socket
            // instead of an HTTP partial sync, and cerrarSession disconnects it.
            data.io = new WS(context, data).connect();
            alias = confE.data.alias;
        }
    }

    /**
     * Wires the toolbar, a drawer toggle with a custom menu icon, and the ViewAnimator that builds
     * the drawer items and routes picks to onClickMenu.
     */
    private void createBarMenu() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);


        // Drawer listener that builds the menu content lazily while sliding and tears it down on
        // close.
        ActionBarDrawerToggle mDrawerToggle = new ActionBarDrawerToggle(this, drawer, toolbar, R.string.action_Bar2, R.string.action_Bar3) {
            @Override
            public void onDrawerClosed(View view) {
                super.onDrawerClosed(view);

                // Emptying the container on close makes the next slide rebuild the menu, because
                // onDrawerSlide only builds when there are no children.
                containerMenu.removeAllViews();
                containerMenu.invalidate();
            }

            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) {
                super.onDrawerSlide(drawerView, slideOffset);
                // The menu is built once per opening. At offset 0.7 with an empty container
                // showMenuContent runs; later slide events see children and skip.
                if (slideOffset > 0.6 && containerMenu.getChildCount() == 0)
                    viewAnimator.showMenuContent();
            }

            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
            }
        };
        // The built-in indicator is turned off so the toolbar shows the menu drawable, and its
        // click opens the drawer explicitly.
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
        // The drawer items come from MenuM().getCategoriasM(0); enableHomeButton also closes the
        // drawer after a pick.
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

    /**
     * Menu pick held while the screen's exit confirmation runs, so it can be replayed once the
     * screen has finished its exit action.
     */
    private MenuM menu;

    /**
     * Handles a drawer pick. It closes overlays, ignores the pick while a popup is open, refuses
     * while locked, lets the current screen confirm leaving, and then maps the item code through
     * Historial.getTypeMenu to a screen or action.
     */
    private void onClickMenu(MenuM slideMenuItem) {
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
            // The pick is stored because the confirmation is asynchronous; the continuation below
            // replays it.
            menu = slideMenuItem;
            showDialog(onCheckExist.msgToExit(), new ListenerDialog() {
                @Override
                public void yes() {
                    // onCheckExist is cleared before the replay, otherwise the recursive
                    // onClickMenu would ask the same question again and loop.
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
            // Codes with no case here leave the current screen in place.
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
                // Closing the session deletes the local database through cerrarSession, hence the
                // confirmation first.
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

    /**
     * Adapter of the list last bound by createMore or onSwipe_*. GPS, photo and group actions call
     * update on it to redraw the rows.
     */
    private DB.RCAdapter dataSet;

    /**
     * Logs out on the server when the VPN check passes, then stops the spinner and wipes the local
     * session in onFinished without inspecting the response.
     */
    public void logout() {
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
     * Tears down the session in order: disconnect the socket, drop the static instance, reset
     * geocoder state, delete the local database, then relaunch Home and schedule a garbage
     * collection.
     */
    public void cerrarSession() {
        if (data.io != null)
            data.io.disconnected();
        // Static callers reaching this activity through getInstance see null from here on.
        getInstance = null;
        GeocodeManager.resetVars();
        data.deleteDatabase();
        data = null;
        // A fresh Home is launched, and its onCreate checks the stored data again.
        new InteractiveZone(context).redirect(Home.class, true);
        clear();

    }

    /**
     * Full sync. It needs the VPN check to pass, shows the spinner unless one is already up, and
     * runs callSync after a 100 ms deferral.
     */
    public void sincronizar() {
        if (checkVPN(context)) {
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
     * Runs the full upload and download. On success it always ends in logout: directly when there
     * are no warnings, or after the user confirms a dialog that lists them.
     */
    private void callSync() {
        new Data(context).sync(false, false, false, new DB.Listener() {
            @Override
            public void onLoad(Object o) {
                // Each progress payload is a LoadingMSG; messageSync shows or rotates its texts on
                // the dialog.
                messageSync(o, context);
            }

            @Override
            public void onFinished(Object T) {
                Response2 response = (Response2) T;
                if (response.error == Data.TypeError.SinError.getValue()) {
                    // wError 0 means no warnings, so the server message is shown and the session
                    // closes at once.
                    if (response.wError == 0) {
                        showMessege(response.message);
                        logout();
                    } else {
                        stopAnimating();
                        // The message is followed by getAdvertencia(); logout waits for
                        // "Continuar", and dismissing the dialog leaves the session open.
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
                    stopAnimating();
                    // After the session is restored, the whole sincronizar flow starts again from
                    // the VPN check.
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
                // Progress arrives as a 0–100 value, matching the setMax(100) used by confLoading.
                PD.setProgress(progress);
            }
        });
    }

    /**
     * Entry for partial syncs. When the user's autoEnvio is not 1 nothing is sent: noSync only
     * recomputes categories and reports noSync to L.
     */
    public void sincronizarParcial(Listener3 L, boolean socketEvent, boolean partial) {
        Onload = L;
        if (u.autoEnvio == 1)
            syncP(L, socketEvent, partial);
        else
            noSync(socketEvent, partial);
    }

    /**
     * Partial sync. With a connected socket it pushes through syncSocket and reports noSync;
     * otherwise it runs the HTTP partial sync. A failed VPN check falls back to noSync.
     */
    public void syncP(Listener3 L, boolean socketEvent, boolean partial) {
        Onload = L;
        if (checkVPN(context)) {
            InteractiveZone.setTimeout(100, new InteractiveZone.OnCustomEventListener() {

                @Override
                public void onEvent(LinearLayout token) {
                    if (data.io != null && data.io.connected()) {
                        stopAnimating();
                        data.syncSocket();
                        // The socket path still calls noSync, so the listener hears noSync even
                        // though data was pushed.
                        noSync(socketEvent, partial);
                    } else
                        callSyncP(socketEvent, partial);
                }
            });
        } else
            noSync(socketEvent, partial);
    }

    /**
     * HTTP partial sync. sync(true, ...) marks it partial, and the listener's sync callback fires
     * only on a successful upload.
     */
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
                    // rsp carries the result of fetching new information after the upload. An
                    // error there means the upload succeeded but the refresh did not, and both
                    // cases still count as a sync.
                    if (response.rsp != null && response.rsp.error != Data.TypeError.SinError.getValue()) {
                        if (debug)
                            Log("Fallo de obtencion de nueva informacion:" + response.message);
                        showMessege("Sincronización Parcial Completada.\n" +
                                "Fallo de obtencion de nueva informacion:\n" +
                                response.message);
                    } else
                        showMessege("Sincronización Parcial Completada.\n" +
                                "Es posible que tenga nueva información");
                    if (Onload != null)
                        Onload.sync();
                    // Clearing the listener guarantees it is notified once even if another outcome
                    // runs later.
                    Onload = null;
                } else if (response.error == Data.TypeError.SinSession.getValue()) {
                    checkSession(true, new Listener2() {
                        @Override
                        public void onAction() {
                            // The retry reads Onload when the restored session calls back, so the
                            // same listener is passed on.
                            syncP(Onload, socketEvent, partial);
                        }
                    });
                } else if (response.error == Data.TypeError.Html.getValue()) {
                    showHTML(response.message);
                } else {
                    showMessege(response.message);
                    // On any other error the categories are still recomputed and the listener
                    // hears noSync.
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
     * Result code of createFileSync: 2 by default, 1 when an exception was thrown, 0 after
     * Json.txt was written.
     */
    private int error;

    /**
     * Exports pending data to external storage. An Upload snapshot is serialized with Gson,
     * encrypted with AES.encryptE under data.getKey(), wrapped in <pre> and written as Json.txt,
     * followed by one <nombre>_img.txt per stored FileActividad. onStart does the work and onLoad
     * reports it.
     */
    public void createFileSync() {
        startAnimating();
        // Starting at 2 means a false return from createFile, with no exception, is reported as
        // "Error en crear archivo".
        error = 2;
        new RegistroActividades().async(new DB.AT.Listener() {
            @Override
            public void onStart() {
                try {
                    Upload upload = new Upload();
                    upload.confInfoTransaction(data, true);
                    // The folder name combines the gestor id and the current time, so each export
                    // goes to its own folder.
                    String folderName = "CD_" + u.idGestor + "_" + new Date_Picker.DateTime().getTime();
                    flag = createFile(folderName, "Json.txt",
                            "<pre>" + AES.encryptE(new Gson().toJson(upload), data.getKey()) + "</pre>");
                    if (flag) {
                        List<FileActividad> e = new FileActividad().getAll();
                        for (FileActividad act : e) {
                            createFile(folderName, act.nombre + "_img.txt",
                                    "<pre>" + AES.encryptE(new Gson().toJson(act), data.getKey()) + "</pre>");
                        }
                        // Only reached after Json.txt was written; the image writes run in
                        // between, and their return values are not checked.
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

    /**
     * Checks the route with the server behind the VPN check and a 100 ms deferral, showing the
     * spinner unless one is already up.
     */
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

    /**
     * On success the route is marked accepted through rutaOk. RutaExiste means the server already
     * holds one, and any code not handled below only stops the spinner.
     */
    private void callValidarRuta() {
        new Data(context).validarRuta(new DB.Listener() {
            @Override
            public void onLoad(Object o) {
                messageSync(o, context);
            }

            @Override
            public void onFinished(Object T) {
                // The spinner stops before any branch, so the session popup or a message is not
                // covered by it.
                stopAnimating();
                Response response = (Response) T;
                if (response.error == Data.TypeError.SinError.getValue()) {
                    showMessege(response.message);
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

    /**
     * Requests reports for the credit open in Gestion. typeLoading 1 keeps startAnimating from
     * showing the default spinner during the request, and the call is skipped entirely while a
     * dialog is showing.
     */
    public void getReporte(final ListenerReporte L) {
        LReporte = L;
        setTypeLoading(1);
        if (checkVPN(context) && PD != null && !PD.isShowing()) {
            // extended report: a date is picked before requesting it
            if (new ConfApp().getConf().reporteExtend == 2) {
                // Extended reports need a date first. The picker bound to fechaReporte is opened
                // programmatically, and its selection, formatted yyyy-MM-dd, becomes the request
                // date.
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


    /**
     * Fetches the announcements behind the VPN check, only when no dialog is showing. The listener
     * receives data and data2 on success or the error code otherwise, and is cleared after one
     * answer.
     */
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
     * Fetches only the count of new announcements, with no spinner. The listener gets onCount or
     * onError once, and is kept across a session-restore retry.
     */
    public void getCountAnuncios(ListenerAnuncios LAnuncios) {
        LCountAnuncio = LAnuncios;
        if (checkVPN(context)) {
            InteractiveZone.setTimeout(100, new InteractiveZone.OnCustomEventListener() {
                @Override public void onEvent(LinearLayout View) {
                    InfoByAnuncio infoByAnuncio = new InfoByAnuncio();
                    infoByAnuncio.action = new ConfApp().getConf().anunciosAction;
                    new Data(context).getCountAnuncios(infoByAnuncio, new DB.Listener() {
                        @Override public void onLoad(Object object) {
                        }

                        @Override public void onFinished(Object object) {
                            ResponseCountAnuncio responseCountAnuncio = (ResponseCountAnuncio) object;
                            if (responseCountAnuncio.error == Data.TypeError.SinError.getValue()) {
                                if (LCountAnuncio != null)
                                    LCountAnuncio.onCount(responseCountAnuncio.newAnuncios);
                                LCountAnuncio = null;
                            } else if (responseCountAnuncio.error == Data.TypeError.SinSession.getValue()) {
                                checkSession(false, new Listener2() {
                                    @Override public void onAction() {
                                        getCountAnuncios(LCountAnuncio);
                                    }
                                });
                            } else {
                                if (LCountAnuncio != null)
                                    LCountAnuncio.onError(responseCountAnuncio.error);
                                LCountAnuncio = null;
                            }
                        }

                        @Override public void onProgress(int progress) {
                        }
                    });
                }
            });
        }
    }

    /**
     * Shows the spinner unless one is up, which typeLoading 1 suppresses for reports, and then
     * calls callGetReportes after 100 ms.
     */
    private void requestReporte(final String fecha) {
        if (!PD.isShowing())
            startAnimating();
        InteractiveZone.setTimeout(100, new InteractiveZone.OnCustomEventListener() {
            @Override public void onEvent(LinearLayout View) {
                callGetReportes(fecha);
            }
        });
    }

    /**
     * Builds the report request from the credit and client in Gestion.c and the gestor id and
     * token of a freshly read Usuario. The response holds either a list of report links or tables
     * for the credit.
     */
    private void callGetReportes(final String fecha) {
        Usuario usuario = new Usuario().getUsuario();
        InfoByReport infoByReport = new InfoByReport();
        infoByReport.idCredito = Gestion.c.idCredito;
        // Kept in a field because the callback needs the credit id after this method has returned.
        idCredito = infoByReport.idCredito;
        infoByReport.idCliente = Gestion.c.idCliente;
        infoByReport.idGestor = usuario.idGestor;
        infoByReport.sessionid = usuario.token;
        infoByReport.fecha = fecha;
        infoByReport.action = new ConfApp().getConf().reporteExtendAction;

        new Data(context).getReportes(infoByReport, new DB.Listener() {
            @Override public void onLoad(Object object) {
            }

            @Override public void onFinished(Object object) {
                stopAnimating();
                ResponseReport response = (ResponseReport) object;
                if (response.error == Data.TypeError.SinError.getValue()) {
                    if (response.data != null) {
                        // A list of reports is offered in a spinner; picking one opens its URL.
                        popupReporte(response.data);
                    } else if (response.tables != null && idCredito != null) {
                        // Tables are stored as JSON in the credit's table_ext before the listener
                        // receives them, so the local copy is updated even if no listener is set.
                        CarteraClientes cc = new CarteraClientes().getCC(idCredito, 1);
                        cc.table_ext = new Gson().toJson(response.tables);
                        cc.update();
                        if (LReporte != null)
                            LReporte.onAction(idCredito, response.tables);
                        idCredito = null;
                        LReporte = null;
                    }
                    setTypeLoading(0);
                } else if (response.error == Data.TypeError.SinSession.getValue()) {
                    // typeLoading is left at 1 on this path; the retry runs requestReporte with
                    // the same date.
                    checkSession(false, new Listener2() {
                        @Override public void onAction() {
                            requestReporte(fecha);
                        }
                    });
                } else if (response.error == Data.TypeError.Html.getValue()) {
                    showHTML(response.message);
                    setTypeLoading(0);
                } else if (response.error == Data.TypeError.ServidorNoResponde.getValue()) {
                    // When the server does not respond, only the loading mode is reset, with no
                    // message.
                    setTypeLoading(0);
                } else {
                    showMessege(response.message);
                    setTypeLoading(0);
                }
            }

            @Override public void onProgress(int progress) {
            }
        });
    }

    /**
     * Recomputes category values through reValueCate even when nobody listens, then reports noSync
     * to the pending listener once. The partial-sync callers pass socketEvent and partial into
     * ponderado and otros.
     */
    private void noSync(boolean ponderado, boolean otros) {
        Func_Proyect func_proyect = new Func_Proyect();
        func_proyect.reValueCate(ponderado, otros);
        if (Onload == null)
            return;
        Onload.noSync();
        Onload = null;
    }

    /**
     * Marks the user's route as accepted (_ruta 2), saves it and returns to the main screen.
     */
    private void rutaOk() {
        u._ruta = 2;
        u.update();
        goToFragement(new HomeContentMain());
    }

    /**
     * Builds a spinner over the report names and opens it at once with performClick; the chosen
     * report's URL goes to openIntent.
     */
    private void popupReporte(final List<Report> reportes) {
        Report report = new Report();
        report.createSpinner(reportes, R.id.spnReporte, R.layout.default_spinner, R.layout.default_drop_down, "nombre", new Execute.Listener() {
            @Override public void onChange(Object object) {
                Report selected = (Report) object;
                openIntent(selected.url);
            }
        }).setPrompt("Reportes").setHint("Reportes").setColorHint(getResources().getColor(R.color.grey_400)).spinner.performClick();
    }

    /**
     * Keeps the toolbar configuration in tbe so the deferred call, and any retry after a session
     * restore, can read it.
     */
    private void getUDT(ToolBarExt toolBarExt) {
        this.tbe = toolBarExt;
        if (checkVPN(context)) {
            startAnimating();
            InteractiveZone.setTimeout(100, new InteractiveZone.OnCustomEventListener() {
                @Override
                public void onEvent(LinearLayout View) {
                    callConsultaTercero_UDT();
                }
            });
        }
    }

    /**
     * Builds the lookup request. Each extra parameter is sent as its name and literal value; each
     * key parameter is looked up on cc, then on the user record when cc has no value, and sent
     * under its alias. A key named "doc" with alias "documento" that cc lacks but the user has as
     * "X" becomes "documento":"X". cc must be set first, as actionMore's "toolbar" case does.
     */
    private void callConsultaTercero_UDT() {
        JsonObject jsonObject = new JsonObject();
        for (ParamToolBar p : tbe.extra)
            jsonObject.addProperty(p.name, p.value);
        String valor;
        for (ParamToolBar p : tbe.key) {
            valor = cc.findValue(p.name, true);
            if (valor.equals(""))
                valor = u.findValue(p.name);
            jsonObject.addProperty(p.alias, valor);
        }

        new Data(context).consultaTercero_O(jsonObject, new DB.Listener() {
            @Override
            public void onLoad(Object object) {
                messageSync(object, context);
            }

            @Override
            public void onFinished(Object object) {
                gson_Object response = new gson_Object(object);
                if (response.getInt("error") == Data.TypeError.SinError.getValue()) {
                    // The response is merged into the client before VerInfoCliente opens, so that
                    // screen shows the new values.
                    UDT(response);
                    stopAnimating();
                    goToFragement(new VerInfoCliente());
                } else if (response.getInt("error") == Data.TypeError.Html.getValue()) {
                    stopAnimating();
                    showHTML(response.getString("message"));
                } else if (response.getInt("error") == Data.TypeError.SinSession.getValue()) {
                    checkSession(true, new Listener2() {
                        @Override public void onAction() {
                            // The retry reuses tbe; UDT clears tbe only after a successful merge.
                            getUDT(tbe);
                        }
                    });
                } else {
                    stopAnimating();
                    showMessege(response.getString("message"));
                }

            }

            @Override
            public void onProgress(int i) {
                // No aplica
            }
        });
    }

    /**
     * Copies values from the lookup response into the client's data. Each mapping's path is read
     * from the response; an alias cc has no value for is updated or appended in the extra list,
     * and an alias with a value is overwritten through setValue.
     */
    private void UDT(gson_Object response) {
        List<InfoCliente> infoClientes = cc.getExtra();
        String valor; boolean isNew;
        for (ParamToolBar r : tbe.response) {
            valor = findValue(r.path, response);
            // The first empty value stops the loop, so every later mapping is skipped as well.
            if (valor.equals(""))
                break;
            if (cc.findValue(r.alias, false).equals("")) {
                isNew = true;
                for (InfoCliente i : infoClientes)
                    if (i.alias.equals(r.alias)) {
                        i.valor = valor;
                        isNew = false;
                        break;
                    }
                if (isNew)
                    infoClientes.add(new InfoCliente(r.alias, valor));
            } else {
                cc.setValue(r.alias, valor, false);
            }
        }

        // The extras are saved and the recalculated result is copied to Gestion.c, so the open
        // credit sees it.
        cc.saveExtra(infoClientes);
        Gestion.c.result = cc.result;
        tbe = null;
    }

    /**
     * Reads a value by a slash-separated path. A null or empty path, a missing key or a bad index
     * all return "" instead of throwing.
     */
    private String findValue(String path, gson_Object g) {
        try {
            if (path == null || path.equals(""))
                return "";
            // A mutable copy is needed because the recursive overload removes segments as it
            // descends.
            return findValue( new ArrayList<>(Arrays.asList(path.split("/"))), g );
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Descends one segment per call; "name[i]" selects element i of array name. For
     * "data/items[2]/nombre" it reads object data, then element 2 of items as an object, and
     * finally the string nombre.
     */
    private String findValue(List<String> paths, gson_Object g) {
        if (paths.size() == 1) {
            /** tiene arreglo -> nombre[indice] **/
            if (paths.get(0).contains("[")) {
                String[] name = paths.get(0).split("\\[");
                // The index comes from the text between "[" and "]": "items[2]" splits into
                // "items" and "2]", and the "]" is removed before parsing.
                return g.getArray(name[0]).get( Integer.valueOf(name[1].replace("]", "")) ).getAsString();
            }
            return g.getString(paths.get(0));
        } else {
            /** tiene arreglo -> nombre[indice] **/
            if (paths.get(0).contains("[")) {
                String[] name = paths.get(0).split("\\[");
                gson_Object g2 = new gson_Object(g.getArray(name[0]).get( Integer.valueOf(name[1].replace("]", "")) ).getAsJsonObject());
                paths.remove(0);
                return findValue(paths, g2);
            } else {
                String path = paths.get(0);
                paths.remove(0);
                return findValue(paths, g.getGObject(path));
            }
        }
    }

    /**
     * Restores an expired session. With a stored "clave" and u.checkSession 1 it logs in again
     * silently; otherwise it shows a password popup whose cancel returns home. listener replaces
     * any earlier continuation, so only the latest runs.
     */
    public void checkSession(final boolean checkLoading, final Listener2 listener) {
        LSession = listener;
        if (!data.userPref.getUserPref("clave").equals("") && u.checkSession == 1 ){
            if (!PD.isShowing() && checkLoading)
                startAnimating();
            // A silent retry reads the stored password when the deferral fires, not when
            // checkSession is called.
            InteractiveZone.setTimeout(100, new InteractiveZone.OnCustomEventListener() {
                @Override public void onEvent(LinearLayout View) {
                    restoreSession(data.userPref.getUserPref("clave"), checkLoading);
                }
            });
        } else {
            // The spinner is stopped so it doesn't cover the password popup.
            if (checkLoading) stopAnimating();
            ViewManager popupLogin = setPopup(R.layout.popup_validar_session, R.color.negroTransparent);

            // The empty handler consumes taps on the dimmed background, so they don't reach the
            // screen underneath and don't close the popup.
            popupLogin.getView().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // NO OPT
                }
            });

            ((TextView)popupLogin.find(R.id.nombreC)).setText(getString(R.string.concat7, u.gestor));
            pass = popupLogin.findTextView(R.id.pass);

            /* Set OnClickListener */
            popupLogin.find(R.id.cancelar).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Cancel closes the popup and abandons the pending continuation by leaving for
                    // the main screen.
                    setPopup(0);

                    goToFragement(new HomeContentMain());
                }
            });
            popupLogin.find(R.id.aceptar).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The popup is closed before the request so the spinner, when checkLoading is
                    // true, is not hidden behind it.
                    setPopup(0);
                    if (pass != null) {
                        if (!PD.isShowing() && checkLoading)
                            startAnimating();
                        InteractiveZone.setTimeout(100, new InteractiveZone.OnCustomEventListener() {
                            @Override public void onEvent(LinearLayout View) {
                                restoreSession(pass.getText().toString(), checkLoading);
                            }
                        });
                    }
                }
            });
        }
    }

    /**
     * Performs the session login with the given password. On success it stores the new token and
     * idToken, mirrors the token into the "SID" preference and runs the continuation; on failure
     * it shows the error and sets u.checkSession to 0.
     */
    private void restoreSession(String pass, final boolean checkLoading) {
        if (!PD.isShowing() && checkLoading)
            startAnimating();
        new Data(context).restoreSession(pass, new DB.Listener() {
            @Override
            public void onLoad(Object object) {
                messageSync(object, context);
            }

            @Override
            public void onFinished(Object object) {
                if (checkLoading)
                    stopAnimating();
                ResponseSession response = (ResponseSession) object;
                if (response.error == Data.TypeError.SinError.getValue()) {
                    u.token = response.token;
                    u.idToken = response.idToken;
                    u.update();
                    data.userPref.setUserPref("SID", u.token);

                    if (LSession != null) {
                        // The spinner is shown again because the continuation is usually another
                        // request that expects it.
                        if (checkLoading)
                            startAnimating();
                        LSession.onAction();
                    }
                } else {
                    if (response.error == Data.TypeError.Html.getValue()) {
                        showHTML((Activity) context, response.message);
                    } else {
                        Toast.makeText(context, response.message, Toast.LENGTH_LONG).show();
                    }
                    try {
                        // With checkSession at 0, the next checkSession call shows the password
                        // popup instead of retrying the stored password.
                        u.checkSession = 0;
                        u.update();
                    } catch (Exception e) {
                        Log("Error:restoreSession");
                    }
                }

                // The continuation is cleared on both paths, so a failed restore drops the pending
                // action.
                LSession = null;

            }

            @Override
            public void onProgress(int i) {
                // No aplica
            }
        });
    }

    /********************* UTILS VIEW **********************/
    public void clear() {
        // One second after a navigation or logout it asks the runtime for finalization and garbage
        // collection.
        InteractiveZone.setTimeout(1000, new InteractiveZone.OnCustomEventListener() {
            @Override
            public void onEvent(LinearLayout View) {
                System.runFinalization();
                Runtime.getRuntime().gc();
                System.gc();
            }
        });
    }

    /**
     * Writes save as UTF-8 to <external storage>/<path>/<name>, creating the folder and file when
     * missing and overwriting any content. Returns false on any exception, true otherwise.
     */
    private boolean createFile(String path, String name, String save) {
        try {
            File myFile = new File(Environment.getExternalStorageDirectory(), path);
            myFile = new File(myFile, name);

            if (!myFile.exists()) {
                if (myFile.getParentFile().mkdirs()) {
                    if (debug) Log("File mkdirs: " + myFile.getPath());
                }
                if (myFile.createNewFile()) {
                    if (debug) Log("File createNewFile: " + myFile.getName());
                }
            }

            FileOutputStream fop = null;
            try {
                // append false truncates the file, so each export replaces the earlier content.
                fop = new FileOutputStream(myFile, false);
                byte[] bytesArray = save.getBytes(StandardCharsets.UTF_8);
                fop.write(bytesArray);
            } finally {
                if (fop != null) {
                    fop.flush();
                    fop.close();
                }
            }
        } catch (Exception e) {
            Log("Error:createFile");
            if (debug) e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * Same write as the three-argument version but to the fixed CD_Json/Json.txt, used by Print
     * for long strings; failures are only logged.
     */
    private static void createFile(String save) {
        try {
            File myFile = new File(Environment.getExternalStorageDirectory(), "CD_Json");
            myFile = new File(myFile, "Json.txt");

            if (!myFile.exists()) {
                if (myFile.getParentFile().mkdirs()) {
                    if (debug) Log("File mkdirs: " + myFile.getPath());
                }
                if (myFile.createNewFile()) {
                    if (debug) Log("File createNewFile: " + myFile.getName());
                }
            }

            FileOutputStream fop = null;
            try {
                fop = new FileOutputStream(myFile, false);
                byte[] bytesArray = save.getBytes(StandardCharsets.UTF_8);
                fop.write(bytesArray);
            } finally {
                if (fop != null) {
                    fop.flush();
                    fop.close();
                }
            }
        } catch (Exception e) {
            Log("Error:createFile");
            if (debug) e.printStackTrace();
        }
    }

    /********************* CONF PROGRESSDIALOG **********************/
    public static void messageSync(Object object, Context context) {
        // Starts the loading text for a request. A LoadingMSG payload is rotated; null, or any
        // object that fails the cast, falls back to the single default message. The context is
        // kept for a later dialog rebuild.
        PDContext = context;
        try {
            if (object != null) {
                l = (LoadingMSG) object;
            } else {
                messageDefaultSync(context);
            }
        } catch (Exception e) {
            messageDefaultSync(context);
            e.printStackTrace();
        }
        messageSync(0);
    }

    /**
     * Builds a one-message LoadingMSG from loadingDefault, so messageSync(0) shows it once and
     * clears it.
     */
    private static void messageDefaultSync(Context context) {
        l = new LoadingMSG();
        l.msgs = new String[]{ context.getString(R.string.loadingDefault) };
        Log("Error:messageSync");
    }

    /**
     * With one message it shows it and clears l. With several it shows msgs[j] and schedules j+1
     * five seconds later, wrapping: for three messages the order is 0, 1, 2, then 3 resets to 0.
     * The loop ends when stopAnimating clears l, because both branches need l to be non-null.
     */
    private static void messageSync(int j) {
        if (l != null && l.msgs.length == 1) {
            showLoading(l.msgs[0]);
            clearL();
        } else if (l != null && l.msgs.length > 1) {
            // vuelve al primer mensaje al terminar la lista
            if (l.msgs.length <= j)
                j = 0;
            showLoading(l.msgs[j]);
            final int next = j + 1;
            InteractiveZone.setTimeout(5000, new InteractiveZone.OnCustomEventListener() {
                @Override
                public void onEvent(LinearLayout View) {
                    messageSync(next);
                }
            });
        }
    }

    /**
     * When both l.i and l.n are set, the message is treated as a format string and they fill its
     * placeholders in that order. If the percentage mode matches the dialog already built, the
     * text and indeterminate flag are updated in place; otherwise the dialog is torn down and
     * rebuilt in the new style.
     */
    private static void showLoading(String msg) {
        if (l.i != null && l.n != null) {
            msg = String.format(msg, l.i, l.n);
        }
        if (lastTypeLoading == l.percentage) {
            PD.setMessage(msg);
            PD.setIndeterminate(!l.percentage);
        } else {
            PD.hide();
            PD.cancel();
            PD.dismiss();
            // The rebuild uses PDContext because this method is static and has no activity of its
            // own.
            confLoading(PDContext, msg, !l.percentage);
            lastTypeLoading = l.percentage;
        }
    }

    private static void clearL() {
        l = null;
    }

    /**
     * 0 lets startAnimating show the default spinner; any other value suppresses it.
     */
    private void setTypeLoading(int typeLoading) {
        this.typeLoading = typeLoading;
    }

    /**
     * Shows the default spinner, unless PD is missing or already showing, or typeLoading is not 0.
     */
    public void startAnimating() {
        if (!PDisAvalible())
            return;
        if (typeLoading == 0) {
            confLoading(context, context.getString(R.string.loadingDefault), true);
        }
    }

    /**
     * Shows the spinner on the given context, without the availability check that the no-argument
     * version makes.
     */
    public void startAnimating(Context context) {
        if (typeLoading == 0) {
            confLoading(context, context.getString(R.string.loadingDefault), true);
        }
    }

    /**
     * Clearing l stops the message rotation before the dialog is hidden.
     */
    public void stopAnimating() {
        clearL();
        PD.hide();
        PD.cancel();
    }

    /**
     * Replaces the static PD with a new non-cancelable dialog, horizontal when not indeterminate
     * and a spinner otherwise, with a 0–100 range. Failures, such as a context that can no longer
     * show windows, are logged and leave the new PD unshown.
     */
    private static void confLoading(Context context, String msg, boolean indeterminate) {
        try {
            PD = new ProgressDialog(context);
            if (!indeterminate) {
                PD.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            } else {
                PD.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            }
            PD.setMessage(msg);
            PD.setIndeterminate(indeterminate);
            PD.setMax(100);
            PD.setProgress(0);
            PD.setCancelable(false);
            PD.show();
        } catch (Exception e) {
            Log("Error:confLoading");
            if (debug) e.printStackTrace();
        }
    }

    /**
     * True when a dialog exists and is hidden, which is the condition for starting a new request.
     */
    public static boolean PDisAvalible() { return (PD != null && !PD.isShowing()); }

    /**
     * True only when a dialog exists and is on screen.
     */
    public static boolean PDisShowing() { return (PD != null && PD.isShowing()); }

    /********************* CONF TOOLBAR **********************/
    public View setTittle(int idLayout) {
        // Inflates a layout into the action bar's custom view and returns it for the caller to
        // fill in; the title text itself is hidden by createBarMenu.
        LayoutInflater inflater = LayoutInflater.from(context);
        View customToolbar = inflater.inflate(idLayout, null);
        actionBar.setCustomView(customToolbar);
        return customToolbar;
    }

    /********************* CONF SUB_MENU **********************/
    public ViewManager setSubMenu(int r) {
        // Clears the bottom bar and, for a non-zero resource, adds that layout. Passing 0 leaves
        // the bar empty.
        final ViewManager subMenuB = new ViewManager(context, R.id.bottomBar);
        subMenuB.removeAllViews();
        if (r != 0) subMenuB.addView(r);
        return subMenuB;
    }

    /**
     * Installs the home bottom bar and binds its five shortcuts to portfolio, categories,
     * announcements, nearby clients and route.
     */
    public void setSubMenuHome() {
        ViewManager subMenu = setSubMenu(R.xml.sub_menu_home);


        // The badge starts hidden; getNotificationAnuncios decides whether to show it.
        subMenu.find(R.id.notification_anuncio).setVisibility(View.GONE);

        subMenu.find(R.id.click1).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                irACartera();
            }
        });

        subMenu.find(R.id.click2).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                goToFragement(new Categorias());
            }
        });

        subMenu.find(R.id.click3).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                goToFragement(new Anuncios());
            }
        });

        getNotificationAnuncios();

        subMenu.find(R.id.click4).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                goToFragement(new ClientesCercanos());
            }
        });

        subMenu.find(R.id.click5).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                goRuta();
            }
        });
    }

    /**
     * Skipped entirely when dontCheckAds is 1. On the home screen the cached count appears first
     * and is then refreshed from the server; elsewhere only the cache is used.
     */
    private void getNotificationAnuncios() {
        if (new ConfApp().getConf().dontCheckAds == 1) return;
        if (inHome) {
            // show the cached count first, then refresh it
            getNotificationAnunciosLocal();
            getCountAnuncios(new ListenerAnuncios() {
                @Override
                public void onError(int error) {
                    if (inHome) activity.findViewById(R.id.notification_anuncio).setVisibility(View.GONE);
                }

                @Override
                public void onCount(int count) {
                    if (inHome) {
                        // The new count is cached in "newAnuncios", so other screens can show it
                        // without a request.
                        getInstance.data.userPref.setUserPref("newAnuncios", Integer.toString(count));
                        activity.findViewById(R.id.notification_anuncio).setVisibility(View.GONE);
                        // A count of 0 leaves the badge hidden.
                        if (count == 0) return;
                        activity.findViewById(R.id.notification_anuncio).setVisibility(View.VISIBLE);
                        ((TextView) activity.findViewById(R.id.newAnuncios)).setText(Integer.toString(count));
                    }
                }

                @Override
                public void onAction(List<Anuncio> news, List<Anuncio> olds) {

                }
            });
        } else {
            getNotificationAnunciosLocal();
        }
    }

    /**
     * Shows the cached count. A missing or empty value hides the badge, a positive one shows it,
     * and 0 leaves the badge as it was.
     */
    private void getNotificationAnunciosLocal() {
        String count = getInstance.data.userPref.getUserPref("newAnuncios");
        if (count == null || count.equals("")) {
            activity.findViewById(R.id.notification_anuncio).setVisibility(View.GONE);
        } else {
            if (Integer.parseInt(count) > 0) {
                activity.findViewById(R.id.notification_anuncio).setVisibility(View.VISIBLE);
                ((TextView) activity.findViewById(R.id.newAnuncios)).setText(count);
            }
        }
    }

    /**
     * Shows a layout in the shared popup with the default dimmed background; 0 closes it.
     */
    public ViewManager setPopup(int view) {
        return setPopup(view, R.color.negroTransparent2, false);
    }

    /**
     * Same as setPopup(view), and also registers an action that runs once when a back press closes
     * this popup.
     */
    public ViewManager setPopup(int view, Listener2 onBackPopup) {
        this.onBackPopup = onBackPopup;
        return setPopup(view, R.color.negroTransparent2, false);
    }

    public ViewManager setPopup(int view, int color) {
        return setPopup(view, color, false);
    }

    /**
     * Uses the single #popup container, so showing one popup replaces whatever it held. 0 hides it
     * and clears popup and popupLock. With lock true, back presses leave the popup open. The
     * keyboard is hidden in both cases.
     */
    public ViewManager setPopup(int view, int color, boolean lock) {
        ViewManager vm = new ViewManager(context, R.id.popup);
        vm.removeAllViews();
        if (view != 0) {
            popup = true;
            popupLock = lock;
            vm.getView().setVisibility(View.VISIBLE);
            vm.addView(view);
        } else {
            popup = false;
            popupLock = false;
            vm.getView().setVisibility(View.GONE);
        }
        General.hideKeyboard(activity);
        vm.getView().setBackgroundColor(getResources().getColor(color));
        return vm;
    }

    /**
     * Bottom-sheet variant filling contentPopup inside #popupBottom. It sets popup, so back
     * presses close the shared popup state, but never popupLock, and it keeps the layout's
     * background color.
     */
    public ViewManager setPopupBottom(int view) {
        ViewManager vm = new ViewManager(context, R.id.popupBottom);
        ViewManager vmC = new ViewManager(context, vm.find(R.id.contentPopup));

        vmC.removeAllViews();
        if (view != 0) {
            popup = true;
            vm.getView().setVisibility(View.VISIBLE);
            vmC.addView(view);
        } else {
            popup = false;
            vm.getView().setVisibility(View.GONE);
        }
        General.hideKeyboard(activity);
        return vm;
    }

    /**
     * Replaces the content of home_main with f after closing any overlay; while locked it only
     * shows the lock message. onBtnHome is reset, so the new screen must set its own home action.
     */
    public void goToFragement(Fragment f) {
        if (html) showHTML("");
        if (img) imagePreview("");

        if (lock) showMessege(msgLock);
        else {
            onBtnHome = null;
            ViewManager vm = new ViewManager(context, R.id.home_main);
            vm.removeAllViews();
            vm.addFragment(f);
            clear();
        }
    }

    /**
     * Navigation used for going back. With back false, backPressed is raised so the next
     * Fragment_list.add records nothing, and a history entry of the same class at the end is
     * dropped before the screen is shown.
     */
    public void goToFragement(Fragment f, boolean back) {
        if (html) showHTML("");
        if (img) imagePreview("");

        if (lock) showMessege(msgLock);
        else {
            backPressed = !back;
            fragmentList.removeIfLast(f);
            onBtnHome = null;
            ViewManager vm = new ViewManager(context, R.id.home_main);
            vm.removeAllViews();
            vm.addFragment(f);
            clear();
        }
    }

    /**
     * Logs analytics event "Event1" with the screen name and the company alias, taken from alias
     * or else from the stored configuration. Empresa is omitted when neither is available.
     */
    public void setScreenName(String name){
        Bundle params = new Bundle();
        params.putString("Pantalla", name);

        if (alias != null && !alias.equals("")) {
            params.putString("Empresa", alias);
        } else {
            ResponseEmpresa re = data.getConfE();
            if(re!=null && re.data != null){
                params.putString("Empresa", re.data.alias);
            }
        }
        mFirebaseAnalytics.logEvent("Event1", params);
    }

    /**
     * Removes every !, " and ' character; for example it's "ok"! becomes its ok.
     */
    public static String replaceCaracters(String txt) {
        return txt.replaceAll("!", "")
                .replaceAll("\"", "")
                .replaceAll("'", "");
    }

    /**
     * Opens the portfolio with the default category for each list type: 0 for clients, 31 for
     * groups, 61 for organizations.
     */
    public void irACartera() {
        irACartera(0, 31, 61);
    }

    /**
     * Categorias.typeC picks which list opens and which category is preselected; initRcView resets
     * that list before it is shown. Any other typeC value does nothing.
     */
    public void irACartera(int category1, int category2, int category3) {
        if (Categorias.typeC == 1) {
            Categorias.setCategoria(1, category1);
            Cartera.initRcView();
            goToFragement(new Cartera());
        } else if (Categorias.typeC == 2) {
            Categorias.setCategoria(2, category2);
            CarteraGrupo.initRcView();
            goToFragement(new CarteraGrupo());
        } else if (Categorias.typeC == 3) {
            Categorias.setCategoria(3, category3);
            CarteraOrganizacion.initRcView();
            goToFragement(new CarteraOrganizacion());
        }
    }

    /**
     * Opens client list category 2 and keeps the list state as it was; irProspectoClear also
     * resets it.
     */
    public void irProspecto() {
        Categorias.setCategoria(1, 2);
        goToFragement(new Cartera());
    }

    public void irProspectoClear() {
        Categorias.setCategoria(1, 2);
        Cartera.initRcView();
        goToFragement(new Cartera());
    }

    /**
     * Builds a phone spinner for the current credit. Picking a number records a call activity
     * ("LLM") stamped with time and GPS, stores it as the pending call in VerInfoCliente.r and
     * opens Gestion. While a call is pending, a new pick only shows a message.
     */
    private SpinAdapter telToCall(List<TelefonosCliente> list, int id) {
        return new TelefonosCliente().createSpinner(
                list,
                id,
                R.layout.default_spinner,
                R.layout.default_drop_down, "telefono",
                new Execute.Listener() {
                    @Override
                    public void onChange(Object item) {
                        if (VerInfoCliente.r == null) {
                            TelefonosCliente tel = (TelefonosCliente) item;
                            RegistroActividades rr = new RegistroActividades();
                            rr.idRegistroActividad = rr.getMax();
                            rr.venceHoy = (Gestion.c.cuotaVenceHoy);
                            // Ids of 0 in Gestion.c are stored as null, so an absent link is not
                            // saved as id 0.
                            rr.idCredito = Gestion.c.idCredito == 0 ? null : Gestion.c.idCredito;
                            rr.idCliente = Gestion.c.idCliente == 0 ? null : Gestion.c.idCliente;
                            rr.idClienteP = Gestion.c.idClienteP == 0 ? null : Gestion.c.idClienteP;
                            rr.idClienteCampania = Gestion.c.idClienteCampania == 0 ? null : Gestion.c.idClienteCampania;
                            rr.idCampania = Gestion.c.idCampania == 0 ? null : Gestion.c.idCampania;
                            rr.idGestor = u.idGestor;
                            rr.idActividad = new Actividades().getIdActividad("LLM");
                            Date_Picker.DateTime dt = new Date_Picker.DateTime();
                            rr.fechaGestion = dt.getDateTime();
                            // GPS is stamped before the phone number and call flag are set;
                            // gpsRegistro also tags home or business distance for the client.
                            gpsRegistro(rr);
                            rr.telefono = tel.telefono;
                            rr.isllamada = 1;
                            // The pending call and the Gestion screen depend on a successful
                            // insert; a failed insert leaves VerInfoCliente.r null.
                            if (rr.insert()) {
                                VerInfoCliente.r = rr;
                                goToFragement(new Gestion());
                            }
                        } else {
                            showMessege("Completar Llamada Anterior");
                        }
                    }
                }).setPrompt("Teléfonos");
    }

    /**
     * Blocks or allows navigation; msg is the text shown when a navigation is refused.
     */
    public void setLock(boolean isLock, String msg) {
        lock = isLock;
        msgLock = msg;
    }

    /**
     * Sets the main menu icon and title and hides the right icon. The catch covers calls made
     * before onPrepareOptionsMenu has captured the items.
     */
    public void setIcoMenu(int ico, String text) {
        try {
            btnHome2.setIcon(ico);
            btnHome2.setTitle(text);
            btnHome3.setVisible(false);
        } catch (Exception e) {
            Log("Error: setIcoMenu");
            if (Home.debug) e.printStackTrace();
        }
    }

    /**
     * Restores a saved icon with the title "Home"; the overlays use it to undo their close icon.
     */
    private void setIcoMenu(Drawable ico) {
        try {
            btnHome2.setIcon(ico);
            btnHome2.setTitle("Home");
            btnHome3.setVisible(false);
        } catch (Exception e) {
            Log("Error: setIcoMenu");
            if (Home.debug) e.printStackTrace();
        }
    }

    /**
     * Same as the two-argument version but also shows btnHome3 with icoRight.
     */
    public void setIcoMenu(int ico, String text, int icoRight) {
        try {
            btnHome2.setIcon(ico);
            btnHome2.setTitle(text);
            btnHome3.setVisible(true);
            btnHome3.setIcon(icoRight);
        } catch (Exception e) {
            Log("Error: setIcoMenu");
            if (Home.debug) e.printStackTrace();
        }
    }

    private void goRuta() {
        goToFragement(new MiRuta());
    }

    /**
     * Picks the return screen from configuration: nearby clients when backNear is 1, otherwise the
     * main screen.
     */
    public void goDynamic() {
        if (new ConfApp().getConf().backNear == 1) {
            goToFragement(new ClientesCercanos());
        } else goToFragement(new HomeContentMain());
    }

    /**
     * Returns the device position as text, or "" when no location fix exists.
     */
    public String getLocation() {
        return gps.getLocation() != null ? gps.getLocationString() : "";
    }

    public void checkGPS() {
        gps.checkGPS();
    }

    /**
     * Sets the target credit and whether home or business, then captures with no completion
     * callback.
     */
    public void gpsCarteraAll(CarteraAll c, boolean gpsCasa) {
        ca = c;
        this.gpsCasa = gpsCasa;
        gpsCarteraAll(null);
    }

    /**
     * Captures the location of ca. With swipe geocoding the GeocodeManager supplies coordinates
     * plus address parts; otherwise the current fix is used. When that fix isn't ready the method
     * returns without saving, and the listener is not called.
     */
    public void gpsCarteraAll(Listener2 listener) {
        LOnSavedGeo = listener;
        GeocodeManager.ConfGeocodeGeneral();
        if (GeocodeManager.useSwipeGeocode) {
            gcm = new GeocodeManager(((Activity) this.context));
            gcm.event = new GeocodeManager.Listener() {
                @Override
                public void onSuccess(Geocode g) {
                    // The GPSGEO row belongs to the client when idCliente is positive and to the
                    // prospect otherwise, and is chosen by gpsCasa.
                    updateGPSGEO(g.latitud, g.longitud, false, g, ca.idCliente > 0 ? new GPSGEO().getCliente(ca.idCliente, gpsCasa) : new GPSGEO().getProspecto(ca.idProspecto, gpsCasa));
                }

                @Override
                public void onFinish() {
                    // Dropping the manager once it finishes lets the next capture create a fresh
                    // one.
                    gcm = null;
                }
            };
            gcm.start();
        } else {
            if (!gps.isReady()) return;
            updateGPSGEO(gps.getLatitude(), gps.getLongitude(), false, ca.idCliente > 0 ? new GPSGEO().getCliente(ca.idCliente, gpsCasa) : new GPSGEO().getProspecto(ca.idProspecto, gpsCasa));
        }
    }

    /**
     * Same capture as gpsCarteraAll but for the prospect in pro, with no completion listener.
     */
    public void gpsPro() {
        GeocodeManager.ConfGeocodeGeneral();
        if (GeocodeManager.useSwipeGeocode) {
            gcm = new GeocodeManager(((Activity) this.context));
            gcm.event = new GeocodeManager.Listener() {
                @Override
                public void onSuccess(Geocode g) {
                    updateGPSGEO(g.latitud, g.longitud, true, g, new GPSGEO().getProspecto(pro.idProspecto, gpsCasa));
                }

                @Override
                public void onFinish() {
                    gcm = null;
                }
            };
            gcm.start();
        } else {
            if (!gps.isReady()) return;
            updateGPSGEO(gps.getLatitude(), gps.getLongitude(), true, new GPSGEO().getProspecto(pro.idProspecto, gpsCasa));
        }
    }

    private void updateGPSGEO(String latitud, String longitud, boolean isPro, GPSGEO gpsGEO) {
        updateGPSGEO(latitud, longitud, isPro, null, gpsGEO);
    }

    /**
     * Stores a captured location: the casa flag, coordinates and, with a geocode, the address
     * parts. An existing row (id > 0) is updated; otherwise it is linked to the prospect or the
     * credit's client and prospect and inserted. The owner record is then updated, category 21
     * recomputed, a confirmation shown and LOnSavedGeo run once.
     */
    private void updateGPSGEO(String latitud, String longitud, boolean isPro, Geocode g, GPSGEO gpsGEO) {
        gpsGEO.casa = gpsCasa ? 1 : 0;
        gpsGEO.latitud = latitud;
        gpsGEO.longitud = longitud;
        if (g != null) {
            gpsGEO.address = g.address;
            gpsGEO.street_number = g.street_number;
            gpsGEO.route = g.route;
            gpsGEO.locality = g.locality;
            gpsGEO.administrative_area_level_2 = g.administrative_area_level_2;
            gpsGEO.administrative_area_level_1 = g.administrative_area_level_1;
            gpsGEO.country = g.country;
            gpsGEO.postal_code = g.postal_code;
        }


        if (gpsGEO.idGPSGEO > 0) gpsGEO.update();
        else {
            if (isPro) {
                gpsGEO.idProspecto = pro.idProspecto;
            } else {
                // A credit can carry both a client and a prospect id, and each positive id is
                // linked.
                if (ca.idCliente > 0) gpsGEO.idCliente = ca.idCliente;
                if (ca.idProspecto > 0) gpsGEO.idProspecto = ca.idProspecto;
            }
            // New rows take their id from getMax before the insert.
            gpsGEO.idGPSGEO = gpsGEO.getMax();
            gpsGEO.insert();
        }

        if (!isPro) {
            ca.updateGEO(gpsGEO);
        } else {
            pro.updateGEO(gpsGEO);
        }
        // Category 21 is recomputed so the counts reflect the new location.
        new Func_Proyect().reCateI(21);
        showMessege(getResources().getString(R.string.coord_join_ok));

        if (LOnSavedGeo != null) {
            LOnSavedGeo.onAction();
            LOnSavedGeo = null;
        }
    }

    /**
     * Stores the current fix on a guarantor, with change = 1, when the GPS is ready; otherwise it
     * does nothing, with no message.
     */
    private void gpsFiador(Fiador f) {
        if (!gps.isReady()) return;
        f.change = 1;
        f.latitud = gps.getLatitude();
        f.longitud = gps.getLongitude();
        f.update();
        showMessege(this.getResources().getString(R.string.coord_join_ok));
    }

    /**
     * Stamps an activity record with the current fix and time. When the client's credit is found,
     * it tags the record home (1) or business (2) by whichever stored location is closer, with
     * that distance.
     */
    public void gpsRegistro(RegistroActividades ra) {
        ra.latitud = gps.getLatitude();
        ra.longitud = gps.getLongitude();
        ra.horaGPS = gps.getLocationTime();

        // tag the activity with home (1) or business (2) and its distance
        try {
            CarteraClientes cc = new CarteraClientes().getCarteraClientes_cliente(ra.idCliente);
            // When the lookup returns idCredito -1, casa and distancia are left as they were.
            if (cc.idCredito != -1) {
                Float distCasa = distance(ra.latitud, ra.longitud, cc.latitud, cc.longitud);
                Float distNegocio = distance(ra.latitud, ra.longitud, cc.latitudNegocio, cc.longitudNegocio);
                // Neither stored location could be measured, for example both are empty, so no tag
                // is set.
                if (distCasa == null && distNegocio == null) {
                    ra.casa = null;
                    ra.distancia = null;
                } else if (distCasa != null && (distNegocio == null || !(distCasa > distNegocio))) {
                    if (distNegocio == null || distCasa <= distNegocio) {
                        ra.casa = 1;
                        ra.distancia = (double) distCasa;
                    }
                } else {
                    // Reached when home is missing or farther: home null and business 3.0 give
                    // casa 2 and distancia 3.0.
                    ra.casa = 2;
                    ra.distancia = (double) distNegocio;
                }
            }
        } catch (Exception e) {
            // Any failure, such as a missing record field, clears both tags instead of leaving
            // partial values.
            ra.casa = null;
            ra.distancia = null;
        }
    }

    /**
     * Stamps a survey answer with the current fix.
     */
    public void gpsEncuestaR(EncuestaRespondida er) {
        er.latitud = gps.getLatitude();
        er.longitud = gps.getLongitude();
    }

    /**
     * Stores the current fix on the group's GPS row when the GPS is ready. An empty latitude shows
     * an error and saves nothing; update chooses between updating the existing row and inserting
     * one linked to the group. Group category 39 is then recomputed.
     */
    public void gpsGru(GruposAdesco gruposAdesco, boolean update) {
        if (!gps.isReady()) return;
        gruposAdesco.gpsGG.latitud = gps.getLatitude();
        gruposAdesco.gpsGG.longitud = gps.getLongitude();


        if (gruposAdesco.gpsGG.latitud.equals("")) {
            showMessege(this.getResources().getString(R.string.coord_join_error));
            return;
        }
        if (update) gruposAdesco.gpsGG.update();
        else {
            gruposAdesco.gpsGG.idGrupoAdesco = gruposAdesco.idGrupoAdesco;
            gruposAdesco.gpsGG.insert();
        }

        gruposAdesco.updateGEO();
        new Func_Proyect().reValueCateG(39);
        showMessege(this.getResources().getString(R.string.coord_join_ok));
    }

    /**
     * Builds the home or business location menu for a credit. Without a location it offers add, as
     * GEO or GEO-PIC according to the geoPic setting; with one it offers replace, picture viewing
     * when any image exists, map and directions. onFinishGPS is cleared so the capture ends in an
     * adapter refresh.
     */
    private void menuGpsCliente(CarteraAll c, boolean gpsCasa) {
        lm.clear();
        ca = c;
        this.gpsCasa = gpsCasa;
        onFinishGPS = null;
        title = gpsCasa ? "GEO de casa" : "GEO de negocio";

        if (gpsCasa ? !c.isCasa() : !c.isOficina()) {
            if (new ConfApp().getConf().geoPic == 0)
                lm.add(new More("ca_add_GPS", "Agregar GEO"));
            else lm.add(new More("ca_add_GPS_img", "Agregar GEO-PIC"));
        } else {
            if (new ConfApp().getConf().geoPic == 0)
                lm.add(new More("ca_sustituir_GPS", "Sustituir GEO"));
            else {
                lm.add(new More("ca_sustituir_GPS_img", "Sustituir GEO-PIC"));
                // The local (imgG) and remote (geoPic) images loaded here feed the "ca_view_img"
                // action, so they must be loaded before that option is dispatched.
                imgG = new FileActividad().getFile(c.idCliente, gpsCasa ? 1 : 0);
                geoPic = new GEO_Pic().getGeoPic_C(c.idCliente, gpsCasa ? 1 : 0);
                if (imgG.size() > 0 || geoPic.size() > 0)
                    lm.add(new More("ca_view_img", "Ver GEO-PIC"));
            }
            lm.add(new More("ca_view", "Ver en mapa"));
            lm.add(new More("ca_dir", "Direcciones"));
        }

        new More().createSpinner(
                lm,
                R.id.spnReporte,
                R.layout.default_spinner,
                R.layout.default_drop_down, "name",
                new Execute.Listener() {
                    @Override
                    public void onChange(Object item) {
                        actionMore((More) item);
                    }
                }).setPrompt(title).spinner.performClick();
    }

    /**
     * Location menu for a prospect; listener runs after "Agregar GEO". No picture options are
     * offered here.
     */
    public void menuGpsProspecto(Prospecto p, boolean gpsCasa, Listener2 listener) {
        lm.clear();
        pro = p;
        this.gpsCasa = gpsCasa;
        onActionExtra = listener;
        title = gpsCasa ? "GEO de casa" : "GEO de negocio";

        if (gpsCasa ? !p.isCasa() : !p.isOficina()) {
            lm.add(new More("pro_add_GPS", "Agregar GEO"));
        } else {
            lm.add(new More("pro_sustituir_GPS", "Sustituir GEO"));
            lm.add(new More("pro_view", "Ver en mapa"));
            lm.add(new More("pro_dir", "Direcciones"));
        }

        new More().createSpinner(
                lm,
                R.id.spnReporte,
                R.layout.default_spinner,
                R.layout.default_drop_down, "name",
                new Execute.Listener() {
                    @Override
                    public void onChange(Object item) {
                        actionMore((More) item);
                    }
                }).setPrompt(title).spinner.performClick();
    }

    /**
     * Lists the credit's guarantors and opens the chosen one's location menu. With no guarantors
     * nothing opens, and the prompt reuses whatever the title field holds.
     */
    private void menuFiador(CarteraAll ca ) {
        this.ca=ca;
        this.onFinishGPS=null;
        if(ca.fiadores.size() > 0 ){
            Fiador fiadorAll = new Fiador();
            fiadorAll.createSpinner( ca.fiadores, R.id.spnReporte, R.layout.default_spinner, R.layout.default_drop_down, "nombre", new Execute.Listener() {
                @Override
                public void onChange( Object object ) {
                    menuGpsFiador((Fiador) object);
                }
            }).setPrompt(title).spinner.performClick();
        }
    }

    /**
     * Guarantor location menu. gpsCasa is forced to true, because a guarantor has one location,
     * stored and looked up with casa 1.
     */
    private void menuGpsFiador(Fiador f ){
        lm.clear();

        this.caF=f;
        this.gpsCasa=true;
        this.title="GEO de "+caF.nombre;
        if( !f.isCoord() ) {
            //AGREGAR GPS// AGREGAR GPS IMG
            if (new ConfApp().getConf().geoPic == 0) {
                lm.add(new More("ca_add_GPS_f", "Agregar GEO"));
            }else {
                lm.add(new More("ca_add_GPS_img_f", "Agregar GEO-PIC"));
            }
        }else{
            //MODIFICAR GPS// MODIFICAR IMG
            if (new ConfApp().getConf().geoPic == 0) {
                lm.add(new More("ca_sustituir_GPS_f", "Sustituir GEO"));
            }else{
                lm.add(new More("ca_sustituir_GPS_img_f","Sustituir GEO-PIC"));

                imgG=new FileActividad().getFileF(this.caF.idFiador,(gpsCasa)?1:0);
                geoPic=new GEO_Pic().getGeoPic_F(this.caF.idFiador,1);
                if(imgG.size() > 0 || geoPic.size() > 0)
                    lm.add( new More("ca_view_img_f","Ver GEO-PIC"));
            }

            lm.add(new More("ca_view_f","Ver en mapa"));
            lm.add(new More("ca_dir_f","Direcciones"));
        }


        More fiadorAll = new More();
        fiadorAll.createSpinner( lm, R.id.spnReporte, R.layout.default_spinner, R.layout.default_drop_down, "name", new Execute.Listener() {
            @Override
            public void onChange( Object object ) {
                actionMore( (More) object );
            }
        }).setPrompt(title).spinner.performClick();
    }

    /**
     * Group location menu with the same add, replace, view, map and directions structure; the
     * images are looked up by group id alone.
     */
    private void menuGpsGrupo(GruposAdesco f ){
        lm.clear();

        this.g=f;
        if( !g.isCoord() ) {
            //AGREGAR GPS// AGREGAR GPS IMG
            if (new ConfApp().getConf().geoPic == 0) {
                lm.add(new More("g_add_GPS", "Agregar GEO"));
            }else {
                lm.add(new More("g_add_GPS_img", "Agregar GEO-PIC"));
            }
        }else{
            //MODIFICAR GPS// MODIFICAR IMG
            if (new ConfApp().getConf().geoPic == 0) {
                lm.add(new More("g_sustituir_GPS", "Sustituir GEO"));
            }else{
                lm.add(new More("g_sustituir_GPS_img","Sustituir GEO-PIC"));

                imgG=new FileActividad().getFileG(this.g.idGrupoAdesco);
                geoPic  =new GEO_Pic().getGeoPic_G(this.g.idGrupoAdesco);
                if(imgG.size() > 0 || geoPic.size() > 0)
                    lm.add( new More("g_view_img","Ver GEO-PIC"));
            }

            lm.add(new More("g_view","Ver en mapa"));
            lm.add(new More("g_dir","Direcciones"));
        }


        More fiadorAll = new More();
        fiadorAll.createSpinner( lm, R.id.spnReporte, R.layout.default_spinner, R.layout.default_drop_down, "name", new Execute.Listener() {
            @Override
            public void onChange( Object object ) {
                actionMore( (More) object );
            }
        }).setPrompt(title).spinner.performClick();
    }

    //PREVIEW IMAGE
    public void imagePreview( String b64 ) {
        // Shows one Base64 image full screen, or closes the preview when b64 is "". Opening saves
        // the current home icon and shows a close icon; closing restores it and puts back the
        // placeholder. The arrows are hidden because there is a single image.
        final View view = findViewById( R.id.previewImg );
        final ImageView iv = activity.findViewById( R.id.imgPreview );
        final View closeImg = findViewById( R.id.btnBack );
        final View nextImg = findViewById( R.id.btnNext );
        closeImg.setVisibility( View.GONE );
        nextImg.setVisibility( View.GONE );

        // The empty handler stops taps on the overlay from reaching the screen behind it.
        view.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick( View view ) {
            }
        } );

        if( b64.equals( "" ) ) {
            img = false;
            view.setVisibility( View.GONE );
            iv.setImageResource( R.drawable.calc2 );
            setIcoMenu( lastIcoHome );
        } else {
            img = true;
            view.setVisibility( View.VISIBLE );

            // The icon is saved before it is swapped, so closing restores what the screen had.
            lastIcoHome = btnHome2.getIcon();
            setIcoMenu( R.drawable.x, "Back" );

            byte[] decodedString = Base64.decode( b64, Base64.DEFAULT );
            Bitmap decodedByte = BitmapFactory.decodeByteArray( decodedString, 0, decodedString.length );
            iv.setImageBitmap( decodedByte );
        }
    }

    /**
     * Gallery over imgG. No images shows a message, one falls back to the single preview, and more
     * enable arrows that wrap: with three images, back from 0 goes to 2 and next from 2 goes to 0.
     */
    private void imagePreview() {
        if(imgG == null || imgG.size() == 0){
            showMessege("No hay imagenes a mostrar");
            return;}
        else{
            if(imgG.size()==1) {
                imagePreview(  imgG.get(0).getB64() );
                return;
            }
        }

        final View view = findViewById( R.id.previewImg );
        nImg=0;
        imgV = activity.findViewById( R.id.imgPreview );
        final View btnBack = findViewById( R.id.btnBack );
        final View btnNext = findViewById( R.id.btnNext );

        btnBack.setVisibility( View.VISIBLE );
        btnNext.setVisibility( View.VISIBLE );
        view.setVisibility( View.VISIBLE );
        view.setOnClickListener(  new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }});


        lastIcoHome = btnHome2.getIcon();
        setIcoMenu( R.drawable.x, "Back" );

        img = true;


        showImg(imgG.get(nImg).getB64());


        btnBack.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick( View view ) {
                nImg--;if(nImg<0)nImg=imgG.size()-1;
                showImg(imgG.get(nImg).getB64());
            }
        } );
        btnNext.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick( View view ) {
                nImg++;if(nImg>=imgG.size())nImg=0;
                showImg(imgG.get(nImg).getB64());
            }
        } );

    }

    /**
     * Decodes Base64 into a bitmap on the shared preview view imgV, which the gallery must set
     * first.
     */
    private void showImg(String b64){
        byte[] decodedString = Base64.decode( b64, Base64.DEFAULT );
        Bitmap decodedByte = BitmapFactory.decodeByteArray( decodedString, 0, decodedString.length );
        imgV.setImageBitmap( decodedByte );
    }

    //PREVIEW IMAGE
    public void  imagePreview_Url( String url ) {
        // Shows an image from a URL, or closes when url is "". A value containing "http" in any
        // case is loaded as is; otherwise it is taken relative to the server's img folder, so
        // "foto.jpg" becomes getUrlAGC() + "img/foto.jpg".
        final View view = findViewById( R.id.previewImg );
        final ImageView iv = activity.findViewById( R.id.imgPreview );

        view.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick( View view ) {
            }
        } );

        if( url.equals( "" ) ) {
            img = false;
            view.setVisibility( View.GONE );
            iv.setImageResource( R.drawable.calc2 );
            setIcoMenu( lastIcoHome );
        } else {
            img = true;
            view.setVisibility( View.VISIBLE );

            lastIcoHome = btnHome2.getIcon();
            setIcoMenu( R.drawable.x, "Back" );
            if(url.toLowerCase().contains("http"))
                new ImageURL( iv, url );
            else
                new ImageURL( iv, getUrlAGC()+"img/"+url );

        }
    }

    /**
     * URL gallery over geoPic, with the same single-image fallback and wrapping arrows as
     * imagePreview().
     */
    private void imagePreview_Url() {
        if(geoPic == null || geoPic.size() == 0){
            showMessege("No hay imagenes a mostrar");
            return;}
        else{
            if(geoPic.size()==1) {
                imagePreview_Url(  geoPic.get(0).url );
                return;
            }
        }

        final View view = findViewById( R.id.previewImg );
        nImg=0;
        imgV = activity.findViewById( R.id.imgPreview );
        final View btnBack = findViewById( R.id.btnBack );
        final View btnNext = findViewById( R.id.btnNext );

        btnBack.setVisibility( View.VISIBLE );
        btnNext.setVisibility( View.VISIBLE );
        view.setVisibility( View.VISIBLE );
        view.setOnClickListener(  new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }});


        lastIcoHome = btnHome2.getIcon();
        setIcoMenu( R.drawable.x, "Back" );

        img = true;


        showImg_url(geoPic.get(nImg).url);


        btnBack.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick( View view ) {
                nImg--;if(nImg<0)nImg=geoPic.size()-1;
                showImg_url(geoPic.get(nImg).url);
            }
        } );
        btnNext.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick( View view ) {
                nImg++;if(nImg>=geoPic.size())nImg=0;
                showImg_url(geoPic.get(nImg).url);
            }
        } );

    }

    private void showImg_url(String url){
        if(url.toLowerCase().contains("http"))
            new ImageURL( imgV, url );
        else
            new ImageURL( imgV, getUrlAGC()+"img/"+url );
    }

    //PUBLIC: Open app para Intent
    public void openIntent( String url ) {
        // Opens the URI with ACTION_VIEW. Any exception, including no app able to handle it,
        // becomes a toast instead of a crash.
        try {
            Uri webpage = Uri.parse( url );

            // Create an Intent with action as ACTION_VIEW
            Intent intent = new Intent( Intent.ACTION_VIEW, webpage );

            startActivity( intent );
        } catch( Exception e ) {
            showMessege( "No se encontro ninguna app para usar" );
        }
    }

    //PUBLIC: Open PDF via Base64 for Intent
    public void openIntentPDF(String b64 ) {
        // Decodes the Base64 PDF into Informe.pdf in the app's Pictures folder, overwriting the
        // previous one, and opens it through the FileProvider with authority <package>.provider
        // and read permission granted.
        try {

            File path = context.getExternalFilesDir( Environment.DIRECTORY_PICTURES );
            File file = new File( path, "Informe.pdf" );
            byte[] decodedString = Base64.decode( b64, Base64.DEFAULT );

            FileOutputStream os = null;
            try {
                os = new FileOutputStream( file, false );
                os.write( decodedString );
            }finally {
                if (os != null) {
                    os.flush();
                    os.close();
                }
            }




            Intent intent = new Intent(Intent.ACTION_VIEW);
            Uri uri = FileProvider.getUriForFile(this,  getApplicationContext().getPackageName() + ".provider", file);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.setDataAndType(uri, "application/pdf");
            startActivity(intent);


        } catch( Exception e ) {
            showMessege( "No se encontro ninguna app para usar" );
        }
    }

    //PUBLIC: Open PDF via URL for Intent
    public void  openIntentPDF_url( String url ) {
        // Opens a remote PDF URL in a viewer app. If none can handle it, it opens an online
        // document viewer in the browser with the URL appended, and shows a second toast if that
        // fails too.
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            Uri uri =  Uri.parse(url);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.setDataAndType(uri, "application/pdf");
            startActivity(intent);



        } catch( Exception e ) {
            showMessege( "No se encontro ninguna app para usar" );

            // Sin visor de PDF: abrir el documento en el navegador
            try{
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(Uri.parse("http://docs.google.com/viewer?url=" + url), "text/html");
                startActivity(intent);
            }catch( Exception e1 ) {
                showMessege( "No se encontro navegador Web" );
            }



        }
    }

    //PRIVATE: Open google maps via Coordinates for Intent
    private void showMap( String lat, String lng, String name ) {
        // Builds a geo URI at zoom 16 with a labelled pin: "1","2","X" gives
        // geo:1,2?z=16&q=1,2(X).
        openIntent( "geo:" + lat + "," + lng + "?z=16&q=" + lat + "," + lng + "(" + name + ")" );
    }

    public void showMap( String coordinates, String name ) {
        openIntent( "geo:" + coordinates + "?z=16&q=" + coordinates + "(" + name + ")" );
    }

    //IR A MAPS
    public void showMap( CarteraAll ca, boolean md ) {
        // With md true and a home location it shows home; otherwise it shows the business location
        // when one exists. md true without a home location falls back to business, and neither
        // shows nothing.
        if( md && ca.isCasa() )
            showMap( ca.latitud, ca.longitud, ca.getNombre() + "(Casa)" );
        else if( ca.isOficina() )
            showMap( ca.latitudNegocio, ca.longitudNegocio, ca.getNombre() + "(Negocio)" );
    }

    private void showMap( Prospecto p, boolean md ) {
        if( md && p.isCasa() )
            showMap( p.latitud, p.longitud, p.getNombre() + "(Casa)" );
        else if( p.isOficina() )
            showMap( p.latitudNegocio, p.longitudNegocio, p.getNombre() + "(Negocio)" );
    }

    //IR A DIRECCIONES
    private void showMapDir( String latA, String lngA, String latB, String lngB ) {
        // Opens a maps directions URL from point A to point B, centred on A at zoom 16.
        openIntent( "https://www.google.com.sv/maps/dir/"+latA+","+lngA+"/"+latB+","+lngB+"/@"+latA+","+lngA+",16z" );
    }

    /**
     * The route stop's point is home when getCasa() is 1 and business otherwise, or the group's
     * point for a group stop. A stop with neither opens nothing.
     */
    public void showMapDir(Ruta R, GruposAdesco ga ){
        if( R.c != null ) {
            String  latA= (R.c.getCasa()==1)?R.c.latitud:R.c.latitudNegocio,
                    lngA=(R.c.getCasa()==1)?R.c.longitud:R.c.longitudNegocio,
                    latB= ga.latitud,
                    lngB= ga.longitud;
            showMapDir( latA, lngA, latB, lngB );
        }else if( R.g != null ) {
            String  latA= R.g.latitud,
                    lngA= R.g.longitud,
                    latB= ga.latitud,
                    lngB= ga.longitud;
            showMapDir( latA, lngA, latB, lngB );
        }
    }

    /**
     * As for a group destination, but the destination credit also uses its home or business point
     * according to getCasa().
     */
    public void showMapDir(Ruta R, CarteraAll ca ){
        if( R.c != null ) {
            String  latA= (R.c.getCasa()==1)?R.c.latitud:R.c.latitudNegocio,
                    lngA= (R.c.getCasa()==1)?R.c.longitud:R.c.longitudNegocio,
                    latB= (ca.getCasa()==1)?ca.latitud:ca.latitudNegocio,
                    lngB= (ca.getCasa()==1)?ca.longitud:ca.longitudNegocio;

            showMapDir( latA, lngA, latB, lngB );
        }else if( R.g != null ) {
            String  latA= R.g.latitud,
                    lngA= R.g.longitud,
                    latB=(ca.getCasa()==1)? ca.latitud:ca.latitudNegocio,
                    lngB= (ca.getCasa()==1)?ca.longitud:ca.longitudNegocio;

            showMapDir( latA, lngA, latB, lngB );
        }
    }

    /**
     * The target's home or business point is passed as the first point and the device fix as the
     * second.
     */
    private void showMapDirCurrent( CarteraAll ca,  boolean casa ) {
        String a= (casa)?ca.latitud:ca.latitudNegocio,
                b=(casa)?ca.longitud:ca.longitudNegocio;

        showMapDir( a, b, gps.getLatitude(), gps.getLongitude() );
    }

    private void showMapDirCurrent( Prospecto p,  boolean casa ) {
        String a= (casa)?p.latitud:p.latitudNegocio,
                b=(casa)?p.longitud:p.longitudNegocio;

        showMapDir( a, b, gps.getLatitude(), gps.getLongitude() );
    }

    private void showMapDirCurrent( Fiador f ) {
        showMapDir( f.latitud, f.longitud, gps.getLatitude(), gps.getLongitude() );
    }

    private void showMapDirCurrent( GruposAdesco g ) {
        showMapDir( g.latitud, g.longitud, gps.getLatitude(), gps.getLongitude() );
    }

    //Formula para calcular distancias entre 2 coordenadas GPS
    public float distance( double x1, double y1, double x2, double y2 ) {
        // Euclidean distance over the raw coordinate differences, scaled by the constant and
        // rounded through DB.round to 2 places. For (0,0) and (0.03,0.04) the root is 0.05, and
        // the scaled value is about 5.456 before rounding.
        return DB.round( Math.pow( Math.pow( x1 - x2, 2 ) + Math.pow( y1 - y2, 2 ), 0.5 ) * 109.11075, 2 );
    }

    /**
     * Returns null for an empty or unparsable coordinate. Commas are turned into dots first, so
     * "13,5" parses as 13.5.
     */
    public Float  distance  (String latitudA0, String longitudA0 , double x2, double y2){
        if(latitudA0.equals("") || longitudA0.equals(""))
            return null;

        String latitudA= latitudA0.replaceAll(",",".");
        String longitudA= longitudA0.replaceAll(",",".");
        try{
            return distance(Double.parseDouble(latitudA),Double.parseDouble(longitudA),x2,y2);
        }catch (Exception e){
            if(Home.debug)
                Log("x1="+latitudA+"   y1="+longitudA+"   x2="+x2+"   y2="+y2);

            return null;
        }
    }

    /**
     * All four text coordinates go through the same empty, comma and parse handling; any failure
     * gives null.
     */
    public Float  distance  (String latitudA0, String longitudA0 , String latitudB0, String longitudB0 ){
        if(latitudA0.equals("") || latitudB0.equals("") || longitudA0.equals("") || longitudB0.equals(""))
            return null;

        String latitudA= latitudA0.replaceAll(",",".");
        String longitudA= longitudA0.replaceAll(",",".");
        String latitudB= latitudB0.replaceAll(",",".");
        String longitudB= longitudB0.replaceAll(",",".");

        try{
            return distance(Double.parseDouble(latitudA),Double.parseDouble(longitudA),Double.parseDouble(latitudB),Double.parseDouble(longitudB));
        }catch (Exception e){
            if(Home.debug)
                Log("x1="+latitudA+"   y1="+longitudA+"   x2="+ latitudB+"   y2="+longitudB);

            return null;
        }
    }

    /**
     * The route stop's point comes from its credit or its group. A missing coordinate returns 1
     * rather than null, while a parse failure still returns null.
     */
    public Float  distance  ( RutaAll rutaAll, String latitudB0,  String longitudB0 ){
        String latitudA0="", longitudA0="";
        if(rutaAll.c!=null){
            latitudA0=rutaAll.c.getLatitud();
        }else if(rutaAll.g!=null){
            latitudA0=rutaAll.g.latitud;
        }
        if(rutaAll.c!=null){
            longitudA0=rutaAll.c.getLongitud();
        }else if(rutaAll.g!=null){
            longitudA0=rutaAll.g.longitud;
        }


        if(latitudA0.equals("") || latitudB0.equals("") || longitudA0.equals("") || longitudB0.equals(""))
            return 1f;

        String latitudA= latitudA0.replaceAll(",",".");
        String longitudA= longitudA0.replaceAll(",",".");
        String latitudB= latitudB0.replaceAll(",",".");
        String longitudB= longitudB0.replaceAll(",",".");

        try{
            return distance(Double.parseDouble(latitudA),Double.parseDouble(longitudA),Double.parseDouble(latitudB),Double.parseDouble(longitudB));
        }catch (Exception e){
            if(Home.debug)
                Log("x1="+latitudA+"   y1="+longitudA+"   x2="+ latitudB+"   y2="+longitudB);

            return null;
        }
    }

    //Revisar si el punto de cartera#3 esta en la ruta entre cartera#1 y cartera#2
    public boolean checkInRute(CarteraAll ca1, CarteraAll ca2, CarteraAll ca3){
        // True when ca3 lies on the way from ca1 to ca2: the detour through ca3 (b + c) may exceed
        // the direct distance a by at most 1.5. With a = 10, b = 6 and c = 5, 11.5 ≥ 11 holds. Any
        // null point or unmeasurable distance gives false.
        if(ca1==null || ca2==null || ca3 == null)return false;

        //a,b,c
        Float     a=  distance(ca1.getLatitud(),ca1.getLongitud(),   ca2.getLatitud(),ca2.getLongitud()),
                  b=  distance(ca1.getLatitud(),ca1.getLongitud(),   ca3.getLatitud(),ca3.getLongitud()),
                  c=  distance(ca2.getLatitud(),ca2.getLongitud(),   ca3.getLatitud(),ca3.getLongitud());
        if( a == null || b==null || c==null)return false;

        return ( a + 1.5f >= b+c );
    }

    /**
     * Same test with the candidate point taken from a route stop; a stop without coordinates gives
     * false.
     */
    public boolean checkInRute(CarteraAll ca1, CarteraAll ca2, RutaAll redd){
        String latitudR="", longitudR="";
        if(redd.c!=null){
            latitudR=redd.c.getLatitud();
        }else if(redd.g!=null){
            latitudR=redd.g.latitud;
        }
        if(redd.c!=null){
            longitudR=redd.c.getLongitud();
        }else if(redd.g!=null){
            longitudR=redd.g.longitud;
        }
        if(ca1==null || ca2==null )return false;
        if(latitudR.equals("") || longitudR.equals(""))return false;

        //a,b,c
        Float     a=  distance( ca1.getLatitud(), ca1.getLongitud(),   ca2.getLatitud(),ca2.getLongitud()),
                  b=  distance( ca1.getLatitud(), ca1.getLongitud(),   latitudR,         longitudR   ),
                  c=  distance( ca2.getLatitud(), ca2.getLongitud(),   latitudR,         longitudR   );
        if( a == null || b==null || c==null)return false;

        return ( a + 1.5f >= b+c );
    }

    /**
     * Same test for three groups.
     */
    public boolean checkInRute(GruposAdesco ca1, GruposAdesco ca2, GruposAdesco ca3){
        if(ca1==null || ca2==null || ca3 == null)return false;

        //a,b,c
        Float     a=  distance(ca1.latitud,ca1.longitud,   ca2.latitud,ca2.longitud),
                  b=  distance(ca1.latitud,ca1.longitud,   ca3.latitud,ca3.longitud),
                  c=  distance(ca2.latitud,ca2.longitud,   ca3.latitud,ca3.longitud);
        if( a == null || b==null || c==null)return false;

        return ( a + 1.5f >= b+c );
    }

    /**
     * Same test with group g as the candidate between ini and the route stop: true when ini→g plus
     * 1.5 is at least g→stop plus ini→stop.
     */
    public boolean checkInRute(GruposAdesco g, GruposAdesco ini, RutaAll r){

        String latitud;
        if (r.c != null){
            latitud = r.c.getLatitud();
        }else if (r.g != null){
            latitud = r.g.latitud;
        }else {
            latitud = "";
        }

        String longitud;
        if (r.c != null){
            longitud = r.c.getLongitud();
        }else if (r.g != null){
            longitud = r.g.longitud;
        }else {
            longitud = "";
        }

        boolean result = false;
        if (g != null && ini != null && r != null && !latitud.equals("") && !longitud.equals("")){
            Float msIniToGroup = distance(g.latitud, g.longitud, ini.latitud, ini.longitud);
            Float msGroupToCredit = distance(g.latitud, g.longitud, latitud, longitud);
            Float msIniToCredit = distance(ini.latitud, ini.longitud, latitud, longitud);
            if (msIniToGroup != null && msGroupToCredit != null && msIniToCredit != null
                    && msIniToGroup + 1.5f >= msGroupToCredit + msIniToCredit){
                result = true;
            }
        }
        return result;
    }

    /**
     * Formats num as currency for the user's language and country with at least two decimals; for
     * "en" and "US", 1234.5 becomes $1,234.50.
     */
    public String setThousandComma(double num){
        NumberFormat format = NumberFormat.getCurrencyInstance(new Locale(u.language, u.country, ""));
        format.setMinimumFractionDigits(2);
        return format.format(num);
    }

    /**
     * Resolves an image path against the server's img folder.
     */
    public String makeUrl(String imgPath){
        return getUrlAGC() + "img/" + imgPath;
    }

    /**
     * Orders credits by distance ascending with unknown distances last: (2.5, 1.0) gives 1, (1.0,
     * null) gives -1, and both null give 0.
     */
    public int compareDis(CarteraAll c1, CarteraAll c2){

        if (c1.getDis() != null && c2.getDis() != null && c1.getDis() > c2.getDis()){
            return 1;
        }else if (c1.getDis() != null && c2.getDis() != null && c1.getDis() < c2.getDis()){
            return -1;
        }else if (c1.getDis() != null && c2.getDis() == null){
            return -1;
        }else if (c1.getDis() == null && c2.getDis() != null){
            return 1;
        }

        return 0;
    }

    public void saveFiles(RegistroActividades a, AddFiles adapter) {
        saveFiles(a, adapter, null);
    }

    /**
     * Moves each attached file from FileTemp into FileActividad for the activity record. One
     * object is reused, with a fresh id from getMax and its fields overwritten per file; the temp
     * blob is deleted only after a successful insert.
     */
    public void saveFiles(RegistroActividades a, AddFiles adapter, Integer idActividad) {
        FileActividad fa = new FileActividad();
        fa.idRegistroActividad = a.idRegistroActividad;
        fa.idGestor = u.idGestor;
        fa.idActividad = idActividad;
        for (InfoFile infoFile : adapter.getFiles()) {
            FileTemp fileTemp = new FileTemp().getFileTemp(infoFile.idF);

            fa.idImagen = fa.getMax();
            fa.nombre = infoFile.name;
            fa.idF = infoFile.idF;
            fa.b64 = fileTemp.b64;
            fa.tipo = infoFile.tipo;
            fa.fecha = new Date_Picker.DateTime().getDateTime();
            if (fa.insert()){
                fileTemp.delete();
            }
        }
    }

    /**
     * Stores a client GEO-PIC in the slot chosen by gpsCasa and interior (1 for the interior
     * photo, 0 for the exterior). An existing image in that slot is overwritten; otherwise a new
     * one is inserted with GPS 1. The temp blob is deleted only after the write succeeds.
     */
    private void saveGeoPicCli(InfoFile taag, int interior){

        FileActividad c = new FileActividad()
                .getFile(ca.idCliente, (gpsCasa) ? 1 : 0, interior);

        FileTemp fileTemp = new FileTemp().getFileTemp(taag.idF);

        // idImagen -1 from the lookup means the slot is empty, so a new record is built.
        if (c.idImagen == -1){
            c = new FileActividad(taag.idF, taag.name, u.idGestor, taag.tipo);
            c.b64 = fileTemp.b64;
            c.idImagen = c.getMax();
            c.idCliente = ca.idCliente;
            c.casa = (gpsCasa) ? 1 : 0;
            c.interior = interior;
            c.GPS = 1;
            c.fecha = new Date_Picker.DateTime().getDateTime();

            if (c.insert()){
                fileTemp.delete();
            }

        }else {
            c.b64 = fileTemp.b64;
            c.nombre = taag.name;
            c.tipo = taag.tipo;
            c.fecha = new Date_Picker.DateTime().getDateTime();

            if (c.update()){
                fileTemp.delete();
            }
        }
    }

    /**
     * Group version: the slot is the group plus interior, with no home or business split.
     */
    private void saveGeoPicG(InfoFile taag, int interior){

        FileActividad fg = new FileActividad()
                .getFileG(g.idGrupoAdesco, interior);

        FileTemp fileTemp = new FileTemp().getFileTemp(taag.idF);

        if (fg.idImagen == -1){
            fg = new FileActividad(taag.idF, taag.name, u.idGestor, taag.tipo);
            fg.b64 = fileTemp.b64;
            fg.idImagen = fg.getMax();
            fg.idGrupoAdesco = g.idGrupoAdesco;
            fg.interior = interior;
            fg.GPS = 1;
            fg.fecha = new Date_Picker.DateTime().getDateTime();

            if (fg.insert()){
                fileTemp.delete();
            }

        }else {
            fg.b64 = fileTemp.b64;
            fg.nombre = taag.name;
            fg.tipo = taag.tipo;
            fg.fecha = new Date_Picker.DateTime().getDateTime();

            if (fg.update()){
                fileTemp.delete();
            }
        }
    }

    /**
     * Guarantor version, keyed on caF with gpsCasa, which menuGpsFiador sets to true.
     */
    private void saveGeoPicF(InfoFile taag, int interior){

        FileActividad f = new FileActividad()
                .getFileF(caF.idFiador, gpsCasa ? 1 : 0, interior);

        FileTemp fileTemp = new FileTemp().getFileTemp(taag.idF);

        if (f.idImagen == -1){
            f = new FileActividad(taag.idF, taag.name, u.idGestor, taag.tipo);
            f.b64 = fileTemp.b64;
            f.idImagen = f.getMax();
            f.idFiador = caF.idFiador;
            f.casa = (gpsCasa) ? 1 : 0;
            f.interior = interior;
            f.GPS = 1;
            f.fecha = new Date_Picker.DateTime().getDateTime();

            if (f.insert()){
                fileTemp.delete();
            }

        }else {
            f.b64 = fileTemp.b64;
            f.nombre = taag.name;
            f.tipo = taag.tipo;
            f.fecha = new Date_Picker.DateTime().getDateTime();

            if (f.update()){
                fileTemp.delete();
            }
        }
    }

    /**
     * Draws a credit's status icon and records it in vs; prospects go to the prospect variant.
     * Arrears show the day count on red. The indicator is the first set flag in this order:
     * solicitud, campania, porDesertar, seguimiento, renovacion, desertado, cobroPreventivo,
     * saneado, desembolso, with ca_mora otherwise; campania 1 with renovacion 1 shows the campaign
     * icon.
     */
    public void createICoState_I(View v, final CarteraAll c){

        if (c.prospecto == 1){
            createIcoState_I_Prospecto(v, c);
            return;
        }

        ViewManager vm = new ViewManager(context, v);
        vm.removeAllViews();
        vm.addView(R.layout.ico_states_i);
        new BtnPopI(c, vm.getView());
        vs.add(vm.getView());

        // The priority badge is drawn before the arrears colour and the indicator, and works on
        // separate views.
        prioridad_I(c, vm);

        if (c.enMora == 1){
            Text_view dias = (Text_view) vm.find(R.id.dias);
            dias.setVisibility(View.VISIBLE);
            dias.setText(String.valueOf(c.diasCapitalMora));
            ImageView colorFondo = (ImageView) vm.find(R.id.fColor1);
            colorFondo.setColorFilter(getResources().getColor(R.color.rojo));
        }else{
            ImageView colorFondo = (ImageView) vm.find(R.id.fColor1);
            colorFondo.setColorFilter(getResources().getColor(R.color.grey_200));
            vm.find(R.id.dias).setVisibility(View.INVISIBLE);
        }

        if (c.solicitud == 1){
            ImageView icoInd = (ImageView) vm.find(R.id.icoIndicador);
            icoInd.setImageResource(R.drawable.ca_prospecto);

        }else if (c.campania == 1){
            ImageView icoInd = (ImageView) vm.find(R.id.icoIndicador);
            icoInd.setImageResource(R.drawable.ca_campania);

        }else if (c.porDesertar == 1){
            ImageView icoInd = (ImageView) vm.find(R.id.icoIndicador);
            icoInd.setImageResource(R.drawable.ca_desercion);

        }else if (c.seguimiento == 1){
            ImageView icoInd = (ImageView) vm.find(R.id.icoIndicador);
            icoInd.setImageResource(R.drawable.ca_seguimiento);

        }else if (c.renovacion == 1){
            ImageView icoInd = (ImageView) vm.find(R.id.icoIndicador);
            icoInd.setImageResource(R.drawable.ca_renovacion);

        }else if (c.desertado == 1){
            ImageView icoInd = (ImageView) vm.find(R.id.icoIndicador);
            icoInd.setImageResource(R.drawable.ca_desertado);

        }else if (c.cobroPreventivo == 1){
            ImageView icoInd = (ImageView) vm.find(R.id.icoIndicador);
            icoInd.setImageResource(R.drawable.ca_cuota_vence_hoy);

        }else if (c.saneado == 1){
            ImageView icoInd = (ImageView) vm.find(R.id.icoIndicador);
            icoInd.setImageResource(R.drawable.ca_saneado);

        }else if (c.desembolso == 1){
            ImageView icoInd = (ImageView) vm.find(R.id.icoIndicador);
            icoInd.setImageResource(R.drawable.ca_desembolso);

        }else{
            ImageView icoInd = (ImageView) vm.find(R.id.icoIndicador);
            icoInd.setImageResource(R.drawable.ca_mora);

        }
    }

    /**
     * Prospect icon. A rejected prospect shows a red background with no progress; renovacion 1 and
     * 2 and the default case each use their own icon with a progress ring.
     */
    public void createIcoState_I_Prospecto(View v, final CarteraAll c){
        ViewManager vm = new ViewManager(context, v);
        vm.removeAllViews();
        vm.addView(R.layout.ico_states_prospecto);
        new BtnPopI(c, vm.getView());
        vs.add(vm.getView());

        // Countencuesta runs first; it fills FormulariosByEncuesta.enc only while that is null.
        Countencuesta();

        if (c.isRechazado()){
            setConfIcoProspecto(vm, R.drawable.ca_prospecto_r, false, R.color.p_rojo2, 0);

        }else if (c.renovacion == 1){
            setConfIcoProspecto(vm, R.drawable.ca_prospecto_renova, true, 0, c.getProgressProspecto());

        }else if (c.renovacion == 2){
            setConfIcoProspecto(vm, R.drawable.ca_prospecto_d, true, 0, c.getProgressProspecto());

        }else{
            setConfIcoProspecto(vm, R.drawable.ca_prospecto, true, 0, c.getProgressProspecto());

        }
    }

    /**
     * With progress, the ring turns green at 100 or more and amber below. The text keeps the raw
     * value while the ring is capped at 100, so 130 shows 130 with a full ring. Without progress,
     * the background takes the given colour and the ring and text are hidden.
     */
    private void setConfIcoProspecto(ViewManager vm, int resId, boolean userProgress, int color, int progress){
        ImageView b = (ImageView) vm.find(R.id.fColor1);
        ProgressBar pb = (ProgressBar) vm.find(R.id.p_pb);
        ImageView nameIco = (ImageView) vm.find(R.id.icoIndicador);
        TextView p = (TextView) vm.findTextView(R.id.p_p);
        nameIco.setImageResource(resId);

        if (userProgress){
            b.setVisibility(View.INVISIBLE);
            pb.setVisibility(View.VISIBLE);

            if (progress >= 100){
                pb.setProgressDrawable(getResources().getDrawable(R.drawable.circule_progress_prospecto_c2));
                p.setTextColor(getResources().getColor(R.color.p_verde));
            }else{
                pb.setProgressDrawable(getResources().getDrawable(R.drawable.circule_progress_prospecto_c1));
                p.setTextColor(getResources().getColor(R.color.p_amarillo));
            }

            p.setText(getString(R.string.porciento, Integer.toString(progress)));
            pb.setProgress(Math.min(progress, 100));

        }else{
            b.setColorFilter(getResources().getColor(color));
            b.setVisibility(View.VISIBLE);
            pb.setVisibility(View.INVISIBLE);
            p.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Group icon. A tap opens the group popup; the priority badge shows when totalPrioridad > 0
     * and the background is red when totalMora > 0. The day count is hidden.
     */
    public void createICoState_G(View v, final GruposAdesco g){

        ViewManager vm = new ViewManager(context, v);
        vm.removeAllViews();
        vm.addView(R.layout.ico_states_i);
        vm.getView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                popup_G(g);
            }
        });
        vs.add(vm.getView());

        prioridad_G_O((g.totalPrioridad > 0) ? true : false, vm);

        Text_view dias = (Text_view) vm.find(R.id.dias);
        dias.setVisibility(View.GONE);

        ImageView colorFondo = (ImageView) vm.find(R.id.fColor1);
        colorFondo.setColorFilter(getResources().getColor(
                (g.totalMora > 0) ? R.color.rojo : R.color.grey_200));

        ImageView icoInd = (ImageView) vm.find(R.id.icoIndicador);
        icoInd.setImageResource(R.drawable.grupo);
    }

    /**
     * Organization icon with no click action. The counter shows how many clients belong to it, and
     * the indicator is tinted black when there are no arrears.
     */
    public void createICoState_O(View v, final OrganizacionesLocales o){

        ViewManager vm = new ViewManager(context, v);
        vm.removeAllViews();
        vm.addView(R.layout.ico_states_i);
        vm.getView().setOnClickListener(null);

        prioridad_G_O((o.totalPrioridad > 0) ? true : false, vm);

        Text_view tv = (Text_view) vm.find(R.id.dias);
        tv.setVisibility(View.VISIBLE);
        CarteraClientes cAll = new CarteraClientes();
        tv.setText(String.valueOf(cAll.countByOrg(o.idOrganizacion)));

        ImageView colorFondo = (ImageView) vm.find(R.id.fColor1);
        colorFondo.setColorFilter(getResources().getColor(
                (o.totalMora > 0) ? R.color.rojo : R.color.grey_200));

        ImageView icoInd = (ImageView) vm.find(R.id.icoIndicador);
        icoInd.setImageResource(R.drawable.organizacion);

        if (o.totalMora == 0){
            icoInd.setColorFilter(Color.BLACK);
        }
    }

    /**
     * Campaign icon with no priority badge; the counter shows how many credits belong to the
     * campaign.
     */
    public void createICoState_Campanias(View v, final Campanias c){

        ViewManager vm = new ViewManager(context, v);
        vm.removeAllViews();
        vm.addView(R.layout.ico_states_i);
        vm.find(R.id.Prioridad).setVisibility(View.INVISIBLE);

        Text_view tv = (Text_view) vm.find(R.id.dias);
        tv.setVisibility(View.VISIBLE);

        CarteraAll cAll = new CarteraAll();
        tv.setText(String.valueOf(cAll.countByCampania(c.idCampania)));

        ImageView colorFondo = (ImageView) vm.find(R.id.fColor1);
        colorFondo.setColorFilter(getResources().getColor(R.color.grey_200));

        ImageView icoInd = (ImageView) vm.find(R.id.icoIndicador);
        icoInd.setImageResource(R.drawable.campana);
    }

    /**
     * Activity icon. A null type shows the finished icon on dark grey; otherwise confIco picks the
     * icon on the priority colour.
     */
    public void createICoState_A(View v, Historial.types tipo){

        ViewManager vm = new ViewManager(context, v);
        vm.removeAllViews();
        vm.addView(R.layout.ico_states_i);
        vm.getView().setOnClickListener(null);
        vm.find(R.id.Prioridad).setVisibility(View.INVISIBLE);
        vm.find(R.id.dias).setVisibility(View.INVISIBLE);

        if (tipo != null){
            ImageView colorFondo = (ImageView) vm.find(R.id.fColor1);
            colorFondo.setColorFilter(getResources().getColor(R.color.prioridad));
            confIco(tipo, (ImageView) vm.find(R.id.icoIndicador));
        }else{
            ImageView colorFondo = (ImageView) vm.find(R.id.fColor1);
            colorFondo.setColorFilter(getResources().getColor(R.color.grey_700));
            ImageView icoInd = (ImageView) vm.find(R.id.icoIndicador);
            icoInd.setImageResource(R.drawable.finalizado);
        }
    }

    /**
     * Types other than these four leave the layout's default indicator.
     */
    private void confIco(Historial.types tipo, ImageView icoInd) {
        switch (tipo) {
            case RCP:
                icoInd.setImageResource(R.drawable.nuevocliente);
                break;
            case ADM:
                icoInd.setImageResource(R.drawable.administrativas_rutas);
                break;
            case PRO:
                icoInd.setImageResource(R.drawable.promocionales_rutas);
                break;
            case EDU:
                icoInd.setImageResource(R.drawable.educativas_rutas);
                break;
        }
    }

    /**
     * confPopup on the group fills g.pop; when it stays null no popup is shown.
     */
    private void popup_G(GruposAdesco g){
        g.confPopup();
        if (g.pop == null){
            return;
        }

        ViewManager pup = setPopup(R.layout.popup_grupo);
        TextView r = (TextView) pup.find(R.id.referencia);
        r.setText(g.codigoGrupo);
        TextView n = (TextView) pup.find(R.id.cliente);
        n.setText(General.standardTextName(g.nombre));
        confPopup(pup, g, (g.totalMora > 0) ? R.color.rojo : R.color.grey_650);

        // Actions
        pup.getView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setPopup(0);
            }
        });
    }

    /**
     * Chooses one priority badge in this order: payment promise, rescheduled visit, then agency or
     * credit priority. A promise is amber when due today, blue when coming due, red when broken
     * and grey otherwise. A visit is aqua while diasVisita ≥ 0 and red after, so -2 shows red.
     */
    private void prioridad_I(CarteraAll c, ViewManager vm) {
        if (c.promesas > 0) {
            vm.find(R.id.Prioridad).setVisibility(View.VISIBLE);
            ImageView icoPrioridad = (ImageView) vm.find(R.id.icoPrioridad);
            icoPrioridad.setImageResource(R.drawable.pri_promesa);

            PromesasPago promesasPago = new PromesasPago().getPromesasPago(c.idCredito);
            if (promesasPago.venceHoy == 1) {
                ImageView colorPrioridad = (ImageView) vm.find(R.id.colorPrioridad);
                colorPrioridad.setColorFilter(getResources().getColor(R.color.amarillo1));
            } else if (promesasPago.porVencer == 1) {
                ImageView colorPrioridad = (ImageView) vm.find(R.id.colorPrioridad);
                colorPrioridad.setColorFilter(getResources().getColor(R.color.azul));
            } else if (promesasPago.incumplida == 1) {
                ImageView colorPrioridad = (ImageView) vm.find(R.id.colorPrioridad);
                colorPrioridad.setColorFilter(getResources().getColor(R.color.rojo));
            } else {
                ImageView colorPrioridad = (ImageView) vm.find(R.id.colorPrioridad);
                colorPrioridad.setColorFilter(getResources().getColor(R.color.grey_600));
            }
        } else if (c.visitaPopup == 1) {
            vm.find(R.id.Prioridad).setVisibility(View.VISIBLE);
            ImageView icoPrioridad = (ImageView) vm.find(R.id.icoPrioridad);
            icoPrioridad.setImageResource(R.drawable.pri_visita_repro);
            ImageView colorPrioridad = (ImageView) vm.find(R.id.colorPrioridad);
            colorPrioridad.setColorFilter(getResources().getColor((c.diasVisita >= 0) ? R.color.aqua : R.color.rojo));
        } else if (c.prioridadAgencia == 1 || c.prioridad != 0) {
            vm.find(R.id.Prioridad).setVisibility(View.VISIBLE);
            ImageView icoPrioridad = (ImageView) vm.find(R.id.icoPrioridad);
            icoPrioridad.setImageResource(R.drawable.pri_prioridad);
            ImageView colorPrioridad = (ImageView) vm.find(R.id.colorPrioridad);
            colorPrioridad.setColorFilter(getResources().getColor(R.color.prioridad));
        } else {
            vm.find(R.id.Prioridad).setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Shows the priority badge when b is true and hides it otherwise.
     */
    private void prioridad_G_O(boolean b, ViewManager vm) {

        if (b) {
            vm.find(R.id.Prioridad).setVisibility(View.VISIBLE);
            ImageView icoPrioridad = (ImageView) vm.find(R.id.icoPrioridad);
            icoPrioridad.setImageResource(R.drawable.pri_prioridad);
            ImageView colorPrioridad = (ImageView) vm.find(R.id.colorPrioridad);
            colorPrioridad.setColorFilter(getResources().getColor(R.color.prioridad));
        } else {
            vm.find(R.id.Prioridad).setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Fills the group popup. The header uses the priority colour when totalPrioridad > 0 and color
     * otherwise. Each parameter becomes a row: the first with layout 1, the second with layout 2,
     * the rest with layout 3, and only the first two values take color. Four parameters give
     * layouts 1, 2, 3, 3.
     */
    private void confPopup(ViewManager pup, GruposAdesco g, int color){
        pup.find(R.id.colorTittle).setBackgroundColor(getResources().getColor(
                (g.totalPrioridad > 0) ? R.color.prioridad : color ));

        int count = 0;
        ViewManager vm_values = new ViewManager(context, R.id.values);
        vm_values.removeAllViews();

        for (PopupC.PopupValue v : g.pop.params){

            View view;
            if (count == 0){
                view = vm_values.addView(R.layout.row_popup_values);
            }else if (count == 1){
                view = vm_values.addView(R.layout.row_popup_values2);
            }else{
                view = vm_values.addView(R.layout.row_popup_values3);
            }

            TextView area_name = view.findViewById(R.id.name);
            area_name.setText(v.name);

            TextView area_value = view.findViewById(R.id.valor);
            area_value.setText(v.value);
            if (count < 2){
                area_value.setTextColor(getResources().getColor(color));
            }
            count++;
        }
    }

    /**
     * Paints the row background green when managed and the given colour otherwise.
     */
    public void markGestionado(View v, boolean b, int color){
        View fondo = v.findViewById(R.id.fondoC);
        fondo.setBackgroundColor(getResources().getColor(( b ) ? R.color.verdeG : color));
    }

    public void markGestionado(View v, CarteraAll cAll, int color){
        markGestionado(v, (cAll.gestionado > 0) ? true : false, color);
    }

    public void markGestionado(View v, GruposAdesco g, int color){
        markGestionado(v, (g.gestionado > 0) ? true : false, color);
    }

    /**
     * BtnCreateMoreI binds the credit's options to v; v is recorded in vs for ClearDataSet.
     */
    public void createMore(CarteraAll cAll, View v, int pos){
        v.setVisibility(View.VISIBLE);

        new BtnCreateMoreI(cAll, pos, v);
        vs.add(v);
    }

    /**
     * Binds a group row's options button. The list is rebuilt on every tap from the group's
     * current state, and g and pos are set only when an option is picked, so actionMore acts on
     * the tapped row.
     */
    public void createMore(final GruposAdesco grupo, View v, final int pos, DB.RCAdapter dataSet){
        this.dataSet = dataSet;
        v.setVisibility(View.VISIBLE);
        v.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                lm.clear();
                getListMore(grupo);
                new More().createSpinner(lm, R.id.spnReporte, R.layout.default_spinner, R.layout.default_drop_down, "name", new Execute.Listener() {
                    @Override
                    public void onChange(Object object) {
                        g = grupo;
                        Home.this.pos = pos;
                        More more = (More) object;
                        actionMore(more);
                    }
                }).setPrompt("Más").spinner.performClick();
            }
        });

        vs.add(v);
    }

    /**
     * The organization options button is shown, but tapping it does nothing.
     */
    public void createMore(OrganizacionesLocales organizacionesLocales, View root) {
        root.setVisibility(View.VISIBLE);
        root.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

            }
        });
    }

    /**
     * "Ver miembros" is always offered; adding, removing and finishing are offered only while
     * idEstado is 1.
     */
    private void getListMore(GruposAdesco grupoAdesco) {
        lm.add(new More("G", "Ver miembros"));
        if (grupoAdesco.idEstado == 1) {
            lm.add(new More("addG", "Agregar Prospecto"));
            lm.add(new More("removeG", "Remover Prospecto"));
            lm.add(new More("endG", "Finalizar Grupo"));
        }
    }

    /**
     * Marker visibilities use View.VISIBLE (0) and View.GONE (8): client document, home, business
     * and guarantor markers each show when the credit has them.
     */
    public void confIcoGEO(CarteraAll cartera, View root) {
        confIcoGEO(root, cartera.docCliente == 1 ? 0 : 8, cartera.isCasa() ? 0 : 8, cartera.isOficina() ? 0 : 8, cartera.isGEOFiador() ? 0 : 8);
    }

    /**
     * A group shows only the business marker, when its GPS row has a location or its latitude is
     * not empty.
     */
    public void confIcoGEO(GruposAdesco grupoAdesco, View root) {
        confIcoGEO(root, 8, 8, grupoAdesco.gpsGG != null && grupoAdesco.gpsGG.existGEO() || !grupoAdesco.latitud.equals("") ? 0 : 8, 8);
    }

    public void confIcoGEO(OrganizacionesLocales organizacionesLocales, View root) {
        confIcoGEO(root, 8, 8, 8, 8);
    }

    public void confIcoGEO(Campanias campanias, View root) {
        confIcoGEO(root, 8, 8, 8, 8);
    }

    /**
     * Applies the four marker visibilities in one place.
     */
    private void confIcoGEO(View root, int cliente, int casa, int empresa, int fiador) {
        root.findViewById(R.id.markCliente).setVisibility(cliente);//Indica si tiene cliente asociado
        root.findViewById(R.id.GFiador).setVisibility(fiador);
        root.findViewById(R.id.GCasa).setVisibility(casa);
        root.findViewById(R.id.GEmpresa).setVisibility(empresa);
    }

    /**
     * Runs the option chosen in any of the menus above. Each code reads the target field set by
     * the menu that built it: ca, caF, g, pro, cc, pos, or Gestion.c.
     */
    public void actionMore(More more) {
        switch (more.cod) {
            case "tel":
                // The options carry their own phone list, which telToCall turns into a spinner
                // that opens immediately.
                telToCall(more.tels, R.id.spnReporte).spinner.performClick();
                break;
            case "toolbar":
                // cc must be loaded for the open credit before getUDT, because the lookup reads
                // client values from it.
                cc = new CarteraClientes().getCC(Gestion.c.idCredito, 1);
                new ParamToolBar().complete(more.toolbar);
                switch (more.toolbar.type) {
                    case "UDT":
                        getUDT(more.toolbar);
                        break;
                    // An empty toolbar type does nothing.
                    case "":
                        break;
                    default:
                        showMessege("Comportamiento no disponible en esta version");
                        break;
                }
                break;


            case "View_I":
                // A pos of -1 means no list position to restore.
                if (pos != -1) Cartera.scrollPos = pos;
                goToFragement(new VerInfoCliente());
                break;
            case "Add_dir_I":
                ViewManager vm = setPopup(R.layout.popup_add_text);
                vm.findTextView(R.id.tittle).setText(R.string.frase47);
                final EditText text = vm.findEditText(R.id.addText);
                text.setHint("Dirección");
                // A tap outside the input closes the popup without saving.
                vm.getView().setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        setPopup(0);
                    }
                });
                vm.find(R.id.aceptar).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The typed address is stored for the client open in Gestion.c, even when
                        // it is empty.
                        new ClienteDireccion(Gestion.c.idCliente, text.getText().toString()).insert();
                        setPopup(0);
                    }
                });
                break;
            case "G":

                // Shows the group's members. The group list position is remembered, the client
                // list is switched to category 0 with search and scroll reset, and idGru filters
                // it to this group.
                if (pos != -1)
                    CarteraGrupo.scrollPos = pos;
                Categorias.setCategoria(1, 0);
                Cartera.lastSearch = "";
                Cartera.scrollPos = 0;
                CarteraGrupo.idGru = g.idGrupoAdesco;
                goToFragement(new Cartera());
                break;
            case "addG":
                // Candidates are prospects without a group, minus any that already have a
                // GrupoProspecto link. After a removal, i-- rechecks the element that moved into
                // slot i, and removing the matched link keeps it from matching again.
                List<Prospecto> prospectos = new Prospecto().getProspectosG(null);
                List<GrupoProspecto> rem = new GrupoProspecto().getAll();
                for (int i = 0; i < prospectos.size(); i++) {
                    for (int j = 0; j < rem.size(); j++) {
                        if (prospectos.get(i).idProspecto == rem.get(j).idProspecto.intValue()) {
                            prospectos.remove(i);
                            rem.remove(j);
                            i--;
                            break;
                        }
                    }
                }
                new Prospecto().createSpinnerM(prospectos, findViewById(R.id.spnM), R.id.spnM, R.layout.default_drop_down_m, "Agregar Prospectos", "encabezado", new DB.SpinM.ListenerSelected() {
                    @Override
                    public void onSelected(List<Object> listSelect) {
                        // One link object is reused for every selected prospect, with a fresh id
                        // from getMax per insert.
                        GrupoProspecto gp = new GrupoProspecto();
                        gp.idGrupoAdesco = g.idGrupoAdesco;
                        for (Prospecto p : (List<Prospecto>) (Object) listSelect) {
                            p.idGrupoAdesco = g.idGrupoAdesco;
                            p.update();
                            gp.idPG = gp.getMax();
                            gp.idProspecto = p.idProspecto;
                            gp.insert();
                        }
                    }
                }).spinner.performClick();
                break;
            case "removeG":
                // The current members are read from the group's link rows.
                List prospectosRemove = new ArrayList<>();
                List<GrupoProspecto> gps = new GrupoProspecto().getGrupoProspecto(g.idGrupoAdesco);
                for (GrupoProspecto gpx : gps)
                    prospectosRemove.add(new Prospecto().getP(gpx.idProspecto, 1));
                new Prospecto().createSpinnerM(prospectosRemove, findViewById(R.id.spnM), R.id.spnM, R.layout.default_drop_down_m, "Eliminar Prospectos", "encabezado", new DB.SpinM.ListenerSelected() {
                    @Override
                    public void onSelected(List<Object> listSelect) {
                        // On removal each prospect loses its group, is saved with update(1) and
                        // has its link row deleted.
                        for (Prospecto p : (List<Prospecto>) (Object) listSelect) {
                            p.idGrupoAdesco = null;
                            p.update(1);
                            new GrupoProspecto().getGrupoProspectoP(p.idProspecto).delete();
                        }
                    }
                }).spinner.performClick();
                break;
            case "endG":
                // The confirmation lists every member, so the user sees who the finish affects.
                String msg = "Esta finalizando el grupo (\"" + g.nombre + "\") con los miembros:\n";
                List<Prospecto> prospectosG = new Prospecto().getProspectosG(g.idGrupoAdesco);
                for (Prospecto p : prospectosG) {
                    msg = msg + "-" + p.getNombre() + "\n";
                }
                showDialog(msg + "\nDesea continuar?", new ListenerDialog() {
                    @Override
                    public void yes() {
                        GrupoFinalizar gf = new GrupoFinalizar();
                        gf.idGrupoAdesco = g.idGrupoAdesco;
                        gf.insert();
                        // State 2 marks the group finished, which also hides the add, remove and
                        // finish options in getListMore.
                        g.idEstado = 2;//Estado finalizar
                        g.update();
                        //Sustraer categoria de grupo:
                        new Func_Proyect().reValueCateG(36);
                        dataSet.update();//Actualizar recycler view
                    }

                    @Override
                    public void no() {

                    }
                });
                break;
            case "ca_add_GPS":
                // The adapter is refreshed only after the location is saved; when no fix is ready
                // nothing happens.
                gpsCarteraAll(new Listener2() {
                    @Override
                    public void onAction() {
                        dataSet.update();//Actualizar recycler view
                    }
                });
                break;
            case "ca_add_GPS_img":
                // GEO-PIC needs a client: geoPic 1 takes a single photo, any other value opens the
                // two-photo popup.
                if (ca.idCliente > 0) {
                    if (new ConfApp().getConf().geoPic == 1) takeGEOPic_ca1();
                    else takeGEOPic_ca2();
                } else showMessege("Crédito no tiene cliente asociado");
                break;
            case "ca_sustituir_GPS":
                showDialog("Sustituir", "Seguro desea sustituir esta ubicación?", new ListenerDialog() {
                    @Override
                    public void yes() {
                        gpsCarteraAll(new Listener2() {
                            @Override
                            public void onAction() {
                                dataSet.update();
                            }
                        });
                    }

                    @Override
                    public void no() {

                    }
                });
                break;
            case "ca_sustituir_GPS_img":
                // Without a client nothing happens and no message is shown.
                if (ca.idCliente > 0) {
                    showDialog("Sustituir", "Seguro desea sustituir esta ubicación?", new ListenerDialog() {
                        @Override
                        public void yes() {
                            if (new ConfApp().getConf().geoPic == 1) takeGEOPic_ca1();
                            else takeGEOPic_ca2();
                        }

                        @Override
                        public void no() {

                        }
                    });
                }
                break;
            case "ca_view_img":
                // Local images take precedence; remote ones are shown only when no local image
                // exists.
                if (imgG.size() > 0) imagePreview();//Preview img local
                else if (geoPic.size() > 0) imagePreview_Url();//Preview img url
                break;
            case "ca_view":
                showMap(ca, gpsCasa);
                break;
            case "ca_dir":
                showMapDirCurrent(ca, gpsCasa);
                break;
            case "g_add_GPS":
                // An existing group GPS row (idGrupoAdesco > 0) is updated, otherwise inserted.
                // gpsGru finishes before it returns, so the list can refresh right away.
                gpsGru(g, g.gpsGG.idGrupoAdesco > 0 ? true : false);
                dataSet.update();//Actualizar recycler view
                break;
            case "g_add_GPS_img":
                if (new ConfApp().getConf().geoPic == 1) takeGEOPic_g1();
                else takeGEOPic_g2();
                break;
            case "g_sustituir_GPS":
                showDialog("Sustituir", "Seguro desea sustituir esta ubicación?", new ListenerDialog() {
                    @Override
                    public void yes() {
                        gpsGru(g, g.gpsGG.idGrupoAdesco > 0 ? true : false);
                        dataSet.update();//Actualizar recycler view
                    }

                    @Override
                    public void no() {

                    }
                });
                break;
            case "g_sustituir_GPS_img":
                showDialog("Sustituir", "Seguro desea sustituir esta ubicación?", new ListenerDialog() {
                    @Override
                    public void yes() {
                        if (new ConfApp().getConf().geoPic == 1) takeGEOPic_g1();
                        else takeGEOPic_g2();
                    }

                    @Override
                    public void no() {

                    }
                });
                break;
            case "g_view_img":
                if (imgG.size() > 0) imagePreview();//Preview img local
                else if (geoPic.size() > 0) imagePreview_Url();//Preview img url
                break;
            case "g_view":
                showMap(g.latitud, g.longitud, g.nombre + "(Sede)");
                break;
            case "g_dir":
                showMapDirCurrent(g);
                break;
            case "ca_add_GPS_f":
                gpsFiador(caF);
                // Guarantors are reloaded after the save so the credit row reflects the new
                // location.
                ca.fiadores = new Fiador().getFiadores(ca.idCredito);
                dataSet.update();
                break;
            case "ca_add_GPS_img_f":
                if (new ConfApp().getConf().geoPic == 1) takeGEOPic_f1();
                else takeGEOPic_f2();
                break;
            case "ca_sustituir_GPS_f":
                showDialog("Sustituir", "Seguro desea sustituir esta ubicación?", new ListenerDialog() {
                    @Override
                    public void yes() {
                        gpsFiador(caF);
                        ca.fiadores = new Fiador().getFiadores(ca.idCredito);
                        dataSet.update();
                    }

                    @Override
                    public void no() {

                    }
                });
                break;
            case "ca_sustituir_GPS_img_f":
                showDialog("Sustituir", "Seguro desea sustituir esta ubicación?", new ListenerDialog() {
                    @Override
                    public void yes() {
                        if (new ConfApp().getConf().geoPic == 1) takeGEOPic_f1();
                        else takeGEOPic_f2();
                    }

                    @Override
                    public void no() {

                    }
                });
                break;
            case "ca_view_img_f":
                if (imgG.size() > 0) imagePreview();//Preview img local
                else if (geoPic.size() > 0) imagePreview_Url();//Preview img url
                break;
            case "ca_view_f":
                showMap(caF.latitud, caF.longitud, caF.nombre);
                break;
            case "ca_dir_f":
                showMapDirCurrent(caF);
                break;
            //Prospectos
            case "pro_add_GPS":
                // onActionExtra runs as soon as gpsPro returns, and is then dropped so it runs
                // once.
                gpsPro();
                onActionExtra.onAction();
                onActionExtra = null;
                break;
            case "pro_sustituir_GPS":
                gpsPro();
                // Replacing drops the extra callback without running it.
                onActionExtra = null;
                break;
            case "pro_view":
                showMap(pro, gpsCasa);
                break;
            case "pro_dir":
                showMapDirCurrent(pro, gpsCasa);
                break;
        }
    }

    /**
     * Rebuilds the rescheduled-visit box, showing the activity and date only when visita is 1.
     */
    public void VisitaReprogramada(CarteraAll cartera, View root) {
        ViewManager vm = new ViewManager(context, root.findViewById(R.id.ContVisitaRep));
        vm.removeAllViews();
        if (cartera != null && cartera.visita == 1) {
            View v = vm.addView(R.layout.visita_reprogramada);
            ((TextView) v.findViewById(R.id.actVisita)).setText(cartera.actividadVisita);
            ((TextView) v.findViewById(R.id.fechaVisita)).setText(cartera.fechaVisita);
        }
    }

    /**
     * The scheduled icon appears only for a scheduled item with no management yet (cantG 0).
     */
    public void agendado(int agendado, int cantG, View root) {
        root.findViewById(R.id.imgAgendado).setVisibility(agendado == 1 && cantG == 0 ? View.VISIBLE : View.GONE);
    }

    /**
     * Shows the DUG box when DUG is positive. A managed credit shows the CGH panel; otherwise the
     * DUG day count and UG text are shown.
     */
    public void lastG(CarteraAll cartera, View root) {//Ultima gestion
        ViewManager vm = new ViewManager(context, root.findViewById(R.id.ContDUG));
        vm.removeAllViews();
        if (cartera != null && cartera.DUG != null && cartera.DUG > 0) {
            View v = vm.addView(R.layout.ultima_gestion);
            if (cartera.gestionado > 0) {
                v.findViewById(R.id.CGH).setVisibility(View.VISIBLE);
                v.findViewById(R.id.CUG).setVisibility(View.GONE);
            } else {
                v.findViewById(R.id.CGH).setVisibility(View.GONE);
                v.findViewById(R.id.CUG).setVisibility(View.VISIBLE);
                ((TextView) v.findViewById(R.id.DUG)).setText(getString(R.string.concat8, cartera.DUG));
                ((TextView) v.findViewById(R.id.UG)).setText(cartera.UG);
            }
        }
    }

    /**
     * Public entry for a single-photo GEO-PIC: sets target, home or business, and the completion
     * callback, then starts the capture.
     */
    public void takeGEOPic_ca1(CarteraAll c, boolean isCasa, Listener2 onFinishGPS) {
        ca = c;
        gpsCasa = isCasa;
        this.onFinishGPS = onFinishGPS;
        takeGEOPic_ca1();
    }

    /**
     * Opens the file picker. After 300 ms the location is captured and, once stored, the first
     * file is saved as slot 0. The run then ends with onFinishGPS, or with an adapter refresh when
     * none is set. A location that isn't saved means no photo is stored either.
     */
    private void takeGEOPic_ca1() {
        new AddFiles(context, new AddFiles.Listener() {
            @Override
            public void onFinish(List<InfoFile> files) {
                filesGPSTemp = files;
                InteractiveZone.setTimeout(300, new InteractiveZone.OnCustomEventListener() {
                    @Override
                    public void onEvent(LinearLayout contFile) {
                        gpsCarteraAll(new Listener2() {
                            @Override
                            public void onAction() {
                                saveGeoPicCli(filesGPSTemp.get(0), 0);
                                if (onFinishGPS == null) dataSet.update();
                                else {
                                    onFinishGPS.onAction();
                                    onFinishGPS = null;
                                }
                                filesGPSTemp = null;
                            }
                        });
                    }
                });
            }
        });
    }

    /**
     * Public entry for the two-photo GEO-PIC popup with an explicit target and completion
     * callback.
     */
    public void takeGEOPic_ca2(CarteraAll c, boolean isCasa, Listener2 onFinishGPS) {
        ca = c;
        gpsCasa = isCasa;
        this.onFinishGPS = onFinishGPS;
        takeGEOPic_ca2();
    }

    /**
     * Two-photo popup. Each button picks one photo and tints itself once it has one. Accept needs
     * both, stores the location and then saves interior as slot 1 and exterior as slot 0.
     */
    private void takeGEOPic_ca2() {
        vm = setPopup(R.layout.popup_geo_pic_ca);
        vm.getView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

            }
        });
        ((TextView) vm.find(R.id.cliente)).setText(General.standardTextName(ca.getNombre()));
        vm.find(R.id.btnExt).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new AddFiles(context, new AddFiles.Listener() {
                    @Override
                    public void onFinish(List<InfoFile> files) {
                        filesGPSTemp = files;
                        InteractiveZone.setTimeout(300, new InteractiveZone.OnCustomEventListener() {
                            @Override
                            public void onEvent(LinearLayout contFile) {
                                exterior = filesGPSTemp.get(0);
                                ((ImageView) vm.find(R.id.btnExt)).setColorFilter(getResources().getColor(R.color.prioridad));
                                filesGPSTemp = null;
                            }
                        });
                    }
                });
            }
        });
        vm.find(R.id.btnInt).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new AddFiles(context, new AddFiles.Listener() {
                    @Override
                    public void onFinish(List<InfoFile> files) {
                        filesGPSTemp = files;
                        InteractiveZone.setTimeout(300, new InteractiveZone.OnCustomEventListener() {
                            @Override
                            public void onEvent(LinearLayout contFile) {
                                interior = filesGPSTemp.get(0);
                                ((ImageView) vm.find(R.id.btnInt)).setColorFilter(getResources().getColor(R.color.prioridad));
                                filesGPSTemp = null;
                            }
                        });
                    }
                });
            }
        });
        vm.find(R.id.aceptar).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Accept with a missing photo only shows a message; the photos picked so far stay
                // for the next attempt.
                if (exterior == null || interior == null)
                    showMessege("Es necesario las dos fotos para guardar GEO-referencia");
                else
                    gpsCarteraAll(new Listener2() {
                        @Override
                        public void onAction() {
                            saveGeoPicCli(interior, 1);
                            saveGeoPicCli(exterior, 0);
                            if (onFinishGPS == null) dataSet.update();
                            else {
                                onFinishGPS.onAction();
                                onFinishGPS = null;
                            }
                            setPopup(0);
                            // Both photos are reset so the next popup starts empty.
                            interior = exterior = null;
                        }
                    });
            }
        });
        vm.find(R.id.cancelar).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setPopup(0);
            }
        });
    }

    /**
     * Public entry for a single-photo group capture with a completion callback.
     */
    public void takeGEOPic_g1(GruposAdesco g, Listener2 onFinishGPS) {
        this.g = g;
        this.onFinishGPS = onFinishGPS;
        takeGEOPic_g1();
    }

    /**
     * Group single photo. After the picker and a 300 ms deferral it stores the group location,
     * saves the photo as slot 0, then runs the callback or refreshes the list.
     */
    private void takeGEOPic_g1(){
        new AddFiles(context,new AddFiles.Listener(){
            @Override
            public void onFinish(List<InfoFile> list) {
                filesGPSTemp=list;
                InteractiveZone.setTimeout(300, new InteractiveZone.OnCustomEventListener() {
                    @Override
                    public void onEvent(LinearLayout layout) {
                        gpsGru(g,g.gpsGG.idGrupoAdesco>0);
                        saveGeoPicG(filesGPSTemp.get(0),0);
                        if(onFinishGPS==null) {
                            dataSet.update();
                        }else {
                            onFinishGPS.onAction();
                            onFinishGPS=null;
                        }
                        filesGPSTemp=null;
                    }
                });
            }
        });
    }

    /**
     * Public entry for the group two-photo popup.
     */
    public void takeGEOPic_g2(GruposAdesco grupo,Listener2 listener2){
        g=grupo;
        onFinishGPS=listener2;
        takeGEOPic_g2();
    }

    /**
     * Group two-photo popup. Accept with a missing photo does nothing; with both it stores the
     * location and saves interior as slot 1 and exterior as slot 0.
     */
    private void takeGEOPic_g2(){
        vm= setPopup(R.layout.popup_geo_pic_ca);
        vm.getView().setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {

            }
        });
        ((TextView)vm.find(R.id.cliente)).setText(General.standardTextName(g.nombre));
        vm.find(R.id.btnExt).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                new AddFiles(context,new AddFiles.Listener(){
                    @Override
                    public void onFinish(List<InfoFile> list) {
                        filesGPSTemp=list;
                        InteractiveZone.setTimeout(300, new InteractiveZone.OnCustomEventListener() {
                            @Override
                            public void onEvent(LinearLayout layout) {
                                exterior=filesGPSTemp.get(0);
                                ((ImageView)vm.find(R.id.btnExt)).setColorFilter(getResources().getColor(R.color.prioridad));
                                filesGPSTemp=null;
                            }
                        });
                    }
                });
            }
        });

        vm.find(R.id.btnInt).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                new AddFiles(context,new AddFiles.Listener(){
                    @Override
                    public void onFinish(List<InfoFile> list) {
                        filesGPSTemp=list;
                        InteractiveZone.setTimeout(300, new InteractiveZone.OnCustomEventListener() {
                            @Override
                            public void onEvent(LinearLayout layout) {
                               interior=filesGPSTemp.get(0);
                                ((ImageView)vm.find(R.id.btnInt)).setColorFilter(getResources().getColor(R.color.prioridad));
                                filesGPSTemp=null;
                            }
                        });
                    }
                });
            }
        });

        vm.find(R.id.aceptar).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if(exterior!=null && interior!=null) {
                    gpsGru(g, g.gpsGG.idGrupoAdesco > 0);
                    saveGeoPicG(interior,1);
                    saveGeoPicG(exterior,0);

                    if (onFinishGPS == null) {
                        dataSet.update();
                    } else {
                        onFinishGPS.onAction();
                        onFinishGPS = null;
                    }

                    setPopup(0);
                    interior=null;
                    exterior=null;
                }
            }
        });

        vm.find(R.id.cancelar).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setPopup(0);
            }
        });
    }

    /**
     * Guarantor single photo: stores the location, saves the photo as slot 0, reloads the
     * guarantors and refreshes the list. There is no completion callback.
     */
    private void takeGEOPic_f1(){
        new AddFiles(context,new AddFiles.Listener(){
            @Override
            public void onFinish(List<InfoFile> list) {
                filesGPSTemp=list;
                InteractiveZone.setTimeout(300, new InteractiveZone.OnCustomEventListener() {
                    @Override
                    public void onEvent(LinearLayout layout) {
                        gpsFiador(caF);
                        saveGeoPicF(filesGPSTemp.get(0),0);
                        ca.fiadores=new Fiador().getFiadores(ca.idCredito);
                        dataSet.update();
                        filesGPSTemp=null;
                    }
                });


            }
        });
    }

    /**
     * Guarantor two-photo popup; with both photos it saves them and reloads the guarantors before
     * refreshing.
     */
    private void takeGEOPic_f2(){

        vm= setPopup(R.layout.popup_geo_pic_ca);
        vm.getView().setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {

            }
        });


        ((TextView)vm.find(R.id.cliente)).setText(General.standardTextName(caF.nombre));


        vm.find(R.id.btnExt).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                new AddFiles(context,new AddFiles.Listener(){
                    @Override
                    public void onFinish(List<InfoFile> list) {
                        filesGPSTemp=list;
                        InteractiveZone.setTimeout(300, new InteractiveZone.OnCustomEventListener() {
                            @Override
                            public void onEvent(LinearLayout layout) {
                                exterior=filesGPSTemp.get(0);
                                ((ImageView)vm.find(R.id.btnExt)).setColorFilter(getResources().getColor(R.color.prioridad));
                                filesGPSTemp=null;
                            }
                        });
                    }
                });
            }
        });

        vm.find(R.id.btnInt).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                new AddFiles(context,new AddFiles.Listener(){
                    @Override
                    public void onFinish(List<InfoFile> list) {
                        filesGPSTemp=list;
                        InteractiveZone.setTimeout(300, new InteractiveZone.OnCustomEventListener() {
                            @Override
                            public void onEvent(LinearLayout layout) {
                                interior=filesGPSTemp.get(0);
                                ((ImageView)vm.find(R.id.btnInt)).setColorFilter(getResources().getColor(R.color.prioridad));
                                filesGPSTemp=null;
                            }
                        });
                    }
                });
            }
        });

        vm.find(R.id.aceptar).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(exterior!=null && interior!=null) {


                    gpsFiador(caF);
                    saveGeoPicF(interior,1);
                    saveGeoPicF(exterior,0);


                    ca.fiadores=new Fiador().getFiadores(ca.idCredito);

                    dataSet.update();
                    setPopup(0);

                    interior=null;
                    exterior=null;
                }
            }
        });

        vm.find(R.id.cancelar).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setPopup(0);
            }
        });

    }

    /**
     * Shows the observed marker only when observado is 1.
     */
    public void prospectoObservado(View view,int observado){
        View v=view.findViewById(R.id.observada);
        v.setVisibility(observado==1?View.VISIBLE:View.GONE);
    }

    /**
     * toSend -1 marks a prospect not yet sent and shows the temporary marker.
     */
    public void prospectoTemp(View view,int toSend){
        View v=view.findViewById(R.id.Ptemp);
        v.setVisibility(toSend==-1?View.VISIBLE:View.GONE);
    }

    /**
     * Fills a history row. A null tipo hides the icon container. estado 1 and 2 pick their own
     * frame drawables, with any other value using the default. direccion 1 shows check_f2 then
     * check_f1, 2 shows check_f2 twice, and other values show check_f1 twice.
     */
    public void fillRow(View view,int estado, Integer tipo, int direccion, String nombre, String campo, String fecha, String hora){
        ((TextView)view.findViewById(R.id.Fname)).setText(nombre);
        ((TextView)view.findViewById(R.id.Fcampo)).setText(campo);
        ((TextView)view.findViewById(R.id.Ffecha)).setText(fecha);
        ((TextView)view.findViewById(R.id.Fhora)).setText(hora);

        if(tipo!=null) {
            ((ImageView) view.findViewById(R.id.Fico)).setImageResource(tipo);
        }else {
            view.findViewById(R.id.FVico).setVisibility(View.GONE);
        }

        switch (estado) {
            case 1:
                setColor(view,R.drawable.cuadro_f_v,R.drawable.cuadro_f_v_re);
                break;
            case 2:
                setColor(view,R.drawable.cuadro_f_r,R.drawable.cuadro_f_r_re);
                break;
            default:
                setColor(view,R.drawable.cuadro_f_a,R.drawable.cuadro_f_a_re);
                break;
        }

        switch (direccion) {
            case 1:
                setColorCheck(view,R.drawable.check_f2,R.drawable.check_f1);
                break;
            case 2:
                setColorCheck(view,R.drawable.check_f2,R.drawable.check_f2);
                break;
            default:
                setColorCheck(view,R.drawable.check_f1,R.drawable.check_f1);
                break;
        }

    }

    /**
     * The same frame drawable goes on both outlines, and the second drawable on the background.
     */
    private void setColor(View v,int color1,int color2){
        v.findViewById(R.id.idContorno).setBackgroundResource(color1);
        v.findViewById(R.id.idContorno2).setBackgroundResource(color1);
        v.findViewById(R.id.idFondo1).setBackgroundResource(color2);
    }

    private void setColorCheck(View v,int color1,int color2){
        ((ImageView) v.findViewById(R.id.check1)).setImageResource(color1);
        ((ImageView) v.findViewById(R.id.check2)).setImageResource(color2);
    }

    /**
     * A pending location shows the pending icon. Each location button is tinted active when the
     * location exists, including the guarantor button.
     */
    public void confOption(CarteraAll carteraAll,View vista){//Para prospectos/clientes

        ((ImageView) vista.findViewById(R.id.btnUbicacionCasa)).setImageResource(carteraAll.pendienteCasa==1?R.drawable.pdt_casa:R.drawable.poscasa);
        ((ImageView) vista.findViewById(R.id.btnUbicacionOficina)).setImageResource(carteraAll.pendienteNegocio==1?R.drawable.pdt_negocio:R.drawable.posoficina);


        ((ImageView) vista.findViewById(R.id.btnUbicacionCasa)).setColorFilter(getResources().getColor(carteraAll.isCasa()?R.color.active:R.color.desactive));
        ((ImageView) vista.findViewById(R.id.btnUbicacionOficina)).setColorFilter(getResources().getColor(carteraAll.isOficina()?R.color.active:R.color.desactive));
        ((ImageView) vista.findViewById(R.id.btnFiador)).setColorFilter(getResources().getColor(carteraAll.isGEOFiador()?R.color.active:R.color.desactive));
    }

    /**
     * The group version uses only the business button, active when the group has a location.
     */
    public void confOption(GruposAdesco gruposAdesco,View vista){//Options de grupos adesco
        ((ImageView) vista.findViewById(R.id.btnUbicacionOficina)).setImageResource(gruposAdesco.pendienteReferencia==1?R.drawable.pdt_negocio:R.drawable.posoficina);
        ((ImageView) vista.findViewById(R.id.btnUbicacionOficina)).setColorFilter(getResources().getColor(gruposAdesco.gpsGG!=null && gruposAdesco.gpsGG.existGEO() || !gruposAdesco.latitud.equals("")?R.color.active:R.color.desactive));
    }

    /**
     * Opens the right screen for a row: a rejected item is ignored, a prospect without an id opens
     * the new-prospect form, a prospect with one opens it for editing, and a credit opens Gestion
     * through the static Gestion.c.
     */
    public void clickCartera(CarteraAll cartera){
        if(cartera.isRechazado()){
            return;//No puede entrar a su gestion si esta rechazado
        }

        if(cartera.prospecto==1 && cartera.idProspecto==-1){
            Prospecto2.init(cartera.idGrupoAdesco,cartera,cartera.idOrganizacion);
            goToFragement(new Prospecto2());
        }else if(cartera.prospecto==1){
            Prospectos.p=new Prospecto().getP(cartera.idProspecto,1);
            goToFragement(new Prospectos());
        }else {
            Gestion.c=cartera;
            goToFragement(new Gestion());
        }
    }

    /**
     * Binds the swipe buttons of a credit row and keeps the adapter for later refreshes. The
     * guarantor button appears only when there are guarantors, and cancel simply redraws the list.
     * All four buttons are recorded in vs.
     */
    public void onSwipe_I(ViewGroup con, final CarteraAll cartera, DB.RCAdapter dataSet_p){
        dataSet=dataSet_p;
        con.findViewById(R.id.btnFiador).setVisibility(cartera.fiadores.size()>0?View.VISIBLE:View.GONE);
        con.findViewById(R.id.btnUbicacionCasa).setVisibility(View.VISIBLE);
        con.findViewById(R.id.btnUbicacionOficina).setVisibility(View.VISIBLE);

        con.findViewById(R.id.btnCancelar).setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                dataSet.update();
            }
        });

        con.findViewById(R.id.btnUbicacionCasa).setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                menuGpsCliente(cartera,true);
            }
        });

        con.findViewById(R.id.btnUbicacionOficina).setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                menuGpsCliente(cartera,false);
            }
        });

        con.findViewById(R.id.btnFiador).setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                menuFiador(cartera);
            }
        });



        vs.add(con.findViewById(R.id.btnCancelar));
        vs.add(con.findViewById(R.id.btnUbicacionCasa));
        vs.add(con.findViewById(R.id.btnUbicacionOficina));
        vs.add(con.findViewById(R.id.btnFiador));

    }

    /**
     * Group swipe: only the business location button and cancel are shown and bound.
     */
    public void onSwipe_G(ViewGroup con, final GruposAdesco grupo, DB.RCAdapter dataSet_p){
        dataSet=dataSet_p;
        con.findViewById(R.id.btnCancelar).setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                dataSet.update();
            }
        });

        con.findViewById(R.id.btnFiador).setVisibility(View.GONE);
        con.findViewById(R.id.btnUbicacionCasa).setVisibility(View.GONE);
        con.findViewById(R.id.btnUbicacionOficina).setVisibility(View.VISIBLE);


        con.findViewById(R.id.btnUbicacionOficina).setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                menuGpsGrupo(grupo);
            }
        });

        vs.add(con.findViewById(R.id.btnCancelar));
        vs.add(con.findViewById(R.id.btnUbicacionOficina));

    }

    public List<TelefonosCliente> getTels(CarteraAll carteraAll) {
        return  getTels(carteraAll,false);
    }

    /**
     * Merges stored phones with those in the credit's telefono text. Each comma-separated part
     * loses its dashes and is kept only if it parses to a positive number: "555-1234,,abc" keeps
     * only 5551234.
     */
    public List<TelefonosCliente> getTels(CarteraAll carteraAll,boolean addNuevoTel){
        List<TelefonosCliente> rools=new TelefonosCliente().getTelefonos(carteraAll.idCliente);
        String[] ntelefonos=carteraAll.telefono.split(",");

        for(String nt:ntelefonos){
            nt=nt.replaceAll("-","");
            double nd=0;
            try { nd=Double.parseDouble(nt); }catch (NumberFormatException e){}

            if(!nt.equals("") && nd>0) {
                rools.add(new TelefonosCliente(carteraAll.idCliente, carteraAll.idClienteP,nt));
            }
        }

        if(addNuevoTel){
            // The extra entry, with id -2, is the "Agregar Telefono" option and uses the ids of
            // the credit open in Gestion.
            rools.add(new TelefonosCliente(-2, Gestion.c.idCliente, Gestion.c.idClienteP,"Agregar Telefono"));
        }

        return rools;
    }

    /**
     * Returns the service URL with its last path segment removed, keeping the trailing slash:
     * "a/b/c" becomes "a/b/".
     */
    public String getUrlAGC(){
        String u="";
        String[] p=data.getConfE().data.wUrl.split("/");
        for (int i=0;i<p.length-1;i++){u+=p[i]+"/";}
        return u;
    }

    /**
     * Decodes the Base64 image stored under key in preferences and shows it in the view with id
     * img.
     */
    public static void confLogo(Context activity,int img,String key){

        byte[] thumbnail = Base64.decode(Pref.getUserPref(activity,key), Base64.DEFAULT);
        Bitmap bmp = BitmapFactory.decodeByteArray(thumbnail, 0, thumbnail.length);
        ((ImageView)((Activity)activity).findViewById(img)).setImageBitmap(bmp);
    }

    /**
     * Returning false from onCreateActionMode stops the text selection action mode, so no copy or
     * paste menu appears; long clicks and selection are also turned off.
     */
    public static void removePortaPapel(final EditText text) {

        text.setCustomSelectionActionModeCallback(new ActionMode.Callback() {
            @Override
            public boolean onCreateActionMode(ActionMode actionMode, Menu menu) {
                return false;
            }

            @Override
            public boolean onPrepareActionMode(ActionMode actionMode, Menu menu) {
                return false;
            }

            @Override
            public boolean onActionItemClicked(ActionMode actionMode, MenuItem menuItem) {
                return false;
            }

            @Override
            public void onDestroyActionMode(ActionMode actionMode) {
            }
        });
        text.setLongClickable(false);
        text.setTextIsSelectable(false);

    }

    /**
     * When the company configuration requires a VPN (vpn 1) on Lollipop or later, some network
     * must report VPN transport, otherwise a message is shown and false returned. Older versions
     * and configurations without that requirement always pass.
     */
    public boolean checkVPN(Context context){
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP){
            return true;
        }


        if(data.getConfE().data.vpn==1){
            ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            Network[] networks = connectivityManager.getAllNetworks();
            for(Network network:networks){
                NetworkCapabilities caps = connectivityManager.getNetworkCapabilities(network);
                if(caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN)){
                    return true;
                }
            }

            showMessege("VPN no conectada");
            return false;
        }

        return true;
    }

    /**
     * Yes/no popup titled "Aviso" with "SI" and "NO" buttons.
     */
    public void showPopup(String text,View.OnClickListener yesActiom,View.OnClickListener noAction){
        showPopup("Aviso",text,"SI","NO",yesActiom,noAction);
    }

    public void showPopup(String text,String ray,String ren,View.OnClickListener yesActiom,View.OnClickListener noAction){
        showPopup("Aviso",text,ray,ren,yesActiom,noAction);
    }

    public void showPopup(String tittle,String text,View.OnClickListener yesActiom,View.OnClickListener noAction){
        showPopup(tittle,text,"SI","NO",yesActiom,noAction);
    }

    /**
     * Built as a locked popup, so back presses and menu picks leave it open; closing falls to the
     * handlers passed in or a later setPopup call.
     */
    private void showPopup(String tittle, String text,String ray,String ren, View.OnClickListener yesActiom, View.OnClickListener noAction){

        ViewManager manager=setPopup(R.layout.popup, R.color.negroTransparent,true);
        // The empty handler keeps taps on the background from closing the popup or reaching the
        // screen behind it.
        manager.getView().setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
            }
        });

        manager.findTextView(R.id.titlePopup).setText(tittle);
        manager.findTextView(R.id.textPopup).setText(text);

        TextView no=manager.findTextView(R.id.noPopup);
        TextView yes=manager.findTextView(R.id.yesPopup);

        no.setText(ren);
        no.setOnClickListener(noAction);

        yes.setText(ray);
        yes.setOnClickListener(yesActiom);
    }

    /**
     * Native confirmation dialog titled "Aviso" with "SI" and "NO".
     */
    public void showDialog(String text,ListenerDialog listenerDialog){
        showDialog("Aviso",text,"SI","NO",listenerDialog);
    }

    public void showDialog(String text,String ray,String ren,ListenerDialog listenerDialog){
        showDialog("Aviso",text,ray,ren,listenerDialog);
    }

    public void showDialog(String tittle,String text,ListenerDialog listenerDialog){
        showDialog(tittle,text,"SI","NO",listenerDialog);
    }

    /**
     * Shows a warning AlertDialog whose buttons call yes or no. Any dismissal, by a button or
     * otherwise, resets inSync.
     */
    public void showDialog(String tittle,String text,String ray,String ren,ListenerDialog listenerDialog){
        new AlertDialog.Builder(context)
                .setIcon(R.drawable.ic_warning_24dp)
                .setTitle(tittle)
                .setMessage(text)
                .setPositiveButton(ray, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        listenerDialog.yes();
                    }
                })
                .setNegativeButton(ren, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        listenerDialog.no();
                    }
                })
                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        inSync=false;
                    }
                })
                .show();
    }

    /**
     * Single-button dialog. With a null listener the button only closes it.
     */
    public void showDialog1(String text,String ray,ListenerDialog listenerDialog){

        new AlertDialog.Builder(context)
                .setIcon(R.drawable.ic_warning_24dp)
                .setMessage(text)
                .setPositiveButton(ray,listenerDialog==null?null: new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        listenerDialog.yes();
                    }
                })
                .show();
    }

    /**
     * On API level 25 the toast is skipped while the progress dialog is showing; other versions
     * always show it.
     */
    public void showMessege(String msg) {
        if (Build.VERSION.SDK_INT == 25) {
            if (!PD.isShowing()) {
                Toast.makeText(this.context, msg, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this.context, msg, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Titled single-button dialog; a null listener makes the button only close it.
     */
    public void showDialog1(String title, String msg, String btnOK, final ListenerDialog dialog) {
        new AlertDialog.Builder(context)
                .setIcon(R.drawable.ic_warning_24dp)
                .setTitle(title)
                .setMessage(msg)
                .setPositiveButton(btnOK, dialog == null ? null : new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog1, int which) {
                        dialog.yes();
                    }
                }).show();
    }

    /**
     * Prints the object as JSON through Print(String).
     */
    public static void Print(Object obj) {
        Print("object------>" + new Gson().toJson(obj));
    }

    /**
     * Texts longer than 4000 characters are written to CD_Json/Json.txt instead of printed,
     * replacing the previous dump; null prints a fixed notice.
     */
    public static void Print(String valor) {
        if (valor == null) {
            System.out.println("////////////////>Valor es nulo");
            return;
        }
        if (valor.length() > 4000) {
            createFile(valor);
            System.out.println("----------------> Se Guardo archivo");
        } else {
            System.out.println(valor);
        }
    }

    /**
     * Writes to standard output, whatever the debug flag.
     */
    public static void Log(String msg) {
        System.out.println(msg);
    }

    /**
     * Logs every frame of the current stack under the "track" tag between Start and End markers.
     */
    public static void logIt() {
        StackTraceElement element[] = Thread.currentThread().getStackTrace();
        Log.i("track", "-----------------------------------------------------------------------------------------------------------------" + "Start");
        for (StackTraceElement stackTraceElement : element) {
            String name = stackTraceElement.getMethodName();
            String nameS = String.format(Locale.US, "%s.%s at line %s", stackTraceElement.getClassName(), name, stackTraceElement.getLineNumber());
            Log.i("track", nameS);
        }
        Log.i("track", "-----------------------------------------------------------------------------------------------------------------" + "End");
    }

    /**
     * Clears the adapter when given, removes the click listeners of every view recorded in vs,
     * then empties vs so the next list starts fresh.
     */
    public void ClearDataSet(DB.RCAdapter adapter) {
        if (adapter != null) {
            adapter.clear();
        }
        for (View view : vs) {
            view.setOnClickListener(null);
        }
        vs.clear();
    }

    /**
     * Static panel for callers without the instance. It shows the frase48 title and a close button
     * that calls back with "". Closing hides the panel and loads empty content, and leaves the
     * html flag and home icon alone.
     */
    public static void showHTML(final Activity activity, String html) {
        final View view = activity.findViewById(R.id.panelHtml);
        if (html.equals("")) {
            view.setVisibility(View.GONE);
            WebView webView = (WebView) activity.findViewById(R.id.htmlView);
            webView.loadData(html, "text/html", "UTF-8");
        } else {
            view.setVisibility(View.VISIBLE);
            ((Text_view) activity.findViewById(R.id.titleHtml)).setText(R.string.frase48);
            activity.findViewById(R.id.closeHtml).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showHTML(activity, "");
                }
            });

            WebView webView = (WebView) activity.findViewById(R.id.htmlView);
            WebSettings webSettings = webView.getSettings();
            webSettings.setUseWideViewPort(true);
            webView.loadData(html, "text/html", "UTF-8");
        }
    }

    /**
     * Instance panel. It sets the html flag so navigation closes it first, hides the title bar,
     * and swaps the home icon for a close icon that is restored on close.
     */
    public void showHTML(String html) {
        final View view = findViewById(R.id.panelHtml);
        if (html.equals("")) {
            this.html = false;
            view.setVisibility(View.GONE);
            WebView webView = (WebView) findViewById(R.id.htmlView);
            webView.loadData(html, "text/html", "UTF-8");
            setIcoMenu(lastIcoHome);
        } else {
            this.html = true;
            view.setVisibility(View.VISIBLE);
            view.findViewById(R.id.panelTitleHtml).setVisibility(View.GONE);
            lastIcoHome = btnHome2.getIcon();
            setIcoMenu(R.drawable.x, "Back");
            WebView webView = (WebView) findViewById(R.id.htmlView);
            WebSettings webSettings = webView.getSettings();
            webSettings.setUseWideViewPort(true);
            webView.loadData(html, "text/html", "UTF-8");
        }
    }

    /**
     * Shows the web view and, for a non-empty script, loads a page holding only that script and
     * turns on JavaScript; an empty script just returns the view.
     */
    public WebView addScript(String script) {
        View view = findViewById(R.id.htmlView);
        view.setVisibility(View.VISIBLE);
        WebView webView = (WebView) view;
        if (script.equals("")) {
            return webView;
        }
        webView.loadData("<script>" + script + "</script>", "text/html", "UTF-8");
        webView.getSettings().setJavaScriptEnabled(true);
        return webView;
    }

    /**
     * Counts the forms per survey once, while FormulariosByEncuesta.enc is null, and keeps the
     * result there for later calls.
     */
    public void Countencuesta() {
        if (FormulariosByEncuesta.enc != null) {
            return;
        }
        List<EncuestaS> encuestas = new EncuestaS().getAll();
        FormulariosByEncuesta.enc = new ArrayList<>();
        for (EncuestaS en : encuestas) {
            FormulariosByEncuesta.ForEnc forCli = new FormulariosByEncuesta.ForEnc(en.idEncuesta, new FormularioG().countByEncuesta(en.idEncuesta));
            FormulariosByEncuesta.enc.add(forCli);
        }
    }

    /**
     * Keeps a credit's prospect-visit records consistent with the prospecto flag. Without a record
     * id the visit activity is created or updated first. When prospecto is true and no survey
     * answer exists one is created; when it is false an existing one is deleted. With no survey id
     * given, it falls back to the prospect's survey, or null.
     */
    public void deleteOrCreateProspecto(Integer idRegistroActividad, int idCredito, String BorradorEncabezado, boolean prospecto, ProspectoCredito p, Integer idEncuesta) {
        EncuestaRespondida encuestaR = new EncuestaRespondida().getEncuestaR_C(idCredito);
        if (idEncuesta == null) {
            if (p != null && p.idProspecto > 0) {
                idEncuesta = p.idEncuesta;
            } else {
                idEncuesta = null;
            }
        }
        if (idRegistroActividad == null) {
            RegistroActividades a = new RegistroActividades().getRegistroActividad_C(idCredito);
            // An existing activity for the credit (id not -1) is updated instead of inserted.
            createRA(a, idCredito, idEncuesta, prospecto, a.idRegistroActividad != -1);
            if (prospecto && encuestaR.idEncuestaR == -1) {
                // After createRA, a.idRegistroActividad holds the existing id or the newly
                // assigned one.
                createER(encuestaR, idCredito, p, BorradorEncabezado, a.idRegistroActividad, idEncuesta);
            } else if (!prospecto && encuestaR.idEncuestaR != -1) {
                encuestaR.deleteAll();
            }
        } else if (idRegistroActividad != null) {
            if (prospecto && encuestaR.idEncuestaR == -1) {
                createER(encuestaR, idCredito, p, BorradorEncabezado, idRegistroActividad, idEncuesta);
            } else if (!prospecto && encuestaR.idEncuestaR != -1) {
                encuestaR.deleteAll();
            }
        }
    }

    /**
     * Fills the "PRV" activity with its detail and the reaction for type 4 (prospect) or 5. A
     * missing reaction (-1) is stored as null. GPS is stamped and tipoP set to 1, and only a new
     * insert raises the credit's gestionado count.
     */
    private void createRA(RegistroActividades a, int idCredito, Integer idEncuesta, boolean prospecto, boolean updateRA) {
        a.idActividad = new Actividades().getIdActividad("PRV");
        a.idDetalle = new DetalleActividades().getDetalleA_CCD(a.idActividad).idDetalle;
        a.idReaccion = new Reacciones().getReaccion_D_RT(a.idDetalle, prospecto ? 4 : 5).idReaccion;
        a.idReaccion = a.idReaccion == -1 ? null : a.idReaccion;
        a.idCredito = idCredito;
        a.idGestor = u.idGestor;
        a.idEncuesta = idEncuesta;
        a.fechaGestion = new Date_Picker.DateTime().getDateTime();
        gpsRegistro(a);
        a.tipoP = 1;
        if (updateRA) {
            a.update();
            return;
        }
        a.idRegistroActividad = a.getMax();
        a.insert();
        CarteraClientes cc = new CarteraClientes().getCC(idCredito, 1);
        cc.gestionado++;
        cc.update();
    }

    /**
     * Creates the prospect survey answer linked to the credit and activity, stamped with time and
     * GPS. When a known prospect is given, its answers are copied into drafts.
     */
    private void createER(EncuestaRespondida encuestaR, int idCredito, ProspectoCredito p, String BorradorEncabezado, int idRegistroActividad, Integer idEncuesta) {
        encuestaR.idEncuestaR = encuestaR.getMax();
        encuestaR.idEncuesta = idEncuesta;
        encuestaR.idGestor = u.idGestor;
        encuestaR.codigo = Historial.types.PRV.toString();
        encuestaR.fecha = new Date_Picker.DateTime().getDateTime();
        gpsEncuestaR(encuestaR);
        encuestaR.prospecto = 1;
        encuestaR.idCredito = idCredito;
        encuestaR.idRegistroActividad = idRegistroActividad;
        encuestaR.insert();
        if (p != null && p.idProspecto > 0) {
            createP(idCredito, p, BorradorEncabezado);
        }
    }

    /**
     * Copies each of the prospect survey's forms with at least one answer into a draft under
     * BorradorEncabezado and appends the drafts to the stored list.
     */
    private void createP(int idCredito, ProspectoCredito p, String BorradorEncabezado) {
        List<Borrador> borradores = getBorradores();
        List<FormularioG> formularios = new FormularioG().getFormulariosE(p.idEncuesta);
        for (FormularioG f : formularios) {
            Borrador borrador = new Borrador();
            borrador.encabezado = BorradorEncabezado;
            borrador.idEncuesta = p.idEncuesta;
            borrador.idFormulario = f.idFormulario;
            borrador.fecharBorrador = new Date_Picker.DateTime().getDateTime();
            borrador.preguntas = new ArrayList<>();
            borrador.idCredito = idCredito;

            List<PreguntasRespondidasP> preguntasRespondidasPS = new PreguntasRespondidasP().getPreguntasRP(p.idProspecto, f.idFormulario);
            for (PreguntasRespondidasP prp : preguntasRespondidasPS) {
                PreguntaRBorrador p_r = new PreguntaRBorrador();
                p_r.idPregunta = prp.idPregunta;
                p_r.observacion = prp.observacion;
                p_r.idRespuesta = prp.idRespuesta;
                p_r.idRespuestaT = prp.idRespuestaT;
                borrador.preguntas.add(p_r);
            }
            if (borrador.preguntas.size() > 0) {
                borradores.add(borrador);
            }
        }
        saveUserPrefBorrador(borradores, null);
    }

    /**
     * Sets the rejection reason on the prospect and records it in ProspectosRechazados for sync.
     */
    public void rechazarP(Integer idProspecto, Integer MOTIVO_RECHAZO) {
        Prospecto prospecto = new Prospecto().getP(idProspecto, 1);
        ProspectosRechazados rechazados = new ProspectosRechazados();
        rechazados.idProspecto = prospecto.idProspecto;
        prospecto.rechazado = MOTIVO_RECHAZO;
        rechazados.rechazado = prospecto.rechazado;
        rechazados.insert();
        prospecto.update();
    }

    /**
     * Drafts are stored as one JSON array in the "Borradores" preference; an empty value gives a
     * new empty list.
     */
    public List<Borrador> getBorradores() {
        String json = data.userPref.getUserPref("Borradores");
        if (!json.equals("")) {
            Type listType = new TypeToken<ArrayList<Borrador>>() {
            }.getType();
            return new Gson().fromJson(json, listType);
        } else {
            return new ArrayList<>();
        }
    }

    /**
     * A null list is ignored. Otherwise b, when given, is removed and the whole list is saved back
     * as JSON.
     */
    public void saveUserPrefBorrador(List<Borrador> borradores, Borrador b) {
        if (borradores == null) {
            return;
        }
        if (b != null) {
            borradores.remove(b);
        }
        data.userPref.setUserPref("Borradores", new Gson().toJson(borradores));
    }

    /**
     * True when a stored draft has the same form and survey and matches by prospect id, by credit
     * id, or by header when neither id is given. Drafts without a form are skipped.
     */
    public boolean haveBorrador(Integer idFormulario, Integer idEncuesta, Integer idProspecto, Integer idCredito, String encabezado) {
        List<Borrador> borradores = getBorradores();
        for (Borrador b : borradores) {
            if (b.idFormulario == null) {
                continue;
            }
            if (!b.idFormulario.equals(idFormulario)) {
                continue;
            }
            if (!b.idEncuesta.equals(idEncuesta)) {
                continue;
            }
            if ((b.idProspecto != null && b.idProspecto.equals(idProspecto)) ||
                    (b.encabezado.equals(encabezado) && idProspecto == null && idCredito == null) ||
                    (b.idCredito != null && b.idCredito.equals(idCredito))) {
                return true;
            }

        }
        return false;
    }

    /**
     * True when any draft in the given list has this form id.
     */
    public boolean haveBorrador(Integer idFormulario, List<Borrador> Borradores) {
        for (Borrador b : Borradores) {
            if (b.idFormulario == null) {
                continue;
            }
            if (!b.idFormulario.equals(idFormulario)) {
                continue;
            }
            return true;
        }
        return false;
    }

    /**
     * Same matching as haveBorrador, without the form filter, collecting every draft of the
     * survey.
     */
    public List<Borrador> getBorradores(Integer idEncuesta, Integer idProspecto, Integer idCredito, String encabezado) {
        List<Borrador> result = new ArrayList<>();
        List<Borrador> borradores = getBorradores();
        for (Borrador b : borradores) {
            if (!b.idEncuesta.equals(idEncuesta)) {
                continue;
            }
            if ((b.idProspecto != null && b.idProspecto.equals(idProspecto)) ||
                    (b.encabezado.equals(encabezado) && idProspecto == null && idCredito == null) ||
                    (b.idCredito != null && b.idCredito.equals(idCredito))) {
                result.add(b);
            }
        }
        return result;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (u != null && u.PIN != null && !u.PIN.equals("") && u.lock == 1) {
            new InteractiveZone(context).redirect(Pin.class, Boolean.valueOf(false));
        } else if (u != null && u.PIN != null && !u.PIN.equals("") && u.lock == 0) {
            u.lock = 1;
            u.update();
        } else if (u != null && u.login == 1) {
            if (gps != null) {
                gps.onResume();
            }
        }
    }

    @Override
    protected void onPause() {
        // GPS updates pause, and with the clearRam security setting the activity finishes instead
        // of staying in memory.
        super.onPause();
        if (gps != null) {
            gps.onPause();
        }
        // Close the activity when the security settings ask to clear memory
        SecurityConfApp confSecurity = new SecurityConfApp().getConfSecurity();
        if (confSecurity != null && confSecurity.clearRam == 1) {
            activity.finish();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (gps != null && requestCode == 34) {
            gps.onRequestPermissionsResult(requestCode);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The registered handler sees every result; request code 5 is also forwarded to the GPS
        // helper.
        super.onActivityResult(requestCode, resultCode, data);
        if (_onActivityResult != null) {
            _onActivityResult.onAction(requestCode, resultCode, data);
        }
        if (gps != null && requestCode == 5) {
            gps.onActivityResult(resultCode);
        }
    }

    @Override
    public void onBackPressed() {
        // Raised first so that a history pop isn't recorded again by Fragment_list.add; each
        // branch that only closes something resets it.
        backPressed = true;
        if (eventBack != null) {
            eventBack.onBackPressed();
        }
        if (lock) {
            showMessege(msgLock);
            backPressed = false;
        } else if (html) {
            showHTML("");
            backPressed = false;
        } else if (img) {
            imagePreview("");
            backPressed = false;
        } else if (drawer.isDrawerOpen(Gravity.START)) {
            drawer.closeDrawer(Gravity.START);
            backPressed = false;
        } else if (popupLock) {
            if (debug) {
                Log("onBackPressed popupLock empty");
            }
            backPressed = false;
        } else if (popup) {
            backPressed = false;
            setPopup(0);
            // The popup's back action runs after the popup is closed, and only once.
            if (onBackPopup != null) {
                onBackPopup.onAction();
                onBackPopup = null;
            }
        } else if (onCheckExist != null && onCheckExist.checkToMsg()) {
            showDialog(onCheckExist.msgToExit(), new ListenerDialog() {
                @Override
                public void yes() {
                    Home.this.onCheckExist.OnAction(new Listener2() {
                        @Override
                        public void onAction() {
                            // After the screen's exit action, the confirmation is cleared and back
                            // is replayed, so it proceeds to the next state instead of asking
                            // again.
                            Home.this.onCheckExist = null;
                            Home.this.onBackPressed();
                        }
                    });
                }

                @Override
                public void no() {
                    backPressed = false;
                }
            });
        } else if (!fragmentList.isEmpty()) {
            // The last history entry is removed and shown; backPressed is still raised, so showing
            // it adds nothing to the history.
            goToFragement(fragmentList.getFragment());
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflates the home menu, whose first two items become btnHome2 and btnHome3.
        getMenuInflater().inflate(R.menu.home, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The items are captured on every call, then the main screen is shown whenever stored data
        // exists.
        btnHome2 = menu.getItem(0);
        btnHome3 = menu.getItem(1);
        if (!data.isEmpty()) {
            goToFragement(new HomeContentMain());
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Both items are handled here, and the call still goes on to the superclass.
        switch (item.getItemId()) {
            case R.id.action_home:
                btnHomeClick();
                break;
            case R.id.action_home2:
                btnHomeClick2();
                break;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Home button: the lock message, an open HTML panel or image preview come first; while a popup
     * is open nothing happens. Otherwise, after any exit confirmation, it runs onBtnHome or opens
     * the main screen.
     */
    private void btnHomeClick() {
        if (lock) {
            showMessege(msgLock);
        } else if (html) {
            showHTML("");
        } else if (img) {
            imagePreview("");
        } else if (!popup && !lock) {
            if (onCheckExist != null && onCheckExist.checkToMsg()) {
                showDialog(onCheckExist.msgToExit(), new ListenerDialog() {
                    @Override
                    public void yes() {
                        Home.this.onCheckExist.OnAction(new Listener2() {
                            @Override
                            public void onAction() {
                                Home.this.onCheckExist = null;
                                if (Home.this.onBtnHome != null)
                                    Home.this.onBtnHome.onAction();
                                else
                                    goToFragement(new HomeContentMain());
                            }
                        });
                    }

                    @Override
                    public void no() {
                    }
                });
            } else if (onBtnHome != null) {
                onBtnHome.onAction();
            } else {
                goToFragement(new HomeContentMain());
            }
        }
    }

    /**
     * Second button: closes overlays and then behaves like back, unless locked or a popup is open.
     */
    private void btnHomeClick2() {
        if (html) {
            showHTML("");
        }
        if (img) {
            imagePreview("");
        }
        if (lock) {
            showMessege(msgLock);
        } else if (!popup && !lock) {
            onBackPressed();
        }
    }

    /**
     * Navigation view picks are accepted without action; the drawer uses ViewAnimator instead.
     */
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        return true;
    }

    /**
     * Fragment history used by back navigation. add keeps one entry per class at its latest
     * position, and getFragment pops the last.
     */
    public static class Fragment_list {
        /**
         * Ordered oldest to newest; the last element is the screen back returns to.
         */
        private List<Fragment> fragments = new ArrayList<>();

        Fragment_list() {
        }

        /**
         * Records a visit. A pending back flag is consumed with nothing recorded, and a fragment
         * of the same class as ViewManager.currentFragment is ignored. An older entry of the same
         * class is removed before appending, so each class appears once.
         */
        public void add(Fragment fragment) {
            if (getInstance.backPressed) {
                getInstance.backPressed = false;
                return;
            }
            if (fragment.getClass().getSimpleName().equals(ViewManager.currentFragment.getClass().getSimpleName())) {
                return;
            }
            for (int i = 0; i < fragments.size(); i++) {
                if (fragments.get(i).getClass().getSimpleName().equals(fragment.getClass().getSimpleName())) {
                    fragments.remove(i);
                    break;
                }
            }
            fragments.add(fragment);
        }

        boolean isEmpty() {
            return fragments.size() == 0;
        }

        int count() {
            return fragments.size();
        }

        /**
         * Removes this exact instance, compared by reference, not by class.
         */
        void removeItem(Fragment fragment) {
            for (int i = 0; i < fragments.size(); i++) {
                if (fragment == fragments.get(i)) {
                    fragments.remove(i);
                    return;
                }
            }
        }

        /**
         * Drops the newest entry when it has the same class as fragment, so going back does not
         * return to the screen being opened.
         */
        void removeIfLast(Fragment fragment) {
            if (fragments.get(fragments.size() - 1).getClass().getSimpleName().equals(fragment.getClass().getSimpleName())) {
                fragments.remove(fragments.size() - 1);
            }
        }

        /**
         * Empties the history by replacing the list.
         */
        public void removeAll() {
            fragments.clear();
            fragments = new ArrayList<>();
        }

        /**
         * Shows each stored fragment of the given class; since add keeps one per class, that is at
         * most one.
         */
        public void goTo(Class classFragment) {
            for (Fragment f : fragments) {
                if (f.getClass() == classFragment) {
                    getInstance.goToFragement(f);
                }
            }
        }

        /**
         * Removes and returns the newest entry, which onBackPressed shows next.
         */
        Fragment getFragment() {
            Fragment f = fragments.get(count() - 1);
            removeItem(f);
            return f;
        }
    }

    /********************* INTERFACES **********************/

    //ANUNCIOS--------------------------------------------------------------------------------------
    public interface ListenerAnuncios {
        /**
         * onAction gets the data and data2 lists of the announcements response, onCount the number
         * of new ones, and onError the response error code.
         */
        void onAction(List<Anuncio> anuncios, List<Anuncio> vend);

        void onCount(int count);

        void onError(int error);
    }

    public interface ListenerCheckExit {
        /**
         * Lets the current screen hold navigation. checkToMsg says whether to ask, msgToExit gives
         * the question, and OnAction must run its Listener2 once leaving may continue.
         */
        boolean checkToMsg();

        String msgToExit();

        void OnAction(Listener2 R);
    }

    public interface ListenerBack {
        /**
         * Called at the start of every back press, whatever the later branches do.
         */
        void onBackPressed();
    }

    /**
     * Consulted by the drawer menu, back press and home button; each clears it after its exit
     * action runs.
     */
    public ListenerCheckExit onCheckExist;
    public ListenerBack eventBack;

    /***************
     * Listeners
     ****************/

    //GLOBAL INTENT
    /**
     * Same argument list as onActivityResult, for passing activity results to a handler.
     * Callback shape for forwarding an activity result (request code, result code, data).
     */
    public interface Listener {
        void onAction(int requestCode, int resultCode, Intent data);
    }

    //GLOBAL LISTENER
    public interface Listener2 {
        /**
         * No-argument continuation used for retries, completions and popup actions.
         */
        void onAction();
    }

    /**
     * sync follows a successful HTTP partial sync; noSync follows the socket path, a skipped sync
     * or a failed one.
     */
    public interface Listener3 {
        void sync();

        void noSync();
    }

    public interface ListenerReporte {
        /**
         * The first argument receives the credit id whose tables were stored.
         */
        void onAction(Integer nCorrectos, List<Table> data);
    }

    public interface ListenerDialog {
        /**
         * yes and no are the positive and negative buttons of showDialog.
         */
        void yes();

        void no();
    }
}

package com.belmetor.carteradigital;
import Fragments.Cartera;
import Fragments.CarteraGrupo;
import Fragments.CarteraOrganizacion;
import Fragments.Categorias;
import Fragments.ClientesCercanos;
import Fragments.Gestion;
import Fragments.HomeContentMain;
import Fragments.MiRuta;
import Fragments.VerInfoCliente;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import com.belmetor.carteradigital.libs.Data;
import com.belmetor.carteradigital.libs.Func_Proyect;
import com.belmetor.carteradigital.libs.GPSUpdate;
import com.belmetor.carteradigital.libs.ViewManager;
import com.belmetor.carteradigital.libs.adapters.SpinAdapter;
import com.belmetor.carteradigital.libs.confDB.Execute;
import com.belmetor.carteradigital.libs.dataDB.cast.More;
import com.belmetor.carteradigital.libs.dataDB.conf.ConfApp;
import com.belmetor.carteradigital.libs.dataDB.model.Actividades;
import com.belmetor.carteradigital.libs.dataDB.model.CarteraAll;
import com.belmetor.carteradigital.libs.dataDB.model.CarteraClientes;
import com.belmetor.carteradigital.libs.dataDB.model.Fiador;
import com.belmetor.carteradigital.libs.dataDB.model.GEO_Pic;
import com.belmetor.carteradigital.libs.dataDB.model.GruposAdesco;
import com.belmetor.carteradigital.libs.dataDB.model.Prospecto;
import com.belmetor.carteradigital.libs.dataDB.model.Usuario;
import com.belmetor.carteradigital.libs.dataDB.processModel.Anuncio;
import com.belmetor.carteradigital.libs.dataDB.processModel.Geocode;
import com.belmetor.carteradigital.libs.dataDB.responses.ResponseEmpresa;
import com.belmetor.carteradigital.libs.dataDB.sync.EncuestaRespondida;
import com.belmetor.carteradigital.libs.dataDB.sync.FileActividad;
import com.belmetor.carteradigital.libs.dataDB.sync.GPSGEO;
import com.belmetor.carteradigital.libs.dataDB.sync.RegistroActividades;
import com.belmetor.carteradigital.libs.dataDB.sync.TelefonosCliente;
import com.belmetor.carteradigital.libs.jvm.GeocodeManager;
import com.belmetor.carteradigital.libs.tool.General;
import com.belmetor.carteradigital.libs.widget.Date_Picker;
import com.google.android.material.navigation.NavigationView;
import com.google.firebase.analytics.FirebaseAnalytics;
import java.util.ArrayList;
import java.util.List;

/**
 * Main activity hosting the navigation drawer, fragment switching, popups and GPS capture for
 * clients, prospects, guarantors and groups.
 */
public class Home extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener {

    /**
     * Static reference to the activity, used by code such as the announcement callbacks to reach
     * data.
     */
    public static Home getInstance;
    public Data data;
    public Usuario u;
    private MenuItem btnHome2, btnHome3;
    public boolean inHome;
    private boolean lock, popup, backPressed, popupLock, html, img, gpsCasa;
    private String msgLock, title, alias = "";
    private Listener2 onBackPopup, onFinishGPS, onActionExtra;
    private Activity activity;
    private FirebaseAnalytics mFirebaseAnalytics;
    private List<More> lm = new ArrayList<>();

    //Pic-Map
    private Integer idCredito;
    private CarteraAll ca;
    private Prospecto pro;
    public GPSUpdate gps;
    private GeocodeManager gcm;
    private List<FileActividad> imgG;
    private List<GEO_Pic> geoPic;
    private Listener2 LOnSavedGeo;
    public Listener2 onBtnHome;

    public static boolean debug = true;

    public Context context;

    //GLOBAL INTENT
    public interface Listener {
        void onAction(int requestCode, int resultCode, Intent data);
    }

    /**
     * Static, so the fragment history is shared for the life of the process, not per activity.
     */
    public static Fragment_list fragmentList = new Fragment_list();

    //ANUNCIOS--------------------------------------------------------------------------------------
    public interface ListenerAnuncios {
        void onError(int error);

        void onCount(int count);

        void onAction(List<Anuncio> news, List<Anuncio> olds);
    }

    private void getNotificationAnuncios() {
        // When ads are disabled in the config, nothing is checked, not even the cached badge.
        if (new ConfApp().getConf().dontCheckAds == 1) return;
        if (inHome) {
            // show the cached count first, then refresh it
            getNotificationAnunciosLocal();
            getCountAnuncios(new ListenerAnuncios() {
                @Override
                public void onError(int error) {
                    // inHome is checked again here so the badge views are only touched while the
                    // home layout is active.
                    if (inHome) activity.findViewById(R.id.notification_anuncio).setVisibility(View.GONE);
                }

                @Override
                public void onCount(int count) {
                    if (inHome) {
                        // The count is kept as text in user prefs so getNotificationAnunciosLocal
                        // can show it without a new request.
                        getInstance.data.userPref.setUserPref("newAnuncios", Integer.toString(count));
                        // Hide first so a count of 0 clears a badge left over from an earlier
                        // refresh.
                        activity.findViewById(R.id.notification_anuncio).setVisibility(View.GONE);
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

    private void getNotificationAnunciosLocal() {
        String count = getInstance.data.userPref.getUserPref("newAnuncios");
        if (count == null || count.equals("")) {
            activity.findViewById(R.id.notification_anuncio).setVisibility(View.GONE);
        } else {
            // The stored value must be integer text. onCount always writes it with
            // Integer.toString.
            if (Integer.parseInt(count) > 0) {
                activity.findViewById(R.id.notification_anuncio).setVisibility(View.VISIBLE);
                ((TextView) activity.findViewById(R.id.newAnuncios)).setText(count);
            }
        }
    }

    public ViewManager setPopup(int view) {
        return setPopup(view, R.color.negroTransparent2, false);
    }

    public ViewManager setPopup(int view, Listener2 onBackPopup) {
        this.onBackPopup = onBackPopup;
        return setPopup(view, R.color.negroTransparent2, false);
    }

    public ViewManager setPopup(int view, int color) {
        return setPopup(view, color, false);
    }

    /**
     * A view of 0 closes the popup and clears popupLock. The background color is applied in both
     * cases.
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
     * Unlike setPopup, this never changes popupLock or the background color.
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

    public void goToFragement(Fragment f) {
        if (html) showHTML("");
        if (img) imagePreview("");

        // While locked, navigation is refused and msgLock is shown instead.
        if (lock) showMessege(msgLock);
        else {
            // Drops the previous screen's home-button handler so it can't fire on the new
            // fragment.
            onBtnHome = null;
            ViewManager vm = new ViewManager(context, R.id.home_main);
            vm.removeAllViews();
            vm.addFragment(f);
            clear();
        }
    }

    public void goToFragement(Fragment f, boolean back) {
        if (html) showHTML("");
        if (img) imagePreview("");

        if (lock) showMessege(msgLock);
        else {
            // backPressed is the inverse of the back argument. removeIfLast keeps the target from
            // being listed twice in fragmentList.
            backPressed = !back;
            fragmentList.removeIfLast(f);
            onBtnHome = null;
            ViewManager vm = new ViewManager(context, R.id.home_main);
            vm.removeAllViews();
            vm.addFragment(f);
            clear();
        }
    }

    public void setScreenName(String name){
        Bundle params = new Bundle();
        params.putString("Pantalla", name);

        // A non-empty alias takes precedence over the stored company config. With neither, the
        // event is logged without "Empresa".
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

    //GLOBAL LISTENER
    public interface Listener2 {
        void onAction();
    }

    /**
     * Strips !, " and '. For example, it's "ok"! becomes its ok. A null txt throws
     * NullPointerException.
     */
    public static String replaceCaracters(String txt) {
        return txt.replaceAll("!", "")
                .replaceAll("\"", "")
                .replaceAll("'", "");
    }

    public void irACartera() {
        irACartera(0, 31, 61);
    }

    /**
     * Only the argument matching Categorias.typeC is used. Any typeC other than 1, 2 or 3 does
     * nothing.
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

    public void irProspecto() {
        Categorias.setCategoria(1, 2);
        goToFragement(new Cartera());
    }

    /**
     * Same as irProspecto, but also resets the list through Cartera.initRcView().
     */
    public void irProspectoClear() {
        Categorias.setCategoria(1, 2);
        Cartera.initRcView();
        goToFragement(new Cartera());
    }

    private SpinAdapter telToCall(List<TelefonosCliente> list, int id) {
        return new TelefonosCliente().createSpinner(
                list,
                id,
                R.layout.default_spinner,
                R.layout.default_drop_down, "telefono",
                new Execute.Listener() {
                    @Override
                    public void onChange(Object item) {
                        // VerInfoCliente.r holds the call in progress, so only one call can be
                        // open at a time. It is set only after the insert succeeds, so a failed
                        // insert leaves no pending call.
                        if (VerInfoCliente.r == null) {
                            TelefonosCliente tel = (TelefonosCliente) item;
                            RegistroActividades rr = new RegistroActividades();
                            rr.idRegistroActividad = rr.getMax();
                            rr.venceHoy = (Gestion.c.cuotaVenceHoy);
                            // An id of 0 means "not applicable" and is stored as null rather than
                            // 0.
                            rr.idCredito = Gestion.c.idCredito == 0 ? null : Gestion.c.idCredito;
                            rr.idCliente = Gestion.c.idCliente == 0 ? null : Gestion.c.idCliente;
                            rr.idClienteP = Gestion.c.idClienteP == 0 ? null : Gestion.c.idClienteP;
                            rr.idClienteCampania = Gestion.c.idClienteCampania == 0 ? null : Gestion.c.idClienteCampania;
                            rr.idCampania = Gestion.c.idCampania == 0 ? null : Gestion.c.idCampania;
                            rr.idGestor = u.idGestor;
                            rr.idActividad = new Actividades().getIdActividad("LLM");
                            Date_Picker.DateTime dt = new Date_Picker.DateTime();
                            rr.fechaGestion = dt.getDateTime();
                            // Coordinates are taken before the record is inserted, so the call row
                            // carries the position.
                            gpsRegistro(rr);
                            rr.telefono = tel.telefono;
                            rr.isllamada = 1;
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

    public void setLock(boolean isLock, String msg) {
        lock = isLock;
        msgLock = msg;
    }

    public void setIcoMenu(int ico, String text) {
        // Any exception is logged and otherwise ignored, so the menu icon is simply left
        // unchanged.
        try {
            btnHome2.setIcon(ico);
            btnHome2.setTitle(text);
            btnHome3.setVisible(false);
        } catch (Exception e) {
            Log("Error: setIcoMenu");
            if (Home.debug) e.printStackTrace();
        }
    }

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

    public void goDynamic() {
        if (new ConfApp().getConf().backNear == 1) {
            goToFragement(new ClientesCercanos());
        } else goToFragement(new HomeContentMain());
    }

    /**
     * Returns an empty string when there is no location fix.
     */
    public String getLocation() {
        return gps.getLocation() != null ? gps.getLocationString() : "";
    }

    public void checkGPS() {
        gps.checkGPS();
    }

    /**
     * Sets ca and gpsCasa before saving, because the save reads both fields. No listener is
     * attached.
     */
    public void gpsCarteraAll(CarteraAll c, boolean gpsCasa) {
        ca = c;
        this.gpsCasa = gpsCasa;
        gpsCarteraAll(null);
    }

    /**
     * Requires ca to be set first, by the two-argument overload or menuGpsCliente. A positive
     * idCliente selects the client's GEO record, otherwise the prospect's.
     */
    public void gpsCarteraAll(Listener2 listener) {
        LOnSavedGeo = listener;
        GeocodeManager.ConfGeocodeGeneral();
        if (GeocodeManager.useSwipeGeocode) {
            gcm = new GeocodeManager(((Activity) this.context));
            gcm.event = new GeocodeManager.Listener() {
                @Override
                public void onSuccess(Geocode g) {
                    updateGPSGEO(g.latitud, g.longitud, false, g, ca.idCliente > 0 ? new GPSGEO().getCliente(ca.idCliente, gpsCasa) : new GPSGEO().getProspecto(ca.idProspecto, gpsCasa));
                }

                @Override
                public void onFinish() {
                    // The manager is released when it finishes, so a later request builds a new
                    // one.
                    gcm = null;
                }
            };
            gcm.start();
        } else {
            // Returns silently if there is no fix yet, and the listener is not called.
            if (!gps.isReady()) return;
            updateGPSGEO(gps.getLatitude(), gps.getLongitude(), false, ca.idCliente > 0 ? new GPSGEO().getCliente(ca.idCliente, gpsCasa) : new GPSGEO().getProspecto(ca.idProspecto, gpsCasa));
        }
    }

    /**
     * Requires pro to be set first, normally by menuGpsProspecto.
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

    private void updateGPSGEO(String latitud, String longitud, boolean isPro, Geocode g, GPSGEO gpsGEO) {
        // casa is 1 for the home location and 0 for the business location.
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


        // A positive id means the row already exists and is only updated. The owner ids and a new
        // id from getMax() are assigned only on insert.
        if (gpsGEO.idGPSGEO > 0) gpsGEO.update();
        else {
            if (isPro) {
                gpsGEO.idProspecto = pro.idProspecto;
            } else {
                // For a client record both ids may be positive, and then both are set.
                if (ca.idCliente > 0) gpsGEO.idCliente = ca.idCliente;
                if (ca.idProspecto > 0) gpsGEO.idProspecto = ca.idProspecto;
            }
            gpsGEO.idGPSGEO = gpsGEO.getMax();
            gpsGEO.insert();
        }

        if (!isPro) {
            ca.updateGEO(gpsGEO);
        } else {
            pro.updateGEO(gpsGEO);
        }
        new Func_Proyect().reCateI(21);
        showMessege(getResources().getString(R.string.coord_join_ok));

        // The save listener fires once and is then cleared, so a later save won't call it again.
        if (LOnSavedGeo != null) {
            LOnSavedGeo.onAction();
            LOnSavedGeo = null;
        }
    }

    private void gpsFiador(Fiador f) {
        if (!gps.isReady()) return;
        // change is set to 1 before each coordinate update.
        f.change = 1;
        f.latitud = gps.getLatitude();
        f.longitud = gps.getLongitude();
        f.update();
        showMessege(this.getResources().getString(R.string.coord_join_ok));
    }

    public void gpsRegistro(RegistroActividades ra) {
        ra.latitud = gps.getLatitude();
        ra.longitud = gps.getLongitude();
        ra.horaGPS = gps.getLocationTime();

        // tag the activity with home (1) or business (2) and its distance
        try {
            // A missing record or any exception leaves casa and distancia null, so the activity is
            // still saved without a location tag. When idCredito is -1, both fields keep whatever
            // they already held.
            CarteraClientes cc = new CarteraClientes().getCarteraClientes_cliente(ra.idCliente);
            if (cc.idCredito != -1) {
                Float distCasa = distance(ra.latitud, ra.longitud, cc.latitud, cc.longitud);
                Float distNegocio = distance(ra.latitud, ra.longitud, cc.latitudNegocio, cc.longitudNegocio);
                // distance() can return null for either point. When both are null, neither a tag
                // nor a distance is recorded.
                if (distCasa == null && distNegocio == null) {
                    ra.casa = null;
                    ra.distancia = null;
                } else if (distCasa != null && (distNegocio == null || !(distNegocio > distCasa))) {
                    if (distNegocio == null || distCasa >= distNegocio) {
                        ra.casa = 1;
                        ra.distancia = (double) distCasa;
                    }
                } else {
                    ra.casa = 2;
                    ra.distancia = (double) distNegocio;
                }
            }
        } catch (Exception e) {
            ra.casa = null;
            ra.distancia = null;
        }
    }

    /**
     * Unlike the other GPS helpers, this does not check gps.isReady().
     */
    public void gpsEncuestaR(EncuestaRespondida er) {
        er.latitud = gps.getLatitude();
        er.longitud = gps.getLongitude();
    }

    public void gpsGru(GruposAdesco gruposAdesco, boolean update) {
        if (!gps.isReady()) return;
        gruposAdesco.gpsGG.latitud = gps.getLatitude();
        gruposAdesco.gpsGG.longitud = gps.getLongitude();


        // An empty latitude means no usable position, so an error is shown and nothing is saved.
        if (gruposAdesco.gpsGG.latitud.equals("")) {
            showMessege(this.getResources().getString(R.string.coord_join_error));
            return;
        }
        if (update) gruposAdesco.gpsGG.update();
        else {
            // A new group GEO row is linked to its group only on insert.
            gruposAdesco.gpsGG.idGrupoAdesco = gruposAdesco.idGrupoAdesco;
            gruposAdesco.gpsGG.insert();
        }

        gruposAdesco.updateGEO();
        new Func_Proyect().reValueCateG(39);
        showMessege(this.getResources().getString(R.string.coord_join_ok));
    }

    private void menuGpsCliente(CarteraAll c, boolean gpsCasa) {
        // lm is a shared field, so it is rebuilt for each menu.
        lm.clear();
        ca = c;
        this.gpsCasa = gpsCasa;
        onFinishGPS = null;
        title = gpsCasa ? "GEO de casa" : "GEO de negocio";

        // Without a stored location, only the add option is offered. The option id depends on
        // whether GEO-PIC is enabled in the config.
        if (gpsCasa ? !c.isCasa() : !c.isOficina()) {
            if (new ConfApp().getConf().geoPic == 0)
                lm.add(new More("ca_add_GPS", "Agregar GEO"));
            else lm.add(new More("ca_add_GPS_img", "Agregar GEO-PIC"));
        } else {
            if (new ConfApp().getConf().geoPic == 0)
                lm.add(new More("ca_sustituir_GPS", "Sustituir GEO"));
            else {
                lm.add(new More("ca_sustituir_GPS_img", "Sustituir GEO-PIC"));
                imgG = new FileActividad().getFile(c.idCliente, gpsCasa ? 1 : 0);
                geoPic = new GEO_Pic().getGeoPic_C(c.idCliente, gpsCasa ? 1 : 0);
                // "Ver GEO-PIC" appears only when files or GEO pics exist for this client and
                // location type.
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

    public void menuGpsProspecto(Prospecto p, boolean gpsCasa, Listener2 listener) {
        lm.clear();
        pro = p;
        this.gpsCasa = gpsCasa;
        // The listener is kept in onActionExtra for the selected action to use.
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

}

package com.belmetor.carteradigital;
import Fragments.Historial;
import Fragments.HomeContentMain;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Toast;
import androidx.appcompat.app.AppCompatActivity;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import com.belmetor.carteradigital.libs.DB;
import com.belmetor.carteradigital.libs.Data;
import com.belmetor.carteradigital.libs.GPSUpdate;
import com.belmetor.carteradigital.libs.InteractiveZone;
import com.belmetor.carteradigital.libs.ViewManager;
import com.belmetor.carteradigital.libs.dataDB.cast.Borrador;
import com.belmetor.carteradigital.libs.dataDB.cast.PreguntaRBorrador;
import com.belmetor.carteradigital.libs.dataDB.conf.SecurityConfApp;
import com.belmetor.carteradigital.libs.dataDB.model.Actividades;
import com.belmetor.carteradigital.libs.dataDB.model.CarteraClientes;
import com.belmetor.carteradigital.libs.dataDB.model.DetalleActividades;
import com.belmetor.carteradigital.libs.dataDB.model.EncuestaS;
import com.belmetor.carteradigital.libs.dataDB.model.FormularioG;
import com.belmetor.carteradigital.libs.dataDB.model.GruposAdesco;
import com.belmetor.carteradigital.libs.dataDB.model.PreguntasRespondidasP;
import com.belmetor.carteradigital.libs.dataDB.model.Prospecto;
import com.belmetor.carteradigital.libs.dataDB.model.ProspectoCredito;
import com.belmetor.carteradigital.libs.dataDB.model.Reacciones;
import com.belmetor.carteradigital.libs.dataDB.model.Usuario;
import com.belmetor.carteradigital.libs.dataDB.processModel.Anuncio;
import com.belmetor.carteradigital.libs.dataDB.processModel.Table;
import com.belmetor.carteradigital.libs.dataDB.sync.EncuestaRespondida;
import com.belmetor.carteradigital.libs.dataDB.sync.ProspectosRechazados;
import com.belmetor.carteradigital.libs.dataDB.sync.RegistroActividades;
import com.belmetor.carteradigital.libs.temp.FormulariosByEncuesta;
import com.belmetor.carteradigital.libs.widget.Date_Picker;
import com.belmetor.carteradigital.libs.widget.Text_view;
import com.google.android.material.navigation.NavigationView;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Main activity that hosts the fragments, the HTML and image overlays and the options-menu home
 * buttons, and routes back presses through a fixed priority of open states.
 */
public class Home extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener {

    public static boolean debug = true;
    /**
     * Fragment_list reads backPressed through this static reference, so it must be set before any
     * fragment is added to the list.
     */
    public static Home getInstance;
    /**
     * Static back stack of visited fragments, shared for the life of the process rather than per
     * activity instance.
     */
    public static Fragment_list fragmentList = new Fragment_list();
    public static ProgressDialog PD;
    public List<View> vs = new ArrayList<>();
    public Context context;
    public ListenerCheckExit onCheckExist;
    private boolean popup, img, html, lock, popupLock, backPressed;
    private String msgLock;
    private Listener2 onBackPopup;
    public ListenerBack eventBack;
    private DrawerLayout drawer;
    private MenuItem btnHome2, btnHome3;
    public Listener _onActivityResult;
    private Drawable lastIcoHome;
    private Activity activity;
    public GPSUpdate gps;
    private CarteraClientes cc;
    public Data data;
    private GruposAdesco g;
    public Listener2 onBtnHome;
    public Usuario u;

    public void showMessege(String msg) {
        // On SDK 25 the toast is skipped while PD is showing, so PD must be non-null whenever this
        // runs on that version.
        if (Build.VERSION.SDK_INT == 25) {
            if (!PD.isShowing()) {
                Toast.makeText(this.context, msg, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this.context, msg, Toast.LENGTH_LONG).show();
        }
    }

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

    public static void Print(Object obj) {
        Print("object------>" + new Gson().toJson(obj));
    }

    public static void Print(String valor) {
        if (valor == null) {
            System.out.println("////////////////>Valor es nulo");
            return;
        }
        // Strings over 4000 characters are written to a file instead of standard output.
        if (valor.length() > 4000) {
            createFile(valor);
            System.out.println("----------------> Se Guardo archivo");
        } else {
            System.out.println(valor);
        }
    }

    public static void Log(String msg) {
        System.out.println(msg);
    }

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
     * Detaches the click listeners from every view tracked in vs, then empties vs so the views are
     * no longer referenced here.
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
     * An empty string hides the panel and loads an empty page. Any other value shows it with a
     * close button that calls back here with an empty string.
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
     * Sets the html flag that onBackPressed and btnHomeClick check first. btnHome2 is assigned in
     * onPrepareOptionsMenu, so the menu must be prepared before HTML is shown.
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
            // Saves the current home icon before it is replaced by the close icon, so closing the
            // panel can restore it.
            lastIcoHome = btnHome2.getIcon();
            setIcoMenu(R.drawable.x, "Back");
            WebView webView = (WebView) findViewById(R.id.htmlView);
            WebSettings webSettings = webView.getSettings();
            webSettings.setUseWideViewPort(true);
            webView.loadData(html, "text/html", "UTF-8");
        }
    }

    public WebView addScript(String script) {
        View view = findViewById(R.id.htmlView);
        view.setVisibility(View.VISIBLE);
        WebView webView = (WebView) view;
        // An empty script only makes the view visible and returns it without loading anything.
        if (script.equals("")) {
            return webView;
        }
        webView.loadData("<script>" + script + "</script>", "text/html", "UTF-8");
        webView.getSettings().setJavaScriptEnabled(true);
        return webView;
    }

    /**
     * Builds the form count per survey only once. Set FormulariosByEncuesta.enc to null to force a
     * rebuild.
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
     * Keeps the PRV activity record and the answered-survey record for a credit consistent with
     * the prospect flag. A value of -1 in an id field means no stored record was found.
     */
    public void deleteOrCreateProspecto(Integer idRegistroActividad, int idCredito, String BorradorEncabezado, boolean prospecto, ProspectoCredito p, Integer idEncuesta) {
        EncuestaRespondida encuestaR = new EncuestaRespondida().getEncuestaR_C(idCredito);
        if (idEncuesta == null) {
            // With no survey given, a prospect with a positive id supplies its own survey.
            // Otherwise the survey stays null.
            if (p != null && p.idProspecto > 0) {
                idEncuesta = p.idEncuesta;
            } else {
                idEncuesta = null;
            }
        }
        if (idRegistroActividad == null) {
            RegistroActividades a = new RegistroActividades().getRegistroActividad_C(idCredito);
            // createRA must run before createER, because on insert it assigns
            // a.idRegistroActividad, which createER then stores.
            createRA(a, idCredito, idEncuesta, prospecto, a.idRegistroActividad != -1);
            // A prospect with no answered survey gets one created. A non-prospect loses any
            // existing one.
            if (prospecto && encuestaR.idEncuestaR == -1) {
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
     * Fills the PRV activity record. updateRA chooses between updating the existing row and
     * inserting a new one.
     */
    private void createRA(RegistroActividades a, int idCredito, Integer idEncuesta, boolean prospecto, boolean updateRA) {
        a.idActividad = new Actividades().getIdActividad("PRV");
        a.idDetalle = new DetalleActividades().getDetalleA_CCD(a.idActividad).idDetalle;
        // Reaction type 4 is used for prospects and 5 otherwise. A lookup result of -1 is stored
        // as null.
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
     * Inserts an answered survey under the next id, marked as a prospect with code PRV. Drafts are
     * copied only when p has a positive prospect id.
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
     * Turns the prospect's answers into one draft per form of its survey. Forms with no answered
     * questions get no draft. New drafts are appended to the stored ones, and the whole list is
     * saved.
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
     * The rejection row and the prospect update carry the same reason code.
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
     * Drafts are kept as one JSON list in the user preference "Borradores". When nothing is
     * stored, a new empty list is returned.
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
     * A null list writes nothing. b is removed first, matched by equals, and then the whole stored
     * list is overwritten.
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
     * A draft matches when it has the same form and survey, and then either the same prospect, or
     * the same credit, or the same header when neither a prospect nor a credit is given. Drafts
     * without a form are skipped.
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
     * Matches on the form id alone, within the list passed in rather than the stored one.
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
     * Uses the same matching rules as haveBorrador, without the form check, and returns every
     * matching draft.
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
        // A user with a PIN and lock 1 is sent to the Pin screen. With lock 0 the flag is set to
        // 1, so the next resume asks for the PIN. Only a logged-in user without a PIN resumes GPS.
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
        // Only request code 34 is forwarded to GPS handling.
        if (gps != null && requestCode == 34) {
            gps.onRequestPermissionsResult(requestCode);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The registered callback receives every result, including the ones also passed to GPS.
        if (_onActivityResult != null) {
            _onActivityResult.onAction(requestCode, resultCode, data);
        }
        if (gps != null && requestCode == 5) {
            gps.onActivityResult(resultCode);
        }
    }

    @Override
    public void onBackPressed() {
        // The flag tells Fragment_list.add to ignore the fragment pushed by this back navigation.
        // Branches that do not navigate reset it to false.
        backPressed = true;
        // eventBack is always notified, whatever branch handles the press.
        if (eventBack != null) {
            eventBack.onBackPressed();
        }
        if (lock) {
            showMessege(msgLock);
        } else if (html) {
            showHTML("");
        } else if (img) {
            imagePreview("");
        } else if (drawer.isDrawerOpen(Gravity.START)) {
            drawer.closeDrawer(Gravity.START);
            backPressed = false;
        } else if (popupLock) {
            if (debug) {
                Log("onBackPressed popupLock empty");
            }
        } else if (popup) {
            backPressed = false;
            setPopup(0);
            if (onBackPopup != null) {
                onBackPopup.onAction();
                onBackPopup = null;
            }
        } else if (onCheckExist != null && onCheckExist.checkToMsg()) {
            // On confirmation the exit check is cleared and the back press is replayed, so the
            // dialog does not appear a second time.
            showDialog(onCheckExist.msgToExit(), new ListenerDialog() {
                @Override
                public void yes() {
                    Home.this.onCheckExist.OnAction(new Listener2() {
                        @Override
                        public void onAction() {
                            Home.this.onCheckExist = null;
                            Home.this.onBackPressed();
                        }
                    });
                }

                @Override
                public void no() {
                }
            });
        } else if (!fragmentList.isEmpty()) {
            // getFragment pops the entry, so each back press moves one step down the stack.
            goToFragement(fragmentList.getFragment());
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.home, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The home buttons are taken by position, items 0 and 1 of R.menu.home. Every prepare with
        // non-empty data navigates to HomeContentMain.
        btnHome2 = menu.getItem(0);
        btnHome3 = menu.getItem(1);
        if (!data.isEmpty()) {
            goToFragement(new HomeContentMain());
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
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
                                Home.this.onBtnHome.onAction();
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

    private void btnHomeClick2() {
        // Open overlays are closed first. Because the flags are cleared by then, the back press
        // below also navigates on the same tap.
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

    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        return true;
    }

    /**
     * Back stack holding at most one fragment per class simple name, most recent last.
     */
    public static class Fragment_list {
        private List<Fragment> fragments = new ArrayList<>();

        Fragment_list() {
        }

        public void add(Fragment fragment) {
            // Consumes the flag set by onBackPressed, so the fragment reached by going back is not
            // pushed again.
            if (getInstance.backPressed) {
                getInstance.backPressed = false;
                return;
            }
            // A fragment of the same class as the current one is not recorded.
            if (fragment.getClass().getSimpleName().equals(ViewManager.currentFragment.getClass().getSimpleName())) {
                return;
            }
            // Any earlier entry of the same class is removed, so revisiting a screen moves it to
            // the top.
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
         * Removes by identity, not by class.
         */
        void removeItem(Fragment fragment) {
            for (int i = 0; i < fragments.size(); i++) {
                if (fragment == fragments.get(i)) {
                    fragments.remove(i);
                    return;
                }
            }
        }

        void removeIfLast(Fragment fragment) {
            if (fragments.get(fragments.size() - 1).getClass().getSimpleName().equals(fragment.getClass().getSimpleName())) {
                fragments.remove(fragments.size() - 1);
            }
        }

        public void removeAll() {
            fragments.clear();
            fragments = new ArrayList<>();
        }

        /**
         * Navigates to every entry whose class is exactly the one given. Because add keeps one per
         * simple name, normally only one entry matches.
         */
        public void goTo(Class classFragment) {
            for (Fragment f : fragments) {
                if (f.getClass() == classFragment) {
                    getInstance.goToFragement(f);
                }
            }
        }

        /**
         * Pops the last entry. Callers check isEmpty first, as onBackPressed does.
         */
        Fragment getFragment() {
            Fragment f = fragments.get(count() - 1);
            removeItem(f);
            return f;
        }
    }

    public interface Listener3 {
        void sync();

        void noSync();
    }

    public interface Listener2 {
        void onAction();
    }

    public interface ListenerDialog {
        void yes();

        void no();
    }

    public interface ListenerCheckExit {
        boolean checkToMsg();

        String msgToExit();

        /**
         * The implementation must call onAction to let the pending navigation continue. Not
         * calling it cancels the navigation.
         */
        void OnAction(Listener2 onAction);
    }

    public interface Listener {
        void onAction(int requestCode, int resultCode, Intent data);
    }

    public interface ListenerReporte {
        void onAction(Integer countRest, List<Table> tables);
    }

    public interface ListenerAnuncios {
        void onAction(List<Anuncio> anuncios, List<Anuncio> noLeidos);

        void onError(int error);

        void onCount(int count);
    }

    public interface ListenerBack {
        void onBackPressed();
    }

}

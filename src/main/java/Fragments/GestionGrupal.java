/*
 * Records one activity against the GruposAdesco held in the static g and stores it as a
 * RegistroActividades with optional sub-records. Choosing an activity in the accion spinner runs
 * checkActividad. That either fills the reaction spinner, whose choice opens a popup that fills a
 * promise, payment, training, VoBo or deposit object, or builds one row per member for attendance,
 * renewal or quota entry. The save button steps evalThreadToSave through validation and printer
 * steps, then through callPagoCuota, an optional survey choice and saveGestion, which writes
 * everything. A non-null static regEdit puts the form in edit mode, and onDetach clears it.
 */
package Fragments;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.belmetor.carteradigital.Home;
import com.belmetor.carteradigital.libs.AddFiles;
import com.belmetor.carteradigital.libs.DB;
import com.belmetor.carteradigital.libs.Data;
import com.belmetor.carteradigital.libs.InteractiveZone;
import com.belmetor.carteradigital.libs.ViewManager;
import com.belmetor.carteradigital.libs.adapters.SpinAdapter;
import com.belmetor.carteradigital.libs.confDB.Execute;
import com.belmetor.carteradigital.libs.dataDB.conf.ConfApp;
import com.belmetor.carteradigital.libs.dataDB.conf.ConfCobro;
import com.belmetor.carteradigital.libs.dataDB.model.Actividades;
import com.belmetor.carteradigital.libs.dataDB.model.CarteraClientes;
import com.belmetor.carteradigital.libs.dataDB.model.DetalleActividades;
import com.belmetor.carteradigital.libs.dataDB.model.EncuestaS;
import com.belmetor.carteradigital.libs.dataDB.model.GruposAdesco;
import com.belmetor.carteradigital.libs.dataDB.model.MotivoActividades;
import com.belmetor.carteradigital.libs.dataDB.model.ProspectoCredito;
import com.belmetor.carteradigital.libs.dataDB.model.Reacciones;
import com.belmetor.carteradigital.libs.dataDB.processModel.ListP;
import com.belmetor.carteradigital.libs.dataDB.processModel.Report;
import com.belmetor.carteradigital.libs.dataDB.responses.ResponseD;
import com.belmetor.carteradigital.libs.dataDB.sync.AcuerdoParticipante;
import com.belmetor.carteradigital.libs.dataDB.sync.CapacitacionRegistro;
import com.belmetor.carteradigital.libs.dataDB.sync.DepositosRegistro;
import com.belmetor.carteradigital.libs.dataDB.sync.FileActividad;
import com.belmetor.carteradigital.libs.dataDB.sync.Pago;
import com.belmetor.carteradigital.libs.dataDB.sync.PromesasPagoRegistro;
import com.belmetor.carteradigital.libs.dataDB.sync.RegistroActividades;
import com.belmetor.carteradigital.libs.dataDB.sync.VoBoRegistro;
import com.belmetor.carteradigital.libs.tool.General;
import com.belmetor.carteradigital.libs.widget.Date_Picker;
import com.belmetor.carteradigital.libs.widget.Edit_Text;
import com.belmetor.carteradigital.libs.widget.Time_Picker;
import com.belmetor.carteradigital.libs.wireless.BT_PrinterManager;
import com.belmetor.cd_master.R;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

/**
 * The lifecycle order matters here. onAttach sets isValid from Home.getInstance, and onViewCreated
 * wires the view only when that was non-null. Every later method assumes that rootView, registro
 * and both spinners already exist.
 */
public class GestionGrupal extends Fragment {

    /**
     * This is dereferenced with no null check from onViewCreated onward, so it must be assigned
     * before the view is created. saveGestion also calls update on it after a successful save.
     */
    public static GruposAdesco g;
    private Spinner monedaSpinner;
    /**
     * This is set by the currency spinner in popupPago: the item's value, or its name when value
     * is empty. It stays null when no currency list is configured, and then callPagoCuota leaves
     * out the moneda property.
     */
    private String codMoneda;
    private Date_Picker fecha, fechaD;
    private Time_Picker hora;
    /**
     * txtMonto, integrants, fecha and hora are rebound by both popupCapacitacion and popupVoBO.
     * saveCapacitacion and saveVoBO read whatever views these fields point to at the time, so each
     * save handler depends on its own popup having run last.
     */
    private EditText txtMonto, integrantes, comprobanteEdit, montoEdit;
    /**
     * This is written only by the dispersion spinner listener in popupVoBO and copied into
     * vobo.idTipo by saveVoBO.
     */
    private Integer idTipoDispersion;
    private SpinAdapter tipoDispersion;
    /**
     * promesa, cap, deposito, pago and vobo are pending sub-records built by their popups' save
     * methods. Nothing reaches the database until saveGestion runs, and there a null field means
     * the sub-record is absent or was cleared.
     */
    private PromesasPagoRegistro promesa;
    private CapacitacionRegistro cap;
    private DepositosRegistro deposito;
    private Pago pago;
    private EditText editObservacion;
    /**
     * This is set per activity in checkActividad. When true, saveGestion also validates the
     * attached files before it will save.
     */
    private boolean fotoObligatorio = false;
    /**
     * This is set per activity in checkActividad. When true, saveGestion also validates the
     * observation text.
     */
    private boolean observacionObligatorio = false;
    /**
     * This holds false when Home.getInstance was null at attach time, and then onViewCreated does
     * no wiring.
     */
    private boolean isValid;
    private SpinAdapter reaccion, accion;
    private View rootView;
    /**
     * This stays null until an activity is chosen. showReaccion(1) replaces it with an empty list,
     * and createAllParticipantes refills it. saveGestion and saveGestion_checkRenovacion iterate
     * over it.
     */
    private List<AcuerdoParticipante> participantes;
    /**
     * The value is 0 while the participant panel is shown and 1 while the reaction panel is shown.
     * checkSave requires a selected reaction only when it is 1.
     */
    private int tipo;


    /**
     * This is true when regEdit was set when the view was created. It makes every write in
     * saveGestion an update for rows that already exist.
     */
    private boolean update;
    /**
     * This is a static hand-off. Setting it before the fragment's view is created opens the form
     * in edit mode for that record.
     */
    public static RegistroActividades regEdit;
    /**
     * saving blocks a second save while the remote payment call or the survey choice is pending.
     * saved holds the result of the main insert or update, which onLoad reads.
     */
    private boolean saving, saved;


    private AddFiles files;
    private RegistroActividades registro;
    /**
     * This is the step counter for evalThreadToSave. Each call increments it and asks Historial
     * which step type that number maps to.
     */
    private int P_ID;
    /**
     * This is loaded by popupPago. callPagoCuota reads its own fresh copy instead of this field.
     */
    private ConfCobro ccob;

    private BT_PrinterManager printerManager;
    private VoBoRegistro vobo;


    @Override

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_gestion_grupal, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // With isValid false the layout is inflated but left inert, with no listeners and no
        // registro.
        if (isValid) {
            rootView = view;
            Home.getInstance.checkGPS();
            // The home button is routed to the activity's normal back handling.
            Home.getInstance.onBtnHome = new Home.Listener2() {
                @Override
                public void onAction() {
                    Home.getInstance.onBackPressed();
                }
            };
            // This must be set before defaultRegistro, which takes the record id from regEdit in
            // edit mode.
            update = regEdit != null;
            editObservacion = view.findViewById(R.id.txtObservaciones);
            // The order here matters. registro must exist before conf wires spinner listeners that
            // write into it, and autoComplementar needs the accion spinner and the files holder
            // that conf creates.
            defaultRegistro();
            createInfoGrupo();
            conf();
            if (update) {
                autoComplementar();
            }
            // When latitud is the empty string, a popup is opened to capture the location first.
            if (g.latitud.equals("")) {
                popupGeoGrupal();
            }
        }
    }


    /**
     * This fills the new registro from regEdit: it selects the stored activity and copies the GPS
     * fields and the five sub-record flags. It then loads the stored files and relabels the save
     * button. saveGestion later compares these flags with regEdit's to decide whether each
     * sub-record is updated, inserted or deleted.
     */
    private void autoComplementar() {

        // The activity is selected before the flags are copied. That way the flag reset done by
        // checkActividad comes before the copy whenever the selection fires its listener right
        // away.
        accion.setSelection("idActividad", regEdit.idActividad);
        editObservacion.setText(regEdit.observacion);

        registro.horaGPS = regEdit.horaGPS;
        registro.latitud = regEdit.latitud;
        registro.longitud = regEdit.longitud;

        registro.promesa = regEdit.promesa;
        registro.deposito = regEdit.deposito;
        registro.capacitacion = regEdit.capacitacion;
        registro.vobo = regEdit.vobo;
        registro.pago = regEdit.pago;

        files.addFilesActividad(new FileActividad().getFiles(regEdit.idRegistroActividad));

        ((TextView) getActivity().findViewById(R.id.txtGuardar)).setText(R.string.actualizar);
    }

    /**
     * This offers to capture the location. The popup closes through setPopup(0) on cancel, or once
     * the chosen capture path finishes.
     */
    private void popupGeoGrupal() {
        ViewManager popup = Home.getInstance.setPopup(R.xml.popup_geo_grupo, R.color.negroTransparent);
        // Setting any listener makes the overlay clickable. Taps on it are then consumed by the
        // overlay instead of reaching the form underneath.
        popup.getView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

            }
        });
        popup.findTextView(R.id.grupo).setText(g.nombre);

        popup.find(R.id.btnNegocio).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The configuration's geoPic picks the capture path. 0 uses gpsGru directly, 1
                // uses takeGEOPic_g1, and any other value uses takeGEOPic_g2. The two picture
                // paths close the popup from their callback.
                if (new ConfApp().getConf().geoPic == 0) {
                    // The second argument is true when g.gpsGG already carries a positive
                    // idGrupoAdesco.
                    Home.getInstance.gpsGru(g, g.gpsGG.idGrupoAdesco > 0);
                    Home.getInstance.setPopup(0);
                } else if (new ConfApp().getConf().geoPic == 1) {
                    Home.getInstance.takeGEOPic_g1(g, new Home.Listener2() {
                        @Override
                        public void onAction() {
                            Home.getInstance.setPopup(0);
                        }
                    });
                } else {
                    Home.getInstance.takeGEOPic_g2(g, new Home.Listener2() {
                        @Override
                        public void onAction() {
                            Home.getInstance.setPopup(0);
                        }
                    });
                }
            }
        });
        popup.find(R.id.cancelar).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Home.getInstance.setPopup(0);
            }
        });


    }

    @Override
    public void onAttach(Context context) {
        // isValid is decided before super.onAttach, so onViewCreated can rely on it. The menu
        // icon, title and screen name are set only when Home exists.
        isValid = Home.getInstance != null;
        if (isValid) {
            Home.getInstance.setIcoMenu(R.drawable.x, "Atras");
            Home.getInstance.setTittle(R.layout.title_gestion);
            Home.getInstance.setScreenName("GestionGrupo");
        }
        super.onAttach(context);
    }

    /**
     * This creates the record that this screen fills in. It reuses regEdit's id when editing and
     * otherwise takes a new one from getMax. Example: totalVenceHoy 0 or 1 gives venceHoy 0, and
     * totalVenceHoy 2 gives venceHoy 1.
     */
    private void defaultRegistro() {
        registro = new RegistroActividades();
        registro.idRegistroActividad = update ? regEdit.idRegistroActividad : registro.getMax();
        registro.venceHoy = g.totalVenceHoy <= 1 ? 0 : 1;
        registro.idGrupo = g.idGrupoAdesco;
        registro.idGestor = Home.getInstance.u.idGestor;
    }


    /**
     * This builds the activity and reaction spinners and the file holder, and wires the save and
     * info buttons. It runs once per view, after defaultRegistro.
     */
    private void conf() {
        printerManager = new BT_PrinterManager(getActivity());

        // The activity list is limited by the filter from getWhereActivity. Each selection goes to
        // checkActividad.
        this.accion = new Actividades().createSpinner(
                getWhereActivity(),
                R.id.spnAcciones,
                R.layout.default_spinner,
                R.layout.default_drop_down,
                "actividad",
                new Execute.Listener() {
                    @Override
                    public void onChange(Object selectItem) {
                        checkActividad((Actividades) selectItem);
                    }
                }).setPrompt("Actividades").setHint("Acci\u00f3n").
                setColorHint(getResources().getColor(R.color.grey_400));

        // The filter 1=0 matches no rows, so the reaction spinner starts empty. Confeaciones fills
        // it once a reaction-type activity is chosen.
        this.reaccion = new Reacciones().createSpinner(
                "where 1=0",
                R.id.spnReacciones,
                R.layout.default_spinner,
                R.layout.default_drop_down,
                "reaccion",
                new Execute.Listener() {
                    @Override
                    public void onChange(Object selectItem) {
                        checkReaccion((Reacciones) selectItem);
                    }
                }).setPrompt("Resultado").setHint("Resultado").
                setColorHint(getResources().getColor(R.color.grey_400));

        files = new AddFiles(getContext(), null, getActivity().findViewById(R.id.ll_File), getResources().getColor(R.color.blanco));
        ConfApp confApp = new ConfApp().getConf();
        // Example: imgGG 3 allows three files, imgGG 0 allows none, and imgGG -1 falls back to a
        // limit of 1 and hides the file area.
        files.setLimit(confApp.imgGG >= 0 ? confApp.imgGG : 1);
        if (confApp.imgGG < 0) getActivity().findViewById(R.id.ll_File).setVisibility(View.GONE);

        rootView.findViewById(R.id.btnGuardar).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Resetting the counter makes every press restart the save sequence from its first
                // step, even after an earlier attempt stopped partway.
                P_ID = 0;
                evalThreadToSave();
            }
        });


        rootView.findViewById(R.id.infoGrupo).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Home.getInstance.goToFragement(new VerInfoGrupo());
            }
        });
    }


    /**
     * The header shows g's code and name, plus its meeting address and representative formatted
     * through concat4.
     */
    private void createInfoGrupo() {
        ((TextView) rootView.findViewById(R.id.codGru)).setText(g.codigoGrupo);
        ((TextView) rootView.findViewById(R.id.nombreGru)).setText(g.nombre);
        ((TextView) rootView.findViewById(R.id.direcionGru)).setText(getString(R.string.concat4, g.domicilioReunion));
        ((TextView) rootView.findViewById(R.id.liderGru)).setText(getString(R.string.concat4, g.representante));
    }

    /**
     * This builds the SQL filter for the activity spinner. The base code is COB when totalMora is
     * positive and CPR otherwise, and one OR term is added for each positive counter. Example:
     * totalMora 2 and totalDesembolso 1, with the rest 0, gives the COB term followed by the DSB
     * term. When totalMora is 0 and totalVencimiento is positive, CPR appears twice, which matches
     * the same rows.
     */
    private String getWhereActivity() {

        String where = "where " + (g.totalMora > 0 ? "codigo = '" + Historial.types.COB.toString() + "' " :
                "codigo = '" + Historial.types.CPR.toString() + "' ");

        if (g.totalDesembolso > 0)
            where += "or codigo = '" + Historial.types.DSB.toString() + "' ";
        if (g.totalRenovacion > 0)
            where += "or codigo = '" + Historial.types.PRV.toString() + "' ";
        if (g.totalVenceHoy > 0)
            where += "or codigo = '" + Historial.types.CVH.toString() + "' ";
        if (g.totalVencimiento > 0)
            where += "or codigo = '" + Historial.types.CPR.toString() + "' ";
        if (g.counter1 > 0)
            where += "or codigo = '" + Historial.types.CA1.toString() + "' ";
        if (g.counter2 > 0)
            where += "or codigo = '" + Historial.types.CA2.toString() + "' ";
        if (g.counter3 > 0)
            where += "or codigo = '" + Historial.types.CA3.toString() + "' ";
        if (g.counter4 > 0)
            where += "or codigo = '" + Historial.types.CA4.toString() + "' ";
        return where;
    }

    /**
     * This switches between the participant panel (0) and the reaction panel (1). Switching to
     * participants clears the detail and reaction ids so no stale reaction is saved. Switching to
     * reactions empties the participant list so saveGestion writes no participant rows.
     */
    private void showReaccion(int tipo) {
        this.tipo = tipo;
        rootView.findViewById(R.id.contP).setVisibility(tipo == 0 ? View.VISIBLE : View.GONE);
        rootView.findViewById(R.id.contR).setVisibility(tipo == 1 ? View.VISIBLE : View.GONE);
        if (tipo == 0) {
            registro.idDetalle = null;
            registro.idReaccion = null;
        } else {
            participantes = new ArrayList<>();
        }
    }

    /**
     * This runs on every activity choice. It records the activity, clears the promise, deposit,
     * training and VoBo flags, and restyles the file and observation boxes to show whether they
     * are mandatory. The pago flag is left as it was.
     */
    private void checkActividad(Actividades a) {
        registro.idActividad = a.idActividad;
        registro.promesa = 0;
        registro.deposito = 0;
        registro.capacitacion = 0;
        registro.vobo = 0;


        fotoObligatorio = a.fotoObligatorio == 1;
        observacionObligatorio = a.observacionObligatorio == 1;

        getActivity().findViewById(R.id.ll_File).setBackground(getResources().getDrawable(fotoObligatorio ? R.drawable.cuadro_c3 : R.drawable.cuadro_c));
        getActivity().findViewById(R.id.llObsIC).setBackground(getResources().getDrawable(observacionObligatorio ? R.drawable.cuadro_c3 : R.drawable.cuadro_c));

        // The activity code picks the layout. COB, DSB, CPR and CA1 to CA4 use reactions, PRV
        // gives renewal rows (1), CVH gives quota rows (2), and any other code gives plain
        // attendance rows (0).
        switch (Historial.getType(a.codigo)) {
            case COB:
            case DSB:
            case CPR:
            case CA1:
            case CA2:
            case CA3:
            case CA4:
                Confeaciones();
                break;
            case PRV:
                createAllParticipantes(1);
                break;
            case CVH:
                createAllParticipantes(2);
                break;
            default:
                createAllParticipantes(0);
                break;

        }
    }


    /**
     * This builds one row per member for the given mode: 0 is attendance, 1 is renewal and 2 is
     * quota entry. tipoP becomes 1 only for renewal, and GoTo and saveGestion branch on that
     * value.
     */
    private void createAllParticipantes(int renovacion) {
        showReaccion(0);
        // In edit mode the stored AcuerdoParticipante rows are reloaded. Otherwise the list starts
        // empty and gets one entry per portfolio client.
        this.participantes = update ? new AcuerdoParticipante().getAcuerdosP_R(registro.idRegistroActividad) : new ArrayList<AcuerdoParticipante>();
        registro.tipoP = renovacion == 1 ? 1 : 0;
        ViewManager manager = new ViewManager(getContext(), R.id.contentParticipante);
        manager.removeAllViews();

        List<CarteraClientes> list = new CarteraClientes().getCarteraClientes_G(g.idGrupoAdesco);
        // New mode creates an entry for each client of g. Renewal mode also loads each client's
        // existing ProspectoCredito, which later decides whether a survey must be chosen.
        if (!update) {
            for (CarteraClientes c : list) {
                c.prospectoC = renovacion == 1 ? new ProspectoCredito().getProspectoCredito(c.idCredito) : null;
                participantes.add(new AcuerdoParticipante(registro.idRegistroActividad, c.idCredito, c));
            }
        } else {
            // In edit mode each stored entry is linked to its portfolio client by idCredito. An
            // entry with no matching client keeps whatever ca it already had.
            for (AcuerdoParticipante ap : participantes) {
                for (CarteraClientes c : list) {
                    if (ap.idCredito == c.idCredito) {
                        c.prospectoC = renovacion == 1 ? new ProspectoCredito().getProspectoCredito(c.idCredito) : null;
                        ap.ca = c;
                        break;
                    }
                }
            }
        }
        switch (renovacion) {
            case 1:
                for (AcuerdoParticipante a : participantes)
                    gRenovacion(a, manager);
                break;
            case 2:
                for (AcuerdoParticipante a : participantes)
                    gCierreFicha(a, manager);
                // The totals row is added after all member rows, and its views are kept for
                // confTotalCuota to update.
                View tv = manager.addView(R.layout.participante_cierreficha_cuotatotal_row);
                totalValorView = (TextView) tv.findViewById(R.id.idCuotaG);
                totalCuotaView = (TextView) tv.findViewById(R.id.idCuotaCF);
                confTotalCuota();
                break;
            default:
                for (AcuerdoParticipante a : participantes)
                    gNnormal(a, manager);
                break;

        }
    }

    private void gNnormal(AcuerdoParticipante a, ViewManager manager) {
        final View v = manager.addView(R.layout.participante_normal_row);
        setInfoParticipante(a, v);
        confBTNParticipanteAsistencia(a, v);
    }

    private void gRenovacion(AcuerdoParticipante a, ViewManager manager) {
        final View v = manager.addView(R.layout.participante_renovacion_row);
        setInfoParticipante(a, v);
        confBTNParticipanteAsistencia(a, v);
        confBTNRenovacion(a, v);
    }

    /**
     * confCuota seeds each row's amount, which fires confTotalCuota. It returns early while both
     * totals views are still null, before the totals row is added.
     */
    private void gCierreFicha(final AcuerdoParticipante a, ViewManager manager) {
        final View v = manager.addView(R.layout.participante_cierreficha_row);
        setInfoParticipante(a, v);
        confBTNParticipanteAsistencia(a, v);
        confCuota(a, v);
    }

    private void setInfoParticipante(AcuerdoParticipante a, View v) {
        ((TextView) v.findViewById(R.id.idRef)).setText(a.ca.referencia);
        ((TextView) v.findViewById(R.id.idNombre)).setText(a.ca.cliente);
        ((TextView) v.findViewById(R.id.idCuota)).setText(getString(R.string.concat6, Home.getInstance.setThousandComma(a.ca.valorCuota)));
    }

    /**
     * The click toggles asistencia between 0 and 1 and redraws the icon. The first mark shows the
     * value the entry already holds.
     */
    private void confBTNParticipanteAsistencia(final AcuerdoParticipante a, View v) {
        final View holder = v.findViewById(R.id.clickParticipacion);
        holder.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                a.asistencia = a.asistencia == 0 ? 1 : 0;
                markAsistencia(a, holder);
            }
        });
        markAsistencia(a, holder);
    }

    private void markAsistencia(AcuerdoParticipante a, View v) {
        ImageView img = (ImageView) v.findViewById(R.id.imgParticipacion);
        img.setImageResource(a.asistencia == 0 ? R.drawable.x_2 : R.drawable.check_2);
    }


    /**
     * Every renewal row starts with renovacion 1, including rows reloaded for editing.
     */
    private void confBTNRenovacion(final AcuerdoParticipante a, View v) {

        final View holder = v.findViewById(R.id.clickRenovacion);
        a.renovacion = 1;
        v.findViewById(R.id.clickRenovacion).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Example: from 1 the click goes to 2, which wraps to 0, and the next click goes
                // back to 1.
                a.renovacion++;
                if (a.renovacion > 1)
                    a.renovacion = 0;
                markRenovacion(a, holder);
            }
        });
        markRenovacion(a, holder);
    }

    private void markRenovacion(AcuerdoParticipante a, View v) {
        ImageView img = (ImageView) v.findViewById(R.id.imgR);
        img.setImageResource(a.renovacion == 0 ? R.drawable.renovar_r : R.drawable.renovar_v);
    }

    /**
     * This keeps a.cuota and a.idCF in line with the typed amount and recomputes the totals on
     * every change.
     */
    private void confCuota(final AcuerdoParticipante a, final View row) {
        Edit_Text et = (Edit_Text) row.findViewById(R.id.idCuotaCF);
        et.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                try {
                    // Empty or non-numeric text counts as a quota of 0.
                    a.cuota = Double.parseDouble(s.toString());
                } catch (Exception e) {
                    a.cuota = 0;
                    Home.Log("Error:confCuota-onTextChanged");
                    if (Home.debug)
                        e.printStackTrace();
                }
                // Example with valorCuota 100: typing 100 gives idCF 1, 60 gives 2, 120 gives 3,
                // and 0, a negative value or unparsable text gives 0. Each case sets its own icon
                // and text color.
                if (a.cuota == a.ca.valorCuota) {
                    a.idCF = 1;
                    setIcoCierreFicha(row, R.drawable.cf_pago, R.color.f_v);
                } else if (a.cuota < a.ca.valorCuota && a.cuota > 0) {
                    a.idCF = 2;
                    setIcoCierreFicha(row, R.drawable.cf_pago_parcial, R.color.f_p);
                } else if (a.cuota > a.ca.valorCuota) {
                    a.idCF = 3;
                    setIcoCierreFicha(row, R.drawable.cf_pago_solidario, R.color.f_v);
                } else {
                    a.idCF = 0;
                    setIcoCierreFicha(row, R.drawable.cf_no_pago, R.color.f_r);
                }
                confTotalCuota();
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        // Seeding the text with the full installment fires the watcher, so each row starts as idCF
        // 1.
        et.setText(String.valueOf(a.ca.valorCuota));
    }

    private void setIcoCierreFicha(View v, int img, int color) {
        ImageView imageView = (ImageView) v.findViewById(R.id.imgCF);
        imageView.setImageResource(img);
        ((Edit_Text) v.findViewById(R.id.idCuotaCF)).setTextColor(getResources().getColor(color));
    }

    private TextView totalCuotaView, totalValorView;

    /**
     * This sums expected installments and entered quotas over all participants. The entered total
     * turns red when it is below the expected total. Example: installments 100 and 50 with entries
     * 100 and 20 give 150 against 120, which shows red.
     */
    private void confTotalCuota() {
        if (totalCuotaView == null && totalValorView == null)
            return;

        double tv = 0;
        double tc = 0;
        for (AcuerdoParticipante a : participantes) {
            tv += a.ca.valorCuota;
            tc += a.cuota;
        }
        totalValorView.setText(Home.getInstance.setThousandComma(tv));
        totalCuotaView.setText(Home.getInstance.setThousandComma(tc));
        totalCuotaView.setTextColor(getResources().getColor(tc >= tv ? R.color.f_v : R.color.f_r));
    }


    /**
     * The reaction is stored first. A reaction whose idRT is 1, 6, 7, 8 or 9 then opens the
     * matching popup, and any other idRT records only the reaction.
     */
    private void checkReaccion(Reacciones r) {
        registro.idReaccion = r.idReaccion;
        switch (r.idRT) {
            case 1:
                popupPromesa();
                break;
            case 6:
                popupPago();
                break;
            case 7:
                popupCapacitacion();
                break;
            case 8:
                popupVoBO();
                break;
            case 9:
                popupDeposito();
                break;
        }
    }


    /**
     * This shows the reaction panel and loads reactions for the first detail returned for the
     * chosen activity. Edit mode reselects the stored reaction, and new mode selects the first
     * item. With no detail a message appears and the reaction list is not reloaded.
     */
    private void Confeaciones() {
        showReaccion(1);
        List<DetalleActividades> detalles = new DetalleActividades().getDetalle_AC(registro.idActividad, 1);
        if (detalles.size() > 0) {
            registro.idDetalle = detalles.get(0).idDetalle;
            reaccion.update(new Reacciones().getReaciones_DA_A(registro.idDetalle, 0));
            if (update)
                reaccion.setSelection("idReaccion", regEdit.idReaccion);
            else
                reaccion.spinner.setSelection(0);
        } else {
            Home.getInstance.showMessege(getString(R.string.noDetalleActividad));
        }
    }


    /**
     * This opens the promise popup. Closing it clears the chosen reaction and drops the pending
     * promise. The promise itself is built only when the user saves it.
     */
    private void popupPromesa() {
        ViewManager vm = Home.getInstance.setPopup(R.layout.popup_promesa_pago_g, R.color.negroTransparent);
        vm.getView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

            }
        });
        vm.findTextView(R.id.cliente).setText(g.nombre);
        EditText mttEdit = vm.findEditText(R.id.nMonto);
        mttEdit.requestFocus();
        Date_Picker fechaPago = (Date_Picker) vm.findTextView(R.id.nfechapagar);
        fechaPago.adapter.requiredUpEqual();
        vm.find(R.id.guardar).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                savePromesa(vm);
            }
        });
        vm.find(R.id.btnClose).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                clearReacion();
                promesa = null;
                Home.getInstance.setPopup(0);
            }
        });
        // When editing a record that had a promise, the popup is prefilled from the stored row,
        // and that row becomes the object savePromesa updates.
        if (update && regEdit.promesa == 1) {
            promesa = new PromesasPagoRegistro().getPromesasPagoR(regEdit.idRegistroActividad);
            mttEdit.setText(String.valueOf(promesa.montoPrometido));
            fechaPago.setText(promesa.fechaPromesa);
            fechaPago.adapter.setCalendar(promesa.fechaPromesa);
        }
    }

    /**
     * This builds the pending promise once both fields pass validation and the amount is above
     * zero.
     */
    private void savePromesa(ViewManager vm) {
        if (new InteractiveZone(getContext()).validate(new Object[]{
                vm.find(R.id.nMonto),
                vm.find(R.id.nfechapagar)})) {
            float monto = Float.valueOf(((TextView) vm.find(R.id.nMonto)).getText().toString());
            if (monto <= 0) {
                Home.getInstance.showMessege("Monto Prometido debe ser mayor a cero");
                return;
            }
            // In edit mode the loaded object, and its id unless that id is -1, are reused so
            // saveGestion updates the same row. Otherwise a new object gets an id from getMax.
            promesa = update && promesa != null ? promesa : new PromesasPagoRegistro();
            promesa.idPromesa = update && promesa.idPromesa != -1 ? promesa.idPromesa : promesa.getMax();
            promesa.montoPrometido = monto;
            promesa.fechaPromesa = ((TextView) vm.find(R.id.nfechapagar)).getText().toString();
            promesa.idRegistroActividad = registro.idRegistroActividad;
            // A zero group id is stored as null.
            promesa.idGrupoAdesco = g.idGrupoAdesco == 0 ? null : g.idGrupoAdesco;
            // Only the flag is set here. The actual write happens in saveGestion.
            registro.promesa = 1;
            Home.getInstance.setPopup(0);
        }
    }

    private void popupCapacitacion() {
        ViewManager vm = Home.getInstance.setPopup(R.layout.popup_capacitacion, R.color.negroTransparent);
        vm.getView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

            }
        });
        vm.findTextView(R.id.cliente).setText(g.nombre);
        // The shared input fields are cleared before being rebound to this popup's views.
        clearVarTipoReaciones();
        txtMonto = vm.findEditText(R.id.nMonto);
        integrantes = vm.findEditText(R.id.nIntegrantes);
        fechaD = (Date_Picker) vm.findTextView(R.id.nfechaDes);
        fecha = (Date_Picker) vm.findTextView(R.id.nfecha);
        hora = (Time_Picker) vm.find(R.id.nHora);
        txtMonto.requestFocus();
        fechaD.adapter.requiredUpEqual();
        fecha.adapter.requiredUpEqual();
        vm.find(R.id.guardar).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                saveCapacitacion();
            }
        });
        vm.find(R.id.btnClose).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                clearReacion();
                cap = null;
                Home.getInstance.setPopup(0);
            }
        });
        if (update && regEdit.capacitacion == 1) {
            cap = new CapacitacionRegistro().getCapacitacionR(regEdit.idRegistroActividad);
            txtMonto.setText(String.valueOf(cap.monto));
            integrantes.setText(String.valueOf(cap.integrantes));
            fecha.setText(cap.fecha);
            fecha.adapter.setCalendar(cap.fecha);
            fechaD.setText(cap.fechaDesembolso);
            fechaD.adapter.setCalendar(cap.fechaDesembolso);
            hora.adapter.setHora(cap.hora);
        }
    }

    /**
     * This validates all five inputs, then builds or reuses the pending training record, with the
     * same id rule as savePromesa. Amount and member count are parsed straight from the validated
     * text.
     */
    private void saveCapacitacion() {
        if (new InteractiveZone(getContext()).validate(new Object[]{txtMonto,
                integrantes,
                fechaD,
                fecha,
                hora})) {
            cap = update && cap != null ? cap : new CapacitacionRegistro();
            cap.idCapacitacion = update && cap.idCapacitacion != -1 ? cap.idCapacitacion : cap.getMax();
            cap.monto = Float.valueOf(txtMonto.getText().toString());
            cap.integrantes = Integer.valueOf(integrantes.getText().toString());
            cap.fecha = fecha.getTexto();
            cap.fechaDesembolso = fechaD.getTexto();
            cap.hora = hora.adapter.getHora();
            cap.idRegistroActividad = registro.idRegistroActividad;
            cap.idGrupoAdesco = g.idGrupoAdesco == 0 ? null : g.idGrupoAdesco;
            registro.capacitacion = 1;
            Home.getInstance.setPopup(0);
        }
    }

    /**
     * This opens the VoBo popup. The dispersion spinner lists only MotivoActividades rows of the
     * current activity.
     */
    private void popupVoBO() {
        ViewManager vm = Home.getInstance.setPopup(R.layout.popup_vobo, R.color.negroTransparent);
        vm.getView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

            }
        });
        vm.findTextView(R.id.cliente).setText(g.nombre);
        txtMonto = vm.findEditText(R.id.nMonto);
        integrantes = vm.findEditText(R.id.nIntegrantes);
        fecha = (Date_Picker) vm.findTextView(R.id.nfecha);
        hora = (Time_Picker) vm.find(R.id.nHora);
        tipoDispersion = new MotivoActividades().createSpinner(
                "where idActividad=" + registro.idActividad,
                R.id.spnTipoDispersion,
                R.layout.default_spinner_n,
                R.layout.default_drop_down,
                "motivo",
                new Execute.Listener() {
                    @Override
                    public void onChange(Object selectItem) {
                        idTipoDispersion = ((MotivoActividades) selectItem).idMotivo;
                    }
                }).setPrompt("Tipo dispersion").setHint("Tipo dispersion").setColorHint(getResources().getColor(R.color.grey_400));

        txtMonto.requestFocus();
        fecha.adapter.requiredUpEqual();
        vm.find(R.id.guardar).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                saveVoBO();
            }
        });
        vm.find(R.id.btnClose).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                clearReacion();
                vobo = null;
                Home.getInstance.setPopup(0);
            }
        });

        if (update && regEdit.vobo == 1) {
            vobo = new VoBoRegistro().getVoBoR(regEdit.idRegistroActividad);
            txtMonto.setText(String.valueOf(vobo.monto));
            integrantes.setText(String.valueOf(vobo.integrantes));
            fecha.setText(vobo.fecha);
            fecha.adapter.setCalendar(vobo.fecha);
            hora.adapter.setHora(vobo.hora);
            // In edit mode the stored dispersion type is reselected, so its listener can set
            // idTipoDispersion again.
            tipoDispersion.setSelection("idMotivo", vobo.idTipo);
        }
    }

    /**
     * This validates amount, members, dispersion type, date and time, then builds or reuses the
     * pending VoBo record with the same id rule as savePromesa.
     */
    private void saveVoBO() {
        if (new InteractiveZone(getContext()).validate(new Object[]{txtMonto,
                integrantes,
                tipoDispersion.spinner,
                fecha,
                hora})) {
            vobo = update && vobo != null ? vobo : new VoBoRegistro();
            vobo.idVoBo = update && vobo.idVoBo != -1 ? vobo.idVoBo : vobo.getMax();
            vobo.monto = Float.valueOf(txtMonto.getText().toString());
            vobo.integrantes = Integer.valueOf(integrantes.getText().toString());
            vobo.fecha = fecha.getTexto();
            vobo.idTipo = idTipoDispersion;
            vobo.hora = hora.adapter.getHora();
            vobo.idRegistroActividad = registro.idRegistroActividad;
            vobo.idGrupoAdesco = g.idGrupoAdesco == 0 ? null : g.idGrupoAdesco;
            registro.vobo = 1;
            Home.getInstance.setPopup(0);
        }
    }

    /**
     * This opens the deposit popup. In edit mode it prefills the amount and date from the stored
     * deposit, which saveDeposito then reuses.
     */
    private void popupDeposito() {
        ViewManager vm = Home.getInstance.setPopup(R.xml.popup_deposito, R.color.negroTransparent);
        vm.getView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

            }
        });
        vm.findTextView(R.id.cliente).setText(g.nombre);
        EditText mttEdit = vm.findEditText(R.id.nMonto);
        mttEdit.requestFocus();
        final Date_Picker fechaPago = (Date_Picker) vm.findTextView(R.id.nfechapagar);
        fechaPago.adapter.setStyle(-1);
        vm.find(R.id.guardar).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                saveDeposito(vm);
            }
        });
        vm.find(R.id.btnClose).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                clearReacion();
                deposito = null;
                Home.getInstance.setPopup(0);
            }
        });
        if (update && regEdit.deposito == 1) {
            deposito = new DepositosRegistro().getDepositoR(regEdit.idRegistroActividad);
            mttEdit.setText(String.valueOf(deposito.montoDepositoo));
            vm.findTextView(R.id.nfechapagar).setText(deposito.fechaDeposito);
            fechaPago.adapter.setCalendar(deposito.fechaDeposito);
        }
    }

    /**
     * This validates the fields and limits the amount's integer part to 8 digits. An amount that
     * cannot be parsed stays 0 and is rejected as not above zero.
     */
    private void saveDeposito(ViewManager vm) {
        if (new InteractiveZone(getContext()).validate(new Object[]{vm.find(R.id.nMonto), vm.find(R.id.nfechapagar)})) {
            String mtto = ((TextView) vm.find(R.id.nMonto)).getText().toString();
            // Example: 123456789.5 has 9 digits before the point and is rejected, while
            // 12345678.99 passes.
            if (mtto.split("\\.")[0].length() > 8) {
                Home.getInstance.showMessege("Monto ingresado Sobrepasa limite");
                return;
            }
            float monto = 0f;
            try {
                monto = Float.valueOf(mtto);
            } catch (Exception e) {
            }

            if (monto <= 0) {
                Home.getInstance.showMessege("Monto debe ser mayor a cero");
                return;
            }
            deposito = update && deposito != null ? deposito : new DepositosRegistro();
            deposito.idDeposito = update && deposito.idDeposito != -1 ? deposito.idDeposito : deposito.getMax();
            deposito.montoDepositoo = monto;
            deposito.fechaDeposito = ((TextView) vm.find(R.id.nfechapagar)).getText().toString();
            deposito.idRegistroActividad = registro.idRegistroActividad;
            deposito.idGrupoAdesco = g.idGrupoAdesco == 0 ? null : g.idGrupoAdesco;
            registro.deposito = 1;
            Home.getInstance.setPopup(0);
        }
    }

    /**
     * This nulls the shared popup inputs, including the dispersion spinner and its chosen id, so a
     * training popup starts from clean fields.
     */
    private void clearVarTipoReaciones() {
        txtMonto = null;
        integrantes = null;
        fecha = null;
        hora = null;
        tipoDispersion = null;
        idTipoDispersion = null;
    }

    /**
     * This opens the payment popup. The printer's script is started first, so savePago can request
     * a ticket from it.
     */
    private void popupPago() {

        printerManager.startWhitScript();
        ccob = new ConfCobro().getConfCobro();
        ConfApp confApp = new ConfApp().getConf();
        ViewManager vm = Home.getInstance.setPopup(R.xml.popup_pago, R.color.negroTransparent);
        comprobanteEdit = vm.findEditText(R.id.nComprobante);
        montoEdit = vm.findEditText(R.id.nMonto);
        monedaSpinner = (Spinner) vm.find(R.id.spn);
        vm.getView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

            }
        });
        ((TextView) vm.find(R.id.cliente)).setText(g.nombre);

        // The cobro configuration's moneda text is read as a JSON list of ListP items that fills
        // the currency spinner. An empty or null value hides the currency panel.
        if (ccob.moneda != null && !ccob.moneda.equals("")) {
            Type listType = new TypeToken<ArrayList<ListP>>() {
            }.getType();
            List lp = new Gson().fromJson(ccob.moneda, listType);

            new ListP().createSpinner(lp, vm.getView(), R.id.spn, R.layout.default_spinner,
                    R.layout.default_drop_down, "name", new Execute.Listener() {
                        @Override
                        public void onChange(Object selectItem) {
                            ListP p = (ListP) selectItem;
                            codMoneda = p.value != null && !p.value.equals("") ? p.value : p.name;
                        }
                    }).setPrompt("Seleccione una moneda").setHint("Moneda");
        } else {
            vm.find(R.id.PMoneda).setVisibility(View.GONE);
        }

        vm.find(R.id.guardar).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                savePago();
            }
        });
        vm.find(R.id.btnClose).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                clearReacion();
                pago = null;
                // Unlike the other popups, closing this one also clears the pago flag.
                registro.pago = 0;
                Home.getInstance.setPopup(0);
            }
        });
        // With auto paycode on, the receipt number is prefilled from the current time value. In
        // edit mode the stored receipt number replaces it.
        if (confApp.isAutoPaycode())
            comprobanteEdit.setText(String.valueOf(new Date_Picker.DateTime().getTime()));

        if (update && regEdit.pago == 1) {
            pago = new Pago().getPago_Registro(regEdit.idRegistroActividad);
            montoEdit.setText(String.valueOf(pago.montoPorCobrar));
            comprobanteEdit.setText(pago.numeroComprobante);
        }
    }

    /**
     * This validates amount, receipt and currency, and caps the integer part at 8 digits. It then
     * builds or reuses the pending payment with the same id rule as savePromesa, closes the popup
     * and asks the printer for a ticket with the entered amount text, receipt and currency code.
     */
    private void savePago() {
        if (new InteractiveZone(getContext()).validate(new Object[]{montoEdit, comprobanteEdit, monedaSpinner})) {
            String mtto = montoEdit.getText().toString();
            String com = comprobanteEdit.getText().toString();
            if (mtto.split("\\.")[0].length() > 8) {
                Home.getInstance.showMessege("Monto ingresado sobrepasa l\u00edmite");
                return;
            }
            pago = update && pago != null ? pago : new Pago();
            pago.idPago = update && pago.idPago != -1 ? pago.idPago : pago.getMax();
            pago.montoPorCobrar = Float.valueOf(mtto);
            pago.numeroComprobante = com;
            pago.idRegistroActividad = registro.idRegistroActividad;
            pago.idGrupoAdesco = g.idGrupoAdesco;
            pago.idGestor = Home.getInstance.u.idGestor;
            registro.pago = 1;
            Home.getInstance.setPopup(0);
            printerManager.getTicketFromScript(g, mtto, com, codMoneda, 0);
        }
    }

    /**
     * This is shown when printing fails. Save continues the step sequence without a ticket, cancel
     * clears the reaction and stops, and retry prints again with the listener that
     * bt_printer_review installed, so a later success still resumes the sequence.
     */
    private void popupImpresora(String msg) {
        ViewManager vm = Home.getInstance.setPopup(R.layout.popup_impresora, R.color.negroTransparent);
        ((TextView) vm.find(R.id.msgImpresora)).setText(msg);


        vm.find(R.id.btnGuardar).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Home.getInstance.setPopup(0);
                evalThreadToSave();
            }
        });
        vm.find(R.id.btnCancelar).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                clearReacion();
                Home.getInstance.setPopup(0);
            }
        });
        vm.find(R.id.btnReintentar).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Home.getInstance.setPopup(0);
                printerManager.print();
            }
        });
    }


    // Advances the save process one step and runs the step that Historial assigns to it
    private void evalThreadToSave() {
        this.P_ID++;
        // Example: a save press resets P_ID to 0, this call makes it 1, and every later call from
        // a completed step moves it on by one.
        switch (new Historial().getProcessType(this.P_ID)) {
            case CHECK:
                checkSave();
                break;
            case CALL:
                // A CALL step does nothing and moves straight on to the next step.
                evalThreadToSave();
                break;
            case BT_PRINTER:
                bt_printer_review();
                break;
            case BT_PRINTER2:
                // The second printer step prints only when double printing is on. Otherwise it is
                // skipped.
                if (printerManager.isDoublePrint())
                    bt_printer_review();
                else
                    evalThreadToSave();
                break;
            default:
                startSave();
                break;
        }
    }

    /**
     * This is the validation step. It stops at the first failure: no activity, no reaction while
     * the reaction panel is shown, or a save already running. Only when all checks pass does it
     * advance the sequence.
     */
    private void checkSave() {
        if (!new InteractiveZone(getContext()).validate(new Object[]{accion.spinner})) return;
        if (tipo == 1 && !new InteractiveZone(getContext()).validate(new Object[]{reaccion.spinner})) return;
        if (saving) return;
        evalThreadToSave();
    }


    /**
     * When the printer is usable, this prints and waits. Success shows the response and advances
     * the sequence, and an error opens the retry popup. With no usable printer the step is
     * skipped.
     */
    public void bt_printer_review() {
        if (printerManager.isValid()) {
            printerManager.event = new BT_PrinterManager.ErrorListener() {
                @Override
                public void onError(int statuscode, String status, String code) {
                    // Status code 500 is reported as the ticket not being ready, and any other
                    // error shows its status text.
                    String msg = statuscode == 500 ? "Ticket no est\u00e1 listo" : status;
                    popupImpresora(msg);
                }

                @Override
                public void onSuccess(String response) {
                    Home.getInstance.showMessege(response);
                    evalThreadToSave();
                }
            };
            printerManager.print();
        } else {
            evalThreadToSave();
        }
    }

    /**
     * This shows the progress animation when Home allows it. It then defers the rest of the save
     * through InteractiveZone.setTimeout with 100 before calling callPagoCuota.
     */
    private void startSave() {
        if (Home.PDisAvalible())
            Home.getInstance.startAnimating();
        InteractiveZone.setTimeout(100,
                new InteractiveZone.OnCustomEventListener() {
                    @Override
                    public void onEvent(LinearLayout llContainer) {
                        callPagoCuota();
                    }
                });
    }


    /**
     * When a payment is pending and a cobro endpoint is configured, this posts the payment and
     * continues to the survey and save steps only on success, or when the user chooses to save
     * anyway. Otherwise it goes straight to saveGestion_checkRenovacion.
     */
    private void callPagoCuota() {
        ConfCobro ccob = new ConfCobro().getConfCobro();
        // An idCobro of -1 means no remote payment call is made, and the payment is still saved
        // locally.
        if (this.pago == null || ccob.idCobro == -1) {
            saveGestion_checkRenovacion();
            return;
        }
        // Setting this flag blocks checkSave while the request is in flight.
        saving = true;
        JsonObject jObject = new JsonObject();
        jObject.addProperty("importe", this.pago.montoPorCobrar);
        jObject.addProperty("numRecibo", this.pago.numeroComprobante);
        jObject.addProperty("referencia", g.codigoGrupo);
        jObject.addProperty("grupo", 1);
        if (codMoneda != null)
            jObject.addProperty("moneda", codMoneda);
        // The request is sent only when checkVPN passes. Otherwise the animation stops and nothing
        // is saved.
        if (Home.getInstance.checkVPN(getContext())) {
            jObject.addProperty("action", ccob.pagoCuota);
            new Data(getContext()).pagoCuota(jObject, new DB.Listener() {
                @Override
                public void onLoad(Object response) {
                    Home.messageSync(response, getContext());
                }

                @Override
                public void onFinished(final Object o) {
                    saving = false;
                    final ResponseD r = (ResponseD) o;
                    // On success the server message is added to the observation, so it is stored
                    // with the record.
                    if (r.error == Data.TypeError.SinError.getValue()) {
                        editObservacion.setText(getString(R.string.concat3, editObservacion.getText().toString(), r.message));
                        Home.getInstance.showMessege(r.message);
                        saveGestion_checkRenovacion();
                    } else if (r.error == Data.TypeError.SinSession.getValue()) {
                        // After the session is renewed, checkSave runs again and continues the
                        // sequence from the current P_ID.
                        Home.getInstance.checkSession(true, new Home.Listener2() {
                            @Override
                            public void onAction() {
                                checkSave();
                            }
                        });
                    } else if (r.error == Data.TypeError.Html.getValue()) {
                        Home.getInstance.stopAnimating();
                        Home.getInstance.showHTML(r.message);
                    } else {
                        Home.getInstance.stopAnimating();
                        // For any other error the user decides. Yes appends the error to the
                        // observation and saves, and No leaves the form open with saving already
                        // cleared.
                        Home.getInstance.showDialog(r.message + "\n\nDesea guardar esta gesti\u00f3n de todos modos?", "SI", "NO", new Home.ListenerDialog() {
                            @Override
                            public void yes() {
                                if (Home.PDisAvalible())
                                    Home.getInstance.startAnimating();
                                saving = true;
                                editObservacion.setText(getString(R.string.concat3, editObservacion.getText().toString(), r.message));
                                saveGestion_checkRenovacion();
                            }

                            @Override
                            public void no() {
                            }
                        });
                    }
                }

                @Override
                public void onProgress(int status) {

                }
            });
        } else {
            saving = false;
            Home.getInstance.stopAnimating();
        }
    }

    // A renewing participant without a prospect requires choosing a survey type before saving
    private void saveGestion_checkRenovacion() {
        // prospecto becomes true for the first participant marked for renewal whose loaded
        // prospect is null or has an idProspecto of 0 or less.
        boolean prospecto = false;
        for (AcuerdoParticipante a : participantes)
            if (a.renovacion == 1)
                if (a.ca.prospectoC == null || !(a.ca.prospectoC.idProspecto > 0)) {
                    prospecto = true;
                    break;
                }
        if (prospecto) {
            saving = false;
            Home.getInstance.stopAnimating();
            // The survey spinner lists EncuestaS entries of kind PCL and opens at once through
            // performClick. Picking one continues with its id, and saving is cleared while the
            // user chooses.
            new Report().createSpinner(new EncuestaS().getEncuestas("PCL"),
                    R.id.spnReporte,
                    R.layout.default_spinner,
                    R.layout.default_drop_down,
                    "nombre",
                    new Execute.Listener() {
                        @Override
                        public void onChange(Object selectItem) {
                            EncuestaS e = (EncuestaS) selectItem;
                            saveGestion(e.idEncuesta);
                        }
                    })
                    .setPrompt("Seleccione tipo de prospecto")
                    .spinner.performClick();
        } else {
            saveGestion(null);
        }
    }


    /**
     * This is the final save. It checks the activity and any mandatory files or observation, then
     * writes the record, its sub-records, participants, prospects and files in one async job, and
     * finally navigates based on the result. idEncuesta is null unless a survey was chosen.
     */
    private void saveGestion(final Integer idEncuesta) {
        InteractiveZone InteractiveZone = new InteractiveZone(getContext());
        ArrayList<Object> validate = new ArrayList<>();
        validate.add(accion.spinner);
        if (fotoObligatorio) validate.add(files);
        if (observacionObligatorio) validate.add(editObservacion);
        if (InteractiveZone.validate(validate.toArray())) {
            if (Home.PDisAvalible())
                Home.getInstance.startAnimating();
            // onStart does every write, and onLoad only reports the result and navigates.
            registro.async(new DB.AT.Listener() {
                @Override
                public void onStart() {

                    // The observation, the management timestamp and the GPS data from gpsRegistro
                    // are set just before the insert or update, so they reflect the moment of
                    // saving.
                    registro.observacion = Home.replaceCaracters(editObservacion.getText().toString());
                    registro.fechaGestion = new Date_Picker.DateTime().getDateTime();
                    Home.getInstance.gpsRegistro(registro);
                    saved = update ? registro.update() : registro.insert();

                    // Each sub-record follows the same rule. It is updated when the edited record
                    // already had one. Otherwise it is inserted. The stored one is
                    // deleted when the edited record had it and it was cleared in this session.
                    // None of these runs if the main record was not saved.
                    if (saved && promesa != null && update && regEdit.promesa == 1)
                        promesa.update();
                    else if (saved && promesa != null)
                        promesa.insert();
                    else if (saved && promesa == null && update && regEdit.promesa == 1)
                        new PromesasPagoRegistro().getPromesasPagoR(regEdit.idRegistroActividad).delete();

                    if (saved && cap != null && update && regEdit.capacitacion == 1)
                        cap.update();
                    else if (saved && cap != null)
                        cap.insert();
                    else if (saved && cap == null && update && regEdit.capacitacion == 1)
                        new CapacitacionRegistro().getCapacitacionR(regEdit.idRegistroActividad).delete();

                    if (saved && vobo != null && update && regEdit.vobo == 1)
                        vobo.update();
                    else if (saved && vobo != null)
                        vobo.insert();
                    else if (saved && vobo == null && update && regEdit.vobo == 1)
                        new VoBoRegistro().getVoBoR(regEdit.idRegistroActividad).delete();

                    if (saved && deposito != null && update && regEdit.deposito == 1)
                        deposito.update();
                    else if (saved && deposito != null)
                        deposito.insert();
                    else if (saved && deposito == null && update && regEdit.deposito == 1)
                        new DepositosRegistro().getDepositoR(regEdit.idRegistroActividad).delete();


                    if (saved && pago != null && update && regEdit.pago == 1)
                        pago.update();
                    else if (saved && pago != null)
                        pago.insert();
                    else if (saved && pago == null && update && regEdit.pago == 1)
                        new Pago().getPago_Registro(regEdit.idRegistroActividad).delete();

                    if (saved) {
                        // Each participant is updated when editing an entry that already has an
                        // id, and is otherwise inserted with a fresh id from getMax.
                        for (AcuerdoParticipante a : participantes) {
                            if (update && a.idAP != -1)
                                a.update();
                            else {
                                a.idAP = a.getMax();
                                a.insert();
                            }
                            // Prospect handling runs only for renewal lists (tipoP 1). The renewal
                            // flag, the loaded prospect and the chosen survey id are passed to
                            // deleteOrCreateProspecto.
                            if (a.idCredito != null && registro.tipoP == 1)
                                Home.getInstance.deleteOrCreateProspecto(null, a.idCredito, a.ca.cliente, a.renovacion == 1, a.ca.prospectoC, idEncuesta);

                        }
                        // Files are saved only after the main record succeeds, so they always
                        // refer to a stored record id.
                        Home.getInstance.saveFiles(registro, files);
                        // The group's gestionado counter is raised for a new record and persisted
                        // only after a successful save.
                        if (!update)
                            g.gestionado++;
                        g.update();
                    }
                }

                @Override
                public void onLoad() {
                    // saving is cleared first, so a failed save can be retried from the button.
                    saving = false;
                    if (saved) {
                        Home.getInstance.showMessege(update ? "Actualizado correctamente" : "Registro Exitoso");
                        General.hideKeyboard(getActivity());
                        // Edits return to the history list at once. New records first run a
                        // partial sync, and then GoTo runs whether or not the sync happened.
                        if (update) {
                            Home.getInstance.stopAnimating();
                            Home.getInstance.goToFragement(new Historial());
                        } else {
                            Home.getInstance.sincronizarParcial(new Home.Listener3() {
                                @Override
                                public void sync() {
                                    GoTo();
                                }

                                @Override
                                public void noSync() {
                                    GoTo();
                                }
                            }, true, true);
                        }
                    } else {
                        Home.getInstance.showMessege(update ? "Imposible actualizar" : "Imposible guardar");
                        Home.getInstance.stopAnimating();
                    }
                }

                @Override
                public void onProgress() {

                }
            });
        }
    }

    /**
     * This stops the animation and leaves the form. tipoP 1 goes to the prospect screen, and a
     * null or 0 tipoP goes to goDynamic.
     */
    private void GoTo() {
        Home.getInstance.stopAnimating();
        if (registro.tipoP == null || registro.tipoP == 0)
            Home.getInstance.goDynamic();
        else
            Home.getInstance.irProspecto();
    }

    /**
     * This drops the chosen reaction from the record and resets the reaction spinner to its first
     * item. The popup close and cancel buttons use it.
     */
    private void clearReacion() {
        {
            registro.idReaccion = null;
            reaccion.spinner.setSelection(0);
        }
    }

    @Override
    public void onDetach() {
        // The static edit record is cleared, so the next GestionGrupal opens in new mode unless it
        // is set again.
        regEdit = null;
        // A fresh instance is added to Home.fragmentList, and then the pending objects and the
        // record are released.
        Home.fragmentList.add(new GestionGrupal());
        promesa = null;
        pago = null;
        registro = null;
        deposito = null;
        super.onDetach();
    }


}

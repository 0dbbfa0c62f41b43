/*
 * Lets the user record one contact activity against the shared CarteraAll c. The user picks a
 * channel (call, visit or WhatsApp), then an activity, a detail, a reaction and a motive, and
 * depending on the reaction fills a promise, payment verification, payment or deposit popup. Each
 * choice reloads the spinner below it and clears what that spinner had chosen, so the record never
 * mixes values from two paths. The normal form saves through the step machine in evalThreadToSave:
 * validation, phone choice, printing, remote payment, prospect survey and then saveGestion. The
 * call follow-up form, driven by VerInfoCliente.r, saves directly through saveGestion2. State
 * lives in registro, the nullable promesa, detallePago, pago and deposito, and the static c and
 * regEdit; a non-null regEdit switches every step into edit mode.
 */
package Fragments;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputFilter;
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
import com.belmetor.carteradigital.libs.dataDB.conf.ConfGestion;
import com.belmetor.carteradigital.libs.dataDB.conf.Whatsapp;
import com.belmetor.carteradigital.libs.dataDB.model.Actividades;
import com.belmetor.carteradigital.libs.dataDB.model.CarteraAll;
import com.belmetor.carteradigital.libs.dataDB.model.CarteraClientes;
import com.belmetor.carteradigital.libs.dataDB.model.ClientesCampania;
import com.belmetor.carteradigital.libs.dataDB.model.DetalleActividades;
import com.belmetor.carteradigital.libs.dataDB.model.EncuestaS;
import com.belmetor.carteradigital.libs.dataDB.model.Fiador;
import com.belmetor.carteradigital.libs.dataDB.model.MotivoActividades;
import com.belmetor.carteradigital.libs.dataDB.model.PromesasPago;
import com.belmetor.carteradigital.libs.dataDB.model.Prospecto;
import com.belmetor.carteradigital.libs.dataDB.model.ProspectoCredito;
import com.belmetor.carteradigital.libs.dataDB.model.Reacciones;
import com.belmetor.carteradigital.libs.dataDB.model.Solicitudes;
import com.belmetor.carteradigital.libs.dataDB.processModel.ListP;
import com.belmetor.carteradigital.libs.dataDB.processModel.Report;
import com.belmetor.carteradigital.libs.dataDB.responses.ResponseD;
import com.belmetor.carteradigital.libs.dataDB.sync.DepositosRegistro;
import com.belmetor.carteradigital.libs.dataDB.sync.DetallePago;
import com.belmetor.carteradigital.libs.dataDB.sync.EncuestaRespondida;
import com.belmetor.carteradigital.libs.dataDB.sync.FileActividad;
import com.belmetor.carteradigital.libs.dataDB.sync.Pago;
import com.belmetor.carteradigital.libs.dataDB.sync.PromesasPagoRegistro;
import com.belmetor.carteradigital.libs.dataDB.sync.RegistroActividades;
import com.belmetor.carteradigital.libs.dataDB.sync.TelefonosCliente;
import com.belmetor.carteradigital.libs.jvm.ScriptManager;
import com.belmetor.carteradigital.libs.tool.General;
import com.belmetor.carteradigital.libs.widget.Date_Picker;
import com.belmetor.carteradigital.libs.wireless.BT_PrinterManager;
import com.belmetor.cd_master.R;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

/**
 * Instances are not reused across visits: onDetach queues a fresh Gestion in Home.fragmentList and
 * clears the per-visit objects.
 */
public class Gestion extends Fragment {

    /**
     * The activity record being built. Every spinner listener and popup writes into it, and
     * saveGestion or saveGestion2 persists it. In the follow-up flow it is the very object held in
     * VerInfoCliente.r, so changes made here are visible there until saveGestion2 nulls that
     * reference.
     */
    private RegistroActividades registro;
    /**
     * The next four fields hold the linked record staged by a popup; each popup's close button
     * nulls its own field again. fAccion and fReaccion null all four, so normally only the last
     * opened popup's object survives. saveGestion handles only the first non-null one, in the
     * order promesa, detallePago, pago, deposito.
     */
    private PromesasPagoRegistro promesa;
    private Pago pago;
    private DepositosRegistro deposito;
    /**
     * confGestion sets this to a fresh, unloaded Whatsapp. configurarGestionWhatsApp replaces it
     * with the loaded configuration. When isValid() is false, prepararGestionWhatsApp falls back
     * to its built-in texts.
     */
    private Whatsapp whatsappConf;
    /**
     * enviarMensajeWhatsApp concatenates these three in order. wNumber ends with the text query
     * key, so the URL-encoded message can be appended directly after it.
     */
    private String wApi = "https://wa.me/", wNumber, wMessage;
    /**
     * Runs the configured message template script; its result arrives asynchronously in the
     * observation field.
     */
    private ScriptManager JS;
    private DetallePago detallePago;
    /**
     * Guarantors of registro.idCredito, or an empty list when there is no credit. A non-empty list
     * shows the guarantor info row, and when the client is also overdue it adds the CFD activity
     * to getWhereActivity.
     */
    private List<Fiador> fiadores;
    private EditText txtObservacion, montoText, comprobanteText;
    private ImageView btnLike, btnDislike, iconLlamada, iconWhatsApp, iconVisita;
    /**
     * accion lists the top-level activities, and accion2 lists what a call (LLM) was about.
     * detalle, reaccion and motivo cascade from the chosen activity. spfiadores picks the
     * guarantor for CFD, and spA is rebuilt on every save for the phone choice.
     */
    private SpinAdapter accion2, motivo, accion, reaccion, detalle, spfiadores,spA;
    private TextView resultadoTxt, accionTxt;
    private Date_Picker fechaVisitaReprogramada;
    private View btnLlamada, btnVisita, btnWhatsApp;
    /**
     * update means regEdit is being edited. call makes the save ask which phone was used, and
     * fechaVisita makes the rescheduled-visit date mandatory. saving blocks a second concurrent
     * save, and renovar marks a renewal reaction. success carries the database result from onStart
     * to onLoad, and isValid is set in onAttach.
     */
    private boolean update, call, fechaVisita, saving, renovar, success, isValid;
    private Spinner monedaSpinner,spnMotivo,spnReaccion;
    private String codMoneda;
    /**
     * NAccion2 is the subject activity id and filters the reaction list: it is 0 when the top
     * activity is not a call and -1 right after a channel change. tipoP is the prospect kind set
     * by fAccion2: 1 for PRV, 2 for PDD, otherwise 0. P_ID is the step counter that
     * evalThreadToSave advances.
     */
    private int NAccion2,tipoP = 0,P_ID;
    private AddFiles files;
    private BT_PrinterManager printerManager;
    private ConfCobro ccob;
    /**
     * Loaded once when the fragment object is constructed. It supplies the attachment limit, the
     * geo mode, phone lengths, promise validation and auto receipt numbers.
     */
    private ConfApp confApp = new ConfApp().getConf();

    /**
     * The client/credit row this screen works on. Callers set it before navigating here; in the
     * follow-up flow it is loaded from registro when still null. Id fields of 0 mean "none" and
     * are stored as null in registro.
     */
    public static CarteraAll c;
    /**
     * The saved record being edited, or null for a new one. onDetach clears it, so leaving the
     * screen always ends edit mode.
     */
    public static RegistroActividades regEdit;

    /**
     * Set by fAccion2 from the chosen activity. Both save validators read these flags to add the
     * motive spinner, the attachments or the observation to the list of required fields.
     */
    private boolean motivoObligatorio = false;
    private boolean fotoObligatorio = false;
    private boolean observacionObligatorio = false;

    /**
     * Copied from the guarantor chosen in spfiadores. The name feeds the WhatsApp texts, and the
     * comma-separated phone string feeds getTel.
     */
    private String nombreFiador, telFiador;

    /**
     * Set only by the renewal reaction when the credit has no answered survey. Its idProspecto
     * decides whether saveGestion_checkRenovacion asks for a survey type, and resetValuesReaccion
     * clears it.
     */
    private ProspectoCredito prospectoCredito;
    private Prospecto prospecto;

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle bundle) {
        return inflater.inflate(R.layout.fragment_gestion, container, false);
    }

    /**
     * Does nothing unless onAttach found a Home instance. When VerInfoCliente.r is set, it follows
     * up a call: it dials that number once, may lock navigation until the record is saved, reuses
     * the record and loads c from it if missing. Otherwise it builds a fresh record from c. Edit
     * mode then copies the old record's values into the form. A client with neither a home nor an
     * office location gets the geo popup.
     */
    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (isValid) {
            Home.getInstance.checkGPS();
            Home.getInstance.onBtnHome = new Home.Listener2() {
                @Override
                public void onAction() {
                    Home.getInstance.onBackPressed();
                }
            };
            // Computed before defaultRegistro runs, because defaultRegistro reads update to decide
            // whether to keep the old record id.
            update = regEdit != null;
            btnLike = view.findViewById(R.id.contactado);
            btnDislike = view.findViewById(R.id.nocontactado);
            txtObservacion = view.findViewById(R.id.txtObservaciones);
            fechaVisitaReprogramada = view.findViewById(R.id.fechaVisitaReprogramada);
            iconLlamada = view.findViewById(R.id.iconLlamada);
            iconWhatsApp = view.findViewById(R.id.iconWhatsApp);
            iconVisita = view.findViewById(R.id.iconVisita);
            fechaVisitaReprogramada.adapter.setStyle(Color.WHITE);

            if (VerInfoCliente.r != null) {
                // called works as a once-only flag. It goes from 0 to 1 and is saved right away,
                // so coming back to this screen for the same record does not dial again.
                if (VerInfoCliente.r.called == 0) {
                    VerInfoCliente.r.called = 1;
                    llamar(VerInfoCliente.r.telefono);
                    VerInfoCliente.r.update();
                }

                // With lockByCall set to 1, Home is locked with a message. saveGestion2 releases
                // the lock only after a successful save.
                if (new ConfGestion().getConfGestion().lockByCall == 1) {
                    Home.getInstance.setLock(true, "Favor guardar gestion de la llamada para continuar");
                }

                // defaultRegistro2 must run before the c lookup, because getCarteraAll_Registro is
                // built from registro.
                defaultRegistro2();
                if (c == null) {
                    c = new CarteraAll().getCarteraAll_Registro(registro);
                }

                confInfo(view, 1);
            } else {
                // This path needs c already set by the caller; defaultRegistro reads its ids
                // directly.
                defaultRegistro();
                confInfo(view, 0);
            }
            // autoComplementarCobro uses accion, files and txtObservacion, which confInfo creates,
            // so it can only run after confInfo.
            if (update) {
                autoComplementarCobro();
            }
            // popupGeo has its own check and only opens for clients whose idClienteP is 0.
            if (!(c.isCasa() || c.isOficina())) {
                popupGeo();
            }
        }
    }

    /**
     * Hands a tel: URI built from the phone text, exactly as given, to Home.openIntent.
     */
    private void llamar(String phone) {
        Home.getInstance.openIntent("tel:" + phone);
    }

    /**
     * Fills the form from regEdit in edit mode. A call record re-runs updateAccion(true), which
     * selects LLM; fAccion then finds the old subject through the old reaction. Other records only
     * highlight the visit icon. The old GPS data, linked-record flags, phone and guarantor are
     * copied into the new registro object. The save button label changes to the update text, and
     * the attachments stored for the old record id are loaded.
     */
    private void autoComplementarCobro() {
        if (regEdit.isllamada == 1) {
            colorBtnActividad(true, false);
            updateAccion(true);
        } else {
            colorBtnActividad(false, true);
        }
        accion.setSelection("idActividad", regEdit.idActividad);
        txtObservacion.setText(regEdit.observacion);
        ((TextView) getActivity().findViewById(R.id.txtGuardar)).setText(R.string.actualizar);
        registro.horaGPS = regEdit.horaGPS;
        registro.latitud = regEdit.latitud;
        registro.longitud = regEdit.longitud;
        registro.detallePago = regEdit.detallePago;
        registro.pago = regEdit.pago;
        registro.promesa = regEdit.promesa;
        registro.deposito = regEdit.deposito;
        registro.isllamada = regEdit.isllamada;
        registro.telefono = regEdit.telefono;
        registro.idFiador = regEdit.idFiador;
        files.addFilesActividad(new FileActividad().getFiles(regEdit.idRegistroActividad));
    }

    /**
     * Builds a new record from c. In edit mode it keeps the old id so update() hits the same row;
     * otherwise it takes getMax(). Every id of 0 in c becomes null here. For example, idCredito 0
     * gives a null idCredito and an empty guarantor list without any query.
     */
    private void defaultRegistro() {
        registro = new RegistroActividades();
        registro.idRegistroActividad = update ? regEdit.idRegistroActividad : registro.getMax();
        registro.venceHoy = c.cuotaVenceHoy;
        registro.idCredito = c.idCredito == 0 ? null : c.idCredito;
        registro.idCliente = c.idCliente == 0 ? null : c.idCliente;
        registro.idClienteP = c.idClienteP == 0 ? null : c.idClienteP;
        registro.idClienteCampania =  c.idClienteCampania == 0 ? null : c.idClienteCampania;
        registro.idGestor = Home.getInstance.u.idGestor;
        fiadores = registro.idCredito != null ?
                new Fiador().getFiadores(registro.idCredito) : new ArrayList<Fiador>();
    }

    /**
     * Takes VerInfoCliente.r itself as the record, not a copy, and loads its guarantors the same
     * way defaultRegistro does.
     */
    private void defaultRegistro2() {
        registro = VerInfoCliente.r;
        fiadores = registro.idCredito != null ?
                new Fiador().getFiadores(registro.idCredito) : new ArrayList<Fiador>();
    }

    /**
     * Fills the header from c, sets up the guarantor info list and the attachment box, then
     * branches: val 0 builds the normal form and val 1 the call follow-up form. The attachment
     * limit is confApp.imgGI when it is zero or more. A negative imgGI hides the box and leaves
     * the limit at 1.
     */
    private void confInfo(final View view, int val) {
        Home.getInstance.setSubMenuHome();
        Home.getInstance.createICoState_I(view.findViewById(R.id.infoPrevia), c);

        // id is both the tail of the header text and the substring getColorText colours. For
        // reference "A-1" and code 7 the text reads "A-1, CodCliente 7", with "CodCliente 7"
        // coloured.
        String id = "CodCliente " + c.codigoCliente;
        String idCliente = c.getRef() + ", " + id;

        ((TextView) view.findViewById(R.id.idCliente))
                .setText(General.getColorText(Color.parseColor("#5fba7d"), idCliente, id));
        ((TextView) view.findViewById(R.id.cliente)).setText(General.standardTextName(c.cliente));
        ((TextView) view.findViewById(R.id.telCliente)).setText(c.telefono);
        view.findViewById(R.id.infoCliente).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Home.getInstance.goToFragement(new VerInfoCliente());
            }
        });

        // This guarantor spinner only feeds the info popup. Tapping the row resets it to position
        // 0 and then opens it, so choosing a guarantor runs confFiador with that Fiador.
        if (fiadores.size() > 0) {
            final SpinAdapter f = new Fiador().createSpinner("where idCredito=" + registro.idCredito,
                    R.id.spnInfoFiador, R.layout.default_spinner,
                    R.layout.default_drop_down, "nombre", new Execute.Listener() {
                @Override
                public void onChange(Object data) {
                    confFiador((Fiador) data);
                }
            }).setPrompt("Fiadores").setHint("Fiadores").setColorHint(getResources().getColor(R.color.grey_400));

            view.findViewById(R.id.infoFiador).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    f.spinner.setSelection(0);
                    f.spinner.performClick();
                }
            });
        } else {
            view.findViewById(R.id.infoFiador).setVisibility(View.GONE);
        }

        resultadoTxt = (TextView) view.findViewById(R.id.TReaccion);
        accionTxt = (TextView) view.findViewById(R.id.TAccion);
        files = new AddFiles(getContext(), null, getActivity().findViewById(R.id.ll_File), getResources().getColor(R.color.blanco));
        files.setLimit(confApp.imgGI >= 0 ? confApp.imgGI : 1);
        if (confApp.imgGI < 0) {
            getActivity().findViewById(R.id.ll_File).setVisibility(View.GONE);
        }

        if (val == 0) {
            confGestion(view);
        } else if (val == 1) {
            confGestion2(view);
        }
    }

    /**
     * Shows a guarantor's address and phone. The empty click listener on the popup root consumes
     * taps so they do not reach the views behind it. The title uses the priority colour when c has
     * a priority or prioridadAgencia is 1; otherwise it is red for an overdue client and grey for
     * others.
     */
    private void confFiador(Fiador fiador) {
        ViewManager manager = Home.getInstance.setPopup(R.xml.popup_fiador);
        manager.getView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
        manager.findTextView(R.id.fiador).setText(fiador.nombre);
        manager.find(R.id.aceptar).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Home.getInstance.setPopup(0);
            }
        });

        if (c.prioridad == 0 && c.prioridadAgencia != 1) {
            confPopFiador(manager, c.enMora == 1 ? R.color.rojo : R.color.grey_200,
                    fiador.direccion, fiador.telefono);

        } else {
            confPopFiador(manager, R.color.prioridad, fiador.direccion, fiador.telefono);
        }
    }

    /**
     * tel must be non-null. Only a non-empty phone becomes clickable, and tapping it dials through
     * llamar.
     */
    private void confPopFiador(ViewManager manager, int color, String dir, final String tel) {
        manager.find(R.id.colorTittle).setBackgroundColor(getResources().getColor(color));
        manager.findTextView(R.id.valor1).setText(dir);
        manager.findTextView(R.id.valor3).setText(tel);
        if(!tel.equals("")) {
            manager.find(R.id.valor3).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                   llamar(tel);
                }
            });
        }
    }

    /**
     * Builds the normal form. The channel buttons are wired only for new records, so in edit mode
     * the channel stays as autoComplementarCobro restored it. The reaction and motive spinners
     * start with a "where 1=0" filter, which matches no rows, and disabled. updateReaccion and
     * updateMotivo fill and enable them later.
     */
    private void confGestion(View view) {
        btnLlamada = view.findViewById(R.id.llamado);
        btnVisita = view.findViewById(R.id.visitado);
        btnWhatsApp = view.findViewById(R.id.whatsapp);
        whatsappConf = new Whatsapp();
        printerManager = new BT_PrinterManager(getActivity());

        // WhatsApp is offered only when showWhatsapp is true, that is, for a preventive-collection
        // or overdue client.
        if (showWhatsapp()) {
            view.findViewById(R.id.Pwhatsapp).setVisibility(View.VISIBLE);
        }

        if (!update) {
            btnLlamada.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Order matters: colorBtnActividad resets registro.whatsapp to 0, and only
                    // then is the record marked as a call.
                    updateAccion(true);
                    colorBtnActividad(true, false);
                    registro.isllamada = 1;
                }
            });
            btnWhatsApp.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    configurarGestionWhatsApp();
                }
            });
            btnVisita.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    updateAccion(false);
                    colorBtnActividad(false, true);
                    registro.isllamada = 0;
                }
            });
        }

        // The top activity list uses the codes getWhereActivity allows for c. Every choice runs
        // fAccion, which resets everything below it.
        accion = new Actividades().createSpinner(getWhereActivity(), R.id.spnAcciones,
                R.layout.default_spinner, R.layout.default_drop_down, "actividad",
                new Execute.Listener() {
                    @Override
                    public void onChange(Object data) {
                        fAccion((Actividades) data);
                    }
                }).setPrompt("Actividades")
                .setHint("Acci\u00f3n").setColorHint(getResources().getColor(R.color.grey_400));

        // Second-level list, used only after LLM. It uses the same filter, and fAccion2 receives
        // the chosen activity's own id as NAccion2 so reactions can be filtered by call subject.
        accion2 = new Actividades().createSpinner(getWhereActivity(), R.id.spnAccion2,
                R.layout.default_spinner, R.layout.default_drop_down, "actividad",
                new Execute.Listener() {
                    @Override
                    public void onChange(Object data) {
                        Actividades ac = (Actividades) data;
                        fAccion2(ac, ac.idActividad);
                    }
                }).setPrompt("Llamada de...");

        // Picking a guarantor stores its id, name and phone through setExtraValues. fAccion2 opens
        // this list only for the CFD activity on a new record.
        spfiadores = new Fiador().createSpinner("where idCredito="+registro.idCredito ,
                R.id.spnFiador, R.layout.default_spinner,
                R.layout.default_drop_down, "nombre", new Execute.Listener() {
            @Override
            public void onChange(Object data) {
                setExtraValues(null, null, (Fiador) data);
            }
        }).setPrompt("Fiadores").setHint("Fiadores").setColorHint(getResources().getColor(R.color.grey_400));

        // Like and dislike do nothing until an activity is chosen. They pass 1 or 0 as the
        // contacted flag used to look up details.
        btnLike.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (registro.idActividad != null) {
                    showDetalleOrReaccion(1);
                }
            }
        });

        btnDislike.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (registro.idActividad != null) {
                    showDetalleOrReaccion(0);
                }
            }
        });

        // Created empty, without a filter. updateDetalle fills it for the chosen activity and
        // contact state.
        detalle = new DetalleActividades().createSpinner(R.id.spnDetalle, R.layout.default_spinner, R.layout.default_drop_down,
                "detalle", new Execute.Listener() {
                    @Override
                    public void onChange(Object data) {
                        fDetalle((DetalleActividades) data);
                    }
                }).setPrompt("Detalle").setColorHint(getResources().getColor(R.color.grey_400));

        reaccion = new Reacciones().createSpinner("where 1=0", R.id.spnReacciones, R.layout.default_spinner,
                R.layout.default_drop_down, "reaccion", new Execute.Listener() {
                    @Override
                    public void onChange(Object data) {
                        fReaccion((Reacciones) data);
                    }
                }).setPrompt("Resultado").setHint("Resultado")
                .setColorHint(getResources().getColor(R.color.grey_400));
        spnReaccion = reaccion.spinner;
        spnReaccion.setEnabled(false);

        motivo = new MotivoActividades().createSpinner("where 1=0", R.id.spnMotivos, R.layout.default_spinner,
                R.layout.default_drop_down, "motivo", new Execute.Listener() {
                    @Override
                    public void onChange(Object data) {
                        fMotivo((MotivoActividades) data);
                    }
                }).setPrompt("Motivo").setHint("Motivo")
                .setColorHint(getResources().getColor(R.color.grey_400));
        spnMotivo = motivo.spinner;
        spnMotivo.setEnabled(false);

        // P_ID is set back to 0 so evalThreadToSave starts again from the first step on every
        // press, even after an earlier attempt stopped halfway.
        view.findViewById(R.id.btnGuardar).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                P_ID = 0;
                evalThreadToSave();
            }
        });
    }

    /**
     * Builds the follow-up form for a call that was already placed. The channel is fixed to call:
     * accion lists only LLM and position 1 is selected, since the count checks in this class treat
     * position 0 as the empty entry. Motives load at once for the record's activity, and the
     * observation is prefilled from the record. Saving goes straight to saveGestion2, with no
     * phone prompt, printing or remote payment step.
     */
    private void confGestion2(View view) {
        btnLlamada = view.findViewById(R.id.llamado);
        btnVisita = view.findViewById(R.id.visitado);
        printerManager = new BT_PrinterManager(getActivity());

        colorBtnActividad(true, false);
        btnLlamada.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                updateAccion(true);
            }
        });

        accion = new Actividades().createSpinner("where codigo='LLM'", R.id.spnAcciones,
                R.layout.default_spinner, R.layout.default_drop_down, "actividad",
                new Execute.Listener() {
                    @Override
                    public void onChange(Object data) {
                        fAccion((Actividades) data);
                    }
                });
        accion.spinner.setSelection(1);

        accion2 = new Actividades().createSpinner(getWhereActivity(), R.id.spnAccion2,
                R.layout.default_spinner, R.layout.default_drop_down, "actividad",
                new Execute.Listener() {
                    @Override
                    public void onChange(Object data) {
                        Actividades ac = (Actividades) data;
                        fAccion2(ac, ac.idActividad);
                    }
                }).setPrompt("Llamada de...");

        spfiadores = new Fiador().createSpinner("where idCredito="+registro.idCredito ,
                R.id.spnFiador, R.layout.default_spinner,
                R.layout.default_drop_down, "nombre", new Execute.Listener() {
                    @Override
                    public void onChange(Object data) {
                        setExtraValues(null, null, (Fiador) data);
                    }
                }).setPrompt("Fiadores").setHint("Fiadores").setColorHint(getResources().getColor(R.color.grey_400));

        btnLike.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (registro.idActividad != null) {
                    showDetalleOrReaccion(1);
                }
            }
        });

        btnDislike.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (registro.idActividad != null) {
                    showDetalleOrReaccion(0);
                }
            }
        });

        detalle = new DetalleActividades().createSpinner(R.id.spnDetalle, R.layout.default_spinner, R.layout.default_drop_down,
                "detalle", new Execute.Listener() {
                    @Override
                    public void onChange(Object data) {
                        fDetalle((DetalleActividades) data);
                    }
                }).setPrompt("Detalle").setColorHint(getResources().getColor(R.color.grey_400));

        reaccion = new Reacciones().createSpinner("where 1=0", R.id.spnReacciones, R.layout.default_spinner,
                R.layout.default_drop_down, "reaccion", new Execute.Listener() {
                    @Override
                    public void onChange(Object data) {
                        fReaccion((Reacciones) data);
                    }
                }).setPrompt("Resultado").setHint("Resultado")
                .setColorHint(getResources().getColor(R.color.grey_400));
        spnReaccion = reaccion.spinner;
        spnReaccion.setEnabled(false);

        motivo = new MotivoActividades().createSpinner("where idActividad=" + registro.idActividad,
                R.id.spnMotivos, R.layout.default_spinner,
                R.layout.default_drop_down, "motivo", new Execute.Listener() {
                    @Override
                    public void onChange(Object data) {
                        fMotivo((MotivoActividades) data);
                    }
                }).setPrompt("Motivo").setHint("Motivo")
                .setColorHint(getResources().getColor(R.color.grey_400));
        spnMotivo = motivo.spinner;

        txtObservacion = view.findViewById(R.id.txtObservaciones);
        txtObservacion.setText(registro.observacion);

        view.findViewById(R.id.btnGuardar).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveGestion2();
            }
        });
    }

    /**
     * Colours the contacted and not-contacted icons; passing false for both greys them out, as
     * updateAccion does.
     */
    private void colorBtnResultado(boolean btnLike, boolean btnDislike) {
        this.btnLike.setColorFilter(getResources().getColor(btnLike ? R.color.prioridad : R.color.grey_400));
        this.btnDislike.setColorFilter(getResources().getColor(btnDislike ? R.color.prioridad : R.color.grey_400));
    }

    /**
     * Highlights the chosen channel and always leaves WhatsApp mode. registro.whatsapp becomes 0,
     * and if it was 1 the generated message in the observation is cleared. The WhatsApp icon is
     * highlighted only when both flags are false; configurarGestionWhatsApp calls it that way
     * before setting whatsapp to 1.
     */
    private void colorBtnActividad(boolean btnLlamada, boolean btnVisita) {
        if(registro.whatsapp == 1){
            txtObservacion.setText("");
        }
        registro.whatsapp = 0;
        this.iconVisita.setColorFilter(getResources().getColor(btnVisita ? R.color.prioridad : R.color.grey_400));
        this.iconLlamada.setColorFilter(getResources().getColor(btnLlamada ? R.color.prioridad : R.color.grey_400));
        this.iconWhatsApp.setColorFilter(getResources().getColor((btnLlamada || btnVisita) ? R.color.grey_400 : R.color.prioridad));
    }

    /**
     * Builds the SQL filter of activity codes offered for c. In WhatsApp mode it starts from
     * "where 1 = 0", so only the appended or-clauses match: COB when overdue, CPR when preventive,
     * CFD when overdue with guarantors. With none of these it matches nothing. Otherwise CCS is
     * always offered plus one code per flag set on c; for example enMora 1 and renovacion 1 give
     * CCS, COB and PRV. A campaign client gets CPN alone, replacing everything built before.
     */
    private String getWhereActivity() {
        String w = "";
        if (registro.whatsapp == 1){
            w = "where 1 = 0 ";
            if (c.enMora == 1) {
                w += "or codigo = '" + Historial.types.COB.toString() + "' ";
            }
            if (c.cobroPreventivo == 1) {
                w += "or codigo = '" + Historial.types.CPR.toString() + "' ";
            }
            if (fiadores.size() > 0 && c.enMora == 1) {
                w += "or codigo = '" + Historial.types.CFD.toString() + "' ";
            }
        } else {
            w = "where codigo = '" + Historial.types.CCS.toString() + "' ";
            if (c.enMora == 1) {
                w += "or codigo = '" + Historial.types.COB.toString() + "' ";
            }
            if (c.cobroPreventivo == 1) {
                w += "or codigo = '" + Historial.types.CPR.toString() + "' ";
            }
            if (c.desembolso == 1) {
                w += "or codigo = '" + Historial.types.DSB.toString() + "' ";
            }
            if (c.prospecto == 1) {
                w += "or codigo = '" + Historial.types.SLC.toString() + "' ";
            }
            if (c.solicitud == 1) {
                w += "or codigo = '" + Historial.types.SL2.toString() + "' ";
            }
            if (c.porDesertar == 1) {
                w += "or codigo = '" + Historial.types.FPA.toString() + "' ";
            }
            if (c.seguimiento == 1) {
                w += "or codigo = '" + Historial.types.SEG.toString() + "' ";
            }
            if (c.renovacion == 1) {
                w += "or codigo = '" + Historial.types.PRV.toString() + "' ";
            }
            if (c.desertado == 1) {
                w += "or codigo = '" + Historial.types.PDD.toString() + "' ";
            }
            if (fiadores.size() > 0 && c.enMora == 1) {
                w += "or codigo = '" + Historial.types.CFD.toString() + "' ";
            }
            if (c.campania == 1) {
                w = "where codigo = '" + Historial.types.CPN.toString() + "' ";
            }
        }
        return w;
    }

    private boolean showWhatsapp() {
        return c.cobroPreventivo == 1 || c.enMora == 1;
    }

    /**
     * Phones offered when saving a call. Without a guarantor it returns Home.getTels for c. With
     * one, telFiador is split on commas, dashes and brackets are stripped, and only parts that
     * parse as a positive number are kept. For example, "(22)-334,abc" yields just "22334". A part
     * that fails to parse is logged and skipped.
     */
    private List<TelefonosCliente> getTel() {
        if (registro.idFiador == null) {
            return Home.getInstance.getTels(c, true);
        }
        List<TelefonosCliente> tels = new ArrayList<>();
        String[] tl = telFiador.split(",");
        for (String t : tl) {
            String tt = t.replaceAll("-", "").replaceAll("\\)", "").replaceAll("\\(", "");
            double dtt = 0.0;
            try {
                dtt = Double.parseDouble(tt);
            } catch (Exception e) {
                Home.Log("Error: getTel");
                if (Home.debug) {
                    e.printStackTrace();
                }
            }
            // Both checks are needed: an empty part and an unparsable part both leave dtt at 0.
            if (!tt.equals("") && dtt > 0) {
                tels.add(new TelefonosCliente(0, 0, tt));
            }
        }
        return tels;
    }

    /**
     * Runs only for clients whose idClienteP is 0. Each button records a home (true) or business
     * (false) location for c. With geoPic 0 it takes GPS only and closes the popup at once. With
     * 1, or any other value, it takes a photo through one of two Home methods and closes the popup
     * from the callback.
     */
    private void popupGeo() {
        if (c.idClienteP == 0) {
            final ViewManager manager = Home.getInstance.setPopup(R.xml.popup_geo, R.color.negroTransparent);
            manager.getView().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                }
            });
            final TextView txt = manager.findTextView(R.id.cliente);

            txt.setText(c.cliente);
            final ImageView casa = ((ImageView) manager.find(R.id.btnCasa));
            final ImageView negocio = ((ImageView) manager.find(R.id.btnNegocio));

            casa.setColorFilter(getResources().getColor(c.isCasa() ? R.color.active : R.color.desactive));
            negocio.setColorFilter(getResources().getColor(c.isOficina() ? R.color.active : R.color.desactive));

            manager.find(R.id.btnCasa).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (confApp.geoPic == 0) {
                        Home.getInstance.gpsCarteraAll(c, true);
                        Home.getInstance.setPopup(0);
                    } else if (confApp.geoPic == 1) {
                        Home.getInstance.takeGEOPic_ca1(c, true, new Home.Listener2() {
                            @Override
                            public void onAction() {
                                Home.getInstance.setPopup(0);
                            }
                        });
                    } else {
                        Home.getInstance.takeGEOPic_ca2(c, true, new Home.Listener2() {
                            @Override
                            public void onAction() {
                                Home.getInstance.setPopup(0);
                            }
                        });
                    }
                }
            });
            manager.find(R.id.btnNegocio).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (confApp.geoPic == 0) {
                        Home.getInstance.gpsCarteraAll(c, false);
                        Home.getInstance.setPopup(0);
                    } else if (confApp.geoPic == 1) {
                        Home.getInstance.takeGEOPic_ca1(c, false, new Home.Listener2() {
                            @Override
                            public void onAction() {
                                Home.getInstance.setPopup(0);
                            }
                        });
                    } else {
                        Home.getInstance.takeGEOPic_ca2(c, false, new Home.Listener2() {
                            @Override
                            public void onAction() {
                                Home.getInstance.setPopup(0);
                            }
                        });
                    }
                }
            });
            manager.find(R.id.cancelar).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Home.getInstance.setPopup(0);
                }
            });
        }
    }

    /**
     * Opens the promise form, prefilled with c's amount to be up to date, days in arrears and
     * overdue capital. The amount to be up to date is also the input hint. Closing clears the
     * reaction and drops promesa, so nothing is staged. In edit mode with a stored promise, that
     * promise is loaded so savePromesa updates it. The credit's existing promises are listed
     * underneath.
     */
    private void popupPromesa() {
        final ViewManager vm = Home.getInstance.setPopup(R.xml.popup_promesa_pago, R.color.negroTransparent);
        vm.getView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });

        vm.findTextView(R.id.cliente).setText(c.cliente);
        vm.findTextView(R.id.monto).setText(Home.getInstance.setThousandComma(c.pagoParaEstarAlDia));
        vm.findTextView(R.id.dias).setText(String.valueOf(c.diasCapitalMora));
        vm.findTextView(R.id.capital).setText(Home.getInstance.setThousandComma(c.capitalMora));
        final EditText editText = vm.findEditText(R.id.nMonto);
        editText.setHint(String.valueOf(c.pagoParaEstarAlDia));
        editText.requestFocus();
        final Date_Picker f = ((Date_Picker) vm.findTextView(R.id.nfechapagar));
        f.adapter.requiredUpEqual();
        f.adapter.setStyle(Color.WHITE);
        vm.find(R.id.guardar).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                savePromesa(vm);
            }
        });

        vm.find(R.id.btnClose).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clearReacion();
                promesa = null;
                Home.getInstance.setPopup(0);
            }
        });

        if (update && regEdit.promesa == 1) {
            promesa = new PromesasPagoRegistro().getPromesasPagoR(regEdit.idRegistroActividad);
            editText.setText(String.valueOf(promesa.montoPrometido));
            vm.findTextView(R.id.nfechapagar).setText(promesa.fechaPromesa);
            f.adapter.setCalendar(promesa.fechaPromesa);
        }
        createPromesas();
    }

    /**
     * Validates the fields, then rejects an integer part longer than 8 digits; for example
     * "123456789.50" splits to "123456789" and is refused. Text that does not parse stays 0 and is
     * refused as not positive. Nothing is written here; the values are only staged in promesa and
     * registro.promesa for saveGestion.
     */
    private void savePromesa(ViewManager vm) {
        InteractiveZone vz = new InteractiveZone(getContext());
        if (vz.validate(new Object[]{vm.find(R.id.nMonto),
                vm.find(R.id.nfechapagar)})) {
            String montoS = ((TextView) vm.find(R.id.nMonto)).getText().toString();
            String[] dm = montoS.split("\\.");

            if (dm[0].length() > 8) {
                Home.getInstance.showMessege("Monto ingresado Sobrepasa limite");
                return;
            }

            float montoXcobrar = Float.valueOf(String.valueOf(c.pagoParaEstarAlDia));
            float montoPrometido = 0;
            try {
                montoPrometido = Float.valueOf(montoS);
            } catch (Exception e) {
            }

            if (montoPrometido <= 0) {
                Home.getInstance.showMessege("Monto Prometido debe ser mayor a cero");
                return;
            } else if (confApp.validPromesa == 1 && (Float.compare(montoPrometido, montoXcobrar) > 0)) {
                Home.getInstance.showMessege("Monto ingresado no debe ser mayor que el total a pagar");
                return;
            }

            // In edit mode the loaded promise object and its id are reused, so saveGestion can
            // update the existing row. An id of -1 is replaced by getMax().
            PromesasPagoRegistro p = update && promesa != null ? promesa : new PromesasPagoRegistro();
            promesa = p;
            promesa.idPromesa = update && promesa.idPromesa != -1 ? promesa.idPromesa : promesa.getMax();
            promesa.montoPrometido = montoPrometido;
            promesa.fechaPromesa = ((TextView) vm.find(R.id.nfechapagar)).getText().toString();
            promesa.idRegistroActividad = registro.idRegistroActividad;
            promesa.idCredito = c.idCredito == 0 ? null : c.idCredito;
            registro.promesa = 1;
            Home.getInstance.setPopup(0);
        }
    }

    /**
     * Same pattern as popupPromesa, for a payment the client says was already made: closing drops
     * detallePago, and edit mode reloads the stored amount, receipt number and date.
     */
    private void popupVerificacionPago() {
        final ViewManager vm = Home.getInstance.setPopup(R.xml.popup_verificacion_pago, R.color.negroTransparent);
        vm.getView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
        ((TextView) vm.find(R.id.cliente)).setText(c.cliente);
        final Date_Picker f = (Date_Picker) vm.findTextView(R.id.nfechapago);
        f.adapter.requiredDownEqual();
        vm.find(R.id.guardar).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveVeficicacion(vm);
            }
        });

        vm.find(R.id.btnClose).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clearReacion();
                detallePago = null;
                Home.getInstance.setPopup(0);
            }
        });

        if (update && regEdit.detallePago == 1) {
            detallePago = new DetallePago().getDetallePago_Registro(regEdit.idRegistroActividad);
            ((EditText) vm.findEditText(R.id.nMonto)).setText(String.valueOf(detallePago.montoPorCobrar));
            ((EditText) vm.findEditText(R.id.nComprobante)).setText(detallePago.numeroComprobante);
            ((TextView) vm.findTextView(R.id.nfechapago)).setText(detallePago.fechaPago);
            f.adapter.setCalendar(detallePago.fechaPago);
        }
        createPromesas();
    }

    /**
     * Stages the verified payment after validation. The amount is parsed with Float.valueOf; the
     * id and edit-mode reuse follow the same rules as savePromesa. Nothing is written until
     * saveGestion.
     */
    private void saveVeficicacion(ViewManager vm) {
        InteractiveZone vz = new InteractiveZone(getContext());
        if (vz.validate(new Object[]{vm.find(R.id.nMonto), vm.find(R.id.nComprobante), vm.find(R.id.nfechapago)})) {
            DetallePago p = update && detallePago != null ? detallePago : new DetallePago();
            detallePago = p;
            detallePago.idDetallePago = update && detallePago.idDetallePago != -1 ? detallePago.idDetallePago : detallePago.getMax();
            detallePago.montoPorCobrar = Float.valueOf(((TextView) vm.find(R.id.nMonto)).getText().toString());
            detallePago.numeroComprobante = ((TextView) vm.find(R.id.nComprobante)).getText().toString();
            detallePago.fechaPago = ((TextView) vm.find(R.id.nfechapago)).getText().toString();
            detallePago.idRegistroActividad = registro.idRegistroActividad;
            detallePago.idCredito = c.idCredito == 0 ? null : c.idCredito;
            detallePago.idGestor = Home.getInstance.u.idGestor;
            registro.detallePago = 1;
            Home.getInstance.setPopup(0);
        }
    }

    /**
     * Sets fechaVisita, so both validators demand the rescheduled-visit date. It then clears the
     * field and opens its picker; in edit mode the picker starts on the stored date.
     */
    private void popupVisitaReprogramada() {
        fechaVisita = true;
        Date_Picker f = (Date_Picker) getActivity().findViewById(R.id.fechaVisitaReprogramada);
        f.setText("");
        f.adapter.requiredUpEqual();
        if (update) {
            f.adapter.setCalendar(regEdit.fechaVisitaReprogramada);
        }
        f.performClick();
    }

    /**
     * Prepares the printer script first, then the payment form. The currency list comes from
     * ccob.moneda, a JSON array of ListP parsed with Gson; without a list the currency row is
     * hidden. codMoneda takes the entry's value, or its name when the value is empty. With auto
     * pay codes on, the receipt number is prefilled from Date_Picker.DateTime().getTime().
     */
    private void popupPago() {
        printerManager.startWhitScript();
        ccob = new ConfCobro().getConfCobro();
        final ViewManager manager = Home.getInstance.setPopup(R.xml.popup_pago, R.color.negroTransparent);
        comprobanteText = manager.findEditText(R.id.nComprobante);
        montoText = manager.findEditText(R.id.nMonto);
        monedaSpinner = (Spinner) manager.find(R.id.spn);
        manager.getView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
        ((TextView) manager.find(R.id.cliente)).setText(c.cliente);
        if (ccob.moneda != null && !ccob.moneda.equals("")) {
            Type type = new TypeToken<ArrayList<ListP>>() {
            }.getType();
            List<ListP> monedas = new Gson().fromJson(ccob.moneda, type);
            new ListP().createSpinner(monedas, manager.getView(), R.id.spn, R.layout.default_spinner,
                    R.layout.default_drop_down, "name", new Execute.Listener() {
                        @Override
                        public void onChange(Object data) {
                            ListP e = (ListP) data;
                            codMoneda = e.value != null && !e.value.equals("") ? e.value : e.name;
                        }
                    }).setPrompt("Seleccione una moneda").setHint("Moneda");
        } else {
            manager.find(R.id.PMoneda).setVisibility(View.GONE);
        }

        manager.find(R.id.guardar).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                savePago();
            }
        });

        manager.find(R.id.btnClose).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clearReacion();
                pago = null;
                Home.getInstance.setPopup(0);
            }
        });

        if (confApp.isAutoPaycode()) {
            comprobanteText.setText(String.valueOf(new Date_Picker.DateTime().getTime()));
        }

        // In edit mode the stored payment is loaded, so savePago reuses its id and saveGestion can
        // update it.
        if (update && regEdit.pago == 1) {
            pago = new Pago().getPago_Registro(regEdit.idRegistroActividad);
            montoText.setText(String.valueOf(pago.montoPorCobrar));
            comprobanteText.setText(pago.numeroComprobante);
        }
    }

    /**
     * Stages the payment after validation and the 8-digit limit, sets registro.pago, and passes
     * the entered text and codMoneda to getTicketFromScript. print() is only called later, from
     * bt_printer_review or the retry button in popupImpresora.
     */
    private void savePago() {
        InteractiveZone vz = new InteractiveZone(getContext());
        if (vz.validate(new Object[]{montoText, comprobanteText, monedaSpinner})) {
            String monto = montoText.getText().toString(),
                    comprobante = comprobanteText.getText().toString();

            String[] dm = monto.split("\\.");

            if (dm[0].length() > 8) {
                Home.getInstance.showMessege("Monto ingresado sobrepasa l\u00edmite");
                return;
            }
            Pago p = update && pago != null ? pago : new Pago();
            pago = p;
            pago.idPago = update && pago.idPago != -1 ? pago.idPago : pago.getMax();
            pago.montoPorCobrar = Float.valueOf(monto);
            pago.numeroComprobante = comprobante;
            pago.idRegistroActividad = registro.idRegistroActividad;
            pago.idCredito = c.idCredito == 0 ? null : c.idCredito;
            pago.idGestor = Home.getInstance.u.idGestor;
            registro.pago = 1;
            Home.getInstance.setPopup(0);

            printerManager.getTicketFromScript(c, monto, comprobante, codMoneda, 0);
        }
    }

    /**
     * Deposit form, following the promise pattern. It has no arrears summary and no promise list;
     * closing drops deposito, and edit mode reloads the stored amount and date.
     */
    private void popupDeposito() {
        final ViewManager vm = Home.getInstance.setPopup(R.xml.popup_deposito, R.color.negroTransparent);
        vm.getView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
        vm.findTextView(R.id.cliente).setText(c.cliente);
        final EditText editText = vm.findEditText(R.id.nMonto);
        editText.setHint(String.valueOf(c.pagoParaEstarAlDia));
        editText.requestFocus();
        final Date_Picker f = ((Date_Picker) vm.findTextView(R.id.nfechapagar));
        f.adapter.setStyle(Color.WHITE);
        vm.find(R.id.guardar).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveDeposito(vm);
            }
        });

        vm.find(R.id.btnClose).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clearReacion();
                deposito = null;
                Home.getInstance.setPopup(0);
            }
        });

        if (update && regEdit.deposito == 1) {
            deposito = new DepositosRegistro().getDepositoR(regEdit.idRegistroActividad);
            editText.setText(String.valueOf(deposito.montoDepositoo));
            vm.findTextView(R.id.nfechapagar).setText(deposito.fechaDeposito);
            f.adapter.setCalendar(deposito.fechaDeposito);
        }
    }

    /**
     * Applies the same 8-digit and greater-than-zero rules as savePromesa, with no upper limit,
     * and stages the deposit and registro.deposito for saveGestion.
     */
    private void saveDeposito(ViewManager vm) {
        InteractiveZone vz = new InteractiveZone(getContext());
        if (vz.validate(new Object[]{vm.find(R.id.nMonto), vm.find(R.id.nfechapagar)})) {
            String montoS = ((TextView) vm.find(R.id.nMonto)).getText().toString();
            String[] dm = montoS.split("\\.");

            if (dm[0].length() > 8) {
                Home.getInstance.showMessege("Monto ingresado Sobrepasa limite");
                return;
            }

            float montoDeposito = 0;
            try {
                montoDeposito = Float.valueOf(montoS);
            } catch (Exception e) {
            }

            if (montoDeposito <= 0) {
                Home.getInstance.showMessege("Monto debe ser mayor a cero");
                return;
            }

            DepositosRegistro p = update && deposito != null ? deposito : new DepositosRegistro();
            deposito = p;
            deposito.idDeposito = update && deposito.idDeposito != -1 ? deposito.idDeposito : deposito.getMax();
            deposito.montoDepositoo = montoDeposito;
            deposito.fechaDeposito = ((TextView) vm.find(R.id.nfechapagar)).getText().toString();
            deposito.idRegistroActividad = registro.idRegistroActividad;
            deposito.idCredito = c.idCredito == 0 ? null : c.idCredito;
            registro.deposito = 1;
            Home.getInstance.setPopup(0);
        }
    }

    /**
     * Rebuilds the credit's existing promise rows in the contentPromesa container. Removing all
     * views first keeps reopened popups from showing duplicates.
     */
    private void createPromesas() {
        final ViewManager t = new ViewManager(getContext(), R.id.contentPromesa);
        t.removeAllViews();
        List<PromesasPago> promesasPagos = new PromesasPago().getPromesas(c.idCredito);
        for (int i = 0; i < promesasPagos.size(); i++) {
            View view = t.addView(R.xml.row_promesa);
            ViewManager vm = new ViewManager(getContext(), view);
            PromesasPago promesaPago = promesasPagos.get(i);

            ((TextView) vm.find(R.id.montoP)).setText(Home.getInstance.setThousandComma(promesaPago.montoPrometido));
            ((TextView) vm.find(R.id.fechaP)).setText(promesaPago.fechaPromesa);
        }
    }

    /**
     * Shown when printing fails. "Save" closes it and continues to the next step without a ticket.
     * "Cancel" clears the reaction, which ends the save chain because nothing calls
     * evalThreadToSave. "Retry" prints again with the listener set in bt_printer_review, so a
     * success there resumes the chain.
     */
    private void popupImpresora(String msg) {
        final ViewManager v = Home.getInstance.setPopup(R.layout.popup_impresora, R.color.negroTransparent);
        TextView msgImpresora = (TextView) v.find(R.id.msgImpresora);
        msgImpresora.setText(msg);

        v.find(R.id.btnGuardar).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Home.getInstance.setPopup(0);
                evalThreadToSave();
            }
        });

        v.find(R.id.btnCancelar).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clearReacion();
                Home.getInstance.setPopup(0);
            }
        });

        v.find(R.id.btnReintentar).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Home.getInstance.setPopup(0);
                printerManager.print();
            }
        });
    }

    /**
     * Always overwrites stage and campaign (null clears them) and sets or clears the guarantor. In
     * WhatsApp mode, picking a guarantor goes straight to the contacted details, because the
     * message is sent to that guarantor.
     */
    private void setExtraValues(Integer idEtapa, Integer idCampania, Fiador fiador) {
        registro.etapa = idEtapa;
        registro.idCampania = idCampania;
        if (fiador != null) {
            registro.idFiador = fiador.idFiador;
            telFiador = fiador.telefono;
            nombreFiador = fiador.nombre;
            if (registro.whatsapp == 1) {
                showDetalleOrReaccion(1);
            }
        } else {
            registro.idFiador = null;
        }
    }

    /**
     * Handles a top-level activity choice. It resets the reaction, the motive, the staged linked
     * records and the extras. For LLM the subject comes from accion2: with more than one option
     * its list opens; with exactly one (count 2, including position 0) that one is selected; with
     * none idActividad is cleared, so like and dislike do nothing. Any other activity is its own
     * subject and is passed with id 0.
     */
    private void fAccion(Actividades actividad) {
        registro.idActividad = actividad.idActividad;
        spnReaccion.setEnabled(false);
        spnMotivo.setEnabled(true);
        clearReacion();
        spnMotivo.setSelection(0);
        promesa = null;
        detallePago = null;
        pago = null;
        deposito = null;

        setExtraValues(null, null, null);
        registro.promesa = 0;
        registro.detallePago = 0;
        registro.pago = 0;
        registro.deposito = 0;
        if (Historial.getType(actividad.codigo) == Historial.types.LLM) {
            if (!update) {
                if (accion2.getCount() > 2) {
                    accion2.spinner.performClick();
                } else if (accion2.getCount() > 1) {
                    accion2.spinner.setSelection(1);
                } else {
                    registro.idActividad = null;
                }
            } else {
                // In edit mode the old subject is recovered through the old reaction's activity,
                // because the record itself stores the LLM activity.
                Reacciones reacciones = new Reacciones().getReaccion(regEdit.idReaccion);
                accion2.setSelection("idActividad", reacciones.idActividad);
            }
        } else {
            fAccion2(actividad, 0);
        }
    }

    /**
     * Applies the subject activity. It stores NAccion2, loads its motives and sets the
     * required-field flags, highlighting each required box. A photo is never required in WhatsApp
     * mode. The code then sets extras: SEG and PDD take their stage from c, CPN its campaign, PRV
     * sets tipoP 1, PDD sets tipoP 2, and CFD opens the guarantor list for new records.
     */
    private void fAccion2(Actividades accion2, int idActividad) {
        NAccion2 = idActividad;
        updateMotivo(accion2.idActividad);
        accionTxt.setText(accion2.actividad);
        tipoP = 0;

        motivoObligatorio = accion2.motivoObligatorio == 1;
        fotoObligatorio = accion2.fotoObligatorio == 1 && registro.whatsapp == 0;
        observacionObligatorio = accion2.observacionObligatorio == 1;

        getActivity().findViewById(R.id.frameMotivo).setBackground(getResources().getDrawable(motivoObligatorio ? R.drawable.cuadro_c3 : R.drawable.cuadro_c));
        getActivity().findViewById(R.id.ll_File).setBackground(getResources().getDrawable(fotoObligatorio ? R.drawable.cuadro_c3 : R.drawable.cuadro_c));
        getActivity().findViewById(R.id.llObsIC).setBackground(getResources().getDrawable(observacionObligatorio ? R.drawable.cuadro_c3 : R.drawable.cuadro_c));

        Historial.types type = Historial.getType(accion2.codigo);

        switch (type) {
            case SEG:
                setExtraValues(c.etapaSeguimiento, null, null);
                break;
            case PDD:
                tipoP = 2;
                setExtraValues(c.etapaDesertado, null, null);
                break;
            case CPN:
                setExtraValues(null, c.idCampania, null);
                break;
            case PRV:
                tipoP = 1;
                break;
            case CFD:
                if (!update) {
                    spfiadores.spinner.setSelection(0);
                    spfiadores.spinner.performClick();
                }
                break;
            default:
                // For any other code, WhatsApp mode skips the buttons and goes straight to the
                // contacted details.
                if(registro.whatsapp == 1){
                    showDetalleOrReaccion(1);
                }
                break;
        }

        // In edit mode the old detail, reaction and motive are restored. A missing motive is
        // selected as 0.
        if (update) {
            spnReaccion.setEnabled(true);
            if (regEdit.idDetalle != null) {
                updateReaccion(regEdit.idDetalle, false);
                reaccion.setSelection("idReaccion", regEdit.idReaccion);
            }
            motivo.setSelection("idMotivo", regEdit.idMotivo != null ? regEdit.idMotivo : 0);
        }
    }

    /**
     * Stores the detail and opens the reaction list, filtered by this detail and NAccion2.
     */
    private void fDetalle(DetalleActividades detalle) {
        registro.idDetalle = detalle.idDetalle;
        updateReaccion(registro.idDetalle, true);
    }

    /**
     * Every new reaction discards the staged linked records and prospect state, then acts on idRT:
     * 1 promise, 2 payment verification, 3 rescheduled visit, 4 renewal, 6 payment, 9 deposit, 11
     * WhatsApp text. In WhatsApp mode any other type also builds the text. The detail's contacted
     * flag decides which result icon lights.
     */
    private void fReaccion(Reacciones reacciones) {
        registro.idReaccion = reacciones.idReaccion;
        promesa = null;
        detallePago = null;
        pago = null;
        deposito = null;
        resetValuesReaccion();
        registro.promesa = 0;
        registro.detallePago = 0;
        registro.pago = 0;
        registro.deposito = 0;
        resultadoTxt.setText(reacciones.reaccion);
        DetalleActividades detalle = new DetalleActividades().getDetalleA(reacciones.idDetalle, 1);
        if (detalle.contactado == 1) {
            colorBtnResultado(true, false);
        } else {
            colorBtnResultado(false, true);
        }

        switch (reacciones.idRT) {
            case 1:
                popupPromesa();
                break;
            case 2:
                popupVerificacionPago();
                break;
            case 3:
                popupVisitaReprogramada();
                break;
            // Renewal is refused when the credit already has a prospect; the dialog offers to open
            // it, and the reaction is cleared. Otherwise tipoP goes into registro, and if no
            // survey was answered for the credit, the survey of its ProspectoCredito is attached.
            case 4:
                renovar = true;
                if (!ProspectoDone()) {
                    registro.tipoP = tipoP;
                    if (c.idCredito != -1) {
                        EncuestaRespondida er = new EncuestaRespondida().getEncuestaR_C(c.idCredito);
                        if (er.idEncuestaR == -1) {
                            prospectoCredito = new ProspectoCredito().getProspectoCredito(c.idCredito);
                            registro.idEncuesta = prospectoCredito.idEncuesta;
                        }
                    }
                } else {
                    clearReacion();
                    return;
                }
                break;
            case 6:
                popupPago();
                break;
            case 9:
                popupDeposito();
                break;
            case 11:
                prepararGestionWhatsApp();
                break;
            default:
                if(registro.whatsapp == 1){
                    prepararGestionWhatsApp();
                }
                break;
        }
        // popupVisitaReprogramada clears the date field, so in edit mode the stored date is put
        // back afterwards.
        if (update && regEdit.fechaVisitaReprogramada != null) {
            fechaVisitaReprogramada.setText(regEdit.fechaVisitaReprogramada);
        }
    }

    private void fMotivo(MotivoActividades motivo) {
        registro.idMotivo = motivo.idMotivo;
    }

    /**
     * Rebuilds the activity list for the channel. For calls it lists only LLM and selects position
     * 1, and accion2 goes back to position 0. Otherwise it uses the getWhereActivity list, opened
     * when there are several entries and preselected when there is one. NAccion2 is set to -1
     * until fAccion2 runs, and the reaction and motive are cleared and disabled.
     */
    private void updateAccion(boolean llamada) {
        call = llamada;
        if (llamada) {
            accion = new Actividades().createSpinner("where codigo='LLM'", R.id.spnAcciones,
                    R.layout.default_spinner, R.layout.default_drop_down, "actividad",
                    new Execute.Listener() {
                        @Override
                        public void onChange(Object data) {
                            fAccion((Actividades) data);
                        }
                    });
            accion2.spinner.setSelection(0);
            accion.spinner.setSelection(1);
        } else {
            accion = new Actividades().createSpinner(getWhereActivity(), R.id.spnAcciones,
                    R.layout.default_spinner, R.layout.default_drop_down, "actividad",
                    new Execute.Listener() {
                        @Override
                        public void onChange(Object data) {
                            fAccion((Actividades) data);
                        }
                    });
            if (accion.getCount() > 2) {
                accion.spinner.performClick();
            } else if (accion.getCount() > 1) {
                accion.spinner.setSelection(1);
            }
        }
        NAccion2 = -1;
        accionTxt.setText("");
        clearReacion();
        spnMotivo.setSelection(0);
        spnReaccion.setEnabled(false);
        spnMotivo.setEnabled(false);

        colorBtnResultado(false, false);
    }

    /**
     * Loads the details for an activity and contact state, then resets the spinner to position 0.
     */
    private void updateDetalle(int idActividad, int inContacto) {
        detalle.update(new DetalleActividades().getDetalle_AC(idActividad, inContacto));
        detalle.spinner.setSelection(0);
    }

    /**
     * Loads the reactions for the detail and NAccion2, using the WhatsApp set in that mode. A
     * count of 2 means a single real reaction, which is selected at once. Otherwise position 0 is
     * selected and, when showSpinner is true, the list opens for the user.
     */
    private void updateReaccion(int idDetalle, boolean showSpinner) {
        spnReaccion.setEnabled(true);
        if(registro.whatsapp == 1){
            reaccion.update(new Reacciones().getReaciones_WA_A(idDetalle, NAccion2));
        } else {
            reaccion.update(new Reacciones().getReaciones_DA_A(idDetalle, NAccion2));
        }
        resultadoTxt.setText("");
        if (reaccion.getCount() == 2) {
            spnReaccion.setSelection(1);
        } else {
            spnReaccion.setSelection(0);
            if (showSpinner)
                spnReaccion.performClick();
        }
    }

    /**
     * Enables the motive spinner, loads the activity's motives and resets it to position 0.
     */
    private void updateMotivo(int idActividad) {
        spnMotivo.setEnabled(true);
        motivo.update(new MotivoActividades().getMotivos(idActividad));
        spnMotivo.setSelection(0);
    }

    /**
     * In WhatsApp mode an already chosen reaction is kept, since setExtraValues and fAccion2 may
     * call this again. Otherwise the reaction is cleared and the details are counted: several open
     * the detail list, exactly one is taken directly and goes to reactions, and none shows a
     * message.
     */
    private void showDetalleOrReaccion(int contactado) {
        if(registro.whatsapp == 1 && registro.idReaccion != null){
            return;
        }
        clearReacion();
        List<DetalleActividades> detalles = new DetalleActividades().getDetalle_AC(registro.idActividad, contactado);
        if (detalles.size() > 1) {
            updateDetalle(registro.idActividad, contactado);
            detalle.spinner.performClick();
        } else if (detalles.size() == 1) {
            registro.idDetalle = detalles.get(0).idDetalle;
            updateReaccion(registro.idDetalle, true);
        } else {
            Home.getInstance.showMessege(getString(R.string.noDetalleActividad));
        }
    }

    /**
     * Returns true when the credit already has a prospect and shows a dialog. Its second button
     * opens the prospect: the Prospectos screen when getP_C finds one, else Prospecto2 for the
     * credit's CarteraAll when that lookup returns a row.
     */
    private boolean ProspectoDone() {
        boolean exist = new Prospecto().existP(registro.idCredito);
        if (exist) {
            Home.getInstance.showDialog("Este credito ya tiene un prospecto activo.\n\nNo puede crear m\u00faltiples prospectos.",
                    "ACEPTAR", "Ir a Prospecto", new Home.ListenerDialog() {
                        @Override
                        public void yes() {

                        }

                        @Override
                        public void no() {
                            Prospectos.p = new Prospecto().getP_C(c.idCredito, 1);

                            if (Prospectos.p.idProspecto != -1) {
                                Home.getInstance.goToFragement(new Prospectos());
                            } else {
                                CarteraAll ca = new CarteraAll().getCarteraAll_ProspectoC(c.idCredito);
                                if(ca != null) {
                                    Prospecto2.init(ca.idGrupoAdesco, ca, ca.idOrganizacion);
                                    Home.getInstance.goToFragement(new Prospecto2());
                                }
                            }
                        }
                    });
        }
        return exist;
    }

    /**
     * Clears only the reaction, its spinner position and its label. The detail and motive stay.
     */
    private void clearReacion() {
        registro.idReaccion = null;
        spnReaccion.setSelection(0);
        resultadoTxt.setText("");
    }

    /**
     * Opens the WhatsApp link built from the base address, the dial code for Home's user country,
     * registro.telefono and the URL-encoded observation. saveGestion calls it after the write, so
     * the number is the one chosen in call_review. Any exception is only printed.
     */
    private void enviarMensajeWhatsApp(){
        try {
            Intent sendIntent = new Intent("android.intent.action.VIEW");
            wNumber = getCountryDialCode(Home.getInstance.u.country) + registro.telefono + "?text=";
            wMessage = txtObservacion.getText().toString();
            sendIntent.setData(Uri.parse(wApi + wNumber + Uri.encode(wMessage)));
            startActivity(sendIntent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds the WhatsApp text into the observation field and sets call, so saving asks for the
     * number. With a valid config, the template for the activity code (COB, CFD, anything else
     * CPR) runs in the whatsapp script. The script receives the template, c as JSON, the guarantor
     * name, infoE and the default currency, and its result arrives asynchronously. An empty
     * template falls through to the built-in texts.
     */
    private void prepararGestionWhatsApp(){
        call = true;
        String sms;
        if (whatsappConf.isValid()) {
            String codigo = new Actividades().getActividad(registro.idActividad).codigo;
            if (codigo.equals("COB")) {
                sms = whatsappConf.COB;
            } else if (codigo.equals("CFD")) {
                sms = whatsappConf.CFD;
            } else {
                sms = whatsappConf.CPR;
            }

            if (sms != null && !sms.equals("")) {
                JS = new ScriptManager(getActivity());
                JS.executeOnload(new String[]{"getMessage", sms, new Gson().toJson(c), nombreFiador,
                        whatsappConf.infoE, JS.getDefaultCurrency()}, R.raw.whatsapp, new ScriptManager.Listener() {
                    @Override
                    public void onLoad(String val) {
                        txtObservacion.setText(val);
                    }
                });
                return;
            }
        }
        // Built-in Spanish texts cover COB, CPR and CFD. Any other code leaves the builder empty,
        // which blanks the observation.
        StringBuilder mensaje = new StringBuilder();
        String codigo = new Actividades().getActividad(registro.idActividad).codigo;
        Historial.types type = Historial.getType(codigo);
        switch (type) {
            case COB:
                mensaje.append("Hola *")
                        .append(c.cliente).append(".*")
                        .append("\n\n")
                        .append("Creemos importante recordarte que tu cr\u00e9dito con identificaci\u00f3n \"")
                        .append(c.referencia).append("\", ")
                        .append("presenta un atraso de *").append(c.diasCapitalMora).append(" d\u00edas*, ")
                        .append("y un saldo pendiente de *")
                        .append(Home.getInstance.setThousandComma(c.pagoParaEstarAlDia)).append("*, ")
                        .append("hasta la fecha ").append(new Date_Picker.DateTime().getDateLetra())
                        .append(".")
                        .append("\n\n")
                        .append("Te invitamos a realizar el pago lo antes posible para evitar el incremento de tu deuda.")
                        .append("\n\n")
                        .append("Saludos.");
                break;
            case CPR:
                mensaje.append("Hola *")
                        .append(c.cliente).append(".*")
                        .append("\n\n")
                        .append("Creemos importante recordarte que la cuota de tu cr\u00e9dito con identificaci\u00f3n \"")
                        .append(c.referencia).append("\", ")
                        .append("vence pr\u00f3ximamente.")
                        .append("\n\n")
                        .append("No dejes de realizar tu pago a tiempo para evitar retrasos.");
                break;
            case CFD:
                mensaje.append("Hola *")
                        .append(nombreFiador).append(".*")
                        .append("\n\n")
                        .append("Creemos importante recordarte que el cr\u00e9dito de *")
                        .append(c.cliente).append("* del cual eres co-deudor (Aval)")
                        .append(", ")
                        .append("presenta un atraso de *").append(c.diasCapitalMora).append(" d\u00edas*, ")
                        .append("y un saldo pendiente de ")
                        .append(Home.getInstance.setThousandComma(c.pagoParaEstarAlDia))
                        .append(", ").append("hasta la fecha ").append(new Date_Picker.DateTime().getDateLetra())
                        .append(".")
                        .append("\n\n")
                        .append("Solicitamos tu apoyo de ser posible");
                break;
        }
        txtObservacion.setText(mensaje);
    }

    /**
     * Order matters. colorBtnActividad resets whatsapp to 0, so the flag is set to 1 only after
     * it. updateAccion(false) then reads that flag through getWhereActivity and offers only
     * WhatsApp-eligible activities.
     */
    private void configurarGestionWhatsApp(){
        whatsappConf = new Whatsapp().getConf();
        colorBtnActividad(false, false);
        registro.whatsapp = 1;
        updateAccion(false);
    }

    /**
     * Each DialingCountryCode entry is "dial,country". The country part must match the
     * upper-cased, trimmed code exactly; for example "1,AA" with "aa" returns "1". Returns null
     * when no entry matches.
     */
    private String getCountryDialCode(String countryCode) {
        String countryDialCode = null;
        String[] arrCountryCode = this.getResources().getStringArray(R.array.DialingCountryCode);
        for (int i = 0; i < arrCountryCode.length; i++) {
            String[] array = arrCountryCode[i].split(",");
            if (array[1].trim().equals(countryCode.toUpperCase().trim())) {
                countryDialCode = array[0];
                break;
            }
        }
        return countryDialCode;
    }

    /**
     * Clears the prospect-related state a previous renewal reaction may have set, so switching
     * reactions does not carry it into the save.
     */
    private void resetValuesReaccion() {
        prospectoCredito = null;
        registro.tipoP = 0;
        registro.idEncuesta = null;
        fechaVisita = false;
        renovar = false;
    }

    /**
     * Copies c's priority and its days only when c has one; otherwise registro keeps whatever
     * values it already had.
     */
    private void savePrioridad() {
        if (c.prioridad != 0) {
            registro.idPrioridad = c.prioridad;
            registro.diasPrioridad = c.diasPrioridad;
        }
    }

    /**
     * Picks the days figure stored with the record by activity code; for example COB stores
     * c.diasCapitalMora. Codes without a case, such as CCS, CPR or CFD, give -1.
     */
    private int saveDiasGestion(int idActividad){
        Actividades activities = new Actividades().getActividad(idActividad);
        Historial.types type = Historial.getType(activities.codigo);
        switch (type) {

            case COB:
                return c.diasCapitalMora;
            case CPN:
                return c.diasCampania;
            case SL2:
                return c.diasSolicitud;
            case SEG:
                return c.diasUltimoSeguimiento;
            case FPA:
                return c.diasPorDesertar;
            case PRV:
                return c.diasRenovacion;
            case DSB:
                return c.diasDesembolso;
            case PDD:
                return c.diasDesertado;
        }
        return -1;
    }

    /**
     * Step machine for the normal save. Each call advances P_ID and asks Historial.getProcessType
     * which step that number is. CHECK validates, CALL picks the phone, BT_PRINTER prints,
     * BT_PRINTER2 prints a second time only when double printing is on, and anything else starts
     * the save. Every step calls back here to continue, so the order is defined by getProcessType.
     */
    private void evalThreadToSave() {
        P_ID++;
        switch (new Historial().getProcessType(P_ID)) {
            case CHECK:
                checkSaveGestion();
                break;
            case CALL:
                call_review();
                break;
            case BT_PRINTER:
                bt_printer_review();
                break;
            case BT_PRINTER2:
                if (printerManager.isDoublePrint()) {
                    bt_printer_review();
                } else {
                    evalThreadToSave();
                }
                break;
            default:
                startSaveGestion();
                break;
        }
    }

    /**
     * Returns at once while a save is running. The activity and reaction are always required, and
     * the motive, attachments and observation are required according to the fAccion2 flags. A
     * rescheduled-visit reaction also needs a date before the chain continues.
     */
    private void checkSaveGestion() {
        if (saving) {
            return;
        }
        InteractiveZone zone = new InteractiveZone(getContext());
        ArrayList list = new ArrayList();
        list.add(accion.spinner);
        list.add(spnReaccion);
        if (motivoObligatorio) {
            list.add(spnMotivo);
        }
        if (fotoObligatorio) {
            list.add(files);
        }
        if (observacionObligatorio) {
            list.add(txtObservacion);
        }
        if (zone.validate(list.toArray())) {
            if (fechaVisita && fechaVisitaReprogramada.getText().toString().equals("")) {
                Home.getInstance.showMessege("Fecha de visita reprogramada no valida");
                return;
            }
            evalThreadToSave();
        }
    }

    /**
     * For calls, asks which number was used by building a phone spinner from getTel and opening
     * it. Any real entry stores its number and continues. The entry with idTelefono -2 opens a
     * popup to type a number whose length must lie between minTel and maxTel. That number is
     * inserted as a client phone only when neither the phone table nor the cartera has it for this
     * client, and the save continues either way.
     */
    private void call_review() {
        if (call) {
            spA = new TelefonosCliente().createSpinner(getTel(), R.id.spnTelefonos,
                    R.layout.default_spinner, R.layout.default_drop_down, "telefono", new Execute.Listener() {
                        @Override
                        public void onChange(Object data) {
                            final TelefonosCliente telefonoCliente = (TelefonosCliente) data;
                            if (telefonoCliente.idTelefono != -2) {
                                registro.telefono = telefonoCliente.telefono;
                                evalThreadToSave();
                            } else {
                                final ViewManager t = Home.getInstance.setPopup(R.xml.popup_add_tel);
                                final EditText tel = (EditText) t.find(R.id.addTel);
                                tel.setText(registro.telefono);
                                tel.setFilters(new InputFilter[]{new InputFilter.LengthFilter(confApp.maxTel)});
                                t.getView().setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        Home.getInstance.setPopup(0);
                                    }
                                });
                                t.find(R.id.aceptar).setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        String telefono = tel.getText().toString();
                                        if (telefono.length() >= confApp.minTel && telefono.length() <= confApp.maxTel) {
                                            if (new TelefonosCliente().count(telefono, c.idCliente, c.idClienteP) == 0
                                                    && new CarteraAll().countByTelefono(telefono, c.idCliente, c.idClienteP) == 0) {
                                                new TelefonosCliente(new TelefonosCliente().getMax(),
                                                        c.idCliente, c.idClienteP, telefono).insert();
                                            }
                                            registro.telefono = telefono;
                                            Home.getInstance.setPopup(0);
                                            evalThreadToSave();
                                        } else {
                                            Home.getInstance.showMessege("Tel\u00e9fono Incorrecto");
                                        }
                                    }
                                });
                            }
                        }
                    });
            spA.setPrompt("Tel\u00e9fono?").setHint("Tel\u00e9fono?").setColorHint(getResources().getColor(R.color.fondo));
            spA.spinner.performClick();
        } else {
            evalThreadToSave();
        }
    }

    /**
     * With a valid printer it prints, and the result decides the flow: success shows the message
     * and continues, and an error opens popupImpresora. Error 500 is shown with a fixed not-ready
     * text instead of its message. Without a valid printer the step is skipped.
     */
    public void bt_printer_review() {
        if (printerManager.isValid()) {
            printerManager.event = new BT_PrinterManager.ErrorListener() {
                @Override
                public void onError(int error, String e, String m) {
                    String err = error == 500 ? "Ticket no est\u00e1 listo" : e;
                    popupImpresora(err);
                }

                @Override
                public void onSuccess(String message) {
                    Home.getInstance.showMessege(message);
                    evalThreadToSave();
                }
            };
            printerManager.print();
        } else {
            evalThreadToSave();
        }
    }

    /**
     * Starts the busy animation when Home.PDisAvalible() allows it, then runs callPagoCuota after
     * a 100 ms InteractiveZone timeout.
     */
    private void startSaveGestion() {
        if (Home.PDisAvalible()) {
            Home.getInstance.startAnimating();
        }
        InteractiveZone.setTimeout(100, new InteractiveZone.OnCustomEventListener() {
            @Override
            public void onEvent(LinearLayout linearLayout) {
                callPagoCuota();
            }
        });
    }

    /**
     * When a payment is staged and a cobro configuration exists (idCobro not -1), it first sends
     * the amount, receipt, reference and optional currency to the remote pagoCuota action. saving
     * stays true while waiting. Without a payment or a configuration it goes straight to
     * saveGestion_checkRenovacion.
     */
    private void callPagoCuota() {
        ConfCobro conf = new ConfCobro().getConfCobro();
        if (pago != null && conf.idCobro != -1) {
            saving = true;
            JsonObject data = new JsonObject();
            data.addProperty("importe", (double) pago.montoPorCobrar);
            data.addProperty("numRecibo", pago.numeroComprobante);
            data.addProperty("referencia", c.referencia);
            if (codMoneda != null) {
                data.addProperty("moneda", codMoneda);
            }

            // When checkVPN is false, nothing is sent and the save stops, with the animation
            // halted and saving released.
            if (Home.getInstance.checkVPN(getContext())) {
                data.addProperty("action", conf.pagoCuota);
                new Data(getContext()).pagoCuota(data, new DB.Listener() {
                    @Override
                    public void onLoad(Object result) {
                        Home.messageSync(result, getContext());
                    }

                    @Override
                    public void onFinished(Object result) {
                        saving = false;
                        final ResponseD r = (ResponseD) result;
                        // On success the server message is appended to the observation and the
                        // save continues. An expired session triggers checkSession, which retries
                        // this method. An HTML answer is displayed and ends the save. Any other
                        // error asks whether to save anyway, and "yes" appends the message and
                        // continues.
                        if (r.error == Data.TypeError.SinError.getValue()) {
                            txtObservacion.setText(getString(R.string.concat3, txtObservacion.getText().toString(), r.message));
                            Home.getInstance.showMessege(r.message);
                            saveGestion_checkRenovacion();
                        } else if (r.error == Data.TypeError.SinSession.getValue()) {
                            Home.getInstance.checkSession(true, new Home.Listener2() {
                                @Override
                                public void onAction() {
                                    callPagoCuota();
                                }
                            });
                        } else if (r.error == Data.TypeError.Html.getValue()) {
                            Home.getInstance.stopAnimating();
                            Home.getInstance.showHTML(r.message);
                        } else {
                            Home.getInstance.stopAnimating();
                            Home.getInstance.showDialog(r.message + "\n\nDesea guardar esta gesti\u00f3n de todos modos?",
                                    "SI", "NO", new Home.ListenerDialog() {
                                        @Override
                                        public void yes() {
                                            Home.getInstance.startAnimating();
                                            saving = true;
                                            txtObservacion.setText(getString(R.string.concat3,
                                                    txtObservacion.getText().toString(), r.message));
                                            saveGestion_checkRenovacion();
                                        }

                                        @Override
                                        public void no() {
                                        }
                                    });
                        }
                    }

                    @Override
                    public void onProgress(int p) {
                    }
                });
            } else {
                saving = false;
                Home.getInstance.stopAnimating();
            }
            return;
        }

        saveGestion_checkRenovacion();
    }

    /**
     * A prospect kind (tipoP nonzero) with no existing prospect in prospectoCredito needs a survey
     * type first. The animation stops while the user picks one of the PCL surveys; the choice sets
     * idEncuesta and runs saveGestion. Every other case saves directly.
     */
    private void saveGestion_checkRenovacion() {
        if ((registro.tipoP != null && registro.tipoP != 0)
                && !(prospectoCredito != null && prospectoCredito.idProspecto > 0)) {
            saving = false;
            Home.getInstance.stopAnimating();
            new Report().createSpinner(new EncuestaS().getEncuestas("PCL"), R.id.spnReporte,
                    R.layout.default_spinner, R.layout.default_drop_down, "nombre",
                    new Execute.Listener() {
                        @Override
                        public void onChange(Object data) {
                            Home.getInstance.startAnimating();
                            EncuestaS e = (EncuestaS) data;
                            registro.idEncuesta = e.idEncuesta;
                            saveGestion();
                        }
                    }).setPrompt("Seleccione tipo de prospecto").spinner.performClick();
        } else {
            saveGestion();
        }
    }

    /**
     * Writes the record and its linked row in registro.async. onStart fills the observation, time,
     * GPS, visit date, days and priority, then inserts or updates the record. onLoad reports the
     * result, and for new records it syncs and may offer prospect editing.
     */
    private void saveGestion() {
        registro.async(new DB.AT.Listener() {
            @Override
            public void onProgress() {

            }

            @Override
            public void onStart() {
                registro.observacion = Home.replaceCaracters(txtObservacion.getText().toString());
                registro.fechaGestion = new Date_Picker.DateTime().getDateTime();
                Home.getInstance.gpsRegistro(registro);
                registro.fechaVisitaReprogramada = fechaVisitaReprogramada.getText().toString();
                registro.diasGestion = saveDiasGestion(registro.idActividad);
                savePrioridad();
                success = update ? registro.update() : registro.insert();
                // Only the first staged object is handled. When editing a record whose old linked
                // type differs, the old row is deleted and the new one inserted; in those branches
                // success keeps the record's result. With the same type the row is updated, and in
                // new records it is inserted.
                if (success && promesa != null) {
                    if (update && regEdit.detallePago == 1) {
                        new DetallePago().getDetallePago_Registro(regEdit.idRegistroActividad).delete();
                        promesa.insert();
                    }else if (update && regEdit.pago == 1) {
                        new Pago().getPago_Registro(regEdit.idRegistroActividad).delete();
                        promesa.insert();
                    } else if (update && regEdit.deposito == 1) {
                        new DepositosRegistro().getDepositoR(regEdit.idRegistroActividad).delete();
                        promesa.insert();
                    } else {
                        success = update && regEdit.promesa == 1 ? promesa.update() : promesa.insert();
                    }
                } else if (success && detallePago != null) {
                    if (update && regEdit.promesa == 1) {
                        new PromesasPagoRegistro().getPromesasPagoR(regEdit.idRegistroActividad).delete();
                        detallePago.insert();
                    }else if (update && regEdit.pago == 1) {
                        new Pago().getPago_Registro(regEdit.idRegistroActividad).delete();
                        detallePago.insert();
                    } else if (update && regEdit.deposito == 1) {
                        new DepositosRegistro().getDepositoR(regEdit.idRegistroActividad).delete();
                        detallePago.insert();
                    } else {
                        success = update && regEdit.detallePago == 1 ? detallePago.update() : detallePago.insert();
                    }
                } else if (success && pago != null) {
                    if (update && regEdit.promesa == 1) {
                        new PromesasPagoRegistro().getPromesasPagoR(regEdit.idRegistroActividad).delete();
                        pago.insert();
                    }else if (update && regEdit.detallePago == 1) {
                        new DetallePago().getDetallePago_Registro(regEdit.idRegistroActividad).delete();
                        pago.insert();
                    } else if (update && regEdit.deposito == 1) {
                        new DepositosRegistro().getDepositoR(regEdit.idRegistroActividad).delete();
                        pago.insert();
                    } else {
                        success = update && regEdit.pago == 1 ? pago.update() : pago.insert();
                    }
                } else if (success && deposito != null) {
                    if (update && regEdit.detallePago == 1) {
                        new DetallePago().getDetallePago_Registro(regEdit.idRegistroActividad).delete();
                        deposito.insert();
                    }else if (update && regEdit.pago == 1) {
                        new Pago().getPago_Registro(regEdit.idRegistroActividad).delete();
                        deposito.insert();
                    } else if (update && regEdit.promesa == 1) {
                        new PromesasPagoRegistro().getPromesasPagoR(regEdit.idRegistroActividad).delete();
                        deposito.insert();
                    } else {
                        success = update && regEdit.deposito == 1 ? deposito.update() : deposito.insert();
                    }
                } else if (update && regEdit.promesa == 1) {
                    new PromesasPagoRegistro().getPromesasPagoR(regEdit.idRegistroActividad).delete();
                } else if (update && regEdit.detallePago == 1) {
                    new DetallePago().getDetallePago_Registro(regEdit.idRegistroActividad).delete();
                } else if (update && regEdit.pago == 1) {
                    new Pago().getPago_Registro(regEdit.idRegistroActividad).delete();
                } else if (update && regEdit.deposito == 1) {
                    new DepositosRegistro().getDepositoR(regEdit.idRegistroActividad).delete();
                }

                // Attachments are filed under the call subject NAccion2 for calls and under
                // idActividad otherwise.
                if (success) {
                    Home.getInstance.saveFiles(registro, files, registro.isllamada == 1 ? NAccion2 : registro.idActividad);
                }

                // Only new records increase the managed counter. Records with a credit then let
                // Home create or delete the prospect, according to whether tipoP is set.
                if (success) {
                    if (!update)
                        gestionado();
                    if (registro.idCredito != null) {
                        Home.getInstance.deleteOrCreateProspecto(registro.idRegistroActividad, registro.idCredito, c.cliente,
                                registro.tipoP != null && registro.tipoP != 0, prospectoCredito, registro.idEncuesta);
                    }
                }
            }

            @Override
            public void onLoad() {
                // The WhatsApp link opens after the write whether or not it succeeded, since this
                // check comes before the success check.
                saving = false;
                if(registro.whatsapp == 1){
                    enviarMensajeWhatsApp();
                }
                if (success) {
                    Home.getInstance.showMessege(update ? "Actualizado correctamente" : "Registro Exitoso");
                    General.hideKeyboard(getActivity());
                    if (update) {
                        Home.getInstance.stopAnimating();
                        Home.getInstance.goToFragement(new Historial());
                    } else {
                        // New records run a partial sync. On sync, a renewal looks up the credit's
                        // prospect for the Prospectos screen. Without sync, Prospecto2 is opened
                        // with local data built from the record and its answered survey. Both go
                        // through GoTo, which may skip straight to goDynamic.
                        Home.getInstance.sincronizarParcial(new Home.Listener3() {
                            @Override
                            public void sync() {
                                if (renovar) {
                                    prospecto = new Prospecto().getP_C(registro.idCredito, 1);
                                } else {
                                    prospecto = null;
                                }
                                GoTo(new Home.Listener2() {
                                    @Override
                                    public void onAction() {
                                        Prospectos.p = prospecto;
                                        Home.getInstance.goToFragement(new Prospectos());
                                    }
                                });
                            }

                            @Override
                            public void noSync() {
                                GoTo(new Home.Listener2() {
                                    @Override
                                    public void onAction() {
                                        Prospecto2.init(registro.idRegistroActividad,
                                                new CarteraAll().makeCartereAll_RegistroA(registro, new EncuestaRespondida().getEncuestaR_R(registro.idRegistroActividad)),
                                                registro.idEncuesta);
                                        Home.getInstance.goToFragement(new Prospecto2());
                                    }
                                });
                            }
                        }, true, false);
                    }
                } else {
                    Home.getInstance.showMessege(update ? "Imposible actualizar" : "Imposible guardar");
                    Home.getInstance.stopAnimating();
                }
            }
        });
    }

    /**
     * Follow-up save. Validation matches checkSaveGestion, and the saving guard comes after
     * validation. In onStart the record is forced to a call, any staged linked object is inserted
     * before registro.update(), and on success attachments are saved and the managed counter
     * rises. VerInfoCliente.r is cleared whatever the result. On success Home is unlocked and,
     * after a partial sync, goes to goDynamic.
     */
    private void saveGestion2() {
        InteractiveZone zone = new InteractiveZone(getContext());
        ArrayList list = new ArrayList();
        list.add(accion.spinner);
        list.add(spnReaccion);
        if (motivoObligatorio) {
            list.add(spnMotivo);
        }
        if (fotoObligatorio) {
            list.add(files);
        }
        if (observacionObligatorio) {
            list.add(txtObservacion);
        }
        if (zone.validate(list.toArray())) {
            if (fechaVisita && fechaVisitaReprogramada.getText().toString().equals("")) {
                Home.getInstance.showMessege("Fecha de visita reprogramada no valida");
                return;
            }
            if (saving) {
                return;
            }
            saving = true;
            if (Home.PDisAvalible()) {
                Home.getInstance.startAnimating();
            }
            InteractiveZone.setTimeout(100, new InteractiveZone.OnCustomEventListener() {
                @Override
                public void onEvent(LinearLayout linearLayout) {
                    registro.async(new DB.AT.Listener() {

                        @Override
                        public void onProgress() {

                        }

                        @Override
                        public void onStart() {
                            registro.isllamada = 1;
                            registro.observacion = Home.replaceCaracters(txtObservacion.getText().toString());
                            registro.fechaGestion = new Date_Picker.DateTime().getDateTime();
                            Home.getInstance.gpsRegistro(registro);
                            registro.fechaVisitaReprogramada = fechaVisitaReprogramada.getText().toString();
                            registro.diasGestion = saveDiasGestion(registro.idActividad);
                            savePrioridad();
                            if (promesa != null) {
                                promesa.insert();
                            }
                            if (detallePago != null) {
                                detallePago.insert();
                            }
                            if (pago != null) {
                                pago.insert();
                            }
                            if (deposito != null) {
                                deposito.insert();
                            }
                            success = registro.update();

                            if (success) {
                                Home.getInstance.saveFiles(registro, files, registro.isllamada == 1 ? NAccion2 : registro.idActividad);
                            }

                            if (success) {
                                gestionado();
                            }
                            VerInfoCliente.r = null;
                        }

                        @Override
                        public void onLoad() {
                            saving = false;
                            if (success) {
                                Home.getInstance.setLock(false, "");
                                Home.getInstance.showMessege("Actualizado correctamente");
                                General.hideKeyboard(getActivity());
                                Home.getInstance.sincronizarParcial(new Home.Listener3() {
                                    @Override
                                    public void sync() {
                                        Home.getInstance.stopAnimating();
                                        Home.getInstance.goDynamic();
                                    }

                                    @Override
                                    public void noSync() {
                                        Home.getInstance.stopAnimating();
                                        Home.getInstance.goDynamic();
                                    }
                                }, true, false);
                            } else {
                                Home.getInstance.showMessege("Imposible actualizar");
                                Home.getInstance.stopAnimating();
                            }
                        }
                    });
                }
            });
        }
    }

    /**
     * Stops the animation and goes to goDynamic unless there is prospect data to edit: either a
     * prospect kind with an answered survey, which is looked up only when renovar is set, or a
     * prospect found after sync. In that case a popup asks whether to modify the credit data;
     * "yes" runs listener2 and "no" goes to goDynamic.
     */
    private void GoTo(Home.Listener2 listener2) {
        Home.getInstance.stopAnimating();
        EncuestaRespondida encuestaRespondida = renovar ? new EncuestaRespondida().getEncuestaR_R(registro.idRegistroActividad) : null;
        if (!(registro.tipoP != null && registro.tipoP != 0 && encuestaRespondida != null && encuestaRespondida.idEncuestaR != -1) &&
                !(prospecto != null && prospecto.idProspecto > 0)) {
            Home.getInstance.goDynamic();
            return;
        }
        Home.getInstance.showPopup("Desea Modificar la informaci\u00f3n del credito para crear el prospecto?", v -> {
            Home.getInstance.setPopup(0);
            listener2.onAction();
        }, v -> {
            Home.getInstance.setPopup(0);
            Home.getInstance.goDynamic();
        });
    }

    /**
     * Marks the row c came from as managed. Origin 0 increments the portfolio counter and origin 1
     * the campaign counter, while origin 3 sets the request flag to 1. Any other origin changes
     * nothing.
     */
    private void gestionado() {
        int i = c.getClassOrigin();
        if (i == 0) {
            CarteraClientes cc = new CarteraClientes().getCC(c.idCredito, 1);
            cc.gestionado = cc.gestionado + 1;
            cc.update();
        } else if (i == 1) {
            ClientesCampania cc = new ClientesCampania().getC(c.idClienteCampania, 1);
            cc.gestionado = cc.gestionado + 1;
            cc.update();
        } else if (i == 3) {
            Solicitudes ss = new Solicitudes().getS(c.idSolicitud, 0);
            ss.gestionado = 1;
            ss.update();
        }
    }

    /**
     * isValid is computed here, before onViewCreated reads it. Without a Home instance the title
     * and menu are left alone and the view stays unconfigured.
     */
    @Override
    public void onAttach(Context context) {
        isValid = Home.getInstance != null;
        if (isValid) {
            Home.getInstance.setIcoMenu(R.drawable.x, "Atras");
            Home.getInstance.setTittle(R.layout.title_gestion);
            Home.getInstance.setScreenName("Gestion");
        }
        super.onAttach(context);
    }

    /**
     * Clearing regEdit ends edit mode for the next visit, and a fresh instance is queued in
     * Home.fragmentList. The staged record objects are dropped; the static c is left as it is.
     */
    @Override
    public void onDetach() {
        regEdit = null;
        Home.fragmentList.add(new Gestion());

        promesa = null;
        detallePago = null;
        pago = null;
        registro = null;
        deposito = null;
        super.onDetach();
    }

}

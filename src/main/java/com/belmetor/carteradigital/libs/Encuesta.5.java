package com.belmetor.carteradigital.libs;

import android.app.Activity;
import android.content.Context;

import androidx.fragment.app.Fragment;

import com.belmetor.carteradigital.Home;
import com.belmetor.carteradigital.R;
import com.belmetor.carteradigital.libs.confDB.Execute;
import com.belmetor.carteradigital.libs.dataDB.cast.Borrador;
import com.belmetor.carteradigital.libs.dataDB.cast.PreguntaRBorrador;
import com.belmetor.carteradigital.libs.dataDB.model.Actividades;
import com.belmetor.carteradigital.libs.dataDB.model.EncabezadoEncuesta;
import com.belmetor.carteradigital.libs.dataDB.model.FileTemp;
import com.belmetor.carteradigital.libs.dataDB.model.FormularioG;
import com.belmetor.carteradigital.libs.dataDB.model.MotivoActividades;
import com.belmetor.carteradigital.libs.dataDB.model.PreguntaObservada;
import com.belmetor.carteradigital.libs.dataDB.model.Prospecto;
import com.belmetor.carteradigital.libs.dataDB.processModel.Fill;
import com.belmetor.carteradigital.libs.dataDB.sync.EncuestaRespondida;
import com.belmetor.carteradigital.libs.dataDB.sync.FileActividad;
import com.belmetor.carteradigital.libs.dataDB.sync.FormularioRespondido;
import com.belmetor.carteradigital.libs.dataDB.sync.PreguntasRespondidas;
import com.belmetor.carteradigital.libs.dataDB.sync.RegistroActividades;
import com.belmetor.carteradigital.libs.tool.General;
import com.belmetor.carteradigital.libs.widget.Date_Picker;
import com.belmetor.carteradigital.libs.wireless.BT_PrinterManager;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * Builds and saves the answers held in lp, either as a draft, as a new or edited activity record,
 * or as observed questions, and then reports through onFinish.
 */
public class Encuesta {

    private Context context;
    private Integer idProspecto, idCredito;
    private int diasGestion, idEncuesta;
    private List<info> lp = new ArrayList<>();
    private Fragment fragment;
    private RegistroActividades r;
    private String encuestado, msgf;
    private boolean showOnFinish, sw, updateBorrador;
    private JSONObject d2;
    private Borrador b;
    private List<Borrador> borradores;
    private Integer idActividad, idMotivoRefuse, idFormulario, idRegistroActividad;
    private FormularioG f;
    private BT_PrinterManager printerManager;
    /**
     * Static, so its value is shared by every Encuesta instance and lasts beyond any one survey.
     */
    private static boolean tryRefuse;
    private Home.Listener2 eventRefuse;
    public boolean wasDraft;
    private JsonObject d1;
    private boolean refuseService;

    private FormularioRespondido fr;
    private EncuestaRespondida er;


    private List<Fill> d3;

    /**
     * Only the value 1 makes saveBorrador fill the survey header values into the draft title.
     */
    private int _new;

    /**
     * onSaved gets (null, null) after a draft, (record, null) after an edit or an observed save,
     * and (r, er) after save().
     */
    public interface onFinish {
        void onSaved(RegistroActividades registroActividades, EncuestaRespondida encuestaRespondida);
    }

    private onFinish event2;


    /**
     * Edits an answered survey: updates answers that already have a row, inserts the ones that
     * don't, and deletes the rows of questions that are now disabled.
     */
    private void saveEditar() {
        Home.getInstance.startAnimating();
        new RegistroActividades().async(new DB.AT.Listener() {
            @Override
            public void onStart() {
                // Must run before the loop, because the insert branch reads fr.idFormularioR and
                // er.idEncuestaR.
                create_ER_FR();
                for (info _info : lp) {
                    if (_info.isEnabled()) {
                        if (_info.preguntaEditar.idPreguntaR != -1) {
                            _info.preguntaEditar.observacion = _info.getObservacion(false);
                            _info.preguntaEditar.api = _info.api;
                            _info.preguntaEditar.idRespuesta = _info.getIdR();
                            _info.preguntaEditar.idRespuestaT = _info.getIdRT();
                            _info.preguntaEditar.idRM = _info.getIdRM();
                            _info.preguntaEditar.d1 = _info.getJson();
                            _info.preguntaEditar.readOnly = _info.readOnly ? 1 : 0;
                            _info.preguntaEditar.incorrect = _info.incorrect ? 1 : 0;
                            _info.preguntaEditar.update();
                            // Runs when isBtnFileEmpty() is true; the stored files of this answer
                            // are deleted first, so the rows afterwards are exactly the ones in
                            // btn.files.
                            if (_info.isBtnFileEmpty()) {
                                StringBuilder files = new StringBuilder();
                                for (FileActividad f : new FileActividad().getFilesPregunta(_info.preguntaEditar.idPreguntaR))
                                    f.delete();

                                for (FileActividad f : _info.btn.files) {
                                    f.idImagen = f.getMax();
                                    f.b64 = new FileTemp().getFileTemp(f.idF).b64;
                                    f.idRegistroActividad = idRegistroActividad;
                                    f.idPreguntaR = _info.preguntaEditar.idPreguntaR;
                                    f.idPregunta = _info.preguntaEditar.idPregunta;
                                    f.idFormulario = _info.preguntaEditar.idFormulario;
                                    f.fecha = new Date_Picker.DateTime().getDateTime();
                                    f.insert();

                                    // Each file is recorded as idImagen_nombre, and the list then
                                    // replaces the answer's observacion, which needs the second
                                    // update().
                                    files.append(_info.preguntaEditar.observacion.equals("") ? "" : ",");
                                    files.append(f.idImagen).append("_").append(f.nombre);
                                }
                                _info.preguntaEditar.observacion = files.toString();
                                _info.preguntaEditar.update();
                            }
                        } else {
                            PreguntasRespondidas preguntasRespondidas = new PreguntasRespondidas();
                            // The id is taken before insert() because the file rows below point to
                            // it through idPreguntaR.
                            preguntasRespondidas.idPreguntaR = preguntasRespondidas.getMax();
                            preguntasRespondidas.idPregunta = _info.idP;
                            preguntasRespondidas.idFormularioR = fr.idFormularioR;
                            preguntasRespondidas.idEncuestaR = er.idEncuestaR;
                            preguntasRespondidas.idFormulario = idFormulario;
                            preguntasRespondidas.observacion = _info.getObservacion(false);
                            preguntasRespondidas.idRespuesta = _info.getIdR();
                            preguntasRespondidas.idRespuestaT = _info.getIdRT();
                            preguntasRespondidas.idRM = _info.getIdRM();
                            preguntasRespondidas.d1 = _info.getJson();
                            preguntasRespondidas.api = _info.api;
                            preguntasRespondidas.readOnly = _info.readOnly ? 1 : 0;
                            preguntasRespondidas.incorrect = _info.incorrect ? 1 : 0;
                            preguntasRespondidas.insert();

                            if (_info.isBtnFileEmpty()) {
                                StringBuilder files = new StringBuilder();

                                for (FileActividad f : _info.btn.files) {
                                    f.idImagen = f.getMax();
                                    f.b64 = new FileTemp().getFileTemp(f.idF).b64;
                                    f.idRegistroActividad = idRegistroActividad;
                                    f.idPreguntaR = preguntasRespondidas.idPreguntaR;
                                    f.idPregunta = preguntasRespondidas.idPregunta;
                                    f.idFormulario = preguntasRespondidas.idFormulario;
                                    f.fecha = new Date_Picker.DateTime().getDateTime();
                                    f.insert();

                                    files.append(preguntasRespondidas.observacion.equals("") ? "" : ",");
                                    files.append(f.idImagen).append("_").append(f.nombre);
                                }
                                preguntasRespondidas.observacion = files.toString();
                                preguntasRespondidas.update();
                            }
                        }
                    } else {
                        if (_info.preguntaEditar.idPreguntaR != -1)
                            _info.preguntaEditar.delete();
                    }
                }

                // The record is reloaded so that saveD() writes the d1, d2 and d3 fields onto the
                // stored row before update().
                r = new RegistroActividades().getRegistroActividades(idRegistroActividad, 1);
                saveD();
                r.update();
                if (idProspecto != null)
                    makeProspectoG(new Prospecto().getP(idProspecto, 1));
            }

            @Override
            public void onProgress() {

            }

            @Override
            public void onLoad() {
                if (showOnFinish) {
                    printTicker();
                    Home.getInstance.showMessege(msgf);
                    General.hideKeyboard((Activity) context);
                    if (fragment != null) {
                        Home.getInstance.stopAnimating();
                        Home.getInstance.goToFragement(fragment, false);
                    }
                    if (event2 != null)
                        event2.onSaved(new RegistroActividades().getRegistroActividades(idRegistroActividad), null);
                }
            }
        });
    }


    /**
     * Saves observed questions for a prospect, creating the activity record the first time and
     * updating it afterwards.
     */
    private void saveO() {
        Home.getInstance.startAnimating();
        new RegistroActividades().async(new DB.AT.Listener() {
            @Override
            public void onStart() {
                r = (idProspecto == null)
                        ? new RegistroActividades()
                        : new RegistroActividades().getRegistroActividad(idProspecto);
                saveD();

                // An id of -1 means the record has no row yet, so a new id is allocated and the
                // record is inserted.
                if (r.idRegistroActividad == -1) {

                    r.idRegistroActividad = r.getMax();
                    r.idActividad = idActividad;
                    r.idGestor = Home.getInstance.u.idGestor;
                    r.idProspecto = idProspecto;
                    r.diasGestion = diasGestion;
                    r.fechaGestion = new Date_Picker.DateTime().getDateTime();
                    Home.getInstance.gpsRegistro(r);
                    r.insert();
                } else
                    r.update();

                makeProspectoG(new Prospecto().getP(idProspecto, 1));

                for (info _info : lp) {
                    PreguntaObservada preguntaO = new PreguntaObservada().getPreguntaO(idProspecto, _info.idP, _info.tipoP);
                    // Must come after the record is inserted, so the observation points to a
                    // record id that exists.
                    preguntaO.idRegistroActividad = r.idRegistroActividad;
                    preguntaO.observacion = _info.getObservacion(false);
                    preguntaO.observacion2 = "";
                    preguntaO.api = _info.api;
                    preguntaO._api = _info._api;
                    preguntaO.idRespuesta = _info.getIdR();
                    preguntaO.idRespuestaT = _info.getIdRT();
                    preguntaO.idRM = _info.getIdRM();

                    if (_info.isBtnFileEmpty()) {
                        StringBuilder files = new StringBuilder();
                        for (FileActividad f : _info.btn.files) {
                            f.idImagen = f.getMax();
                            f.b64 = new FileTemp().getFileTemp(f.idF).b64;
                            f.idRegistroActividad = r.idRegistroActividad;
                            f.idPreguntaRS = preguntaO.idPreguntaRS;
                            f.idPregunta = preguntaO.idPregunta;
                            f.idFormulario = _info.idFormulario;
                            f.fecha = new Date_Picker.DateTime().getDateTime();
                            f.insert();

                            files.append(preguntaO.observacion.equals("") ? "" : ",");
                            files.append(f.idImagen).append("_").append(f.nombre);
                        }
                        preguntaO.observacion = files.toString();
                    }
                    preguntaO.update();
                }
            }

            @Override
            public void onProgress() {

            }

            @Override
            public void onLoad() {
                if (showOnFinish) {
                    Home.getInstance.showMessege(msgf);
                    General.hideKeyboard((Activity) context);
                    if (fragment != null) {
                        Home.getInstance.stopAnimating();
                        Home.getInstance.goToFragement(fragment, false);
                    }
                    if (event2 != null)
                        event2.onSaved(r, null);
                }
            }
        });
    }

    /**
     * Full save: writes the activity record, the answered survey and form, and each enabled
     * question. It also runs when a refusal reason is picked in refuseP.
     */
    private void save() {
        Home.getInstance.startAnimating();
        new RegistroActividades().async(new DB.AT.Listener() {
            @Override
            public void onStart() {

                r = new RegistroActividades().getRegistroActividad(idProspecto, idRegistroActividad);
                // Runs before insert() or update(), so either path stores the current d1, d2 and
                // d3 values.
                saveD();
                if (r.idRegistroActividad == -1) {

                    r.idRegistroActividad = r.getMax();
                    r.idActividad = idActividad;
                    r.idGestor = Home.getInstance.u.idGestor;
                    r.idProspecto = idProspecto;
                    r.idCredito = idCredito;
                    r.diasGestion = diasGestion;
                    r.idEncuesta = idEncuesta;
                    r.fechaGestion = new Date_Picker.DateTime().getDateTime();
                    Home.getInstance.gpsRegistro(r);
                    r.insert();
                } else
                    r.update();

                create_ER_FR();


                Home.getInstance.saveUserPrefBorrador(borradores, b);

                // When sw is false the record is still written, but no questions are saved and
                // onLoad does nothing.
                if (sw) {
                    for (info _info : lp) {
                        if (_info.isEnabled()) {
                            saveQuestion(_info);
                        }
                    }
                }

                if (idProspecto != null)
                    makeProspectoG(new Prospecto().getP(idProspecto, 1));
            }

            @Override
            public void onLoad() {
                if (sw)
                    if (showOnFinish) {
                        printTicker();
                        Home.getInstance.showMessege(msgf);
                        General.hideKeyboard((Activity) context);
                        if (fragment != null) {
                            Home.getInstance.stopAnimating();
                            Home.getInstance.goToFragement(fragment, false);
                        }
                        // A refusal reason set by refuseP takes this path. eventRefuse wins over
                        // event2, and it is cleared so that a later save does not fire it again.
                        if (idMotivoRefuse != null && idMotivoRefuse > 0) {
                            if (refuseService && idProspecto != null)
                                Home.getInstance.rechazarP(idProspecto, idMotivoRefuse);
                            if (eventRefuse != null) {
                                eventRefuse.onAction();
                                new Func_Proyect().reCateProspecto();
                            } else if (event2 != null)
                                event2.onSaved(r, er);
                            eventRefuse = null;
                            Home.getInstance.stopAnimating();
                        } else if (event2 != null)
                            event2.onSaved(r, er);
                    }
            }

            @Override
            public void onProgress() {

            }
        });
    }

    private void saveQuestion(info _info) {
        PreguntasRespondidas preguntasRespondidas = new PreguntasRespondidas();
        preguntasRespondidas.idPreguntaR = preguntasRespondidas.getMax();
        preguntasRespondidas.idPregunta = _info.idP;
        preguntasRespondidas.idFormularioR = fr.idFormularioR;
        preguntasRespondidas.readOnly = _info.readOnly ? 1 : 0;
        preguntasRespondidas.idEncuestaR = er.idEncuestaR;
        preguntasRespondidas.idFormulario = idFormulario;
        preguntasRespondidas.observacion = _info.getObservacion(false);
        preguntasRespondidas.idRS = _info.idRS;
        preguntasRespondidas.api = _info.api;
        preguntasRespondidas.idRespuesta = _info.getIdR();
        preguntasRespondidas.idRespuestaT = _info.getIdRT();
        preguntasRespondidas.idRM = _info.getIdRM();
        preguntasRespondidas.d1 = _info.getJson();
        preguntasRespondidas.incorrect = _info.incorrect ? 1 : 0;
        preguntasRespondidas.insert();

        if (_info.isBtnFileEmpty()) {
            StringBuilder files = new StringBuilder();
            for (FileActividad f : _info.btn.files) {
                f.idImagen = f.getMax();
                f.b64 = new FileTemp().getFileTemp(f.idF).b64;
                f.idRegistroActividad = er.idRegistroActividad;
                f.idPreguntaR = preguntasRespondidas.idPreguntaR;
                f.idPregunta = preguntasRespondidas.idPregunta;
                f.idFormulario = preguntasRespondidas.idFormulario;
                f.fecha = new Date_Picker.DateTime().getDateTime();
                f.insert();

                files.append(preguntasRespondidas.observacion.equals("") ? "" : ",");
                files.append(f.idImagen).append("_").append(f.nombre);
            }
            preguntasRespondidas.observacion = files.toString();
            preguntasRespondidas.update();
        }
    }

    /**
     * Stores the answers as a draft in the user preferences. When updateBorrador is set, b is
     * changed in place and is not added to the list again.
     */
    private void saveBorrador() {
        if (!updateBorrador)
            b = new Borrador();

        b.idProspecto = idProspecto;
        b.encabezado = encuestado;
        b.idEncuesta = idEncuesta;
        b.idFormulario = idFormulario;
        b.fecharBorrador = new Date_Picker.DateTime().getDateTime();
        // Reset on each call, so saving an existing draft again replaces its questions.
        b.preguntas = new ArrayList<>();
        b.d1 = d1.toString();
        b.d2 = d2.toString();
        b.d3 = new Gson().toJson(d3);
        b._new = _new;

        List<EncabezadoEncuesta> encabezadoEncuestas = new EncabezadoEncuesta().getEncabezadoE(idEncuesta);

        PreguntaRBorrador preguntaRBorrador;


        for (info _info : lp) {
            // checkSpnM() keeps the question even when it is disabled
            if (_info.isEnabled() && (!_info.getObservacion(false).equals("") ||
                    _info.getObservacion(false).equals("") && _info.isNotRequerir() ||
                    _info.idR != null ||
                    _info.isBtnFileEmpty())
                    || _info.checkSpnM()
            ) {
                preguntaRBorrador = new PreguntaRBorrador();
                preguntaRBorrador.idPregunta = _info.idP;
                preguntaRBorrador.observacion = _info.getObservacion(false);
                preguntaRBorrador.idRespuesta = _info.getIdR();
                preguntaRBorrador.idRespuestaT = _info.getIdRT();
                preguntaRBorrador.idRM = _info.getIdRM();
                preguntaRBorrador.d1 = _info.getJson();
                preguntaRBorrador.readOnly = _info.readOnly ? 1 : 0;
                preguntaRBorrador.incorrect = _info.incorrect ? 1 : 0;

                // For file questions the observation becomes the URL text, and the file list is
                // stored as JSON in b64.
                if (_info.checkBtn()) {
                    preguntaRBorrador.observacion = _info.getTextUrl();
                    preguntaRBorrador.b64 = new Gson().toJson(_info.btn.files);
                }

                b.preguntas.add(preguntaRBorrador);

                if (_new == 1)
                    for (EncabezadoEncuesta e : encabezadoEncuestas) {
                        if (e.idPregunta.equals(preguntaRBorrador.idPregunta)) {
                            e.valor = _info.getObservacion(false);
                        }
                    }

            }
        }

        // Appends the non-empty values of headers with idET 1 to encuestado, each followed by a
        // space. For example, "E" with values "A" and "B" gives "EA B ", and the title becomes "EA
        // B " + " " + fecharBorrador.
        if (_new == 1)
            for (EncabezadoEncuesta e : encabezadoEncuestas) {
                if (e.idET == 1)
                    if (!e.valor.equals(""))
                        b.encabezado += e.valor + " ";
            }

        b.title = b.encabezado + " " + b.fecharBorrador;

        // A new draft is listed only when it holds at least one question. wasDraft is still set
        // and the message still shows when it holds none.
        if (!updateBorrador) if (b.preguntas.size() > 0)
            borradores.add(b);

        Home.getInstance.saveUserPrefBorrador(borradores, null);
        wasDraft = true;

        if (showOnFinish) {
            Home.getInstance.showMessege(updateBorrador ? "Borrador actualizado" : "Borrador guardado");
            General.hideKeyboard((Activity) context);

            if (fragment != null)
                Home.getInstance.goToFragement(fragment, false);

            if (event2 != null)
                event2.onSaved(null, null);
        }

    }


    /**
     * Prints a ticket when the form allows it. It reads fr and er, so create_ER_FR() must have
     * run. Any exception is only logged, so a failed print never stops the save flow.
     */
    private void printTicker() {
        try {
            if (f != null) {
                if (f.isPrint()) {
                    // The ticket id is the prospect id, or the current time when the prospect id
                    // is null or 0.
                    String ticker = String.valueOf((idProspecto == null
                            || idProspecto == 0 ? new Date_Picker.DateTime().getTime() : idProspecto));
                    printerManager
                            .getTicketFromScript(
                                    new PreguntasRespondidas()
                                            .getPreguntasR_ER(
                                                    fr.idFormularioR,
                                                    er.idEncuestaR),
                                    ticker,
                                    f,
                                    new BT_PrinterManager.ListenerLoad() {
                                        @Override
                                        public void OnLoad() {
                                            // Printing waits for the ticket to be built, so it
                                            // starts in this callback.
                                            printerManager.print();
                                        }
                                    });
                }
            }
        } catch (Exception e) {
            Home.Log("Error: PrintEncuesta: " + e.getMessage());
        }
    }

    /**
     * Each of d1, d2 and d3 is copied onto r only when its check passes, otherwise r keeps its
     * previous value. r must be assigned before this call.
     */
    private void saveD() {
        // Runs first, so per-question values are already in d1 when checkD1() runs and d1 is
        // turned into a string.
        saveD1ByPregunta();
        if (checkD1())
            r.d1 = d1.toString();
        if (checkD2())
            r.d2 = d2.toString();
        if (checkD3())
            r.d3 = new Gson().toJson(d3);
    }

    /**
     * Only enabled questions marked saveD1 write their value into d1 under nameD1.
     */
    private void saveD1ByPregunta() {
        for (info _info : lp) {
            if (_info.isEnabled() && _info.saveD1) {
                saveD1(_info.nameD1, _info.getValueD1());
            }
        }
    }

    /**
     * Asks for a refusal reason before save(). When the survey is empty, or when neither tryRefuse
     * nor refuseService is set, event runs at once and nothing is saved.
     */
    public void refuseP(Home.Listener2 event) {
        if (!tryRefuse && !refuseService || isEmpty()) {
            if (event != null)
                event.onAction();
        } else {
            eventRefuse = event;
            // The reasons are limited to the activity with code "RHZ", and performClick() opens
            // the list right away.
            new MotivoActividades()
                    .createSpinner("where idActividad=" + new Actividades().getIdActividad("RHZ"),
                            R.id.spnReporte,
                            R.layout.default_spinner,
                            R.layout.default_drop_down,
                            "motivo", new Execute.Listener() {
                                @Override
                                public void onChange(Object object) {
                                    // Picking a reason stores it for save(), whose onLoad then
                                    // handles the refusal.
                                    idMotivoRefuse = ((MotivoActividades) object).idMotivo;
                                    save();
                                }
                            }).setPrompt("Motivos de Rechazo").setHint("Motivos de Rechazo").spinner.performClick();
        }
    }
}

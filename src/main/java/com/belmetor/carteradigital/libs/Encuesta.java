/*
 * Builds a survey form at run time from question records, lets the user answer it, and stores the
 * answers as activity records, answered surveys, answered forms and answered questions. The
 * constructors choose a mode: a new form, editing an answered form, observed questions only, or a
 * survey picked by its code. In each mode create or createEditable turn every question into an
 * info row, and confPregunta adds the row to lp. A delayed pass then runs activeQuestionByAll to
 * apply the visibility rules, the formulas and the outline colours. The shared state is lp, the
 * JSON maps d1 and d2, the pending fill rows in d3, and the edit flag, which silences change
 * reactions while values are being filled in by code. The Save button goes through checkPreguntas
 * and valid to save, saveO or saveEditar, and a draft can be saved instead while required answers
 * are missing.
 */
package com.belmetor.carteradigital.libs;
import Fragments.HomeContentMain;
import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.text.Editable;
import android.text.Html;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.belmetor.carteradigital.Home;
import com.belmetor.carteradigital.R;
import com.belmetor.carteradigital.libs.adapters.SpinAdapter;
import com.belmetor.carteradigital.libs.adapters.SpnSearchAdapter;
import com.belmetor.carteradigital.libs.confDB.Execute;
import com.belmetor.carteradigital.libs.dataDB.cast.Borrador;
import com.belmetor.carteradigital.libs.dataDB.cast.GroupDep;
import com.belmetor.carteradigital.libs.dataDB.cast.PreguntaRBorrador;
import com.belmetor.carteradigital.libs.dataDB.model.Actividades;
import com.belmetor.carteradigital.libs.dataDB.model.DependeciaPregunta;
import com.belmetor.carteradigital.libs.dataDB.model.EncabezadoEncuesta;
import com.belmetor.carteradigital.libs.dataDB.model.EncuestaS;
import com.belmetor.carteradigital.libs.dataDB.model.FileTemp;
import com.belmetor.carteradigital.libs.dataDB.model.Formato;
import com.belmetor.carteradigital.libs.dataDB.model.FormularioG;
import com.belmetor.carteradigital.libs.dataDB.model.MotivoActividades;
import com.belmetor.carteradigital.libs.dataDB.model.Pregunta;
import com.belmetor.carteradigital.libs.dataDB.model.PreguntaObservada;
import com.belmetor.carteradigital.libs.dataDB.model.Prospecto;
import com.belmetor.carteradigital.libs.dataDB.model.Respuesta;
import com.belmetor.carteradigital.libs.dataDB.processModel.ConfBuroBtn;
import com.belmetor.carteradigital.libs.dataDB.processModel.Fill;
import com.belmetor.carteradigital.libs.dataDB.processModel.Geocode;
import com.belmetor.carteradigital.libs.dataDB.processModel.ListP;
import com.belmetor.carteradigital.libs.dataDB.sync.EncuestaRespondida;
import com.belmetor.carteradigital.libs.dataDB.sync.FileActividad;
import com.belmetor.carteradigital.libs.dataDB.sync.FormularioRespondido;
import com.belmetor.carteradigital.libs.dataDB.sync.PreguntasRespondidas;
import com.belmetor.carteradigital.libs.dataDB.sync.RegistroActividades;
import com.belmetor.carteradigital.libs.encuestaClasses.BtnNext;
import com.belmetor.carteradigital.libs.encuestaClasses.More;
import com.belmetor.carteradigital.libs.file.InfoFile;
import com.belmetor.carteradigital.libs.jvm.GeocodeManager;
import com.belmetor.carteradigital.libs.tool.General;
import com.belmetor.carteradigital.libs.widget.Date_Picker;
import com.belmetor.carteradigital.libs.widget.Edit_Text;
import com.belmetor.carteradigital.libs.wireless.BT_PrinterManager;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

/*
    idTipo
    1 es para Questions que no tienen respuesta definida.
    2 leer de spinner.
    3 para seleccion multiple.

    ____IMPORTANT____

    las preguntas deberan de estar en este formato para mejor ordenamiento p1, p2, p3, etc.
*/
public class Encuesta {

    /**
     * Links a datasource row to the question it is filtered by, with an optional reference
     * question.
     * parent is the question whose answer filters this question's list. _reference optionally
     * overrides pregunta.idP in the filter.
     * With the two-argument constructor, _reference stays null.
     */
    private static class FiltroP {
        /**
         * The datasource question whose answer list gets filtered; filtrarQuestion sets the where
         * clause on its search spinner and clears its current choice.
         */
        info pregunta;
        /**
         * Id of the question whose selection drives the filter; filtrarQuestion and
         * clearfiltrarQuestion compare it with equals against the id of the question that changed.
         */
        Integer parent;
        Integer _reference;

        FiltroP(info pregunta, Integer parent) {
            this.pregunta = pregunta;
            this.parent = parent;
        }

        /**
         * Used by createDataSource with the question's idPreguntaFk as parent and its _reference,
         * which may be null.
         */
        FiltroP(info pregunta, Integer parent, Integer reference) {
            this.pregunta = pregunta;
            this.parent = parent;
            _reference = reference;
        }
    }

    /**
     * Callback that receives the saved activity record and the answered survey.
     * onSaved gets (null, null) after a draft, (record, null) after an edit or an observed save,
     * and (r, er) after save().
     */
    public static interface onFinish {
        public void onSaved(RegistroActividades reg, EncuestaRespondida response);
    }

/**##########################################
 *        FIELDS
 ############*/
    //pr preguntas
    private static final int countEdit = 600;
    private static final String msgReSend = "Este campo ya contiene información, realizar una nueva petición sustituirá todos los datos. \n\n¿Esta seguro que quiere continuar?";
    /**
     * Static, so it is shared by every Encuesta instance.
     * Static, so its value is shared by every Encuesta instance and lasts beyond any one survey.
     */
    private static boolean tryRefuse;

    /**
     * Draft in use. useBorrador sets it, llenarPreguntas_Borrador reads its answers, and
     * saveBorrador rewrites it in place when updateBorrador is true.
     */
    private Borrador b;
    /**
     * Service step being processed. DDocInfo, buroInfo and FillInfo reassign it on every step, and
     * their result callbacks read this field, not a local copy.
     */
    private ConfBuroBtn bb;//para boros
    /**
     * Every draft stored for the user, loaded from Home in confBorrador; saveBorrador appends new
     * drafts here and hands the whole list back to Home for storage.
     */
    private List<Borrador> borradores;
    /**
     * Heading text given to drafts. It stays null unless confBorrador ran, and checkPreguntas
     * offers the "Guardar Borrador" button only when it is not null.
     */
    private String encuestado;
    /**
     * Callback set by the second showMessageOnFinish overload; every save path calls it once its
     * work has finished.
     */
    private onFinish event2;
    /**
     * Callback kept by refuseP while the reason spinner is open; save runs it once after a
     * rejection and then clears it.
     */
    private Home.Listener2 eventRefuse;
    private Fragment fragment;
    /**
     * Geocoding session started by a geocode question's button and cleared in its onFinish.
     */
    private GeocodeManager gcm;
    /**
     * HTML list of missing answers built by valid; checkPreguntas shows it through Html.fromHtml.
     */
    private String msg;
    /**
     * Text shown once a save or a draft save finishes, if showOnFinish is set.
     */
    private String msgf;
    // General Question Info /////////////////////////////////////////////////
    private Pregunta p;
    /**
     * Created only in checkPrintTicket, and only when the form configuration says it is printable;
     * printTicker uses it afterwards.
     */
    private BT_PrinterManager printerManager;
    /**
     * Set only through conf and copied into the answered survey by createER.
     */
    private int prospecto;
    /**
     * Activity record loaded or created by save, saveO or saveEditar; saveD writes the d1, d2 and
     * d3 JSON into it, and createER takes its id.
     */
    private RegistroActividades r;
    /**
     * Result of the database inserts in createER and createFR. create_ER_FR also forces it true
     * when a record id is known, and save stores the answers and shows its end message only while
     * it is true.
     */
    private boolean sw;
    /**
     * WebView that Home builds from the collected script code; script questions run their
     * calculations in it through evaluateJavascript.
     */
    private WebView wScript;
    /**
     * createER stores pts / ptsM as the score, and uses 0 when ptsM is zero so there is no
     * division by zero; checkComplete resets pts to 0.
     */
    private float pts = 0.0F;
    private float ptsM = 0.0F;
    /**
     * Every built question, in creation order. Lookups by question id scan this list, so a
     * question shows up here only once confPregunta has run for it.
     */
    private List<info> lp = new ArrayList<>();
    /**
     * Matches a question reference such as "p12": the letter p followed by one to six digits.
     */
    private final String reg_preguntas = "p\\d{1,6}";
    /**
     * Drafts from borradores that match this form, collected by confBorrador; one match is used
     * directly, several open a chooser.
     */
    private List<Borrador> drafts = new ArrayList<>();
    /**
     * Set after a draft is saved, so callers can tell a draft save apart from a real save.
     */
    public boolean wasDraft = false;
    /**
     * True when the user picked a draft; saveBorrador then overwrites that draft instead of adding
     * a new one.
     */
    private boolean updateBorrador = false;
    /**
     * While true, text and date listeners skip their reactions, filtrarQuestion and the service
     * click handlers return at once, fillR does not run again, and questions hidden by a rule keep
     * their values.
     */
    private boolean edit = false;
    /**
     * Decoded code of every script question, one per line; create loads it into the WebView once,
     * after all questions are built.
     */
    private StringBuilder scriptWeb = new StringBuilder();
    /**
     * Set by showMessageOnFinish. When false, a finished save shows no message, does not navigate
     * and calls no callback.
     */
    private boolean showOnFinish = false;
    /**
     * Key and value data for this session. It starts from the detail argument, grows through
     * saveD1, is sent to services through the api lists, feeds visibility rules on d1 fields, and
     * is stored on the activity record.
     */
    private JsonObject d1 = new JsonObject();
    /**
     * Whole service responses stored under the saveResponse name of each step; saved as the
     * record's d2 column.
     */
    private JSONObject d2 = new JSONObject();
    /**
     * Pending fill rows: one value per question id. getPf and fillR remove a row once it has been
     * applied to a question.
     */
    private List<Fill> d3 = new ArrayList<>();
    /**
     * Parent and child links between datasource questions, registered by createDataSource.
     */
    private List<FiltroP> filtros = new ArrayList<>();
    /**
     * Set once a service step answered with its refuse condition; refuseP then opens the reason
     * chooser even when the survey code is not "PCL".
     */
    private boolean refuseService = false;
    /**
     * Reason picked in refuseP; createER records it as the rejection for "PCL" surveys, and save
     * checks it to run the rejection steps.
     */
    private Integer idMotivoRefuse = null;
    // General ///////////////////////////////////////////////////////////////
    private Context context;
    private int idEncuesta;
    private String codigo;
    private Integer idFormulario;
    private Integer idProspecto;
    private Integer idActividad;
    private int diasGestion;
    private FormularioG f;
    /**
     * When null, no activity record exists yet: findValuePR returns an empty string and
     * create_ER_FR creates a new answered survey.
     */
    private Integer idRegistroActividad;
    private Integer idCredito;
    //pr model
    private FormularioRespondido fr;
    private EncuestaRespondida er;
    /**
     * 1 only for surveys opened by code; draft matching and draft headings treat these surveys
     * differently.
     */
    private int _new;
    /**
     * Container that every question row and the button row are added to; create replaces it, so
     * the buttons must be added after create.
     */
    private ViewManager dt;

    /**
     * Opens a fresh form. No stored answers or drafts are looked up, and Save goes through save().
     */
    public Encuesta(Context context, int idEncuesta, String codigo, int idView, Integer idProspecto, Integer idActividad, int diasGestion, Integer idRegistroActividad, String detail, String detail2, String detail3, Integer idFormulario) {
        this.context = context;
        this.idEncuesta = idEncuesta;
        this.codigo = codigo;
        this.idFormulario = idFormulario;

        this.idProspecto = idProspecto;
        this.idActividad = idActividad;
        this.diasGestion = diasGestion;
        // The form configuration has to be loaded before create, because the delayed
        // checkPrintTicket reads it.
        f = new FormularioG().getFormularioG(idFormulario);
        if (idRegistroActividad != null) {
            this.idRegistroActividad = idRegistroActividad;
        }

        // Resets the flag that is shared by all instances, so a rejection-enabled survey opened
        // earlier does not turn the reject flow on here.
        tryRefuse = false;

        // confD must run before create, because each question takes its fill row out of d3 while
        // it is built.
        confD(detail, detail2, detail3);
        create(idView, new Pregunta().getPreguntas(idEncuesta, idFormulario));
        // Mode 0 makes the OK button call save(); the buttons end up after the question rows
        // because create added those first.
        createBtnSave(0);
    }

    /**
     * Opens a form for a credit. When an answered survey of this record, credit and prospect
     * already has this form, the form opens for editing; otherwise a new form is built and a
     * matching draft is offered.
     */
    public Encuesta(Context context, int idEncuesta, String codigo, int idView, Integer idProspecto, Integer idActividad, int diasGestion, Integer idRegistroActividad, String detail, String detail2, String detail3, Integer idFormulario, Integer idCredito) {
        this.context = context;
        this.idEncuesta = idEncuesta;
        this.codigo = codigo;
        this.idFormulario = idFormulario;
        this.idCredito = idCredito;

        this.idProspecto = idProspecto;
        this.idActividad = idActividad;
        this.diasGestion = diasGestion;
        if (idRegistroActividad != null) {
            this.idRegistroActividad = idRegistroActividad;
        }

        f = new FormularioG().getFormularioG(idFormulario);

        tryRefuse = false;

        confD(detail, detail2, detail3);

        // The first answered survey whose form answer exists wins. If none matches, edit stays
        // false and fr keeps the last lookup.
        List<EncuestaRespondida> rs = new EncuestaRespondida().getEncuestasR_RC(idRegistroActividad, idCredito, idProspecto);
        for (EncuestaRespondida respondida : rs) {
            this.fr = new FormularioRespondido().getFormulariosR_F(respondida.idEncuestaR, idFormulario);
            if (fr != null && fr.idFormularioR != -1) {
                edit = true;
                er = respondida;
                break;
            }
        }

        if (edit) { //encontrado
            // Each question gets its stored answer through preguntaEditar, and the OK button saves
            // through saveEditar (mode 2).
            createEditable(idView, new Pregunta().getPreguntas(idEncuesta, idFormulario));
            createBtnSave2();

            // edit stays true during the countEdit delay, so that filling the stored answers does
            // not reset dependent questions or call services again.
            InteractiveZone.setTimeout(countEdit, new InteractiveZone.OnCustomEventListener() {
                @Override
                public void onEvent(LinearLayout l) {
                    edit = false;
                }
            });
        } else {
            create(idView, new Pregunta().getPreguntas(idEncuesta, idFormulario));
            createBtnSave(0);

            // askUse false: a single matching draft is filled in without asking, while several
            // drafts still open the chooser dialog.
            confBorrador("", false);
        }
    }

    /**
     * Builds only the given observed questions and saves them through saveO (mode 1); idFormulario
     * is left null on this path.
     */
    public Encuesta(Context context, int idEncuesta, String codigo, int idView, Integer idProspecto, Integer idActividad, int diasGestion, Integer idRegistroActividad, String detail, String detail2, String detail3, List<PreguntaObservada> observadas) {
        this.context = context;
        this.idEncuesta = idEncuesta;
        this.codigo = codigo;

        this.idProspecto = idProspecto;
        this.idActividad = idActividad;
        this.diasGestion = diasGestion;
        if (idRegistroActividad != null) {
            this.idRegistroActividad = idRegistroActividad;
        }

        tryRefuse = false;

        confD(detail, detail2, detail3);
        create(idView, new Pregunta().getPreguntas(observadas));
        createBtnSave(1);
    }

    /**
     * Crear formulario, para iniciar encuesata
     *
     * @param context
     * @param codigo
     * @param title            para el dialog
     * @param idViewPreguntas
     */
    public Encuesta(final Context context, String codigo, String title, final int idViewPreguntas, boolean isRegularFlow) {
        // _new = 1 marks a survey opened by code, which draft matching and draft headings depend
        // on. With isRegularFlow false no Save and Cancel buttons are added.
        this.context = context;
        this.codigo = codigo;
        this._new = 1;

        tryRefuse = codigo.equals("PCL");

        final List<EncuestaS> encuestas = new EncuestaS().getEncuestas(codigo);
        // Exactly one survey for this code starts at once; otherwise a search spinner opens itself
        // and the survey picked from it starts.
        if (encuestas.size() == 1) {
            startEncuesta(encuestas.get(0).idEncuesta, idViewPreguntas, isRegularFlow);
        } else {
            dt = new ViewManager(context, idViewPreguntas);
            // This container only holds the picker row; startEncuesta calls create, which builds a
            // new container and clears it.
            dt.removeAllViews();

            View view = dt.addView(R.layout.row_e_spinner);
            // Doubling single quotes keeps the code inside the quoted where literal: a code a'b
            // becomes a''b.
            new EncuestaS().createSearchSpinner("where codigo='" + codigo.replace("'", "''") + "' ", "nombre", view, R.id.spn, true, new SpnSearchAdapter.Listener() {
                @Override
                public void onclick(Object o, int i) {
                    EncuestaS encuesta = (EncuestaS) o;
                    startEncuesta(encuesta.idEncuesta, idViewPreguntas, isRegularFlow);
                }
            }).setTitle(title).performClick();
            ((TextView) view.findViewById(R.id.pregunta)).setText(title);
        }
    }

    private void startEncuesta(int idEncuesta, int idViewPreguntas, boolean isRegularFlow) {
        this.idEncuesta = idEncuesta;
        // The survey's first form is always the one used.
        idFormulario = new FormularioG().getFirstFormularioE(idEncuesta).idFormulario;
        f = new FormularioG().getFormularioG(idFormulario);

        create(idViewPreguntas, new Pregunta().getPreguntas(idEncuesta, idFormulario));
        if (isRegularFlow) createBtnSave(0);
        // A matching draft is offered with a yes or no question before it is used.
        confBorrador("", true);
    }

    /**
     * Sets the prospect and record ids after construction; it must run before saving for them to
     * reach the stored records. A null record id keeps the current one.
     */
    public void conf(int prospecto, Integer idProspecto, Integer idActividad, int diasGestion, Integer idRegistroActividad) {
        this.prospecto = prospecto;
        this.idProspecto = idProspecto;
        this.idActividad = idActividad;
        this.diasGestion = diasGestion;
        if (idRegistroActividad != null) {
            this.idRegistroActividad = idRegistroActividad;
        }
    }

    /**
     * With a fragment set, the app goes to that fragment once saving finishes; an event2 set
     * earlier is kept.
     */
    public void showMessageOnFinish(String msg, Fragment fragment) {
        this.msgf = msg;
        this.fragment = fragment;
        showOnFinish = true;
    }

    /**
     * Clears the fragment, so the end of a save only shows the message and calls the callback.
     */
    public void showMessageOnFinish(String msg, onFinish event2) {
        this.msgf = msg;
        this.fragment = null;
        this.event2 = event2;
        showOnFinish = true;
    }

    public void confBorrador(String encuestado) {
        confBorrador(encuestado, true);
    }

    /**
     * A draft matches when its form and survey are this one and at least one of these holds: same
     * prospect; same heading with no prospect and no credit here; same credit; or both it and this
     * survey are of the type opened by code.
     */
    private void confBorrador(String encuestado, boolean askUse) {
        this.encuestado = encuestado;
        borradores = Home.getInstance.getBorradores();

        for (Borrador draft : borradores) {
            boolean matches = false;
            // Since && binds tighter than ||, the heading check needs idProspecto and idCredito to
            // be null as well.
            matches = draft.idFormulario != null
                    && draft.idFormulario.equals(idFormulario) && draft.idEncuesta == idEncuesta;
            matches = matches && (
                    (draft.idProspecto != null && draft.idProspecto.equals(idProspecto))
                            ||
                            draft.encabezado.equals(encuestado) && idProspecto == null && idCredito == null
                            ||
                            (draft.idCredito != null && draft.idCredito.equals(idCredito))
                            ||
                            (draft._new == 1 && _new == 1)
            );
            if (matches) {
                drafts.add(draft);
            }
        }

        if (drafts.size() == 1) {
            // The single draft is selected at once so that b.getTitle() in the prompt has a value;
            // choosing NO then selects nothing again.
            useBorrador(drafts.get(0), true);
            if (askUse) {
                Home.getInstance.showDialog(
                        "Tiene un borrador guardado de este formulario.\nCon nombre " + b.getTitle()
                                + "\n\n¿Desea Utilizar Borrador",
                        "SI", "NO", new Home.ListenerDialog() {
                            @Override
                            public void yes() {
                                llenarPreguntas_Borrador();
                            }

                            @Override
                            public void no() {
                                useBorrador(null, false);
                            }
                        });
            } else {
                llenarPreguntas_Borrador();
            }
        } else if (drafts.size() > 1) {
            Home.getInstance.showDialog("Tiene borradores guardados de este formulario.\n\n¿Desea utilizar algun borrador",
                    "SI", "NO", new Home.ListenerDialog() {
                        @Override
                        public void yes() {
                            // Picking a draft from the spinner selects it and fills the form at
                            // once.
                            new Borrador().createSpinner(
                                    drafts,
                                    R.id.spnReporte,
                                    R.layout.default_spinner,
                                    R.layout.default_drop_down, "title",
                                    new Execute.Listener() {

                                        @Override
                                        public void onChange(Object o) {
                                            useBorrador((Borrador) o, true);
                                            llenarPreguntas_Borrador();
                                        }
                                    }).setPrompt("Borradores").spinner.performClick();
                        }

                        @Override
                        public void no() {
                            useBorrador(null, false);
                        }
                    }
            );
        }
    }

    private void useBorrador(Borrador b, boolean f) {
        this.b = b;
        // f marks a real choice, so saveBorrador overwrites the chosen draft instead of adding a
        // new one.
        updateBorrador = f; //si es tru es porque selecciono algo diferente a cancelar
    }


    private void confD(String d, String d2, String d3) {
        // Each of the three inputs falls back to an empty value on any error, null included: an
        // empty or invalid d becomes {}, an invalid d2 becomes an empty JSONObject, and a null or
        // invalid d3 becomes an empty list.
        try {
            this.d1 = d.equals("") ? new JsonObject() : new Gson().fromJson(d, JsonObject.class);
        } catch (Exception e) {
            this.d1 = new JsonObject();
        }

        try {
            this.d2 = new JSONObject(d2);
        } catch (Exception e) {
            this.d2 = new JSONObject();
        }

        try {
            Type type = new TypeToken<List<Fill>>() {
            }.getType();
            // Gson returns null for null input, which the check below turns into an empty list.
            this.d3 = new Gson().fromJson(d3, type);
            if (this.d3 == null) {
                this.d3 = new ArrayList<>();
            }
        } catch (Exception e) {
            this.d3 = new ArrayList<>();
        }
    }

    private void createBtnSave(final int mode) {
        // Survey codes with the reject flow get the layout with reject wording; both layouts hold
        // btnCancel and btnOk.
        View view = dt.addView(tryRefuse ? R.layout.row_e_btn_rhz : R.layout.row_e_btn);
        view.findViewById(R.id.btnCancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An empty form simply goes back. A form with answers asks first, and in the
                // reject flow it rejects the prospect instead of throwing the answers away.
                if (isEmpty()) {
                    Home.getInstance.onBackPressed();
                } else {
                    if (tryRefuse) {
                        Home.getInstance.showDialog("¿Esta seguro que desea rechazar este prospecto?", "SI", "NO", new Home.ListenerDialog() {
                            @Override
                            public void yes() {
                                // refuseP asks for a reason and saves; only after that does the
                                // callback leave the screen.
                                refuseP(new Home.Listener2() {
                                    @Override
                                    public void onAction() {
                                        Home.getInstance.onCheckExist = null;
                                        Home.getInstance.onBackPressed();
                                    }
                                });
                            }

                            @Override
                            public void no() {

                            }
                        });
                    } else {
                        Home.getInstance.showDialog("Seguro desea borrar esta información.\nEsta accción no se puede deshacer.\n\n¿Desea continuar?",
                                "SI", "NO", new Home.ListenerDialog() {

                                    @Override
                                    public void yes() {
                                        Home.getInstance.onCheckExist = null;
                                        Home.getInstance.onBackPressed();
                                    }

                                    @Override
                                    public void no() {

                                    }
                                });
                    }
                }
            }
        });
        view.findViewById(R.id.btnOk).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // mode picks the save route in checkPreguntas: 0 is save, 1 is saveO.
                checkPreguntas(mode);
            }
        });
    }

    private void createBtnSave2() {
        // Buttons for edit mode: Cancel warns that changes are lost, and OK saves through
        // saveEditar.
        View view = dt.addView(R.layout.row_e_btn);
        view.findViewById(R.id.btnCancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isEmpty()) {
                    Home.getInstance.onBackPressed();
                } else {
                    Home.getInstance.showDialog("Los cambios efectuados no seran guardados\n\n¿Desea continuar?",
                            "Continuar", "Cancelar", new Home.ListenerDialog() {

                                @Override
                                public void yes() {
                                    Home.getInstance.onCheckExist = null;
                                    Home.getInstance.onBackPressed();
                                }

                                @Override
                                public void no() {

                                }
                    });

                }
            }
        });
        view.findViewById(R.id.btnOk).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                checkPreguntas(2);
            }
        });


    }


    private void llenarPreguntas_Borrador() {
        // b must be set before this runs. The draft's d1, d2 and d3 replace the current ones
        // first, so restored service data and fill rows are there before the questions are filled.
        edit = true;
        confD(b.d1, b.d2, b.d3);

        // Each question takes the first draft answer with its id; questions without an answer in
        // the draft are left as they are.
        for (info q : lp) {
            for (PreguntaRBorrador preguntaBorrador : b.preguntas) {
                if (q.idP == preguntaBorrador.idPregunta) {
                    q.fill(preguntaBorrador);
                    break;
                }
            }
        }

        // Visibility, formulas and colours are worked out again once, after all values are in,
        // because the silenced listeners did not react to each value.
        activeQuestionByAll();

        InteractiveZone.setTimeout(countEdit, new InteractiveZone.OnCustomEventListener() {
            @Override
            public void onEvent(LinearLayout layout) {
                edit = false;
            }
        });
    }

    private void fillR() {
        // fillOk can call this again while questions are being filled; the edit check stops that
        // nested call.
        if (edit) return;
        edit = true;

        //llenado datos automatica json en base  fill
        for (info q : lp) {
            Iterator i = d3.iterator();
            while (i.hasNext()) {
                Fill f2 = (Fill) i.next();
                if (q.idP == f2.idP) {
                    q.Pfill = f2;
                    q.fill();
                    // setReadOnly locks the widget when the row's readOnly is 1 and unlocks it
                    // otherwise.
                    q.setReadOnly(f2.readOnly == 1);
                    // Each applied row is removed so it is used only once. The break right after
                    // the removal keeps the loop from going on over a list that has just changed.
                    d3.remove(f2);
                    break;
                }
            }
        }

        activeQuestionByAll();

        InteractiveZone.setTimeout(countEdit, new InteractiveZone.OnCustomEventListener() {
            @Override
            public void onEvent(LinearLayout layout) {
                edit = false;
            }
        });

    }

    private void create(int idViewPreguntas, List<Pregunta> preguntas) {
        // Example: for ids 5 and 7 of types 1 and 3, question 5 becomes an open field and question
        // 7 a multi-select, both in lp, followed by one delayed pass that applies the rules.
        dt = new ViewManager(context, idViewPreguntas);
        dt.removeAllViews();

        for (int i = 0; i < preguntas.size(); i++) {
            p = preguntas.get(i);
            // An id of -1 means the question lookup found nothing; a message is shown and no row
            // is built.
            if (p.idPregunta != -1) {
                info preguntaObj = new info();

                preguntaObj.pregunta = p.pregunta;
                preguntaObj.fx = p.fx;
                preguntaObj.idP = p.idPregunta;
                preguntaObj.idFormulario = p.idFormulario;

                try {
                    // A missing format record or a null type both end in the catch block, where
                    // the type becomes "" so the switch below falls through to a plain text row.
                    preguntaObj.tipo = new Formato().getFormato(p.idFormato).tipo;
                    if (preguntaObj.tipo == null) {
                        throw new Exception("idFormato de pregunta es cero");
                    }
                } catch (Exception e) {
                    preguntaObj.tipo = "";
                    Home.Log("Error: Pregunta '" + p.pregunta + "(" + p.idPregunta + ")' fallo en Formato");
                    Home.getInstance.showMessege("Error: Pregunta '" + p.pregunta + "(" + p.idPregunta + ")' fallo en Formato");

                    if (Home.debug) e.printStackTrace();
                }

                // Must come before the switch, because each createX method fills the new widget
                // from this row.
                preguntaObj.Pfill = getPf(p.idPregunta);

                // 1 is an open field, 2 is a list unless the format is "script", which then builds
                // an open field, and 3 is a multi-select. Any other idTipo builds nothing and
                // never reaches lp.
                switch (p.idTipo) {
                    case 1:
                        crearPAbierta(preguntaObj);
                        break;
                    case 2:
                        if (preguntaObj.tipo.equals("script")) {
                            crearPAbierta(preguntaObj);
                        } else {
                            createSpinner(preguntaObj);
                        }
                        break;
                    case 3:
                        crearPMultiple(preguntaObj);
                        break;

                }
            } else {
                Home.getInstance.showMessege("Pregunta no existe");
            }
        }
        // Loaded only once the loop is done, so the code of every script question is already in
        // scriptWeb.
        wScript = Home.getInstance.addScript(scriptWeb.toString());

        //cargar activas
        new Delayed().startTaskUnstoppable(new Delayed.IThreadTask() {
            @Override
            public void doTask() {
                activeQuestionByAll();
                checkPrintTicket();
            }
        }, 500L);
    }

    private void createEditable(int idViewPreguntas, List<Pregunta> preguntas) {
        // Same as create, but each question also gets its stored answer from fr, so fr must
        // already hold the form answer found by the constructor.
        dt = new ViewManager(context, idViewPreguntas);
        dt.removeAllViews();

        for (int i = 0; i < preguntas.size(); i++) {
            p = preguntas.get(i);

            info preguntaObj = new info();

            preguntaObj.pregunta = p.pregunta;
            preguntaObj.fx = p.fx;
            preguntaObj.idP = p.idPregunta;
            preguntaObj.idFormulario = p.idFormulario;

            try {
                preguntaObj.tipo = new Formato().getFormato(p.idFormato).tipo;
            } catch (Exception e) {
                preguntaObj.tipo = "";
                Home.Log("Error: Pregunta '" + p.pregunta + "(" + p.idPregunta + ")' fallo en Formato");
                Home.getInstance.showMessege("Error: Pregunta '" + p.pregunta + "(" + p.idPregunta + ")' fallo en Formato");

                if (Home.debug) e.printStackTrace();
            }

            // An idPreguntaR of -1 here means the question was never answered; the fill*E methods
            // then leave the widget empty.
            preguntaObj.preguntaEditar = new PreguntasRespondidas().getPreguntaR(fr.idFormularioR, p.idPregunta);
            preguntaObj.Pfill = getPf(p.idPregunta);

            switch (p.idTipo) {
                case 1:
                    crearPAbierta(preguntaObj);
                    break;
                case 2:
                    if (preguntaObj.tipo.equals("script")) {
                        crearPAbierta(preguntaObj);
                    } else {
                        createSpinner(preguntaObj);
                    }
                    break;
                case 3:
                    crearPMultiple(preguntaObj);
                    break;
            }

        }
        wScript = Home.getInstance.addScript(scriptWeb.toString());

        //cargar activas
        new Delayed().startTaskUnstoppable(new Delayed.IThreadTask() {
            @Override
            public void doTask() {

                activeQuestionByAll();
                checkPrintTicket();
            }
        }, 500L);
    }

    // Survey logic: builds question views by type, wires up dependencies and observations,
    // and handles the responses of the buro and DDoc flows.
    private void crearPAbierta(info pp) {
        // Chooses the widget by format. Typed text fields also get a BtnNext link to the next
        // question. Anything not listed becomes a plain text field. confPregunta comes last
        // because it is the step that adds the row to lp.
        switch (pp.tipo) {
            case "int":
                pp.createInt();
                confBtnNext(pp);
                break;
            case "float":
                pp.createFloat();
                confBtnNext(pp);
                break;
            case "date":
                pp.createDate();
                break;
            case "img":
                pp.createImg();
                break;
            case "file":
                pp.createFile();
                break;
            case "math":
                pp.createMath();
                break;
            case "gps":
                pp.createGPS();
                break;
            case "caps":
                pp.createCaps();
                confBtnNext(pp);
                break;
            case "name":
                pp.createName();
                confBtnNext(pp);
                break;
            case "script":
                pp.createScript();
                break;
            case "geocode":
                pp.createGeocode();
                break;
            default:
                pp.createString();
                confBtnNext(pp);
                break;
        }
        addObservacion(pp);
        confPregunta(pp);
    }

    private void createSpinner(info pp) {

        // Format names are turned into a code first; a format that is not listed leaves -1, which
        // builds a plain select (special 0).
        int response = -1;

        switch (pp.tipo) {
            case "autocomplete":
                response = 0;
                break;
            case "list":
                response = 1;
                break;
            case "api":
                response = 2;
                break;
            case "b64f":
                response = 3;
                break;
            case "datasource":
                response = 4;
                break;
        }

        switch (response) {
            case 0:
                pp.createAutoComplete();
                break;
            case 1:
                pp.createList();
                break;
            case 2:
                pp.createApi();
                break;
            case 3:
                pp.createB64f();
                break;
            case 4:
                pp.createDataSource();
                break;
            default:
                pp.createSelect();
        }

        addObservacion(pp);

        confPregunta(pp);

    }

    private void crearPMultiple(info pp) {
        // Multi-selects take no format value; the format only decides whether ids or text ids are
        // used, through referenced.
        pp.createSelectMultiple();
        addObservacion(pp);
        confPregunta(pp);
    }

    private void confPregunta(final info pp) {

        // These flags come from the field p, so confPregunta only works while p still holds the
        // question whose row is being built.
        pp.requerir = p.requerir == 1;
        pp.isHidden = p.isHidden == 1;
        pp.saveD1 = p.saveD1 != null && !p.saveD1.equals("");
        pp.nameD1 = p.saveD1;

        pp.setColor();

        // Question id 0 means the row stands for a referenced question, so its dependencies are
        // looked up under _reference.
        int idP = p.idPregunta == 0 ? pp._reference : p.idPregunta;

        DependeciaPregunta dPregunta = new DependeciaPregunta();
        List<DependeciaPregunta> dependencias = dPregunta.getDependeciasP(idP);

        boolean exist;

        // Group the dependencies by indexG
        for (DependeciaPregunta dependencia : dependencias) {
            // Conditions with the same indexG must all hold, and groups are tried one by one.
            // Example: (g1,a),(g1,b),(g2,c) gives {a,b} and {c}, and the question shows when a and
            // b hold, or when c holds.
            exist = true;
            for (GroupDep item : pp.dep) {
                if (item.indexG == dependencia.indexG) {
                    item.ls.add(dependencia);
                    exist = false;
                }
            }

            if (exist) {
                pp.dep.add(new GroupDep(dependencia.indexG, dependencia));
            }
        }


        if (pp.isHidden) {
            pp.setHidden(true);
        }

        // A question with any dependency starts hidden; checkDependsByAll shows it once a group is
        // satisfied.
        if (pp.dep.size() > 0) {
            pp.setHidden(true);
        }


        addP(pp);

    }

    private void addObservacion(info item) {

        // Observation data for the question. Its api fills both api and _api, so resetService can
        // later restore the configured request.
        if (p.po != null) {
            item.tipoP = p.po.tipoP;

            if (!p.po.api.equals("")) {
                item.api = p.po.api;
                item._api = p.po.api;
            }

            // A non-empty second observation is shown on the row, and api is cleared so the
            // service call rebuilds its parameters.
            if (!p.po.observacion2.equals("")) {
                item.o = p.po.observacion2;
                item.api = null;
                ((TextView) item.pack.findViewById(R.id.observacion)).setText(item.o);
                item.pack.findViewById(R.id.obs).setVisibility(View.VISIBLE);
            }
        }

    }

    private void checkPrintTicket() {

        // Needs f; the observed-questions constructor never sets it, so no printer is set up
        // there.
        if (f != null && f.isPrint()) {
            printerManager = new BT_PrinterManager((Activity) context);
            printerManager.startWhitScript();
        }
    }

    private Fill getPf(int idP){
        // Returns the first fill row for the question and removes it from d3, so a row is applied
        // only once. Removing and then returning at once ends the loop before the changed list is
        // read again.
        for (Fill f : d3){
            if (f.idP == idP){
                 d3.remove(f);
                return f;
            }
        }
        return null;
    }

    private void typeDDoc(final info pp, final Respuesta respuesta) {

        // The work waits 100 for InteractiveZone.setTimeout. The parse error path, a null
        // configuration included, since Gson then returns null, stops the loading animation and
        // shows a configuration error.
        Home.getInstance.startAnimating();

        InteractiveZone.setTimeout(100, new InteractiveZone.OnCustomEventListener() {
            @Override
            public void onEvent(LinearLayout item) {
                try {

                    Type listType = new TypeToken<ArrayList<ConfBuroBtn>>() {
                    }.getType();

                    // The answer's d1 holds the ordered list of service steps; the chain always
                    // starts at step 0.
                    List<ConfBuroBtn> btns = new Gson().fromJson(respuesta.d1, listType);

                    if (btns.size() > 0) {
                        DDocInfo(0, btns, pp, respuesta, null);
                    }

                } catch (Exception e) {
                    Home.getInstance.stopAnimating();
                    Home.Log("error: parseo typeDDoc");
                    if (Home.debug) {
                        e.printStackTrace();
                    }
                    pp.failConfPregunta();
                }
            }
        });

    }

    private void DDocInfo(final int index, final List<ConfBuroBtn> bbs, final info pp, final  Respuesta respuesta, final gson_Object previous) {

        // Handles one service step that returns a document: it builds the parameters, calls the
        // service, and decides from the reply whether to stop, pause, reject, accept or jump to
        // another step.
        bb = bbs.get(index);

        // With no errorMessage path, the message path is used to read error text as well.
        if (bb.errorMessage == null) {
            bb.errorMessage = bb.message;
        }

        JsonObject o;

        // A non-null api holds the parameters of an earlier try, for example before a re-login, so
        // they are reused instead of being read again from the questions.
        if(pp.api == null){
            o = new JsonObject();
        }else{
            o = new Gson().fromJson(pp.api, JsonObject.class );
        }



        // false means a required input question was empty; confValuesToUse has already marked the
        // error and shown it.
        if (confValuesToUse(pp, bb, o, respuesta, previous)) {
            new Data(context).consultaTercero_O(o, new DB.Listener() {
                @Override
                public void onLoad(Object response) {
                    Home.messageSync(response, context);
                }

                @Override
                public void onFinished(Object result) {

                    gson_Object data = new gson_Object(result);

                    // The reply is stored in d2 before its error code is checked, so failed
                    // replies are kept as well.
                    saveResponse(bb, data);

                    // HTML error: the page is shown and the question keeps its state. Lost
                    // session: the same step runs again after the session check. Any code below
                    // the HTML code: failure with the server message.
                    if (data.getInt("error") == Data.TypeError.Html.getValue()) {
                        Home.getInstance.stopAnimating();
                        Home.getInstance.showHTML(data.getString("message"));
                    } else if (data.getInt("error") == Data.TypeError.SinSession.getValue()) {
                        Home.getInstance.checkSession(true, new Home.Listener2() {
                            @Override
                            public void onAction() {
                                DDocInfo(index, bbs, pp, respuesta, previous);
                            }
                        });
                    } else if (data.getInt("error") < Data.TypeError.Html.getValue()) {
                        DDocCancel(pp, respuesta, data.getString("message"), false);
                    } else {
                        String value = "";

                        // Conditions are tried in this order and the first match wins: pause,
                        // refuse, set value, response chain, then error message.
                        if(bb.setPause != null && findValue(bb.setPause.path, bb.setPause.name, data).equals(bb.setPause.value)){

                            if (bb.message != null) {
                                value = findValue(bb.message.path, bb.message.name, data);
                            }

                            DDocCancel(pp, respuesta, value, false);
                            pauseP(value);


                        }else if (bb.setRefuse != null && findValue(bb.setRefuse.path, bb.setRefuse.name, data).equals(bb.setRefuse.value)) {
                            List<Fill> filles;
                            try {
                                // A reply without a usable "respuestas" array is treated as no
                                // fill rows at all.
                                filles = new Gson().fromJson(data.getArray("respuestas"), new TypeToken<List<Fill>>(){}.getType());
                            } catch (Exception e) {
                                filles = new ArrayList<>();
                            }

                            if (bb.message != null) {
                                value = findValue(bb.message.path, bb.message.name, data);
                                if (!value.equals("")) {
                                    DDocCancel(pp, respuesta, value, false);
                                    refuseService(value, filles);
                                } else {
                                    refuseService("No hay mensaje", filles);
                                }
                            } else {
                                refuseService("No hay configuracion mensaje", filles);
                            }

                        } else if (bb.setValue != null && findValue(bb.setValue.path, bb.setValue.name,data).equals(bb.setValue.value)) {
                            // On success the configured keys go into d1 and the step's input
                            // questions are locked when the step asks for it.
                            checkSaveD1(bb, data);
                            lockPreguntaR(bb);

                            String pdf = "No hay PDF";
                            String b64;

                            if (bb.message != null) {
                                pdf = findValue(bb.message.path, bb.message.name,data);
                            }
                            // Without its own b64 path, the value read through the message path is
                            // also used as the file content.
                            if (bb.b64 != null) {
                                b64 = findValue(bb.b64.path, bb.b64.name, data);
                            } else {
                                b64 = pdf;
                            }

                            // The third argument becomes the text shown when no file content came
                            // back; the fourth is the file content handed to AddFiles.savePDF.
                            DDocOk(pp, respuesta, pdf, b64, bb.fileType);
                        } else if(bb.response!= null){

                            checkSaveD1(bb, data);

                            String currentResponse;
                            boolean noOption = true;

                            // Each response entry whose value matches starts the step at its
                            // index, with this reply passed on as previous data; an index past the
                            // end fails the question. More than one matching entry starts more
                            // than one step.
                            for (ConfBuroBtn.ParamBuro r : bb.response) {
                                currentResponse = findValue(r.path, r.name, data);
                                if (currentResponse.equals(r.value)) {
                                    noOption = false;
                                    if (r.index < bbs.size()) {
                                        // Clearing api makes the next step build its own
                                        // parameters instead of reusing this step's request.
                                        pp.api = null;
                                        DDocInfo(r.index, bbs, pp, respuesta, data);
                                    } else {
                                        DDocCancel(pp, respuesta, "No hay SetValue", false);
                                    }
                                }
                            }

                            // No entry matched, so the question fails with the error text read
                            // from the reply.
                            if (noOption) {
                                String mess;
                                if (bb.errorMessage != null) {
                                    mess = findValue(bb.errorMessage.path, bb.errorMessage.name,data);
                                } else {
                                    mess = " falta message";
                                }
                                DDocCancel(pp, respuesta, "Error en condición response: " + mess, false);
                            }
                        } else if (bb.errorMessage != null) {
                            // An errorMessage path that finds nothing falls back to the reply's
                            // top-level "message".
                            value = findValue(bb.errorMessage.path, bb.errorMessage.name,data);
                            if (value.equals("")) value = data.getString("message");
                            DDocCancel(pp, respuesta, value, false);
                        } else {
                            DDocCancel(pp, respuesta, data.getString("message"), false);
                        }


                    }


                }

                @Override
                public void onProgress(int progress) {
                }
            });
        }

    }

    private void typeBuro(final info pp, final Respuesta respuesta, final boolean isBack) {

        // The answer id is recorded before the call, so a failed call still leaves the question
        // tied to its configured answer.
        pp.idR = respuesta.idRespuesta;

        Home.getInstance.startAnimating();

        InteractiveZone.setTimeout(100, new InteractiveZone.OnCustomEventListener() {
            @Override
            public void onEvent(LinearLayout item) {
                try {

                    Type listType = new TypeToken<ArrayList<ConfBuroBtn>>() {
                    }.getType();

                    // Same parsing as typeDDoc; isBack is passed down so the final value opens a
                    // list for list questions (true) or is written as text for api questions
                    // (false).
                    List<ConfBuroBtn> btns = new Gson().fromJson(respuesta.d1, listType);

                    if (btns.size() > 0) {
                        buroInfo(0, btns, pp, respuesta, null, isBack);
                    }

                } catch (Exception e) {
                    Home.getInstance.stopAnimating();
                    Home.Log("error: parseo typeBuro");
                    if (Home.debug) {
                        e.printStackTrace();
                    }
                    pp.failConfPregunta();
                }
            }
        });

    }

    private void buroInfo(final int index, final List<ConfBuroBtn> bbs, final info pp, final Respuesta respuesta, final gson_Object previous, final boolean isBack) {

        // Same step machine as DDocInfo, but a successful step needs a non-empty value through the
        // message path; that value goes to buroOk.
        bb = bbs.get(index);

        if (bb.errorMessage == null) {
            bb.errorMessage = bb.message;
        }

        JsonObject o;

        if(pp.api == null){
            o = new JsonObject();
        }else{
            o = new Gson().fromJson(pp.api, JsonObject.class );
        }

        // isBack and the reply are passed unchanged through the session retry and the response
        // chain.
        if (confValuesToUse(pp, bb, o, respuesta, previous)) {

            new Data(context).consultaTercero_O(o, new DB.Listener() {
                @Override
                public void onLoad(Object response) {
                    Home.messageSync(response, context);
                }

                @Override
                public void onFinished(Object result) {

                    gson_Object data = new gson_Object(result);

                    saveResponse(bb, data);

                    if (data.getInt("error") == Data.TypeError.Html.getValue()) {
                        Home.getInstance.stopAnimating();
                        Home.getInstance.showHTML(data.getString("message"));
                    } else if (data.getInt("error") == Data.TypeError.SinSession.getValue()) {

                        Home.getInstance.checkSession(true, new Home.Listener2() {
                            @Override
                            public void onAction() {
                                buroInfo(index, bbs, pp, respuesta, previous, isBack);
                            }
                        });

                    } else if (data.getInt("error") < Data.TypeError.Html.getValue()) {
                        buroCancel(pp, respuesta, data.getString("message"), false);
                    } else {

                        String value = "";

                        // Pause comes first, so a paused reply never reaches the refuse or value
                        // checks.
                        if(bb.setPause != null && findValue(bb.setPause.path, bb.setPause.name, data).equals(bb.setPause.value)){

                            if (bb.message != null) {
                                value = findValue(bb.message.path, bb.message.name, data);
                            }

                            buroCancel(pp, respuesta, value, false);
                            pauseP(value);

                        }else if (bb.setRefuse != null && findValue(bb.setRefuse.path, bb.setRefuse.name, data).equals(bb.setRefuse.value)) {

                            List<Fill> filles;

                            try {
                                filles = new Gson().fromJson(data.getArray("respuestas"), new TypeToken<List<Fill>>(){}.getType());
                            } catch (Exception e) {
                                filles = new ArrayList<>();
                            }

                            if (bb.message != null) {
                                value = findValue(bb.message.path, bb.message.name, data);
                                if (!value.equals("")) {
                                    buroCancel(pp, respuesta, value, false);
                                    refuseService(value, filles);
                                } else {
                                    refuseService("No hay mensaje", filles);
                                }
                            } else {
                                refuseService("No hay configuracion mensaje", filles);
                            }

                        } else if (bb.setValue != null &&  findValue(bb.setValue.path, bb.setValue.name,data).equals(bb.setValue.value)) {

                            checkSaveD1(bb, data);
                            lockPreguntaR(bb);

                            // A set-value match whose message value is empty still fails the
                            // question with "No hay mensaje".
                            if (bb.message != null) {
                                value = findValue(bb.message.path, bb.message.name,data);
                                if (value.equals("")) {
                                    buroCancel(pp, respuesta, "No hay mensaje", false);
                                } else {
                                    buroOk(pp, respuesta, value, isBack);
                                }
                            } else {
                                buroCancel(pp, respuesta, "No hay configuracion mensaje", false);
                            }

                        }else if(bb.response!= null){

                            checkSaveD1(bb, data);

                            String currentResponse;
                            boolean noOption = true;

                            for (ConfBuroBtn.ParamBuro r : bb.response) {

                                currentResponse = findValue(r.path, r.name, data);
                                if (currentResponse.equals(r.value)) {
                                    noOption = false;
                                    if (r.index < bbs.size()) {
                                        pp.api = null;
                                        buroInfo(r.index, bbs, pp, respuesta, data, isBack);
                                    } else {
                                        buroCancel(pp, respuesta, "No hay SetValue", false);
                                    }
                                }
                            }

                            if (noOption) {
                                String mess;
                                if (bb.errorMessage != null) {
                                    mess = findValue(bb.errorMessage.path, bb.errorMessage.name, data);
                                } else {
                                    mess = " falta message";
                                }
                                buroCancel(pp, respuesta, "Error en condición response: " + mess, false);
                            }
                        } else if (bb.errorMessage != null) {
                            value = findValue(bb.errorMessage.path, bb.errorMessage.name,data);
                            if (value.equals("")) value = data.getString("message");
                            buroCancel(pp, respuesta, value, false);
                        } else {
                            buroCancel(pp, respuesta, data.getString("message"), false);
                        }

                    }

                }

                @Override
                public void onProgress(int progress) {
                }
            });
        }

    }


    private void typeFill(info question, Respuesta respuesta){
        // Used by autocomplete questions; the answer id is recorded first, as typeBuro does.
        question.idR = respuesta.idRespuesta;
        Home.getInstance.startAnimating();

        InteractiveZone.setTimeout(100, new InteractiveZone.OnCustomEventListener() {
            @Override
            public void onEvent(LinearLayout layout) {
                try {
                    Type confType = new TypeToken<ArrayList<ConfBuroBtn>>() {}.getType();
                    // A null or invalid configuration lands in the catch block, which stops the
                    // animation and shows a configuration error.
                    List<ConfBuroBtn> btns = new Gson().fromJson(respuesta.d1, confType);
                    if(btns.size() > 0 ){
                        FillInfo(0, btns, question, respuesta, null);
                    }
                } catch (Exception e) {
                    Home.getInstance.stopAnimating();
                    Home.Log("error: parseo typeFill");
                    if(Home.debug)e.printStackTrace();
                    question.failConfPregunta();
                }
            }
        });
    }

    private void FillInfo(final int index, final List<ConfBuroBtn> dataLlenado, final info question, final Respuesta respuesta, final gson_Object dataConsultaTercero){
        // Same step machine as DDocInfo, written with early returns; on success the reply's
        // "respuestas" rows fill other questions through fillOk.
        bb = dataLlenado.get(index);
        if(bb.errorMessage == null)bb.errorMessage = bb.message;

        JsonObject json = question.api == null ? new JsonObject() : new Gson().fromJson(question.api, JsonObject.class);

        // No cancel call here: confValuesToUse has already reported the missing input.
        if(!confValuesToUse(question, bb, json, respuesta, dataConsultaTercero))return;

        new Data(context).consultaTercero_O(json, new DB.Listener() {
            @Override
            public void onLoad(Object o) {
                Home.messageSync(o, context);
            }

            @Override
            public void onFinished(Object o) {
                gson_Object solicitud = new gson_Object(o);

                saveResponse(bb, solicitud);

                if(solicitud.getInt("error") == Data.TypeError.Html.getValue()){
                    Home.getInstance.stopAnimating();
                    Home.getInstance.showHTML(solicitud.getString("message"));
                    return;
                }else if(solicitud.getInt("error") == Data.TypeError.SinSession.getValue()){
                    Home.getInstance.checkSession(true, new Home.Listener2() {
                        @Override
                        public void onAction() {
                            FillInfo(index, dataLlenado, question, respuesta, dataConsultaTercero);
                        }
                    });
                    return;
                }

                // The HTML code was handled above, so this branch covers codes above it; codes
                // below it fail in the else part with the server message.
                if(solicitud.getInt("error") >= Data.TypeError.Html.getValue()){
                    String message = "";

                    if(bb.setPause != null &&
                            findValue(bb.setPause.path, bb.setPause.name, solicitud)
                                    .equals(bb.setPause.value)){

                        if(bb.message != null){
                            message = findValue(bb.message.path, bb.message.name, solicitud);
                        }

                        fillCancel(question, respuesta, message, false );
                        pauseP(message);
                        return;
                    }
                    if(bb.setRefuse != null &&
                            findValue(bb.setRefuse.path, bb.setRefuse.name, solicitud)
                                    .equals(bb.setRefuse.value)){
                        List<Fill> fills;

                        try {
                            Type fillType = new TypeToken<List<Fill>>() {}.getType();
                            fills = new Gson().fromJson(solicitud.getArray("respuestas"), fillType);
                        } catch (Exception e) {
                            fills = new ArrayList<>();
                        }

                        if(bb.message != null){
                            message = findValue(bb.message.path, bb.message.name, solicitud);
                            if(!message.equals("")){
                                fillCancel(question,respuesta, message, false);
                                refuseService(message, fills);
                                return;
                            }
                            refuseService("No hay mensaje", fills);
                            return;
                        }
                        refuseService("No hay configuracion mensaje", fills);
                        return;
                    }

                    if(bb.setValue != null &&
                            findValue(bb.setValue.path, bb.setValue.name, solicitud)
                                    .equals(bb.setValue.value)){

                        checkSaveD1(bb, solicitud);
                        lockPreguntaR(bb);

                        List<Fill> fills;
                        if(bb.message != null){
                            message = findValue(bb.message.path, bb.message.name, solicitud);
                            if(message.equals("")){
                                fillCancel(question,respuesta, "No hay mensaje", false);
                                return;
                            }
                            // A set-value reply with a bad or missing "respuestas" array still
                            // succeeds, with no rows to fill.
                            try {
                                Type fillType = new TypeToken<List<Fill>>() {}.getType();
                                fills = new Gson().fromJson(solicitud.getArray("respuestas"), fillType);
                            } catch (Exception e) {
                                fills = new ArrayList<>();
                                if(Home.debug) {
                                    Home.Log("Error:FillInfo-setValue(respuestas)");
                                    e.printStackTrace();
                                }
                            }
                            fillOk(question, respuesta, message, fills);
                            return;
                        }
                        fillCancel(question,respuesta, "No hay configuracion mensaje", false);
                        return;
                    }

                    if(bb.response != null){
                        checkSaveD1(bb, solicitud);

                        // Every matching entry starts its step, the same way as in buroInfo; only
                        // when none match does the question fail.
                        boolean emptyCondition = true;
                        for(ConfBuroBtn.ParamBuro search: bb.response){
                            if(findValue(search.path, search.name, solicitud).equals(search.value)){
                                if(search.index < dataLlenado.size()){
                                    question.api = null;
                                    FillInfo(search.index, dataLlenado, question, respuesta, solicitud);
                                }else fillCancel(question,respuesta, "No hay SetValue", false);
                                emptyCondition = false;
                            }
                        }
                        if(emptyCondition){
                            fillCancel(question,respuesta,
                                    "Error en condición response: " +
                                            (bb.errorMessage != null ?
                                                    findValue(bb.errorMessage.path, bb.errorMessage.name, solicitud):
                                                    " falta message"),
                                    false);
                        }
                    }else if(bb.errorMessage != null){
                        message = findValue(bb.errorMessage.path, bb.errorMessage.name, solicitud);
                        fillCancel(question,respuesta,
                                message.equals("") ? solicitud.getString("message") : message,
                                false);
                    }else fillCancel(question, respuesta, solicitud.getString("message"), false);
                }else{
                    fillCancel(question, respuesta, solicitud.getString("message"), false);
                }
            }

            @Override
            public void onProgress(int progress) {

            }
        });
    }

    private boolean confValuesToUse(info questionInfo, ConfBuroBtn confBtn, JsonObject params, Respuesta respuesta, gson_Object dataConsultaT){
        // Question values are read only on a first try (api null). Each listed question that is in
        // lp gives its value; a required one that is empty gets focus and fails the call.
        // Questions not in lp are looked up among earlier answered forms.
        if(questionInfo.api == null && confBtn.preguntas != null){
            for(ConfBuroBtn.PreguntaBuro search: confBtn.preguntas){
                boolean saveUserInput = true;
                for(info question: lp){
                    if(question.idP == search.idPregunta){
                        // requerir 0 makes the input optional: an empty optional question is still
                        // sent, usually as an empty string.
                        if(!question.selected() && search.requerir != 0){
                            question.focus();
                            // The failure routine is chosen by the format of the question that
                            // started the call: "respuestas" uses fillCancel, "b64f" uses
                            // DDocCancel, and every other format uses buroCancel.
                            switch (questionInfo.tipo){
                                case "respuestas":
                                    fillCancel(questionInfo, respuesta, "Falta " + question.pregunta,true);
                                    break;
                                case "b64f":
                                    DDocCancel(questionInfo, respuesta, "Falta " + question.pregunta,true);
                                    break;
                                case "api":
                                default:
                                    buroCancel(questionInfo, respuesta, "Falta " + question.pregunta,true);
                                    break;
                            }
                            return false;
                        }
                        // Date questions are sent in the step's format, for example a format of
                        // yyyy-MM-dd; other questions send their value with ids.
                        saveParam(params, search.alias, question.checkPicker() ?
                                question.picker.adapter.getCustomDate(search.format) :
                                question.getObservacion(true));
                        saveUserInput = false;
                    }
                }

                // saveUserInput is still true only when no question in lp had this id.
                if(saveUserInput)saveParam(params, search.alias, findValuePR(search.idPregunta, search.format));
            }
        }

        if(confBtn.extra != null){
            // Constant values from the configuration, sent as they are.
            for (ConfBuroBtn.ParamBuro extra : confBtn.extra) saveParam(params, extra.name, extra.value);
        }

        if(confBtn.api != null){
            // Values from d1 go under their alias; missing or empty keys are left out.
            gson_Object extraParams = new gson_Object(d1);

            for (ConfBuroBtn.ParamBuro search : confBtn.api){
                String value = extraParams.getString(search.name);
                if(!value.equals(""))saveParam(params, search.alias, value);
            }
        }
        if(confBtn.usuario != null){
            for (ConfBuroBtn.ParamBuro user : confBtn.usuario){
                // User values looked up by name; empty ones are left out.
                String value = Home.getInstance.u.findValue(user.name);
                if(!value.equals(""))saveParam(params, user.alias,value);
            }
        }

        if(confBtn.prospecto != null){
            for(ConfBuroBtn.ParamBuro prospecto : confBtn.prospecto){
                // Names are compared without regard to case, and ids that are null or 0 are left
                // out, so the service gets no placeholder ids.
                switch (prospecto.name.toLowerCase()) {
                    case "idformulario":
                        if (questionInfo.idFormulario != null && questionInfo.idFormulario != 0) {
                            saveParam(params, prospecto.alias, questionInfo.idFormulario.toString());
                        }

                        break;
                    case "idencuesta":
                        if (idEncuesta != 0) {
                            saveParam(params, prospecto.alias, String.valueOf(idEncuesta));
                        }

                        break;
                    case "idpregunta":
                        if (questionInfo.idP != 0) {
                            saveParam(params, prospecto.alias, String.valueOf(questionInfo.idP));
                        }

                        break;
                    case "idprospecto":
                        if (this.idProspecto != null && this.idProspecto != 0) {
                            saveParam(params, prospecto.alias, this.idProspecto.toString());
                        }
                        break;
                    case "idcredito":
                        if (this.idCredito != null && this.idCredito != 0) {
                            saveParam(params, prospecto.alias, this.idCredito.toString());
                        }

                        break;
                }
            }
        }

        // Runs last, so values from the previous step's reply replace any earlier key with the
        // same alias.
        confParameters(confBtn, params, dataConsultaT);

        // The full parameter set is kept on the question, so a retry of this step sends the same
        // values.
        questionInfo.api = params.toString();
        return true;
    }

    private String findValuePR(int idPregunta, String format){
        // Without an activity record there is nothing answered before to search.
        if(idRegistroActividad == null)return "";
        try {
            List<EncuestaRespondida> encuestasR = new EncuestaRespondida().getEncuestasR_RC(idRegistroActividad, idCredito, idProspecto);

            for (EncuestaRespondida encuestaR : encuestasR) {
                // Only answered forms looked up with the flag 1 are searched, and the first
                // answered question found wins.
                List<FormularioRespondido> formulariosR = new FormularioRespondido().getFormulariosR_ER(encuestaR.idEncuestaR, 1);
                for (FormularioRespondido formularioR :
                        formulariosR) {
                    PreguntasRespondidas preguntaR = new PreguntasRespondidas().getPreguntaR(formularioR.idFormularioR, idPregunta);
                    if (preguntaR.idPreguntaR != -1) {
                        // With a format, the stored value is read as a date and written again, for
                        // example as dd/MM/yyyy.
                        return (format == null || format.equals("")) ?
                                preguntaR.observacion :
                                new Date_Picker.DateTime().setCalendar(preguntaR.observacion).getCustomDate(format);
                    }
                }
            }
        } catch (Exception e) {
            Home.Log("Error:findValuePR");
            if(Home.debug)e.printStackTrace();
        }
        return "";
    }

    private void confParameters(ConfBuroBtn confBtn, JsonObject params, gson_Object dataConsultaT){
        if(confBtn.parameters != null && dataConsultaT != null) {
            for(ConfBuroBtn.ParamBuro search : confBtn.parameters) {
                String value = findValue(search.path, search.name, dataConsultaT);
                saveParam(params, search.alias, value);
            }
        }
    }

    private String findValue(String path, String name, gson_Object dataTemporal){
        // Any failure, such as a missing key, a bad index or a null path part, gives "".
        try {
            if(path != null && !path.equals("")){
                // A path like "datos/items[1]/id" is split into parts; new ArrayList is needed
                // because the recursive overload removes parts, which the fixed-size list from
                // Arrays.asList does not allow.
                String[] array = path.split("/");
                ArrayList<String> arrayPath = new ArrayList<>(Arrays.asList(array));
                return findValue(arrayPath, dataTemporal);
            }else return dataTemporal.getString(name);
        } catch (Exception e) {
            return "";
        }
    }

    // Walks a "/"-separated path; a segment like "name[2]" indexes into an array
    private String findValue(List<String> path, gson_Object dataTemporal){
        // Example: ["a","b[2]"] reads object a, then array b of it, and returns element 2 as a
        // string. The list is used up part by part as the search goes down.
        if(path.size() == 1){
            if(path.get(0).contains("[")){
                String[] fieldArray = path.get(0).split("\\[");

                JsonArray array = dataTemporal.getArray(fieldArray[0]);
                String  index = fieldArray[1];

                // The index is what lies between "[" and "]"; a non-numeric index throws, and the
                // caller turns that into "".
                JsonElement get = array.get(Integer.valueOf(index.replace("]", "")));
                return get.getAsString();
            }
            return dataTemporal.getString(path.get(0));
        }else{
            if(path.get(0).contains("[")){
                String[] fieldArray = path.get(0).split("\\[");

                JsonArray array = dataTemporal.getArray(fieldArray[0]);
                String  index = fieldArray[1];

                gson_Object nextElement = new gson_Object(array.get(Integer.valueOf(index.replace("]", ""))).getAsJsonObject());
                path.remove(0);
                return findValue(path, nextElement);
            }
            String nextPathName = path.get(0);
            path.remove(0);
            return findValue(path, dataTemporal.getGObject(nextPathName));
        }
    }

    private String getJavascriptFunction(ConfBuroBtn confBtn){
        // Builds a call such as calc(12,null,"abc"), where calc is the step's setValue path and
        // the arguments are the current answers of the listed questions, in the order the
        // configuration gives.
        StringBuilder functionBuffer = new StringBuilder();
        if(lp != null && confBtn.preguntas != null){
            functionBuffer.append(confBtn.setValue.path);
            functionBuffer.append("(");
            for(ConfBuroBtn.PreguntaBuro search : confBtn.preguntas){
                // Double quotes are removed and backslashes doubled so that a value cannot close
                // the string literal around it.
                String value = getValueIfExist(search.idPregunta).replaceAll("\"", "").replace("\\", "\\\\");

                // An empty answer becomes a JavaScript null, so the script can tell a missing
                // value apart from "".
                if(value.equals("")) functionBuffer.append("null,");
                else{
                    if(confBtn.noParse == 0){
                        try {
                            // When noParse is 0, values that parse as a float, such as 12 or 3.5,
                            // are passed as numbers; all others are quoted.
                            Float.valueOf(value);
                            functionBuffer.append(value);
                            functionBuffer.append(",");
                        }catch (Exception e){
                            functionBuffer.append("\"");
                            functionBuffer.append(value);
                            functionBuffer.append("\",");
                        }
                    }else{
                        functionBuffer.append("\"");
                        functionBuffer.append(value);
                        functionBuffer.append("\",");
                    }
                }
            }
            // Removes the last character, which after at least one argument is the trailing comma.
            if(functionBuffer.length() > 1)functionBuffer.setLength(functionBuffer.length() - 1);
            functionBuffer.append(")");
        }
        return functionBuffer.toString();
    }

    private String getValueIfExist(int idPregunta){
        // "" when the question is not in lp, or its value is null, blank or the text "null".
        String value = "";
        boolean findQuestion = false;
        for(info question: lp){
            if(question.idP == idPregunta){
                findQuestion = true;
                value = question.getObservacion(true);
                break;
            }
        }
        if(!findQuestion)return "";
        if(value == null)return "";
        return value.trim().equals("") || value.equals("null") ? "" : value;
    }

    private void lockPreguntaR(ConfBuroBtn btn){
        // Locks only when the step asks for it (readOnly 1); listed questions that are not in lp
        // are skipped.
        if(btn.readOnly == 1 && btn.preguntas != null){
            for(ConfBuroBtn.PreguntaBuro item : btn.preguntas){
                for (info question : lp){
                    if(question.idP == item.idPregunta){
                        question.setReadOnly(true);
                    }
                }
            }
        }
    }

    private void confBtnNext(info question){
        // BtnNext links the field to the questions in lp; the question itself is not in lp yet at
        // this point.
        if(question != null)new BtnNext(question, lp);
    }

    private void buroCancel(info question, Respuesta respuesta, String msg, boolean mostrarAlerta){
        // An alert (a missing input) clears the question's service value and shows a popup.
        // Without it, the error text becomes the question's visible answer, with ' turned into ",
        // and the question is marked wrong.
        question.setIncorrect(true);
        if(mostrarAlerta){
            question.resetService();
            question.checkPsMath();
            Home.getInstance.showMessege(msg);
        }else{
            responseBuro(question, msg.replaceAll("'", "\""), respuesta);
        }
        Home.getInstance.stopAnimating();
    }

    private void buroOk(info question, Respuesta respuesta, String response, boolean showPopUp){
        // Success clears api, so the next request rebuilds its parameters. List questions
        // (showPopUp) read the value as a list of options; the rest show it as text.
        question.setIncorrect(false);
        question.api = null;
        if(showPopUp)confListP(question, response, respuesta);
        else responseBuro(question,response.replaceAll("'", "\"") , respuesta);
        Home.getInstance.stopAnimating();
    }

    private void responseBuro(info questionInfo, String response, Respuesta respuesta){
        // The text shown and the stored value are both the response; dependent service questions
        // are reset and formulas worked out again.
        questionInfo.setBuro(response, response, respuesta);
        questionInfo.checkSeviceDepend();
        questionInfo.checkPsMath();
        checkComplete();
    }

    private void DDocCancel(info question, Respuesta respuesta,String msg, boolean mostrarAlerta){
        // Same failure handling as buroCancel, but the text goes to the file row of a document
        // question.
        question.setIncorrect(true);
        if(mostrarAlerta){
            question.resetService();
            question.checkPsMath();
            Home.getInstance.showMessege(msg);
        }else{
            responseDDoc(question, msg.replaceAll("'", "\""), respuesta);
        }
        Home.getInstance.stopAnimating();
    }

    private void DDocOk(info question, Respuesta respuesta,String b64, String nameB64, String path){
        question.setIncorrect(false);
        // An empty file content means nothing was saved: the row shows the text from the message
        // path, or "PDF vacío" when that is empty too.
        if(nameB64.equals("")){
            responseDDoc(question, b64.equals("") ? "PDF vacío" : b64, respuesta);
        }else{
            List<FileActividad> files = new ArrayList<>();
            question.api = null;
            // The returned file is saved through AddFiles, and every saved file is attached to the
            // question with the current user's id.
            List<InfoFile> infoFiles = AddFiles.savePDF(nameB64, path);
            for(InfoFile item : infoFiles){
                files.add(new FileActividad(item.idF, item.name, Integer.valueOf(Home.getInstance.u.idGestor), item.tipo));
            }
            question.btn.files = files;
            StringBuilder names = new StringBuilder();
            for(InfoFile item : infoFiles)names.append(item.name).append("\t");
            // The row shows the saved file names separated by tabs.
            responseDDoc(question,  names.toString(), respuesta);
        }
        Home.getInstance.stopAnimating();
    }

    private void responseDDoc(info questionInfo, String response, Respuesta respuesta){
        questionInfo.setB64(response, respuesta);
        questionInfo.checkSeviceDepend();
        questionInfo.checkPsMath();
        checkComplete();
    }

    private void fillCancel(info question, Respuesta respuesta, String msg, boolean mostrarAlerta){
        // No quote replacement here, because responseFill does it.
        question.setIncorrect(true);
        if(mostrarAlerta){
            question.resetService();
            question.checkPsMath();
            Home.getInstance.showMessege(msg);
        }
        else {
            responseFill(question, msg, respuesta);
        }
        Home.getInstance.stopAnimating();
    }

    private void fillOk(info pregunta, Respuesta r, String response, List<Fill> l) {
        // Each incoming row updates the d3 row of the same question, or is added when there is
        // none.
        pregunta.setIncorrect(false); //Si viene correcto, quitar color rojo del contorno
        if (l == null) {
            l = new ArrayList<>();
        }
        pregunta.api = null;
        for (Fill lI : l) {
            boolean add = true;
            for (Fill fills : d3) {
                if (fills.idP == lI.idP) {
                    fills.idR = lI.idR;
                    fills.r = lI.r;
                    fills.idRT = lI.idRT;
                    fills.b64 = lI.b64;
                    fills.format = lI.format;
                    add = false;
                    break;
                }
            }
            if (add)
                d3.add(lI);
        }
        // fillR then puts the merged rows into their questions; the edit flag it sets keeps the
        // filled values from starting more resets.
        fillR();
        responseFill(pregunta, response, r);
        Home.getInstance.stopAnimating();
    }

    private void responseFill(info pregunta, String response, Respuesta r) {
        // ' becomes " in both the shown and the stored value.
        pregunta.setAutoComplete(response.replaceAll("'", "\""), r);
        pregunta.checkSeviceDepend();
        pregunta.checkPsMath();
        checkComplete();
    }

    private void confListP(final info pregunta, String response, Respuesta r) {


        Type type1 = new TypeToken<ArrayList<ListP>>() {
        }.getType();
        // The value must be a JSON array of options. The question shows "Ok" and keeps the answer
        // id, but its value is set only once an option is picked.
        List<ListP> lists = new Gson().fromJson(response, type1);
        pregunta.setBuroList_incompleto("Ok", r);
        // Multiple questions get a multi-select whose choices are stored as a JSON array; the
        // others get a single spinner storing the picked option as JSON.
        if (pregunta.multiple) {
            pregunta.sM = new ListP().createSpinnerM(lists, pregunta.pack, R.id.spnM, R.id.textM, R.layout.default_drop_down_m, pregunta.pregunta,
                    "name", new DB.SpinM.ListenerSelected() {
                        @Override
                        public void onSelected(List<Object> oL) {
                            pregunta.setBuroList_full(new Gson().toJson(oL));
                            pregunta.checkSeviceDepend();
                            pregunta.checkPsMath();
                            checkComplete(); //onChange de buro lists
                        }
                    }
            );
        } else {
            pregunta.sms = new ListP().createSpinner(lists, pregunta.pack, R.id.spn, R.layout.default_spinner_e, R.layout.default_drop_down, "name",
                    new Execute.Listener() {
                        @Override
                        public void onChange(Object o) {
                            pregunta.setBuroList_full(new Gson().toJson(o));
                            pregunta.checkSeviceDepend();
                            pregunta.checkPsMath();
                            checkComplete(); //onChange de buro lists
                        }
                    }
            ).setPrompt("Escoja opción");
        }
    }

    private void filtrarQuestion(Integer idPr, String where) {
        // Skipped while values are being filled in by code, so restored child answers are not
        // cleared by a parent's filter.
        if (edit) {
            return;
        }

        for (FiltroP fp : filtros) {
            if (fp.parent.equals(idPr)) {

                // The child list is limited to answers whose key matches the parent's chosen text
                // id. Example: parent 10 picks "A7", so child 11 gets the where for 11 and "A7",
                // or for its _reference when that is set.
                fp.pregunta.spnS.setWhere(new Respuesta().getWhereRespuestas_FK(fp._reference != null ? fp._reference : fp.pregunta.idP, where));
                fp.pregunta.resetDatasource();
            }
        }
    }

    private void clearfiltrarQuestion(Integer idPr) {
        // Each child of the parent loses its filter and its current choice.
        for (FiltroP fp : filtros)
            if (fp.parent.equals(idPr)) {
                fp.pregunta.spnS.clear();
                fp.pregunta.resetDatasource();
            }

    }


    private void activeQuestionByAll() {
        // Visibility comes first, so questions hidden by a rule are reset before the formulas read
        // their values; colours come last.
        checkDependsByAll();
        checkAllPMath();
        checkColor();
    }

    private void checkDependsByAll() {
        // Every pair of questions is checked. For each condition of p2 that has p1 as parent,
        // ready is worked out from p1's current value; p2 then shows or hides.
        for (info p1 : lp) {
            for (info p2 : lp) {
                for (GroupDep gp2 : p2.dep) {
                    for (DependeciaPregunta dp2 : gp2.ls) {
                        if (dp2.parent != null && dp2.parent.equals(p1.idP)) {
                            // Checked in this order: text value; date, as the time from now in the
                            // condition's unit; service text; select answer id; files present;
                            // datasource text id; any multi-select choice; submitted file; label
                            // text. A parent with no value makes the condition false.
                            if (p1.isNotEmptyText()) {
                                dp2.ready = checkValueByOperator(dp2, p1.texto.getText().toString(), null);
                            } else if (p1.isNotEmptyPicker()) {
                                // Example: a date parent 30 days away with unit days, operator 3
                                // and value 15 is ready, since 30 > 15.
                                dp2.ready = checkValueByOperator(dp2.idOperador, (float) p1.picker.adapter.dateDiffNow(dp2.idUnidad), dp2.getValorR());
                            } else if (p1.isNotEmptyService() && (p1.special == 2 || p1.special == 4)) {
                                dp2.ready = checkValueByOperator(dp2, p1.getTextMSG(), p1.idR);
                            } else if (p1.isNotEmptySpinner() && (p1.special == 0 || p1.special == 3)) {
                                dp2.ready = checkValueByOperator(dp2, null, p1.idR);
                            } else if (p1.isNotEmptySpinner() && p1.special == 5) {
                                dp2.ready = p1.btn.files.size() > 0;
                            } else if (p1.isNotEmptySpinner() && p1.special == 6) {
                                dp2.ready = checkValueByOperator(dp2.idOperador, p1.idRT, dp2.valorT);
                            } else if (p1.isNotEmptySpinnerM()) {
                                // Ready when any chosen answer meets the condition; the loop stops
                                // at the first that does.
                                List<Respuesta> selected = p1.spnM.getSelected();
                                for (Respuesta s : selected) {
                                    dp2.ready = checkValueByOperator(dp2, s.IDT, s.idRespuesta);
                                    if (dp2.ready) break;
                                }
                            } else if (p1.isNotEmptySubmit()) {
                                dp2.ready = true;
                            } else {
                                dp2.ready = p1.isNotEmptyLabel();
                            }
                        } else if (dp2.isFieldD1()) {

                            // A condition on a d1 field compares its expected text exactly with
                            // the current value of that key.
                            gson_Object gson_object = new gson_Object(d1);
                            dp2.ready = dp2.valorT.equals(gson_object.getString(dp2.fieldD1));

                        }
                    }
                }
                p2.checkToShow();
            }
        }
    }

    private boolean checkValueByOperator(DependeciaPregunta dependeciaPregunta, String idT, Integer idR) {
        // When the condition names a parent answer id, only that id is compared and the text is
        // ignored.
        if (dependeciaPregunta.parentR != null) {
            return dependeciaPregunta.parentR.equals(idR);
        }
        else if (idT != null && !idT.equals("")) {
            try {
                // Both sides numeric: compared as floats, for example "25" against "18" with
                // operator 3 is true. Otherwise, or when the expected value is missing, they are
                // compared as text.
                float i = Float.valueOf(idT);
                Float valor = Float.valueOf(dependeciaPregunta.getValor());
                return checkValueByOperator(dependeciaPregunta.idOperador, i, valor);
            } catch (Exception e) {
                // Not numeric: compare as text
                try {
                    return checkValueByOperator(dependeciaPregunta.idOperador, idT, dependeciaPregunta.getValor());
                } catch (Exception ee) {
                    return false;
                }
            }
        }
        // An empty or null text with no parent answer id is never ready.
        return false;
    }

    private boolean checkValueByOperator(Integer operacion, float value, Float referente) {
        // referente is a Float, so == and != below compare numbers after unboxing, not objects; a
        // null referente is always false.
        if (referente == null) {
            return false;
        }
        //igual a
        if (operacion == 1) {
            return value == referente;
        }//diferente a
        else if (operacion == 2) {
            return value != referente;
        }//mayor
        else if (operacion == 3) {
            return value > referente;
        }//menor
        else if (operacion == 4) {
            return value < referente;
        }//mayor a igual
        else if (operacion == 5) {
            return value >= referente;
        }//menor a igual
        else if (operacion == 6) {
            return value <= referente;
        }
        // Operators other than 1 to 6 are false.
        return false;
    }

    private boolean checkValueByOperator(Integer operacion, String value, String referente) {

        if (referente == null || value == null) {
            return false;
        }

        //igual a
        if (operacion == null || operacion == 1) {
            return value.equals(referente);
        }
        //diferente a
        else if (operacion == 2) {
            return !value.equals(referente);
        }
        return false;
    }

    private void saveParam(JsonObject d, String name, String value) {
        d.addProperty(name, value);
    }

    private void checkSaveD1(ConfBuroBtn cb, gson_Object data) {
        // Type "p" copies the value of the answered question whose id is the path (dates in the
        // given format); type "r" reads the path from the reply, using it as the name too, so a
        // plain top-level key also works.
        if (cb.save != null)
            for (ConfBuroBtn.SaveParamBuro s : cb.save) {
                switch (s.type.toLowerCase()) {
                    case "p":
                        for (info pq : lp) {
                            if (s.path.equals(String.valueOf(pq.idP))) {
                                if (pq.selected())
                                    saveD1(s.alias, !pq.checkPicker() ? pq.getObservacion(true) : pq.picker.adapter.getCustomDate(s.format));
                            }
                        }
                        break;
                    case "r":
                        String valor = findValue(s.path, s.path, data);
                        saveD1(s.alias, valor);
                        break;
                }
            }
    }


    private void saveD1(String key, String valor) {
        // Empty values are dropped, so an empty answer never clears a key that is already there.
        if (!valor.equals("")) {
            d1.addProperty(key, valor);
        }
    }

    private void saveResponse(ConfBuroBtn cb, gson_Object data) {
        try {
            if (cb.saveResponse != null) {
                // The whole reply is stored under the configured name and replaces any earlier
                // reply with that name.
                d2.put(cb.saveResponse.name, new JSONObject(data.toString()));
            }
        } catch (Exception e) {
            Home.Log("Error:saveResponse");
            if (Home.debug) {
                e.printStackTrace();
            }
        }
    }

    private void checkAllPMath() {
        // Formula questions are worked out from their expression, and script questions from their
        // step configuration, each into its own text field.
        for (info pregunta : lp) {
            String math = pregunta.math;
            if (math != null && !math.equals("")) {
                checkP_FX(pregunta.math, pregunta);
            }
            if (pregunta.calC != null) {
                checkP_FX(pregunta.calC, pregunta.texto);
            }
        }

    }

    // Replaces each pNNN in the expression with the value of question NNN and evaluates it
    private void checkP_FX(String expression, info p) {
        // Example: "p3*2+p10" with p3 = "4" and p10 = "1.5" becomes "4*2+1.5", which gives 9.5,
        // shown as "9.50". A question with no value counts as 0.
        StringBuilder valor = new StringBuilder();
        String r = "p\\d{1,6}";
        Matcher m = Pattern.compile(r).matcher(expression);
        int lastIndex = 0;

        try {
            while (m.find()) {
                valor.append(expression.substring(lastIndex, m.start()));
                String pIp = findValueP(Integer.valueOf(expression.substring(m.start() + 1, m.end())));
                valor.append(pIp);
                lastIndex = m.end();
            }
        } catch (NumberFormatException e) {
            Home.Log("Error:checkP_FX");
            if (Home.debug) {
                e.printStackTrace();
            }
            p.setText("0");
            return;
        }
        valor.append(expression.substring(lastIndex, expression.length()));
        double eval;

        try {
            // An expression that does not evaluate gives 0.
            eval = Data.eval(valor.toString());
        } catch (Exception e) {
            eval = 0;
            Home.Log("Error:checkP_FX");
            if (Home.debug) {
                Home.Log("Error:checkP_FX==" + valor.toString());
                e.printStackTrace();
            }
        }
        // Two decimals, with a comma turned into a point, because String.format follows the device
        // locale.
        p.setText(String.format("%.2f", eval).replace(',', '.'));
    }

    private void checkP_FX(ConfBuroBtn calculoBuro, final Edit_Text text) {
        // The script call runs in the WebView and writes its result into the field when it
        // returns; with no WebView nothing happens.
        String exp = getJavascriptFunction(calculoBuro);
        if (wScript != null)
            wScript.evaluateJavascript("javascript:" + exp, new ValueCallback<String>() {
                @Override
                public void onReceiveValue(String s) {
                    // Strip surrounding quotes from the script result
                    int l = s.length();
                    // evaluateJavascript returns a JSON value, so text results arrive in quotes:
                    // "\"12.5\"" becomes 12.5, and number results arrive without them.
                    if (s.substring(0, 1).equals("\"")) {
                        if (s.substring(l - 1, l).equals("\"")) {
                            s = s.substring(1, l - 1);
                        } else {
                            s = s.substring(1, l);
                        }
                    }
                    text.setText(s);

                }
            });
    }

    private String findValueP(int idP) {
        // The current form is searched first; "", null or the text "null" count as 0 so the
        // expression stays numeric.
        for (info p : lp) {
            if (p.idP == idP) {
                String observacion = p.getObservacion(true);
                return observacion != null && !observacion.equals("") && !observacion.equals("null") ? observacion : "0";
            }
        }
        // Then the earlier answered forms of the same record, prospect, survey and credit; the
        // first non-empty stored value wins.
        List<EncuestaRespondida> encuestaRespondidas = new EncuestaRespondida().getEncuestaR_RP(idRegistroActividad, idProspecto, idEncuesta, idCredito);
        for (EncuestaRespondida e : encuestaRespondidas) {
            if (e.idEncuestaR != -1) {
                List<FormularioRespondido> formularioRs = new FormularioRespondido().getFormulariosR_ER(e.idEncuestaR, 1);
                for (FormularioRespondido f : formularioRs) {
                    PreguntasRespondidas pr = new PreguntasRespondidas().getPreguntaR(f.idFormularioR, idP);
                    if (pr.idPreguntaR != -1) {
                        if (!pr.observacion.equals("")) {
                            return pr.observacion;
                        }
                    }
                }
            }
        }
        return "0";
    }

    private String findValueName(int idP) {
        // Used by the formula popup; "--" when the question cannot be found anywhere.
        for (info p : lp) {
            if (p.idP == idP) {
                return p.pregunta;
            }
        }
        Pregunta pregunta = new Pregunta().getPregunta(idP);
        if (pregunta.idPregunta != -1) {
            return pregunta.pregunta;
        }
        return "--";
    }

    private void checkComplete() {
        // Clears the score and then checks visibility and colours again; formulas are worked out
        // by the callers through checkPsMath.
        pts = 0;
        checkDependsByAll();
        checkColor();
    }

    private void checkColor() {
        for (info i : lp) {
            checkPP(i);
        }
    }

    private void checkPP(info p) {
        // Questions hidden by a rule keep their last colour.
        if (p.isEnabled())
            p.setColor();
    }

    private void addP(info q) {
        lp.add(q);
    }

    private void setPriority(boolean contrPr, View v) {
        if (contrPr) {
            v.findViewById(R.id.idContorno).setBackgroundResource(R.drawable.cuadro_f_p);
        } else {
            v.findViewById(R.id.idContorno).setBackgroundResource(R.drawable.cuadro_f_a);
        }
    }

    private void checkPreguntas(int i) {
        // Ignored while Home.PDisShowing() is true.
        if (Home.PDisShowing()) {
            return;
        }
        if (valid()) {
            if (i == 0) {
                save();
            } else if (i == 1) {
                saveO();
            } else if (i == 2) {
                saveEditar();
            }

        } else {
            // When required answers are missing, a heading set by confBorrador and a mode other
            // than 1 add a "Guardar Borrador" button; otherwise the missing list only has a
            // "Continuar" button.
            if (encuestado != null && i != 1)
                Home.getInstance.showDialog(Html.fromHtml(getMsg()).toString(), "Continuar", "Guardar Borrador", new Home.ListenerDialog() {
                    @Override
                    public void yes() {

                    }

                    @Override
                    public void no() {
                        saveBorrador();
                    }
                });
            else
                Home.getInstance.showDialog1(Html.fromHtml(getMsg()).toString(), "Continuar", null);
        }
    }

    private boolean valid() {
        // Only enabled questions are checked. A question is missing when it is required, or
        // optional with a minimum length that is only partly typed, and isEmptyP holds. Example:
        // an empty required "Nombre" adds "- Nombre <br>".
        StringBuilder m = new StringBuilder();

        m.append("<b>Falta Información:</b> <br>");

        boolean valid = true;
        for (info p : lp) {
            if (p.isEnabled()) {
                if (p.isRequerir() || p.isRequiredByOptional()) {
                    if (p.isEmptyP()) {
                        m.append("- ").append(p.pregunta).append(" <br>");
                        valid = false;
                    }
                }
            }
        }
        msg = m.toString();
        return valid;
    }

    private String getMsg() {
        return msg;
    }

    private boolean checkD1() {
        // An empty JsonObject prints as "{}", so a d1 with no keys does not replace the record's
        // stored d1.
        return !d1.toString().equals("") && !d1.toString().equals("{}");

    }

    private boolean checkD2() {
        return !d2.toString().equals("") && !d2.toString().equals("{}");

    }

    private boolean checkD3() {
        return d3 != null;
    }

    private int countP() {
        // Counts enabled questions, those with configured hiding included; stored as the form's
        // field count.
        int x = 0;
        for (info i : lp) {
            if (i.isEnabled()) {
                ++x;
            }
        }
        return x;
    }

    public boolean isEmpty() {
        // True when every enabled question is empty, and also when there are no questions.
        boolean empty = true;
        for (info i : lp) {
            if (i.isEnabled()) {
                if (!i.isEmptyP()) {
                    empty = false;
                    break;
                }
            }
        }
        return empty;
    }

    public boolean isRefuse() {
        // The reject flow only counts once something has been answered.
        return tryRefuse && !isEmpty();
    }


    private void saveEditar() {
        // onStart stores the changes and onLoad reports them: answered questions are updated, new
        // ones inserted, and stored answers of questions that are no longer enabled are deleted.
        Home.getInstance.startAnimating();
        new RegistroActividades().async(new DB.AT.Listener() {
            @Override
            public void onStart() {
                // Finds the existing answered survey and form for the record again and updates the
                // form's field count.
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
                            // Runs only when the question holds at least one file.
                            if (_info.isBtnFileEmpty()) {
                                StringBuilder files = new StringBuilder();
                                // The answer's old files are deleted before the current list is
                                // inserted with new ids.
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

                                    files.append(_info.preguntaEditar.observacion.equals("") ? "" : ",");
                                    files.append(f.idImagen).append("_").append(f.nombre);
                                }
                                // The stored value is rebuilt from the ids and names of the
                                // inserted files.
                                _info.preguntaEditar.observacion = files.toString();
                                _info.preguntaEditar.update();
                            }
                        } else {
                            PreguntasRespondidas preguntasRespondidas = new PreguntasRespondidas();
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

                // The record is loaded again so saveD can write the current d1, d2 and d3 into it.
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


    private void saveO() {
        // Stores answers to observed questions on the prospect's activity record, which is created
        // when it is missing.
        Home.getInstance.startAnimating();
        new RegistroActividades().async(new DB.AT.Listener() {
            @Override
            public void onStart() {
                r = (idProspecto == null)
                        ? new RegistroActividades()
                        : new RegistroActividades().getRegistroActividad(idProspecto);
                saveD();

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
                    // Finds or starts the observed question by prospect, question and observation
                    // type, so saving again updates the same entry.
                    PreguntaObservada preguntaO = new PreguntaObservada().getPreguntaO(idProspecto, _info.idP, _info.tipoP);
                    preguntaO.idRegistroActividad = r.idRegistroActividad;
                    preguntaO.observacion = _info.getObservacion(false);
                    // The second observation is cleared; addObservacion shows the observation box
                    // only while it is non-empty.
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

    private void save() {
        Home.getInstance.startAnimating();
        new RegistroActividades().async(new DB.AT.Listener() {
            @Override
            public void onStart() {

                // Looks up the record for the prospect and record id; -1 means none exists, so a
                // new one is filled with the session's ids, the date and GPS data.
                r = new RegistroActividades().getRegistroActividad(idProspecto, idRegistroActividad);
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

                // Must come after the record is loaded or inserted, because createER takes r's id.
                create_ER_FR();


                // Gives Home the draft list and the draft in use.
                Home.getInstance.saveUserPrefBorrador(borradores, b);

                // Answers are stored only when the answered survey and form were found or
                // inserted.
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
                        // A picked rejection reason: the prospect is rejected through Home only
                        // when a service asked for the rejection. eventRefuse, when set, runs
                        // instead of event2 and is then cleared.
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
        // Inserts one answered question with the current value, ids and flags, then attaches its
        // files.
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

        // Runs only when the question holds at least one file; each file is stored under the
        // answer just inserted.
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

    private void saveBorrador() {
        // Without a chosen draft a new one is made; otherwise the chosen one is overwritten.
        if (!updateBorrador)
            b = new Borrador();

        b.idProspecto = idProspecto;
        b.encabezado = encuestado;
        b.idEncuesta = idEncuesta;
        b.idFormulario = idFormulario;
        b.fecharBorrador = new Date_Picker.DateTime().getDateTime();
        b.preguntas = new ArrayList<>();
        // The current d1, d2 and d3 are kept too, so restoring the draft brings back service data
        // and pending fill rows.
        b.d1 = d1.toString();
        b.d2 = d2.toString();
        b.d3 = new Gson().toJson(d3);
        b._new = _new;

        // Heading questions of the survey; for surveys opened by code their values build the
        // draft's name.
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
                // Every draft entry stores the value, the ids, the geocode JSON and the flags.
                preguntaRBorrador = new PreguntaRBorrador();
                preguntaRBorrador.idPregunta = _info.idP;
                preguntaRBorrador.observacion = _info.getObservacion(false);
                preguntaRBorrador.idRespuesta = _info.getIdR();
                preguntaRBorrador.idRespuestaT = _info.getIdRT();
                preguntaRBorrador.idRM = _info.getIdRM();
                preguntaRBorrador.d1 = _info.getJson();
                preguntaRBorrador.readOnly = _info.readOnly ? 1 : 0;
                preguntaRBorrador.incorrect = _info.incorrect ? 1 : 0;

                // File questions also store their shown text and their file list as JSON in b64.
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

        // Headings of type 1 with a value are joined to the draft heading, each followed by a
        // space, for example values A and B give "A B ".
        if (_new == 1)
            for (EncabezadoEncuesta e : encabezadoEncuestas) {
                if (e.idET == 1)
                    if (!e.valor.equals(""))
                        b.encabezado += e.valor + " ";
            }

        b.title = b.encabezado + " " + b.fecharBorrador;

        // A new draft without answers is not added to the list, but the list is still stored.
        if (!updateBorrador) if (b.preguntas.size() > 0)
            borradores.add(b);

        Home.getInstance.saveUserPrefBorrador(borradores, null);
        wasDraft = true;

        if (showOnFinish) {
            Home.getInstance.showMessege(updateBorrador ? "Borrador actualizado" : "Borrador guardado");
            General.hideKeyboard((Activity) context);

            if (fragment != null)
                Home.getInstance.goToFragement(fragment, false);

            // A draft save calls back with two nulls, so the caller can tell it apart from a real
            // save.
            if (event2 != null)
                event2.onSaved(null, null);
        }

    }


    private void printTicker() {
        // The ticket number is the prospect id, or the current time when there is no prospect;
        // every failure is only logged.
        try {
            if (f != null) {
                if (f.isPrint()) {
                    String ticker = String.valueOf((idProspecto == null
                            || idProspecto == 0 ? new Date_Picker.DateTime().getTime() : idProspecto));
                    // The answers of the saved form are turned into a ticket by the form's script,
                    // and printing starts once that is ready.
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
                                            printerManager.print();
                                        }
                                    });
                }
            }
        } catch (Exception e) {
            Home.Log("Error: PrintEncuesta: " + e.getMessage());
        }
    }

    private void saveD() {
        // d1 values linked to questions are added first, so the record gets them; d1 and d2 are
        // written only when they hold keys.
        saveD1ByPregunta();
        if (checkD1())
            r.d1 = d1.toString();
        if (checkD2())
            r.d2 = d2.toString();
        if (checkD3())
            r.d3 = new Gson().toJson(d3);
    }

    private void saveD1ByPregunta() {
        // Enabled questions with a d1 name write their value under that name; empty values are
        // skipped.
        for (info _info : lp) {
            if (_info.isEnabled() && _info.saveD1) {
                saveD1(_info.nameD1, _info.getValueD1());
            }
        }
    }

    public void refuseP(Home.Listener2 event) {
        // Reads as (!tryRefuse && !refuseService) || isEmpty(): with no reject flow, or with an
        // empty form, the callback runs at once and nothing is stored.
        if (!tryRefuse && !refuseService || isEmpty()) {
            if (event != null)
                event.onAction();
        } else {
            eventRefuse = event;
            new MotivoActividades()
                    .createSpinner("where idActividad=" + new Actividades().getIdActividad("RHZ"),
                            R.id.spnReporte,
                            R.layout.default_spinner,
                            R.layout.default_drop_down,
                            "motivo", new Execute.Listener() {
                                @Override
                                public void onChange(Object object) {
                                    idMotivoRefuse = ((MotivoActividades) object).idMotivo;
                                    save();
                                }
                            }).setPrompt("Motivos de Rechazo").setHint("Motivos de Rechazo").spinner.performClick();
        }
    }

    /**
     * Marca el rechazo por servicio, mezcla los datos recibidos con los ya cargados
     * y muestra el popup de rechazo con el motivo.
     */
    private void refuseService(String motivo, List<Fill> list) {
        // The rows are merged into d3 the same way fillOk does it, and fillR puts them into the
        // questions before the rejection popup opens.
        refuseService = true;
        for (Fill fill : list == null ? new ArrayList<Fill>() : list) {
            boolean found = false;
            for (Fill existing : d3) {
                if (existing.idP == fill.idP) {
                    existing.idR = fill.idR;
                    existing.r = fill.r;
                    existing.idRT = fill.idRT;
                    existing.b64 = fill.b64;
                    existing.format = fill.format;
                    found = true;
                    break;
                }
            }
            if (!found) {
                d3.add(fill);
            }
        }
        fillR();
        ViewManager manager = Home.getInstance.setPopup(R.layout.popup_prospecto_refuse, R.color.negroTransparent, true);
        // consume los clicks para que no lleguen a la vista de atras
        manager.getView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {}
        });
        manager.findTextView(R.id.motivo).setText(motivo);
        manager.find(R.id.cancelar).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Cancel in the popup goes through refuseP, so a reason is asked for and saved
                // before the app returns to the home screen.
                refuseP(new Home.Listener2() {
                    @Override
                    public void onAction() {
                        Home.getInstance.onCheckExist = null;
                        Home.getInstance.goToFragement(new HomeContentMain());
                        Home.getInstance.setPopup(0);
                    }
                });
            }
        });
        Home.getInstance.stopAnimating();
    }

    private void pauseP(String motivo) {
        // The popup blocks the form until its cancel button closes it; the question has already
        // been marked as failed.
        ViewManager manager = Home.getInstance.setPopup(R.layout.popup_prospecto_pause, R.color.negroTransparent, true);
        // consume los clicks para que no lleguen a la vista de atras
        manager.getView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {}
        });
        manager.findTextView(R.id.motivo).setText(motivo);
        manager.find(R.id.cancelar).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Home.getInstance.setPopup(0);
            }
        });
        Home.getInstance.stopAnimating();
    }

    private void makeProspectoG(Prospecto prospecto) {
        // The prospect counts as handled only when checkFinish says so; then it is updated and the
        // category values are worked out again.
        if (prospecto.checkFinish()) {
            prospecto.gestionado = 1;
            prospecto.update();
            new Func_Proyect().reValueCateI();
        }
    }

    /**
     * Reutiliza la encuesta y el formulario respondidos del registro de actividad si existen,
     * si no los crea.
     */
    private void create_ER_FR() {
        // With no record id, a new answered survey and form are created. Otherwise the record's
        // survey and its answered form are reused, and each is created when missing.
        if (idRegistroActividad == null) {
            createER();
        } else {
            er = new EncuestaRespondida().getEncuestaR_R(idRegistroActividad);
            if (er != null && er.idEncuestaR != -1) {
                fr = new FormularioRespondido().getFormulariosR_F(er.idEncuestaR, idFormulario);
                if (fr != null && fr.idFormularioR != -1) {
                    fr.totalCampos = countP();
                    fr.update();
                } else {
                    createFR();
                }
            } else {
                createER();
            }
            // Set true on this path even when a create call above failed to insert.
            sw = true;
        }
    }

    private void createER() {
        er = new EncuestaRespondida();
        // Takes the id of r, so r must be loaded or inserted before this runs.
        er.idRegistroActividad = r.idRegistroActividad;
        er.codigo = codigo;
        er.idEncuestaR = er.getMax();
        er.idEncuesta = idEncuesta;
        er.idGestor = Home.getInstance.u.idGestor;
        er.fecha = new Date_Picker.DateTime().getDateTime();
        Home.getInstance.gpsEncuestaR(er);
        er.puntosP = ptsM != 0 ? pts / ptsM : 0.0;
        er.prospecto = prospecto;
        er.idProspecto = idProspecto;
        er.idFormulario = idFormulario;
        er.idCredito = idCredito;
        // The rejection reason is stored only for surveys with the reject flow.
        er.rechazado = tryRefuse ? idMotivoRefuse : null;
        // The form answer is created only when the survey answer was inserted.
        sw = er.insert();
        if (sw) {
            createFR();
        }
    }

    private void createFR() {
        fr = new FormularioRespondido();
        fr.idFormularioR = fr.getMax();
        fr.idEncuestaR = er.idEncuestaR;
        fr.idFormulario = idFormulario;
        fr.fechaCreacion = new Date_Picker.DateTime().getDateTime();
        fr.totalCampos = countP();
        // sw now holds this insert's result, so a failed form insert stops the answers from being
        // stored.
        sw = fr.insert();
    }

/**#########################################
 *   CLASSES
 ############*/
    public class info{
        /**
         * One question: its widget, values, flags and links. Its create method sets the widget
         * field that fits its type, and the check methods choose behaviour by which widget field
         * is not null.
         */
        int idP;
        /**
         * idRT is the text id from a datasource, IDT the text id from a select, idRS the value
         * shown or returned, api the current request parameters, _api the configured ones, fx the
         * formula or encoded script, o the observation text.
         */
        String idRT,IDT,idRS,api,tipo,pregunta,nameD1,_api,fx,o;
        // special: 0 Select, 2 Autocomplete, 3 List, 4 API, 5 B64F, 6 DataSource, 7 Geocode
        int special,tipoP;
        /**
         * Id of the chosen answer, or of the service configuration for service questions.
         */
        Integer idR;
        TextView label;
        Date_Picker picker;
        private List<More> la = new ArrayList<>();
        private View btnAction;
        BtnSubmit btn;
        BtnService btnService;
        Edit_Text texto;
        SpinAdapter sms;
        SpnSearchAdapter spnS;
        DB.SpinM spnM,sM;
        /**
         * Groups of visibility conditions built by confPregunta.
         */
        List<GroupDep> dep;
        Integer idFormulario;
        public Integer idPreguntaFk,_reference;
        PreguntasRespondidas preguntaEditar;
        public String math;
        String lastTexto,_json;
        ConfBuroBtn calC;
        Fill Pfill;
        /**
         * p_maths are the formula questions and p_CalC the script questions worked out again when
         * this one changes; serviceDepends are the service questions reset when it changes.
         */
        List<info> p_maths,p_CalC,serviceDepends;
        View pack;
        /**
         * isHidden is the configured hiding and hidden is hiding by a rule; setPause marks a
         * service whose steps can pause.
         */
        boolean isHidden,hidden,readOnly,setPause;
        int minLength;
        boolean requerir,saveD1;
        /**
         * True for the "datasource" format; multi-selects then store text ids instead of answer
         * ids.
         */
        boolean referenced;
        boolean multiple;
        /**
         * Points back to this row, so anonymous listeners can pass the question itself.
         */
        info self;
        boolean incorrect;
        String _idRT;

        info(){
            self = this;
            dep = new ArrayList<>();
            p_maths = new ArrayList<>();serviceDepends = new ArrayList<>();
            p_CalC = new ArrayList<>();
        }

        String getJson(){
            // Only geocode questions (special 7) store JSON.
            return (special == 7)?_json:"";
        }
        String getObservacion(boolean includeIds){
            // Example for a select with IDT "X1" and text "Sí": with ids it returns "X1", without
            // ids "". A datasource returns its text id with ids and its answer text without.
            if(checkText()) return texto.getText().toString();
            if(checkLabel()) return label.getText().toString();
            if(checkPicker()) return picker.getText().toString();
            if(special == 3 && checkBtnService()) return getTextMSG();
            if(special == 6 && idRT != null && includeIds) return idRT;
            if(special != 0 && idRS != null ) return idRS;
            if(special == 0 && includeIds) return IDT;
            if(checkSpnM() && includeIds) return getIdRM();
            return "";
        }

        /**
         * Obtiene directamente el idRespuesta sin importar el tipo de dato ser. Usaer este metodo cuando necesiteas usar idRespuesta
         * @return Integer del idRespuesta ya sea con un valor o en NULL
         */
        Integer getIdR(){
            // Only selects (special 0) and service questions of types 2, 3 and 4 report an answer
            // id; all others give null.
            if(checkSpn() && (special == 0 || special == 5)) return idR;
            if(checkBtnService() && (special == 2 || special == 4 || special == 3)) return idR;
            return null;
        }
        String getIdRT(){
            if(spnS != null && special == 6) return idRT;
            return null;
        }
        String getTextMSG(){return (idRS == null)?"":idRS;}
        String getTextUrl(){return btn.textUrl.getText().toString();}
        String getValueD1(){
            // Like getObservacion, but selects and datasources always give their ids.
            if(checkText()) return texto.getText().toString();
            if(checkLabel()) return label.getText().toString();
            if(checkPicker()) return picker.getText().toString();
            return ((special == 2 || special == 3 || special == 4) && checkBtnService())?getTextMSG():(special == 6)?idRT:(special == 0)?IDT:"";
        }
        String getIdRM(){
            // Chosen ids joined by commas, for example "3,7,9"; text ids when referenced; null
            // when nothing is chosen or there is no multi-select.
            if(checkNotSpnM()) return null;
            StringBuilder value = new StringBuilder();
            List r = spnM.getSelected();
            if(r.size() == 0) return null;
            for (int i = 0; i < r.size(); i++) {
                if (i != 0) value.append(",");
                value.append((!referenced) ? ((Respuesta) r.get(i)).idRespuesta : ((Respuesta) r.get(i)).idRespuestaT);
            }
            return value.toString();
        }

        /**-----------------------------------------------------*/
        /**
         * @param value inicial value to setup in the view
         * @param readOnly define if is a only readable value
         */
        private void fillText(String value,Boolean readOnly){setText(value);setReadOnly(readOnly);}
        private void fillDate(String dateValue,String codigo_tipo_fecha,Boolean readOnly){
            // An empty value clears the date and leaves the lock as it is.
            if(dateValue != null && !dateValue.equals("")) {
                setDate(dateValue, codigo_tipo_fecha);
                setReadOnly(readOnly);
            }else resetDate();
        }
        private void fillLabel(String text,Boolean readOnly){setTextLabel(text);setReadOnly(readOnly);}
        private void fillGeocode(String text,String json,Boolean readOnly){setTextLabel(text);setTextJson(json);setReadOnly(readOnly);}
        /**
         * A null id changes nothing, not even the lock.
         */
        private void fillSelect(Integer idR,Boolean readOnly){if(idR != null){setSelection(idR);setReadOnly(readOnly);}}
        private void fillSelectM(String arrayIds,Boolean readOnly){setSelectionM(arrayIds);setReadOnly(readOnly);}
        private void fillDatasource(String value,Boolean readOnly){
            if(value != null && !value.equals("")) {
                setSelectionT(value);
                setReadOnly(readOnly);
            }else resetDatasource();

        }
        private void fillFile(List<FileActividad> files,Boolean readOnly){setFiles(files);setReadOnly(readOnly);}
        private void fillBuro(String idRS,boolean cancel){
            // Replays a stored service result without calling the service: a stored failure marks
            // the question as wrong, a success shows the value.
            if(cancel){
                buroCancel(self,btnService.rr,idRS,false);
            }else
                buroOk(self,btnService.rr,idRS,false);
        }
        /**---------------------------------------------------------*/
        void resetValue(){
            resetValue(false);
        }
        /**
         * fx is the caller's edit flag: while values are filled in by code nothing is cleared.
         * Widgets are tried in this order: text, date, service, file, datasource, select,
         * multi-select.
         */
        void resetValue(boolean fx){
            if(fx)return;
            if(checkText()) resetText();
            else if(checkPicker()) resetDate();
            else if(checkBtnService()) resetService();
            else if(checkBtn()) resetFile();
            else if(checkSpn() && special == 6) resetDatasource();
            else if(checkSpn()) resetSelect();
            else if(checkSpnM()) resetSelectM();

        }
        /**---------------------------------------------------------*/
        private void resetText(){setText("");}
        private void resetDate(){picker.clear();}
        private void resetFile(){btn.clear();}
        private void resetDatasource(){
            // Child datasources lose their filter too, so none of them stays limited by an answer
            // that is gone.
            idRT ="";
            spnS.reset();
            clearfiltrarQuestion(idP);

        }
        private void resetSelect(){
            idR =null;
            idRS = "";
            api = null;

            spnS.reset();
        }
        private void resetSelectM(){spnM.clear();}
        /**
         * Remueve las llaves del JSON que se alojaron por el btnService y limpia su valor.
         */
        private void resetService(){
            // Runs only when a value is present: keys saved by every step are removed from d1 and
            // d2, api goes back to the configured request, and dependent questions are reset in
            // turn.
            if(idRS != null && !idRS.equals("")){
                if(!btnService.rr.d1.equals("")){
                    try{
                        Type type = new TypeToken<ArrayList<ConfBuroBtn>>(){}.getType();
                        List<ConfBuroBtn> list = new Gson().fromJson(btnService.rr.d1,type);
                        for(ConfBuroBtn buroBtn : list) removeD(buroBtn,d1,d2);
                    }catch (Exception e){
                        Home.Log("Error:resetValue");
                        if(Home.debug) e.printStackTrace();
                    }
                }
                if(checkBtn()) btn.clear();
                api = (_api != null && !_api.equals(""))?_api:null;
                setTextMSG("");
                if(special == 3 && multiple) ((TextView)pack.findViewById(R.id.textM)).setText("");
                idRS = "";
                idR = null;
                setIncorrect(false);
                checkSeviceDepend();
            }
        }
        /**
         * Limpia del JSON las llaves guardadas por el disparador.
         */
        private void removeD(ConfBuroBtn buroBtn,JsonObject dataJson,JSONObject dataJson2){
            // Only d1 and d2 keys named in this step's save and saveResponse entries are removed.
            if(buroBtn.save != null)
                for(ConfBuroBtn.SaveParamBuro e : buroBtn.save) dataJson.remove(e.alias);
            if(buroBtn.saveResponse != null)dataJson2.remove(buroBtn.saveResponse.name);
        }
        /**
         * Aplica al calendario la restriccion de fecha de la pregunta actual.
         */
        private void restringirFecha(){
            // Reads the outer p, so it only works while the question is being built. 1 and 3 limit
            // dates to after today, 2 and 4 to before, and 3 and 4 include today.
            if(p.idRF != null){
                switch (p.idRF){
                    case 1: picker.adapter.requiredUp(); break;
                    case 2: picker.adapter.requiredDown(); break;
                    case 3: picker.adapter.requiredUpEqual(); break;
                    case 4: picker.adapter.requiredDownEqual(); break;
                }
            }
        }
        private void setDate(String date,String format){
            // An empty date changes nothing; without a format the adapter's default parsing is
            // used.
            if(date != null && !date.equals("")){
                if(format != null && !format.equals("")) picker.adapter.setCalendar(date,format);
                else picker.adapter.setCalendar(date);
                picker.setText(picker.adapter.getDate());
            }
        }
        /**-----------------------Getters and Setters-----------------------------*/
        public void focus(){
            if(checkText()) texto.requestFocus();
            else if(checkPicker()) {picker.requestFocus();picker.performClick();}
            else if(checkBtn()) btn.textUrl.requestFocus();
            else if(checkBtnService()) btnService.textMSG.requestFocus();
            else if(checkSpn()) {spnS.requestFocus();spnS.performClick();}
            else if(checkSpnM()) {spnM.spinner.requestFocus();spnM.spinner.performClick();}
        }
        public void setEditorActionListener(TextView.OnEditorActionListener listener) {texto.setOnEditorActionListener(listener);}
        /**
         * True when the file button holds at least one file.
         */
        public boolean isBtnFileEmpty(){return checkBtn() && btn.files.size() > 0;}
        void setTextMSG(String value){btnService.textMSG.setText(value);}
        void setTextUrl(String value){if(btn.textUrl != null) btn.textUrl.setText(value);}
        /**
         * Text that has not changed is not written again, so text listeners do not fire.
         */
        void setText(String value){if(texto.getText() == null || !texto.getText().toString().equals(value))texto.setText(value);}
        void setTextLabel(String value){label.setText(value);}
        void setTextJson(Object o){this._json = new Gson().toJson(o);}
        void setTextJson(String json){this._json = json;}
        void setSelection(int id){
            // Selects by answer id; fillSelect calls it only with a non-null id.
            spnS.setSelection("idRespuesta",id);
        }
        void setSelectionT(String id){
            _idRT = id;
            spnS.setSelection("idRespuestaT",id);
        }
        void setSelectionM(String ids){
            spnM.setValues((referenced)?"idRespuestaT":"idRespuesta",ids);
        }
        void setFiles(List<FileActividad> files){
            String  textBtn="";
            btn.files = files;
            // Every restored file gets idImagen -1, and the save methods give it a new id when
            // they insert it; the row shows the names separated by tabs.
            for(FileActividad file : btn.files){file.idImagen=-1;
                textBtn +=file.nombre+"\t";
            }
            btn.ready = btn.files.size() > 0;
            setTextUrl(textBtn);
        }
        void setBuro(String nombreCompleto, String val, Respuesta buroB){
                // Without a text view the value is not stored either.
                if (btnService.textMSG != null){
                        setTextMSG(val);
                        idRS = nombreCompleto;
                        idR = buroB.idRespuesta;
                }
        }

        void setBuroList_incompleto(String val, Respuesta buroB){
            // Shows the first result and keeps the answer id; the value comes later through
            // setBuroList_full.
            if (btnService.textMSG != null){
                setTextMSG(val);
                idR = buroB.idRespuesta;
            }
        }

        void setBuroList_full(String title){
            this.idRS = title;
        }
        void setAutoComplete(String data,Respuesta buroB){
            if (btnService.textMSG != null){
                setTextMSG(data);
                idRS = data;
                idR = buroB.idRespuesta;
            }
        }
        void setB64(String imageIn64,Respuesta buroB){
            // Only file rows take the document; the shown and stored values are the same text.
            if(checkBtn()){
                btn.ready = true;
                setTextUrl(imageIn64);
                idRS = imageIn64;
                idR = buroB.idRespuesta;
            }
        }
        void setWhereDatasource() {
            // Filters by the current text id of the parent question found by idPreguntaFk; a
            // parent not in lp means no filter.
            if(idPreguntaFk != null) {info mFK = null; for(info tmp : lp) if(tmp.idP == idPreguntaFk){mFK=tmp;break;}
                if(mFK != null)
                    spnS.setWhere(new Respuesta().getWhereRespuestas_FK(_reference == null ? idP : _reference,mFK.idRT));
            }
        }
        /**##################
         * AUUXILIARS METHODS
         * ##*/

        /**
         * Crear las conexiones con las preguntas que intervienen en sus operaciones
         * matematicas
         */
        private void confInit_FX(){
            // Example: "p4+p5" adds this question to p_maths of questions 4 and 5. Only questions
            // already in lp get linked, so a formula reacts to changes only in questions built
            // before it.
            Matcher matcher = Pattern.compile("p[0-9]{1,6}").matcher(math);
            try {
                while (matcher.find()){
                    for(info qz : lp){
                        if(qz.idP == Integer.valueOf(math.substring(matcher.start()+1,matcher.end()))){
                            qz.p_maths.add(self);
                            break;
                        }
                    }
                }
            }catch (NumberFormatException e){
                Home.Log("Error:confInit_FX");
                if(Home.debug) e.printStackTrace();
            }
        }
        /**
         * Crear las conexiones de la pregunta con sus otras dependencias.
         */
        private void confInit_CalC(){
            // Links this script question to each listed question already in lp, the first found
            // for each id, so changes there work the result out again.
            if(calC != null && calC.preguntas != null){
                for(ConfBuroBtn.PreguntaBuro p : calC.preguntas)
                    for(info q : lp)
                        if(q.idP == p.idPregunta) { q.p_CalC.add(self); break;}
            }
        }

        public boolean isEnabled(){
            // Questions hidden by configuration count as enabled, so they are still checked and
            // saved; questions hidden by a rule do not.
            return !hidden || isHidden;
        }
        public boolean isRequerir(){return requerir && !isHidden;}
        /**
         * Example: an optional text with minimum length 10 and 4 characters typed counts as
         * required and empty, so valid lists it.
         */
        boolean isRequiredByOptional(){return !isHidden && !requerir && checkText() && minLength > 0 && texto.getText().toString().length() > 0;}
        public boolean isNotRequerir(){return !requerir;}
        public boolean isEditable(){return !readOnly && !isHidden && !hidden;}
        public boolean isFocusable(){return btn == null && label == null && (math == null || math.equals(""));}

        private void fillAutoComplete(String value, boolean cambioAtoCompleto){
            // No service configuration: nothing is replayed.
            if(btnService.rr == null) return;
            if(cambioAtoCompleto){
                fillCancel(self, btnService.rr, value, false);
            }else{
                fillOk(self, btnService.rr, value, null);
            }
        }


        private void fillTextE(){
            // The E fill methods restore a stored answer in edit mode, and the B methods a fill
            // row; create calls E then B, so a fill row overrides.
            if(validEditar()) fillText(preguntaEditar.observacion, preguntaEditar.readOnly == 1);
        }
        private void fillDateE(){
            if(validEditar()) fillDate(preguntaEditar.observacion, null, preguntaEditar.readOnly == 1);
        }
        private void fillLabelE(){
            if(validEditar()) fillLabel(preguntaEditar.observacion, preguntaEditar.readOnly == 1);
        }
        private void fillGeocodeE(){
            if(validEditar()) fillGeocode(preguntaEditar.observacion, preguntaEditar.d1, preguntaEditar.readOnly == 1);
        }
        @SuppressWarnings("unchecked")
        private void fillSelectE(){
            if(validEditar()) fillSelect(preguntaEditar.idRespuesta, preguntaEditar.readOnly == 1);
        }
        private void fillSelectME(){
            if(validEditar()) fillSelectM(preguntaEditar.idRM, preguntaEditar.readOnly == 1);
        }
        private void fillDatasourceE(){
            if(validEditar()){
                setWhereDatasource();
                fillDatasource(preguntaEditar.idRespuestaT, preguntaEditar.readOnly == 1);
            }
        }
        private void fillFileE(){
            if(validEditar()) fillFile(new FileActividad().getFilesPregunta(preguntaEditar.idPreguntaR), preguntaEditar.readOnly == 1);
        }
        private void fillBuroE(){
            if(validEditar()) fillBuro(preguntaEditar.observacion, preguntaEditar.incorrect == 1);
        }
        private void fillAutoCompleteE(){
            if(validEditar()) fillAutoComplete(preguntaEditar.observacion, preguntaEditar.incorrect == 1);
        }

        private void fillTextB(){
            if(validfill()) fillText(Pfill.r, Pfill.readOnly == 1);
        }
        private void fillDateB(){
            if(validfill()) fillDate(Pfill.r, Pfill.format, Pfill.readOnly == 1);
        }
        private void fillLabelB(){
            if(validfill()) fillLabel(Pfill.r, Pfill.readOnly == 1);
        }
        private void fillGeocodeB(){
            if(validfill()) fillGeocode(Pfill.r, Pfill.d1, Pfill.readOnly == 1);
        }
        @SuppressWarnings("unchecked")
        private void fillSelectB(){
            if(validfill()) fillSelect(Pfill.idR, Pfill.readOnly == 1);
        }
        private void fillSelectMB(){
            if(validfill()) fillSelectM(Pfill.idRM, Pfill.readOnly == 1);
        }
        private void fillDatasourceB(){
            if(validfill()) {
                setWhereDatasource();
                fillDatasource(Pfill.idRT, Pfill.readOnly == 1);
            }
        }
        private void fillFileB(){
            // Bad file JSON shows a message and fills with no files; null JSON fills with no files
            // and is logged.
            if(validfill()) {
                List<FileActividad> lf;
                try {
                    Type hashType = new TypeToken<ArrayList<FileActividad>>(){}.getType();
                    lf = new Gson().fromJson(Pfill.b64, hashType);
                }catch (Exception e){
                    lf = new ArrayList<>();
                    Home.getInstance.showMessege("Fallo al llenar pregunta de tipo archivo");
                    if(Home.debug) e.printStackTrace();
                }
                if(lf == null){
                    lf = new ArrayList<>();
                    Home.Log("Pregunta vacia (" + idP + ")");
                }
                fillFile(lf, Pfill.readOnly == 1);
            }
        }
        private void fillBuroB(){
            if(validfill()) fillBuro(Pfill.r, Pfill.incorrect == 1);
        }
        private void fillAutoCompleteB(){
            if(validfill()) fillAutoComplete(Pfill.r, Pfill.incorrect == 1);
        }

        private void fill(){
            // Chooses the fill by widget: selects fill special 0 and datasources special 6; only
            // service questions of type 4 and 2 replay their value.
            if(checkText()){fillTextB(); return;}
            if(checkPicker()){fillDateB(); return;}
            if(checkSpn()){
                if(special == 0)fillSelectB();
                if(special == 6)fillDatasourceB();
                return;
            }
            if(checkSpnM()){fillSelectMB(); return;}
            if(checkBtn()){fillFileB(); return;}
            if(checkLabel() && special == 7){fillGeocodeB(); return;}
            if(checkLabel()){fillLabelB(); return;}

            if(checkBtnService()) {
                if (special == 4) {
                    fillBuroB();
                } else if (special == 2) {
                    fillAutoCompleteB();
                }
            }
        }

        private void fill(PreguntaRBorrador preguntaRBorrador){
            // A draft entry is turned into a fill row and applied like one.
            this.Pfill = new Fill(preguntaRBorrador);
            fill();
        }

        boolean checkText(){return texto != null;}
        boolean checkPicker(){return picker != null;}
        boolean checkBtn(){return btn != null;}
        boolean checkBtnService(){return btnService != null;}
        boolean checkSpn(){return spnS != null;}
        boolean checkSpnM(){return spnM != null;}
        boolean checkLabel(){return label != null;}
        boolean checkNotSpnM(){return spnM == null;}

        /**
         * A text shorter than minLength does not count as filled.
         */
        boolean isNotEmptyText(){return checkText() && !texto.getText().toString().equals("") && minLength <= texto.getText().toString().length();}
        boolean isNotEmptyPicker(){return checkPicker() && !picker.getText().toString().equals("");}
        boolean isNotEmptyService(){return checkBtnService() && !getTextMSG().equals("");}
        boolean isNotEmptyBuroList_incompleto(){return checkBtnService() && getIdR() != null;}
        boolean isNotEmptySpinner(){return checkSpn() && spnS.isFull();}
        boolean isNotEmptySpinnerM(){return checkSpnM() &&  spnM.getSize() > 0;}
        boolean isNotEmptySubmit(){return checkBtn() && btn.ready;}
        boolean isNotEmptyLabel(){return checkLabel() && !label.getText().toString().equals("");}

        boolean isEmptyText(){return checkText() && (texto.getText().toString().equals("") || minLength > texto.getText().toString().length());}
        boolean isEmptyPicker(){return checkPicker() && picker.getText().toString().equals("");}
        /**
         * A failed service on a question whose steps can pause counts as empty.
         */
        boolean isEmptyService(){return checkBtnService() && (getTextMSG().equals("") || (incorrect && setPause));}
        boolean isEmptySpinner(){return checkSpn() && spnS.isEmpty();}
        boolean isEmptySpinnerM(){return checkSpnM() &&  spnM.getSize() == 0;}
        boolean isEmptySubmit(){return checkBtn() && !btn.ready;}
        boolean isEmptyLabel(){return checkLabel() && label.getText().toString().equals("");}

        /**
         * A row with none of these widgets is never empty.
         */
        boolean isEmptyP(){return isEmptyText() || isEmptyPicker() || isEmptyService() ||
                isEmptySpinner() || isEmptySpinnerM() || isEmptySubmit() || isEmptyLabel();}

        boolean selected(){
            return isNotEmptyText() || isNotEmptyPicker() || isNotEmptyService() ||
                    isNotEmptySpinner() || isNotEmptySpinnerM() || isNotEmptySubmit() || isNotEmptyLabel();
        }

        void setHidden(boolean hidden){
            this.hidden = hidden;
            // Configured hiding keeps the view gone, whatever the rule says.
            if(hidden || isHidden){
                pack.setVisibility(View.GONE);
            }else{
                pack.setVisibility(View.VISIBLE);
            }
        }
        void setReadOnly(Boolean value){
            // null changes nothing. The lock drawable is set, then the matching widget is
            // disabled; label rows disable their submit button.
            if(value == null)return;
            readOnly = value;

            pack.findViewById(R.id.f_lock).setBackgroundResource( (readOnly ? R.drawable.cuadro_f_lock : R.drawable.cuadro_f_unlock) );
            value = !value;
            if(checkText()) {
                texto.setEnabled(value);
            }else if(checkLabel()){
                pack.findViewById(R.id.btnSubmit).setEnabled(value);
            }else if(checkPicker()){
                picker.setEnabled(value);
            }else if(checkBtn()){
                btn.viewClick.setEnabled(value);
            }else if(checkBtnService()){
                btnService.textMSG.setEnabled(value);
            }else if(checkSpn() && (special == 0 || special == 6)){
                spnS.setEnabled(value);
            }else if(checkSpnM()){
                spnM.spinner.setEnabled(value);
            }
        }

        boolean validEditar(){
            // idPreguntaR -1 means no stored answer for this question.
            return preguntaEditar != null && preguntaEditar.idPreguntaR != -1;
        }
        boolean validfill(){
            return Pfill != null;
        }
        void setIncorrect(Boolean value){
            if(value == null) return;
            incorrect = value;
        }

        private List<ConfBuroBtn> parseConfServicio(){
            // Any failure, a missing configuration included, shows the configuration error and
            // gives an empty list.
            try {
                Type type = new TypeToken<ArrayList<ConfBuroBtn>>(){}.getType();
                return new Gson().fromJson(btnService.rr.d1, type);
            }catch (Exception e){
                failConfPregunta();
                return new ArrayList<>();
            }
        }

        private void failConfPregunta(){
            Home.getInstance.showMessege("Error en configuración de pregunta " + pregunta);
        }

        boolean checkDependecias(){
            // Each group is ANDed and stops at the first condition that is not met; the first
            // group that holds makes the question visible.
            for(GroupDep d : dep) {
                d.check = true;
                for(DependeciaPregunta dp : d.ls){
                    d.check = d.check && dp.ready;
                    if(!d.check) break;
                }
                if(d.check) return true;
            }
            return false;
        }

        void checkToShow(){
            // Questions without conditions keep their visibility.
            if(dep.size() == 0) return;
            boolean show = checkDependecias();
            if (show) {
                setHidden(false);
            } else if(isEnabled()){
                // Only an enabled question is hidden and cleared; while edit is set its value is
                // kept.
                setHidden(true);
                resetValue(edit);
            }
        }

        private void checkPsMath(){
            // Every linked formula and script question is worked out again.
            for(info in : p_maths){
                checkP_FX(in.math, in);
            }
            for(info in : p_CalC){
                if(in.calC != null) checkP_FX(in.calC, in.texto);
            }
        }

        private void checkSeviceDepend() {
            // Each dependent service question is cleared, and resetService cascades further when
            // it held a value.
            for(info in : serviceDepends){
                in.resetValue();
            }
        }

        private void setName(){
            ((TextView) pack.findViewById(R.id.pregunta)).setText(pregunta);
        }

        private void setColor(){
            // Autocompletes (special 2) use the "_re" drawables. Answered questions show as wrong
            // or correct, unanswered ones as required or optional.
            if (special == 2) {
                if (selected()) {
                    if (incorrect) {
                        setColor(R.drawable.cuadro_f_r_re);
                    } else {
                        setColor(R.drawable.cuadro_f_v_re);
                    }
                } else {
                    if (isRequerir()) {
                        setColor(R.drawable.cuadro_f_p_re);
                    } else {
                        setColor(R.drawable.cuadro_f_a_re);
                    }
                }
            }else {
                if (selected()) {
                    if (incorrect) {
                        setColor(R.drawable.cuadro_f_r);
                    } else {
                        setColor(R.drawable.cuadro_f_v);
                    }
                } else {
                    if (isRequerir()) {
                        setColor(R.drawable.cuadro_f_p);
                    } else {
                        setColor(R.drawable.cuadro_f_a);
                    }
                }
            }
        }

        private void setColor(int v){
            pack.findViewById(R.id.idContorno).setBackgroundResource(v);
            // The action button, when there is one, gets the same outline.
            if(btnAction != null) btnAction.setBackgroundResource(v);
        }

        private void setIcoAction(int r){((ImageView) pack.findViewById(R.id.icoAction)).setImageResource(r);}

        private void confBtnAction(){
            // The icon follows the format; a tap on a locked question does nothing, and the menu
            // lists only actions that fit the current value.
            btnAction = pack.findViewById(R.id.btnAction);
            switch (tipo) {
                case "img":
                    setIcoAction(R.drawable.e_img);
                    break;
                case "file":
                    setIcoAction(R.drawable.e_file);
                    break;
                case "gps":
                    setIcoAction(R.drawable.e_gps);
                    break;
                case "geocode":
                    setIcoAction(R.drawable.e_geocode);
                    break;
            }
            btnAction.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (readOnly) return;
                    getListMore();
                    if(la.size() > 0){
                        new More().createSpinner(la, R.id.spnReporte, R.layout.default_spinner, R.layout.default_drop_down, "name", new Execute.Listener() {
                            @Override
                            public void onChange(Object OBJ) {
                                action((More)OBJ);
                            }
                        }).setPrompt("Más").spinner.performClick();
                    }else{
                        Home.getInstance.showMessege("Debes contestar la pregunta antes de poder realizar una acción.");
                    }
                }
            });
        }

        private void getListMore(){
            // Image, file and document rows offer view and delete once files are present; GPS rows
            // map and delete; geocode rows delete; dates delete; formulas always show the formula.
            la.clear();
            switch (tipo) {
                case "img":
                    if (isBtnFileEmpty()) {
                        la.add(new More(More.TypeAction.verImg, "Ver imagen"));
                        la.add(new More(More.TypeAction.deleteFile, "Eliminar imagen"));
                    }
                    break;
                case "file":
                    if (isBtnFileEmpty()) {
                        la.add(new More(More.TypeAction.verFile, "Ver archivo"));
                        la.add(new More(More.TypeAction.deleteFile, "Eliminar archivo"));
                    }
                    break;
                case "gps":
                    if (isNotEmptyLabel()) {
                        la.add(new More(More.TypeAction.verMap, "Ver mapa"));
                        la.add(new More(More.TypeAction.deletGPS, "Eliminar Coordenada"));
                    }
                    break;
                case "geocode":
                    if (!label.getText().equals("")) la.add(new More(More.TypeAction.deleteGeocode, "Borrar direción"));
                    break;
                case "date":
                    if (isNotEmptyPicker()) la.add(new More(More.TypeAction.deleteDate, "Eliminar"));
                    break;
                case "math":
                    la.add(new More(More.TypeAction.popupMath, "Ver Formula"));
                    break;
                case "b64f":
                    if (isBtnFileEmpty()) {
                        la.add(new More(More.TypeAction.verFile, "Ver archivo"));
                        la.add(new More(More.TypeAction.deleteFile, "Eliminar archivo"));
                    }
                    break;
            }
        }

        private void action(More more){
            switch (more.cod){
                case verImg:
                case verFile:
                    // A single file opens at once; several open a chooser first.
                    if(btn.files.size() == 1){
                        viewFile(btn.files.get(0));
                    }else{
                        new FileActividad().createSpinner(btn.files, R.id.spnReporte, R.layout.default_spinner, R.layout.default_drop_down, "nombre", new Execute.Listener() {
                            @Override
                            public void onChange(Object OBJ) {
                                viewFile((FileActividad) OBJ);
                            }
                        }).setPrompt("Más").spinner.performClick();
                    }
                    break;
                case verMap:
                    if(isNotEmptyLabel()) Home.getInstance.showMap(label.getText().toString(), pregunta);
                    break;
                case deleteFile:
                    resetValue();
                    setColor();
                    break;
                case deletGPS:
                case deleteGeocode:
                    // GPS and geocode rows are cleared by emptying their label only.
                    setTextLabel("");
                    setColor();
                    break;
                case deleteDate:
                    picker.adapter.reset();
                    setColor();
                    break;
                case popupMath:
                    popupMath();
                    break;
            }
        }

        //  pdf, png, jpg
        private void viewFile(FileActividad fileActividad){
            // The extension is taken from the last dot and compared with case, so ".PNG" gets the
            // unsupported message.
            String extension = fileActividad.nombre.substring(fileActividad.nombre.lastIndexOf("."));
            switch (extension){
                case ".png":
                case ".jpg":
                    Home.getInstance.imagePreview(fileActividad.getB64());
                    break;
                case ".pdf":
                    Home.getInstance.openIntentPDF(fileActividad.getB64());
                    break;
                default:
                    Home.getInstance.showMessege("No se puede visalizar este tipo de archivo");
                    break;
            }
        }

        private void popupMath(){
            // Lists each referenced question's name and value in rows of alternating colour, then
            // the filled-in expression and its result; a tap on the background closes it.
            final StringBuilder builder = new StringBuilder();
            final ViewManager manager = Home.getInstance.setPopup(R.layout.popup_f_math);
            manager.getView().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Home.getInstance.setPopup(0);
                }
            });
            ViewManager vmContValues = new ViewManager(context, manager.find(R.id.contValueP));

            final String regex = "p\\d{1,6}";
            final Pattern pattern = Pattern.compile(regex);
            Matcher matcher = pattern.matcher(fx);
            int index = 0, c = 1;

            try {
                while (matcher.find()) {
                    final View row = vmContValues.addView(R.layout.row_f_math);
                    int idP = Integer.valueOf(fx.substring(matcher.start()+1, matcher.end()));
                    String valueP = findValueP(idP);
                    ((TextView) row.findViewById(R.id.nameP)) .setText(findValueName(idP));
                    ((TextView) row.findViewById(R.id.valueP)).setText(valueP);
                    row.findViewById(R.id.rowC).setBackgroundColor(context.getResources().getColor(c++ % 2 == 0 ? R.color.f_popupR1 : R.color.f_popupR2));
                    builder.append(fx.substring(index, matcher.start()));
                    builder.append(valueP);
                    index = matcher.end();
                }
            }catch(NumberFormatException e){
                Home.Log("Error:checkP_FX");
                if(Home.debug) e.printStackTrace();
            }
            builder.append(fx.substring(index, fx.length()));
            double ft = 0;
            try {
                ft = Data.eval(builder.toString());
            }catch (Exception e){
                Home.Log("Error:checkP_FX");
                if(Home.debug) e.printStackTrace();
            }
            manager.findTextView(R.id.contFX).setText(builder);
            manager.findTextView(R.id.calcT).setText(String.format("%.2f", ft).replace(',','.'));
        }

        private void setServiceDepend() {
            // Collects the question ids from every step, links this question to each of them once,
            // and sets setPause when any step has a pause condition.
            List<Integer> idPreguntas = new ArrayList<>();
            List<ConfBuroBtn> confBuroBtnList = this.parseConfServicio();
            for (ConfBuroBtn cbb : confBuroBtnList) {
                if (cbb.preguntas != null) {
                    for (ConfBuroBtn.PreguntaBuro pregunta : cbb.preguntas) {
                        if (!idPreguntas.contains(pregunta.idPregunta))
                            idPreguntas.add(pregunta.idPregunta);
                    }
                }
                if (cbb.setPause != null)
                    setPause = true;
            }
            for (info dp : lp) {
                for (Integer ip : idPreguntas) {
                    if (ip.equals(dp.idP)) {
                        dp.serviceDepends.add(this.self);
                        // Removing the id right before the break links each id only once and stops
                        // the loop before the changed list is read again.
                        idPreguntas.remove(ip);
                        break;
                    }
                }
            }
        }

        void createInt() {
            pack = dt.addView(R.layout.row_e_edit_number);
            this.texto = ((Edit_Text) pack.findViewById(R.id.edit));
            // A mask "min,max" such as "3,10" limits the input to 10 characters and needs at least
            // 3; any other mask is ignored.
            if (!p.mask.equals("")) {
                String[] minMax = p.mask.split(",");
                if (minMax.length == 2) {
                    this.texto.setFilters(new InputFilter[]{new InputFilter.LengthFilter(Integer.valueOf(minMax[1]))});
                    this.minLength = Integer.valueOf(minMax[0]);
                }
            }
            this.setName();
            this.fillTextE();
            this.fillTextB();
            this.clickText();
        }

        void createFloat() {
            pack = dt.addView(R.layout.row_e_edit_decimal);
            this.texto = ((Edit_Text) pack.findViewById(R.id.edit));
            this.setName();
            this.fillTextE();
            this.fillTextB();
            this.clickText();
        }

        void createDate() {
            pack = dt.addView(R.layout.row_e_edit_date);
            this.picker = (Date_Picker) pack.findViewById(R.id.editDate);
            this.setName();
            this.confBtnAction();
            this.restringirFecha();
            this.fillDateE();
            this.fillDateB();
            this.clickDate();
        }

        void createImg() {
            pack = dt.addView(R.layout.row_e_submit);
            this.btn = new BtnSubmit(pack.findViewById(R.id.btnSubmit), ((TextView) pack.findViewById(R.id.edit)), false, p.typeGetPhoto);
            this.setName();
            this.confBtnAction();
            this.fillFileE();
            this.fillFileB();
            this.clickFile();
        }

        void createFile() {
            pack = dt.addView(R.layout.row_e_submit);
            this.btn = new BtnSubmit(pack.findViewById(R.id.btnSubmit), ((TextView) pack.findViewById(R.id.edit)), true, 0);
            this.setName();
            this.confBtnAction();
            this.fillFileE();
            this.fillFileB();
            this.clickFile();
        }

        void createMath() {
            pack = dt.addView(R.layout.row_e_math);
            this.texto = ((Edit_Text) pack.findViewById(R.id.edit));
            // Formula rows get no stored value: the value comes from their formula.
            this.math = p.fx;
            this.setName();
            this.confBtnAction();
            this.confInit_FX();
            this.clickText();
        }

        void createGPS() {
            pack = dt.addView(R.layout.row_e_submit);
            this.label = ((TextView) pack.findViewById(R.id.edit));
            this.setName();
            this.clickGPS();
            this.confBtnAction();
            this.fillLabelE();
            this.fillLabelB();
        }

        void createCaps() {
            pack = dt.addView(R.layout.row_e_edit_text);
            this.texto = ((Edit_Text) pack.findViewById(R.id.edit));
            this.texto.setFilters(new InputFilter[]{new InputFilter.AllCaps()});
            this.setName();
            this.fillTextE();
            this.fillTextB();
            this.clickText();
        }

        void createName() {
            pack = dt.addView(R.layout.row_e_edit_text);
            this.texto = ((Edit_Text) pack.findViewById(R.id.edit));
            this.texto.addTextChangedListener(new MaskFormat(1, this.texto));
            this.setName();
            this.fillTextE();
            this.fillTextB();
            this.clickText();
        }

        void createString() {
            pack = dt.addView(R.layout.row_e_edit_text);
            this.texto = ((Edit_Text) pack.findViewById(R.id.edit));
            if (!p.mask.equals("")) {
                MaskFormat maskFormat = new MaskFormat(p.mask, this.texto);
                this.minLength = maskFormat.getMinLength();
                this.texto.addTextChangedListener(maskFormat);
            } else if (p.maxLength > 0) {
                this.texto.setFilters(new InputFilter[]{new InputFilter.LengthFilter(p.maxLength)});
            }
            this.setName();
            this.fillTextE();
            this.fillTextB();
            this.clickText();
        }

        void createGeocode() {
            // When geocoding is not available the row is built as a plain GPS row instead.
            GeocodeManager.ConfGeocodeGeneral();
            if (GeocodeManager.noGeocode) {
                createGPS();
                return;
            }
            pack = dt.addView(R.layout.row_e_submit);
            this.label = ((TextView) pack.findViewById(R.id.edit));
            this.special = 7;
            this.setName();
            this.clickGeocode();
            this.confBtnAction();
            this.fillGeocodeE();
            this.fillGeocodeB();
        }

        void createScript() {
            pack = dt.addView(R.layout.row_e_script);
            this.texto = ((Edit_Text) pack.findViewById(R.id.edit));
            // The step configuration for the script call is read from the question's answer data.
            this.calC = new Respuesta().getD1(p.idPregunta);
            scriptWeb.append(new Extra().B64Decode(this.fx)).append("\n");
            this.setName();
            // Script results come from the WebView, so the field is locked.
            this.setReadOnly(true);
            this.confInit_CalC();
            this.confBtnAction();
            this.fillTextE();
            this.fillTextB();
            this.clickText();
        }

        void createAutoComplete() {
            pack = dt.addView(R.layout.row_e_spinner_respuestas);
            // special 2; a tap on a filled row asks to confirm, clears the old result, then calls
            // the service again.
            this.special = 2;
            this.btnService = new BtnService(idP, (TextView) this.pack.findViewById(R.id.buro_resp));
            this.setServiceDepend();
            this.btnService.textMSG.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (isNotEmptyService()) {
                        Home.getInstance.showDialog("Enviar",
                                "Este campo ya contiene informaci\u00f3n, realizar una nueva petici\u00f3n sustituir\u00e1 todos los datos. \n\n\u00bfEsta seguro que quiere continuar?",
                                new Home.ListenerDialog() {
                            @Override
                            public void yes() {
                                resetService();
                                clickAutoComplete();
                            }

                            @Override
                            public void no() {

                            }
                        });
                    } else
                        clickAutoComplete();
                }
            });
            this.btnService.textMSG.setHint(pregunta);
            this.fillAutoCompleteE();
            this.fillAutoCompleteB();
        }

        void createList() {
            // special 3; multiple questions get the multi-select layout, and the result opens as a
            // list to pick from.
            multiple = (p.multiple == 1);
            pack = dt.addView(multiple ? R.layout.row_e_spinner_list : R.layout.row_e_spinner_list_simple);
            this.special = 3;
            this.btnService = new BtnService(idP, ((TextView) pack.findViewById(R.id.buro_resp)));
            this.setServiceDepend();
            this.setName();
            this.btnService.textMSG.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (isNotEmptyBuroList_incompleto()) {
                        Home.getInstance.showDialog("Enviar",
                                "Este campo ya contiene informaci\u00f3n, realizar una nueva petici\u00f3n sustituir\u00e1 todos los datos. \n\n\u00bfEsta seguro que quiere continuar?",
                                new Home.ListenerDialog() {
                            @Override
                            public void yes() {
                                resetService();
                                clickList();
                            }

                            @Override
                            public void no() {

                            }
                        });
                    } else
                        clickList();
                }
            });
        }

        void createApi() {
            pack = dt.addView(R.layout.row_e_spinner_buro);
            // special 4; the result is written as text.
            this.special = 4;
            this.btnService = new BtnService(idP, ((TextView) pack.findViewById(R.id.buro_resp)));
            this.setServiceDepend();
            this.setName();
            this.btnService.textMSG.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (isNotEmptyService()) {
                        Home.getInstance.showDialog("Enviar",
                                "Este campo ya contiene informaci\u00f3n, realizar una nueva petici\u00f3n sustituir\u00e1 todos los datos. \n\n\u00bfEsta seguro que quiere continuar?",
                                new Home.ListenerDialog() {
                            @Override
                            public void yes() {
                                resetService();
                                clickBuro();
                            }

                            @Override
                            public void no() {

                            }
                        });
                    } else
                        clickBuro();
                }
            });
            this.fillBuroE();
            this.fillBuroB();
        }

        void createB64f() {
            pack = dt.addView(R.layout.row_e_spinner_pdf);
            // special 5; the service writes into the same text view as the file row, and clickFile
            // also allows a file to be uploaded by hand.
            this.btn = new BtnSubmit(pack.findViewById(R.id.Buro_check), ((TextView) pack.findViewById(R.id.buro_resp)), true, 0);
            this.special = 5;
            this.btnService = new BtnService(idP, this.btn.textUrl);
            this.setServiceDepend();
            this.setName();
            this.btnService.textMSG.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (isNotEmptyService()) {
                        Home.getInstance.showDialog("Enviar",
                                "Este campo ya contiene informaci\u00f3n, realizar una nueva petici\u00f3n sustituir\u00e1 todos los datos. \n\n\u00bfEsta seguro que quiere continuar?",
                                new Home.ListenerDialog() {
                            @Override
                            public void yes() {
                                resetService();
                                clickB64();
                            }

                            @Override
                            public void no() {

                            }
                        });
                    } else
                        clickB64();
                }
            });
            this.confBtnAction();
            this.clickFile();
        }

        void createDataSource() {
            pack = dt.addView(R.layout.row_e_spinner);
            // special 6; with a parent question set, this row is added to filtros so the parent's
            // choice filters it.
            this.special = 6;
            this.referenced = tipo.equals("datasource");
            this.idPreguntaFk = p.idPreguntaFk;
            this._reference = p._reference;

            this.setName();
            spnS = new Respuesta().createSearchSpinner(p.getWhere(), "respuesta", pack, R.id.spn, p.isSearch(), new SpnSearchAdapter.Listener() {
                @Override
                public void onclick(Object object, int position) {
                    Respuesta respuesta = ((Respuesta) object);
                    // Picking the option already chosen does nothing; a new choice stores its
                    // text, text id and answer id, then filters the children.
                    if (respuesta.idRespuestaT.equals(idRT))
                        return;
                    idRS = respuesta.respuesta;
                    idRT = respuesta.idRespuestaT;
                    idR = respuesta.idRespuesta;
                    filtrarQuestion(idP, respuesta.idRespuestaT);
                    checkSeviceDepend();
                    checkPsMath();
                    checkComplete();
                }
            }, new SpnSearchAdapter.ListenerEmpty() {
                @Override
                public void OnEmpty(SpnSearchAdapter adapter) {
                    // When the list comes up empty, the parent's filter is applied again.
                    setWhereDatasource();
                }
            }).setTitle(pregunta);
            if (idPreguntaFk != null) filtros.add(new FiltroP(this.self, idPreguntaFk, _reference));
            this.fillDatasourceE();
            this.fillDatasourceB();
        }

        void createSelect() {
            pack = dt.addView(R.layout.row_e_spinner);
            this.special = 0;
            this.setName();
            spnS = new Respuesta().createSearchSpinner("where idPregunta=" + p.idPregunta, "respuesta", pack, R.id.spn, p.isSearch(), new SpnSearchAdapter.Listener() {
                @Override
                public void onclick(Object object, int position) {
                    Respuesta respuesta = ((Respuesta) object);
                    // Picking the answer already chosen does nothing, so dependants are not reset.
                    if (idR != null && respuesta.idRespuesta == idR)
                        return;
                    idR = respuesta.idRespuesta;
                    idRS = respuesta.respuesta;
                    IDT = respuesta.IDT;
                    checkSeviceDepend();
                    checkPsMath();
                    checkComplete();
                }
            }).setTitle(pregunta);
            this.fillSelectE();
            this.fillSelectB();
        }

        void createSelectMultiple() {
            pack = dt.addView(R.layout.row_e_spinner_m);
            this.referenced = tipo.equals("datasource");
            this._reference = p._reference;
            this.setName();
            Respuesta r = new Respuesta();
            Respuesta source = new Respuesta();
            // The options come from the _reference question when it is set, otherwise from this
            // one.
            spnM = r.createSpinnerM(source.getRespuestas(_reference != null ? _reference : p.idPregunta), pack, R.id.spn, R.id.textM, R.layout.default_drop_down_m, "", "respuesta", new DB.SpinM.ListenerSelected() {
                @Override
                public void onSelected(List<Object> selected) {
                    checkSeviceDepend();
                    checkPsMath();
                    checkComplete();
                }
            });
            this.fillSelectME();
            this.fillSelectMB();
        }

        private void clickAutoComplete() {
            // Blocked while values are filled in by code. The service is called only when
            // Home.PDisAvalible() and the VPN check both pass.
            if (edit)
                return;
            if (this.btnService.rr == null) {
                failConfPregunta();
                return;
            }
            if (Home.PDisAvalible() && Home.getInstance.checkVPN(context))
                typeFill(this.self, this.btnService.rr);
        }

        private void clickList() {
            if (edit)
                return;
            if (this.btnService.rr == null) {
                failConfPregunta();
                return;
            }
            if (Home.PDisAvalible() && Home.getInstance.checkVPN(context))
                typeBuro(this.self, this.btnService.rr, true);
        }

        private void clickBuro() {
            if (edit)
                return;
            if (this.btnService.rr == null) {
                failConfPregunta();
                return;
            }
            if (Home.PDisAvalible() && Home.getInstance.checkVPN(context))
                typeBuro(this.self, this.btnService.rr, false);
        }

        private void clickB64() {
            if (edit)
                return;
            if (this.btnService.rr == null) {
                failConfPregunta();
                return;
            }
            // Without write permission it is requested and the tap does nothing else, so the user
            // has to tap again.
            if (Home.PDisAvalible() && Home.getInstance.checkVPN(context) && Data.checkPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE))
                typeDDoc(this.self, this.btnService.rr);
            else if (!Data.checkPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE))
                Data.requestPermissions(context, Manifest.permission.WRITE_EXTERNAL_STORAGE, R.string.permission_write_storage, 0);
        }

        private void clickGPS() {
            pack.findViewById(R.id.btnSubmit).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Stores the location Home returns at the time of the tap.
                    setTextLabel(Home.getInstance.getLocation());
                    checkSeviceDepend();
                    checkPsMath();
                    checkComplete();
                }
            });
        }

        private void clickText() {
            this.texto.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // Text that has not changed is ignored; lastTexto is updated even during edit,
                    // so a later identical value does not fire.
                    if (s.toString().equals(lastTexto))
                        return;
                    lastTexto = s.toString();
                    if (edit)
                        return;
                    checkSeviceDepend();
                    checkPsMath();
                    checkComplete();
                }

                @Override
                public void afterTextChanged(Editable s) {

                }
            });
        }

        private void clickDate() {
            this.picker.adapter.setListener(new Date_Picker.DateTime.Listener() {
                @Override
                public void onSelection(Date_Picker.DateTime date, TextView ll) {
                    // Picking the date already shown does nothing.
                    if (ll.getText().toString().equals(date.getDate()))
                        return;
                    ll.setText(date.getDate());
                    if (edit)
                        return;
                    checkSeviceDepend();
                    checkPsMath();
                    checkComplete();
                }
            });
        }

        private void clickFile() {
            btn.btn = new AddFiles(context, Boolean.valueOf(btn.doc), btn.typeGetPhoto, btn.viewClick, new AddFiles.Listener() {
                @Override
                public void onFinish(List<InfoFile> infoFiles) {
                    List<FileActividad> fa = new ArrayList<>();
                    for (InfoFile infoFile : infoFiles)
                        fa.add(new FileActividad(infoFile.idF, infoFile.name, Integer.valueOf(Home.getInstance.u.idGestor), infoFile.tipo));
                    btn.files = fa;
                    StringBuilder sb = new StringBuilder();
                    for (InfoFile infoFile : infoFiles)
                        sb.append(infoFile.name).append("\t");
                    btn.ready = true;
                    setTextUrl(sb.toString());
                    checkSeviceDepend();
                    checkPsMath();
                    checkComplete();
                }
            });

        }

        public void clickGeocode() {
            pack.findViewById(R.id.btnSubmit).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    gcm = new GeocodeManager((Activity) context);
                    gcm.event = new GeocodeManager.Listener() {
                        @Override
                        public void onSuccess(Geocode geocode) {
                            // The label reads "address,latitude,longitude", and the full result is
                            // kept as JSON; the current label is the starting address.
                            setTextLabel(geocode.address + "," + geocode.latitud + "," + geocode.longitud);
                            setTextJson(geocode);
                            checkSeviceDepend();
                            checkPsMath();
                            checkComplete();
                        }

                        @Override
                        public void onFinish() {
                            gcm = null;
                        }
                    };
                    gcm.start(label.getText().toString());// dirección
                }
            });
        }
    }
    /**
     * A service question's configuration, taken from the answer of the question id passed in, plus
     * the text view that shows its result.
     */
    private class BtnService{
        Respuesta rr;
        TextView textMSG;
        BtnService(int special,TextView msg){
            rr = new Respuesta().getRespuestaP(special);
            // An idRespuesta of -1 means no answer was found, and rr is left null.
            // An idRespuesta of -1 means no configuration was found. rr is then null, and the
            // click methods route to failConfPregunta.
            if(rr.idRespuesta == -1) rr = null;
            this.textMSG = msg;
        }
    }
    /**
     * A file row. doc is true for files and documents and false for images; typeGetPhoto comes
     * from the question for images.
     */
    public class BtnSubmit{
        boolean ready,doc;
        List<FileActividad> files = new ArrayList<>();
        View viewClick;TextView textUrl;
        AddFiles btn;
        int typeGetPhoto;
        BtnSubmit(View viewClick,TextView textUrl,boolean doc,int typeGetPhoto){
            this.viewClick = viewClick;this.textUrl = textUrl;this.doc = doc;this.typeGetPhoto = typeGetPhoto;
        }
        /**
         * Clears the ready flag, the file list, the shown text and the AddFiles state together.
         * btn is assigned only in clickFile, so clear assumes clickFile has already run.
         */
        private void clear(){ready=false;files.clear();textUrl.setText("");btn.clear();}
    }

}

package com.belmetor.carteradigital.libs;
import android.content.Context;
import android.view.View;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.belmetor.carteradigital.Home;
import com.belmetor.carteradigital.R;
import com.belmetor.carteradigital.libs.adapters.SpnSearchAdapter;
import com.belmetor.carteradigital.libs.confDB.Execute;
import com.belmetor.carteradigital.libs.dataDB.cast.Borrador;
import com.belmetor.carteradigital.libs.dataDB.cast.PreguntaRBorrador;
import com.belmetor.carteradigital.libs.dataDB.model.EncuestaS;
import com.belmetor.carteradigital.libs.dataDB.model.Formato;
import com.belmetor.carteradigital.libs.dataDB.model.FormularioG;
import com.belmetor.carteradigital.libs.dataDB.model.Pregunta;
import com.belmetor.carteradigital.libs.dataDB.model.PreguntaObservada;
import com.belmetor.carteradigital.libs.dataDB.processModel.ConfBuroBtn;
import com.belmetor.carteradigital.libs.dataDB.processModel.Fill;
import com.belmetor.carteradigital.libs.dataDB.sync.EncuestaRespondida;
import com.belmetor.carteradigital.libs.dataDB.sync.FormularioRespondido;
import com.belmetor.carteradigital.libs.dataDB.sync.PreguntasRespondidas;
import com.belmetor.carteradigital.libs.dataDB.sync.RegistroActividades;
import com.belmetor.carteradigital.libs.jvm.GeocodeManager;
import com.belmetor.carteradigital.libs.wireless.BT_PrinterManager;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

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
     * With the two-argument constructor, _reference stays null.
     */
    private static class FiltroP {
        info pregunta;
        Integer parent;
        Integer _reference;

        FiltroP(info pregunta, Integer parent) {
            this.pregunta = pregunta;
            this.parent = parent;
        }

        FiltroP(info pregunta, Integer parent, Integer reference) {
            this.pregunta = pregunta;
            this.parent = parent;
            _reference = reference;
        }
    }

    public static interface onFinish {
        public void onSaved(RegistroActividades reg, EncuestaRespondida response);
    }

    //pr preguntas
    private static final int countEdit = 600;
    private static final String msgReSend = "Este campo ya contiene información, realizar una nueva petición sustituirá todos los datos. \n\n¿Esta seguro que quiere continuar?";
    private static boolean tryRefuse;

    private Borrador b;
    private ConfBuroBtn bb;//para boros
    private List<Borrador> borradores;
    private String encuestado;
    private onFinish event2;
    private Home.Listener2 eventRefuse;
    private Fragment fragment;
    private GeocodeManager gcm;
    private String msg;
    private String msgf;
    private Pregunta p;
    private BT_PrinterManager printerManager;
    private int prospecto;
    private RegistroActividades r;
    private boolean sw;
    private WebView wScript;
    private float pts = 0.0F;
    private float ptsM = 0.0F;
    private List<info> lp = new ArrayList<>();
    /**
     * This pattern is "p" followed by 1 to 6 digits, for example "p12", matching the naming rule
     * in the header.
     */
    private final String reg_preguntas = "p\\d{1,6}";
    private List<Borrador> drafts = new ArrayList<>();
    public boolean wasDraft = false;
    private boolean updateBorrador = false;
    private boolean edit = false;
    private StringBuilder scriptWeb = new StringBuilder();
    private boolean showOnFinish = false;
    private JsonObject d1 = new JsonObject();
    private JSONObject d2 = new JSONObject();
    private List<Fill> d3 = new ArrayList<>();
    private List<FiltroP> filtros = new ArrayList<>();
    private boolean refuseService = false;
    private Integer idMotivoRefuse = null;
    private Context context;
    private int idEncuesta;
    private String codigo;
    private Integer idFormulario;
    private Integer idProspecto;
    private Integer idActividad;
    private int diasGestion;
    private FormularioG f;
    private Integer idRegistroActividad;
    private Integer idCredito;
    //pr model
    private FormularioRespondido fr;
    private EncuestaRespondida er;
    private int _new;
    private ViewManager dt;

    public Encuesta(Context context, int idEncuesta, String codigo, int idView, Integer idProspecto, Integer idActividad, int diasGestion, Integer idRegistroActividad, String detail, String detail2, String detail3, Integer idFormulario) {
        this.context = context;
        this.idEncuesta = idEncuesta;
        this.codigo = codigo;
        this.idFormulario = idFormulario;

        this.idProspecto = idProspecto;
        this.idActividad = idActividad;
        this.diasGestion = diasGestion;
        f = new FormularioG().getFormularioG(idFormulario);
        // A null idRegistroActividad keeps the field's current value instead of overwriting it.
        if (idRegistroActividad != null) {
            this.idRegistroActividad = idRegistroActividad;
        }

        // tryRefuse is static, so every constructor resets it. The value set by the most recent
        // constructor is what every instance's cancel button reads at click time.
        tryRefuse = false;

        confD(detail, detail2, detail3);
        create(idView, new Pregunta().getPreguntas(idEncuesta, idFormulario));
        createBtnSave(0);
    }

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

        List<EncuestaRespondida> rs = new EncuestaRespondida().getEncuestasR_RC(idRegistroActividad, idCredito, idProspecto);
        for (EncuestaRespondida respondida : rs) {
            this.fr = new FormularioRespondido().getFormulariosR_F(respondida.idEncuestaR, idFormulario);
            // An idFormularioR of -1 means the form was not answered for that survey. The first
            // answered one wins. If none is found, fr keeps the result of the last lookup and edit
            // stays false.
            if (fr != null && fr.idFormularioR != -1) {
                edit = true;
                er = respondida;
                break;
            }
        }

        // In edit mode, edit stays true until the countEdit timeout clears it.
        if (edit) { //encontrado
            createEditable(idView, new Pregunta().getPreguntas(idEncuesta, idFormulario));
            createBtnSave2();

            InteractiveZone.setTimeout(countEdit, new InteractiveZone.OnCustomEventListener() {
                @Override
                public void onEvent(LinearLayout l) {
                    edit = false;
                }
            });
        } else {
            create(idView, new Pregunta().getPreguntas(idEncuesta, idFormulario));
            createBtnSave(0);

            // askUse false means a single matching draft is filled in without asking.
            confBorrador("", false);
        }
    }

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
        // idFormulario and f stay unset in this constructor, and the questions come from the
        // observed list.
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
        this.context = context;
        this.codigo = codigo;
        this._new = 1;

        // Only the code "PCL" turns on the reject layout and flow. codigo must not be null here.
        tryRefuse = codigo.equals("PCL");

        final List<EncuestaS> encuestas = new EncuestaS().getEncuestas(codigo);
        // Exactly one survey for the code starts at once. Zero or several surveys fall through to
        // the search spinner, and nothing starts until the user picks one.
        if (encuestas.size() == 1) {
            startEncuesta(encuestas.get(0).idEncuesta, idViewPreguntas, isRegularFlow);
        } else {
            // This dt only holds the survey picker. create replaces it once a survey is chosen.
            dt = new ViewManager(context, idViewPreguntas);
            dt.removeAllViews();

            View view = dt.addView(R.layout.row_e_spinner);
            // Doubling single quotes keeps codigo inside the SQL string literal. For example, O'X
            // becomes 'O''X'.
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
        idFormulario = new FormularioG().getFirstFormularioE(idEncuesta).idFormulario;
        f = new FormularioG().getFormularioG(idFormulario);

        create(idViewPreguntas, new Pregunta().getPreguntas(idEncuesta, idFormulario));
        // Outside the regular flow this class adds no save or cancel buttons.
        if (isRegularFlow) createBtnSave(0);
        // askUse is true here, so the user is asked before a single draft is applied.
        confBorrador("", true);
    }

    public void conf(int prospecto, Integer idProspecto, Integer idActividad, int diasGestion, Integer idRegistroActividad) {
        this.prospecto = prospecto;
        this.idProspecto = idProspecto;
        this.idActividad = idActividad;
        this.diasGestion = diasGestion;
        // As in the constructors, a null idRegistroActividad does not overwrite the stored one.
        if (idRegistroActividad != null) {
            this.idRegistroActividad = idRegistroActividad;
        }
    }

    public void showMessageOnFinish(String msg, Fragment fragment) {
        this.msgf = msg;
        this.fragment = fragment;
        showOnFinish = true;
    }

    public void showMessageOnFinish(String msg, onFinish event2) {
        this.msgf = msg;
        // The fragment is cleared so that a previously set fragment does not remain next to the
        // callback.
        this.fragment = null;
        this.event2 = event2;
        showOnFinish = true;
    }

    public void confBorrador(String encuestado) {
        confBorrador(encuestado, true);
    }

    private void confBorrador(String encuestado, boolean askUse) {
        this.encuestado = encuestado;
        borradores = Home.getInstance.getBorradores();

        for (Borrador draft : borradores) {
            boolean matches = false;
            // A draft matches only when its form and survey both match. The && binds tighter than
            // ||, so the header clause applies only when there is no prospect and no credit.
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

        // The single match is selected before asking, because the dialog text reads b.getTitle().
        // Answering "no" clears it again.
        if (drafts.size() == 1) {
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
            // With several matches nothing is preselected, and b is set only when the user picks
            // one from the spinner.
            Home.getInstance.showDialog("Tiene borradores guardados de este formulario.\n\n¿Desea utilizar algun borrador",
                    "SI", "NO", new Home.ListenerDialog() {
                        @Override
                        public void yes() {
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
        // f is true when a draft was chosen and false when the user declined.
        updateBorrador = f; //si es tru es porque selecciono algo diferente a cancelar
    }


    /**
     * Each detail is parsed on its own. Empty, null or unparsable input leaves an empty object or
     * list, never null, and one bad detail does not reset the others.
     */
    private void confD(String d, String d2, String d3) {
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
            this.d3 = new Gson().fromJson(d3, type);
            // Gson returns null for null or empty input, so the empty-list fallback is needed
            // beyond the catch.
            if (this.d3 == null) {
                this.d3 = new ArrayList<>();
            }
        } catch (Exception e) {
            this.d3 = new ArrayList<>();
        }
    }

    private void createBtnSave(final int mode) {
        // dt must already be set. Every caller runs create or createEditable first.
        View view = dt.addView(tryRefuse ? R.layout.row_e_btn_rhz : R.layout.row_e_btn);
        view.findViewById(R.id.btnCancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An empty form leaves without any confirmation.
                if (isEmpty()) {
                    Home.getInstance.onBackPressed();
                } else {
                    // In reject mode, cancelling with data asks to reject the prospect instead of
                    // asking to discard.
                    if (tryRefuse) {
                        Home.getInstance.showDialog("¿Esta seguro que desea rechazar este prospecto?", "SI", "NO", new Home.ListenerDialog() {
                            @Override
                            public void yes() {
                                refuseP(new Home.Listener2() {
                                    @Override
                                    public void onAction() {
                                        // onCheckExist is cleared before going back, in both the
                                        // reject and discard paths.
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
                checkPreguntas(mode);
            }
        });
    }

    private void createBtnSave2() {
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
                // Mode 2 is used for editing a stored answer. Mode 0 is the normal flow and mode 1
                // is the observed-questions flow.
                checkPreguntas(2);
            }
        });


    }


    private void llenarPreguntas_Borrador() {
        edit = true;
        // The draft's stored details replace the ones given to the constructor.
        confD(b.d1, b.d2, b.d3);

        for (info q : lp) {
            for (PreguntaRBorrador preguntaBorrador : b.preguntas) {
                // Only the first stored answer with the same question id is applied.
                if (q.idP == preguntaBorrador.idPregunta) {
                    q.fill(preguntaBorrador);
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

    private void fillR() {
        // Re-entry is skipped while edit is true. It clears only when the countEdit timeout fires.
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
                    q.setReadOnly(f2.readOnly == 1);
                    // The consumed Fill is removed through the list rather than the iterator, so
                    // the break right after it is required: calling next() again would fail on the
                    // modified list. Removal also means each Fill fills at most one question.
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
        dt = new ViewManager(context, idViewPreguntas);
        dt.removeAllViews();

        for (int i = 0; i < preguntas.size(); i++) {
            p = preguntas.get(i);
            // Questions with id -1 are reported and skipped without a view.
            if (p.idPregunta != -1) {
                info preguntaObj = new info();

                preguntaObj.pregunta = p.pregunta;
                preguntaObj.fx = p.fx;
                preguntaObj.idP = p.idPregunta;
                preguntaObj.idFormulario = p.idFormulario;

                try {
                    preguntaObj.tipo = new Formato().getFormato(p.idFormato).tipo;
                    // A missing format type is treated like a failed lookup. tipo then becomes "",
                    // so the "script" check below never sees null.
                    if (preguntaObj.tipo == null) {
                        throw new Exception("idFormato de pregunta es cero");
                    }
                } catch (Exception e) {
                    preguntaObj.tipo = "";
                    Home.Log("Error: Pregunta '" + p.pregunta + "(" + p.idPregunta + ")' fallo en Formato");
                    Home.getInstance.showMessege("Error: Pregunta '" + p.pregunta + "(" + p.idPregunta + ")' fallo en Formato");

                    if (Home.debug) e.printStackTrace();
                }

                preguntaObj.Pfill = getPf(p.idPregunta);

                // 1 is an open field, 2 is a spinner unless the format is "script", and 3 is
                // multiple choice. Any other idTipo produces no view.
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
        // The collected script text is handed over once, after every question has been built.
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

            // fr is non-null here, because createEditable is only reached from the constructor
            // branch that checked it.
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

}

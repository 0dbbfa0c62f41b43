package com.belmetor.carteradigital.libs;
import android.text.Html;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import com.belmetor.carteradigital.Home;
import com.belmetor.carteradigital.R;
import com.belmetor.carteradigital.libs.confDB.Execute;
import com.belmetor.carteradigital.libs.dataDB.cast.GroupDep;
import com.belmetor.carteradigital.libs.dataDB.model.DependeciaPregunta;
import com.belmetor.carteradigital.libs.dataDB.model.FormularioG;
import com.belmetor.carteradigital.libs.dataDB.model.Pregunta;
import com.belmetor.carteradigital.libs.dataDB.model.Respuesta;
import com.belmetor.carteradigital.libs.dataDB.processModel.ConfBuroBtn;
import com.belmetor.carteradigital.libs.dataDB.processModel.Fill;
import com.belmetor.carteradigital.libs.dataDB.processModel.ListP;
import com.belmetor.carteradigital.libs.dataDB.sync.EncuestaRespondida;
import com.belmetor.carteradigital.libs.dataDB.sync.FormularioRespondido;
import com.belmetor.carteradigital.libs.dataDB.sync.PreguntasRespondidas;
import com.belmetor.carteradigital.libs.dataDB.sync.RegistroActividades;
import com.belmetor.carteradigital.libs.widget.Edit_Text;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

// This file holds one section of the Encuesta class. This section covers the handling of
// question filters and dependencies, evaluation of computed values, saving of answers,
// and validation of required fields. It uses these members declared elsewhere in the class:
//   private void fillR()
//   private String findValue(String first, String second, gson_Object object)
//   private String getJavascriptFunction(ConfBuroBtn btn)
//   private void saveEditar()
//   private void saveO()
//   private void save()
//   private void saveBorrador()
//   public class info
//   String api
//   BtnSubmit btn
//   ConfBuroBtn calC
//   int idP
//   Integer idR
//   String idRT
//   public String math
//   boolean multiple
//   View pack
//   Date_Picker picker
//   String pregunta
//   DB.SpinM sM
//   SpinAdapter sms
//   int special
//   DB.SpinM spnM
//   Edit_Text texto
//   List<GroupDep> dep
//   String getObservacion(boolean useDefault)
//   String getTextMSG()
//   public boolean isEnabled()
//   public boolean isRequerir()
//   boolean isRequiredByOptional()
//   void setText(String value)
//   void setBuroList_incompleto(String value, Respuesta respuesta)
//   void setBuroList_full(String idRS)
//   void setAutoComplete(String idRS, Respuesta respuesta)
//   boolean checkPicker()
//   boolean isNotEmptyText()
//   boolean isNotEmptyPicker()
//   boolean isNotEmptyService()
//   boolean isNotEmptySpinner()
//   boolean isNotEmptySpinnerM()
//   boolean isNotEmptySubmit()
//   boolean isNotEmptyLabel()
//   boolean isEmptyP()
//   boolean selected()
//   void setIncorrect(Boolean b)
//   void checkToShow()
//   private void checkPsMath()
//   private void checkSeviceDepend()
//   private void setColor()
public class Encuesta {

    /**
     * parent is the question whose answer filters this question's list. _reference optionally
     * overrides pregunta.idP in the filter.
     */
    private static class FiltroP {
        Integer parent;
        Integer _reference;
        info pregunta;

        FiltroP(info p, Integer parent) {
            pregunta = p;
            this.parent = parent;
        }

        FiltroP(info p, Integer parent, Integer _reference) {
            pregunta = p;
            this.parent = parent;
            this._reference = _reference;
        }


    }

    /**
     * Static, so it is shared by every Encuesta instance.
     */
    private static boolean tryRefuse;
    private FormularioG f;
    private float pts = 0;
    private JsonObject d1;
    private JSONObject d2;
    private List<Fill> d3;
    private int idEncuesta;
    private Integer idProspecto;
    private Integer idRegistroActividad;
    private Integer idCredito;
    private RegistroActividades r;
    private List<FiltroP> filtros;
    private boolean edit;
    private String encuestado;
    private String msg;
    private List<info> lp = new ArrayList<>();
    private WebView wScript;
    private Pregunta p;

    /**
     * Merges the incoming fills into d3 by idP: existing entries are overwritten in place, and new
     * ones are appended. A null list counts as empty. d3 must be non-null.
     */
    private void fillOk(info pregunta, Respuesta r, String response, List<Fill> l) {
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
        fillR();
        responseFill(pregunta, response, r);
        Home.getInstance.stopAnimating();
    }

    private void responseFill(info pregunta, String response, Respuesta r) {
        // Every single quote becomes a double quote before setAutoComplete receives the response.
        pregunta.setAutoComplete(response.replaceAll("'", "\""), r);
        pregunta.checkSeviceDepend();
        pregunta.checkPsMath();
        checkComplete();
    }

    private void confListP(final info pregunta, String response, Respuesta r) {


        Type type1 = new TypeToken<ArrayList<ListP>>() {
        }.getType();
        List<ListP> lists = new Gson().fromJson(response, type1);
        // The list is marked incomplete until the user picks an item. Each pick re-runs
        // dependencies, formulas and the completeness check.
        pregunta.setBuroList_incompleto("Ok", r);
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

    /**
     * While editing, dependent lists keep their data unfiltered. _reference, when set, replaces
     * the child's own idP as the key for the where clause.
     */
    private void filtrarQuestion(Integer idPr, String where) {
        if (edit) {
            return;
        }

        for (FiltroP fp : filtros) {
            // parent must be non-null.
            if (fp.parent.equals(idPr)) {

                fp.pregunta.spnS.setWhere(new Respuesta().getWhereRespuestas_FK(fp._reference != null ? fp._reference : fp.pregunta.idP, where));
                fp.pregunta.resetDatasource();
            }
        }
    }

    /**
     * Unlike filtrarQuestion, this runs in edit mode too.
     */
    private void clearfiltrarQuestion(Integer idPr) {
        for (FiltroP fp : filtros)
            if (fp.parent.equals(idPr)) {
                fp.pregunta.spnS.clear();
                fp.pregunta.resetDatasource();
            }

    }


    /**
     * Dependencies run first, so visibility is settled before formulas and colours are applied.
     */
    private void activeQuestionByAll() {
        checkDependsByAll();
        checkAllPMath();
        checkColor();
    }

    /**
     * For every question p1, recomputes each dependency whose parent is p1. The first matching
     * branch decides, so branch order matters. checkToShow runs for every p2 once per p1, so
     * visibility is settled only after the outer loop ends.
     */
    private void checkDependsByAll() {
        for (info p1 : lp) {
            for (info p2 : lp) {
                for (GroupDep gp2 : p2.dep) {
                    for (DependeciaPregunta dp2 : gp2.ls) {
                        if (dp2.parent != null && dp2.parent.equals(p1.idP)) {
                            if (p1.isNotEmptyText()) {
                                dp2.ready = checkValueByOperator(dp2, p1.texto.getText().toString(), null);
                            } else if (p1.isNotEmptyPicker()) {
                                dp2.ready = checkValueByOperator(dp2.idOperador, (float) p1.picker.adapter.dateDiffNow(dp2.idUnidad), dp2.getValorR());
                            } else if (p1.isNotEmptyService() && (p1.special == 2 || p1.special == 4)) {
                                dp2.ready = checkValueByOperator(dp2, p1.getTextMSG(), p1.idR);
                            } else if (p1.isNotEmptySpinner() && (p1.special == 0 || p1.special == 3)) {
                                dp2.ready = checkValueByOperator(dp2, null, p1.idR);
                            } else if (p1.isNotEmptySpinner() && p1.special == 5) {
                                // Ready as soon as the button holds at least one file. The
                                // operator and value are ignored.
                                dp2.ready = p1.btn.files.size() > 0;
                            } else if (p1.isNotEmptySpinner() && p1.special == 6) {
                                dp2.ready = checkValueByOperator(dp2.idOperador, p1.idRT, dp2.valorT);
                            } else if (p1.isNotEmptySpinnerM()) {
                                // Ready if any selected answer satisfies the dependency. With an
                                // empty selection, ready keeps its previous value.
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

                            gson_Object gson_object = new gson_Object(d1);
                            dp2.ready = dp2.valorT.equals(gson_object.getString(dp2.fieldD1));

                        }
                    }
                }
                p2.checkToShow();
            }
        }
    }

    /**
     * An expected answer id (parentR) takes priority over any text comparison. Otherwise both
     * sides are tried as floats: "10" vs "9.5" with operator 3 gives true. If either is not
     * numeric, they are compared as text. Null or empty text is never ready.
     */
    private boolean checkValueByOperator(DependeciaPregunta dependeciaPregunta, String idT, Integer idR) {
        if (dependeciaPregunta.parentR != null) {
            return dependeciaPregunta.parentR.equals(idR);
        }
        else if (idT != null && !idT.equals("")) {
            try {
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
        return false;
    }

    /**
     * Operators 1 to 6 are =, !=, >, <, >=, <=. Any other code, or a null reference, gives false.
     */
    private boolean checkValueByOperator(Integer operacion, float value, Float referente) {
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
        return false;
    }

    /**
     * Text supports only equality and inequality, with a null operator treated as equality.
     * Ordering operators on text always give false.
     */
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

    /**
     * Type "p" copies the answer of the question whose idP equals path, only if it is selected.
     * Date pickers are formatted with s.format. Type "r" reads path from the response. Types match
     * case-insensitively, and unknown types are ignored.
     */
    private void checkSaveD1(ConfBuroBtn cb, gson_Object data) {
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


    /**
     * valor must be non-null. Empty values are not stored, so an earlier value under the same key
     * survives.
     */
    private void saveD1(String key, String valor) {
        if (!valor.equals("")) {
            d1.addProperty(key, valor);
        }
    }

    /**
     * On failure only a log entry is written and d2 is left unchanged.
     */
    private void saveResponse(ConfBuroBtn cb, gson_Object data) {
        try {
            if (cb.saveResponse != null) {
                d2.put(cb.saveResponse.name, new JSONObject(data.toString()));
            }
        } catch (Exception e) {
            Home.Log("Error:saveResponse");
            if (Home.debug) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Formulas run in list order, so a formula reading another computed question sees that
     * question's value as of that moment.
     */
    private void checkAllPMath() {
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
            eval = Data.eval(valor.toString());
        } catch (Exception e) {
            eval = 0;
            Home.Log("Error:checkP_FX");
            if (Home.debug) {
                Home.Log("Error:checkP_FX==" + valor.toString());
                e.printStackTrace();
            }
        }
        // Two decimals always. The comma is replaced so locales with a decimal comma still give
        // "6.00", not "6,00". A failed evaluation shows "0.00".
        p.setText(String.format("%.2f", eval).replace(',', '.'));
    }

    /**
     * The script result arrives asynchronously through the callback, so the field updates after
     * this method returns. Nothing happens when wScript is null.
     */
    private void checkP_FX(ConfBuroBtn calculoBuro, final Edit_Text text) {
        String exp = getJavascriptFunction(calculoBuro);
        if (wScript != null)
            wScript.evaluateJavascript("javascript:" + exp, new ValueCallback<String>() {
                @Override
                public void onReceiveValue(String s) {
                    // Strip surrounding quotes from the script result
                    int l = s.length();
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

    /**
     * Looks in the current form first, mapping empty or "null" to "0" so expressions stay numeric.
     * It then falls back to earlier answered surveys for the same activity, prospect, survey and
     * credit, returning the first non-empty answer, and finally "0".
     */
    private String findValueP(int idP) {
        for (info p : lp) {
            if (p.idP == idP) {
                String observacion = p.getObservacion(true);
                return observacion != null && !observacion.equals("") && !observacion.equals("null") ? observacion : "0";
            }
        }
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

    /**
     * pts is reset to 0 on every re-check.
     */
    private void checkComplete() {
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

    /**
     * i selects the save path: 0 save, 1 saveO, 2 saveEditar. Calls are ignored while
     * Home.PDisShowing() is true.
     */
    private void checkPreguntas(int i) {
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
            // A draft can be saved only when encuestado is set and the path is not saveO.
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

    /**
     * Only enabled questions that are required, directly or through an optional rule, are checked.
     * msg is rebuilt on every call as HTML for Html.fromHtml.
     */
    private boolean valid() {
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

    /**
     * An empty JSON object "{}" counts as no data.
     */
    private boolean checkD1() {
        return !d1.toString().equals("") && !d1.toString().equals("{}");

    }

    private boolean checkD2() {
        return !d2.toString().equals("") && !d2.toString().equals("{}");

    }

    private boolean checkD3() {
        return d3 != null;
    }

    /**
     * Counts only enabled questions.
     */
    private int countP() {
        int x = 0;
        for (info i : lp) {
            if (i.isEnabled()) {
                ++x;
            }
        }
        return x;
    }

    /**
     * Also true when lp is empty.
     */
    public boolean isEmpty() {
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
        return tryRefuse && !isEmpty();
    }

}

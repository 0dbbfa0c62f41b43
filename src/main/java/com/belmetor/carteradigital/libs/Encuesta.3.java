package com.belmetor.carteradigital.libs;
import android.content.Context;
import android.text.Html;
import android.widget.LinearLayout;

import com.belmetor.carteradigital.Home;
import com.belmetor.carteradigital.libs.dataDB.model.Respuesta;
import com.belmetor.carteradigital.libs.dataDB.processModel.ConfBuroBtn;
import com.belmetor.carteradigital.libs.dataDB.processModel.Fill;
import com.belmetor.carteradigital.libs.dataDB.sync.EncuestaRespondida;
import com.belmetor.carteradigital.libs.dataDB.sync.FileActividad;
import com.belmetor.carteradigital.libs.dataDB.sync.FormularioRespondido;
import com.belmetor.carteradigital.libs.dataDB.sync.PreguntasRespondidas;
import com.belmetor.carteradigital.libs.encuestaClasses.BtnNext;
import com.belmetor.carteradigital.libs.file.InfoFile;
import com.belmetor.carteradigital.libs.widget.Date_Picker;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Runs the configured consultation steps for survey questions. Each step's request is built from
 * the answers in lp, stored answers, user data and the previous step's response. The step's result
 * is then written back into the question.
 */
public class Encuesta {
    private Context context;

    private int prospecto;

    private int idEncuesta;

    private Integer idRegistroActividad;
    private Integer idProspecto;
    private Integer idCredito;
    private Integer idFormulario;

    private JsonObject d1;

    private List<info> lp = new ArrayList<>();

    private ConfBuroBtn bb;

    private boolean refuseService;

    /**
     * The question gets the answer's id before anything runs. Parsing and the first step happen
     * inside the delayed callback, so a parse failure there stops the animation started above and
     * flags the question's configuration.
     */
    private void typeFill(info question, Respuesta respuesta){
        question.idR = respuesta.idRespuesta;
        Home.getInstance.startAnimating();

        InteractiveZone.setTimeout(100, new InteractiveZone.OnCustomEventListener() {
            @Override
            public void onEvent(LinearLayout layout) {
                try {
                    Type confType = new TypeToken<ArrayList<ConfBuroBtn>>() {}.getType();
                    List<ConfBuroBtn> btns = new Gson().fromJson(respuesta.d1, confType);
                    // Only a non-empty list starts the chain, and it always starts at entry 0.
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

    /**
     * One step of the chain. index selects the entry in dataLlenado. dataConsultaTercero is null
     * on the first step and holds the previous step's response on chained steps.
     */
    private void FillInfo(final int index, final List<ConfBuroBtn> dataLlenado, final info question, final Respuesta respuesta, final gson_Object dataConsultaTercero){
        bb = dataLlenado.get(index);
        // When no errorMessage is configured, the message mapping is reused for error text.
        if(bb.errorMessage == null)bb.errorMessage = bb.message;

        // question.api caches the built request. When it is already set, the question answers are
        // not collected again in confValuesToUse.
        JsonObject json = question.api == null ? new JsonObject() : new Gson().fromJson(question.api, JsonObject.class);

        // A false result means a required question is unanswered; the cancel has already been
        // shown, so nothing is sent.
        if(!confValuesToUse(question, bb, json, respuesta, dataConsultaTercero))return;

        new Data(context).consultaTercero_O(json, new DB.Listener() {
            @Override
            public void onLoad(Object o) {
                Home.messageSync(o, context);
            }

            @Override
            public void onFinished(Object o) {
                gson_Object solicitud = new gson_Object(o);

                // The response is saved before any error branch, so HTML and session-expired
                // replies are recorded too.
                saveResponse(bb, solicitud);

                if(solicitud.getInt("error") == Data.TypeError.Html.getValue()){
                    Home.getInstance.stopAnimating();
                    Home.getInstance.showHTML(solicitud.getString("message"));
                    return;
                }else if(solicitud.getInt("error") == Data.TypeError.SinSession.getValue()){
                    Home.getInstance.checkSession(true, new Home.Listener2() {
                        @Override
                        public void onAction() {
                            // After the session check, the same step is retried with the same
                            // arguments. question.api still holds the earlier request, so the
                            // answers collected then are reused.
                            FillInfo(index, dataLlenado, question, respuesta, dataConsultaTercero);
                        }
                    });
                    return;
                }

                // The rules are tried in order: setPause, setRefuse, setValue, response, then the
                // error message. The first one whose value matches decides the outcome.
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
                            // A missing or malformed "respuestas" array gives an empty list, so
                            // the refusal still goes ahead.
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

                        // Data saving and read-only locking happen before the message check, so
                        // they apply even when the step ends with "No hay mensaje".
                        checkSaveD1(bb, solicitud);
                        lockPreguntaR(bb);

                        List<Fill> fills;
                        if(bb.message != null){
                            message = findValue(bb.message.path, bb.message.name, solicitud);
                            if(message.equals("")){
                                fillCancel(question,respuesta, "No hay mensaje", false);
                                return;
                            }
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

                    // Each response entry whose value matches jumps to the step at its index.
                    // Every matching entry is acted on, not only the first.
                    if(bb.response != null){
                        checkSaveD1(bb, solicitud);

                        boolean emptyCondition = true;
                        for(ConfBuroBtn.ParamBuro search: bb.response){
                            if(findValue(search.path, search.name, solicitud).equals(search.value)){
                                if(search.index < dataLlenado.size()){
                                    // Clearing the cached request makes the next step rebuild its
                                    // parameters. This response is passed on so that step's
                                    // parameters can read from it.
                                    question.api = null;
                                    FillInfo(search.index, dataLlenado, question, respuesta, solicitud);
                                }else fillCancel(question,respuesta, "No hay SetValue", false);
                                emptyCondition = false;
                            }
                        }
                        // No entry matched. The configured error text is shown, or " falta
                        // message" when none is configured.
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

    /**
     * Fills params for one step and stores them as JSON in questionInfo.api. It returns false and
     * shows a cancel matching the question's tipo when a required question is unanswered.
     */
    private boolean confValuesToUse(info questionInfo, ConfBuroBtn confBtn, JsonObject params, Respuesta respuesta, gson_Object dataConsultaT){
        // Question answers are read only when no request is cached yet.
        if(questionInfo.api == null && confBtn.preguntas != null){
            for(ConfBuroBtn.PreguntaBuro search: confBtn.preguntas){
                boolean saveUserInput = true;
                for(info question: lp){
                    if(question.idP == search.idPregunta){
                        // Only questions with requerir != 0 must be selected. Optional ones still
                        // contribute whatever getObservacion returns.
                        if(!question.selected() && search.requerir != 0){
                            question.focus();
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
                        // Picker questions are formatted with the step's format. All other
                        // questions use their observation text.
                        saveParam(params, search.alias, question.checkPicker() ?
                                question.picker.adapter.getCustomDate(search.format) :
                                question.getObservacion(true));
                        saveUserInput = false;
                    }
                }

                // The question is not in lp, so the stored answer from an earlier registered
                // activity is used.
                if(saveUserInput)saveParam(params, search.alias, findValuePR(search.idPregunta, search.format));
            }
        }

        if(confBtn.extra != null){
            for (ConfBuroBtn.ParamBuro extra : confBtn.extra) saveParam(params, extra.name, extra.value);
        }

        if(confBtn.api != null){
            gson_Object extraParams = new gson_Object(d1);

            for (ConfBuroBtn.ParamBuro search : confBtn.api){
                String value = extraParams.getString(search.name);
                // Empty values are left out of the request rather than sent as "".
                if(!value.equals(""))saveParam(params, search.alias, value);
            }
        }
        if(confBtn.usuario != null){
            for (ConfBuroBtn.ParamBuro user : confBtn.usuario){
                String value = Home.getInstance.u.findValue(user.name);
                if(!value.equals(""))saveParam(params, user.alias,value);
            }
        }

        if(confBtn.prospecto != null){
            for(ConfBuroBtn.ParamBuro prospecto : confBtn.prospecto){
                // Names match case-insensitively. Unknown names are ignored, and null or zero ids
                // are never sent.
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

        // Runs last and only on chained steps, because it reads from the previous response.
        confParameters(confBtn, params, dataConsultaT);

        questionInfo.api = params.toString();
        return true;
    }

    /**
     * Returns the first stored answer found for idPregunta, scanning surveys and then their forms.
     * It returns "" when there is no activity id, no answer, or any error.
     */
    private String findValuePR(int idPregunta, String format){
        if(idRegistroActividad == null)return "";
        try {
            List<EncuestaRespondida> encuestasR = new EncuestaRespondida().getEncuestasR_RC(idRegistroActividad, idCredito, idProspecto);

            for (EncuestaRespondida encuestaR : encuestasR) {
                List<FormularioRespondido> formulariosR = new FormularioRespondido().getFormulariosR_ER(encuestaR.idEncuestaR, 1);
                for (FormularioRespondido formularioR :
                        formulariosR) {
                    PreguntasRespondidas preguntaR = new PreguntasRespondidas().getPreguntaR(formularioR.idFormularioR, idPregunta);
                    // -1 marks "no stored answer" in this form.
                    if (preguntaR.idPreguntaR != -1) {
                        // Without a format the raw observation is returned. With one, it is parsed
                        // as a date and reformatted.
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
        try {
            // With a path, name is ignored and the value is looked up by path. Without one, name
            // is read at the top level. Any failure, such as a missing key or a bad index, yields
            // "".
            if(path != null && !path.equals("")){
                String[] array = path.split("/");
                // Copied into an ArrayList because the recursive walk removes segments as it goes,
                // and the fixed-size list from Arrays.asList would throw on remove.
                ArrayList<String> arrayPath = new ArrayList<>(Arrays.asList(array));
                return findValue(arrayPath, dataTemporal);
            }else return dataTemporal.getString(name);
        } catch (Exception e) {
            return "";
        }
    }

    // Walks a "/"-separated path; a segment like "name[2]" indexes into an array
    private String findValue(List<String> path, gson_Object dataTemporal){
        if(path.size() == 1){
            if(path.get(0).contains("[")){
                String[] fieldArray = path.get(0).split("\\[");

                JsonArray array = dataTemporal.getArray(fieldArray[0]);
                String  index = fieldArray[1];

                // "tags[0]" splits into "tags" and "0]". The "]" is stripped to get index 0, and a
                // bracket in the last segment returns that element as a string.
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

    /**
     * Builds a call such as calc(12,"abc",null) from setValue.path and the answers of the
     * configured questions, in configuration order.
     */
    private String getJavascriptFunction(ConfBuroBtn confBtn){
        StringBuilder functionBuffer = new StringBuilder();
        if(lp != null && confBtn.preguntas != null){
            functionBuffer.append(confBtn.setValue.path);
            functionBuffer.append("(");
            for(ConfBuroBtn.PreguntaBuro search : confBtn.preguntas){
                // Double quotes are removed so that a value cannot close the string literal around
                // it.
                String value = getValueIfExist(search.idPregunta).replaceAll("\"", "");

                if(value.equals("")) functionBuffer.append("null,");
                else{
                    // With noParse == 0, values that parse as a float are written bare and
                    // everything else is quoted. Any other noParse value quotes every value.
                    if(confBtn.noParse == 0){
                        try {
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
            // Drops the trailing comma left by the last argument.
            if(functionBuffer.length() > 1)functionBuffer.setLength(functionBuffer.length() - 1);
            functionBuffer.append(")");
        }
        return functionBuffer.toString();
    }

    private String getValueIfExist(int idPregunta){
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
        // A blank answer or the literal text "null" counts as no answer. Only the first question
        // with that id is read.
        return value.trim().equals("") || value.equals("null") ? "" : value;
    }

    private void lockPreguntaR(ConfBuroBtn btn){
        // Only readOnly == 1 locks the questions this step read from.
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
        if(question != null)new BtnNext(question, lp);
    }

    private void buroCancel(info question, Respuesta respuesta, String msg, boolean mostrarAlerta){
        question.setIncorrect(true);
        // With an alert, the service is reset and the message is only shown. Without one, the
        // message is stored as the question's response, with single quotes turned into double
        // quotes.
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
        question.setIncorrect(false);
        // Clears the cached request so a later run collects current answers again.
        question.api = null;
        if(showPopUp)confListP(question, response, respuesta);
        else responseBuro(question,response.replaceAll("'", "\"") , respuesta);
        Home.getInstance.stopAnimating();
    }

    private void responseBuro(info questionInfo, String response, Respuesta respuesta){
        questionInfo.setBuro(response, response, respuesta);
        questionInfo.checkSeviceDepend();
        questionInfo.checkPsMath();
        checkComplete();
    }

    private void DDocCancel(info question, Respuesta respuesta,String msg, boolean mostrarAlerta){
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
        // With no file name, the base64 text itself is stored, or "PDF vacío" when it is empty.
        if(nameB64.equals("")){
            responseDDoc(question, b64.equals("") ? "PDF vacío" : b64, respuesta);
        }else{
            List<FileActividad> files = new ArrayList<>();
            question.api = null;
            List<InfoFile> infoFiles = AddFiles.savePDF(nameB64, path);
            for(InfoFile item : infoFiles){
                files.add(new FileActividad(item.idF, item.name, Integer.valueOf(Home.getInstance.u.idGestor), item.tipo));
            }
            question.btn.files = files;
            // Stored as tab-separated file names with a trailing tab, e.g. "a.pdf\tb.pdf\t".
            StringBuilder names = new StringBuilder();
            for(InfoFile item : infoFiles)names.append(item.name).append("\t");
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
        question.setIncorrect(true);
        // Same split as buroCancel, except the message is stored without changing its quotes.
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



}

package com.belmetor.carteradigital.libs;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belmetor.carteradigital.Home;
import com.belmetor.carteradigital.R;
import com.belmetor.carteradigital.libs.dataDB.cast.GroupDep;
import com.belmetor.carteradigital.libs.dataDB.model.DependeciaPregunta;
import com.belmetor.carteradigital.libs.dataDB.model.FormularioG;
import com.belmetor.carteradigital.libs.dataDB.model.Pregunta;
import com.belmetor.carteradigital.libs.dataDB.model.Respuesta;
import com.belmetor.carteradigital.libs.dataDB.processModel.ConfBuroBtn;
import com.belmetor.carteradigital.libs.dataDB.processModel.Fill;
import com.belmetor.carteradigital.libs.wireless.BT_PrinterManager;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

// Survey logic: builds question views by type, wires up dependencies and observations,
// and handles the responses of the buro and DDoc flows.
public class Encuesta {

    /**
     * Holds the step currently being processed by DDocInfo or buroInfo.
     */
    private ConfBuroBtn bb;

    private Pregunta p;

    private BT_PrinterManager printerManager;

    private JsonObject d1;

    /**
     * getPf consumes entries from this list as they are matched.
     */
    private List<Fill> d3;

    private boolean refuseService;

    private Context context;

    private FormularioG f;

    private void crearPAbierta(info pp) {
        // Only int, float, caps, name and the default string type get the next-button setup. Any
        // unknown tipo is built as a string.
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

        int response = -1;

        // An unmatched tipo leaves response at -1, which falls through to a plain select.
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
        pp.createSelectMultiple();
        addObservacion(pp);
        confPregunta(pp);
    }

    private void confPregunta(final info pp) {

        pp.requerir = p.requerir == 1;
        pp.isHidden = p.isHidden == 1;
        // The flag is false for both null and an empty name. nameD1 is still copied as it is.
        pp.saveD1 = p.saveD1 != null && !p.saveD1.equals("");
        pp.nameD1 = p.saveD1;

        pp.setColor();

        // If the question has no id (0), dependencies are looked up by the view's _reference
        // instead.
        int idP = p.idPregunta == 0 ? pp._reference : p.idPregunta;

        DependeciaPregunta dPregunta = new DependeciaPregunta();
        List<DependeciaPregunta> dependencias = dPregunta.getDependeciasP(idP);

        boolean exist;

        // Group the dependencies by indexG
        for (DependeciaPregunta dependencia : dependencias) {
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

        // A question with any dependency group starts hidden, even when isHidden is 0.
        if (pp.dep.size() > 0) {
            pp.setHidden(true);
        }


        addP(pp);

    }

    private void addObservacion(info item) {

        if (p.po != null) {
            item.tipoP = p.po.tipoP;

            if (!p.po.api.equals("")) {
                item.api = p.po.api;
                item._api = p.po.api;
            }

            // A second observation takes over from the api: item.api is cleared while _api keeps
            // the configured value.
            if (!p.po.observacion2.equals("")) {
                item.o = p.po.observacion2;
                item.api = null;
                ((TextView) item.pack.findViewById(R.id.observacion)).setText(item.o);
                item.pack.findViewById(R.id.obs).setVisibility(View.VISIBLE);
            }
        }

    }

    private void checkPrintTicket() {

        // Printing starts only when a form is set and it is marked for printing.
        if (f != null && f.isPrint()) {
            // The printer manager takes the context as an Activity, so this requires context to be
            // one.
            printerManager = new BT_PrinterManager((Activity) context);
            printerManager.startWhitScript();
        }
    }

    private Fill getPf(int idP){
        for (Fill f : d3){
            if (f.idP == idP){
                 // The return follows the removal at once, so iteration never resumes on the
                 // modified list. Each matching Fill is handed out one time only, and for
                 // duplicate idP values the first entry in d3 wins. Null is returned when nothing
                 // matches.
                 d3.remove(f);
                return f;
            }
        }
        return null;
    }

    private void typeDDoc(final info pp, final Respuesta respuesta) {

        Home.getInstance.startAnimating();

        // Parsing and the first request run 100 ms later, after the animation has started.
        InteractiveZone.setTimeout(100, new InteractiveZone.OnCustomEventListener() {
            @Override
            public void onEvent(LinearLayout item) {
                try {

                    Type listType = new TypeToken<ArrayList<ConfBuroBtn>>() {
                    }.getType();

                    List<ConfBuroBtn> btns = new Gson().fromJson(respuesta.d1, listType);

                    // An empty step list starts no request.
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

        // The bb field is replaced on every step, and the listener below reads the field, not a
        // local copy. If errorMessage is not configured, it falls back to the message path.
        bb = bbs.get(index);

        if (bb.errorMessage == null) {
            bb.errorMessage = bb.message;
        }

        JsonObject o;

        // With no api payload the request starts from an empty object. Branching through a
        // response sets pp.api to null, so later steps build only from their own configuration and
        // the previous result.
        if(pp.api == null){
            o = new JsonObject();
        }else{
            o = new Gson().fromJson(pp.api, JsonObject.class );
        }



        // The request is sent only when confValuesToUse accepts the values. Otherwise nothing
        // happens.
        if (confValuesToUse(pp, bb, o, respuesta, previous)) {
            new Data(context).consultaTercero_O(o, new DB.Listener() {
                @Override
                public void onLoad(Object response) {
                    Home.messageSync(response, context);
                }

                @Override
                public void onFinished(Object result) {

                    gson_Object data = new gson_Object(result);

                    // The response is stored before any error check, so failed replies are saved
                    // too.
                    saveResponse(bb, data);

                    // Error codes are checked in this order. Html shows the returned page,
                    // SinSession renews the session and retries this same step, and any code below
                    // Html cancels with the server message. Every other code goes on to the
                    // configured conditions.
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

                        // The conditions are tried in a fixed order: setPause, setRefuse,
                        // setValue, response, then errorMessage. Only the first one that matches
                        // takes effect.
                        if(bb.setPause != null && findValue(bb.setPause.path, bb.setPause.name, data).equals(bb.setPause.value)){

                            if (bb.message != null) {
                                value = findValue(bb.message.path, bb.message.name, data);
                            }

                            DDocCancel(pp, respuesta, value, false);
                            pauseP(value);


                        }else if (bb.setRefuse != null && findValue(bb.setRefuse.path, bb.setRefuse.name, data).equals(bb.setRefuse.value)) {
                            List<Fill> filles;
                            try {
                                // A missing or unparseable "respuestas" array gives an empty list
                                // instead of failing.
                                filles = new Gson().fromJson(data.getArray("respuestas"), new TypeToken<List<Fill>>(){}.getType());
                            } catch (Exception e) {
                                filles = new ArrayList<>();
                            }

                            if (bb.message != null) {
                                value = findValue(bb.message.path, bb.message.name, data);
                                // The step is cancelled only when a message was found. With an
                                // empty message, the refusal goes ahead with a placeholder text
                                // and no cancel.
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
                            checkSaveD1(bb, data);
                            lockPreguntaR(bb);

                            String pdf = "No hay PDF";
                            String b64;

                            if (bb.message != null) {
                                pdf = findValue(bb.message.path, bb.message.name,data);
                            }
                            // When no b64 path is configured, the message value (or "No hay PDF")
                            // is also passed as the b64 content.
                            if (bb.b64 != null) {
                                b64 = findValue(bb.b64.path, bb.b64.name, data);
                            } else {
                                b64 = pdf;
                            }

                            DDocOk(pp, respuesta, pdf, b64, bb.fileType);
                        } else if(bb.response!= null){

                            checkSaveD1(bb, data);

                            String currentResponse;
                            boolean noOption = true;

                            // Every entry whose value matches starts its own next step, so two
                            // matches run two chains. An index past the end of bbs cancels
                            // instead, e.g. index 3 with 3 steps.
                            for (ConfBuroBtn.ParamBuro r : bb.response) {
                                currentResponse = findValue(r.path, r.name, data);
                                if (currentResponse.equals(r.value)) {
                                    noOption = false;
                                    if (r.index < bbs.size()) {
                                        pp.api = null;
                                        DDocInfo(r.index, bbs, pp, respuesta, data);
                                    } else {
                                        DDocCancel(pp, respuesta, "No hay SetValue", false);
                                    }
                                }
                            }

                            // If no entry matched, the cancel message uses errorMessage, which at
                            // this point may hold the message path.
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
                            value = findValue(bb.errorMessage.path, bb.errorMessage.name,data);
                            // An empty configured error falls back to the server's "message".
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

        // The answer id is recorded on the view before the steps run.
        pp.idR = respuesta.idRespuesta;

        Home.getInstance.startAnimating();

        InteractiveZone.setTimeout(100, new InteractiveZone.OnCustomEventListener() {
            @Override
            public void onEvent(LinearLayout item) {
                try {

                    Type listType = new TypeToken<ArrayList<ConfBuroBtn>>() {
                    }.getType();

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

        // Same flow as DDocInfo, except that success calls buroOk with isBack instead of passing a
        // document.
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
                                // The retry reuses index, previous and isBack, so the same step
                                // runs again after the session is renewed.
                                buroInfo(index, bbs, pp, respuesta, previous, isBack);
                            }
                        });

                    } else if (data.getInt("error") < Data.TypeError.Html.getValue()) {
                        buroCancel(pp, respuesta, data.getString("message"), false);
                    } else {

                        String value = "";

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

                            if (bb.message != null) {
                                value = findValue(bb.message.path, bb.message.name,data);
                                // Success needs a non-empty message. A missing path or an empty
                                // value cancels instead.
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
                                    // Branches into another buro step with this result as
                                    // previous. An index of bbs.size() or more cancels.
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


}

package com.belmetor.carteradigital.libs;

import Fragments.HomeContentMain;
import android.view.View;
import android.widget.TextView;

import com.belmetor.carteradigital.Home;
import com.belmetor.carteradigital.R;
import com.belmetor.carteradigital.libs.adapters.SpinAdapter;
import com.belmetor.carteradigital.libs.adapters.SpnSearchAdapter;
import com.belmetor.carteradigital.libs.dataDB.cast.GroupDep;
import com.belmetor.carteradigital.libs.dataDB.model.Pregunta;
import com.belmetor.carteradigital.libs.dataDB.model.Prospecto;
import com.belmetor.carteradigital.libs.dataDB.model.Respuesta;
import com.belmetor.carteradigital.libs.dataDB.processModel.ConfBuroBtn;
import com.belmetor.carteradigital.libs.dataDB.processModel.Fill;
import com.belmetor.carteradigital.libs.dataDB.sync.EncuestaRespondida;
import com.belmetor.carteradigital.libs.dataDB.sync.FileActividad;
import com.belmetor.carteradigital.libs.dataDB.sync.FormularioRespondido;
import com.belmetor.carteradigital.libs.dataDB.sync.PreguntasRespondidas;
import com.belmetor.carteradigital.libs.dataDB.sync.RegistroActividades;
import com.belmetor.carteradigital.libs.encuestaClasses.More;
import com.belmetor.carteradigital.libs.widget.Date_Picker;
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

public class Encuesta {

/**##########################################
 *        FIELDS
 ############*/
    private static boolean tryRefuse;
    /**
     * The question holders that the linking and filter methods search by idP.
     */
    private List<info> lp = new ArrayList<>();
    private RegistroActividades r;
    private EncuestaRespondida er;
    private FormularioRespondido fr;
    private JsonObject d1;
    private JSONObject d2;
    private Pregunta p;
    private List<Fill> d3;
    private String codigo;
    private int prospecto, idEncuesta;
    private Integer idRegistroActividad, idMotivoRefuse, idProspecto, idFormulario, idCredito;
    private float pts = 0, ptsM = 0;
    private boolean refuseService;
    private boolean sw;

    /**
     * Marca el rechazo por servicio, mezcla los datos recibidos con los ya cargados
     * y muestra el popup de rechazo con el motivo.
     */
    private void refuseService(String motivo, List<Fill> list) {
        refuseService = true;
        // A null list counts as empty. Each Fill is matched to d3 by idP: a match has its answer
        // fields overwritten in place and anything unmatched is appended, so one idP never appears
        // twice. d3 must already be non-null here.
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
        // Runs after the merge so the views show the combined data.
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
                // Cancel runs refuseP first. Only when it completes is the existence check
                // cleared, the home screen shown and the popup closed.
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
        // Stops the loading animation only after the popup is fully set up.
        Home.getInstance.stopAnimating();
    }

    private void pauseP(String motivo) {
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
        // Only a prospect that passes checkFinish is marked handled, saved and counted in the
        // category revaluation.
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
        // Without an activity record there is nothing to reuse, so a new survey is always created.
        if (idRegistroActividad == null) {
            createER();
        } else {
            // A returned id of -1 means no saved survey exists for this activity record, and a new
            // one is created.
            er = new EncuestaRespondida().getEncuestaR_R(idRegistroActividad);
            if (er != null && er.idEncuestaR != -1) {
                fr = new FormularioRespondido().getFormulariosR_F(er.idEncuestaR, idFormulario);
                if (fr != null && fr.idFormularioR != -1) {
                    // When the saved form is reused, only its field total is refreshed.
                    fr.totalCampos = countP();
                    fr.update();
                } else {
                    createFR();
                }
            } else {
                createER();
            }
            sw = true;
        }
    }

    private void createER() {
        er = new EncuestaRespondida();
        er.idRegistroActividad = r.idRegistroActividad;
        er.codigo = codigo;
        // The new id is taken from getMax before inserting rather than generated by the insert.
        er.idEncuestaR = er.getMax();
        er.idEncuesta = idEncuesta;
        er.idGestor = Home.getInstance.u.idGestor;
        er.fecha = new Date_Picker.DateTime().getDateTime();
        Home.getInstance.gpsEncuestaR(er);
        // Ratio of earned to maximum points, for example 7 / 10 gives 0.7. When ptsM is 0 the
        // result is 0 rather than a float division by zero.
        er.puntosP = ptsM != 0 ? pts / ptsM : 0.0;
        er.prospecto = prospecto;
        er.idProspecto = idProspecto;
        er.idFormulario = idFormulario;
        er.idCredito = idCredito;
        // tryRefuse is static, so the refusal reason is stored for whichever survey reaches this
        // point while the flag is set, not just the one that set it.
        er.rechazado = tryRefuse ? idMotivoRefuse : null;
        // sw holds whether the insert succeeded. The form row is only created when the survey row
        // exists.
        sw = er.insert();
        if (sw) {
            createFR();
        }
    }

    private void createFR() {
        fr = new FormularioRespondido();
        // The id comes from getMax before insert, the same way as the survey row.
        fr.idFormularioR = fr.getMax();
        fr.idEncuestaR = er.idEncuestaR;
        fr.idFormulario = idFormulario;
        fr.fechaCreacion = new Date_Picker.DateTime().getDateTime();
        fr.totalCampos = countP();
        sw = fr.insert();
    }

/**#########################################
 *   CLASSES
 ############*/
    public class info{
        int idP;
        String idRT,IDT,idRS,api,tipo,pregunta,nameD1,_api,fx,o;
        int special,tipoP;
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
        List<GroupDep> dep;
        Integer idFormulario;
        public Integer idPreguntaFk,_reference;
        PreguntasRespondidas preguntaEditar;
        public String math;
        String lastTexto,_json;
        ConfBuroBtn calC;
        Fill Pfill;
        List<info> p_maths,p_CalC,serviceDepends;
        View pack;
        boolean isHidden,hidden,readOnly,setPause;
        int minLength;
        boolean requerir,saveD1;
        boolean referenced;
        boolean multiple;
        info self;
        boolean incorrect;
        String _idRT;

        info(){
            // self gives the anonymous and linking code a handle on this holder to add to other
            // questions' lists.
            self = this;
            dep = new ArrayList<>();
            p_maths = new ArrayList<>();serviceDepends = new ArrayList<>();
            p_CalC = new ArrayList<>();
        }

        String getJson(){
            return (special == 7)?_json:"";
        }
        /**
         * The first widget present decides the result, in this order. Raw ids are only returned
         * when includeIds is true, otherwise the result is an empty string.
         */
        String getObservacion(boolean includeIds){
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
            // Only spinners with special 0 or 5, and service buttons with special 2, 3 or 4,
            // expose idR. Every other kind gives null.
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
            if(checkText()) return texto.getText().toString();
            if(checkLabel()) return label.getText().toString();
            if(checkPicker()) return picker.getText().toString();
            // This follows the same order as getObservacion, but it always returns ids for special
            // 6 and 0.
            return ((special == 2 || special == 3 || special == 4) && checkBtnService())?getTextMSG():(special == 6)?idRT:(special == 0)?IDT:"";
        }
        /**
         * Returns null when there is no multi-spinner or nothing is selected. Otherwise it joins
         * the ids with commas, for example "4,9". The referenced flag switches to idRespuestaT
         * values.
         */
        String getIdRM(){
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
            // A null or empty date clears the picker instead of keeping the previous value, and
            // readOnly is left unchanged.
            if(dateValue != null && !dateValue.equals("")) {
                setDate(dateValue, codigo_tipo_fecha);
                setReadOnly(readOnly);
            }else resetDate();
        }
        private void fillLabel(String text,Boolean readOnly){setTextLabel(text);setReadOnly(readOnly);}
        private void fillGeocode(String text,String json,Boolean readOnly){setTextLabel(text);setTextJson(json);setReadOnly(readOnly);}
        /**
         * A null idR leaves both the selection and readOnly untouched.
         */
        private void fillSelect(Integer idR,Boolean readOnly){if(idR != null){setSelection(idR);setReadOnly(readOnly);}}
        private void fillSelectM(String arrayIds,Boolean readOnly){setSelectionM(arrayIds);setReadOnly(readOnly);}
        private void fillDatasource(String value,Boolean readOnly){
            // An empty value resets the datasource and its dependent filters instead of selecting.
            if(value != null && !value.equals("")) {
                setSelectionT(value);
                setReadOnly(readOnly);
            }else resetDatasource();

        }
        private void fillFile(List<FileActividad> files,Boolean readOnly){setFiles(files);setReadOnly(readOnly);}
        private void fillBuro(String idRS,boolean cancel){
            if(cancel){
                buroCancel(self,btnService.rr,idRS,false);
            }else
                buroOk(self,btnService.rr,idRS,false);
        }
        /**---------------------------------------------------------*/
        void resetValue(){
            resetValue(false);
        }
        void resetValue(boolean fx){
            // With fx true nothing is cleared.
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
            // This does nothing unless a service value was set.
            if(idRS != null && !idRS.equals("")){
                // rr.d1 holds a JSON list of ConfBuroBtn. The keys each entry saved are removed
                // from d1 and d2. A parse failure is logged and the rest of the reset still runs.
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
                // Restores the default api from _api when one exists.
                api = (_api != null && !_api.equals(""))?_api:null;
                setTextMSG("");
                if(special == 3 && multiple) ((TextView)pack.findViewById(R.id.textM)).setText("");
                idRS = "";
                idR = null;
                setIncorrect(false);
                // Runs after every value is cleared so that dependent questions see the empty
                // state.
                checkSeviceDepend();
            }
        }
        /**
         * Limpia del JSON las llaves guardadas por el disparador.
         */
        private void removeD(ConfBuroBtn buroBtn,JsonObject dataJson,JSONObject dataJson2){
            // Keys saved by alias live in the Gson object, and the response name lives in the
            // org.json object.
            if(buroBtn.save != null)
                for(ConfBuroBtn.SaveParamBuro e : buroBtn.save) dataJson.remove(e.alias);
            if(buroBtn.saveResponse != null)dataJson2.remove(buroBtn.saveResponse.name);
        }
        /**
         * Aplica al calendario la restriccion de fecha de la pregunta actual.
         */
        private void restringirFecha(){
            if(p.idRF != null){
                // idRF 1 to 4 select the calendar restriction. Null or any other value leaves the
                // picker unrestricted. p is the current question of the outer survey.
                switch (p.idRF){
                    case 1: picker.adapter.requiredUp(); break;
                    case 2: picker.adapter.requiredDown(); break;
                    case 3: picker.adapter.requiredUpEqual(); break;
                    case 4: picker.adapter.requiredDownEqual(); break;
                }
            }
        }
        private void setDate(String date,String format){
            if(date != null && !date.equals("")){
                // Without a format the calendar parses the date with its own default.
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
         * True only when a file button exists and holds at least one file.
         */
        public boolean isBtnFileEmpty(){return checkBtn() && btn.files.size() > 0;}
        void setTextMSG(String value){btnService.textMSG.setText(value);}
        void setTextUrl(String value){if(btn.textUrl != null) btn.textUrl.setText(value);}
        /**
         * Skips setText when the text is unchanged, so text watchers are not fired and the cursor
         * is not moved for no reason.
         */
        void setText(String value){if(texto.getText() == null || !texto.getText().toString().equals(value))texto.setText(value);}
        void setTextLabel(String value){label.setText(value);}
        void setTextJson(Object o){this._json = new Gson().toJson(o);}
        void setTextJson(String json){this._json = json;}
        void setSelection(int id){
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
            // Every file gets idImagen -1, and the names are joined with tabs, for example
            // "a.jpg\tb.jpg\t", trailing tab included.
            for(FileActividad file : btn.files){file.idImagen=-1;
                textBtn +=file.nombre+"\t";
            }
            // ready is true exactly when at least one file is attached.
            btn.ready = btn.files.size() > 0;
            setTextUrl(textBtn);
        }
        void setBuro(String nombreCompleto, String val, Respuesta buroB){
                if (btnService.textMSG != null){
                        setTextMSG(val);
                        idRS = nombreCompleto;
                        idR = buroB.idRespuesta;
                }
        }

        void setBuroList_incompleto(String val, Respuesta buroB){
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
            if(checkBtn()){
                btn.ready = true;
                setTextUrl(imageIn64);
                idRS = imageIn64;
                idR = buroB.idRespuesta;
            }
        }
        void setWhereDatasource() {
            // Finds the parent question by idPreguntaFk. If it is not in lp, no filter is applied.
            // The filter uses _reference when set, otherwise this question's own idP.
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
            // Every "p" followed by 1 to 6 digits names a question id. For example, math
            // "p12+p7*2" adds this question to the p_maths lists of questions 12 and 7. A repeated
            // reference such as "p12+p12" adds it twice.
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
            // Adds this question to the p_CalC list of every question named in calC, so those
            // questions know it depends on them.
            if(calC != null && calC.preguntas != null){
                for(ConfBuroBtn.PreguntaBuro p : calC.preguntas)
                    for(info q : lp)
                        if(q.idP == p.idPregunta) { q.p_CalC.add(self); break;}
            }
        }

        public boolean isEnabled(){
            // False only when hidden is set and isHidden is not.
            return !hidden || isHidden;
        }
        public boolean isRequerir(){return requerir && !isHidden;}
        /**
         * An optional text field with a minimum length becomes required once something has been
         * typed into it.
         */
        boolean isRequiredByOptional(){return !isHidden && !requerir && checkText() && minLength > 0 && texto.getText().toString().length() > 0;}
        public boolean isNotRequerir(){return !requerir;}
        public boolean isEditable(){return !readOnly && !isHidden && !hidden;}
        /**
         * Focusable only with no file button, no label and no formula.
         */
        public boolean isFocusable(){return btn == null && label == null && (math == null || math.equals(""));}
    }
    private class BtnService{
        Respuesta rr;
        TextView textMSG;
        BtnService(int special,TextView msg){
            rr = new Respuesta().getRespuestaP(special);
            // An idRespuesta of -1 means no answer was found, and rr is left null.
            if(rr.idRespuesta == -1) rr = null;
            this.textMSG = msg;
        }
    }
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
         */
        private void clear(){ready=false;files.clear();textUrl.setText("");btn.clear();}
    }
    private static class FiltroP {
        info pregunta;
        Integer parent,_reference;
        FiltroP(info pregunta,Integer parent){this.pregunta = pregunta;this.parent = parent;}
        FiltroP(info pregunta,Integer parent,Integer reference){this.pregunta = pregunta;this.parent=parent;this._reference=reference;}
    }
}

package com.belmetor.carteradigital.libs;
import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.belmetor.carteradigital.Home;
import com.belmetor.carteradigital.R;
import com.belmetor.carteradigital.libs.adapters.SpnSearchAdapter;
import com.belmetor.carteradigital.libs.confDB.Execute;
import com.belmetor.carteradigital.libs.dataDB.cast.GroupDep;
import com.belmetor.carteradigital.libs.dataDB.cast.PreguntaRBorrador;
import com.belmetor.carteradigital.libs.dataDB.model.DependeciaPregunta;
import com.belmetor.carteradigital.libs.dataDB.processModel.ConfBuroBtn;
import com.belmetor.carteradigital.libs.dataDB.processModel.Fill;
import com.belmetor.carteradigital.libs.dataDB.sync.FileActividad;
import com.belmetor.carteradigital.libs.dataDB.sync.PreguntasRespondidas;
import com.belmetor.carteradigital.libs.encuestaClasses.More;
import com.belmetor.carteradigital.libs.widget.Date_Picker;
import com.belmetor.carteradigital.libs.widget.Edit_Text;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Encuesta {

    private Context context;

    private boolean edit;

    public class info{
        info self = this;
        View pack;
        private View btnAction;

        TextView label;
        Edit_Text texto;
        Date_Picker picker;
        SpnSearchAdapter spnS;
        DB.SpinM spnM;
        BtnSubmit btn;
        BtnService btnService;
        ConfBuroBtn calC;

        public String math;
        int idP;
        String pregunta, tipo;
        String fx, o;
        int special, minLength;
        boolean setPause, incorrect;
        Fill Pfill;
        PreguntasRespondidas preguntaEditar;

        boolean hidden, isHidden, readOnly;

        private List<More> la = new ArrayList<>();

        List<GroupDep> dep = new ArrayList<>();
        List<info> p_maths = new ArrayList<>();
        List<info> p_CalC = new ArrayList<>();
        List<info> serviceDepends = new ArrayList<>();

        /**
         * Does nothing when the service has no rr. The flag comes from the stored incorrect
         * marker: true goes through fillCancel, false through fillOk.
         */
        private void fillAutoComplete(String value, boolean cambioAtoCompleto){
            if(btnService.rr == null) return;
            if(cambioAtoCompleto){
                fillCancel(self, btnService.rr, value, false);
            }else{
                fillOk(self, btnService.rr, value, null);
            }
        }


        private void fillTextE(){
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
            // setWhereDatasource runs before fillDatasource in both the edit and the draft path.
            // Keep that order.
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
            if(validfill()) {
                List<FileActividad> lf;
                try {
                    Type hashType = new TypeToken<ArrayList<FileActividad>>(){}.getType();
                    // Pfill.b64 holds a JSON list of files. On a parse error the user sees a
                    // message and the question is filled with an empty list.
                    lf = new Gson().fromJson(Pfill.b64, hashType);
                }catch (Exception e){
                    lf = new ArrayList<>();
                    Home.getInstance.showMessege("Fallo al llenar pregunta de tipo archivo");
                    if(Home.debug) e.printStackTrace();
                }
                // Gson returns null for empty JSON input. That case is only logged, and the
                // question still gets an empty list.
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

        /**
         * Dispatch follows widget presence in this order. A label with special 7 is a geocode and
         * must be tested before the generic label. A spinner with a special other than 0 or 6 is
         * left unfilled.
         */
        private void fill(){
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

            // Service buttons are filled only for special 4 (buro) and special 2 (autocomplete).
            if(checkBtnService()) {
                if (special == 4) {
                    fillBuroB();
                } else if (special == 2) {
                    fillAutoCompleteB();
                }
            }
        }

        private void fill(PreguntaRBorrador preguntaRBorrador){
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
         * Text shorter than minLength counts as unanswered. With minLength 3, "ab" makes
         * isNotEmptyText false and isEmptyText true.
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
         * A service answer flagged incorrect while setPause is set counts as empty even though it
         * has text. isNotEmptyService is still true then, so isEmptyP and selected() can both
         * hold.
         */
        boolean isEmptyService(){return checkBtnService() && (getTextMSG().equals("") || (incorrect && setPause));}
        boolean isEmptySpinner(){return checkSpn() && spnS.isEmpty();}
        boolean isEmptySpinnerM(){return checkSpnM() &&  spnM.getSize() == 0;}
        boolean isEmptySubmit(){return checkBtn() && !btn.ready;}
        boolean isEmptyLabel(){return checkLabel() && label.getText().toString().equals("");}

        /**
         * False when the question has none of these widgets. isEmptyP is not always the negation
         * of selected().
         */
        boolean isEmptyP(){return isEmptyText() || isEmptyPicker() || isEmptyService() ||
                isEmptySpinner() || isEmptySpinnerM() || isEmptySubmit() || isEmptyLabel();}

        boolean selected(){
            return isNotEmptyText() || isNotEmptyPicker() || isNotEmptyService() ||
                    isNotEmptySpinner() || isNotEmptySpinnerM() || isNotEmptySubmit() || isNotEmptyLabel();
        }

        void setHidden(boolean hidden){
            this.hidden = hidden;
            // isHidden forces GONE whatever the argument. The hidden field still records the
            // dependency state, so a later call can show it again once isHidden is cleared.
            if(hidden || isHidden){
                pack.setVisibility(View.GONE);
            }else{
                pack.setVisibility(View.VISIBLE);
            }
        }
        /**
         * null means leave the read-only state as it is.
         */
        void setReadOnly(Boolean value){
            if(value == null)return;
            readOnly = value;

            pack.findViewById(R.id.f_lock).setBackgroundResource( (readOnly ? R.drawable.cuadro_f_lock : R.drawable.cuadro_f_unlock) );
            // Inverted here because the widgets are enabled exactly when the question is not
            // read-only.
            value = !value;
            // Only the first widget that exists is toggled, in this order. A label question
            // disables its btnSubmit view, not the label.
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

        /**
         * An idPreguntaR of -1 marks an edit record with no stored answer, so nothing is filled.
         */
        boolean validEditar(){
            return preguntaEditar != null && preguntaEditar.idPreguntaR != -1;
        }
        boolean validfill(){
            return Pfill != null;
        }
        void setIncorrect(Boolean value){
            if(value == null) return;
            incorrect = value;
        }

        /**
         * A parse error shows a configuration message and returns an empty list. A null rr.d1
         * makes Gson return null instead, which callers must handle.
         */
        private List<ConfBuroBtn> parseConfServicio(){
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

        /**
         * Groups are OR-ed and the dependencies inside a group are AND-ed. The question shows as
         * soon as one group has every dependency ready. An empty dep list gives false.
         */
        boolean checkDependecias(){
            for(GroupDep d : dep) {
                d.check = true;
                for(DependeciaPregunta dp : d.ls){
                    // d.check is left as the group's result. The inner loop stops at the first
                    // dependency that is not ready.
                    d.check = d.check && dp.ready;
                    if(!d.check) break;
                }
                if(d.check) return true;
            }
            return false;
        }

        /**
         * With no dependency groups the visibility is never changed here.
         */
        void checkToShow(){
            if(dep.size() == 0) return;
            boolean show = checkDependecias();
            if (show) {
                setHidden(false);
            } else if(isEnabled()){
                setHidden(true);
                resetValue(edit);
            }
        }

        /**
         * Recomputes every formula that reads this question. CalC entries write their result into
         * the dependent question's text field.
         */
        private void checkPsMath(){
            for(info in : p_maths){
                checkP_FX(in.math, in);
            }
            for(info in : p_CalC){
                if(in.calC != null) checkP_FX(in.calC, in.texto);
            }
        }

        /**
         * Questions fed by this one are cleared whenever it changes.
         */
        private void checkSeviceDepend() {
            for(info in : serviceDepends){
                in.resetValue();
            }
        }

        private void setName(){
            ((TextView) pack.findViewById(R.id.pregunta)).setText(pregunta);
        }

        /**
         * Autocomplete questions (special 2) use the "_re" variants. Otherwise the choice is the
         * same: answered and incorrect, answered, unanswered but required, unanswered and
         * optional.
         */
        private void setColor(){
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
            // btnAction is only set once confBtnAction has run. Before that, only the outline
            // changes colour.
            if(btnAction != null) btnAction.setBackgroundResource(v);
        }

        private void setIcoAction(int r){((ImageView) pack.findViewById(R.id.icoAction)).setImageResource(r);}

        private void confBtnAction(){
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
                    // Read-only questions offer no actions.
                    if (readOnly) return;
                    getListMore();
                    // An empty action list means the question has no answer the action could use
                    // yet, so the user is told to answer first.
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
                    // A single file opens directly. With more than one, a spinner lets the user
                    // pick which to view.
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
            // The extension keeps its dot and is compared case-sensitively, so "foto.PNG" goes to
            // the default message.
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
            final StringBuilder builder = new StringBuilder();
            // Tapping anywhere on the popup root closes it through setPopup(0).
            final ViewManager manager = Home.getInstance.setPopup(R.layout.popup_f_math);
            manager.getView().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Home.getInstance.setPopup(0);
                }
            });
            ViewManager vmContValues = new ViewManager(context, manager.find(R.id.contValueP));

            // Each match is a "p" followed by 1 to 6 digits. With fx "p12*2+p7" there are two
            // rows, for questions 12 and 7, and the expression built is "<value of 12>*2+<value of
            // 7>".
            final String regex = "p\\d{1,6}";
            final Pattern pattern = Pattern.compile(regex);
            Matcher matcher = pattern.matcher(fx);
            int index = 0, c = 1;

            try {
                while (matcher.find()) {
                    final View row = vmContValues.addView(R.layout.row_f_math);
                    // Starts one character after the match to skip the leading "p". Six digits at
                    // most (999999) always fit in an int.
                    int idP = Integer.valueOf(fx.substring(matcher.start()+1, matcher.end()));
                    String valueP = findValueP(idP);
                    ((TextView) row.findViewById(R.id.nameP)) .setText(findValueName(idP));
                    ((TextView) row.findViewById(R.id.valueP)).setText(valueP);
                    // c is tested before it is incremented, so the first row (c=1) gets f_popupR2,
                    // the second f_popupR1, and so on alternately.
                    row.findViewById(R.id.rowC).setBackgroundColor(context.getResources().getColor(c++ % 2 == 0 ? R.color.f_popupR1 : R.color.f_popupR2));
                    // Copies the text between the previous match and this one, then the value in
                    // place of the "pN" token.
                    builder.append(fx.substring(index, matcher.start()));
                    builder.append(valueP);
                    index = matcher.end();
                }
            }catch(NumberFormatException e){
                Home.Log("Error:checkP_FX");
                if(Home.debug) e.printStackTrace();
            }
            // Appends the text after the last match. When fx has no "pN" token this is the whole
            // of fx.
            builder.append(fx.substring(index, fx.length()));
            // Stays 0 when the expression cannot be evaluated, so the popup then shows "0.00".
            double ft = 0;
            try {
                ft = Data.eval(builder.toString());
            }catch (Exception e){
                Home.Log("Error:checkP_FX");
                if(Home.debug) e.printStackTrace();
            }
            manager.findTextView(R.id.contFX).setText(builder);
            // String.format uses the default locale, which may write a comma as decimal separator.
            // The replace keeps a dot, so 3.14159 shows as "3.14".
            manager.findTextView(R.id.calcT).setText(String.format("%.2f", ft).replace(',','.'));
        }
    }

}

package com.belmetor.carteradigital.libs;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.View;
import android.widget.TextView;

import com.belmetor.carteradigital.Home;
import com.belmetor.carteradigital.R;
import com.belmetor.carteradigital.libs.adapters.SpnSearchAdapter;
import com.belmetor.carteradigital.libs.dataDB.model.Pregunta;
import com.belmetor.carteradigital.libs.dataDB.model.Respuesta;
import com.belmetor.carteradigital.libs.dataDB.processModel.ConfBuroBtn;
import com.belmetor.carteradigital.libs.dataDB.processModel.Geocode;
import com.belmetor.carteradigital.libs.dataDB.sync.EncuestaRespondida;
import com.belmetor.carteradigital.libs.dataDB.sync.FileActividad;
import com.belmetor.carteradigital.libs.dataDB.sync.RegistroActividades;
import com.belmetor.carteradigital.libs.file.InfoFile;
import com.belmetor.carteradigital.libs.jvm.GeocodeManager;
import com.belmetor.carteradigital.libs.widget.Date_Picker;
import com.belmetor.carteradigital.libs.widget.Edit_Text;
import java.util.ArrayList;
import java.util.List;

/**
 * Builds survey rows from Pregunta definitions and keeps them in lp. Changes in one row run the
 * service-dependency, formula and completeness checks.
 */
public class Encuesta {
    // General ///////////////////////////////////////////////////////////////
    private Context context;
    private List<info> lp = new ArrayList<>();
    private ViewManager dt;
    private GeocodeManager gcm;
    private StringBuilder scriptWeb;
    /**
     * When true, the click methods do nothing, and the text and date listeners skip the checks.
     */
    private boolean edit;
    // General Question Info /////////////////////////////////////////////////
    private Pregunta p;
    /**
     * createDataSource adds to this list, so it must be set before datasource rows are built.
     */
    private List<FiltroP> filtros;

    private class BtnService {
        TextView textMSG;
        Respuesta rr;

        BtnService(int idPregunta, TextView textMSG) {
            rr = new Respuesta().getRespuestaP(idPregunta);
            // An idRespuesta of -1 means no configuration was found. rr is then null, and the
            // click methods route to failConfPregunta.
            if (rr.idRespuesta == -1) rr = null;
            this.textMSG = textMSG;
        }
    }

    public class BtnSubmit {
        AddFiles btn;
        List<FileActividad> files = new ArrayList<>();
        View viewClick;
        boolean ready, doc;
        TextView textUrl;
        int typeGetPhoto;

        /**
         * doc selects document picking. typeGetPhoto is passed to AddFiles, and document rows pass
         * 0.
         */
        BtnSubmit(View viewClick, TextView textUrl, boolean doc, int typeGetPhoto) {
            this.viewClick = viewClick;
            this.textUrl = textUrl;
            this.doc = doc;
            this.typeGetPhoto = typeGetPhoto;
        }

        /**
         * btn is assigned only in clickFile, so clear assumes clickFile has already run.
         */
        private void clear() {
            ready = false;
            files.clear();
            textUrl.setText("");
            btn.clear();
        }
    }

    public class info {
        String pregunta, fx, o, tipo, idRS, IDT, idRT;
        public String math;
        public Integer _reference, idPreguntaFk;
        Date_Picker picker;
        TextView label;
        SpnSearchAdapter spnS;
        DB.SpinM spnM;
        Edit_Text texto;
        boolean multiple, referenced, setPause;
        int special, minLength;
        BtnSubmit btn;
        BtnService btnService;
        View pack;
        ConfBuroBtn calC;
        Integer idR;
        // special: 0 Select, 2 Autocomplete, 3 List, 4 API, 5 B64F, 6 DataSource, 7 Geocode
        List<info> serviceDepends = new ArrayList<>();
        int idP;

        /**
         * Registers this row as a dependent of every question named in its service configuration.
         * Only rows already in lp are linked, so the rows it depends on must be added before this
         * runs. Any configuration entry with a non-null setPause turns on setPause for this row.
         */
        private void setServiceDepend() {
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
                        // ip is an Integer, so this is remove(Object) and drops the matched id
                        // rather than an index. The break right after it keeps the loop from
                        // touching the list after the change. Each id therefore links to at most
                        // the first row in lp with that idP.
                        idPreguntas.remove(ip);
                        break;
                    }
                }
            }
        }

        void createInt() {
            pack = dt.addView(R.layout.row_e_edit_number);
            this.texto = ((Edit_Text) pack.findViewById(R.id.edit));
            if (!p.mask.equals("")) {
                // The mask is read as "min,max". For example, "4,10" caps input at 10 characters
                // and sets minLength to 4. Any other number of parts is ignored, and non-numeric
                // parts make Integer.valueOf throw NumberFormatException.
                String[] minMax = p.mask.split(",");
                if (minMax.length == 2) {
                    this.texto.setFilters(new InputFilter[]{new InputFilter.LengthFilter(Integer.valueOf(minMax[1]))});
                    this.minLength = Integer.valueOf(minMax[0]);
                }
            }
            // The listener is attached after the fill steps, so prefilled values do not trigger
            // dependency checks.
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
            // setFilters replaces the whole filter array, so AllCaps is the only filter on this
            // field.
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
            // A mask takes priority and supplies minLength. maxLength is applied only when there
            // is no mask.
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
            // Called before noGeocode is read. When geocoding is off, the row is built as a plain
            // GPS row and special is never set to 7.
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

        /**
         * Alias for the row, used inside anonymous listeners where this refers to the listener.
         */
        info self = this;

        void createScript() {
            pack = dt.addView(R.layout.row_e_script);
            this.texto = ((Edit_Text) pack.findViewById(R.id.edit));
            this.calC = new Respuesta().getD1(p.idPregunta);
            // Each script row adds its decoded fx as one line of scriptWeb, so scriptWeb must
            // exist before script rows are built.
            scriptWeb.append(new Extra().B64Decode(this.fx)).append("\n");
            this.setName();
            // Script rows are read-only.
            this.setReadOnly(true);
            this.confInit_CalC();
            this.confBtnAction();
            this.fillTextE();
            this.fillTextB();
            this.clickText();
        }

        void createAutoComplete() {
            pack = dt.addView(R.layout.row_e_spinner_respuestas);
            this.special = 2;
            this.btnService = new BtnService(idP, (TextView) this.pack.findViewById(R.id.buro_resp));
            this.setServiceDepend();
            this.btnService.textMSG.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Existing data needs confirmation because a new request replaces it. yes
                    // resets the service before requesting again, and no leaves the field
                    // unchanged.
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
            // Only multiple == 1 picks the multi-select layout. Any other value gives the single
            // one.
            multiple = (p.multiple == 1);
            pack = dt.addView(multiple ? R.layout.row_e_spinner_list : R.layout.row_e_spinner_list_simple);
            this.special = 3;
            this.btnService = new BtnService(idP, ((TextView) pack.findViewById(R.id.buro_resp)));
            this.setServiceDepend();
            this.setName();
            this.btnService.textMSG.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Same confirmation as the other service rows, but it is decided by
                    // isNotEmptyBuroList_incompleto.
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
            // The service message and the file names share one TextView, because btnService is
            // built on btn.textUrl.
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
            this.special = 6;
            // referenced is true only when tipo is exactly "datasource".
            this.referenced = tipo.equals("datasource");
            this.idPreguntaFk = p.idPreguntaFk;
            this._reference = p._reference;

            this.setName();
            spnS = new Respuesta().createSearchSpinner(p.getWhere(), "respuesta", pack, R.id.spn, p.isSearch(), new SpnSearchAdapter.Listener() {
                @Override
                public void onclick(Object object, int position) {
                    Respuesta respuesta = ((Respuesta) object);
                    // Reselecting the answer that is already chosen is ignored, so filters and
                    // checks run only on a real change. idRT starts null, so the first pick always
                    // goes through.
                    if (respuesta.idRespuestaT.equals(idRT))
                        return;
                    idRS = respuesta.respuesta;
                    idRT = respuesta.idRespuestaT;
                    idR = respuesta.idRespuesta;
                    // Child filters are applied first, then service dependents, formulas and
                    // completeness, which may read the filtered rows.
                    filtrarQuestion(idP, respuesta.idRespuestaT);
                    checkSeviceDepend();
                    checkPsMath();
                    checkComplete();
                }
            }, new SpnSearchAdapter.ListenerEmpty() {
                @Override
                public void OnEmpty(SpnSearchAdapter adapter) {
                    setWhereDatasource();
                }
            }).setTitle(pregunta);
            // Ties this row to its parent question so its options can be filtered when the parent
            // changes.
            if (idPreguntaFk != null) filtros.add(new FiltroP(this.self, idPreguntaFk, _reference));
            this.fillDatasourceE();
            this.fillDatasourceB();
        }

        void createSelect() {
            pack = dt.addView(R.layout.row_e_spinner);
            this.special = 0;
            this.setName();
            // The filter is built from the numeric idPregunta.
            spnS = new Respuesta().createSearchSpinner("where idPregunta=" + p.idPregunta, "respuesta", pack, R.id.spn, p.isSearch(), new SpnSearchAdapter.Listener() {
                @Override
                public void onclick(Object object, int position) {
                    Respuesta respuesta = ((Respuesta) object);
                    // idR is compared only after the null check, so the first selection always
                    // proceeds.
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
            // Answers come from the referenced question when _reference is set, otherwise from
            // this question.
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

        /**
         * Does nothing in edit mode. A missing service configuration is reported through
         * failConfPregunta instead of sending a request.
         */
        private void clickAutoComplete() {
            if (edit)
                return;
            if (this.btnService.rr == null) {
                failConfPregunta();
                return;
            }
            // && short-circuits, so checkVPN is not called when PDisAvalible is false.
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
            // The request needs PDisAvalible, the VPN check and write permission. The permission
            // is requested only when it is the missing one. Otherwise a failed check does nothing.
            if (Home.PDisAvalible() && Home.getInstance.checkVPN(context) && Data.checkPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE))
                typeDDoc(this.self, this.btnService.rr);
            else if (!Data.checkPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE))
                Data.requestPermissions(context, Manifest.permission.WRITE_EXTERNAL_STORAGE, R.string.permission_write_storage, 0);
        }

        private void clickGPS() {
            pack.findViewById(R.id.btnSubmit).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Unlike the text and date listeners, this runs the checks even in edit mode.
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
                    // lastTexto is updated before the edit check, so in edit mode it still follows
                    // the loaded text. Later typing is then compared against that value. It starts
                    // null, so the first change always passes.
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

        String lastTexto;

        private void clickDate() {
            this.picker.adapter.setListener(new Date_Picker.DateTime.Listener() {
                @Override
                public void onSelection(Date_Picker.DateTime date, TextView ll) {
                    // Picking the date already shown is ignored. In edit mode the date is still
                    // shown, but no checks run.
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
                    // Each pick replaces the previous file list instead of adding to it. ready
                    // becomes true even if the pick returned no files.
                    btn.files = fa;
                    StringBuilder sb = new StringBuilder();
                    // Names are tab-terminated. For example, a.jpg and b.jpg give
                    // "a.jpg\tb.jpg\t".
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
                    // A new manager is created for each tap and is cleared in onFinish.
                    gcm = new GeocodeManager((Activity) context);
                    gcm.event = new GeocodeManager.Listener() {
                        @Override
                        public void onSuccess(Geocode geocode) {
                            // Stored as "address,latitude,longitude", for example "Calle
                            // 1,19.4,-99.1".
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
                    // The current label text is passed as the address to look up.
                    gcm.start(label.getText().toString());// dirección
                }
            });
        }
    }

    /**
     * Callback that receives the saved activity record and the answered survey.
     */
    public interface onFinish {
        void onSaved(RegistroActividades registro, EncuestaRespondida er);
    }

    /**
     * Links a datasource row to the question it is filtered by, with an optional reference
     * question.
     */
    private static class FiltroP {
        info pregunta;
        Integer parent, _reference;

        FiltroP(info pregunta, Integer parent) {
            this.pregunta = pregunta;
            this.parent = parent;
        }

        FiltroP(info pregunta, Integer parent, Integer _reference) {
            this.pregunta = pregunta;
            this.parent = parent;
            this._reference = _reference;
        }
    }
}

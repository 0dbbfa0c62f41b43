/*
 * Shows the detail screen of the prospect held in the static field p, then fills the
 * contFormularios list with rows for observed questions, external queries, documents, and each
 * unlocked form or form group. Each row gets tap handlers that either open Formulario through
 * makeEncuesta or show a popup or document viewer. Callers must set p before the view is built; a
 * null p, or one whose idProspecto is -1, sends the user back through irProspectoClear. onAttach
 * decides isValid from Home.getInstance and sets Home's menu and title, and onViewCreated builds
 * nothing unless isValid is true. Save syncs and then leaves through GoTo, while cancel asks for
 * confirmation and a rejection reason.
 */
package Fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.belmetor.carteradigital.Home;
import com.belmetor.carteradigital.libs.ViewManager;
import com.belmetor.carteradigital.libs.confDB.Execute;
import com.belmetor.carteradigital.libs.dataDB.cast.Borrador;
import com.belmetor.carteradigital.libs.dataDB.conf.ConfApp;
import com.belmetor.carteradigital.libs.dataDB.model.Actividades;
import com.belmetor.carteradigital.libs.dataDB.model.DocProspecto;
import com.belmetor.carteradigital.libs.dataDB.model.EncuestaS;
import com.belmetor.carteradigital.libs.dataDB.model.FormularioG;
import com.belmetor.carteradigital.libs.dataDB.model.FormulariosRS;
import com.belmetor.carteradigital.libs.dataDB.model.GruposEncuesta;
import com.belmetor.carteradigital.libs.dataDB.model.MotivoActividades;
import com.belmetor.carteradigital.libs.dataDB.model.Pregunta;
import com.belmetor.carteradigital.libs.dataDB.model.PreguntaObservada;
import com.belmetor.carteradigital.libs.dataDB.model.Prospecto;
import com.belmetor.carteradigital.libs.dataDB.sync.EncuestaRespondida;
import com.belmetor.carteradigital.libs.dataDB.sync.FormularioRespondido;
import com.belmetor.carteradigital.libs.dataDB.sync.RegistroActividades;
import com.belmetor.carteradigital.libs.encuestaClasses.RowGrupoFormulario;
import com.belmetor.carteradigital.libs.tool.General;
import com.belmetor.cd_master.R;

import java.util.ArrayList;
import java.util.List;

public class Prospectos extends Fragment {
    //TODO:NOMBRES
    private static final String nameObs="Observaciones";
    /**
     * Row title for the external-queries entry; its click handler passes its own literal as the
     * form name rather than this constant.
     */
    private static final String nameCE="Consultas Externas";

    //TODO:VARIABLES
    private boolean isValid;
    /**
     * Created in onViewCreated and set to null in setNull on detach, so it only holds a value
     * while the view is built.
     */
    private ViewManager vm;
    /**
     * The home and business icons are tinted by changeColor once coordinates exist, either at
     * build time or after a GPS capture.
     */
    private ImageView casa;
    private ImageView oficina;
    /**
     * Groups already given a RowGrupoFormulario while building the list; isCreateGrupoF reads it
     * so each group gets only one row.
     */
    private List<GruposEncuesta> ges=new ArrayList<>();
    /**
     * Static and shared with the static makeEncuesta; every click handler reads it when the tap
     * happens, not when the view was built.
     */
    public static Prospecto p;

    //TODO:ESTADO CICLO DE VIDA
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without attaching (false), because the fragment manager adds the returned view
        // to container itself.
        return inflater.inflate(R.layout.fragment_prospectos, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // isValid comes from onAttach; when Home had no instance, the inflated layout stays empty.
        if(isValid) {
            //CONF MENU
            Home.getInstance.checkGPS();
            // Makes Home's home button act as back while this screen is shown.
            Home.getInstance.onBtnHome = new Home.Listener2() {
                @Override
                public void onAction() {
                    Home.getInstance.onBackPressed();
                }
            };
            // -1 marks "no prospect"; the method returns before any row or listener is created.
            if(p==null || p.idProspecto==-1){
                Home.getInstance.irProspectoClear();
                return;
            }
            // The result is checked below for null and for idEncuesta -1, and either case shows
            // the frase54 text instead of a survey name.
            EncuestaS e=new EncuestaS().getEncuesta(p.idEncuesta);
            vm=new ViewManager(getContext(),view);
            vm.findTextView(R.id.encabezado).setText(General.standardTextName(p.getNombre()));
            vm.findTextView(R.id.extra).setText(General.standardText(p.extra));
            vm.findTextView(R.id.edad).setText(p.edad);
            vm.findTextView(R.id.fechaP).setText(getString(R.string.concat13,p.fecha));
            vm.findTextView(R.id.Ename).setText(e!=null && e.idEncuesta!=-1?e.nombre:getString(R.string.frase54));
            // Maps renovado to a label: 1 gives "Renovacion", 2 gives "Desertado", and any other
            // value, such as 0, gives "Nuevo".
            vm.findTextView(R.id.Etipo).setText(p.renovado==1?"Renovacion":p.renovado==2?"Desertado":"Nuevo");
            //List:
            ViewManager vmList=new ViewManager(getContext(),R.id.contFormularios);
            //TODO:Observaciones
            int nPreguntasO=new PreguntaObservada().count(p.idProspecto,false);
            // The row appears only when the count is positive; whether it can be tapped depends on
            // the separate getPreguntasO query below.
            if(nPreguntasO>0){
                View view1=vmList.addView(R.layout.row_formulario);
                // When no questions come back, the else branch draws the row without a click
                // handler, so it is display-only.
                if(new PreguntaObservada().getPreguntasO(p.idProspecto).size()>0){
                    Home.getInstance.fillRow(view1,2,R.drawable.observacion_f,0,nameObs,"("+nPreguntasO+" Preguntas)","--","--");
                    view1.findViewById(R.id.idContorno).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // The question list is queried again at tap time, so it reflects
                            // answers saved after the row was drawn.
                            makeEncuesta(0,nameObs,new PreguntaObservada().getPreguntasO(p.idProspecto),false);
                        }
                    });
                }else{
                    Home.getInstance.fillRow(view1,1,null,1,nameObs,"("+nPreguntasO+" Preguntas)","--","--");
                }
            }
            //TODO:Consultas Externas
            int nPreguntas2=new PreguntaObservada().count(p.idProspecto,true);
            // count(..., true) counts the external-query questions, as opposed to the false call
            // used for observations.
            if(nPreguntas2>0){
                View view2=vmList.addView(R.layout.row_formulario);
                // Pending API questions make the row editable; otherwise it is drawn without an
                // idContorno handler.
                if(new PreguntaObservada().getPreguntasAPI(p.idProspecto).size()>0) {
                    Home.getInstance.fillRow(view2, 0, R.drawable.editar, 0, nameCE, "(" + nPreguntas2 + " Preguntas)", "--", "--");
                    view2.findViewById(R.id.idContorno).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Form id 0 with an explicit question list and clearAll false means
                            // Formulario works on these questions only.
                            makeEncuesta(0,"Consultas Externa",new PreguntaObservada().getPreguntasAPI(p.idProspecto),false);
                        }
                    });
                }else{
                    // Status is 0 when at least one API question is answered (e.g.
                    // countAPI_contestada returns 3) and 2 when none are.
                    int status=new PreguntaObservada().countAPI_contestada(p.idProspecto)>0?0:2;
                    Home.getInstance.fillRow(view2, 1,R.drawable.ver,status, nameCE, "(" + nPreguntas2 + " Preguntas)", "--", "--");
                }
                // The FVico icon opens the answered-questions popup whichever branch drew the row.
                view2.findViewById(R.id.FVico).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        //TODO POPUP
                        ViewManager vmPopup= Home.getInstance.setPopup(R.xml.popup_api);
                        // A no-op handler makes the popup root consume taps, so tapping it does
                        // nothing.
                        vmPopup.getView().setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {

                            }
                        });
                        vmPopup.find(R.id.aceptar).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                Home.getInstance.setPopup(0);
                            }
                        });
                        vmPopup.findTextView(R.id.referencia).setText(p.fecha);
                        vmPopup.findTextView(R.id.cliente).setText(p.getNombre());
                        ViewManager vmInfo=new ViewManager(getContext(),vmPopup.find(R.id.contentAPI));
                        // Clears rows left from an earlier opening so reopening the popup does not
                        // duplicate entries.
                        vmInfo.removeAllViews();
                        List<PreguntaObservada> preguntas=new PreguntaObservada().getPreguntasAPI_Ok(p.idProspecto);
                        // The loop variable p shadows the static prospect p, so inside this loop p
                        // is a PreguntaObservada.
                        for(PreguntaObservada p:preguntas){
                            //TODO ROW
                            View row=vmInfo.addView(R.xml.row_info_api);
                            // The title and info ids are resolved from androidx.media.R, not from
                            // the app's R class.
                            TextView title=row.findViewById(androidx.media.R.id.title);
                            // One getPregunta lookup per row to show the question text next to its
                            // observation.
                            title.setText(new Pregunta().getPregunta(p.idPregunta).pregunta);
                            TextView info=row.findViewById(androidx.media.R.id.info);
                            info.setText(p.observacion);
                        }
                    }
                });
            }
            //TODO:Documentos
            int nPreguntas3=new DocProspecto().count(p.idProspecto);
            // Only the FVico icon gets a handler, so tapping the rest of the documents row does
            // nothing.
            if(nPreguntas3>0){
                View view1=vmList.addView(R.layout.row_formulario);
                Home.getInstance.fillRow(view1,1,R.drawable.doc,2,"Documentos","("+nPreguntas3+" Preguntas)","--","--");
                view1.findViewById(R.id.FVico).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Builds a spinner of this prospect's documents into spnReporte and opens
                        // it at once with performClick; picking an entry calls onChange.
                        new DocProspecto().createSpinner(new DocProspecto().getDocProspecto(p.idProspecto), R.id.spnReporte, R.layout.default_spinner, R.layout.default_drop_down, "pregunta", new Execute.Listener() {
                            @Override
                            public void onChange(Object changedValue) {
                                DocProspecto doc=(DocProspecto) changedValue;
                                // A non-null, non-zero idPreguntaRS opens wUrl +
                                // "document/<id>/0/<token>", e.g. id 15 gives
                                // ".../document/15/0/<token>"; otherwise respuesta decides the
                                // viewer.
                                if(doc.idPreguntaRS!=null && doc.idPreguntaRS!=0){
                                    Home.getInstance.openIntent(Home.getInstance.data.getConfE().data.wUrl+"document/"+doc.idPreguntaRS+"/0/"+ Home.getInstance.u.token);
                                }else{
                                    // These are substring tests in order, so "a.pdf.png" matches
                                    // "pdf" first and opens in the PDF viewer.
                                    if(doc.respuesta.contains("pdf")){
                                        Home.getInstance.openIntentPDF_url(Home.getInstance.getUrlAGC()+"img/"+doc.respuesta);
                                    }else if(doc.respuesta.contains("png") || doc.respuesta.contains("jpg")){
                                        Home.getInstance.imagePreview_Url(doc.respuesta);
                                    }else{
                                        Home.getInstance.openIntent(Home.getInstance.getUrlAGC()+"img/"+doc.respuesta);
                                    }
                                }
                            }
                        }).setPrompt("Reportes").spinner.performClick();
                    }
                });
            }
            //TODO:Formularios
            List<FormulariosRS> frs=new FormulariosRS().getFormulariosRS(p.idProspecto);
            // Drafts for this survey, prospect and credit; haveBorrador checks them per form to
            // show the Fborrador marker.
            List<Borrador> borradores=Home.getInstance.getBorradores(p.idEncuesta,p.idProspecto,p.idCredito,p.getNombre());
            List<EncuestaRespondida> ERs=new EncuestaRespondida().getEncuestasR_RC(null,p.idCredito,p.idProspecto);
            List<FormularioG> list2=new FormularioG().getFormulariosE(p.idEncuesta);
            // Reused across loop iterations; tempFRS is read only when status is 1, which sets it
            // in the same iteration, and tempFR is reset to null after each miss.
            FormulariosRS tempFRS=null;FormularioRespondido tempFR=null;
            // Each form gets status 0 (not yet answered), 1 (registered record found) or 2
            // (answered locally in some survey).
            for(FormularioG f:list2){
                // An ungrouped form gets a row only when isFormUnlock accepts it against the
                // answered surveys and records.
                if(f.idGrupoE==null && f.isFormUnlock(ERs,frs,null)){
                    int status=0;
                    View view1=vmList.addView(R.layout.row_formulario);
                    if(Home.getInstance.haveBorrador(f.idFormulario,borradores))
                        view1.findViewById(R.id.Fborrador).setVisibility(View.VISIBLE);
                    // A matched record is removed from frs, so later isFormUnlock calls and
                    // RowGrupoFormulario see the list without it; the break right after remove
                    // stops the for-each before its iterator moves again.
                    for(FormulariosRS fr:frs){
                        if(f.idFormulario==fr.idFormulario){
                            tempFRS=fr;
                            frs.remove(fr);
                            status=1;
                            break;
                        }
                    }
                    // Only without a registered record: the first answered survey whose
                    // FormularioRespondido has an id other than -1 gives status 2.
                    if(status==0)
                        for(EncuestaRespondida er:ERs){
                            tempFR=new FormularioRespondido().getFormulariosR_F(er.idEncuestaR,f.idFormulario);
                            if(tempFR.idFormularioR!=-1){
                                status=2;
                                break;
                            }
                            tempFR=null;
                        }
                    // Status 0 opens a fresh form with clearAll true.
                    if(status==0){
                        Home.getInstance.fillRow(view1,0,R.drawable.editar,status,f.nombre,"--","--","--");
                        view1.findViewById(R.id.idContorno).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                makeEncuesta(f.idFormulario,f.nombre,null,true);
                            }
                        });
                    }else if (status==2){
                        Home.getInstance.fillRow(view1,1,tempFR.getDrawer(),tempFR.getLvlChecl(),f.nombre,"("+tempFR.totalCampos+" Preguntas)",tempFR.getFecha(),tempFR.getHora());
                        view1.findViewById(R.id.fondo).setBackgroundColor(getResources().getColor(R.color.verdeO));
                        // A locally answered form stays editable only while enviado is 0; once
                        // that flag changes the row has no handler.
                        if(tempFR.enviado==0)
                            view1.findViewById(R.id.idContorno).setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    makeEncuesta(f.idFormulario,f.nombre,null,true);
                                }
                            });
                    }else{
                        // Status 1 rows use the registered record's counts and timestamps and get
                        // no click handler.
                        Home.getInstance.fillRow(view1,1,null,2,f.nombre,"("+tempFRS.totalCampos+" Preguntas)",tempFRS.fechaRegistro,tempFRS.horaRegistro);
                        view1.findViewById(R.id.fondo).setBackgroundColor(getResources().getColor(R.color.verdeO));
                    }
                }else if(f.idGrupoE!=null && isCreateGrupoF(f.idGrupoE) && f.isFormUnlock(ERs,frs,null)){
                    GruposEncuesta g=new GruposEncuesta().getGruposEncuesta(f.idGrupoE);
                    // The constructor adds the group's row to vmList itself; the object is not
                    // kept.
                    new RowGrupoFormulario(getContext(),vmList,g,borradores,frs);
                    ges.add(g);
                }
            }
            //Direccion:
            casa=(ImageView) vm.find(R.id.icoCasa);
            oficina=(ImageView) vm.find(R.id.icoNegocio);
            //Lat Lng:
            if(!p.latitud.equals("") && !p.longitud.equals(""))
                changeColor(casa);
            if(!p.latitudNegocio.equals("") && !p.longitudNegocio.equals(""))
                changeColor(oficina);
            confGPS();
            //TODO:Boton Guardar
            vm.find(R.id.btnGuardar).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Returns without doing anything while Home.PDisShowing() reports true.
                    if(Home.PDisShowing())return;
                    Home.getInstance.startAnimating();
                    // Both callbacks call GoTo, so the screen is left whether or not the sync
                    // succeeds; GoTo also stops the animation started above.
                    Home.getInstance.syncP(new Home.Listener3() {
                        @Override
                        public void sync() {
                            GoTo();
                        }
                            @Override
                        public void noSync() {
                            GoTo();
                        }
                    },true,false);
                }
            });
            //TODO:Boton Cancelar
            vm.find(R.id.btnCancel).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Home.getInstance.showDialog("¿Esta seguro que desea rechazar este prospecto?", "SI", "NO", new Home.ListenerDialog() {
                        @Override
                        public void yes() {
                            Actividades a=new Actividades();
                            MotivoActividades ma=new MotivoActividades();
                            // Reasons are filtered by a where clause built by concatenation with
                            // the activity id for code "RHZ".
                            ma.createSpinner("where idActividad="+a.getIdActividad("RHZ"), R.id.spnReporte, R.layout.default_spinner, R.layout.default_drop_down, "motivo", new Execute.Listener() {
                                @Override
                                public void onChange(Object changedValue) {
                                    MotivoActividades motivo=(MotivoActividades)changedValue;
                                    // The rejection is recorded only when a reason is picked;
                                    // leaving the spinner without a choice records nothing.
                                    Home.getInstance.rechazarP(p.idProspecto,motivo.idMotivo);
                                    Home.getInstance.onBackPressed();
                                }
                            }).setPrompt("Motivos de Rechazo").setHint("Motivos de Rechazo").spinner.performClick();
                        }

                        @Override
                        public void no() {

                        }
                    });
                }
            });
        }
    }

    /**
     * Stops the animation from the save button, then goes to ClientesCercanos when backNear is 1
     * and to irProspecto for any other value.
     */
    private void GoTo(){
        Home.getInstance.stopAnimating();
        ConfApp confApp=new ConfApp().getConf();
        if (confApp.backNear == 1) {
            Home.getInstance.goToFragement(new ClientesCercanos());
        } else {
            Home.getInstance.irProspecto();
        }
    }

    //TODO:Metodos
    private void changeColor(ImageView ico){
        // casa and oficina are set to null on detach, so a GPS callback that arrives afterwards
        // does nothing.
        if(ico!=null)
            ico.setColorFilter(getResources().getColor(R.color.anaranjado));
    }

    /**
     * Static and driven by the static p. Uses the prospect's RegistroActividades when one exists
     * (id not -1), taking its d1, d2 and d3 where isD1, isD2 and isD3 hold, and the prospect's
     * values otherwise. Formulario.init must run before the new Formulario is shown.
     */
    public static void makeEncuesta(int idFormulario,String formName,List<PreguntaObservada> pos,boolean clearAll){
        RegistroActividades ra=new RegistroActividades().getRegistroActividad_PC(p.idProspecto,p.idCredito);
        Formulario.init(formName,p.idEncuesta,p.idProspecto,p.diasProspecto,pos,ra.idRegistroActividad!=-1?ra.idRegistroActividad:null,p.idCredito,ra.isD1()?ra.d1:p.d1,
                ra.isD2()?ra.d2:p.d2,ra.isD3()?ra.d3:p.d3,idFormulario,p.getNombre(),clearAll);
        Home.getInstance.goToFragement(new Formulario());
    }
    /**
     * The home button calls menuGpsProspecto with true and the business button with false; the
     * icon is tinted afterwards only if the GPS reports ready.
     */
    private void confGPS(){
        vm.find(R.id.btnCasa).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Home.getInstance.menuGpsProspecto(p,true, new Home.Listener2() {
                    @Override
                    public void onAction() {
                        if(Home.getInstance.gps.isReady())
                            changeColor(casa);
                    }
                });
            }
        });
        vm.find(R.id.btnNegocio).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Home.getInstance.menuGpsProspecto(p, false, new Home.Listener2() {
                    @Override
                    public void onAction() {
                        if(Home.getInstance.gps.isReady())
                            changeColor(oficina);
                    }
                });
            }
        });
    }
    /**
     * Linear scan of ges; returns false as soon as a group with the same idGrupoE is already
     * listed.
     */
    private boolean isCreateGrupoF(Integer idGrupoE){
        for(GruposEncuesta g:ges){
            if(g.idGrupoE==idGrupoE)return false;
        }
        return true;
    }

    /**
     * Drops view references so listeners that fire after detach find null icons.
     */
    private void setNull(){
        vm=null;
        casa=null;
        oficina=null;
    }

    //TODO:ESTADOS
    @Override
    public void onAttach(@NonNull Context context) {
        // True only when the Home activity instance exists; every Home call below depends on it.
        isValid=Home.getInstance!=null?true:false;
        if(isValid){
            Home.getInstance.setSubMenu(0);
            Home.getInstance.setIcoMenu(R.drawable.x,"Atras");
            Home.getInstance.setTittle(R.layout.title_prospecto);
            Home.getInstance.setScreenName("prospectoC");
        }
        super.onAttach(context);
    }

    @Override
    public void onDetach() {
        setNull();
        // Each detach registers a fresh Prospectos instance in Home.fragmentList.
        Home.fragmentList.add(new Prospectos());
        super.onDetach();
    }
}

/*
 * Shows one prospect's survey screen and its forms, with buttons to save or reject the prospect.
 * init stores the activity record id, the portfolio entry and the survey id in static fields.
 * onAttach sets the menu and title when the Home instance exists. onViewCreated then loads the
 * activity record and the answered survey, lists the unlocked forms, and wires the save and reject
 * buttons. The static makeEncuesta reads the same static fields, so init and onViewCreated must
 * run before any form row is tapped.
 */
package Fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.belmetor.carteradigital.Home;
import com.belmetor.carteradigital.libs.ViewManager;
import com.belmetor.carteradigital.libs.confDB.Execute;
import com.belmetor.carteradigital.libs.dataDB.model.Actividades;
import com.belmetor.carteradigital.libs.dataDB.model.CarteraAll;
import com.belmetor.carteradigital.libs.dataDB.model.EncuestaS;
import com.belmetor.carteradigital.libs.dataDB.model.FormularioG;
import com.belmetor.carteradigital.libs.dataDB.model.GruposEncuesta;
import com.belmetor.carteradigital.libs.dataDB.model.MotivoActividades;
import com.belmetor.carteradigital.libs.dataDB.sync.EncuestaRespondida;
import com.belmetor.carteradigital.libs.dataDB.sync.FormularioRespondido;
import com.belmetor.carteradigital.libs.dataDB.sync.RegistroActividades;
import com.belmetor.carteradigital.libs.encuestaClasses.RowGrupoFormulario;
import com.belmetor.carteradigital.libs.tool.General;
import com.belmetor.cd_master.R;

import java.util.ArrayList;
import java.util.List;

public class Prospecto2 extends Fragment {
    private boolean isValid;
    /**
     * Guards the save button against repeated taps; the click sets it false and GoTo sets it true
     * again once the sync reports back.
     */
    private boolean ready=true;
    /**
     * These static fields are shared with the static makeEncuesta and persist across instances of
     * this fragment. The next screen opened always sees the last values stored.
     */
    private static int idRegistroActividad;
    private static CarteraAll ca;
    /**
     * Groups already shown on this screen, used by isCreateGrupoF so each group gets a single row.
     */
    private List<GruposEncuesta> ges=new ArrayList<>();
    private static int idE;
    private static  RegistroActividades r;
    private static EncuestaRespondida er;
    /**
     * Must be called before the fragment is shown; onViewCreated reads all three values.
     */
    public static void init(int idRegistroActividad, CarteraAll ca, int idE){
        Prospecto2.idRegistroActividad=idRegistroActividad;
        Prospecto2.ca=ca;
        Prospecto2.idE=idE;
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_prospecto2, container, false);
        return rootView;
    }
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // isValid comes from onAttach; without a Home instance the inflated layout is left empty
        // and no listeners are set.
        if(isValid){
            Home.getInstance.checkGPS();
            Home.getInstance.onBtnHome = new Home.Listener2() {
                @Override
                public void onAction() {
                    Home.getInstance.onBackPressed();
                }
            };
            // A missing record, or one whose idRegistroActividad is -1, sends the user back
            // through irProspectoClear instead of building the screen.
            r=new RegistroActividades().getRegistroActividades(idRegistroActividad,1);
            if(r!=null&&r.idRegistroActividad!=-1) {
                // Looks up the answered survey by credit when ca.idCredito is positive, otherwise
                // by the activity record. For example, idCredito 0 or -1 uses the record.
                er = ca.idCredito > 0 ? new EncuestaRespondida().getEncuestaR_C(ca.idCredito) : new EncuestaRespondida().getEncuestaR_R(r.idRegistroActividad);
                EncuestaS ee = new EncuestaS().getEncuesta(er.idEncuesta);
                ViewManager vm = new ViewManager(getContext(), view);
                vm.findTextView(R.id.encabezado).setText(General.standardTextName(ca.getNombre()));
                vm.findTextView(R.id.extra).setText(General.standardText(ca.extra));
                vm.findTextView(R.id.edad).setText(ca.edad);
                vm.findTextView(R.id.fechaP).setText(getString(R.string.concat13,r.fechaGestion));
                // The survey name is written only when the survey was found; otherwise the
                // layout's default text stays.
                if (ee != null && ee.idEncuesta != -1) {
                    vm.findTextView(R.id.Ename).setText(ee.nombre);
                }
                vm.findTextView(R.id.Etipo).setText(R.string.pendienteEnvio);
                ViewManager vm2 = new ViewManager(getContext(), R.id.contFormularios);
                // frs holds this survey's answered forms; fg is every form of survey idE, and the
                // loop below decides how each one is shown.
                List<FormularioRespondido> frs = new FormularioRespondido().getFormulariosR_ER(er.idEncuestaR,1);
                List<FormularioG> fg = new FormularioG().getFormulariosE(idE);
                for (final FormularioG formulario : fg) {
                    // Ungrouped forms that are unlocked by the answered ones each get their own
                    // row.
                    if (formulario.idGrupoE == null&&formulario.isFormUnlock(null,null,frs)) {
                        View v = vm2.addView(R.layout.row_formulario);
                        FormularioRespondido fr=null;
                        // Takes the first answered form with the same idFormulario, or leaves fr
                        // null when none was answered.
                        for (FormularioRespondido fr2 : frs) {
                            if (fr2.idFormulario == formulario.idFormulario) {
                                fr = fr2;
                                break;
                            }
                        }
                        // An answered form shows its icon, check level, question count, date and
                        // time on a green background. An unanswered one shows placeholders.
                        if (fr!=null) {
                            Home.getInstance.fillRow(v, 1, fr.getDrawer(), fr.getLvlChecl(), formulario.nombre, "(" + fr.totalCampos + " Preguntas)", fr.getFecha(), fr.getHora());
                            v.findViewById(R.id.fondo).setBackgroundColor(getResources().getColor(R.color.verdeO));
                        } else {
                            Home.getInstance.fillRow(v, 0, R.drawable.editar, 0, formulario.nombre, "--", "--", "--");
                        }
                        // Only forms not yet sent (enviado != 1) can be tapped to open the editor;
                        // sent rows stay read-only.
                        if (fr==null||fr.enviado!=1) {
                            v.findViewById(R.id.idContorno).setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    makeEncuesta(formulario.idFormulario, formulario.nombre);
                                }
                            });
                        }
                    } else {
                        // Grouped forms add a group row only for the first unlocked form of each
                        // group. For example, three forms with idGrupoE 5 produce one
                        // RowGrupoFormulario, since g goes into ges.
                        if(formulario.idGrupoE!=null&&isCreateGrupoF(formulario.idGrupoE)&&formulario.isFormUnlock(null,null,frs)) {
                            GruposEncuesta g = new GruposEncuesta().getGruposEncuesta(formulario.idGrupoE);
                            new RowGrupoFormulario(getContext(), vm2, g, er);
                            ges.add(g);
                        }
                    }
                }
                vm.find(R.id.btnGuardar).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if(!ready)return;
                        ready=false;
                        Home.getInstance.startAnimating();
                        // Both the sync and no-sync outcomes call GoTo, so the animation stops and
                        // navigation happens whatever the sync result.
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
                vm.find(R.id.btnCancel).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Home.getInstance.showDialog("¿Esta seguro que desea rechazar este prospecto?", "SI", "NO", new Home.ListenerDialog() {
                            @Override
                            public void yes() {
                                // Fills the spinner with the motives for the activity coded "RHZ"
                                // and opens it at once. Picking a motive saves its idMotivo as
                                // er.rechazado and closes the screen.
                                new MotivoActividades().createSpinner("where idActividad=" + new Actividades().getIdActividad("RHZ"), R.id.spnReporte, R.layout.default_spinner, R.layout.default_drop_down, "motivo", new Execute.Listener() {
                                    @Override
                                    public void onChange(Object o) {
                                        er.rechazado=((MotivoActividades) o).idMotivo;
                                        er.update();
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
            }else{
                Home.getInstance.irProspectoClear();
            }
        }
    }
    /**
     * Returns false when the group is already in ges. intValue forces a numeric comparison rather
     * than a comparison of Integer objects.
     */
    private boolean isCreateGrupoF(Integer idGrupoE){
        for(GruposEncuesta ge:ges){
            if(ge.idGrupoE==idGrupoE.intValue())return  false;
        }
        return true;
    }
    /**
     * Runs after either sync outcome; it re-enables saving, stops the animation and moves to the
     * prospect screen.
     */
    private void GoTo(){
        ready=true;
        Home.getInstance.stopAnimating();
        Home.getInstance.irProspecto();
    }
    /**
     * Static, so it depends on er, r, ca and idE set earlier by init and onViewCreated. It passes
     * a null credit when idCredito is -1, and true as the last flag when an answered form exists
     * for this survey.
     */
    public static void makeEncuesta(Integer idFormulario,String nombre){
        //TODO Checar que hacer cuando ninguna se haya creado
        FormularioRespondido fr=new FormularioRespondido().getFormulariosR_F(er.idEncuestaR,idFormulario);
        Formulario.init(nombre,idE,null,0,null,r.idRegistroActividad,ca.idCredito==-1?null:ca.idCredito,r.d1,r.d2,r.d3,idFormulario,ca.getNombre(),(fr!=null&&fr.idFormularioR!=-1)?true:false);
        Home.getInstance.goToFragement(new Formulario());
    }
    @Override
    public void onAttach(Context context) {
        // Stored so onViewCreated skips all setup when Home.getInstance is null.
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
        // Each detach adds a fresh Prospecto2 to Home.fragmentList.
        Home.fragmentList.add(new Prospecto2());
        super.onDetach();
    }
}

/*
 * Shows a form for recording a new administrative activity or editing an existing one. onAttach
 * checks that a Home instance exists and sets the screen header. onViewCreated fills an activity
 * spinner from the "ADM" details and shows either a sub-type spinner or a participant total,
 * depending on whether the chosen detail has children. When the static regEdit is set before the
 * fragment is shown, the form switches to edit mode and preloads that record. Saving validates the
 * visible fields, writes the record in registro.async, stores the attachments, then opens the
 * history screen or runs a partial sync and goes home.
 */
package Fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.belmetor.carteradigital.Home;
import com.belmetor.carteradigital.libs.AddFiles;
import com.belmetor.carteradigital.libs.DB;
import com.belmetor.carteradigital.libs.InteractiveZone;
import com.belmetor.carteradigital.libs.adapters.SpinAdapter;
import com.belmetor.carteradigital.libs.confDB.Execute;
import com.belmetor.carteradigital.libs.dataDB.conf.ConfApp;
import com.belmetor.carteradigital.libs.dataDB.model.Actividades;
import com.belmetor.carteradigital.libs.dataDB.model.DetalleActividades;
import com.belmetor.carteradigital.libs.dataDB.sync.FileActividad;
import com.belmetor.carteradigital.libs.dataDB.sync.RegistroActividades;
import com.belmetor.carteradigital.libs.tool.General;
import com.belmetor.carteradigital.libs.widget.Date_Picker;
import com.belmetor.cd_master.R;

public class ActividadesAdministrativas extends Fragment {

    /**
     * Record to edit, set by outside code before this fragment is shown; null means a new record.
     * It is cleared in onDetach, so the next opening starts empty.
     */
    public static RegistroActividades regEdit;

    /**
     * One instance per fragment; every save overwrites its fields in onStart before writing.
     */
    private RegistroActividades registro = new RegistroActividades();
    private Spinner spActividad,spinnerType;

    private TextView txtObservacion, txtTotal;
    /**
     * 1 when the chosen detail has no children (total shown and required), 2 when it has children
     * (type spinner shown). It stays 0 until the activity listener fires, and guardar treats 0
     * like 2.
     */
    private int tipoActividad;
    /**
     * Parent id the type spinner was last built for, so it is rebuilt only when the parent
     * changes.
     */
    private int typeParent;
    private SpinAdapter adActividad,adType;
    private boolean update;
    /**
     * Set in onAttach; false means Home had no instance, and onViewCreated then skips all setup.
     */
    private boolean isValid;

    private DetalleActividades detalle,tipo;
    /**
     * Result of insert or update, written in onStart and read afterwards in onLoad.
     */
    private boolean sw;

    private AddFiles files;


    public ActividadesAdministrativas() {}

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_actividades_administrativas, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        if(!isValid){return;}
        Home.getInstance.checkGPS();
        // Edit mode depends only on whether regEdit was set before the view was created.
        update = regEdit!=null;
        // findview
        txtObservacion = (EditText) getActivity().findViewById(R.id.txtObservaciones);
        txtTotal = (EditText) getActivity().findViewById(R.id.txtTotal);


        Home.getInstance.setSubMenuHome();

        // The listener switches the form layout: a detail with child details shows the type
        // spinner and hides the total; a detail without children does the reverse.
        adActividad = new DetalleActividades().createSpinner(new DetalleActividades().getDetalle_AC(new Actividades().getActividad("ADM").idActividad),R.id.spActividad,R.layout.default_spinner,R.layout.default_drop_down, new Execute.Listener() {
            @Override
            public void onChange(Object object) {
                detalle = (DetalleActividades) object;
                if(new DetalleActividades().countByParent(detalle.idDetalle)>0){
                    getActivity().findViewById(R.id.tipoReunionContainer).setVisibility(View.VISIBLE);
                    getActivity().findViewById(R.id.totalCantainer).setVisibility(View.GONE);
                    setSpinnerType(detalle.idDetalle);
                    tipoActividad = 2;
                }else{
                    getActivity().findViewById(R.id.tipoReunionContainer).setVisibility(View.GONE);
                    getActivity().findViewById(R.id.totalCantainer).setVisibility(View.VISIBLE);
                    tipoActividad = 1;
                }
            }
        }).setPrompt("Actividad").setHint("Actividad").setColorHint(getResources().getColor(R.color.grey_400));
        spActividad = adActividad.spinner;

        // adjunto
        files = new AddFiles(getContext(), null, getActivity().findViewById(R.id.ll_File), getResources().getColor(R.color.blanco));
        ConfApp conf = new ConfApp().getConf();
        // A negative imgADM hides the attachment area and falls back to a limit of 1. For example,
        // 3 gives a limit of 3, and -1 gives a limit of 1 with the area hidden.
        files.setLimit(conf.imgADM >= 0 ? conf.imgADM : 1);
        if(conf.imgADM<0){
            getActivity().findViewById(R.id.ll_File).setVisibility(View.GONE);
        }

        getActivity().findViewById(R.id.btnGuardar).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                guardar();
            }
        });


        // Runs last because it sets the selection on adActividad and adds files to the AddFiles
        // built above.
        if(update)
        seleccionarActividad();

    }

    private void seleccionarActividad(){
        // If the stored detail has a parent, it is a sub-type. It is kept in tipo so that
        // setSpinnerType can preselect it, and its parent is what gets selected in the activity
        // spinner.
        DetalleActividades dAux = new DetalleActividades().getDetalleA(regEdit.idDetalle,1);
        if(dAux.parent!=null) {
            tipo = dAux;
            dAux = new DetalleActividades().getDetalleA(dAux.parent);
        }

        adActividad.setSelection("idDetalle",dAux.idDetalle);
        // setSpinnerType clears this field, so the value only survives for activities without
        // sub-types.
        txtTotal.setText(String.valueOf(regEdit.participantes));
        txtObservacion.setText(regEdit.observacion);
        ((TextView)getActivity().findViewById(R.id.txtGuardar)).setText(R.string.actualizar);
        files.addFilesActividad(new FileActividad().getFiles(regEdit.idRegistroActividad));
    }


    private void setSpinnerType(int idActividad){
        // The type spinner is built when the parent activity changes. Other calls only reset the
        // selection and the total.
        if(spinnerType==null || typeParent!=idActividad){
            typeParent = idActividad;
            adType = new DetalleActividades().createSpinner(new DetalleActividades().getDetalle_Parent(idActividad),R.id.spTipoActividad,R.layout.default_spinner,R.layout.default_drop_down, new Execute.Listener() {
                @Override
                public void onChange(Object object) {
                    tipo = (DetalleActividades) object;
                }
            }).setPrompt("Tipo de actividad").setHint("Tipo Actividad").setColorHint(getResources().getColor(R.color.grey_400));
            spinnerType = adType.spinner;
        }

        // In edit mode with a remembered sub-type, its position is chosen; otherwise the first
        // entry is.
        int position=update && tipo!=null ? adType.getPosition("idDetalle",tipo.idDetalle):0;
        spinnerType.setSelection(position);


        // The total is hidden while a sub-type is used, so it is emptied so that no old value
        // remains.
        txtTotal.setText("");
    }

    private void guardar(){
        InteractiveZone iz = new InteractiveZone(getContext());
        boolean validate = false;

        // Only the fields visible for the current layout are validated: the total for type 1, the
        // sub-type spinner otherwise.
        if(tipoActividad==1){
            validate = iz.validate(new Object[]{spActividad,txtTotal});
        }else{
            validate = iz.validate(new Object[]{spActividad,spinnerType});
        }

        if(validate) {
            Home.getInstance.startAnimating();

            registro.async(new DB.AT.Listener() {
                @Override
                public void onStart() {
                    // Editing keeps the existing id; a new record takes the value returned by
                    // registro.getMax().
                    registro.idRegistroActividad = update ? regEdit.idRegistroActividad : registro.getMax();
                    // For type 1 the chosen activity detail itself is stored; for type 2 the
                    // chosen sub-type is stored.
                    registro.idDetalle = tipoActividad==1 ? detalle.idDetalle : tipo.idDetalle;
                    registro.idActividad = detalle.idActividad;
                    registro.idGestor = Home.getInstance.u.idGestor;
                    registro.observacion = Home.replaceCaracters(txtObservacion.getText().toString());
                    registro.fechaGestion = new Date_Picker.DateTime().getDateTime();

                    Home.getInstance.gpsRegistro(registro);

                    // The participant count is read from the total only for type 1, which was
                    // validated; for type 2 it is always 0.
                    registro.participantes = tipoActividad==1 ? Integer.valueOf(txtTotal.getText().toString()) : 0;

                    // Attachments are saved only after the record has been written, so they belong
                    // to a stored id.
                    sw = update ? registro.update() : registro.insert();
                    if(sw){Home.getInstance.saveFiles(registro,files);}
                }

                @Override
                public void onLoad() {
                    if(sw){
                        Home.getInstance.showMessege(update?"Actualizado correctamente":"Actividad guardada correctamente");
                        General.hideKeyboard(getActivity());
                        // An edit goes straight to Historial. A new record first runs a partial
                        // sync, and both sync outcomes end in GoToHome.
                        if(update){
                            Home.getInstance.stopAnimating();
                            Home.getInstance.goToFragement(new Historial());
                        }else{
                            Home.getInstance.sincronizarParcial(new Home.Listener3() {
                                @Override
                                public void sync() {
                                    GoToHome();
                                }

                                @Override
                                public void noSync() {
                                    GoToHome();
                                }
                            },false,false);
                        }

                    }else{
                        // On failure the animation stops and the user stays on the filled form to
                        // retry.
                        Home.getInstance.showMessege(update?"Imposible actualizar":"Imposible guardar");
                        Home.getInstance.stopAnimating();
                    }
                }

                @Override
                public void onProgress() {

                }
            });



        }
    }

    /**
     * Stops the loading animation before replacing this fragment with the home content.
     */
    private void GoToHome(){
        Home.getInstance.stopAnimating();
        Home.getInstance.goToFragement(new HomeContentMain());
    }



    @Override
    public void onAttach(Context context) {
        // Header setup and the later view setup both depend on Home.getInstance being available at
        // attach time.
        isValid = Home.getInstance != null ? true : false;
        if(isValid) {
            Home.getInstance.setSubMenu(0);
            Home.getInstance.setIcoMenu(R.drawable.home2, "Home");
            Home.getInstance.setTittle(R.layout.title_actividad_adm);
            Home.getInstance.setScreenName("Administrativas");
        }
        super.onAttach(context);
    }

    @Override
    public void onDetach() {
        // Clears edit mode so that a later new instance does not reopen the same record, and adds
        // a fresh instance to Home.fragmentList.
        regEdit = null;
        Home.fragmentList.add(new ActividadesAdministrativas());
        super.onDetach();
    }
}

/*
 * An Android fragment with a form that records a promotional ("PRO") activity for the current
 * gestor. It either creates a new record or updates the one held in the static regEdit. onAttach
 * configures the host screen, and onViewCreated builds an activity spinner and a second spinner
 * whose source depends on the configured activityTo. When editing, it then prefills the form
 * through autoComplementar. guardar validates the form, fills the reused registro inside an async
 * onStart, persists it with its files, and then navigates in onLoad. onDetach clears regEdit and
 * queues a fresh instance in Home.fragmentList.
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
import com.belmetor.carteradigital.libs.dataDB.model.CarteraClientes;
import com.belmetor.carteradigital.libs.dataDB.model.DetalleActividades;
import com.belmetor.carteradigital.libs.dataDB.model.GruposAdesco;
import com.belmetor.carteradigital.libs.dataDB.model.OrganizacionesLocales;
import com.belmetor.carteradigital.libs.dataDB.sync.FileActividad;
import com.belmetor.carteradigital.libs.dataDB.sync.RegistroActividades;
import com.belmetor.carteradigital.libs.tool.General;
import com.belmetor.carteradigital.libs.widget.Date_Picker;
import com.belmetor.cd_master.R;

import java.util.ArrayList;
import java.util.List;

public class ActividadesPromocionales extends Fragment {

    /**
     * The chosen activity detail, set only by the activity spinner listener; guardar reads
     * idDetalle and idActividad from it when saving.
     */
    private DetalleActividades detalle;
    /**
     * One record object per fragment instance, reused on every save attempt, so guardar must
     * overwrite each field it sets, including clearing links it does not use.
     */
    private RegistroActividades registro = new RegistroActividades();
    /**
     * Static hand-off of the record to edit: non-null at view creation switches the form to update
     * mode, and onDetach resets it to null.
     */
    public static RegistroActividades regEdit;
    private boolean update;
    private Spinner spActividad, spOrganizacion;
    private SpinAdapter dsActividad, dsOrganizacion;
    private EditText txtParticipantes, txtobservacion, txtIntegrantes;
    private AddFiles files;
    /**
     * True only if Home.getInstance existed at attach time; when false, onViewCreated builds
     * nothing and the form stays unwired.
     */
    private boolean isValid;
    /**
     * Sel fields hold the current real choice or null. The Ninguna/Ninguno fields are synthetic
     * placeholder entries whose id comes from getMax; they are used both to recognise the
     * placeholder in listeners and to select it when an edited record has no link.
     */
    private OrganizacionesLocales organizacionSel, organizacionNinguna;
    private GruposAdesco grupoSel,grupoNinguno;
    private CarteraClientes creditoSel,titularNinguno;

    /**
     * Result of insert or update, written in onStart and read in onLoad to choose between the
     * success and failure paths.
     */
    private boolean guardado;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_actividades_promocionales, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        // Without a live Home every step below would dereference null, so the whole setup is
        // skipped.
        if(isValid) {

            Home.getInstance.checkGPS();

            int colorHint = getResources().getColor(R.color.grey_400);

            Home.getInstance.setSubMenuHome();

            // The form is in edit mode exactly when a record was handed in through regEdit.
            update = regEdit != null;

            Actividades actividades = new Actividades().getActividad("PRO");

            // The spinner lists only the details of the "PRO" activity; its listener is the only
            // place detalle gets assigned.
            dsActividad = new DetalleActividades().createSpinner(new DetalleActividades().getDetalle_AC(actividades.idActividad),
                    R.id.spActividad, R.layout.default_spinner, R.layout.default_drop_down, new Execute.Listener() {
                        @Override
                        public void onChange(Object object) {
                            detalle = (DetalleActividades)object;
                        }
                    }).setPrompt("Actividades").setHint("Actividad").setColorHint(colorHint);

            spActividad = dsActividad.spinner;

            txtIntegrantes = (EditText)getActivity().findViewById(R.id.txtIntegrantes);

            // activityTo is matched case-insensitively: "g" lists groups, "o" lists local
            // organizations, "t" lists titular clients, and any other value gives an empty
            // spinner.
            switch (new ConfApp().getConf().activityTo.toLowerCase()){
                case "g":{
                    List<GruposAdesco>gruposAdescos = new GruposAdesco().getAll();

                    // The placeholder gets id getMax so its id can be told apart from the loaded
                    // entries, and it is inserted at index 0 so the list starts with "NINGUNA".
                    grupoNinguno = new GruposAdesco();
                    grupoNinguno.nombre = "NINGUNA";
                    grupoNinguno.idGrupoAdesco = grupoNinguno.getMax();

                    gruposAdescos.add(0,grupoNinguno);

                    dsOrganizacion = new GruposAdesco().createSpinner(gruposAdescos, R.id.spOrganizacion,
                                    R.layout.default_spinner, R.layout.default_drop_down, "nombre", new Execute.Listener() {
                                        @Override
                                        public void onChange(Object object) {
                                            grupoSel = (GruposAdesco) object;

                                            // Integrantes shows the member count for the chosen
                                            // group. The count runs before the placeholder check,
                                            // so picking "NINGUNA" shows the count for the
                                            // placeholder id.
                                            txtIntegrantes.setText(String.valueOf(new CarteraClientes().countByGru(grupoSel.idGrupoAdesco)));

                                            // Choosing the placeholder leaves grupoSel null, which
                                            // guardar turns into a null idGrupo.
                                            if(grupoSel.idGrupoAdesco==grupoNinguno.idGrupoAdesco)
                                                grupoSel = null;
                                        }
                                    }).setPrompt("Grupos")
                                    .setHint("Grupo").setColorHint(colorHint);
                    break;
                }
                case "o":{

                    List<OrganizacionesLocales> organizacionesLocales = new OrganizacionesLocales().getAll();

                    organizacionNinguna = new OrganizacionesLocales();
                    organizacionNinguna.organizacion = "NINGUNA";
                    organizacionNinguna.idOrganizacion = organizacionNinguna.getMax();

                    organizacionesLocales.add(0,organizacionNinguna);

                    dsOrganizacion = new OrganizacionesLocales().createSpinner(organizacionesLocales, R.id.spOrganizacion,
                            R.layout.default_spinner, R.layout.default_drop_down, "organizacion", new Execute.Listener() {
                                @Override
                                public void onChange(Object object) {
                                    organizacionSel = (OrganizacionesLocales)object;

                                    // Same pattern as groups: the member count is computed by
                                    // organization id before the placeholder is mapped to null.
                                    txtIntegrantes.setText(String.valueOf(new CarteraClientes().countByOrg(organizacionSel.idOrganizacion)));

                                    if(organizacionSel.idOrganizacion==organizacionNinguna.idOrganizacion)
                                        organizacionSel = null;
                                }
                            }).setPrompt("Organizaciones locales")
                            .setHint("Organización").setColorHint(colorHint);
                    break;
                }
                case "t":{
                    List<CarteraClientes> titulares = new CarteraClientes().getCarteraClientes_Titular();

                    titularNinguno = new CarteraClientes();
                    titularNinguno.cliente = "NINGUNO";
                    titularNinguno.idCredito = titularNinguno.getMax();

                    titulares.add(0,titularNinguno);

                    dsOrganizacion =  new CarteraClientes().createSpinner(titulares, R.id.spOrganizacion, R.layout.default_spinner,
                            R.layout.default_drop_down, "cliente", new Execute.Listener() {
                                @Override
                                public void onChange(Object object) {
                                    creditoSel = (CarteraClientes) object;

                                    // Titulars have no member count, so integrantes is "0";
                                    // guardar skips its participants limit when integrantes is 0.
                                    txtIntegrantes.setText("0");

                                    if(creditoSel.idCredito==titularNinguno.idCredito)
                                        creditoSel = null;
                                }
                            }).setPrompt("Titulares").setHint("Titular").setColorHint(colorHint);
                    break;
                }
                default:{
                    // The fallback list is empty and its listener stores nothing, so no
                    // organization, group or credit link is ever set in this mode.
                    dsOrganizacion = new GruposAdesco().createSpinner(new ArrayList<GruposAdesco>(), R.id.spOrganizacion,
                            R.layout.default_spinner, R.layout.default_drop_down, new Execute.Listener() {
                                @Override
                                public void onChange(Object object) {
                                }
                            }).setPrompt("Organizaciones locales")
                            .setHint("Organización").setColorHint(colorHint);
                    break;
                }
            }

            spOrganizacion = dsOrganizacion.spinner;

            txtParticipantes = (EditText)getActivity().findViewById(R.id.txtParticipantes);
            txtobservacion = (EditText)getActivity().findViewById(R.id.txtObservaciones);

            files = new AddFiles(getContext(), null, getActivity().findViewById(R.id.ll_File),
                    getResources().getColor(R.color.blanco));

            ConfApp conf = new ConfApp().getConf();
            // A non-negative imgPRO is the file limit. A negative value sets the limit to 1 and
            // hides the file area; for example, imgPRO = -1 gives limit 1 with ll_File gone.
            files.setLimit(conf.imgPRO>=0 ? conf.imgPRO : 1);

            if(conf.imgPRO<0)
                getActivity().findViewById(R.id.ll_File).setVisibility(View.GONE);

            View btnGuardar = getActivity().findViewById(R.id.btnGuardar);
            btnGuardar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    guardar();
                }
            });

            // The keyboard's done action on the participants field triggers the save button.
            General.setImeActionDone(txtParticipantes, btnGuardar);

        }

        // Runs after the spinners and placeholders exist; update can only be true when the setup
        // block above ran.
        if(update)
            autoComplementar();

    }

    /**
     * Prefills the form from regEdit. It needs dsActividad, dsOrganizacion and the placeholders
     * built in onViewCreated, and it uses the same activityTo switch to pick the id field.
     */
    private void autoComplementar(){

        DetalleActividades detalleActividades = new DetalleActividades().getDetalleA(regEdit.idDetalle.intValue(),1);
        dsActividad.setSelection("idDetalle",detalleActividades.idDetalle);

        switch (new ConfApp().getConf().activityTo.toLowerCase()){
            case "g":{
                // A record without a group link selects the "NINGUNA" placeholder instead of
                // leaving the spinner unset.
                dsOrganizacion.setSelection("idGrupoAdesco",regEdit.idGrupo==null?grupoNinguno.idGrupoAdesco:regEdit.idGrupo.intValue());
                break;
            }
            case "o":{
                dsOrganizacion.setSelection("idOrganizacion",regEdit.idOrganizacion==null?organizacionNinguna.idOrganizacion:regEdit.idOrganizacion.intValue());
                break;
            }
            case "t":{
                dsOrganizacion.setSelection("idCredito",regEdit.idCredito==null?titularNinguno.idCredito:regEdit.idCredito.intValue());
                break;
            }
        }

        txtParticipantes.setText(String.valueOf(regEdit.participantes));
        txtobservacion.setText(regEdit.observacion);

        ((TextView)getActivity().findViewById(R.id.txtGuardar)).setText(R.string.actualizar);

        // Files already stored for this record are loaded into the picker so they show alongside
        // new ones.
        files.addFilesActividad(new FileActividad().getFiles(regEdit.idRegistroActividad));

    }

    /**
     * Validates the required widgets, checks participants against integrantes, and then persists
     * asynchronously. The busy animation started here is stopped in every onLoad path.
     */
    private void guardar(){
        InteractiveZone interactiveZone = new InteractiveZone(getContext());
        if(interactiveZone.validate(new Object[]{spActividad, spOrganizacion,txtParticipantes})) {

            // Rejects a save when integrantes is non-zero and smaller than participants. For
            // example, integrantes 5 with participantes 8 shows the message and returns, while
            // integrantes 0 accepts any count.
            if(Integer.valueOf(txtIntegrantes.getText().toString())<Integer.valueOf(txtParticipantes.getText().toString())
                    && Integer.valueOf(txtIntegrantes.getText().toString())!=0){
                Home.getInstance.showMessege("Número de Participantes mayor a los integrantes");
                return;
            }

            Home.getInstance.startAnimating();
            registro.async(new DB.AT.Listener() {
                @Override
                public void onStart() {

                    // Updates keep the edited record's id; new records take getMax from the record
                    // type.
                    registro.idRegistroActividad = update ? regEdit.idRegistroActividad:registro.getMax();
                    registro.idDetalle = detalle.idDetalle;
                    registro.idActividad = detalle.idActividad;
                    registro.idGestor = Home.getInstance.u.idGestor;
                    registro.observacion = Home.replaceCaracters(txtobservacion.getText().toString());
                    registro.fechaGestion = new Date_Picker.DateTime().getDateTime();

                    // Home.gpsRegistro is given the record before it is persisted, after the base
                    // fields are set.
                    Home.getInstance.gpsRegistro(registro);

                    registro.participantes = Integer.valueOf(txtParticipantes.getText().toString());

                    // Only a real selection is copied; otherwise the link is cleared, as registro
                    // is reused after a failed save. Placeholder choices were already mapped to
                    // null in the spinner listeners.
                    if(organizacionSel!=null)
                        registro.idOrganizacion = organizacionSel.idOrganizacion;
                    else
                        registro.idOrganizacion = null;

                    // A group id of -1 is treated the same as no selection and stored as null;
                    // credits below follow the same rule.
                    if(grupoSel!=null && grupoSel.idGrupoAdesco!=-1)
                        registro.idGrupo = grupoSel.idGrupoAdesco;
                    else
                        registro.idGrupo = null;

                    if(creditoSel!=null && creditoSel.idCredito!=-1)
                        registro.idCredito = creditoSel.idCredito;
                    else
                        registro.idCredito = null;

                    // The same registro is updated or inserted depending on mode, and the boolean
                    // result decides what onLoad shows.
                    guardado = update ? registro.update() : registro.insert();

                    // Files are saved only after the record itself was stored, so they attach to
                    // an existing record.
                    if(guardado)
                        Home.getInstance.saveFiles(registro, files);

                }

                @Override
                public void onLoad() {
                    if(guardado) {

                        Home.getInstance.showMessege(update?"Actualizado correctamente":"Actividad guardada correctamente");

                        General.hideKeyboard(getActivity());

                        // Edits return to Historial. New records first run a partial sync, and
                        // both the sync and noSync outcomes go home.
                        if(update){
                            Home.getInstance.stopAnimating();
                            Home.getInstance.goToFragement(new Historial());
                        } else{
                            Home.getInstance.sincronizarParcial(new Home.Listener3() {
                                @Override
                                public void sync() {
                                    GoToHome();
                                }

                                @Override
                                public void noSync() {
                                    GoToHome();
                                }
                            }, false,false);
                        }

                    } else{
                        // On failure the form stays open with its data, so the user can retry with
                        // the same registro.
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
     * Stops the busy animation before replacing this fragment with the home content.
     */
    private void GoToHome(){
        Home.getInstance.stopAnimating();
        Home.getInstance.goToFragement(new HomeContentMain());
    }

    @Override
    public void onAttach(Context context) {

        // Record whether Home exists before setting the host's menu, icon, title and screen name;
        // onViewCreated relies on this flag.
        isValid = Home.getInstance != null;

        if(isValid) {

            Home.getInstance.setSubMenu(0);
            Home.getInstance.setIcoMenu(R.drawable.home2, "Home");
            Home.getInstance.setTittle(R.layout.title_actividad_pro);
            Home.getInstance.setScreenName("Promocionales");

        }

        super.onAttach(context);
    }

    @Override
    public void onDetach() {

        // Clearing regEdit makes the next opening start in create mode; a fresh instance is added
        // to Home.fragmentList.
        regEdit = null;

        Home.fragmentList.add(new ActividadesPromocionales());

        super.onDetach();
    }

}

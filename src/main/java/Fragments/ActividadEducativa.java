/*
 * Records a new educational activity, or edits an existing one, and saves any attached files with
 * it. onAttach sets up the Home header and checks that a Home instance exists. onViewCreated then
 * builds the activity spinner, a second spinner whose contents depend on configuration, the file
 * picker and the save button. If the static regEdit was set before the fragment is shown,
 * autoComplementar fills the form from it. guardar validates the input, writes the record in an
 * asynchronous task and then navigates away. onDetach clears regEdit and adds a fresh instance to
 * Home.fragmentList.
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

public class ActividadEducativa extends Fragment {
    /**
     * Set from outside before this fragment is shown in order to switch it into update mode. It is
     * static, so onDetach resets it to null so the next opening starts as a new entry.
     */
    public static RegistroActividades regEdit;
    private DetalleActividades detalle;
    /**
     * org holds the current selection and oo holds the "NINGUNA" placeholder entry. Picking the
     * placeholder sets org back to null. cre/tt and gru/gg follow the same pattern for account
     * holders and groups.
     */
    private OrganizacionesLocales org, oo;
    private CarteraClientes cre, tt;
    private GruposAdesco gru, gg;
    private EditText txtIntegrantes, txtParticipantes, txtobservacion;
    private Spinner spActividad, spOrganizacion;
    /**
     * sw carries the insert or update result from onStart to onLoad. isValid is computed in
     * onAttach.
     */
    private boolean sw, isValid;
    private boolean update;
    /**
     * One instance is reused for every save from this fragment, and each save overwrites every
     * field it sets.
     */
    private final RegistroActividades registro = new RegistroActividades();
    private SpinAdapter dsActividad, dsOrganizacion;
    private AddFiles files;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_actividad_educativa, container, false);
    }

    @Override
    public void onViewCreated (View view, Bundle savedInstanceState){
        // When no Home instance existed at attach time, the view is left without spinners,
        // listeners or a save handler.
        if (isValid) {
            Home.getInstance.checkGPS();
            int color = getResources().getColor(R.color.grey_400);
            Home.getInstance.setSubMenuHome();
            // update decides the whole flow: how the id is chosen, whether insert or update runs,
            // and where onLoad navigates afterwards.
            update = regEdit != null;

            Actividades aa = new Actividades();
            aa = aa.getActividad("EDU");
            DetalleActividades _d = new DetalleActividades();
            List<DetalleActividades> _l = new ArrayList<>();
            // Only the detail rows of the activity looked up with the code "EDU" are offered.
            _l = _d.getDetalle_AC(aa.idActividad);
            dsActividad = new DetalleActividades().createSpinner(_l, R.id.spActividad, R.layout.default_spinner, R.layout.default_drop_down, new Execute.Listener() {
                @Override
                public void onChange(Object object) {
                    // The selected detail supplies both idDetalle and idActividad when saving.
                    detalle = ((DetalleActividades) object);
                }
            }).setPrompt("Actividades").setHint("Actividad").setColorHint(color);
            spActividad = dsActividad.spinner;
            txtIntegrantes = getActivity().findViewById(R.id.txtIntegrantes);
            // The second spinner lists groups, local organizations or account holders depending on configuration
            switch (new ConfApp().getConf().activityTo.toLowerCase()) {
                case "o":
                    List<OrganizacionesLocales> oo_l = new ArrayList<>();
                    oo_l = new OrganizacionesLocales().getAll();
                    oo = new OrganizacionesLocales();
                    oo.organizacion = "NINGUNA";
                    // The placeholder's id comes from getMax(). The listener compares against it
                    // to map the placeholder back to null, and autoComplementar selects it when
                    // the edited record has no organization.
                    oo.idOrganizacion = oo.getMax();
                    oo_l.add(0, oo);
                    dsOrganizacion = (new OrganizacionesLocales()).createSpinner(oo_l, R.id.spOrganizacion, R.layout.default_spinner, R.layout.default_drop_down, "organizacion", new Execute.Listener() {
                        @Override
                        public void onChange(Object object) {
                            org = ((OrganizacionesLocales) object);
                            // The member count is written before the placeholder check, so
                            // choosing "NINGUNA" still shows the count returned for the
                            // placeholder's id.
                            txtIntegrantes.setText(String.valueOf(new CarteraClientes().countByOrg(org.idOrganizacion) ));
                            if (org.idOrganizacion == oo.idOrganizacion) {
                                org = null;
                            }
                        }

                    }).setPrompt("Organizaciones locales").setHint("Organización").setColorHint(color);
                    break;
                case "g":
                    List<GruposAdesco> gg_l = new ArrayList<>();
                    gg_l = new GruposAdesco().getAll();
                    gg = new GruposAdesco();
                    gg.nombre = "NINGUNA";
                    gg.idGrupoAdesco = gg.getMax();
                    gg_l.add(0, gg);
                    dsOrganizacion = (new GruposAdesco()).createSpinner(gg_l, R.id.spOrganizacion, R.layout.default_spinner, R.layout.default_drop_down, "nombre", new Execute.Listener() {
                        @Override
                        public void onChange(Object object) {
                            gru = ((GruposAdesco) object);
                            txtIntegrantes.setText(String.valueOf(new CarteraClientes().countByGru(gru.idGrupoAdesco)));
                            if (gru.idGrupoAdesco == gg.idGrupoAdesco) {
                                gru = null;
                            }
                        }
                    }).setPrompt("Grupos").setHint("Grupo").setColorHint(color);
                    break;
                case "t":
                    List<CarteraClientes> tt_l = new CarteraClientes().getCarteraClientes_Titular();
                    tt = new CarteraClientes();
                    tt.cliente = "NINGUNO";
                    tt.idCredito = tt.getMax();
                    tt_l.add(0, tt);
                    dsOrganizacion = (new CarteraClientes()).createSpinner(tt_l, R.id.spOrganizacion, R.layout.default_spinner, R.layout.default_drop_down,
                            "cliente", new Execute.Listener() {
                                @Override
                                public void onChange(Object object) {
                                    cre = ((CarteraClientes) object);
                                    // Account-holder mode always shows 0 members. Because guardar
                                    // skips its participant check when the member count is 0, any
                                    // participant number is accepted here.
                                    txtIntegrantes.setText("0");
                                    if (cre.idCredito == tt.idCredito) {
                                        cre = null;
                                    }
                                }
                            }).setPrompt("Titulares").setHint("Titular").setColorHint(color);
                    break;
                default:
                    // For any other configuration value, the second spinner is empty and its
                    // listener does nothing. org, gru and cre then remain null, so the record is
                    // saved without an organization, group or credit.
                    dsOrganizacion = (new GruposAdesco()).createSpinner(new ArrayList(), R.id.spOrganizacion, R.layout.default_spinner, R.layout.default_drop_down,
                            new Execute.Listener() {
                                @Override
                                public void onChange(Object object) {

                                }
                            }).setPrompt("Organizaciones locales").setHint("Organización").setColorHint(color);
                    break;
            }
            spOrganizacion = dsOrganizacion.spinner;
            txtParticipantes = getActivity().findViewById(R.id.txtParticipantes);
            txtobservacion = getActivity().findViewById(R.id.txtObservaciones);

            files = new AddFiles(getContext(), null,
                    getActivity().findViewById(R.id.ll_File), getResources().getColor(R.color.blanco));
            ConfApp conf = new ConfApp().getConf();
            // A negative imgEDU hides the file area and falls back to a limit of 1; zero or more
            // is used directly. For example, imgEDU = 3 gives a limit of 3, and -1 gives a limit
            // of 1 with the area hidden.
            files.setLimit((conf.imgEDU >= 0) ? conf.imgEDU : 1);
            if (conf.imgEDU < 0) getActivity().findViewById(R.id.ll_File).setVisibility(View.GONE);

            View view1 = getActivity().findViewById(R.id.btnCalcular);
            view1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    guardar();
                }
            });
            General.setImeActionDone(txtParticipantes, view1);

            // This must run last, because it selects values in both spinners and relies on the
            // placeholders oo, gg and tt built above.
            if (update) {
                autoComplementar();
            }
        }
    }

    private void autoComplementar() {
        DetalleActividades dd = new DetalleActividades().getDetalleA(regEdit.idDetalle, 1);
        dsActividad.setSelection("idDetalle", dd.idDetalle);
        // There is no default branch, so under any other configuration the second spinner keeps
        // its initial state.
        switch (new ConfApp().getConf().activityTo.toLowerCase()) {
            case "o":
                // A null id in the stored record means the placeholder was chosen when it was
                // saved, so the placeholder is selected again.
                dsOrganizacion.setSelection("idOrganizacion", (regEdit.idOrganizacion == null) ? oo.idOrganizacion : regEdit.idOrganizacion);
                break;
            case "g":
                dsOrganizacion.setSelection("idGrupoAdesco", (regEdit.idGrupo == null) ? gg.idGrupoAdesco : regEdit.idGrupo);
                break;
            case "t":
                dsOrganizacion.setSelection("idCredito", (regEdit.idCredito == null) ? tt.idCredito : regEdit.idCredito);
                break;
        }
        txtParticipantes.setText(String.valueOf(regEdit.participantes));
        txtobservacion.setText(regEdit.observacion);
        ((TextView) getActivity().findViewById(R.id.txtGuardar)).setText(R.string.actualizar);
        // Files already stored for this record are loaded into the picker so they appear alongside
        // any new ones.
        files.addFilesActividad(new FileActividad().getFiles(regEdit.idRegistroActividad));
    }

    private void guardar() {
        InteractiveZone interactiveZone = new InteractiveZone(getContext());
        if (interactiveZone.validate(new Object[]{spActividad, spOrganizacion, txtParticipantes})) {
            // Both fields are parsed with Integer.valueOf, so they must hold integer text. The
            // check rejects only a non-zero member count that is below the participant count. For
            // example, 10 members and 12 participants shows the message, while 0 members lets 12
            // through.
            if (Integer.valueOf(txtIntegrantes.getText().toString()) < Integer.valueOf(txtParticipantes.getText().toString()) && Integer.valueOf(txtIntegrantes.getText().toString()) != 0) {
                Home.getInstance.showMessege("Número de Participantes mayor a los integrantes");
            } else {
                Home.getInstance.startAnimating();

                // onStart fills and writes the record and saves its files. onLoad then reports the
                // outcome, with sw passing the result between the two.
                registro.async(new DB.AT.Listener() {
                    @Override
                    public void onProgress() {

                    }

                    @Override
                    public void onStart() {
                        // A new record takes its id from getMax(), while an update keeps the
                        // edited record's id so the existing row is rewritten.
                        registro.idRegistroActividad = update ? regEdit.idRegistroActividad : registro.getMax();
                        registro.idDetalle = detalle.idDetalle;
                        registro.idActividad = detalle.idActividad;
                        registro.idGestor = Home.getInstance.u.idGestor;
                        registro.observacion = Home.replaceCaracters(txtobservacion.getText().toString());
                        registro.fechaGestion = new Date_Picker.DateTime().getDateTime();
                        Home.getInstance.gpsRegistro(registro);
                        registro.participantes = Integer.valueOf(txtParticipantes.getText().toString());
                        if (org != null) {
                            registro.idOrganizacion = org.idOrganizacion;
                        } else {
                            registro.idOrganizacion = null;
                        }
                        // Group and credit are also cleared when their id is -1, whereas the
                        // organization is cleared only when org is null.
                        if (gru != null && gru.idGrupoAdesco != -1) {
                            registro.idGrupo = gru.idGrupoAdesco;
                        } else {
                            registro.idGrupo = null;
                        }
                        if (cre != null && cre.idCredito != -1) {
                            registro.idCredito = cre.idCredito;
                        } else {
                            registro.idCredito = null;
                        }
                        // Files are saved only after a successful write, so they are attached to a
                        // record that exists.
                        sw=update?registro.update():registro.insert();
                        if (sw) {
                            Home.getInstance.saveFiles(registro, files);
                        }
                    }

                    @Override
                    public void onLoad() {
                        if (sw) {
                            Home.getInstance.showMessege(update ? "Actualizado correctamente" : "Actividad guardada correctamente");
                            General.hideKeyboard(getActivity());
                            // After an update the user returns to Historial. After an insert a
                            // partial sync runs, and both of its outcomes lead to GoToHome, which
                            // also stops the loading animation.
                            if (update) {
                                Home.getInstance.stopAnimating();
                                Home.getInstance.goToFragement(new Historial());
                            } else {
                                Home.getInstance.sincronizarParcial(new Home.Listener3() {
                                    @Override
                                    public void sync() {
                                        GoToHome();
                                    }

                                    @Override
                                    public void noSync() {
                                        GoToHome();
                                    }
                                }, false, false);
                            }
                        } else {
                            // On failure the animation stops and the form stays open with its
                            // input, so the user can retry.
                            Home.getInstance.showMessege(update ? "Imposible actualizar" : "Imposible guardar");
                            Home.getInstance.stopAnimating();
                        }
                    }
                });
            }
        }
    }

    private void GoToHome(){
        Home.getInstance.stopAnimating();
        Home.getInstance.goToFragement(new HomeContentMain());
    }

    @Override
    public void onAttach(Context context) {
        // onViewCreated reads this flag, which keeps every use of Home.getInstance from running
        // while it is null.
        isValid=Home.getInstance!=null;
        if (isValid) {
            Home.getInstance.setSubMenu(0);
            Home.getInstance.setIcoMenu(R.drawable.home2, "Home");
            Home.getInstance.setTittle(R.layout.title_actividad_edu);
            Home.getInstance.setScreenName("Educativas");
        }
        super.onAttach(context);
    }

    @Override
    public void onDetach() {
        regEdit = null;
        // A new instance is registered in Home.fragmentList each time this fragment detaches.
        Home.fragmentList.add(new ActividadEducativa());
        super.onDetach();
    }

}

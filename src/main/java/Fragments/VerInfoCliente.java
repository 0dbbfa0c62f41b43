/*
 * Shows the client held in Gestion.c (reference and client code, name, address, phone, a phone
 * spinner and tabbed extra tables that VerInfoExtend builds from the JSON in table_ext) and
 * records a call when a phone is picked. onAttach sets isValid only when Home.getInstance exists,
 * and onViewCreated configures the home button and calls confInfo only in that case. A phone pick
 * creates a call record in the static field r, inserts it and moves to a Gestion fragment; while r
 * is non-null, later picks only show a message. Report results from Home replace table_ext and
 * redraw the tables when they match the current credit.
 */
package Fragments;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.text.InputFilter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.belmetor.carteradigital.Home;
import com.belmetor.carteradigital.libs.ViewManager;
import com.belmetor.carteradigital.libs.adapters.SpinAdapter;
import com.belmetor.carteradigital.libs.confDB.Execute;
import com.belmetor.carteradigital.libs.dataDB.conf.ConfApp;
import com.belmetor.carteradigital.libs.dataDB.model.Actividades;
import com.belmetor.carteradigital.libs.dataDB.model.CarteraAll;
import com.belmetor.carteradigital.libs.dataDB.processModel.Table;
import com.belmetor.carteradigital.libs.dataDB.processModel.VerInfoExtend;
import com.belmetor.carteradigital.libs.dataDB.sync.RegistroActividades;
import com.belmetor.carteradigital.libs.dataDB.sync.TelefonosCliente;
import com.belmetor.carteradigital.libs.tool.General;
import com.belmetor.carteradigital.libs.widget.Date_Picker;
import com.belmetor.cd_master.R;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class VerInfoCliente extends Fragment {

    /**
     * Set in onAttach and read in onViewCreated; when Home.getInstance is null at attach time, the
     * layout is still inflated but nothing in it is filled or wired.
     */
    private boolean isValid;
    /**
     * Static, so the pending call record outlives this fragment instance; within this class it is
     * set to null only after a failed insert.
     */
    public static RegistroActividades r;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Looked up by the code "LLM" in confInfo before the spinner is built; its idActividad goes
     * into every call record.
     */
    private Actividades actividad;
    /**
     * Assigned in confInfo; the add-phone popup reloads it after an insert, and the spinner
     * listener resets its selection.
     */
    private SpinAdapter spinAdapter;
    /**
     * Kept so newTable and refreshTable can rebuild the tables after an asynchronous report;
     * cleared in onDetach so a late callback does nothing.
     */
    private View rootView;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_ver_info_cliente, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        if (isValid) {
            rootView = view;

            Home.getInstance.checkGPS();
            Home.getInstance.setSubMenuHome();
            // With reporteExtend above zero the home button requests a report and feeds the result
            // to newTable; otherwise it acts as a back button.
            if(new ConfApp().getConf().reporteExtend > 0) {
                Home.getInstance.setIcoMenu(R.drawable.reporte2, "Repotes", R.drawable.x);
                Home.getInstance.onBtnHome = new Home.Listener2() {
                    @Override
                    public void onAction() {
                        Home.getInstance.getReporte(new Home.ListenerReporte() {
                            @Override
                            public void onAction(Integer idCredito, List<Table> tableList) {
                                newTable(idCredito, tableList);
                            }
                        });
                    }
                };
            }else {
                Home.getInstance.setIcoMenu(R.drawable.x, "Atras");
                Home.getInstance.onBtnHome = new Home.Listener2() {
                    @Override
                    public void onAction() {
                        Home.getInstance.onBackPressed();
                    }
                };
            }

            // confInfo reads rootView, so it must run after rootView is assigned above.
            confInfo();
        }
    }

    private void confInfo() {
        Home.getInstance.createICoState_I(rootView.findViewById(R.id.infoPrevia), Gestion.c);
        String codCuotas;

        // The label is the reference followed by ", CodCliente <code>"; the code part is also
        // passed on its own so getColorText can colour that substring.
        codCuotas = "CodCliente " + Gestion.c.codigoCliente;
        String idCliente = Gestion.c.getRef() + ", " + codCuotas;
        ((TextView) rootView.findViewById(R.id.idCliente)).setText(General.getColorText(Color.parseColor("#5fba7d"), idCliente, codCuotas));
        ((TextView) rootView.findViewById(R.id.cliente)).setText(General.standardTextName(Gestion.c.getNombre()));
        ((TextView) rootView.findViewById(R.id.direcion)).setText(Gestion.c.getDir());
        ((TextView) rootView.findViewById(R.id.telCliente)).setText(Gestion.c.getTel());
        rootView.findViewById(R.id.imgNuevoNum).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ViewManager vm = Home.getInstance.setPopup(R.xml.popup_add_tel);
                EditText tel = (EditText) vm.find(R.id.addTel);
                // Caps typing at maxTel; the accept handler also enforces minTel, so with minTel 7
                // and maxTel 10 a 5-digit entry shows "Teléfono Incorrecto".
                tel.setFilters(new InputFilter[]{new InputFilter.LengthFilter(new ConfApp().getConf().maxTel)});
                // Tapping the popup's root view closes it, since setPopup(0) is used to dismiss.
                vm.getView().setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Home.getInstance.setPopup(0);
                    }
                });
                vm.find(R.id.aceptar).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        String value = tel.getText().toString();
                        if(value.length() >= new ConfApp().getConf().minTel && value.length() <= new ConfApp().getConf().maxTel) {
                            // The number is saved only if neither the client phone table nor the
                            // portfolio already has it for this idCliente and idClienteP;
                            // otherwise "Teléfono Repetido" is shown.
                            if (new TelefonosCliente().count(value, Gestion.c.idCliente, Gestion.c.idClienteP) == 0 && new CarteraAll().countByTelefono(value, Gestion.c.idCliente, Gestion.c.idClienteP) == 0) {
                                // The new row id comes from getMax(), and the client ids are
                                // converted with Integer.valueOf.
                                TelefonosCliente telefonosCliente = new TelefonosCliente(new TelefonosCliente().getMax(), Integer.valueOf(Gestion.c.idCliente), Integer.valueOf(Gestion.c.idClienteP), value);
                                telefonosCliente.insert();
                                Home.getInstance.setPopup(0);
                                // Reloads the spinner from Home.getTels so the added number can be
                                // picked right away.
                                spinAdapter.update(Home.getInstance.getTels(Gestion.c));
                            }else
                                Home.getInstance.showMessege("Teléfono Repetido");
                        }else
                            Home.getInstance.showMessege("Teléfono Incorrecto");
                    }
                });
            }
        });

        actividad = new Actividades().getActividad("LLM");
        spinAdapter = new TelefonosCliente().createSpinner(Home.getInstance.getTels(Gestion.c), R.id.spnTelefonos, R.layout.default_spinner, R.layout.default_drop_down, "telefono", new Execute.Listener() {
            @Override
            public void onChange(Object o) {
                // Only one call may be open: while r is non-null any pick just shows "Completar
                // Llamada Anterior".
                if (r == null) {
                    // Clients with alDia equal to 1 get no call record; the selection goes back to
                    // position 0 and nothing is stored.
                    if(Gestion.c.alDia == 1){
                        spinAdapter.spinner.setSelection(0);
                        return;
                    }
                    TelefonosCliente telefonosCliente = (TelefonosCliente) o;
                    r = new RegistroActividades();
                    r.idRegistroActividad = r.getMax();
                    r.venceHoy = Gestion.c.cuotaVenceHoy;

                    // Zero ids are stored as null instead of 0, so idCredito 0 becomes null while
                    // 523 stays 523.
                    r.idCredito = (Gestion.c.idCredito == 0) ? null : Gestion.c.idCredito;
                    r.idCliente = (Gestion.c.idCliente == 0) ? null : Gestion.c.idCliente;
                    r.idClienteP = Gestion.c.idClienteP == 0 ? null : Gestion.c.idClienteP;
                    r.idClienteCampania = Gestion.c.idClienteCampania == 0 ? null :Gestion.c.idClienteCampania;
                    r.idGestor = Home.getInstance.u.idGestor;
                    r.idActividad = actividad.idActividad;
                    r.fechaGestion = new Date_Picker.DateTime().getDateTime();

                    // gpsRegistro receives r after ids, activity and date are set, before the
                    // phone fields are filled.
                    Home.getInstance.gpsRegistro(r);

                    r.telefono = telefonosCliente.telefono;
                    r.isllamada = 1;

                    // insert runs only when Actividades().exist() is true. r is already assigned
                    // at this point, so if the insert is skipped or returns false, r is cleared
                    // and a later pick can record the call.
                    boolean isInsert = new Actividades().exist() && r.insert();
                    // On success r stays set and the app moves to a new Gestion fragment.
                    if (isInsert) {
                        Fragment fragment = new Gestion();
                        Home.getInstance.goToFragement(fragment);
                    } else {
                        r = null;
                    }
                } else {
                    Home.getInstance.showMessege("Completar Llamada Anterior");
                }

            }
        }).setPrompt("Teléfonos").setHint("Teléfonos").setColorHint(getResources().getColor(R.color.fondo));


        // Tapping the call area opens the phone dropdown, so a call always starts through the
        // spinner listener above.
        rootView.findViewById(R.id.clickCall).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                spinAdapter.spinner.performClick();
            }
        });

        List<Table> list = getTablas();

        new VerInfoExtend(getContext(),"INFORMACIÓN CLIENTE", rootView.findViewById(R.id.view_pager), rootView.findViewById(R.id.recycler_tab_layout), Gestion.c.getExtra(), list);
        // When the client has no stored tables (null or empty) and reporteExtend is exactly 1, a
        // report is fetched at once; with other positive values it only comes from the home
        // button.
        if ((list == null || list.size() == 0) && new ConfApp().getConf().reporteExtend == 1) {
            Home.getInstance.getReporte(new Home.ListenerReporte() {
                @Override
                public void onAction(Integer idCredito, List<Table> tableList) {
                    newTable(idCredito, tableList);
                }
            });
        }
    }


    /**
     * Parses table_ext as a JSON array of Table; Gson returns null for null input, which the
     * caller checks.
     */
    private List<Table> getTablas(){
        Type listType = new TypeToken<ArrayList<Table>>(){}.getType();
        return new Gson().fromJson(Gestion.c.table_ext, (listType));
    }


    /**
     * Results for another credit are dropped, so a report that arrives after the current client
     * changed does not overwrite its tables.
     */
    private void newTable(Integer idCredito, List<Table> tableList) {
        if (idCredito.equals(Gestion.c.idCredito)) {
            // Writing the list back as JSON keeps it for the next getTablas call on this client.
            Gestion.c.table_ext = new Gson().toJson(tableList);
            refreshTable(tableList);
        }
    }


    /**
     * Skips rebuilding once onDetach has cleared rootView.
     */
    private void refreshTable(List<Table> tableList) {
        if(rootView != null) {
            new VerInfoExtend(getContext(), "INFORMACIÓN CLIENTE", rootView.findViewById(R.id.view_pager), rootView.findViewById(R.id.recycler_tab_layout), Gestion.c.getExtra(), tableList);
            Home.getInstance.showMessege("Actualizado");
        }
    }

    @Override
    public void onAttach(Context context) {
        // Title and screen name are set only when Home is available; isValid carries that result
        // to onViewCreated.
        isValid = Home.getInstance != null;
        if (isValid) {
            Home.getInstance.setTittle(R.layout.title_info_clientes);
            Home.getInstance.setScreenName("InfoCliente");
        }

        super.onAttach(context);
    }

    @Override
    public void onDetach() {
        // Each detach adds a fresh VerInfoCliente to Home.fragmentList and clears rootView before
        // the superclass call.
        Home.fragmentList.add(new VerInfoCliente());
        rootView = null;
        super.onDetach();
    }
}

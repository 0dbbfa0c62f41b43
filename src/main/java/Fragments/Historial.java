/*
 * Fragment that lists the recorded field activities and lets the user delete ones not yet sent.
 * onAttach checks that the Home singleton exists and configures its toolbar. Only when that check
 * passed does onViewCreated build the row adapter and start updateList, which fills it through a
 * DB.AT listener. Deleting a row asks for confirmation, then removes the record together with its
 * surveys, payments, promises, files or participants, and lowers the managed counter of the owning
 * portfolio entry or group. The editar methods hand a record to an editing fragment through that
 * fragment's static fields before navigating to it.
 */
package Fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.belmetor.carteradigital.Home;
import com.belmetor.carteradigital.libs.DB;
import com.belmetor.carteradigital.libs.Func_Proyect;
import com.belmetor.carteradigital.libs.dataDB.model.CarteraAll;
import com.belmetor.carteradigital.libs.dataDB.model.CarteraClientes;
import com.belmetor.carteradigital.libs.dataDB.model.ClientesCampania;
import com.belmetor.carteradigital.libs.dataDB.model.GruposAdesco;
import com.belmetor.carteradigital.libs.dataDB.model.HistorialRA;
import com.belmetor.carteradigital.libs.dataDB.model.Prospecto;
import com.belmetor.carteradigital.libs.dataDB.model.Solicitudes;
import com.belmetor.carteradigital.libs.dataDB.sync.AcuerdoParticipante;
import com.belmetor.carteradigital.libs.dataDB.sync.DetallePago;
import com.belmetor.carteradigital.libs.dataDB.sync.EncuestaRespondida;
import com.belmetor.carteradigital.libs.dataDB.sync.FileActividad;
import com.belmetor.carteradigital.libs.dataDB.sync.Pago;
import com.belmetor.carteradigital.libs.dataDB.sync.PromesasPagoRegistro;
import com.belmetor.carteradigital.libs.dataDB.sync.RegistroActividades;
import com.belmetor.carteradigital.libs.tool.General;
import com.belmetor.cd_master.R;

public class Historial extends Fragment {
    /**
     * Set in onAttach; when false, onViewCreated does nothing, so dataSet and txtMessage stay
     * null.
     */
    private boolean isValid;
    private HistorialRA historial = new HistorialRA();
    /**
     * Row adapter built in onViewCreated; updateList fills it, eliminar removes rows from it, and
     * onDetach passes it to Home.ClearDataSet.
     */
    private DB.RCAdapter dataSet;
    /**
     * Text txtMessage had before loading, restored in onLoad after the searching text was shown.
     */
    private String defaultMessage;
    private TextView txtMessage;
    /**
     * Cleared at the start of eliminarActividad and set by eliminarEncuesta; it selects which
     * Func_Proyect recalculation runs afterwards.
     */
    private boolean reValue = false;

    public enum types {
        GPS, COB, DSB, CPR, CVH, CFD, RCP, LLM, ADM, EDU, PRO, SLC, SL2, FPA, SEG, PRV, PDD, CPN, GRP, AMP, CCS, CA1, CA2, CA3, CA4, NULL
    }

    /**
     * valueOf is case-sensitive and throws for unknown keys, so "COB" gives COB but "cob" or "XYZ"
     * is logged and gives NULL, which the switches send to their default branch.
     */
    public static types getType(String key) {
        try {
            return types.valueOf(key);
        } catch (Exception e) {
            Home.Log("Error:" + "types");
            return types.NULL;
        }
    }

    public enum typeMenu {
        STR, NCL, CCL, GPS, CCT, ADM, PRO, EDU, HAC, CRT, CSS, NGP, HSI, NULL
    }

    /**
     * Same lookup as getType but for menu codes; any key without an exact match returns
     * typeMenu.NULL.
     */
    public static typeMenu getTypeMenu(String key) {
        try {
            return typeMenu.valueOf(key);
        } catch (Exception e) {
            Home.Log("Error:" + "typeMenu");
            return typeMenu.NULL;
        }
    }

    public enum typeCategoria {
        PRD, COB, SLC, SL2, IMR, IDS, IVH, IST, IAD, IRV, IDE, ICP, IPM, IGD, ISN, IAMP, IVR, IVT, ITG, ING, IVO, GPRD, GGP, GMR, GDS, GVH, GRV, GPR, GVT, OPRD, OGP, OMR, ODS, OVH, ORV, RAD, RPR, RED, RSL, GNG, GC1, GC2, GC3, GC4, NULL
    }

    /**
     * Same lookup for category codes; an unmatched key returns typeCategoria.NULL.
     */
    public static typeCategoria getTypeCategoria(String key) {
        try {
            return typeCategoria.valueOf(key);
        } catch (Exception e) {
            Home.Log("Error:" + "typeCategoria");
            return typeCategoria.NULL;
        }
    }

    /**
     * Names looked up by 1-based id in getProcessType: 1 gives CHECK and 4 gives BT_PRINTER2;
     * DEFAULT has no entry here.
     */
    private String[] ProcessID = {"CHECK", "CALL", "BT_PRINTER", "BT_PRINTER2"};

    public enum ProcessType {
        CHECK, CALL, BT_PRINTER, BT_PRINTER2, DEFAULT
    }

    /**
     * The id is shifted to a 0-based index, so id 0 or 5 raises an out-of-bounds exception that is
     * caught, logged and turned into DEFAULT.
     */
    public ProcessType getProcessType(int id) {
        try {
            return ProcessType.valueOf(ProcessID[id - 1]);
        } catch (Exception e) {
            Home.Log("Error:" + "P_ID");
            return ProcessType.DEFAULT;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_historial, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        if (isValid) {
            Home.getInstance.setSubMenuHome();

            // The row binder below fills each row; the clause string, recycler id and row layout
            // are passed to createList unchanged.
            dataSet = historial.createList("limit 1", R.id.rcvHistorial, R.layout.row_historial, new DB.RCAdapter.Listener2() {
                @Override
                public void onCreate(final Object object, final View view) {
                    HistorialRA h = (HistorialRA) object;
                    // The adapter stores the row position in the view tag; it is captured here so
                    // a later delete removes the matching row.
                    final int index = (int) view.getTag();
                    // fechaGestion is split on the space between date and time; with "2020-01-05
                    // 10:30" f[0] is the date and f[1] the time.
                    String[] f = h.fechaGestion.split(" ");
                    // Shows the first non-null of reaccion, detalle and motivo, falling back to
                    // actividad.
                    String actividad = h.reaccion != null ? h.reaccion : h.detalle != null ? h.detalle : h.motivo != null ? h.motivo : h.actividad;

                    // A null client shows as empty text and the view is also hidden below.
                    String name = h.cliente == null ? "" : h.cliente;
                    ((TextView) view.findViewById(R.id.txtCliente)).setText(General.standardTextName(name));
                    ((TextView) view.findViewById(R.id.txtFechaGestion)).setText(f[0]);
                    ((TextView) view.findViewById(R.id.txtDetalle)).setText(actividad);
                    // A fechaGestion without a space gives a one-element array, so f[1] throws;
                    // the row keeps its time field as is and the case is only logged.
                    try {
                        ((TextView) view.findViewById(R.id.txtHoraGestion)).setText(f[1]);
                    } catch (Exception e) {
                        Home.Log(h.fechaGestion + "---no tiene hora");
                    }
                    ((TextView) view.findViewById(R.id.txtActividad)).setText(h.actividad);
                    view.findViewById(R.id.txtCliente).setVisibility(h.cliente == null ? View.GONE : View.VISIBLE);

                    // Sent rows get an upload icon and no listener here; unsent rows get a delete
                    // icon whose click starts eliminar with this row's record and index.
                    if (h.send) {
                        ((ImageView) view.findViewById(R.id.btnEliminar)).setImageResource(R.drawable.upload);
                    } else {
                        ((ImageView) view.findViewById(R.id.btnEliminar)).setImageResource(R.drawable.delete2);
                        view.findViewById(R.id.btnEliminar).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                eliminar(h, index);
                            }
                        });

                        Home.getInstance.vs.add(view.findViewById(R.id.btnEliminar));
                    }
                }
            });
            // Empties the adapter before updateList loads fresh rows.
            dataSet.clear();

            // txtMessage is looked up in the activity layout, not in this fragment's view; its
            // current text is saved before updateList replaces it.
            txtMessage = getActivity().findViewById(R.id.txtMessage);
            defaultMessage = txtMessage.getText().toString();

            updateList();
        }
    }

    /**
     * Collection-type codes go to editarCobro, LLM, EDU, PRO and ADM go to their own editors, CPN
     * only shows a message, and every other code, NULL included, does nothing.
     */
    private void editar(HistorialRA h) {
        switch (getType(h.codigo)) {
            case COB:
            case CPR:
            case CFD:
            case FPA:
            case SEG:
            case PRV:
            case PDD:
                editarCobro(h);
                break;
            case LLM:
                editarLlamada(h);
                break;
            case EDU:
                editarActividadEducativa(h);
                break;
            case PRO:
                editarActividadPromocional(h);
                break;
            case ADM:
                editarActividadAdministrativa(h);
                break;
            case CPN:
                Home.getInstance.showMessege("No disponible");
                break;
            default:
                break;
        }
    }

    private void editarCobro(HistorialRA h) {
        // The target fragment's static fields are filled before it is created and shown, so they
        // must be set before goToFragement.
        Gestion.regEdit = new RegistroActividades().getRegistroActividades(h.idRegistroActividad, 1);

        Gestion.c = new CarteraAll().getCarteraAll_Credito(h.idCredito);

        Gestion gestion = new Gestion();

        Home.getInstance.goToFragement(gestion);
    }

    /**
     * With a nonzero idReaccion the record goes to Gestion like a collection; otherwise it is put
     * in VerInfoCliente.r, yet Gestion is still the fragment opened.
     */
    private void editarLlamada(HistorialRA h) {
        if (h.idReaccion != 0) {
            Gestion.regEdit = new RegistroActividades().getRegistroActividades(h.idRegistroActividad, 1);

            Gestion.c = new CarteraAll().getCarteraAll_Credito(h.idCredito);
        } else {
            VerInfoCliente.r = new RegistroActividades().getRegistroActividades(h.idRegistroActividad, 1);
        }

        Gestion gestion = new Gestion();

        Home.getInstance.goToFragement(gestion);
    }

    private void editarActividadEducativa(HistorialRA h) {
        ActividadEducativa.regEdit = new RegistroActividades().getRegistroActividades(h.idRegistroActividad, 1);

        Home.getInstance.goToFragement(new ActividadEducativa());
    }

    private void editarActividadPromocional(HistorialRA h) {
        ActividadesPromocionales.regEdit = new RegistroActividades().getRegistroActividades(h.idRegistroActividad, 1);

        Home.getInstance.goToFragement(new ActividadesPromocionales());
    }

    private void editarActividadAdministrativa(HistorialRA h) {
        ActividadesAdministrativas.regEdit = new RegistroActividades().getRegistroActividades(h.idRegistroActividad, 1);
        ActividadesAdministrativas.regEdit = new RegistroActividades().getRegistroActividades(h.idRegistroActividad, 1);

        Home.getInstance.goToFragement(new ActividadesAdministrativas());
    }

    /**
     * Group variant of editar: CPN, DSB and CVH join the collection codes on the group editor,
     * while EDU and PRO use the same editors as individual records.
     */
    private void editarGG(HistorialRA h) {
        switch (getType(h.codigo)) {
            case COB:
            case CPR:
            case CFD:
            case FPA:
            case SEG:
            case PRV:
            case PDD:
            case CPN:
            case DSB:
            case CVH:
                editarCobroG(h);
                break;
            case EDU:
                editarActividadEducativa(h);
                break;
            case PRO:
                editarActividadPromocional(h);
                break;
            default:
                break;
        }
    }

    private void editarCobroG(HistorialRA h) {
        // Loads the record and its group into GestionGrupal's static fields before opening it.
        GestionGrupal.regEdit = new RegistroActividades().getRegistroActividades(h.idRegistroActividad, 1);

        GestionGrupal.g = new GruposAdesco().getGruposAdesco(h.idGrupo);

        GestionGrupal gestion = new GestionGrupal();

        Home.getInstance.goToFragement(gestion);
    }

    /**
     * On confirmation a null or zero idGrupo selects the individual deletion path and any other
     * value the group path; the row is then removed by its bound index and the empty message shown
     * if nothing is left.
     */
    private void eliminar(final HistorialRA h, final int index) {
        Home.getInstance.showDialog("Eliminar", "¿Seguro desea borrar esta actividad?", new Home.ListenerDialog() {
            @Override
            public void yes() {
                if (h.idGrupo == null || h.idGrupo == 0)
                    eliminarActividad(h);
                else
                    eliminarActividadG(h);
                dataSet.removeItem(index);

                if (dataSet.isEmpty())
                    txtMessage.setVisibility(View.VISIBLE);
            }

            @Override
            public void no() {
            }
        });
    }

    /**
     * Order matters: survey and payment rows go first, the record is loaded so its portfolio entry
     * can be found, and only then is the record deleted.
     */
    private void eliminarActividad(HistorialRA h) {
        reValue = false;
        eliminarEncuesta(h);
        eliminar_pago_Promesa_institucion(h);

        RegistroActividades registro = new RegistroActividades().getRegistroActividades(h.idRegistroActividad, 1);

        for (FileActividad file : new FileActividad().getFiles(h.idRegistroActividad)) {
            file.delete();
        }

        // getClassOrigin picks which table holds the counter: 0 credit portfolio, 1 campaign
        // client, 2 prospect, 3 request; any other value changes no counter.
        CarteraAll c2 = new CarteraAll().getCarteraAll_Registro(registro);

        switch (c2.getClassOrigin()) {
            case 0:
                CarteraClientes c = new CarteraClientes().getCC(c2.idCredito, 1);
                // The counter is decremented without a lower bound, unlike the group path, which
                // stops at zero.
                c.gestionado--;
                c.update();
                break;
            case 1:
                ClientesCampania cc = new ClientesCampania().getC(c2.idClienteCampania, 1);
                cc.gestionado--;
                cc.update();
                break;
            case 2:
                Prospecto p = new Prospecto().getP(c2.idProspecto, 1);
                p.gestionado--;
                p.update();
                break;
            case 3:
                Solicitudes s = new Solicitudes().getS(c2.idSolicitud, 1);
                s.gestionado--;
                s.update();
                break;
        }

        registro.delete();

        // reValue is cleared at the start of each deletion and set by eliminarEncuesta once a
        // survey answer has been removed.
        if(reValue)
            new Func_Proyect().reValueCateI();
        else
            new Func_Proyect().reCateGI();
    }

    /**
     * An idEncuestaR of -1 is treated as no survey for this record, so only an existing one is
     * deleted and flagged.
     */
    private void eliminarEncuesta(HistorialRA h) {
        EncuestaRespondida er = new EncuestaRespondida().getEncuestaR_R(h.idRegistroActividad);

        if (er.idEncuestaR != -1) {
            er.deleteAll();
            reValue = true;
        }
    }

    /**
     * Each lookup is by record id, and an id of -1 is treated as nothing found, so only the
     * promise, payment detail and payment that exist are deleted.
     */
    private void eliminar_pago_Promesa_institucion(HistorialRA h) {
        PromesasPagoRegistro promesasPago = new PromesasPagoRegistro().getPromesasPagoR(h.idRegistroActividad);
        DetallePago detalle = new DetallePago().getDetallePago_Registro(h.idRegistroActividad);
        Pago pago = new Pago().getPago_Registro(h.idRegistroActividad);

        if (promesasPago.idPromesa != -1)
            promesasPago.delete();
        if (detalle.idDetallePago != -1)
            detalle.delete();
        if (pago.idPago != -1)
            pago.delete();
    }

    /**
     * The group path also removes every survey answer when the code is PRV, then the payments,
     * agreement participants and files of the record.
     */
    private void eliminarActividadG(HistorialRA h) {
        if (getType(h.codigo) == types.PRV)
            eliminarRenovacionesG(h);

        eliminar_pago_Promesa_institucion(h);

        RegistroActividades registro = new RegistroActividades().getRegistroActividades(h.idRegistroActividad);

        for (AcuerdoParticipante participante : new AcuerdoParticipante().getAcuerdosP_R(h.idRegistroActividad)) {
            participante.delete();
        }

        for (FileActividad file : new FileActividad().getFiles(h.idRegistroActividad)) {
            file.delete();
        }

        GruposAdesco g = new GruposAdesco().getGruposAdesco(registro.idGrupo);
        // The group counter is decremented only while positive, so it never drops below zero; with
        // gestionado 0 it stays 0.
        if (g.gestionado > 0) {
            g.gestionado--;
            g.update();
        }

        registro.delete();

    }

    private void eliminarRenovacionesG(HistorialRA h) {
        // Unlike eliminarEncuesta, which handles a single answer, this loop deletes every answer
        // linked to the record.
        for (EncuestaRespondida er : new EncuestaRespondida().getEncuestasR_R(h.idRegistroActividad)) {
            er.deleteAll();
        }
    }

    /**
     * The three callbacks of the DB.AT listener split the load: onStart fetches the history into
     * the adapter, onProgress shows the searching text, and onLoad refreshes the rows and restores
     * the saved message.
     */
    private void updateList() {
        new RegistroActividades().async(new DB.AT.Listener() {
            @Override
            public void onStart() {
                dataSet.setList(new HistorialRA().getHistorial());
            }

            @Override
            public void onProgress() {
                txtMessage.setText(R.string.buscando);
                txtMessage.setVisibility(View.VISIBLE);
            }

            @Override
            public void onLoad() {
                dataSet.update();

                txtMessage.setText(defaultMessage);
                // The message stays visible when the list is empty, now showing the default text
                // instead of the searching text.
                if (!dataSet.isEmpty()) {
                    txtMessage.setVisibility(View.GONE);
                }
            }
        });
    }

    @Override
    public void onAttach(Context context) {
        // isValid is computed before the Home toolbar is touched, so a missing Home skips both
        // this setup and onViewCreated's work.
        isValid = Home.getInstance != null;

        if (isValid) {
            Home.getInstance.setSubMenu(0);
            Home.getInstance.setIcoMenu(R.drawable.home2, "Home");
            Home.getInstance.setTittle(R.layout.title_historial);
            Home.getInstance.setScreenName("Historial");
        }

        super.onAttach(context);
    }

    @Override
    public void onDetach() {
        // Each detach adds a new Historial instance to Home.fragmentList; dataSet may still be
        // null here when isValid was false.
        Home.fragmentList.add(new Historial());
        if (Home.getInstance != null)
            Home.getInstance.ClearDataSet(dataSet);
        super.onDetach();
    }
}

package com.belmetor.carteradigital;

import Fragments.Cartera;
import Fragments.CarteraGrupo;
import Fragments.Categorias;
import Fragments.Gestion;
import Fragments.VerInfoCliente;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.appcompat.app.AppCompatActivity;
import com.belmetor.carteradigital.libs.AddFiles;
import com.belmetor.carteradigital.libs.DB;
import com.belmetor.carteradigital.libs.Func_Proyect;
import com.belmetor.carteradigital.libs.InteractiveZone;
import com.belmetor.carteradigital.libs.ViewManager;
import com.belmetor.carteradigital.libs.dataDB.cast.More;
import com.belmetor.carteradigital.libs.dataDB.conf.ConfApp;
import com.belmetor.carteradigital.libs.dataDB.conf.ParamToolBar;
import com.belmetor.carteradigital.libs.dataDB.model.Campanias;
import com.belmetor.carteradigital.libs.dataDB.model.CarteraAll;
import com.belmetor.carteradigital.libs.dataDB.model.CarteraClientes;
import com.belmetor.carteradigital.libs.dataDB.model.Fiador;
import com.belmetor.carteradigital.libs.dataDB.model.GEO_Pic;
import com.belmetor.carteradigital.libs.dataDB.model.GruposAdesco;
import com.belmetor.carteradigital.libs.dataDB.model.OrganizacionesLocales;
import com.belmetor.carteradigital.libs.dataDB.model.Prospecto;
import com.belmetor.carteradigital.libs.dataDB.sync.ClienteDireccion;
import com.belmetor.carteradigital.libs.dataDB.sync.FileActividad;
import com.belmetor.carteradigital.libs.dataDB.sync.GrupoFinalizar;
import com.belmetor.carteradigital.libs.dataDB.sync.GrupoProspecto;
import com.belmetor.carteradigital.libs.file.InfoFile;
import com.belmetor.carteradigital.libs.tool.General;
import com.google.android.material.navigation.NavigationView;
import java.util.ArrayList;
import java.util.List;

/**
 * Activity that runs the row actions. actionMore reads the current row from the fields ca, g, caF,
 * pro and cc, so callers must set the right one before they dispatch a code that uses it.
 */
public class Home
        extends AppCompatActivity
        implements NavigationView.OnNavigationItemSelectedListener {

    public Context context;
    private Fiador caF;
    private GruposAdesco g;
    private CarteraAll ca;
    private Prospecto pro;
    private CarteraClientes cc;
    /**
     * Filled by getListMore, which only appends. Entries from earlier calls stay in the list.
     */
    private List<More> lm = new ArrayList<>();
    private boolean gpsCasa;
    private Integer idCredito;
    /**
     * A value of -1 means there is no scroll position to save. Cartera and CarteraGrupo then keep
     * their previous scrollPos.
     */
    public int pos;

    private Listener2 onActionExtra;
    private Listener2 onFinishGPS;

    private ViewManager vm;

    public interface ListenerDialog {
        void yes();

        void no();
    }

    public interface Listener2 {
        void onAction();
    }

    private List<InfoFile> filesGPSTemp;

    public interface Listener {
        void onAction(int req, int res, Intent data);
    }

    public void createMore(OrganizacionesLocales organizacionesLocales, View root) {
        root.setVisibility(View.VISIBLE);
        // An empty listener still makes the view clickable, so taps on it are consumed and never
        // reach the views behind it.
        root.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

            }
        });
    }

    private List<GEO_Pic> geoPic;
    private List<FileActividad> imgG;

    private InfoFile interior, exterior;
    private DB.RCAdapter dataSet;

    /**
     * The add, remove and finish options are offered only while idEstado is 1. After "endG" sets
     * it to 2, a rebuilt list offers only "Ver miembros".
     */
    private void getListMore(GruposAdesco grupoAdesco) {
        lm.add(new More("G", "Ver miembros"));
        if (grupoAdesco.idEstado == 1) {
            lm.add(new More("addG", "Agregar Prospecto"));
            lm.add(new More("removeG", "Remover Prospecto"));
            lm.add(new More("endG", "Finalizar Grupo"));
        }
    }


    /**
     * 0 and 8 are View.VISIBLE and View.GONE. For example, docCliente == 1 shows markCliente and
     * any other value hides it.
     */
    public void confIcoGEO(CarteraAll cartera, View root) {
        confIcoGEO(root, cartera.docCliente == 1 ? 0 : 8, cartera.isCasa() ? 0 : 8, cartera.isOficina() ? 0 : 8, cartera.isGEOFiador() ? 0 : 8);
    }

    public void confIcoGEO(GruposAdesco grupoAdesco, View root) {
        // && binds tighter than ||, so the icon shows when gpsGG exists and has GEO, or else when
        // latitud is non-empty. When the first test fails, a null latitud throws here.
        confIcoGEO(root, 8, 8, grupoAdesco.gpsGG != null && grupoAdesco.gpsGG.existGEO() || !grupoAdesco.latitud.equals("") ? 0 : 8, 8);
    }

    public void confIcoGEO(OrganizacionesLocales organizacionesLocales, View root) {
        confIcoGEO(root, 8, 8, 8, 8);
    }

    public void confIcoGEO(Campanias campanias, View root) {
        confIcoGEO(root, 8, 8, 8, 8);
    }

    /**
     * The argument order (cliente, casa, empresa, fiador) differs from the order of the
     * setVisibility calls. The group overload passes its flag in the empresa slot, so it drives
     * GEmpresa.
     */
    private void confIcoGEO(View root, int cliente, int casa, int empresa, int fiador) {
        root.findViewById(R.id.markCliente).setVisibility(cliente);//Indica si tiene cliente asociado
        root.findViewById(R.id.GFiador).setVisibility(fiador);
        root.findViewById(R.id.GCasa).setVisibility(casa);
        root.findViewById(R.id.GEmpresa).setVisibility(empresa);
    }

    /**
     * Dispatches on more.cod. A code with no matching case is ignored.
     */
    public void actionMore(More more) {
        switch (more.cod) {
            case "tel":
                telToCall(more.tels, R.id.spnReporte).spinner.performClick();
                break;
            case "toolbar":
                cc = new CarteraClientes().getCC(Gestion.c.idCredito, 1);
                new ParamToolBar().complete(more.toolbar);
                switch (more.toolbar.type) {
                    case "UDT":
                        getUDT(more.toolbar);
                        break;
                    // An empty toolbar type does nothing. Any type other than "UDT" shows a
                    // message.
                    case "":
                        break;
                    default:
                        showMessege("Comportamiento no disponible en esta version");
                        break;
                }
                break;


            case "View_I":
                if (pos != -1) Cartera.scrollPos = pos;
                goToFragement(new VerInfoCliente());
                break;
            case "Add_dir_I":
                ViewManager vm = setPopup(R.layout.popup_add_text);
                vm.findTextView(R.id.tittle).setText(R.string.frase47);
                final EditText text = vm.findEditText(R.id.addText);
                text.setHint("Dirección");
                // In this popup a tap on the background closes it. setPopup(0) is the call used
                // here and below to close a popup.
                vm.getView().setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        setPopup(0);
                    }
                });
                vm.find(R.id.aceptar).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The text is inserted exactly as entered, and an empty string is inserted
                        // too.
                        new ClienteDireccion(Gestion.c.idCliente, text.getText().toString()).insert();
                        setPopup(0);
                    }
                });
                break;
            case "G":

                // The group list's scroll position is saved first. Then the Cartera search and
                // scroll are reset so the member list opens unfiltered at the top. idGru must be
                // set before the fragment is created so that Cartera sees the new group.
                if (pos != -1)
                    CarteraGrupo.scrollPos = pos;
                Categorias.setCategoria(1, 0);
                Cartera.lastSearch = "";
                Cartera.scrollPos = 0;
                CarteraGrupo.idGru = g.idGrupoAdesco;
                goToFragement(new Cartera());
                break;
            case "addG":
                List<Prospecto> prospectos = new Prospecto().getProspectosG(null);
                List<GrupoProspecto> rem = new GrupoProspecto().getAll();
                // This drops every prospect that already has a GrupoProspecto row. i-- re-checks
                // the index that the next prospect just moved into. Removing the matched row from
                // rem shortens later inner scans. For example, prospects [5,7,9] with rows [7]
                // leave [5,9].
                for (int i = 0; i < prospectos.size(); i++) {
                    for (int j = 0; j < rem.size(); j++) {
                        // intValue() unboxes the row's idProspecto, so a row with a null
                        // idProspecto throws NullPointerException here.
                        if (prospectos.get(i).idProspecto == rem.get(j).idProspecto.intValue()) {
                            prospectos.remove(i);
                            rem.remove(j);
                            i--;
                            break;
                        }
                    }
                }
                new Prospecto().createSpinnerM(prospectos, findViewById(R.id.spnM), R.id.spnM, R.layout.default_drop_down_m, "Agregar Prospectos", "encabezado", new DB.SpinM.ListenerSelected() {
                    @Override
                    public void onSelected(List<Object> listSelect) {
                        GrupoProspecto gp = new GrupoProspecto();
                        gp.idGrupoAdesco = g.idGrupoAdesco;
                        // The cast goes through Object because List<Object> cannot be cast
                        // straight to List<Prospecto>. It is unchecked, so every selected item
                        // must be a Prospecto.
                        for (Prospecto p : (List<Prospecto>) (Object) listSelect) {
                            p.idGrupoAdesco = g.idGrupoAdesco;
                            p.update();
                            // One GrupoProspecto object is reused for every selected prospect.
                            // idPG and idProspecto are overwritten before each insert, so getMax
                            // is read again on every pass instead of once.
                            gp.idPG = gp.getMax();
                            gp.idProspecto = p.idProspecto;
                            gp.insert();
                        }
                    }
                }).spinner.performClick();
                break;
            case "removeG":
                List prospectosRemove = new ArrayList<>();
                List<GrupoProspecto> gps = new GrupoProspecto().getGrupoProspecto(g.idGrupoAdesco);
                // This does one Prospecto lookup per member row of the group.
                for (GrupoProspecto gpx : gps)
                    prospectosRemove.add(new Prospecto().getP(gpx.idProspecto, 1));
                new Prospecto().createSpinnerM(prospectosRemove, findViewById(R.id.spnM), R.id.spnM, R.layout.default_drop_down_m, "Eliminar Prospectos", "encabezado", new DB.SpinM.ListenerSelected() {
                    @Override
                    public void onSelected(List<Object> listSelect) {
                        // The prospect is unlinked in two places: its idGrupoAdesco is cleared and
                        // saved, then its GrupoProspecto row is deleted.
                        for (Prospecto p : (List<Prospecto>) (Object) listSelect) {
                            p.idGrupoAdesco = null;
                            p.update(1);
                            new GrupoProspecto().getGrupoProspectoP(p.idProspecto).delete();
                        }
                    }
                }).spinner.performClick();
                break;
            case "endG":
                String msg = "Esta finalizando el grupo (\"" + g.nombre + "\") con los miembros:\n";
                List<Prospecto> prospectosG = new Prospecto().getProspectosG(g.idGrupoAdesco);
                for (Prospecto p : prospectosG) {
                    msg = msg + "-" + p.getNombre() + "\n";
                }
                showDialog(msg + "\nDesea continuar?", new ListenerDialog() {
                    @Override
                    public void yes() {
                        GrupoFinalizar gf = new GrupoFinalizar();
                        gf.idGrupoAdesco = g.idGrupoAdesco;
                        gf.insert();
                        // From here on, getListMore no longer offers add, remove or finish for
                        // this group.
                        g.idEstado = 2;//Estado finalizar
                        g.update();
                        //Sustraer categoria de grupo:
                        new Func_Proyect().reValueCateG(36);
                        dataSet.update();//Actualizar recycler view
                    }

                    @Override
                    public void no() {

                    }
                });
                break;
            case "ca_add_GPS":
                gpsCarteraAll(new Listener2() {
                    @Override
                    public void onAction() {
                        dataSet.update();//Actualizar recycler view
                    }
                });
                break;
            case "ca_add_GPS_img":
                // Photo geo-reference needs an associated client. The replace case below checks
                // the same thing but shows no message when it fails.
                if (ca.idCliente > 0) {
                    // geoPic == 1 selects the one-photo flow (takeGEOPic_ca1). Any other value
                    // selects the two-photo interior/exterior popup. The same rule applies to the
                    // group and fiador cases.
                    if (new ConfApp().getConf().geoPic == 1) takeGEOPic_ca1();
                    else takeGEOPic_ca2();
                } else showMessege("Crédito no tiene cliente asociado");
                break;
            case "ca_sustituir_GPS":
                showDialog("Sustituir", "Seguro desea sustituir esta ubicación?", new ListenerDialog() {
                    @Override
                    public void yes() {
                        gpsCarteraAll(new Listener2() {
                            @Override
                            public void onAction() {
                                dataSet.update();
                            }
                        });
                    }

                    @Override
                    public void no() {

                    }
                });
                break;
            case "ca_sustituir_GPS_img":
                if (ca.idCliente > 0) {
                    showDialog("Sustituir", "Seguro desea sustituir esta ubicación?", new ListenerDialog() {
                        @Override
                        public void yes() {
                            if (new ConfApp().getConf().geoPic == 1) takeGEOPic_ca1();
                            else takeGEOPic_ca2();
                        }

                        @Override
                        public void no() {

                        }
                    });
                }
                break;
            case "ca_view_img":
                // Local images take priority over URL images. When both lists are empty, nothing
                // happens.
                if (imgG.size() > 0) imagePreview();//Preview img local
                else if (geoPic.size() > 0) imagePreview_Url();//Preview img url
                break;
            case "ca_view":
                showMap(ca, gpsCasa);
                break;
            case "ca_dir":
                showMapDirCurrent(ca, gpsCasa);
                break;
            case "g_add_GPS":
                // gpsGG must not be null here. Unlike "ca_add_GPS", the list refreshes right after
                // gpsGru returns rather than from a callback.
                gpsGru(g, g.gpsGG.idGrupoAdesco > 0 ? true : false);
                dataSet.update();//Actualizar recycler view
                break;
            case "g_add_GPS_img":
                if (new ConfApp().getConf().geoPic == 1) takeGEOPic_g1();
                else takeGEOPic_g2();
                break;
            case "g_sustituir_GPS":
                showDialog("Sustituir", "Seguro desea sustituir esta ubicación?", new ListenerDialog() {
                    @Override
                    public void yes() {
                        gpsGru(g, g.gpsGG.idGrupoAdesco > 0 ? true : false);
                        dataSet.update();//Actualizar recycler view
                    }

                    @Override
                    public void no() {

                    }
                });
                break;
            case "g_sustituir_GPS_img":
                showDialog("Sustituir", "Seguro desea sustituir esta ubicación?", new ListenerDialog() {
                    @Override
                    public void yes() {
                        if (new ConfApp().getConf().geoPic == 1) takeGEOPic_g1();
                        else takeGEOPic_g2();
                    }

                    @Override
                    public void no() {

                    }
                });
                break;
            case "g_view_img":
                if (imgG.size() > 0) imagePreview();//Preview img local
                else if (geoPic.size() > 0) imagePreview_Url();//Preview img url
                break;
            case "g_view":
                showMap(g.latitud, g.longitud, g.nombre + "(Sede)");
                break;
            case "g_dir":
                showMapDirCurrent(g);
                break;
            case "ca_add_GPS_f":
                gpsFiador(caF);
                // The fiador list is reloaded from the database after gpsFiador, so the row
                // reflects the new location.
                ca.fiadores = new Fiador().getFiadores(ca.idCredito);
                dataSet.update();
                break;
            case "ca_add_GPS_img_f":
                if (new ConfApp().getConf().geoPic == 1) takeGEOPic_f1();
                else takeGEOPic_f2();
                break;
            case "ca_sustituir_GPS_f":
                showDialog("Sustituir", "Seguro desea sustituir esta ubicación?", new ListenerDialog() {
                    @Override
                    public void yes() {
                        gpsFiador(caF);
                        ca.fiadores = new Fiador().getFiadores(ca.idCredito);
                        dataSet.update();
                    }

                    @Override
                    public void no() {

                    }
                });
                break;
            case "ca_sustituir_GPS_img_f":
                showDialog("Sustituir", "Seguro desea sustituir esta ubicación?", new ListenerDialog() {
                    @Override
                    public void yes() {
                        if (new ConfApp().getConf().geoPic == 1) takeGEOPic_f1();
                        else takeGEOPic_f2();
                    }

                    @Override
                    public void no() {

                    }
                });
                break;
            case "ca_view_img_f":
                if (imgG.size() > 0) imagePreview();//Preview img local
                else if (geoPic.size() > 0) imagePreview_Url();//Preview img url
                break;
            case "ca_view_f":
                showMap(caF.latitud, caF.longitud, caF.nombre);
                break;
            case "ca_dir_f":
                showMapDirCurrent(caF);
                break;
            //Prospectos
            case "pro_add_GPS":
                // onActionExtra is single-use: it is run once and then cleared. It must be set
                // before this code is dispatched, or this line throws. The replace case only
                // clears it and never runs it.
                gpsPro();
                onActionExtra.onAction();
                onActionExtra = null;
                break;
            case "pro_sustituir_GPS":
                gpsPro();
                onActionExtra = null;
                break;
            case "pro_view":
                showMap(pro, gpsCasa);
                break;
            case "pro_dir":
                showMapDirCurrent(pro, gpsCasa);
                break;
        }
    }


    public void VisitaReprogramada(CarteraAll cartera, View root) {
        ViewManager vm = new ViewManager(context, root.findViewById(R.id.ContVisitaRep));
        vm.removeAllViews();
        // The container is emptied first, so a reused row keeps no card from the previous item. A
        // null cartera, or visita other than 1, leaves it empty.
        if (cartera != null && cartera.visita == 1) {
            View v = vm.addView(R.layout.visita_reprogramada);
            ((TextView) v.findViewById(R.id.actVisita)).setText(cartera.actividadVisita);
            ((TextView) v.findViewById(R.id.fechaVisita)).setText(cartera.fechaVisita);
        }
    }

    public void agendado(int agendado, int cantG, View root) {
        // The icon shows only for an appointment that has no gestiones yet (cantG == 0).
        root.findViewById(R.id.imgAgendado).setVisibility(agendado == 1 && cantG == 0 ? View.VISIBLE : View.GONE);
    }

    public void lastG(CarteraAll cartera, View root) {//Ultima gestion
        ViewManager vm = new ViewManager(context, root.findViewById(R.id.ContDUG));
        vm.removeAllViews();
        // A null or non-positive DUG leaves the container empty. When gestionado > 0, CGH is shown
        // in place of the days and last-gestion text.
        if (cartera != null && cartera.DUG != null && cartera.DUG > 0) {
            View v = vm.addView(R.layout.ultima_gestion);
            if (cartera.gestionado > 0) {
                v.findViewById(R.id.CGH).setVisibility(View.VISIBLE);
                v.findViewById(R.id.CUG).setVisibility(View.GONE);
            } else {
                v.findViewById(R.id.CGH).setVisibility(View.GONE);
                v.findViewById(R.id.CUG).setVisibility(View.VISIBLE);
                ((TextView) v.findViewById(R.id.DUG)).setText(getString(R.string.concat8, cartera.DUG));
                ((TextView) v.findViewById(R.id.UG)).setText(cartera.UG);
            }
        }
    }


    /**
     * The public overloads store the target in fields and then run the private flow, which reads
     * those fields. onFinishGPS is cleared after its single use. When it is null, the flow
     * refreshes dataSet instead.
     */
    public void takeGEOPic_ca1(CarteraAll c, boolean isCasa, Listener2 onFinishGPS) {
        ca = c;
        gpsCasa = isCasa;
        this.onFinishGPS = onFinishGPS;
        takeGEOPic_ca1();
    }

    private void takeGEOPic_ca1() {
        new AddFiles(context, new AddFiles.Listener() {
            @Override
            public void onFinish(List<InfoFile> files) {
                filesGPSTemp = files;
                InteractiveZone.setTimeout(300, new InteractiveZone.OnCustomEventListener() {
                    @Override
                    public void onEvent(LinearLayout contFile) {
                        gpsCarteraAll(new Listener2() {
                            @Override
                            public void onAction() {
                                // Only the first file is used. An empty file list makes get(0)
                                // throw IndexOutOfBoundsException. The photo is saved with flag 0,
                                // the same flag the two-photo flow gives the exterior photo.
                                saveGeoPicCli(filesGPSTemp.get(0), 0);
                                if (onFinishGPS == null) dataSet.update();
                                else {
                                    onFinishGPS.onAction();
                                    onFinishGPS = null;
                                }
                                filesGPSTemp = null;
                            }
                        });
                    }
                });
            }
        });
    }


    public void takeGEOPic_ca2(CarteraAll c, boolean isCasa, Listener2 onFinishGPS) {
        ca = c;
        gpsCasa = isCasa;
        this.onFinishGPS = onFinishGPS;
        takeGEOPic_ca2();
    }

    private void takeGEOPic_ca2() {
        vm = setPopup(R.layout.popup_geo_pic_ca);
        // The empty listener keeps taps on the popup background from closing it or reaching the
        // views behind it. Only aceptar and cancelar close it.
        vm.getView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

            }
        });
        ((TextView) vm.find(R.id.cliente)).setText(General.standardTextName(ca.getNombre()));
        vm.find(R.id.btnExt).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new AddFiles(context, new AddFiles.Listener() {
                    @Override
                    public void onFinish(List<InfoFile> files) {
                        filesGPSTemp = files;
                        InteractiveZone.setTimeout(300, new InteractiveZone.OnCustomEventListener() {
                            @Override
                            public void onEvent(LinearLayout contFile) {
                                exterior = filesGPSTemp.get(0);
                                ((ImageView) vm.find(R.id.btnExt)).setColorFilter(getResources().getColor(R.color.prioridad));
                                filesGPSTemp = null;
                            }
                        });
                    }
                });
            }
        });
        vm.find(R.id.btnInt).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new AddFiles(context, new AddFiles.Listener() {
                    @Override
                    public void onFinish(List<InfoFile> files) {
                        filesGPSTemp = files;
                        InteractiveZone.setTimeout(300, new InteractiveZone.OnCustomEventListener() {
                            @Override
                            public void onEvent(LinearLayout contFile) {
                                interior = filesGPSTemp.get(0);
                                ((ImageView) vm.find(R.id.btnInt)).setColorFilter(getResources().getColor(R.color.prioridad));
                                filesGPSTemp = null;
                            }
                        });
                    }
                });
            }
        });
        vm.find(R.id.aceptar).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both photos are required before the location is captured.
                if (exterior == null || interior == null)
                    showMessege("Es necesario las dos fotos para guardar GEO-referencia");
                else
                    gpsCarteraAll(new Listener2() {
                        @Override
                        public void onAction() {
                            // The second argument tells the photos apart: 1 for interior, 0 for
                            // exterior.
                            saveGeoPicCli(interior, 1);
                            saveGeoPicCli(exterior, 0);
                            if (onFinishGPS == null) dataSet.update();
                            else {
                                onFinishGPS.onAction();
                                onFinishGPS = null;
                            }
                            setPopup(0);
                            // The photos are cleared only after a save. Cancelling leaves them
                            // set, so a later popup's aceptar can use them without taking them
                            // again.
                            interior = exterior = null;
                        }
                    });
            }
        });
        vm.find(R.id.cancelar).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setPopup(0);
            }
        });
    }


    public void takeGEOPic_g1(GruposAdesco g, Listener2 onFinishGPS) {
        this.g = g;
        this.onFinishGPS = onFinishGPS;
        takeGEOPic_g1();
    }

}

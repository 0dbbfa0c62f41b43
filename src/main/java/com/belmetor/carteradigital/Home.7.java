package com.belmetor.carteradigital;
import Fragments.Gestion;
import Fragments.Prospecto2;
import Fragments.Prospectos;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Build;
import android.util.Base64;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.appcompat.app.AppCompatActivity;
import com.belmetor.carteradigital.libs.AddFiles;
import com.belmetor.carteradigital.libs.DB;
import com.belmetor.carteradigital.libs.Data;
import com.belmetor.carteradigital.libs.InteractiveZone;
import com.belmetor.carteradigital.libs.Pref;
import com.belmetor.carteradigital.libs.ViewManager;
import com.belmetor.carteradigital.libs.dataDB.model.CarteraAll;
import com.belmetor.carteradigital.libs.dataDB.model.Fiador;
import com.belmetor.carteradigital.libs.dataDB.model.GruposAdesco;
import com.belmetor.carteradigital.libs.dataDB.model.Prospecto;
import com.belmetor.carteradigital.libs.dataDB.sync.TelefonosCliente;
import com.belmetor.carteradigital.libs.file.InfoFile;
import com.belmetor.carteradigital.libs.tool.General;
import com.google.android.material.navigation.NavigationView;
import java.util.ArrayList;
import java.util.List;

public class Home extends AppCompatActivity  implements NavigationView.OnNavigationItemSelectedListener {

    public Context context;
    private ViewManager vm;
    public boolean inSync=false;
    public List<View> vs=new ArrayList<>();
    public Data data;
    private DB.RCAdapter dataSet;

    private List<InfoFile> filesGPSTemp;
    private Listener2 onFinishGPS;


    public interface ListenerDialog{
        void no();
        void yes();
    }

    public interface Listener2{
        void onAction();
    }

    private GruposAdesco g;
    private Fiador caF;

    private InfoFile interior;
    private InfoFile exterior;

    public interface Listener{
        void onAction(int tipo,int id,Intent intent);
    }

    private Integer idCredito;

    private CarteraAll ca;


    /**
     * Takes a single photo for group g and saves it as picture type 0. The picker must return at
     * least one file, because only the first is read and get(0) on an empty list throws.
     */
    private void takeGEOPic_g1(){
        new AddFiles(context,new AddFiles.Listener(){
            @Override
            public void onFinish(List<InfoFile> list) {
                filesGPSTemp=list;
                // The 300 ms delay lets the picker finish before the shared filesGPSTemp is read
                // and saved.
                InteractiveZone.setTimeout(300, new InteractiveZone.OnCustomEventListener() {
                    @Override
                    public void onEvent(LinearLayout layout) {
                        gpsGru(g,g.gpsGG.idGrupoAdesco>0);
                        saveGeoPicG(filesGPSTemp.get(0),0);
                        // onFinishGPS is one-shot. When no caller listener is set, the swiped list
                        // is refreshed instead, so dataSet must already have been set by onSwipe_I
                        // or onSwipe_G.
                        if(onFinishGPS==null) {
                            dataSet.update();
                        }else {
                            onFinishGPS.onAction();
                            // Cleared so a later capture without a listener falls back to
                            // refreshing the list.
                            onFinishGPS=null;
                        }
                        filesGPSTemp=null;
                    }
                });
            }
        });
    }


    /**
     * Stores the group and an optional callback, then opens the two-photo popup. Pass null to have
     * the list refreshed on accept.
     */
    public void takeGEOPic_g2(GruposAdesco grupo,Listener2 listener2){
        g=grupo;
        onFinishGPS=listener2;
        takeGEOPic_g2();
    }


    private void takeGEOPic_g2(){
        vm= setPopup(R.layout.popup_geo_pic_ca);
        // An empty click listener on the popup root absorbs taps so they never reach the views
        // underneath.
        vm.getView().setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {

            }
        });
        ((TextView)vm.find(R.id.cliente)).setText(General.standardTextName(g.nombre));
        vm.find(R.id.btnExt).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                new AddFiles(context,new AddFiles.Listener(){
                    @Override
                    public void onFinish(List<InfoFile> list) {
                        filesGPSTemp=list;
                        InteractiveZone.setTimeout(300, new InteractiveZone.OnCustomEventListener() {
                            @Override
                            public void onEvent(LinearLayout layout) {
                                // Only the first picked file counts as the exterior photo. A
                                // button tint marks that it was taken.
                                exterior=filesGPSTemp.get(0);
                                ((ImageView)vm.find(R.id.btnExt)).setColorFilter(getResources().getColor(R.color.prioridad));
                                filesGPSTemp=null;
                            }
                        });
                    }
                });
            }
        });

        vm.find(R.id.btnInt).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                new AddFiles(context,new AddFiles.Listener(){
                    @Override
                    public void onFinish(List<InfoFile> list) {
                        filesGPSTemp=list;
                        InteractiveZone.setTimeout(300, new InteractiveZone.OnCustomEventListener() {
                            @Override
                            public void onEvent(LinearLayout layout) {
                               interior=filesGPSTemp.get(0);
                                ((ImageView)vm.find(R.id.btnInt)).setColorFilter(getResources().getColor(R.color.prioridad));
                                filesGPSTemp=null;
                            }
                        });
                    }
                });
            }
        });

        vm.find(R.id.aceptar).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Accept does nothing until both photos are taken. Interior is saved as type 1 and
                // exterior as type 0.
                if(exterior!=null && interior!=null) {
                    gpsGru(g, g.gpsGG.idGrupoAdesco > 0);
                    saveGeoPicG(interior,1);
                    saveGeoPicG(exterior,0);

                    if (onFinishGPS == null) {
                        dataSet.update();
                    } else {
                        onFinishGPS.onAction();
                        onFinishGPS = null;
                    }

                    // Closes the popup, then clears both photos so the next popup starts empty.
                    setPopup(0);
                    interior=null;
                    exterior=null;
                }
            }
        });

        vm.find(R.id.cancelar).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setPopup(0);
            }
        });
    }

    /**
     * Guarantor variant of the single-photo capture. It uses caF and ca, which must be set
     * beforehand.
     */
    private void takeGEOPic_f1(){
        new AddFiles(context,new AddFiles.Listener(){
            @Override
            public void onFinish(List<InfoFile> list) {
                filesGPSTemp=list;
                InteractiveZone.setTimeout(300, new InteractiveZone.OnCustomEventListener() {
                    @Override
                    public void onEvent(LinearLayout layout) {
                        gpsFiador(caF);
                        saveGeoPicF(filesGPSTemp.get(0),0);
                        // The guarantor list is reloaded by credit id before the refresh so the
                        // row shows the new GPS state.
                        ca.fiadores=new Fiador().getFiadores(ca.idCredito);
                        dataSet.update();
                        filesGPSTemp=null;
                    }
                });


            }
        });
    }


    /**
     * Guarantor variant of the two-photo popup, sharing the interior, exterior and filesGPSTemp
     * fields with the group variant.
     */
    private void takeGEOPic_f2(){

        vm= setPopup(R.layout.popup_geo_pic_ca);
        vm.getView().setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {

            }
        });


        ((TextView)vm.find(R.id.cliente)).setText(General.standardTextName(caF.nombre));


        vm.find(R.id.btnExt).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                new AddFiles(context,new AddFiles.Listener(){
                    @Override
                    public void onFinish(List<InfoFile> list) {
                        filesGPSTemp=list;
                        InteractiveZone.setTimeout(300, new InteractiveZone.OnCustomEventListener() {
                            @Override
                            public void onEvent(LinearLayout layout) {
                                exterior=filesGPSTemp.get(0);
                                ((ImageView)vm.find(R.id.btnExt)).setColorFilter(getResources().getColor(R.color.prioridad));
                                filesGPSTemp=null;
                            }
                        });
                    }
                });
            }
        });

        vm.find(R.id.btnInt).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                new AddFiles(context,new AddFiles.Listener(){
                    @Override
                    public void onFinish(List<InfoFile> list) {
                        filesGPSTemp=list;
                        InteractiveZone.setTimeout(300, new InteractiveZone.OnCustomEventListener() {
                            @Override
                            public void onEvent(LinearLayout layout) {
                                interior=filesGPSTemp.get(0);
                                ((ImageView)vm.find(R.id.btnInt)).setColorFilter(getResources().getColor(R.color.prioridad));
                                filesGPSTemp=null;
                            }
                        });
                    }
                });
            }
        });

        vm.find(R.id.aceptar).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Both photos are required here too. Interior is type 1 and exterior is type 0.
                if(exterior!=null && interior!=null) {


                    gpsFiador(caF);
                    saveGeoPicF(interior,1);
                    saveGeoPicF(exterior,0);


                    ca.fiadores=new Fiador().getFiadores(ca.idCredito);

                    dataSet.update();
                    setPopup(0);

                    interior=null;
                    exterior=null;
                }
            }
        });

        vm.find(R.id.cancelar).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setPopup(0);
            }
        });

    }




    /**
     * Only observado == 1 shows the marker; every other value hides it.
     */
    public void prospectoObservado(View view,int observado){
        View v=view.findViewById(R.id.observada);
        v.setVisibility(observado==1?View.VISIBLE:View.GONE);
    }

    /**
     * Only toSend == -1 shows the pending marker.
     */
    public void prospectoTemp(View view,int toSend){
        View v=view.findViewById(R.id.Ptemp);
        v.setVisibility(toSend==-1?View.VISIBLE:View.GONE);
    }

    /**
     * Fills one row. estado picks the frame colour (1, 2, anything else), and direccion picks the
     * two check icons.
     */
    public void fillRow(View view,int estado, Integer tipo, int direccion, String nombre, String campo, String fecha, String hora){
        ((TextView)view.findViewById(R.id.Fname)).setText(nombre);
        ((TextView)view.findViewById(R.id.Fcampo)).setText(campo);
        ((TextView)view.findViewById(R.id.Ffecha)).setText(fecha);
        ((TextView)view.findViewById(R.id.Fhora)).setText(hora);

        // tipo is a drawable id. Null hides the whole icon container rather than leaving a blank
        // icon.
        if(tipo!=null) {
            ((ImageView) view.findViewById(R.id.Fico)).setImageResource(tipo);
        }else {
            view.findViewById(R.id.FVico).setVisibility(View.GONE);
        }

        switch (estado) {
            case 1:
                setColor(view,R.drawable.cuadro_f_v,R.drawable.cuadro_f_v_re);
                break;
            case 2:
                setColor(view,R.drawable.cuadro_f_r,R.drawable.cuadro_f_r_re);
                break;
            default:
                setColor(view,R.drawable.cuadro_f_a,R.drawable.cuadro_f_a_re);
                break;
        }

        switch (direccion) {
            case 1:
                // With direccion 1 only the first check takes check_f2. With 2 both do, and any
                // other value leaves both as check_f1.
                setColorCheck(view,R.drawable.check_f2,R.drawable.check_f1);
                break;
            case 2:
                setColorCheck(view,R.drawable.check_f2,R.drawable.check_f2);
                break;
            default:
                setColorCheck(view,R.drawable.check_f1,R.drawable.check_f1);
                break;
        }

    }


    /**
     * Both outline views get color1 and only the background gets color2.
     */
    private void setColor(View v,int color1,int color2){
        v.findViewById(R.id.idContorno).setBackgroundResource(color1);
        v.findViewById(R.id.idContorno2).setBackgroundResource(color1);
        v.findViewById(R.id.idFondo1).setBackgroundResource(color2);
    }


    private void setColorCheck(View v,int color1,int color2){
        ((ImageView) v.findViewById(R.id.check1)).setImageResource(color1);
        ((ImageView) v.findViewById(R.id.check2)).setImageResource(color2);
    }


    /**
     * The icon shows whether a location is pending (flag == 1), and the tint shows whether one is
     * already recorded.
     */
    public void confOption(CarteraAll carteraAll,View vista){//Para prospectos/clientes

        ((ImageView) vista.findViewById(R.id.btnUbicacionCasa)).setImageResource(carteraAll.pendienteCasa==1?R.drawable.pdt_casa:R.drawable.poscasa);
        ((ImageView) vista.findViewById(R.id.btnUbicacionOficina)).setImageResource(carteraAll.pendienteNegocio==1?R.drawable.pdt_negocio:R.drawable.posoficina);


        ((ImageView) vista.findViewById(R.id.btnUbicacionCasa)).setColorFilter(getResources().getColor(carteraAll.isCasa()?R.color.active:R.color.desactive));
        ((ImageView) vista.findViewById(R.id.btnUbicacionOficina)).setColorFilter(getResources().getColor(carteraAll.isOficina()?R.color.active:R.color.desactive));
        ((ImageView) vista.findViewById(R.id.btnFiador)).setColorFilter(getResources().getColor(carteraAll.isGEOFiador()?R.color.active:R.color.desactive));
    }


    /**
     * The tint is active when gpsGG exists with a GEO fix, or when latitud is non-empty. && binds
     * before ||, and latitud must not be null.
     */
    public void confOption(GruposAdesco gruposAdesco,View vista){//Options de grupos adesco
        ((ImageView) vista.findViewById(R.id.btnUbicacionOficina)).setImageResource(gruposAdesco.pendienteReferencia==1?R.drawable.pdt_negocio:R.drawable.posoficina);
        ((ImageView) vista.findViewById(R.id.btnUbicacionOficina)).setColorFilter(getResources().getColor(gruposAdesco.gpsGG!=null && gruposAdesco.gpsGG.existGEO() || !gruposAdesco.latitud.equals("")?R.color.active:R.color.desactive));
    }

    /**
     * Rejected entries never open. Each branch writes the static field the target fragment reads,
     * before the fragment is created.
     */
    public void clickCartera(CarteraAll cartera){
        if(cartera.isRechazado()){
            return;//No puede entrar a su gestion si esta rechazado
        }

        // prospecto == 1 with idProspecto == -1 goes to Prospecto2. Any other prospect is loaded
        // by id into Prospectos.
        if(cartera.prospecto==1 && cartera.idProspecto==-1){
            Prospecto2.init(cartera.idGrupoAdesco,cartera,cartera.idOrganizacion);
            goToFragement(new Prospecto2());
        }else if(cartera.prospecto==1){
            Prospectos.p=new Prospecto().getP(cartera.idProspecto,1);
            goToFragement(new Prospectos());
        }else {
            Gestion.c=cartera;
            goToFragement(new Gestion());
        }
    }


    /**
     * Wires the swipe buttons of a client row. The adapter is kept in a field so later photo
     * callbacks can refresh it.
     */
    public void onSwipe_I(ViewGroup con, final CarteraAll cartera, DB.RCAdapter dataSet_p){
        dataSet=dataSet_p;
        // The guarantor button appears only when the row has at least one guarantor.
        con.findViewById(R.id.btnFiador).setVisibility(cartera.fiadores.size()>0?View.VISIBLE:View.GONE);
        con.findViewById(R.id.btnUbicacionCasa).setVisibility(View.VISIBLE);
        con.findViewById(R.id.btnUbicacionOficina).setVisibility(View.VISIBLE);

        con.findViewById(R.id.btnCancelar).setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                dataSet.update();
            }
        });

        con.findViewById(R.id.btnUbicacionCasa).setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                menuGpsCliente(cartera,true);
            }
        });

        con.findViewById(R.id.btnUbicacionOficina).setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                menuGpsCliente(cartera,false);
            }
        });

        con.findViewById(R.id.btnFiador).setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                menuFiador(cartera);
            }
        });



        // The buttons are appended to vs on every call.
        vs.add(con.findViewById(R.id.btnCancelar));
        vs.add(con.findViewById(R.id.btnUbicacionCasa));
        vs.add(con.findViewById(R.id.btnUbicacionOficina));
        vs.add(con.findViewById(R.id.btnFiador));

    }

    /**
     * Groups expose only the office location button. The home and guarantor buttons are hidden.
     */
    public void onSwipe_G(ViewGroup con, final GruposAdesco grupo, DB.RCAdapter dataSet_p){
        dataSet=dataSet_p;
        con.findViewById(R.id.btnCancelar).setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                dataSet.update();
            }
        });

        con.findViewById(R.id.btnFiador).setVisibility(View.GONE);
        con.findViewById(R.id.btnUbicacionCasa).setVisibility(View.GONE);
        con.findViewById(R.id.btnUbicacionOficina).setVisibility(View.VISIBLE);


        con.findViewById(R.id.btnUbicacionOficina).setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                menuGpsGrupo(grupo);
            }
        });

        vs.add(con.findViewById(R.id.btnCancelar));
        vs.add(con.findViewById(R.id.btnUbicacionOficina));

    }

    public List<TelefonosCliente> getTels(CarteraAll carteraAll) {
        return  getTels(carteraAll,false);
    }



    /**
     * Returns the stored phones plus the comma-separated ones in telefono. For example,
     * "7777-1234,0,abc" adds only "77771234": "0" is not above zero, and "abc" fails to parse and
     * stays 0.
     */
    public List<TelefonosCliente> getTels(CarteraAll carteraAll,boolean addNuevoTel){
        List<TelefonosCliente> rools=new TelefonosCliente().getTelefonos(carteraAll.idCliente);
        String[] ntelefonos=carteraAll.telefono.split(",");

        for(String nt:ntelefonos){
            nt=nt.replaceAll("-","");
            double nd=0;
            // Any input that fails to parse, including an empty piece, leaves nd at 0 and is
            // skipped.
            try { nd=Double.parseDouble(nt); }catch (NumberFormatException e){}

            if(!nt.equals("") && nd>0) {
                rools.add(new TelefonosCliente(carteraAll.idCliente, carteraAll.idClienteP,nt));
            }
        }

        if(addNuevoTel){
            // The extra -2 entry is built from Gestion.c, not carteraAll, so Gestion.c must be set
            // when addNuevoTel is true.
            rools.add(new TelefonosCliente(-2, Gestion.c.idCliente, Gestion.c.idClienteP,"Agregar Telefono"));
        }

        return rools;
    }

    /**
     * Drops the last path segment of wUrl and keeps the trailing slash. For example, "a/b/c" gives
     * "a/b/".
     */
    public String getUrlAGC(){
        String u="";
        String[] p=data.getConfE().data.wUrl.split("/");
        // split drops trailing empty pieces, so "a/b/" gives "a/". A value without "/" gives "".
        for (int i=0;i<p.length-1;i++){u+=p[i]+"/";}
        return u;
    }

    /**
     * Shows a Base64 image stored in preferences under key. activity must be an Activity for the
     * cast to hold.
     */
    public static void confLogo(Context activity,int img,String key){

        byte[] thumbnail = Base64.decode(Pref.getUserPref(activity,key), Base64.DEFAULT);
        // decodeByteArray returns null for bytes it cannot decode, which leaves the ImageView
        // without a bitmap.
        Bitmap bmp = BitmapFactory.decodeByteArray(thumbnail, 0, thumbnail.length);
        ((ImageView)((Activity)activity).findViewById(img)).setImageBitmap(bmp);
    }


    /**
     * Blocks copy and paste on the field.
     */
    public static void removePortaPapel(final EditText text) {

        text.setCustomSelectionActionModeCallback(new ActionMode.Callback() {
            @Override
            public boolean onCreateActionMode(ActionMode actionMode, Menu menu) {
                // Returning false stops the selection action mode, so no copy/paste menu appears.
                return false;
            }

            @Override
            public boolean onPrepareActionMode(ActionMode actionMode, Menu menu) {
                return false;
            }

            @Override
            public boolean onActionItemClicked(ActionMode actionMode, MenuItem menuItem) {
                return false;
            }

            @Override
            public void onDestroyActionMode(ActionMode actionMode) {
            }
        });
        // Disabling long-click and selection also keeps the selection handles from appearing.
        text.setLongClickable(false);
        text.setTextIsSelectable(false);

    }

    public boolean checkVPN(Context context){
        // getAllNetworks and NetworkCapabilities need API 21, so older devices always pass.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP){
            return true;
        }


        // A VPN is required only when the config flag vpn == 1. Any network with VPN transport
        // then passes.
        if(data.getConfE().data.vpn==1){
            ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            Network[] networks = connectivityManager.getAllNetworks();
            for(Network network:networks){
                NetworkCapabilities caps = connectivityManager.getNetworkCapabilities(network);
                if(caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN)){
                    return true;
                }
            }

            showMessege("VPN no conectada");
            return false;
        }

        return true;
    }



    public void showPopup(String text,View.OnClickListener yesActiom,View.OnClickListener noAction){
        showPopup("Aviso",text,"SI","NO",yesActiom,noAction);
    }

    public void showPopup(String text,String ray,String ren,View.OnClickListener yesActiom,View.OnClickListener noAction){
        showPopup("Aviso",text,ray,ren,yesActiom,noAction);
    }


    public void showPopup(String tittle,String text,View.OnClickListener yesActiom,View.OnClickListener noAction){
        showPopup(tittle,text,"SI","NO",yesActiom,noAction);
    }


    /**
     * Shared builder for the in-layout popup. The ray text goes on the yes button and the ren text
     * on the no button.
     */
    private void showPopup(String tittle, String text,String ray,String ren, View.OnClickListener yesActiom, View.OnClickListener noAction){

        ViewManager manager=setPopup(R.layout.popup, R.color.negroTransparent,true);
        // This consumes taps on the translucent backdrop so views behind the popup stay inert.
        manager.getView().setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
            }
        });

        manager.findTextView(R.id.titlePopup).setText(tittle);
        manager.findTextView(R.id.textPopup).setText(text);

        TextView no=manager.findTextView(R.id.noPopup);
        TextView yes=manager.findTextView(R.id.yesPopup);

        no.setText(ren);
        // The caller's listeners run as given. Closing the popup is up to them.
        no.setOnClickListener(noAction);

        yes.setText(ray);
        yes.setOnClickListener(yesActiom);
    }



    public void showDialog(String text,ListenerDialog listenerDialog){
        showDialog("Aviso",text,"SI","NO",listenerDialog);
    }

    public void showDialog(String text,String ray,String ren,ListenerDialog listenerDialog){
        showDialog("Aviso",text,ray,ren,listenerDialog);
    }


    public void showDialog(String tittle,String text,ListenerDialog listenerDialog){
        showDialog(tittle,text,"SI","NO",listenerDialog);
    }

    /**
     * Native dialog variant. listenerDialog must not be null, since both buttons call it.
     */
    public void showDialog(String tittle,String text,String ray,String ren,ListenerDialog listenerDialog){
        new AlertDialog.Builder(context)
                .setIcon(R.drawable.ic_warning_24dp)
                .setTitle(tittle)
                .setMessage(text)
                .setPositiveButton(ray, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        listenerDialog.yes();
                    }
                })
                .setNegativeButton(ren, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        listenerDialog.no();
                    }
                })
                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        // inSync is reset whenever the dialog goes away, whether by yes, no or
                        // back.
                        inSync=false;
                    }
                })
                .show();
    }

    public void showDialog1(String text,String ray,ListenerDialog listenerDialog){

        new AlertDialog.Builder(context)
                .setIcon(R.drawable.ic_warning_24dp)
                .setMessage(text)
                .setPositiveButton(ray,listenerDialog==null?null: new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        listenerDialog.yes();
                    }
                })
                .show();
    }

}

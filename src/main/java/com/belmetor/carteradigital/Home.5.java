package com.belmetor.carteradigital;
import Fragments.Historial;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import androidx.appcompat.app.AppCompatActivity;
import com.belmetor.carteradigital.libs.AddFiles;
import com.belmetor.carteradigital.libs.DB;
import com.belmetor.carteradigital.libs.ViewManager;
import com.belmetor.carteradigital.libs.btn.BtnCreateMoreI;
import com.belmetor.carteradigital.libs.btn.BtnPopI;
import com.belmetor.carteradigital.libs.confDB.Execute;
import com.belmetor.carteradigital.libs.dataDB.cast.More;
import com.belmetor.carteradigital.libs.dataDB.model.Campanias;
import com.belmetor.carteradigital.libs.dataDB.model.CarteraAll;
import com.belmetor.carteradigital.libs.dataDB.model.CarteraClientes;
import com.belmetor.carteradigital.libs.dataDB.model.Fiador;
import com.belmetor.carteradigital.libs.dataDB.model.FileTemp;
import com.belmetor.carteradigital.libs.dataDB.model.GruposAdesco;
import com.belmetor.carteradigital.libs.dataDB.model.OrganizacionesLocales;
import com.belmetor.carteradigital.libs.dataDB.model.PromesasPago;
import com.belmetor.carteradigital.libs.dataDB.model.RutaAll;
import com.belmetor.carteradigital.libs.dataDB.model.Usuario;
import com.belmetor.carteradigital.libs.dataDB.processModel.PopupC;
import com.belmetor.carteradigital.libs.dataDB.sync.FileActividad;
import com.belmetor.carteradigital.libs.dataDB.sync.RegistroActividades;
import com.belmetor.carteradigital.libs.file.InfoFile;
import com.belmetor.carteradigital.libs.tool.General;
import com.belmetor.carteradigital.libs.widget.Date_Picker;
import com.belmetor.carteradigital.libs.widget.Text_view;
import com.google.android.material.navigation.NavigationView;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Activity that builds the list icons, priority badges and popups for clients, groups,
 * organizations, campaigns and activities, and stores captured files. Every icon view it builds
 * for a client or group is also appended to vs.
 */
public class Home
        extends AppCompatActivity
        implements NavigationView.OnNavigationItemSelectedListener {

    private List<More>              lm                  = new ArrayList<>();

    private GruposAdesco            g;
    private CarteraAll              ca;
    public  Context                 context;
    private Fiador                  caF;
    private boolean                 gpsCasa;

    public  Usuario                 u;

    // Lista de views
    public  List<View>              vs                  = new ArrayList<>();

    /**
     * True when the credit's point lies on or near the straight path between ini and g: the detour
     * ini→credit→g may exceed ini→g by at most 1.5 units of distance(). Example: ini→g 10,
     * g→credit 4, ini→credit 6.5 gives 11.5 >= 10.5, so true. With ini→credit 8 it gives 11.5 <
     * 12, so false.
     */
    public boolean checkInRute(GruposAdesco g, GruposAdesco ini, RutaAll r){

        // The credit's own coordinates (r.c) win over its group's (r.g). With neither, both stay
        // empty and the result is false.
        String latitud;
        if (r.c != null){
            latitud = r.c.getLatitud();
        }else if (r.g != null){
            latitud = r.g.latitud;
        }else {
            latitud = "";
        }

        String longitud;
        if (r.c != null){
            longitud = r.c.getLongitud();
        }else if (r.g != null){
            longitud = r.g.longitud;
        }else {
            longitud = "";
        }

        boolean result = false;
        if (g != null && ini != null && r != null && !latitud.equals("") && !longitud.equals("")){
            Float msIniToGroup = distance(g.latitud, g.longitud, ini.latitud, ini.longitud);
            Float msGroupToCredit = distance(g.latitud, g.longitud, latitud, longitud);
            Float msIniToCredit = distance(ini.latitud, ini.longitud, latitud, longitud);
            // A null from any distance() call counts as off route.
            if (msIniToGroup != null && msGroupToCredit != null && msIniToCredit != null
                    && msIniToGroup + 1.5f >= msGroupToCredit + msIniToCredit){
                result = true;
            }
        }
        return result;
    }

    /**
     * Formats as currency in the user's language/country with at least two decimals. For en/US,
     * 1234.5 becomes "$1,234.50". u must be set before calling.
     */
    public String setThousandComma(double num){
        NumberFormat format = NumberFormat.getCurrencyInstance(new Locale(u.language, u.country, ""));
        format.setMinimumFractionDigits(2);
        return format.format(num);
    }

    public String makeUrl(String imgPath){
        return getUrlAGC() + "img/" + imgPath;
    }

    /**
     * Comparator: ascending by getDis(), with null distances sorted after every known one. Two
     * nulls compare equal.
     */
    public int compareDis(CarteraAll c1, CarteraAll c2){

        if (c1.getDis() != null && c2.getDis() != null && c1.getDis() > c2.getDis()){
            return 1;
        }else if (c1.getDis() != null && c2.getDis() != null && c1.getDis() < c2.getDis()){
            return -1;
        }else if (c1.getDis() != null && c2.getDis() == null){
            return -1;
        }else if (c1.getDis() == null && c2.getDis() != null){
            return 1;
        }

        return 0;
    }

    /**
     * Same as the three-argument form with no activity id.
     */
    public void saveFiles(RegistroActividades a, AddFiles adapter) {
        saveFiles(a, adapter, null);
    }

    /**
     * One FileActividad is reused for every file. Each pass overwrites all per-file fields and
     * takes a fresh idImagen from getMax() before insert.
     */
    public void saveFiles(RegistroActividades a, AddFiles adapter, Integer idActividad) {
        FileActividad fa = new FileActividad();
        fa.idRegistroActividad = a.idRegistroActividad;
        fa.idGestor = u.idGestor;
        fa.idActividad = idActividad;
        for (InfoFile infoFile : adapter.getFiles()) {
            FileTemp fileTemp = new FileTemp().getFileTemp(infoFile.idF);

            fa.idImagen = fa.getMax();
            fa.nombre = infoFile.name;
            fa.idF = infoFile.idF;
            fa.b64 = fileTemp.b64;
            fa.tipo = infoFile.tipo;
            fa.fecha = new Date_Picker.DateTime().getDateTime();
            // The temp copy is dropped only after a successful insert. A failed file stays in
            // FileTemp so it is not lost.
            if (fa.insert()){
                fileTemp.delete();
            }
        }
    }

    /**
     * Upserts the single geo photo of the current client for the (casa, interior) pair. casa is 1
     * when gpsCasa is set. ca and u must be set.
     */
    private void saveGeoPicCli(InfoFile taag, int interior){

        FileActividad c = new FileActividad()
                .getFile(ca.idCliente, (gpsCasa) ? 1 : 0, interior);

        FileTemp fileTemp = new FileTemp().getFileTemp(taag.idF);

        // idImagen -1 means no stored photo for this key, so a new row is created. Otherwise the
        // existing row is overwritten in place and keeps its id.
        if (c.idImagen == -1){
            c = new FileActividad(taag.idF, taag.name, u.idGestor, taag.tipo);
            c.b64 = fileTemp.b64;
            c.idImagen = c.getMax();
            c.idCliente = ca.idCliente;
            c.casa = (gpsCasa) ? 1 : 0;
            c.interior = interior;
            c.GPS = 1;
            c.fecha = new Date_Picker.DateTime().getDateTime();

            if (c.insert()){
                fileTemp.delete();
            }

        }else {
            // Only content, name, type and date change. The key fields and GPS flag stay as
            // stored.
            c.b64 = fileTemp.b64;
            c.nombre = taag.name;
            c.tipo = taag.tipo;
            c.fecha = new Date_Picker.DateTime().getDateTime();

            if (c.update()){
                fileTemp.delete();
            }
        }
    }

    /**
     * Group version of saveGeoPicCli: one photo per (group, interior), with no casa flag. g must
     * be set.
     */
    private void saveGeoPicG(InfoFile taag, int interior){

        FileActividad fg = new FileActividad()
                .getFileG(g.idGrupoAdesco, interior);

        FileTemp fileTemp = new FileTemp().getFileTemp(taag.idF);

        if (fg.idImagen == -1){
            fg = new FileActividad(taag.idF, taag.name, u.idGestor, taag.tipo);
            fg.b64 = fileTemp.b64;
            fg.idImagen = fg.getMax();
            fg.idGrupoAdesco = g.idGrupoAdesco;
            fg.interior = interior;
            fg.GPS = 1;
            fg.fecha = new Date_Picker.DateTime().getDateTime();

            if (fg.insert()){
                fileTemp.delete();
            }

        }else {
            fg.b64 = fileTemp.b64;
            fg.nombre = taag.name;
            fg.tipo = taag.tipo;
            fg.fecha = new Date_Picker.DateTime().getDateTime();

            if (fg.update()){
                fileTemp.delete();
            }
        }
    }

    /**
     * Guarantor version of saveGeoPicCli, keyed by (fiador, casa, interior). caF must be set.
     */
    private void saveGeoPicF(InfoFile taag, int interior){

        FileActividad f = new FileActividad()
                .getFileF(caF.idFiador, gpsCasa ? 1 : 0, interior);

        FileTemp fileTemp = new FileTemp().getFileTemp(taag.idF);

        if (f.idImagen == -1){
            f = new FileActividad(taag.idF, taag.name, u.idGestor, taag.tipo);
            f.b64 = fileTemp.b64;
            f.idImagen = f.getMax();
            f.idFiador = caF.idFiador;
            f.casa = (gpsCasa) ? 1 : 0;
            f.interior = interior;
            f.GPS = 1;
            f.fecha = new Date_Picker.DateTime().getDateTime();

            if (f.insert()){
                fileTemp.delete();
            }

        }else {
            f.b64 = fileTemp.b64;
            f.nombre = taag.name;
            f.tipo = taag.tipo;
            f.fecha = new Date_Picker.DateTime().getDateTime();

            if (f.update()){
                fileTemp.delete();
            }
        }
    }

    /**
     * Callback shape for forwarding an activity result (request code, result code, data).
     */
    public interface Listener {
        void onAction(int requestCode, int resultCode, Intent data);
    }

    public int pos;
    private DB.RCAdapter dataSet;

    /**
     * Rebuilds the state icon inside v for one credit. Prospects get their own layout and return
     * early.
     */
    public void createICoState_I(View v, final CarteraAll c){

        if (c.prospecto == 1){
            createIcoState_I_Prospecto(v, c);
            return;
        }

        ViewManager vm = new ViewManager(context, v);
        vm.removeAllViews();
        vm.addView(R.layout.ico_states_i);
        new BtnPopI(c, vm.getView());
        vs.add(vm.getView());

        prioridad_I(c, vm);

        if (c.enMora == 1){
            Text_view dias = (Text_view) vm.find(R.id.dias);
            dias.setVisibility(View.VISIBLE);
            dias.setText(String.valueOf(c.diasCapitalMora));
            ImageView colorFondo = (ImageView) vm.find(R.id.fColor1);
            colorFondo.setColorFilter(getResources().getColor(R.color.rojo));
        }else{
            ImageView colorFondo = (ImageView) vm.find(R.id.fColor1);
            colorFondo.setColorFilter(getResources().getColor(R.color.grey_200));
            vm.find(R.id.dias).setVisibility(View.INVISIBLE);
        }

        // Only one indicator icon is shown. The first flag set in this order wins, so reordering
        // changes which state is visible. With no flag set the mora icon is used.
        if (c.solicitud == 1){
            ImageView icoInd = (ImageView) vm.find(R.id.icoIndicador);
            icoInd.setImageResource(R.drawable.ca_prospecto);

        }else if (c.campania == 1){
            ImageView icoInd = (ImageView) vm.find(R.id.icoIndicador);
            icoInd.setImageResource(R.drawable.ca_campania);

        }else if (c.porDesertar == 1){
            ImageView icoInd = (ImageView) vm.find(R.id.icoIndicador);
            icoInd.setImageResource(R.drawable.ca_desercion);

        }else if (c.seguimiento == 1){
            ImageView icoInd = (ImageView) vm.find(R.id.icoIndicador);
            icoInd.setImageResource(R.drawable.ca_seguimiento);

        }else if (c.renovacion == 1){
            ImageView icoInd = (ImageView) vm.find(R.id.icoIndicador);
            icoInd.setImageResource(R.drawable.ca_renovacion);

        }else if (c.desertado == 1){
            ImageView icoInd = (ImageView) vm.find(R.id.icoIndicador);
            icoInd.setImageResource(R.drawable.ca_desertado);

        }else if (c.cobroPreventivo == 1){
            ImageView icoInd = (ImageView) vm.find(R.id.icoIndicador);
            icoInd.setImageResource(R.drawable.ca_cuota_vence_hoy);

        }else if (c.saneado == 1){
            ImageView icoInd = (ImageView) vm.find(R.id.icoIndicador);
            icoInd.setImageResource(R.drawable.ca_saneado);

        }else if (c.desembolso == 1){
            ImageView icoInd = (ImageView) vm.find(R.id.icoIndicador);
            icoInd.setImageResource(R.drawable.ca_desembolso);

        }else{
            ImageView icoInd = (ImageView) vm.find(R.id.icoIndicador);
            icoInd.setImageResource(R.drawable.ca_mora);

        }
    }

    /**
     * Prospect icon: rejected takes precedence over renovacion 1 and 2. Only the rejected case
     * hides the progress ring.
     */
    public void createIcoState_I_Prospecto(View v, final CarteraAll c){
        ViewManager vm = new ViewManager(context, v);
        vm.removeAllViews();
        vm.addView(R.layout.ico_states_prospecto);
        new BtnPopI(c, vm.getView());
        vs.add(vm.getView());

        Countencuesta();

        if (c.isRechazado()){
            setConfIcoProspecto(vm, R.drawable.ca_prospecto_r, false, R.color.p_rojo2, 0);

        }else if (c.renovacion == 1){
            setConfIcoProspecto(vm, R.drawable.ca_prospecto_renova, true, 0, c.getProgressProspecto());

        }else if (c.renovacion == 2){
            setConfIcoProspecto(vm, R.drawable.ca_prospecto_d, true, 0, c.getProgressProspecto());

        }else{
            setConfIcoProspecto(vm, R.drawable.ca_prospecto, true, 0, c.getProgressProspecto());

        }
    }

    /**
     * color is used only when userProgress is false. progress is used only when it is true.
     */
    private void setConfIcoProspecto(ViewManager vm, int resId, boolean userProgress, int color, int progress){
        ImageView b = (ImageView) vm.find(R.id.fColor1);
        ProgressBar pb = (ProgressBar) vm.find(R.id.p_pb);
        ImageView nameIco = (ImageView) vm.find(R.id.icoIndicador);
        TextView p = (TextView) vm.findTextView(R.id.p_p);
        nameIco.setImageResource(resId);

        if (userProgress){
            b.setVisibility(View.INVISIBLE);
            pb.setVisibility(View.VISIBLE);

            // Reaching 100% switches both the ring drawable and the text to the "complete"
            // colours.
            if (progress >= 100){
                pb.setProgressDrawable(getResources().getDrawable(R.drawable.circule_progress_prospecto_c2));
                p.setTextColor(getResources().getColor(R.color.p_verde));
            }else{
                pb.setProgressDrawable(getResources().getDrawable(R.drawable.circule_progress_prospecto_c1));
                p.setTextColor(getResources().getColor(R.color.p_amarillo));
            }

            // The text shows the real value while the ring is capped at 100. Example: 130 shows
            // 130 in the text with a full ring.
            p.setText(getString(R.string.porciento, Integer.toString(progress)));
            pb.setProgress(Math.min(progress, 100));

        }else{
            b.setColorFilter(getResources().getColor(color));
            b.setVisibility(View.VISIBLE);
            pb.setVisibility(View.INVISIBLE);
            p.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Group icon: tapping it opens the group popup. The days counter is not used for groups.
     */
    public void createICoState_G(View v, final GruposAdesco g){

        ViewManager vm = new ViewManager(context, v);
        vm.removeAllViews();
        vm.addView(R.layout.ico_states_i);
        vm.getView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                popup_G(g);
            }
        });
        vs.add(vm.getView());

        prioridad_G_O((g.totalPrioridad > 0) ? true : false, vm);

        Text_view dias = (Text_view) vm.find(R.id.dias);
        dias.setVisibility(View.GONE);

        ImageView colorFondo = (ImageView) vm.find(R.id.fColor1);
        // Red background when any member is in mora, neutral grey otherwise.
        colorFondo.setColorFilter(getResources().getColor(
                (g.totalMora > 0) ? R.color.rojo : R.color.grey_200));

        ImageView icoInd = (ImageView) vm.find(R.id.icoIndicador);
        icoInd.setImageResource(R.drawable.grupo);
    }

    /**
     * Organization icon has no click action. Its counter shows how many clients belong to the
     * organization.
     */
    public void createICoState_O(View v, final OrganizacionesLocales o){

        ViewManager vm = new ViewManager(context, v);
        vm.removeAllViews();
        vm.addView(R.layout.ico_states_i);
        vm.getView().setOnClickListener(null);

        prioridad_G_O((o.totalPrioridad > 0) ? true : false, vm);

        Text_view tv = (Text_view) vm.find(R.id.dias);
        tv.setVisibility(View.VISIBLE);
        CarteraClientes cAll = new CarteraClientes();
        tv.setText(String.valueOf(cAll.countByOrg(o.idOrganizacion)));

        ImageView colorFondo = (ImageView) vm.find(R.id.fColor1);
        colorFondo.setColorFilter(getResources().getColor(
                (o.totalMora > 0) ? R.color.rojo : R.color.grey_200));

        ImageView icoInd = (ImageView) vm.find(R.id.icoIndicador);
        icoInd.setImageResource(R.drawable.organizacion);

        // The black tint is applied only without mora, so an organization in mora keeps the icon's
        // own colours.
        if (o.totalMora == 0){
            icoInd.setColorFilter(Color.BLACK);
        }
    }

    /**
     * Campaign icon: the counter shows how many credits are in the campaign, and there is never a
     * priority badge.
     */
    public void createICoState_Campanias(View v, final Campanias c){

        ViewManager vm = new ViewManager(context, v);
        vm.removeAllViews();
        vm.addView(R.layout.ico_states_i);
        vm.find(R.id.Prioridad).setVisibility(View.INVISIBLE);

        Text_view tv = (Text_view) vm.find(R.id.dias);
        tv.setVisibility(View.VISIBLE);

        CarteraAll cAll = new CarteraAll();
        tv.setText(String.valueOf(cAll.countByCampania(c.idCampania)));

        ImageView colorFondo = (ImageView) vm.find(R.id.fColor1);
        colorFondo.setColorFilter(getResources().getColor(R.color.grey_200));

        ImageView icoInd = (ImageView) vm.find(R.id.icoIndicador);
        icoInd.setImageResource(R.drawable.campana);
    }

    /**
     * A null tipo marks a finished activity, shown with a darker background and the finished icon.
     */
    public void createICoState_A(View v, Historial.types tipo){

        ViewManager vm = new ViewManager(context, v);
        vm.removeAllViews();
        vm.addView(R.layout.ico_states_i);
        vm.getView().setOnClickListener(null);
        vm.find(R.id.Prioridad).setVisibility(View.INVISIBLE);
        vm.find(R.id.dias).setVisibility(View.INVISIBLE);

        if (tipo != null){
            ImageView colorFondo = (ImageView) vm.find(R.id.fColor1);
            colorFondo.setColorFilter(getResources().getColor(R.color.prioridad));
            confIco(tipo, (ImageView) vm.find(R.id.icoIndicador));
        }else{
            ImageView colorFondo = (ImageView) vm.find(R.id.fColor1);
            colorFondo.setColorFilter(getResources().getColor(R.color.grey_700));
            ImageView icoInd = (ImageView) vm.find(R.id.icoIndicador);
            icoInd.setImageResource(R.drawable.finalizado);
        }
    }

    /**
     * Types without a case here keep the icon the layout already has.
     */
    private void confIco(Historial.types tipo, ImageView icoInd) {
        switch (tipo) {
            case RCP:
                icoInd.setImageResource(R.drawable.nuevocliente);
                break;
            case ADM:
                icoInd.setImageResource(R.drawable.administrativas_rutas);
                break;
            case PRO:
                icoInd.setImageResource(R.drawable.promocionales_rutas);
                break;
            case EDU:
                icoInd.setImageResource(R.drawable.educativas_rutas);
                break;
        }
    }

    /**
     * confPopup() must run first because it fills g.pop. With nothing to show, no popup opens.
     */
    private void popup_G(GruposAdesco g){
        g.confPopup();
        if (g.pop == null){
            return;
        }

        ViewManager pup = setPopup(R.layout.popup_grupo);
        TextView r = (TextView) pup.find(R.id.referencia);
        r.setText(g.codigoGrupo);
        TextView n = (TextView) pup.find(R.id.cliente);
        n.setText(General.standardTextName(g.nombre));
        confPopup(pup, g, (g.totalMora > 0) ? R.color.rojo : R.color.grey_650);

        // Actions
        pup.getView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setPopup(0);
            }
        });
    }

    /**
     * Badge precedence: payment promises, then rescheduled visits, then agency or own priority.
     * Without any of these the badge is hidden.
     */
    private void prioridad_I(CarteraAll c, ViewManager vm) {
        if (c.promesas > 0) {
            vm.find(R.id.Prioridad).setVisibility(View.VISIBLE);
            ImageView icoPrioridad = (ImageView) vm.find(R.id.icoPrioridad);
            icoPrioridad.setImageResource(R.drawable.pri_promesa);

            PromesasPago promesasPago = new PromesasPago().getPromesasPago(c.idCredito);
            // Promise colour follows the first matching state: due today, then about to fall due,
            // then broken. Otherwise it is grey.
            if (promesasPago.venceHoy == 1) {
                ImageView colorPrioridad = (ImageView) vm.find(R.id.colorPrioridad);
                colorPrioridad.setColorFilter(getResources().getColor(R.color.amarillo1));
            } else if (promesasPago.porVencer == 1) {
                ImageView colorPrioridad = (ImageView) vm.find(R.id.colorPrioridad);
                colorPrioridad.setColorFilter(getResources().getColor(R.color.azul));
            } else if (promesasPago.incumplida == 1) {
                ImageView colorPrioridad = (ImageView) vm.find(R.id.colorPrioridad);
                colorPrioridad.setColorFilter(getResources().getColor(R.color.rojo));
            } else {
                ImageView colorPrioridad = (ImageView) vm.find(R.id.colorPrioridad);
                colorPrioridad.setColorFilter(getResources().getColor(R.color.grey_600));
            }
        } else if (c.visitaPopup == 1) {
            vm.find(R.id.Prioridad).setVisibility(View.VISIBLE);
            ImageView icoPrioridad = (ImageView) vm.find(R.id.icoPrioridad);
            icoPrioridad.setImageResource(R.drawable.pri_visita_repro);
            ImageView colorPrioridad = (ImageView) vm.find(R.id.colorPrioridad);
            // A negative diasVisita turns the rescheduled-visit badge red.
            colorPrioridad.setColorFilter(getResources().getColor((c.diasVisita >= 0) ? R.color.aqua : R.color.rojo));
        } else if (c.prioridadAgencia == 1 || c.prioridad != 0) {
            vm.find(R.id.Prioridad).setVisibility(View.VISIBLE);
            ImageView icoPrioridad = (ImageView) vm.find(R.id.icoPrioridad);
            icoPrioridad.setImageResource(R.drawable.pri_prioridad);
            ImageView colorPrioridad = (ImageView) vm.find(R.id.colorPrioridad);
            colorPrioridad.setColorFilter(getResources().getColor(R.color.prioridad));
        } else {
            vm.find(R.id.Prioridad).setVisibility(View.INVISIBLE);
        }
    }

    private void prioridad_G_O(boolean b, ViewManager vm) {

        if (b) {
            vm.find(R.id.Prioridad).setVisibility(View.VISIBLE);
            ImageView icoPrioridad = (ImageView) vm.find(R.id.icoPrioridad);
            icoPrioridad.setImageResource(R.drawable.pri_prioridad);
            ImageView colorPrioridad = (ImageView) vm.find(R.id.colorPrioridad);
            colorPrioridad.setColorFilter(getResources().getColor(R.color.prioridad));
        } else {
            vm.find(R.id.Prioridad).setVisibility(View.INVISIBLE);
        }
    }

    /**
     * A priority group always gets the priority title colour, overriding the mora-based one.
     */
    private void confPopup(ViewManager pup, GruposAdesco g, int color){
        pup.find(R.id.colorTittle).setBackgroundColor(getResources().getColor(
                (g.totalPrioridad > 0) ? R.color.prioridad : color ));

        int count = 0;
        ViewManager vm_values = new ViewManager(context, R.id.values);
        vm_values.removeAllViews();

        for (PopupC.PopupValue v : g.pop.params){

            View view;
            // The first and second values use their own row layouts, and every later value shares
            // the third.
            if (count == 0){
                view = vm_values.addView(R.layout.row_popup_values);
            }else if (count == 1){
                view = vm_values.addView(R.layout.row_popup_values2);
            }else{
                view = vm_values.addView(R.layout.row_popup_values3);
            }

            TextView area_name = view.findViewById(R.id.name);
            area_name.setText(v.name);

            TextView area_value = view.findViewById(R.id.valor);
            area_value.setText(v.value);
            // Only the first two values take the title colour.
            if (count < 2){
                area_value.setTextColor(getResources().getColor(color));
            }
            count++;
        }
    }

    /**
     * Handled items get a green background. Otherwise the caller's colour is used.
     */
    public void markGestionado(View v, boolean b, int color){
        View fondo = v.findViewById(R.id.fondoC);
        fondo.setBackgroundColor(getResources().getColor(( b ) ? R.color.verdeG : color));
    }

    /**
     * Any gestionado value above 0 counts as handled.
     */
    public void markGestionado(View v, CarteraAll cAll, int color){
        markGestionado(v, (cAll.gestionado > 0) ? true : false, color);
    }

    public void markGestionado(View v, GruposAdesco g, int color){
        markGestionado(v, (g.gestionado > 0) ? true : false, color);
    }

    public void createMore(CarteraAll cAll, View v, int pos){
        v.setVisibility(View.VISIBLE);

        new BtnCreateMoreI(cAll, pos, v);
        vs.add(v);
    }

    /**
     * Keeps dataSet for later use. Each tap builds a fresh "Más" option spinner for this group and
     * opens it at once.
     */
    public void createMore(final GruposAdesco grupo, View v, final int pos, DB.RCAdapter dataSet){
        this.dataSet = dataSet;
        v.setVisibility(View.VISIBLE);
        v.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Cleared first so repeated taps do not pile up duplicate options.
                lm.clear();
                getListMore(grupo);
                new More().createSpinner(lm, R.id.spnReporte, R.layout.default_spinner, R.layout.default_drop_down, "name", new Execute.Listener() {
                    @Override
                    public void onChange(Object object) {
                        // g and pos are set only once an option is picked, so actionMore works on
                        // the group that was tapped.
                        g = grupo;
                        Home.this.pos = pos;
                        More more = (More) object;
                        actionMore(more);
                    }
                }).setPrompt("Más").spinner.performClick();
            }
        });

        vs.add(v);
    }


}

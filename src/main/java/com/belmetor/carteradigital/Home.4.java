package com.belmetor.carteradigital;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Environment;
import android.util.Base64;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;
import com.belmetor.carteradigital.libs.DB;
import com.belmetor.carteradigital.libs.GPSUpdate;
import com.belmetor.carteradigital.libs.ImageURL;
import com.belmetor.carteradigital.libs.confDB.Execute;
import com.belmetor.carteradigital.libs.dataDB.cast.More;
import com.belmetor.carteradigital.libs.dataDB.conf.ConfApp;
import com.belmetor.carteradigital.libs.dataDB.model.CarteraAll;
import com.belmetor.carteradigital.libs.dataDB.model.Fiador;
import com.belmetor.carteradigital.libs.dataDB.model.GEO_Pic;
import com.belmetor.carteradigital.libs.dataDB.model.GruposAdesco;
import com.belmetor.carteradigital.libs.dataDB.model.Prospecto;
import com.belmetor.carteradigital.libs.dataDB.model.Ruta;
import com.belmetor.carteradigital.libs.dataDB.model.RutaAll;
import com.belmetor.carteradigital.libs.dataDB.sync.FileActividad;
import com.google.android.material.navigation.NavigationView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

public class Home extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener {

    /**
     * When true, coordinates that fail to parse in distance() are logged.
     */
    public static boolean debug=true;
    private Listener2 onFinishGPS;
    private boolean gpsCasa;
    private  CarteraAll ca;
    private  GruposAdesco g;
    private  Fiador caF;
    private String title;
    private List<More> lm = new ArrayList<>();
    private List<FileActividad> imgG;
    private List<GEO_Pic> geoPic;

    private MenuItem btnHome2;

    public GPSUpdate gps;

    // context
    private Activity activity;
    public Context context;

    private void menuFiador(CarteraAll ca ) {
        this.ca=ca;
        // Any pending GPS callback is dropped when this menu opens.
        this.onFinishGPS=null;
        // The selector opens only when the client has at least one fiador; with none nothing is
        // shown.
        if(ca.fiadores.size() > 0 ){
            Fiador fiadorAll = new Fiador();
            fiadorAll.createSpinner( ca.fiadores, R.id.spnReporte, R.layout.default_spinner, R.layout.default_drop_down, "nombre", new Execute.Listener() {
                @Override
                public void onChange( Object object ) {
                    menuGpsFiador((Fiador) object);
                }
            }).setPrompt(title).spinner.performClick();
        }
    }




    private void menuGpsFiador(Fiador f ){
        // lm is a shared field reused by every menu, so it is cleared before new options are
        // added.
        lm.clear();

        this.caF=f;
        this.gpsCasa=true;
        this.title="GEO de "+caF.nombre;
        if( !f.isCoord() ) {
            //AGREGAR GPS// AGREGAR GPS IMG
            if (new ConfApp().getConf().geoPic == 0) {
                lm.add(new More("ca_add_GPS_f", "Agregar GEO"));
            }else {
                lm.add(new More("ca_add_GPS_img_f", "Agregar GEO-PIC"));
            }
        }else{
            //MODIFICAR GPS// MODIFICAR IMG
            if (new ConfApp().getConf().geoPic == 0) {
                lm.add(new More("ca_sustituir_GPS_f", "Sustituir GEO"));
            }else{
                lm.add(new More("ca_sustituir_GPS_img_f","Sustituir GEO-PIC"));

                // These lists are kept in fields because imagePreview() and imagePreview_Url()
                // page through them later; gpsCasa is true here, so getFileF gets 1.
                imgG=new FileActividad().getFileF(this.caF.idFiador,(gpsCasa)?1:0);
                geoPic=new GEO_Pic().getGeoPic_F(this.caF.idFiador,1);
                // "Ver GEO-PIC" is offered only when stored files or GEO pics exist.
                if(imgG.size() > 0 || geoPic.size() > 0)
                    lm.add( new More("ca_view_img_f","Ver GEO-PIC"));
            }

            lm.add(new More("ca_view_f","Ver en mapa"));
            lm.add(new More("ca_dir_f","Direcciones"));
        }


        More fiadorAll = new More();
        fiadorAll.createSpinner( lm, R.id.spnReporte, R.layout.default_spinner, R.layout.default_drop_down, "name", new Execute.Listener() {
            @Override
            public void onChange( Object object ) {
                // The option id string, e.g. "ca_view_f", is what actionMore receives to pick the
                // action.
                actionMore( (More) object );
            }
        }).setPrompt(title).spinner.performClick();
    }

    private void menuGpsGrupo(GruposAdesco f ){
        lm.clear();

        this.g=f;
        // Same option rules as menuGpsFiador, using the group ids prefixed "g_".
        if( !g.isCoord() ) {
            //AGREGAR GPS// AGREGAR GPS IMG
            if (new ConfApp().getConf().geoPic == 0) {
                lm.add(new More("g_add_GPS", "Agregar GEO"));
            }else {
                lm.add(new More("g_add_GPS_img", "Agregar GEO-PIC"));
            }
        }else{
            //MODIFICAR GPS// MODIFICAR IMG
            if (new ConfApp().getConf().geoPic == 0) {
                lm.add(new More("g_sustituir_GPS", "Sustituir GEO"));
            }else{
                lm.add(new More("g_sustituir_GPS_img","Sustituir GEO-PIC"));

                imgG=new FileActividad().getFileG(this.g.idGrupoAdesco);
                geoPic  =new GEO_Pic().getGeoPic_G(this.g.idGrupoAdesco);
                if(imgG.size() > 0 || geoPic.size() > 0)
                    lm.add( new More("g_view_img","Ver GEO-PIC"));
            }

            lm.add(new More("g_view","Ver en mapa"));
            lm.add(new More("g_dir","Direcciones"));
        }


        More fiadorAll = new More();
        fiadorAll.createSpinner( lm, R.id.spnReporte, R.layout.default_spinner, R.layout.default_drop_down, "name", new Execute.Listener() {
            @Override
            public void onChange( Object object ) {
                actionMore( (More) object );
            }
        }).setPrompt(title).spinner.performClick();
    }







    /**
     * Same argument list as onActivityResult, for passing activity results to a handler.
     */
    public interface Listener {
        void onAction( int requestCode, int resultCode, Intent data );
    }




    /**
     * True while the image preview overlay is showing.
     */
    private boolean img;
    private ImageView imgV;
    /**
     * Menu icon to restore when the preview closes.
     */
    private Drawable lastIcoHome;


    //PREVIEW IMAGE
    public void imagePreview( String b64 ) {
        final View view = findViewById( R.id.previewImg );
        final ImageView iv = activity.findViewById( R.id.imgPreview );
        final View closeImg = findViewById( R.id.btnBack );
        final View nextImg = findViewById( R.id.btnNext );
        closeImg.setVisibility( View.GONE );
        nextImg.setVisibility( View.GONE );

        // An empty click listener makes the overlay clickable, so taps on it do not reach the
        // views underneath.
        view.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick( View view ) {
            }
        } );

        // An empty string closes the preview, resets the placeholder image and restores the saved
        // menu icon.
        if( b64.equals( "" ) ) {
            img = false;
            view.setVisibility( View.GONE );
            iv.setImageResource( R.drawable.calc2 );
            setIcoMenu( lastIcoHome );
        } else {
            img = true;
            view.setVisibility( View.VISIBLE );

            // The current menu icon must be saved before setIcoMenu replaces it, or closing the
            // preview cannot restore it.
            lastIcoHome = btnHome2.getIcon();
            setIcoMenu( R.drawable.x, "Back" );

            byte[] decodedString = Base64.decode( b64, Base64.DEFAULT );
            Bitmap decodedByte = BitmapFactory.decodeByteArray( decodedString, 0, decodedString.length );
            iv.setImageBitmap( decodedByte );
        }
    }



    public int nImg;
    private void imagePreview() {
        // imgG is loaded by menuGpsFiador or menuGpsGrupo; a null or empty list only shows a
        // message.
        if(imgG == null || imgG.size() == 0){
            showMessege("No hay imagenes a mostrar");
            return;}
        else{
            if(imgG.size()==1)
                imagePreview(  imgG.get(0).getB64() );
        }

        final View view = findViewById( R.id.previewImg );
        // The gallery always starts at the first image; nImg is shared by both galleries.
        nImg=0;
        // imgV must be set before showImg runs, since showImg draws into it.
        imgV = activity.findViewById( R.id.imgPreview );
        final View btnBack = findViewById( R.id.btnBack );
        final View btnNext = findViewById( R.id.btnNext );

        btnBack.setVisibility( View.VISIBLE );
        btnNext.setVisibility( View.VISIBLE );
        view.setVisibility( View.VISIBLE );
        view.setOnClickListener(  new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }});


        lastIcoHome = btnHome2.getIcon();
        setIcoMenu( R.drawable.x, "Back" );

        img = true;


        showImg(imgG.get(nImg).getB64());


        btnBack.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick( View view ) {
                // Stepping back from the first image wraps to the last.
                nImg--;if(nImg<0)nImg=imgG.size()-1;
                showImg(imgG.get(nImg).getB64());
            }
        } );
        btnNext.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick( View view ) {
                // Stepping past the last image wraps to the first.
                nImg++;if(nImg>=imgG.size())nImg=0;
                showImg(imgG.get(nImg).getB64());
            }
        } );

    }
    private void showImg(String b64){
        byte[] decodedString = Base64.decode( b64, Base64.DEFAULT );
        Bitmap decodedByte = BitmapFactory.decodeByteArray( decodedString, 0, decodedString.length );
        imgV.setImageBitmap( decodedByte );
    }




    //PREVIEW IMAGE
    public void  imagePreview_Url( String url ) {
        final View view = findViewById( R.id.previewImg );
        final ImageView iv = activity.findViewById( R.id.imgPreview );

        view.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick( View view ) {
            }
        } );

        if( url.equals( "" ) ) {
            img = false;
            view.setVisibility( View.GONE );
            iv.setImageResource( R.drawable.calc2 );
            setIcoMenu( lastIcoHome );
        } else {
            img = true;
            view.setVisibility( View.VISIBLE );

            lastIcoHome = btnHome2.getIcon();
            setIcoMenu( R.drawable.x, "Back" );
            // Any url containing "http" in any case is used as is; otherwise it is taken as a file
            // name under getUrlAGC()+"img/", e.g. "a.jpg" becomes getUrlAGC()+"img/a.jpg".
            if(url.toLowerCase().contains("http"))
                new ImageURL( iv, url );
            else
                new ImageURL( iv, getUrlAGC()+"img/"+url );

        }
    }



    private void imagePreview_Url() {
        // geoPic is loaded by menuGpsFiador or menuGpsGrupo; a null or empty list only shows a
        // message.
        if(geoPic == null || geoPic.size() == 0){
            showMessege("No hay imagenes a mostrar");
            return;}
        else{
            if(geoPic.size()==1)
                imagePreview_Url(  geoPic.get(0).url );
        }

        final View view = findViewById( R.id.previewImg );
        nImg=0;
        imgV = activity.findViewById( R.id.imgPreview );
        final View btnBack = findViewById( R.id.btnBack );
        final View btnNext = findViewById( R.id.btnNext );

        btnBack.setVisibility( View.VISIBLE );
        btnNext.setVisibility( View.VISIBLE );
        view.setVisibility( View.VISIBLE );
        view.setOnClickListener(  new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }});


        lastIcoHome = btnHome2.getIcon();
        setIcoMenu( R.drawable.x, "Back" );

        img = true;


        showImg_url(geoPic.get(nImg).url);


        btnBack.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick( View view ) {
                nImg--;if(nImg<0)nImg=geoPic.size()-1;
                showImg_url(geoPic.get(nImg).url);
            }
        } );
        btnNext.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick( View view ) {
                // Same wrap-around paging as the Base64 gallery, over geoPic urls.
                nImg++;if(nImg>=geoPic.size())nImg=0;
                showImg_url(geoPic.get(nImg).url);
            }
        } );

    }

    private void showImg_url(String url){
        if(url.toLowerCase().contains("http"))
            new ImageURL( imgV, url );
        else
            new ImageURL( imgV, getUrlAGC()+"img/"+url );
    }




    //PUBLIC: Open app para Intent
    public void openIntent( String url ) {
        try {
            Uri webpage = Uri.parse( url );

            // Create an Intent with action as ACTION_VIEW
            Intent intent = new Intent( Intent.ACTION_VIEW, webpage );

            startActivity( intent );
        } catch( Exception e ) {
            showMessege( "No se encontro ninguna app para usar" );
        }
    }



    //PUBLIC: Open PDF via Base64 for Intent
    public void openIntentPDF(String b64 ) {
        try {

            File path = context.getExternalFilesDir( Environment.DIRECTORY_PICTURES );
            // The file name is fixed, so each call overwrites the previous report (append is
            // false).
            File file = new File( path, "Informe.pdf" );
            byte[] decodedString = Base64.decode( b64, Base64.DEFAULT );

            FileOutputStream os = null;
            try {
                os = new FileOutputStream( file, false );
                os.write( decodedString );
            }finally {
                if (os != null) {
                    os.flush();
                    os.close();
                }
            }




            Intent intent = new Intent(Intent.ACTION_VIEW);
            // The authority must match the FileProvider declared for packageName + ".provider", or
            // getUriForFile throws.
            Uri uri = FileProvider.getUriForFile(this,  getApplicationContext().getPackageName() + ".provider", file);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // The viewer is not kept in the back stack once the user leaves it.
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
            // Lets the external viewer read the content URI without access to app storage.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.setDataAndType(uri, "application/pdf");
            startActivity(intent);


        } catch( Exception e ) {
            showMessege( "No se encontro ninguna app para usar" );
        }
    }


    //PUBLIC: Open PDF via URL for Intent
    public void  openIntentPDF_url( String url ) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            Uri uri =  Uri.parse(url);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.setDataAndType(uri, "application/pdf");
            startActivity(intent);



        } catch( Exception e ) {
            // After the message, a second attempt opens the document through the web viewer; only
            // if that also fails is the browser message shown.
            showMessege( "No se encontro ninguna app para usar" );

            // Sin visor de PDF: abrir el documento en el navegador
            try{
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(Uri.parse("http://docs.google.com/viewer?url=" + url), "text/html");
                startActivity(intent);
            }catch( Exception e1 ) {
                showMessege( "No se encontro navegador Web" );
            }



        }
    }



    //PRIVATE: Open google maps via Coordinates for Intent
    private void showMap( String lat, String lng, String name ) {
        // geo URI centred on the point at zoom 16, with the name shown as the label in
        // parentheses.
        openIntent( "geo:" + lat + "," + lng + "?z=16&q=" + lat + "," + lng + "(" + name + ")" );
    }
    public void showMap( String coordinates, String name ) {
        openIntent( "geo:" + coordinates + "?z=16&q=" + coordinates + "(" + name + ")" );
    }

    //IR A MAPS
    public void showMap( CarteraAll ca, boolean md ) {
        // Home coordinates are used only when md is true and the record has them; otherwise
        // business coordinates if present; with neither nothing opens.
        if( md && ca.isCasa() )
            showMap( ca.latitud, ca.longitud, ca.getNombre() + "(Casa)" );
        else if( ca.isOficina() )
            showMap( ca.latitudNegocio, ca.longitudNegocio, ca.getNombre() + "(Negocio)" );
    }

    private void showMap( Prospecto p, boolean md ) {
        if( md && p.isCasa() )
            showMap( p.latitud, p.longitud, p.getNombre() + "(Casa)" );
        else if( p.isOficina() )
            showMap( p.latitudNegocio, p.longitudNegocio, p.getNombre() + "(Negocio)" );
    }


    //IR A DIRECCIONES
    private void showMapDir( String latA, String lngA, String latB, String lngB ) {
        openIntent( "https://www.google.com.sv/maps/dir/"+latA+","+lngA+"/"+latB+","+lngB+"/@"+latA+","+lngB+",16z" );
    }

    public void showMapDir(Ruta R, GruposAdesco ga ){
        if( R.c != null ) {
            // R.c takes precedence over R.g; getCasa()==1 picks home coordinates, any other value
            // picks business ones. With both null nothing opens.
            String  latA= (R.c.getCasa()==1)?R.c.latitud:R.c.latitudNegocio,
                    lngA=(R.c.getCasa()==1)?R.c.longitud:R.c.longitudNegocio,
                    latB= ga.latitud,
                    lngB= ga.longitud;
            showMapDir( latA, lngA, latB, lngB );
        }else if( R.g != null ) {
            String  latA= R.g.latitud,
                    lngA= R.g.longitud,
                    latB= ga.latitud,
                    lngB= ga.longitud;
            showMapDir( latA, lngA, latB, lngB );
        }
    }
    public void showMapDir(Ruta R, CarteraAll ca ){
        if( R.c != null ) {
            String  latA= (R.c.getCasa()==1)?R.c.latitud:R.c.latitudNegocio,
                    lngA= (R.c.getCasa()==1)?R.c.longitud:R.c.longitudNegocio,
                    latB= (ca.getCasa()==1)?ca.latitud:ca.latitudNegocio,
                    lngB= (ca.getCasa()==1)?ca.longitud:ca.longitudNegocio;

            showMapDir( latA, lngA, latB, lngB );
        }else if( R.g != null ) {
            String  latA= R.g.latitud,
                    lngA= R.g.longitud,
                    latB=(ca.getCasa()==1)? ca.latitud:ca.latitudNegocio,
                    lngB= (ca.getCasa()==1)?ca.longitud:ca.longitudNegocio;

            showMapDir( latA, lngA, latB, lngB );
        }
    }

    private void showMapDirCurrent( CarteraAll ca,  boolean casa ) {
        String a= (casa)?ca.latitud:ca.latitudNegocio,
                b=(casa)?ca.longitud:ca.longitudNegocio;

        // Directions run from the record's location to the current GPS position.
        showMapDir( a, b, gps.getLatitude(), gps.getLongitude() );
    }

    private void showMapDirCurrent( Prospecto p,  boolean casa ) {
        String a= (casa)?p.latitud:p.latitudNegocio,
                b=(casa)?p.longitud:p.longitudNegocio;

        showMapDir( a, b, gps.getLatitude(), gps.getLongitude() );
    }

    private void showMapDirCurrent( Fiador f ) {
        showMapDir( f.latitud, f.longitud, gps.getLatitude(), gps.getLongitude() );
    }
    private void showMapDirCurrent( GruposAdesco g ) {
        showMapDir( g.latitud, g.longitud, gps.getLatitude(), gps.getLongitude() );
    }

    //Formula para calcular distancias entre 2 coordenadas GPS
    public float distance( double x1, double y1, double x2, double y2 ) {
        // Straight-line distance on a flat plane of degrees, lat and lng weighted the same, scaled
        // by 109.11075 and rounded to 2 places by DB.round. Example: (0,0) to (0.03,0.04) gives
        // sqrt(0.0009+0.0016)=0.05, times 109.11075 is 5.4555375 before rounding.
        return DB.round( Math.pow( Math.pow( x1 - x2, 2 ) + Math.pow( y1 - y2, 2 ), 0.5 ) * 109.11075, 2 );
    }

    public Float  distance  (String latitudA0, String longitudA0 , double x2, double y2){
        // Empty coordinates give null rather than a distance; callers must handle a null Float.
        if(latitudA0.equals("") || longitudA0.equals(""))
            return null;

        // Decimal commas are turned into dots so "13,7" parses as 13.7.
        String latitudA= latitudA0.replaceAll(",",".");
        String longitudA= longitudA0.replaceAll(",",".");
        try{
            return distance(Double.parseDouble(latitudA),Double.parseDouble(longitudA),x2,y2);
        }catch (Exception e){
            if(Home.debug)
                Log("x1="+latitudA+"   y1="+longitudA+"   x2="+x2+"   y2="+y2);

            return null;
        }
    }
    public Float  distance  (String latitudA0, String longitudA0 , String latitudB0, String longitudB0 ){
        if(latitudA0.equals("") || latitudB0.equals("") || longitudA0.equals("") || longitudB0.equals(""))
            return null;

        String latitudA= latitudA0.replaceAll(",",".");
        String longitudA= longitudA0.replaceAll(",",".");
        String latitudB= latitudB0.replaceAll(",",".");
        String longitudB= longitudB0.replaceAll(",",".");

        try{
            return distance(Double.parseDouble(latitudA),Double.parseDouble(longitudA),Double.parseDouble(latitudB),Double.parseDouble(longitudB));
        }catch (Exception e){
            if(Home.debug)
                Log("x1="+latitudA+"   y1="+longitudA+"   x2="+ latitudB+"   y2="+longitudB);

            return null;
        }
    }
    /**
     * Point A comes from rutaAll.c when set, else from rutaAll.g; with neither set both stay empty
     * and the result is 1f.
     */
    public Float  distance  ( RutaAll rutaAll, String latitudB0,  String longitudB0 ){
        String latitudA0="", longitudA0="";
        if(rutaAll.c!=null){
            latitudA0=rutaAll.c.getLatitud();
        }else if(rutaAll.g!=null){
            latitudA0=rutaAll.g.latitud;
        }
        if(rutaAll.c!=null){
            longitudA0=rutaAll.c.getLongitud();
        }else if(rutaAll.g!=null){
            longitudA0=rutaAll.g.longitud;
        }


        // Missing coordinates here give 1f instead of null, while a parse failure below still
        // gives null, so callers see a number for empty input.
        if(latitudA0.equals("") || latitudB0.equals("") || longitudA0.equals("") || longitudB0.equals(""))
            return 1f;

        String latitudA= latitudA0.replaceAll(",",".");
        String longitudA= longitudA0.replaceAll(",",".");
        String latitudB= latitudB0.replaceAll(",",".");
        String longitudB= longitudB0.replaceAll(",",".");

        try{
            return distance(Double.parseDouble(latitudA),Double.parseDouble(longitudA),Double.parseDouble(latitudB),Double.parseDouble(longitudB));
        }catch (Exception e){
            if(Home.debug)
                Log("x1="+latitudA+"   y1="+longitudA+"   x2="+ latitudB+"   y2="+longitudB);

            return null;
        }
    }

    //Revisar si el punto de cartera#3 esta en la ruta entre cartera#1 y cartera#2
    public boolean checkInRute(CarteraAll ca1, CarteraAll ca2, CarteraAll ca3){
        if(ca1==null || ca2==null || ca3 == null)return false;

        //a,b,c
        Float     a=  distance(ca1.getLatitud(),ca1.getLongitud(),   ca2.getLatitud(),ca2.getLongitud()),
                  b=  distance(ca1.getLatitud(),ca1.getLongitud(),   ca3.getLatitud(),ca3.getLongitud()),
                  c=  distance(ca2.getLatitud(),ca2.getLongitud(),   ca3.getLatitud(),ca3.getLongitud());
        // Any missing or unparsable coordinate makes the point count as off the route.
        if( a == null || b==null || c==null)return false;

        // Point 3 counts as on the route when the detour through it (b+c) is at most 1.5 longer
        // than the direct leg a. Example: a=10, b=6, c=5 gives 11.5 >= 11, so true; b=7 gives 11.5
        // >= 12, so false.
        return ( a + 1.5f >= b+c );
    }

    /**
     * The route point comes from redd.c first, then redd.g; with neither set it stays empty and
     * the check returns false.
     */
    public boolean checkInRute(CarteraAll ca1, CarteraAll ca2, RutaAll redd){
        String latitudR="", longitudR="";
        if(redd.c!=null){
            latitudR=redd.c.getLatitud();
        }else if(redd.g!=null){
            latitudR=redd.g.latitud;
        }
        if(redd.c!=null){
            longitudR=redd.c.getLongitud();
        }else if(redd.g!=null){
            longitudR=redd.g.longitud;
        }
        if(ca1==null || ca2==null )return false;
        if(latitudR.equals("") || longitudR.equals(""))return false;

        //a,b,c
        Float     a=  distance( ca1.getLatitud(), ca1.getLongitud(),   ca2.getLatitud(),ca2.getLongitud()),
                  b=  distance( ca1.getLatitud(), ca1.getLongitud(),   latitudR,         longitudR   ),
                  c=  distance( ca2.getLatitud(), ca2.getLongitud(),   latitudR,         longitudR   );
        if( a == null || b==null || c==null)return false;

        return ( a + 1.5f >= b+c );
    }

    public boolean checkInRute(GruposAdesco ca1, GruposAdesco ca2, GruposAdesco ca3){
        if(ca1==null || ca2==null || ca3 == null)return false;

        //a,b,c
        Float     a=  distance(ca1.latitud,ca1.longitud,   ca2.latitud,ca2.longitud),
                  b=  distance(ca1.latitud,ca1.longitud,   ca3.latitud,ca3.longitud),
                  c=  distance(ca2.latitud,ca2.longitud,   ca3.latitud,ca3.longitud);
        if( a == null || b==null || c==null)return false;

        return ( a + 1.5f >= b+c );
    }
}

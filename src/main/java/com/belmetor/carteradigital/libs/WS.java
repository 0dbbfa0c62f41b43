package com.belmetor.carteradigital.libs;

import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.media.RingtoneManager;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.belmetor.carteradigital.Home;
import com.belmetor.carteradigital.R;
import com.belmetor.carteradigital.libs.dataDB.sync.FileActividad;
import com.github.nkzawa.emitter.Emitter;
import com.github.nkzawa.socketio.client.IO;
import com.github.nkzawa.socketio.client.Socket;

import org.json.JSONObject;

/**
 * One socket.io link per WS, opened with the user's token and the URL kept in Data.
 */
public class WS {
    //el objecto encargado de uear la conexion
    private Socket io;

    //la url del web service
    private String IOUrl;

    //el token del usurrio
    private String user;

    //el contexto (una Activity)
    private Context context;

    //el notificationID la notificaion len la alertBar.
    private int notificationID = 0;

    private Data db;

    public WS(Context context,Data db){
        this.context = context;
        this.db = db;
    }

    /**
     * en este Metodo se utiliza como primer parametro query para enviar el usuario del sistema en FORMATO URL
     */
    public WS connect(){
        try {
            //obtener el usuario de la Home Activity
            this.user = Home.getInstance.u.token;

            //obtener la url WS de la base de datos;
            this.IOUrl = db.getIOUrl();

            //en caso de existir una conexion se finaliza
            if(io != null)
                this.disconnected();

            //validar si exite la url y se ha logiado el usuario
            if(this.IOUrl != null && this.user != null){
                IO.Options options  = new IO.Options();
                // The token and idGestor travel as the URL query string.
                options.query = "token="+ this.user +"&idGestor="+Home.getInstance.u.idGestor;
                // forceNew builds a new manager instead of reusing the cached one for this URL, so
                // a changed query takes effect.
                options.forceNew = true;
                this.io = IO.socket(this.IOUrl,options);

                //crear el canal para la notificacion
                this.createNotificationChannel();

                //cachar el evento de nueva notification
                this.io.on("new_message", new Emitter.Listener() {
                    @Override
                    public void call(final Object... args) {
                        ((Activity)context).runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                showNotification((JSONObject) args[0]);
                            }
                        });
                    }
                });

                //cachar el evento imagen completa.
                this.io.on("s_img", new Emitter.Listener() {
                    @Override
                    public void call(final Object... args) {
                        ((Activity)context).runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                imageComplete((JSONObject) args[0]);
                            }
                        });
                    }
                });


                this.io.on("s_ac", new Emitter.Listener() {
                    @Override
                    public void call(final Object... args) {
                        ((Activity)context).runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                db.syncSocketComplete(args[0].toString());
                            }
                        });
                    }
                });

                // "connected" is a server event, distinct from the library's own "connect" event.
                // It starts the local sync.
                this.io.on("connected", new Emitter.Listener() {
                    @Override
                    public void call(Object... args) {
                        ((Activity)context).runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                db.syncSocket();
                            }
                        });
                    }
                });

                //iniciar la conexion.
                this.io.connect();
            }else
                this.clear();
        }catch (Exception e){
            Home.Log("Error: IO.connect");
        }
        return this;
    }

    /**
     * connect() builds a new socket in both branches. This branch first drops the live link.
     */
    public void reconnect(){
        if(this.io == null || !this.io.connected())
            this.connect();
        else {
            this.io.disconnect();
            this.connect();
        }
    }

    /**
     * io keeps its reference after close, so connected() then reports false.
     */
    public void disconnected(){
        if(this.io != null){
            this.io.disconnect();
            this.io.close();
        }
    }

    private void clear(){
        this.user = null;
        this.IOUrl = null;
    }

    private void createNotificationChannel() {
        // Create the NotificationChannel, but only on API 26+ because
        // the NotificationChannel class is new and not in the support library
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            // The channel id "CD" must match the one given to the builder in showNotification.
            NotificationChannel channel = new NotificationChannel("CD", "Notification", importance);
            channel.setDescription("Warning");
            // Register the channel with the system; you can't change the importance
            // or other notification behaviors after this
            NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(channel);
        }
    }

    public boolean connected(){
        return (this.io != null && this.io.connected());
    }

    //eliminar el registro de la imagen que el servidor confirmo
    private void imageComplete(JSONObject data){
        try {
            FileActividad sql = new FileActividad();
            // A record missing locally is ignored.
            FileActividad file = sql.getFileID(data.getInt("idImagen"));
            if(file != null)
                file.delete();
        }catch (Exception e){
            Home.Log("Error: ImageComple");
        }
    }

    /**
     * muestra una notificacion con el mensaje recibido
     */
    private void showNotification(JSONObject data){
        try{
            //si el mensaje es enviado por el mismo usuario no mostrar la notificacion
            if(!data.getString("username").equals(this.user)){
                NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this.context,"CD")
                        .setSmallIcon(R.drawable.ic_warning_24dp)
                        .setContentTitle(data.getString("username"))
                        .setContentText(data.getString("message"))
                        .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
                        .setPriority(NotificationCompat.PRIORITY_DEFAULT);
                NotificationManagerCompat notificationManager = NotificationManagerCompat.from(this.context);
                notificationManager.notify(this.notificationID, mBuilder.build());
                // The id grows by one per message, so each gets its own entry instead of replacing
                // the last. It starts at 0 for every WS.
                this.notificationID += 1;
            }
        }catch (Exception e){
            Home.Log(e.getMessage());
        }
    }

    public void enviarGestiones(final String res) {
        // Nothing is sent or kept while not connected.
        if(this.io != null && this.io.connected())
            this.io.emit("nueva_gestion",res);
    }

    public void sendImage(final String  idImage) {
        if(this.io != null && this.io.connected())
            this.io.emit("new_image",idImage);
    }
}

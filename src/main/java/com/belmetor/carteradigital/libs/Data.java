/*
 * Runs the app's server calls as a background task and loads the server's data into the local
 * database. Each public entry point stores an action name, a listener and its inputs in fields,
 * resets r and error, and starts the task on the thread pool. doInBackground picks a branch by
 * action, and by type for third-party queries. The branch builds an encrypted request body into u,
 * calls submit, and decrypts and parses r into a response field. onPostExecute then hands that
 * field to the listener. Login also rebuilds the local tables and category counters. Separate
 * helpers handle socket sync, permission prompts, device identifiers and a small arithmetic
 * evaluator.
 */
package com.belmetor.carteradigital.libs;

import Fragments.Historial;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Base64;
import android.view.View;

import androidx.core.app.ActivityCompat;

import com.belmetor.carteradigital.Home;
import com.belmetor.carteradigital.R;
import com.belmetor.carteradigital.libs.dataDB.cast.Borrador;
import com.belmetor.carteradigital.libs.dataDB.cast.LoadingMSG;
import com.belmetor.carteradigital.libs.dataDB.cast.ReqEmpresa;
import com.belmetor.carteradigital.libs.dataDB.cast.ReqImg;
import com.belmetor.carteradigital.libs.dataDB.cast.Request;
import com.belmetor.carteradigital.libs.dataDB.conf.BuroC;
import com.belmetor.carteradigital.libs.dataDB.conf.BuroParam;
import com.belmetor.carteradigital.libs.dataDB.conf.BuroParamOption;
import com.belmetor.carteradigital.libs.dataDB.conf.ConfApp;
import com.belmetor.carteradigital.libs.dataDB.conf.ConfCobro;
import com.belmetor.carteradigital.libs.dataDB.conf.ConfGestion;
import com.belmetor.carteradigital.libs.dataDB.conf.ConfigGeocode;
import com.belmetor.carteradigital.libs.dataDB.conf.Counter;
import com.belmetor.carteradigital.libs.dataDB.conf.CounterData;
import com.belmetor.carteradigital.libs.dataDB.conf.ParamToolBar;
import com.belmetor.carteradigital.libs.dataDB.conf.RViewConfApp;
import com.belmetor.carteradigital.libs.dataDB.conf.SecurityConfApp;
import com.belmetor.carteradigital.libs.dataDB.conf.ToolBarExt;
import com.belmetor.carteradigital.libs.dataDB.conf.Whatsapp;
import com.belmetor.carteradigital.libs.dataDB.model.Actividades;
import com.belmetor.carteradigital.libs.dataDB.model.Agendados;
import com.belmetor.carteradigital.libs.dataDB.model.BT_Printer;
import com.belmetor.carteradigital.libs.dataDB.model.Campanias;
import com.belmetor.carteradigital.libs.dataDB.model.CarteraAll;
import com.belmetor.carteradigital.libs.dataDB.model.CarteraClientes;
import com.belmetor.carteradigital.libs.dataDB.model.Categoria;
import com.belmetor.carteradigital.libs.dataDB.model.ClientesCampania;
import com.belmetor.carteradigital.libs.dataDB.model.DependeciaPregunta;
import com.belmetor.carteradigital.libs.dataDB.model.DetalleActividades;
import com.belmetor.carteradigital.libs.dataDB.model.DocProspecto;
import com.belmetor.carteradigital.libs.dataDB.model.EncabezadoEncuesta;
import com.belmetor.carteradigital.libs.dataDB.model.EncuestaS;
import com.belmetor.carteradigital.libs.dataDB.model.Fiador;
import com.belmetor.carteradigital.libs.dataDB.model.FileTemp;
import com.belmetor.carteradigital.libs.dataDB.model.Formato;
import com.belmetor.carteradigital.libs.dataDB.model.FormularioG;
import com.belmetor.carteradigital.libs.dataDB.model.FormulariosRS;
import com.belmetor.carteradigital.libs.dataDB.model.GEO_Pic;
import com.belmetor.carteradigital.libs.dataDB.model.GruposAdesco;
import com.belmetor.carteradigital.libs.dataDB.model.GruposEncuesta;
import com.belmetor.carteradigital.libs.dataDB.model.HistorialR;
import com.belmetor.carteradigital.libs.dataDB.model.HistorialRA;
import com.belmetor.carteradigital.libs.dataDB.model.Incidencias;
import com.belmetor.carteradigital.libs.dataDB.model.IndexClass;
import com.belmetor.carteradigital.libs.dataDB.model.Indicadores;
import com.belmetor.carteradigital.libs.dataDB.model.MenuM;
import com.belmetor.carteradigital.libs.dataDB.model.MotivoActividades;
import com.belmetor.carteradigital.libs.dataDB.model.OrganizacionesLocales;
import com.belmetor.carteradigital.libs.dataDB.model.Pregunta;
import com.belmetor.carteradigital.libs.dataDB.model.PreguntaObservada;
import com.belmetor.carteradigital.libs.dataDB.model.PreguntasRespondidasP;
import com.belmetor.carteradigital.libs.dataDB.model.PromesasPago;
import com.belmetor.carteradigital.libs.dataDB.model.Prospecto;
import com.belmetor.carteradigital.libs.dataDB.model.ProspectoCredito;
import com.belmetor.carteradigital.libs.dataDB.model.Reacciones;
import com.belmetor.carteradigital.libs.dataDB.model.Respuesta;
import com.belmetor.carteradigital.libs.dataDB.model.Ruta;
import com.belmetor.carteradigital.libs.dataDB.model.RutaAll;
import com.belmetor.carteradigital.libs.dataDB.model.RutaAnterior;
import com.belmetor.carteradigital.libs.dataDB.model.Solicitudes;
import com.belmetor.carteradigital.libs.dataDB.model.Usuario;
import com.belmetor.carteradigital.libs.dataDB.processModel.Empresa;
import com.belmetor.carteradigital.libs.dataDB.processModel.ImageSend;
import com.belmetor.carteradigital.libs.dataDB.processModel.InfoByAnuncio;
import com.belmetor.carteradigital.libs.dataDB.processModel.InfoByReport;
import com.belmetor.carteradigital.libs.dataDB.processModel.RegistroSync;
import com.belmetor.carteradigital.libs.dataDB.processModel.UsuarioAPP;
import com.belmetor.carteradigital.libs.dataDB.processModel.ValidarRuta;
import com.belmetor.carteradigital.libs.dataDB.responses.Response;
import com.belmetor.carteradigital.libs.dataDB.responses.Response2;
import com.belmetor.carteradigital.libs.dataDB.responses.ResponseAnuncio;
import com.belmetor.carteradigital.libs.dataDB.responses.ResponseCountAnuncio;
import com.belmetor.carteradigital.libs.dataDB.responses.ResponseD;
import com.belmetor.carteradigital.libs.dataDB.responses.ResponseEmpresa;
import com.belmetor.carteradigital.libs.dataDB.responses.ResponseReport;
import com.belmetor.carteradigital.libs.dataDB.responses.ResponseSession;
import com.belmetor.carteradigital.libs.dataDB.sync.AcuerdoParticipante;
import com.belmetor.carteradigital.libs.dataDB.sync.CapacitacionRegistro;
import com.belmetor.carteradigital.libs.dataDB.sync.ClienteDireccion;
import com.belmetor.carteradigital.libs.dataDB.sync.DepositosRegistro;
import com.belmetor.carteradigital.libs.dataDB.sync.DetallePago;
import com.belmetor.carteradigital.libs.dataDB.sync.EncuestaRespondida;
import com.belmetor.carteradigital.libs.dataDB.sync.FileActividad;
import com.belmetor.carteradigital.libs.dataDB.sync.FormularioRespondido;
import com.belmetor.carteradigital.libs.dataDB.sync.GPSGEO;
import com.belmetor.carteradigital.libs.dataDB.sync.GrupoFinalizar;
import com.belmetor.carteradigital.libs.dataDB.sync.GrupoGEO;
import com.belmetor.carteradigital.libs.dataDB.sync.GrupoProspecto;
import com.belmetor.carteradigital.libs.dataDB.sync.Pago;
import com.belmetor.carteradigital.libs.dataDB.sync.PreguntasRespondidas;
import com.belmetor.carteradigital.libs.dataDB.sync.PromesasPagoRegistro;
import com.belmetor.carteradigital.libs.dataDB.sync.ProspectosRechazados;
import com.belmetor.carteradigital.libs.dataDB.sync.RegistroActividades;
import com.belmetor.carteradigital.libs.dataDB.sync.TelefonosCliente;
import com.belmetor.carteradigital.libs.dataDB.sync.Upload;
import com.belmetor.carteradigital.libs.dataDB.sync.VoBoRegistro;
import com.belmetor.carteradigital.libs.widget.Date_Picker;
import com.google.android.material.snackbar.Snackbar;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.IOUtils;

public class Data extends DB {

    /**
     * Base address used only by the company-setup, general-announcement and config-update
     * branches. Other calls go to the company's own wUrl. A system property overrides the built-in
     * default.
     */
    public static final String urlAWS = System.getProperty("carteradigital.urlAWS", "http://203.0.113.10/");
    /**
     * Static, so every Data instance shares one Upload. sync() and syncSocket() replace it,
     * finishSync() sets it to null, and the sync branch of doInBackground and syncSocketComplete
     * read it.
     */
    private static Upload upload = new Upload();
    /**
     * Session key built by request2 from the stored KEY preference, the company ID and the request
     * timestamp. The login, restoreSession, logout and changePass branches decrypt their reply
     * with it, and their finish methods clear it through clearKey.
     */
    private String KEY;
    /**
     * Socket channel used by syncSocket and both sendImage overloads. It is not assigned anywhere
     * in this class, so callers must set it before using those methods.
     */
    public WS io;
    /**
     * Result holders: each is filled by one doInBackground branch and read by the matching part of
     * onPostExecute. Several finish methods set theirs back to null after notifying the listener.
     */
    private ResponseEmpresa empresa;
    private Response data;
    private Response2 data2;
    private ResponseReport responseReport;
    private ResponseD responseDetail;
    private JsonObject buro;
    private ResponseAnuncio rAnuncio;
    private ResponseCountAnuncio rCountAnuncios;
    private ResponseSession RSession;
    private final Gson gson = new Gson();
    /**
     * Base address for company endpoints, set by getUrl() from the stored company config. Requests
     * go to url plus the service name from TypeServices.
     */
    private String url;
    /**
     * Chooses the branch in both doInBackground and onPostExecute. It is compared against
     * TypeServices values, and the string "PUK" falls through to the generic branch.
     */
    private String action;
    /**
     * Sub-selector for third-party queries (action tercero): 1 reports, 2 instalment payment, 3
     * buro lookup, 4 announcements, 5 announcement counts. With any other value a tercero call
     * takes the generic Response branch. onPostExecute resets it to 0 after types 1 to 5.
     */
    private int type = 0;
    /**
     * Carries the public method's arguments to the prepare methods that run on the worker thread.
     * Most prepare methods blank these after use; changePass's values stay until overwritten.
     */
    private String pendingArg1;
    private String pendingArg2;
    private String pendingArg3;
    private Integer pendingNumber2;
    private Integer pendingNumber3;
    /**
     * Receives onLoad progress messages, onProgress percentages during image upload, and the final
     * result in onFinished. Several branches call it without a null check, so every entry point
     * that sets it needs a non-null listener.
     */
    private Listener event;
    private Context context;

    /**
     * Keeps the context for string resources, preferences, permission checks and building a
     * replacement instance after login.
     */
    public Data(Context context) {
        super(context, "CarteraDigital", "ProspeccionCD");
        this.context = context;
    }

    /**
     * Sets url to the company web address from the stored config. If the config has no data block,
     * url keeps its previous value.
     */
    private void getUrl() {
        ResponseEmpresa empresa = getConfE();
        if(empresa.data!=null)
            this.url = empresa.data.wUrl;
    }

    /**
     * Returns the socket address from the company config. When it names localhost, that word is
     * replaced by the host of wUrl. For example, if the text after the double slash in wUrl is
     * srv:8080/ws/, the split steps yield srv:8080/ws/, then srv:8080, then srv, and srv replaces
     * localhost. Any exception, such as wUrl lacking a double slash, is logged and gives null, as
     * does a config without data.
     */
    public String getIOUrl() {
        try {
            ResponseEmpresa empresa = getConfE();
            if (empresa.data != null) {
                String x = empresa.data.IOUrl;
                if (x.contains("localhost")) {
                    x = x.replace("localhost", empresa.data.wUrl.split("//")[1].split("/")[0].split(":")[0]);
                }
                return x;
            }
        }catch (Exception e){
            Home.Log("Error: getIOUrl");
        }
        return null;
    }

    private void getUrl(String url) {
        ResponseEmpresa empresa = getConfE();
        if (empresa.data != null) {

            if (url.toLowerCase().contains("http"))
                this.url = url;
            else
                this.url = empresa.data.wUrl+url;
        }
    }

    /**
     * Runs on a worker thread and always returns null; results travel through the response fields
     * to onPostExecute. Each branch publishes LoadingMSG steps so the listener can show which
     * phase is running.
     */
    @Override
    protected Object doInBackground(Object[] objects) {
        // Company setup: prepareConfEmpresa wipes local data and stores ConfEKey before the
        // request. The reply is decrypted with that same stored key, and the logos are downloaded
        // only when parsing reports SinError.
        if (action.equals(Data.TypeServices.confEmpresa.getValue())) {
            publishProgress(new LoadingMSG(context, R.array.LoadinB1));
            prepareConfEmpresa();
            publishProgress(new LoadingMSG(context, R.array.LoadinB2));
            submit(urlAWS.concat("AWS_CD.ServiceApp.svc/GetSecureData"));
            publishProgress(new LoadingMSG(context, R.array.LoadinB3));
            // ConfEKey here is the value prepareConfEmpresa wrote a moment earlier.
            // finishConfEmpresa later replaces it with a value derived from the parsed response.
            this.empresa = checkResponseEmpresa(AES.decryptE(r, userPref.getUserPref("ConfEKey")), error);
            if (this.empresa.error == TypeError.SinError.getValue()) {
                downloadImgEmpresa();
            }
        } else if (action.equals(Data.TypeServices.login.getValue())) {
            publishProgress(new LoadingMSG(context, R.array.iniciosession1));
            // prepareLogin calls request2, which sets KEY, and then getUrl. So both the decryption
            // key and the target address are ready before submit.
            prepareLogin();
            publishProgress(new LoadingMSG(context, R.array.iniciosession2));
            submit(this.url + action);
            publishProgress(new LoadingMSG(context, R.array.iniciosession3, true));
            // initDB decrypts the reply, stores the session token and repopulates every table.
            // Errors end up in data rather than escaping the task.
            initDB();
        } else if (action.equals(Data.TypeServices.getSID.getValue())) {
            publishProgress(new LoadingMSG(context, R.array.LoadinC1));
            prepareRestoreSession();
            publishProgress(new LoadingMSG(context, R.array.LoadinC2));
            submit(this.url + action);
            publishProgress(new LoadingMSG(context, R.array.LoadinC3));
            try {
                this.RSession = checkResponseSession(AES.decryptE(r, this.KEY, new AES.Listener() {
                    @Override
                    public String onAction(String string) {
                        return AES.decryptE(string, getKey());
                    }
                }), error);
            }catch (Exception e){
                this.RSession = new ResponseSession();
                this.RSession.error = TypeError.Encript.getValue();
                this.RSession.message = "Falta información de empresa.\nError: " + e.getMessage();
            }
        } else if (action.equals(Data.TypeServices.submit.getValue())) {
            publishProgress(new LoadingMSG(context, R.array.Sync1));
            prepareSync();
            publishProgress(new LoadingMSG(context, R.array.Sync2));
            submit(this.url + action);
            publishProgress(new LoadingMSG(context, R.array.Sync3));
            try {
                data2 = checkResponse2(AES.decryptE(r, combine(userPref.getUserPref("SID")), new AES.Listener() {
                    @Override
                    public String onAction(String string) {
                        return AES.decryptE(string, getKey());
                    }
                }), error);
            } catch (Exception e) {
                data2 = new Response2();
                data2.error = TypeError.Encript.getValue();
                data2.message = "Falta información de empresa.\nError: " + e.getMessage();
            }
            if (data2.error == TypeError.SinError.getValue()) {
                // The user row is read once here. Its submitImage flag later chooses between
                // chunked and batch image upload.
                Usuario u = new Usuario().getUsuario();

                // The extra progress step is published only when the server returned image
                // mappings.
                if (data2.images != null && data2.images.size() > 0) {
                    publishProgress(new LoadingMSG(context, R.array.Sync4));
                }

                if (data2.images != null) {
                    // Each returned mapping is matched to the local file by idImagen. The
                    // server-side ids and GPS are copied onto it so the upload below refers to
                    // records the server already knows.
                    for (FileActividad item : data2.images) {
                        FileActividad update = new FileActividad().getFileID(item.idImagen);
                        update.idProspectoS = item.idProspectoS;
                        update.idImagenS = item.idImagenS;
                        update.GPS = item.GPS;
                        update.update();
                    }
                }

                // Runs only after the server answered with SinError, so the records just sent are
                // cleared only when the sync was accepted.
                upload.deleteR();

                // data is an encrypted string and goes through saveTheNew(String); an empty string
                // is skipped. rsp is already a parsed Response and is stored directly.
                if (data2.data != null) {
                    if (!data2.data.equals("")) saveTheNew(data2.data);
                }

                if (data2.rsp != null) {
                    saveTheNew(data2.rsp);
                }

                Func_Proyect p = new Func_Proyect();
                // The initialized and unsynced flags given to sync() are passed on to the category
                // recalculation.
                p.reValueCate(upload.I, upload.G);

                List<FileActividad> f = new FileActividad().getAll();
                int size = f.size();
                // The pending image count is reported before uploading, taken from the list that
                // the loop below walks.
                setCount(event, f.size());
                // Chunk length in base64 characters comes from the app config; a stored 0 means
                // unset, so 4096 is used.
                int length = new ConfApp().getConf().sizeLengthImg;
                if (length == 0) {
                    length = 4096;
                }

                if (u.submitImage != 0) {
                    int count = 1;

                    // Chunked path: each file's base64 text is cut into parts of length characters
                    // and sent through sendPart. The loop stops at the first file whose last
                    // response is not SinError, leaving that file and the rest stored for a later
                    // sync.
                    for (FileActividad item : f) {
                        publishProgress(new LoadingMSG(context, R.array.SyncImg1, count, size));

                        ImageSend i = new ImageSend();
                        i.idPregunta = item.idPregunta;
                        i.idFormulario = item.idFormulario;
                        i.idProspectoS = item.idProspectoS;
                        i.idGestor = Home.getInstance.u.idGestor;
                        i.sessionid = Home.getInstance.u.token;
                        i.idImagenS = item.idImagenS;
                        i.GPS = item.GPS;
                        // The file is flagged as belonging to a prospect when either of its
                        // answered-question ids is set.
                        i.prospecto = item.idPreguntaR != null || item.idPreguntaRS != null;
                        // Number of chunks, rounded up. For example, 10000 base64 characters with
                        // length 4096 gives 10000 / 4096 = 2.44, so 3 parts.
                        i.size = (int) Math.ceil(item.getB64().length() / (double) length);
                        publishProgress(new LoadingMSG(context, R.array.SyncImg2, count, size));
                        // partS is static and counts up in sendPart, so it is zeroed before each
                        // file for that file's chunk counting. It is zeroed again afterwards so
                        // the next caller starts clean.
                        partS = 0;
                        sendPart(0, length, 1, item.getB64(), i, TypeServices.submitImage.getValue(), event);
                        partS = 0;
                        publishProgress(new LoadingMSG(context, R.array.SyncImg3, count, f.size()));
                        // data2 now holds the reply to the last chunk sent. Only a fully accepted
                        // file is deleted locally and counted.
                        if (data2.error == TypeError.SinError.getValue()) {
                            item.delete();
                            if (event != null) event.onProgress(toPercent(total));
                            count++;
                        } else {
                            break;
                        }
                    }
                } else {

                    // Batch path: every file is tagged with the prospect flag, device identifiers
                    // and an alias copied from its name. All files then go in one submitImageByte
                    // call.
                    for (FileActividad a : f) {
                        a.prospecto = a.idPreguntaR != null || a.idPreguntaRS != null;

                        a.IMEI = getIMEI();
                        a.UID = getSerial();
                        a.alias = a.nombre;
                    }

                    if (f.size() > 0) {
                        // Skipped when no files are pending, so data2 keeps the sync reply.
                        // Otherwise the image reply replaces it and is parsed without AES
                        // decryption.
                        submitImageByte(f, url + TypeServices.submitImage.getValue(), upload.parcial);
                        data2 = checkResponse2(r, error);
                    }
                }

                publishProgress(new LoadingMSG(context, R.array.Sync4));
            }
        } else if (action.equals(Data.TypeServices.ruta.getValue())) {
            publishProgress(new LoadingMSG(context, R.array.LoadinC1));
            prepareValidarRuta();
            publishProgress(new LoadingMSG(context, R.array.LoadinC2));
            submit(this.url + action);
            publishProgress(new LoadingMSG(context, R.array.LoadinC3));
            try {
                this.data = checkResponse(AES.decryptE(r, combine(userPref.getUserPref("SID")), new AES.Listener() {
                    @Override
                    public String onAction(String string) {
                        return AES.decryptE(string, getKey());
                    }
                }), error);
            } catch (Exception e) {
                this.data = new Response();
                this.data.error = TypeError.Encript.getValue();
                this.data.message = "Falta información de empresa.\nError: " + e.getMessage();
            }
        } else if (action.equals(Data.TypeServices.logout.getValue())) {
            // Logout publishes no progress messages. Its body was encrypted through request2, so
            // the reply is decrypted with KEY.
            prepareLogout();
            submit(url + action);
            try {
                this.RSession = checkResponseSession(AES.decryptE(r, this.KEY, new AES.Listener() {
                    @Override
                    public String onAction(String string) {
                        return AES.decryptE(string, getKey());
                    }
                }), error);
            }catch (Exception e){
                this.RSession = new ResponseSession();
                this.RSession.error = TypeError.Encript.getValue();
                this.RSession.message = "Falto logout.\nError: " + e.getMessage();
            }
        } else if (action.equals(Data.TypeServices.modificarPass.getValue())) {
            // Password change also uses request2, so the reply is decrypted with KEY rather than
            // the SID-based key.
            publishProgress(new LoadingMSG(context, R.array.LoadinC1));
            prepareChangePass();
            publishProgress(new LoadingMSG(context, R.array.LoadinC2));
            submit(this.url + action);
            publishProgress(new LoadingMSG(context, R.array.LoadinC3));
            try {
                this.data = checkResponse(AES.decryptE(r, this.KEY, new AES.Listener() {
                    @Override
                    public String onAction(String string) {
                        return AES.decryptE(string, getKey());
                    }
                }), error);
            } catch (Exception e) {
                this.data = new Response();
                this.data.error = TypeError.Encript.getValue();
                this.data.message = "Falta información de empresa.\nError: " + e.getMessage();
            }
        } else if(type == 1 && action.equals(Data.TypeServices.tercero.getValue())){
            // Third-party type 1 (reports): consultaTercero already built u before execution, so
            // the branch only submits and parses into ResponseReport.
            publishProgress(new LoadingMSG(context, R.array.LoadinB2));
            submit(this.url + action);
            publishProgress(new LoadingMSG(context, R.array.LoadinB3));
            try {
                this.responseReport = checkResponseR(AES.decryptE(r, combine(userPref.getUserPref("SID")), new AES.Listener() {
                    @Override
                    public String onAction(String string) {
                        return AES.decryptE(string, getKey());
                    }
                }), error);
            } catch (Exception e) {
                this.responseReport = new ResponseReport();
                this.responseReport.error = TypeError.Encript.getValue();
                this.responseReport.message = "Falta información de empresa.\nError: " + e.getMessage();
            }
        }else if(type == 2 && action.equals(Data.TypeServices.tercero.getValue())){
            // Type 2 (instalment payment): the raw reply is parsed first, then that result is
            // replaced by the parse of the decrypted text, or by the Encript fallback if
            // decryption throws.
            publishProgress(new LoadingMSG(context, R.array.LoadinB2));
            submit(this.url + action);
            publishProgress(new LoadingMSG(context, R.array.LoadinB3));
            this.responseDetail = checkResponseD(r, error);
            try {
                this.responseDetail = checkResponseD(AES.decryptE(r, combine(userPref.getUserPref("SID")), new AES.Listener() {
                    @Override
                    public String onAction(String string) {
                        return AES.decryptE(string, getKey());
                    }
                }), error);
            } catch (Exception e) {
                this.responseDetail = new ResponseD();
                this.responseDetail.error = TypeError.Encript.getValue();
                this.responseDetail.message = "Falta información de empresa.\nError: " + e.getMessage();
            }
        }else if(type == 3 && action.equals(Data.TypeServices.tercero.getValue())){
            // Type 3 (buro): the reply stays a generic JsonObject. Errors are written as error and
            // message properties instead of typed fields.
            publishProgress(new LoadingMSG(context, R.array.LoadinC2));
            submit(this.url + action);
            publishProgress(new LoadingMSG(context, R.array.LoadinC3));
            try {
                this.buro = checkResponseBuro(AES.decryptE(r, combine(userPref.getUserPref("SID")), new AES.Listener() {
                    @Override
                    public String onAction(String string) {
                        return AES.decryptE(string, getKey());
                    }
                }), error);
            } catch (Exception e) {
                this.buro = new JsonObject();
                this.buro.addProperty("error", TypeError.Encript.getValue());
                this.buro.addProperty("message", "Falta información de empresa.\nError: " + e.getMessage());
            }
        }else if(type == 4 && action.equals(Data.TypeServices.tercero.getValue())){

            //Obtener anuncios generales
            prepareAnuncioBelmetor();
            // Type 4 (announcements) makes two requests. The general list goes to the shared base
            // address in the plain JSON left in u by prepareAnuncioBelmetor, and its reply is
            // parsed without decryption.
            submit(urlAWS.concat("AWS_CD.ServiceApp.svc/GetData"));
            ResponseAnuncio respGeneral = null;
            try {
                respGeneral = checkResponseAnuncios(r, error);
            }catch(Exception e){
                respGeneral = new ResponseAnuncio();
                respGeneral.error = TypeError.Encript.getValue();
                respGeneral.message = "Falta información de empresa.\nError: " + e.getMessage();
            }
            //Obtener anuncios de la Empresa
            ResponseAnuncio respEmpresa = null;
            // The company request runs only when the general one succeeded. Its body is
            // re-encrypted with request1 from the same JSON kept in pendingArg1.
            if(respGeneral.error == TypeError.SinError.getValue()) {
                prepareAnuncioEmpresa();
                submit(url + action);
                try {
                    respEmpresa = checkResponseAnuncios(AES.decryptE(r, combine(userPref.getUserPref("SID")), new AES.Listener() {
                        @Override
                        public String onAction(String string) {
                            return AES.decryptE(string, getKey());
                        }
                    }), error);
                } catch (Exception e) {
                    respEmpresa = new ResponseAnuncio();
                    respEmpresa.error = TypeError.Encript.getValue();
                    respEmpresa.message = "Falta información de empresa.\nError: " + e.getMessage();
                }
            }
            //Unir ambos objetos
            this.rAnuncio = new ResponseAnuncio();
            this.rAnuncio.error = respGeneral.error;
            this.rAnuncio.message = respGeneral.message;
            // When the company request was skipped, data is an empty list rather than null.
            this.rAnuncio.data = respEmpresa != null ? respEmpresa.data : new ArrayList<>();
            this.rAnuncio.data2 = respGeneral.data;

        }else if(type == 5 && action.equals(Data.TypeServices.tercero.getValue())){
            //Obtener conteo de anuncios generales
            prepareCountAnuncioBelmetor();
            // Type 5 (announcement counts) follows the same two-step pattern: first the general
            // count in plain JSON, then the company count encrypted with request1.
            submit(urlAWS.concat("AWS_CD.ServiceApp.svc/GetData"));
            ResponseCountAnuncio rAnuncioCountGeneral = null;
            try{
                rAnuncioCountGeneral = checkResponseCountAnuncios(r, error);
            }catch(Exception e){
                rAnuncioCountGeneral = new ResponseCountAnuncio();
                rAnuncioCountGeneral.error = TypeError.Encript.getValue();
                rAnuncioCountGeneral.message = "Falta información de empresa.\nError: " + e.getMessage();
            }

            //Obtener conteo de anuncios de Empresa
            ResponseCountAnuncio rAnuncioCountEmpresa = null;
            if(rAnuncioCountGeneral.error == TypeError.SinError.getValue()) {
                prepareCountAnuncioEmpresa();
                submit(url + action);
                try {
                    rAnuncioCountEmpresa = checkResponseCountAnuncios(AES.decryptE(r, combine(userPref.getUserPref("SID")), new AES.Listener() {
                        @Override
                        public String onAction(String string) {
                            return AES.decryptE(string, getKey());
                        }
                    }), error);
                } catch (Exception e) {
                    rAnuncioCountEmpresa = new ResponseCountAnuncio();
                    rAnuncioCountEmpresa.error = TypeError.Encript.getValue();
                    rAnuncioCountEmpresa.message = "Falta información de empresa.\nError: " + e.getMessage();
                }
            }
            //Unir ambos conteos
            this.rCountAnuncios = new ResponseCountAnuncio();
            this.rCountAnuncios.error = rAnuncioCountGeneral.error;
            this.rCountAnuncios.message = rAnuncioCountGeneral.message;
            // The counts are added when both requests ran. For example, 3 general and 2 company
            // gives 5; if the company request was skipped, only the general 3 is returned.
            this.rCountAnuncios.newAnuncios = rAnuncioCountEmpresa != null ? rAnuncioCountEmpresa.newAnuncios + rAnuncioCountGeneral.newAnuncios : rAnuncioCountGeneral.newAnuncios;
        }else if (action.equals(Data.TypeServices.confUpdate.getValue())) {
            // Config update posts to the Get_ID endpoint on the shared base address. Its reply is
            // URI-base64 decoded instead of AES-decrypted.
            prepareConfUpdate();
            submit(urlAWS.concat("AWS_CD.ServiceApp.svc/Get_ID"));
            empresa = checkResponseEmpresa(new Extra().URIB64Decode(r), error);
        } else {
            // Generic branch for every other action, including PUK and tercero calls with type 0.
            // The reply is decrypted with the SID-based key into a Response.
            publishProgress(new LoadingMSG(context, R.array.LoadinC2));
            submit(this.url + action);
            publishProgress(new LoadingMSG(context, R.array.LoadinC3));
            try {
                this.data = checkResponse(AES.decryptE(r, combine(userPref.getUserPref("SID")), new AES.Listener() {
                    @Override
                    public String onAction(String string) {
                        return AES.decryptE(string, getKey());
                    }
                }), error);
            } catch (Exception e) {
                this.data = new Response();
                this.data.error = TypeError.Encript.getValue();
                this.data.message = "Falta información de empresa.\nError: " + e.getMessage();
            }
        }

        return null;
    }

    /**
     * Runs on the main thread after doInBackground and uses the same dispatch order. Each finish
     * method or branch passes its result to event.onFinished.
     */
    @Override
    protected void onPostExecute(Object o) {
        if (action.equals(Data.TypeServices.confEmpresa.getValue())) {
            finishConfEmpresa();
        } else if (action.equals(Data.TypeServices.login.getValue())) {
            finishLogin();
        } else if (action.equals(Data.TypeServices.getSID.getValue())) {
            finishRestoreSession();
        } else if (action.equals(Data.TypeServices.submit.getValue())) {
            finishSync();
        } else if (action.equals(Data.TypeServices.ruta.getValue())) {
            finishValidarRuta();
        } else if (action.equals(Data.TypeServices.logout.getValue())) {
            finishLogout();
        } else if (action.equals(Data.TypeServices.modificarPass.getValue())) {
            finishChangePass();
        } else if(type == 1 && action.equals(Data.TypeServices.tercero.getValue())){
            // type is reset before notifying, so the third-party selector does not carry over to a
            // later call on this object.
            type = 0;
            event.onFinished(responseReport);
        } else if(type == 2 && action.equals(Data.TypeServices.tercero.getValue())){
            type = 0;
            event.onFinished(responseDetail);
        }else if(type == 3 && action.equals(Data.TypeServices.tercero.getValue())){
            type = 0;
            event.onFinished(buro);
        }else if(type == 4 && action.equals(Data.TypeServices.tercero.getValue())){
            type = 0;
            event.onFinished(rAnuncio);
        }else if(type == 5 && action.equals(Data.TypeServices.tercero.getValue())){
            type = 0;
            event.onFinished(rCountAnuncios);
        } else if (action.equals(Data.TypeServices.confUpdate.getValue())) {
            finishConfUpdate();
        } else {
            event.onFinished(data);
        }
    }

    /**
     * Forwards the first published item, normally a LoadingMSG, to the listener. If none was
     * published it passes null.
     */
    @Override
    protected void onProgressUpdate(Object... progress) {
        super.onProgressUpdate(progress);
        if (event != null) {
            event.onLoad(progress != null && progress.length > 0 ? progress[0] : null);
        }
    }

    /**
     * Function-> Enviar imagenes por partes
     */

    private static int partS;
    /**
     * Builds a fresh image request: t is the current yyyyMMddHHmm stamp, and token encrypts
     * "t,idGestor,idToken" with the 32-character key from the KEY preference, the company ID and
     * t. Each call adds 20 to partS, which sendPart2 compares with the chunk index. Starting from
     * partS 0 and index 1, partS becomes 20, so chunks 1 to 19 reuse this token. At index 20,
     * partS equals index and a new token is built, moving partS to 40.
     */
    private void sendPart(int i, int l, int index, String b64, ImageSend send, String name, Listener event) {
        partS = partS + 20;

        ReqImg ri = new ReqImg();
        ri.t = new Date_Picker.DateTime().getCustomDateCodE("yyyyMMddHHmm");
        ri.token =
                AES.encryptE(ri.t.concat(",").concat(String.valueOf(Home.getInstance.u.idGestor)).concat(",").concat(String.valueOf(Home.getInstance.u.idToken))
                        , combine(userPref.getUserPref("KEY"), getConfE().data.ID, ri.t));
        ri.u = send;
        ri.sid = userPref.getUserPref("SID");
        ri.prepare();
        sendPart2(i, l, index, b64, send, ri, name, combine(userPref.getUserPref("SID")) , event);
    }

    /**
     * Sends one chunk per call and recurses for the next while the server accepts them. For base64
     * length 10000 and l 4096, the slices are [0,4096), [4096,8192) and [8192,10000), numbered n =
     * 1, 2, 3. After chunk 1 is accepted, index becomes 2 and progress is (int)(2 * 100 / 3) = 66.
     */
    private void sendPart2(int i, int l, int index, String b64, ImageSend send, ReqImg ri, String name, String key, Listener event) {
        // When the running chunk index catches up with partS, sendPart re-enters and rebuilds ri
        // with a new timestamp and token before this chunk is sent.
        if (partS <= index) {
            sendPart(i, l, index, b64, send, name, event);
        } else {
            ri.n = index;
            ri.b64 = b64.substring(i, Math.min((i + l), b64.length()));
            // r and error are reset before every submit, so each parse sees only this chunk's
            // reply.
            u = "<pre>" + ri.toString() + "</pre>";
            r = "";
            error = 1;
            submit(this.url + name);

            try {
                // key is the SID-based key given by sendPart; the callback decrypts nested parts
                // with getKey().
                this.data2 = checkResponse2(AES.decryptE(r, key, new AES.Listener() {
                    @Override
                    public String onAction(String string) {
                        return AES.decryptE(string, getKey());
                    }
                }), error);
            }catch (Exception e){
                this.data2 = new Response2();
                this.data2.error = TypeError.Encript.getValue();
                this.data2.message = "Falta información de empresa.\nError: " + e.getMessage();
            }

            // Recursion stops after the chunk that reaches the end of the string, or at the first
            // reply that is not SinError. data2 is left holding that last reply for doInBackground
            // to check.
            if((i + l) < b64.length() && data2.error == TypeError.SinError.getValue()) {
                ++index;
                event.onProgress((int) (index * 100.0f / send.size));
                sendPart2((i + l), l, index, b64, send, ri, name, key, event);
            }
        }
    }

    /**
     * True only when the permission is currently granted to the app.
     */
    public static boolean checkPermission(Context mContext, String permission) {
        int result = ActivityCompat.checkSelfPermission(mContext, permission);
        return result == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * context must be an Activity because of the casts. When Android recommends explaining the
     * request, a snackbar shows the message and the OK action triggers the request; otherwise the
     * request is made directly with REQUEST_CODE.
     */
    public static void requestPermissions(Context context, final String permission, int stringId, final int REQUEST_CODE) {
        if (ActivityCompat.shouldShowRequestPermissionRationale((Activity) context, permission)) {
            showSnackbar(context, stringId, view -> ActivityCompat.requestPermissions((Activity) context, new String[]{permission}, REQUEST_CODE));
        } else {
            ActivityCompat.requestPermissions((Activity) context, new String[]{permission}, REQUEST_CODE);
        }
    }

    /**
     * The snackbar stays until dismissed and is attached to the activity's root content view.
     */
    private static void showSnackbar(Context context, int mainTextStringId, View.OnClickListener listener) {
        Snackbar.make(((Activity) context).findViewById(android.R.id.content), context.getString(mainTextStringId),
                Snackbar.LENGTH_INDEFINITE)
                .setAction(context.getString(android.R.string.ok), listener).show();
    }

    private void clearKey() {
        KEY = null;
    }

    /**
     * Without READ_PHONE_STATE it returns "not_permission" and posts the permission prompt to the
     * main looper, because this runs on the worker thread during login and password change. On
     * Android 10 and later it returns ANDROID_ID. From 8.0 to 9 it uses getImei, and earlier
     * versions use getDeviceId, with ANDROID_ID as the fallback when telephony throws or is
     * absent. A null or empty result, or any other exception, gives "not_found".
     */
    public String getIMEI() {
        String IMEI = "";
        if (!checkPermission(context, Manifest.permission.READ_PHONE_STATE)) {
            new Handler(Looper.getMainLooper()).post(() -> requestPermissions(context, Manifest.permission.READ_PHONE_STATE, R.string.permission_read_phone, 0));
            return "not_permission";
        } else {
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    IMEI = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
                } else {
                    TelephonyManager telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                    if (telephony != null) {
                        try {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                                IMEI = telephony.getImei();
                            else if (telephony.getDeviceId() != null)
                                IMEI = telephony.getDeviceId();
                        } catch (Exception e) {
                            IMEI = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
                        }

                    } else {
                        IMEI = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
                    }
                }

                if (IMEI == null || IMEI.isEmpty()) {
                    IMEI = "not_found";
                }
            } catch (Exception ex) {
                Home.Log("Error:getIMEI");
                if (Home.debug)
                    ex.printStackTrace();
                IMEI = "not_found";
            }
        }
        return IMEI;
    }

    /**
     * Same permission gate and "not_permission" result as getIMEI. It reads Build.getSerial on 8.0
     * and later and Build.SERIAL before that. When reading throws, the getIMEI value is used
     * instead, and an empty or null value becomes "not_found".
     */
    public String getSerial() {
        if (!checkPermission(context, Manifest.permission.READ_PHONE_STATE)) {
            new Handler(Looper.getMainLooper()).post(() -> requestPermissions(context, Manifest.permission.READ_PHONE_STATE, R.string.permission_read_phone, 0));
            return "not_permission";
        }
        String serial;
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                serial = Build.getSerial();
            } else {
                serial = Build.SERIAL;
            }
        } catch (Exception e) {
            Home.Log("Error:getSerial");
            serial = getIMEI();
        }


        if (serial == null || serial.isEmpty()) {
            serial = "not_found";
        }

        return serial;
    }

    /**
     * Request envelope for calls made after login. The token encrypts "t,idGestor,idToken" with
     * the key from KEY, the company ID and t. The payload is encrypted with the SID-based key, so
     * a session must already be stored.
     */
    private String request1(String json) {
        Request r = new Request();
        r.t = new Date_Picker.DateTime().getCustomDateCodE("yyyyMMddHHmm");
        r.token = AES.encryptE(r.t.concat(",").concat(String.valueOf(Home.getInstance.u.idGestor))
                .concat(",").concat(String.valueOf(Home.getInstance.u.idToken)), combine(userPref.getUserPref("KEY"), getConfE().data.ID, r.t));
        r.req = AES.encryptE(json, combine(userPref.getUserPref("SID")));
        return r.toString();
    }


    /**
     * Request envelope for calls made without an established SID. The key from KEY, the company ID
     * and t is kept in this.KEY so doInBackground can decrypt the reply with the same value. The
     * token is a second timestamp read, encrypted with that key.
     */
    private String request2(String json) {
        Request r = new Request();
        r.t = new Date_Picker.DateTime().getCustomDateCodE("yyyyMMddHHmm");
        this.KEY = combine(userPref.getUserPref("KEY"), getConfE().data.ID, r.t);
        r.token = AES.encryptE(new Date_Picker.DateTime().getCustomDateCodE("yyyyMMddHHmm"), this.KEY);
        r.req = AES.encryptE(json, this.KEY);
        return r.toString();
    }

    /**
     * Function-> Actualizar configuración
     */

    public void confUpdate(String IP, Listener e) {
        // Plain JSON config lookup by IP. It needs no session and no stored key, only an
        // unexecuted task instance.
        action = Data.TypeServices.confUpdate.getValue();
        event = e;
        pendingArg1 = IP;
        r = "";
        error = 1;
        executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * The body is ReqEmpresa's toString2 form carrying the IP, sent without AES, matching the
     * URI-base64 decoding of the reply.
     */
    private void prepareConfUpdate() {
        ReqEmpresa req = new ReqEmpresa();
        req.a = pendingArg1;
        u = "<pre>" + req.toString2() + "</pre>";
        pendingArg1 = "";
    }

    /**
     * The listener receives the parsed company response; the field is then cleared.
     */
    private void finishConfUpdate() {
        event.onFinished(empresa);
        empresa = null;
    }

    /**
     * Function-> Configuración de empresa
     */

    public void confEmpresa(String apiKey, Listener e) {
        // Starts company setup with the API key. prepareConfEmpresa erases all local data before
        // the request is sent.
        action = Data.TypeServices.confEmpresa.getValue();
        event = e;
        pendingArg1 = apiKey;
        r = "";
        error = 1;
        executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Order matters. The database and keystore are reset, and the API key is saved as KEY, which
     * every later key derivation reads. Empresa.toString() is stored as ConfEKey before the
     * request is encrypted with it, because doInBackground decrypts the reply using that stored
     * preference.
     */
    private void prepareConfEmpresa() {
        Empresa emp = new Empresa();
        ReqEmpresa req = new ReqEmpresa();
        emp.apiKey = pendingArg1;
        req.b = pendingArg1;
        emp.action = "Login";
        deleteDatabase();
        resetDB2();
        ks.deleteKey();
        ks.createNewKeys();
        String KEYc = emp.toString();
        userPref.setUserPref("KEY", pendingArg1);
        userPref.setUserPref("ConfEKey", KEYc);
        req.c = AES.encryptE(gson.toJson(emp), KEYc);
        u = "<pre>" + req.toString() + "</pre>";
        pendingArg1 = "";
    }

    /**
     * The PCL token is cleared whether or not setup succeeded. On success the database is reset
     * again and all drafts are dropped. ConfEKey is then re-derived from the response and KEY, and
     * the whole response is saved as the JSON that getConfE reads for every later call.
     */
    private void finishConfEmpresa() {
        userPref.setUserPref(ptkn, "");

        if (empresa.error == TypeError.SinError.getValue()) {
            resetDB2();
            clearBorradorAll();
            userPref.setUserPref("ConfEKey", empresa.toString(userPref.getUserPref("KEY")));
            userPref.setUserPref(confEmpresa, new Gson().toJson(empresa));
        }
        event.onFinished(empresa);
        empresa = null;
    }

    /**
     * Function-> Login
     */

    private String ptkn = "PCLToken";
    /**
     * Preference key holding the company config JSON, written by finishConfEmpresa and read by
     * getConfE.
     */
    private String confEmpresa = "confEmpresa";

    /**
     * Credentials are held in fields only until prepareLogin runs on the worker thread, which
     * blanks them.
     */
    public void login(String user, String pass, Listener e) {
        action = Data.TypeServices.login.getValue();
        event = e;
        pendingArg1 = user;
        pendingArg2 = pass;
        r = "";
        error = 1;
        executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * The body carries credentials, both device identifiers, the current date and time, a fixed
     * app version and the PCL token from preferences. It is encrypted with request2 so the reply
     * can be decrypted with KEY.
     */
    private void prepareLogin() {
        UsuarioAPP app = new UsuarioAPP();
        app.usuario = pendingArg1;
        app.clave = pendingArg2;
        app.IMEI = getIMEI();
        app.UID = getSerial();
        app.fecha = new Date_Picker.DateTime().getDateTime();
        app.version = "3.2";
        app.PCLToken = userPref.getUserPref(ptkn);
        u = "<pre>" + request2(app.toString()) + "</pre>";
        getUrl();
        pendingArg1 = "";
        pendingArg2 = "";
    }

    /**
     * Turns the login reply into the local database. A decryption failure becomes an ErrorParse
     * response. On success the session token is stored as both SID and DBKEY before the database
     * is reopened, since later encryption and storage depend on it. Every failure path ends in
     * thrownError, which clears those two preferences again.
     */
    private void initDB() {
        try {
            data = checkResponse(AES.decryptE(r, this.KEY, new AES.Listener() {
                @Override
                public String onAction(String string) {
                    return AES.decryptE(string, getKey());
                }
            }), error);
        } catch (Exception e) {
            // Only fires when decryption or parsing throws. checkResponse itself never throws, so
            // otherwise data is always a non-null Response.
            thrownError(TypeError.ErrorParse.getValue(), "Falta información de empresa", "");
        }
        if (data.error == TypeError.SinError.getValue()) {
            try {
                if (data.usuario != null) {
                    deleteDatabase();
                    userPref.setUserPref("SID", data.usuario.token);
                    userPref.setUserPref("DBKEY", data.usuario.token);
                    openOrcreateDatabase();
                } else {
                    // A reply without a user is treated as a configuration error, and the method
                    // stops before any table is written.
                    thrownError(TypeError.Configuracion.getValue(), "Falta información de usuario", "U");
                    return;
                }
            } catch (Exception e) {
                thrownError(TypeError.ErrorParse.getValue(), "Creación de Base de datos", e.getMessage());
            }
            try {
                // The server can ask for the secondary store to be reset through the resetDB2 flag
                // on the user.
                if (data.usuario.resetDB2 == 1){
                    resetDB2();
                }

                // Each credit row's result text is converted from CSV to JSON before insertion,
                // and null becomes an empty string. The same is done for requests, campaign
                // clients and groups below.
                if (data.carteraClientes != null) {
                    for (CarteraClientes item : data.carteraClientes) {
                        if (item.result != null)
                            item.result = csvToJSON(item.result);
                        else
                            item.result = "";
                    }
                }

                if (data.solicitudes != null) {
                    for (Solicitudes item : data.solicitudes) {
                        if (item.result != null)
                            item.result = csvToJSON(item.result);
                        else
                            item.result = "";
                    }
                }

                if (data.clientesCampania != null) {
                    for (ClientesCampania item : data.clientesCampania) {
                        if (item.result != null)
                            item.result = csvToJSON(item.result);
                        else
                            item.result = "";
                    }
                }

                if (data.grupos != null) {
                    for (GruposAdesco item : data.grupos) {
                        if (item.result != null)
                            item.result = csvToJSON(item.result);
                        else
                            item.result = "";
                    }
                }
            } catch (Exception e) {
                thrownError(TypeError.ErrorParse.getValue(), "Fallo en leer configuración de créditos", e.getMessage());
                return;
            }
            try {
                // First pass: tables are created and filled without append between setCount and
                // getCount. insert reports a missing menu or app config by overwriting data
                // through thrownError, which the next check reads.
                setCount(event);
                createTables();
                insert(false);
                getCount();
                // A configuration error discards the partly filled database and closes it, so the
                // listener receives the error message.
                if (data.error == TypeError.Configuracion.getValue()) {
                    deleteDatabase();
                    removeListener();
                    close();
                } else {
                    // Second pass with append true, which also sets culture info and marks
                    // scheduled clients and groups. The category counters are then built from menu
                    // types 1, 2 and 3.
                    createTables();
                    insert(true);

                    categoriaIndividual(new MenuM().getCategoriasM(1));
                    categoriaGrupal(new MenuM().getCategoriasM(2));
                    categoriaOrg(new MenuM().getCategoriasM(3));

                    removeListener();
                    data.usuario.login = 1;
                    // The route flag is set to 2 only when the server sent at least one route row.
                    if (data.ruta != null && data.ruta.size() > 0)
                        data.usuario._ruta = 2;
                    // The PCL token is kept only when at least one survey row was stored;
                    // otherwise an empty token is saved.
                    String pcl = "";
                    if (new EncuestaS().selectCount() != 0)
                        pcl = data.usuario.PCLToken;
                    userPref.setUserPref(ptkn, pcl);
                    data.usuario.update();
                    clearBorrador();
                    close();
                }
            } catch (Exception e) {
                thrownError(TypeError.ErrorParse.getValue(), "Fallo al guardar información", e.getMessage());
                if(Home.debug)
                    e.printStackTrace();
            }
        }else{
            // A rejected login leaves no session key or database key behind.
            userPref.clear("SID");
            userPref.clear("DBKEY");
        }
    }

    /**
     * Each createTable call gets the table class followed by the classes given as related to it.
     * The two union views and the history view are created from tables listed in this method.
     */
    private void createTables() {
        createTable(IndexClass.class);
        createTable(Usuario.class);
        createTable(BT_Printer.class);
        createTable(ConfApp.class);
        createTable(Actividades.class);
        createTable(DetalleActividades.class, Actividades.class);
        createTable(OrganizacionesLocales.class);
        createTable(GruposAdesco.class, OrganizacionesLocales.class);
        createTable(Reacciones.class, DetalleActividades.class, Actividades.class);
        createTable(MotivoActividades.class, Actividades.class);
        createTable(Indicadores.class);
        createTable(Campanias.class);
        createTable(Solicitudes.class);
        createTable(CarteraClientes.class, OrganizacionesLocales.class);
        createTable(ClientesCampania.class, Campanias.class);
        createTable(PromesasPago.class, CarteraClientes.class);
        createTable(Fiador.class, CarteraClientes.class);
        createTable(MenuM.class);
        createTable(Formato.class);
        createTable(EncuestaS.class);
        createTable(FormularioG.class);
        createTable(GruposEncuesta.class, EncuestaS.class);
        createTable(Pregunta.class, EncuestaS.class, Formato.class, FormularioG.class);
        createTable(Respuesta.class, Pregunta.class);
        createTable(DependeciaPregunta.class, Pregunta.class);
        createTable(EncabezadoEncuesta.class, EncuestaS.class, Pregunta.class);
        createTable(GEO_Pic.class);
        createTable(Counter.class);
        createTable(CounterData.class, Counter.class);
        createTable(BuroC.class);
        createTable(BuroParam.class, BuroC.class);
        createTable(BuroParamOption.class, BuroParam.class);
        createTable(ToolBarExt.class);
        createTable(ParamToolBar.class, ToolBarExt.class);
        createTable(ConfCobro.class);
        createTable(SecurityConfApp.class);
        createTable(RViewConfApp.class);
        createTable(ConfGestion.class);
        createTable(Whatsapp.class);
        createTable(ConfigGeocode.class);
        createTable(Categoria.class);
        //Create views
        createUnionView(CarteraAll.class, CarteraClientes.class, ClientesCampania.class, Prospecto.class, Solicitudes.class);

        createTable(TelefonosCliente.class);
        createTable(RegistroActividades.class, Reacciones.class, DetalleActividades.class
                , Actividades.class, MotivoActividades.class, Prospecto.class, OrganizacionesLocales.class);
        createTable(PromesasPagoRegistro.class, RegistroActividades.class);
        createTable(DetallePago.class, RegistroActividades.class);
        createTable(Pago.class, RegistroActividades.class);
        createTable(PreguntaObservada.class);
        createTable(Prospecto.class);
        createTable(FormulariosRS.class);
        createTable(DocProspecto.class, Prospecto.class);
        createTable(Ruta.class, Actividades.class, CarteraClientes.class);
        createTable(Agendados.class, CarteraClientes.class, GruposAdesco.class);
        createTable(RutaAnterior.class, CarteraClientes.class, GruposAdesco.class);
        createTable(GrupoProspecto.class, Prospecto.class, GruposAdesco.class);
        createTable(GrupoFinalizar.class);
        createTable(ProspectosRechazados.class);
        createTable(ProspectoCredito.class, CarteraClientes.class, EncuestaS.class);
        createTable(PreguntasRespondidasP.class);
        createTable(AcuerdoParticipante.class);
        createTable(HistorialR.class);
        createTable(ClienteDireccion.class);
        createTable(GrupoGEO.class);
        createTable(Incidencias.class);

        createTable(CapacitacionRegistro.class, RegistroActividades.class);
        createTable(VoBoRegistro.class, RegistroActividades.class);
        createTable(DepositosRegistro.class, RegistroActividades.class);

        createTable(GPSGEO.class);
        createTable(EncuestaRespondida.class);
        createTable(FormularioRespondido.class);
        createTable(PreguntasRespondidas.class);
        createTable(FileActividad.class);
        createTable(FileTemp.class);

        //Create views
        createUnionView(RutaAll.class, Ruta.class, Agendados.class, RutaAnterior.class);
        // Template row for the history view: its five id fields are set to -1 before it is given
        // to createView together with the joined classes.
        HistorialRA ra = new HistorialRA();
        ra.idReaccion = -1;
        ra.idDetalle = -1;
        ra.idCredito = -1;
        ra.idMotivo = -1;
        ra.idSolicitud = -1;
        createView(ra, RegistroActividades.class, Actividades.class, Reacciones.class, DetalleActividades.class, CarteraClientes.class, MotivoActividades.class,Solicitudes.class);
    }

    /**
     * Loads the parsed Response into the tables. Child rows get their parent's id copied before
     * insertion, such as geoPic rows taking the group, client or guarantor id. A missing menu
     * records a configuration error and returns before formats, history, incidents, surveys and
     * app config are written.
     */
    private void insert(boolean append) {
        IndexClass indexClass = new IndexClass();
        indexClass.insert();

        if (append) {
            data.usuario.confCultureInfo();
        }

        insert(data.usuario);

        if (data.actividades != null) {
            insert(data.actividades);
        }

        if (data.detalleActividades != null) {
            insert(data.detalleActividades);
        }

        if (data.organizacionesLocales != null) {
            insert(data.organizacionesLocales);
        }

        if (data.grupos != null) {
            for (GruposAdesco item : data.grupos) {
                if (item.geoPic != null) {
                    for (GEO_Pic child : item.geoPic) {
                        child.idGrupo = item.idGrupoAdesco;
                    }

                    insert(item.geoPic);
                }
            }

            insert(data.grupos);
        }

        if (data.reacciones != null) {
            insert(data.reacciones);
        }
        if (data.motivoActividades != null) {
            insert(data.motivoActividades);
        }

        if (data.indicadores != null) {
            insert(data.indicadores);
        }

        if (data.carteraClientes != null) {
            for (CarteraClientes item : data.carteraClientes) {
                // Each client's up-to-date state is set before its prospect, photos and the client
                // list are stored.
                item.setAlDia();

                if (item.prospectoC != null) {
                    item.prospectoC.idCredito = item.idCredito;
                    item.prospectoC.insert();

                    if (item.prospectoC.respuestas != null) {
                        for (PreguntasRespondidasP child : item.prospectoC.respuestas) {
                            child.idProspecto = item.prospectoC.idProspecto;
                        }
                        insert(item.prospectoC.respuestas);
                    }
                }

                if (item.geoPic != null) {
                    for (GEO_Pic child : item.geoPic) {
                        child.idCliente = item.idCliente;
                    }

                    insert(item.geoPic);
                }
            }

            insert(data.carteraClientes);
        }

        if (data.campanias != null) {
            insert(data.campanias);
        }

        if (data.solicitudes != null) {
            insert(data.solicitudes);
        }

        if (data.clientesCampania != null) {
            insert(data.clientesCampania);
        }

        if (data.promesasPago != null) {
            insert(data.promesasPago);
        }

        if (data.fiadores != null) {
            for (Fiador item : data.fiadores) {
                if (item.geoPic != null) {
                    for (GEO_Pic child : item.geoPic) {
                        child.idFiador = item.idFiador;
                    }

                    insert(item.geoPic);
                }
            }

            insert(data.fiadores);
        }

        if (data.prospectos != null) {
            for (Prospecto item : data.prospectos) {
                item.loginInsert(true);
            }
        }

        if (data.ruta != null) {
            insert(data.ruta);
        }

        // Scheduled items are handled only on the append pass. Each one flags its matching credit
        // and group row as scheduled when those rows exist.
        if (data.agendados != null && append) {
            for (Agendados item : data.agendados) {
                if (item.idCredito != null) {
                    CarteraClientes cc = new CarteraClientes().getCC(item.idCredito, 1);
                    if (cc != null) {
                        cc.agendado = 1;
                        cc.update();
                    }
                }

                if (item.idGrupoAdesco != null) {
                    GruposAdesco grp = new GruposAdesco().getGruposAdesco(item.idGrupoAdesco);
                    if (grp != null) {
                        grp.agendado = 1;
                        grp.update();
                    }
                }
            }

            insert(data.agendados);
        }

        if (data.rutaAnterior != null) {
            insert(data.rutaAnterior);
        }

        if (data.menu != null) {
            insert(data.menu);
        } else {
            thrownError(TypeError.Configuracion.getValue(), "Falta Información de menú", "");
            return;
        }

        if (data.formatos != null) {
            insert(data.formatos);
        }

        // History rows get consecutive ids starting at the value returned by getMax. For example,
        // if it returns 10, three rows get 10, 11 and 12.
        if (data.historial != null) {
            int id = new HistorialR().getMax();
            for (HistorialR item : data.historial) {
                item.idHR = id;
                id++;
            }
            insert(data.historial);
        }

        if (data.incidencias != null) {
            insert(data.incidencias);
        }

        confInsertEncuestas();

        confInsertApp();
    }

    /**
     * Creates the individual-portfolio categories, one per type-1 menu entry. Each combines fixed
     * SQL fragments for filter, group and priority with an ordering clause. Menu codes with no
     * matching case add nothing. gr adds "and idGrupoAdesco is null" unless the config allows
     * group members in the individual view.
     */
    private void categoriaIndividual(List<MenuM> menu) {
        String gr = new ConfApp().getConf().viewGroupAtIndividual == 1 ? " " : "and idGrupoAdesco is null ";
        List<Categoria> categorias = new ArrayList<>();
        for (MenuM item : menu) {
            switch (Historial.getTypeCategoria(item.cd)) {
                case PRD: {
                    categorias.add(new Categoria(1, item.cd, 1, item.mn, "and ", "where ", "(prioridadAgencia=1 or prioridad>0) ", gr, " ",
                            "order by prioridadAgencia desc,prioridad desc,indexP asc,diasPrioridadAgencia desc,diasPrioridad desc"));
                }
                break;
                case COB: {
                    // For the collection category the pieces swap roles with the config. With
                    // groups shown, the group fragment is blank and the priority fragment begins
                    // with "where". Otherwise the group fragment begins with "where" and priority
                    // with "and", so the joined SQL has exactly one where either way.
                    Categoria c = new Categoria(0, item.cd, 1, item.mn, " ", " ", " ",
                            new ConfApp().getConf().viewGroupAtIndividual == 1 ? " " : "where idGrupoAdesco is null ",
                            new ConfApp().getConf().viewGroupAtIndividual == 1 ? " where (prioridadAgencia=1 or prioridad>0) " : "and (prioridadAgencia=1 or prioridad>0) ",
                            "order by prioridadAgencia desc,prioridad desc,indexP asc,prospecto desc,promesas desc,diasPromesa desc,cobroPreventivo desc,enMora desc,diasCapitalMora desc,pagoParaEstarAlDia Desc,porDesertar asc,seguimiento desc,renovacion desc,desertado asc,campania desc,diasPrioridadAgencia desc,diasPrioridad desc "
                    );
                    categorias.add(c);
                }
                break;
                case SLC: {
                    categorias.add(new Categoria(2, item.cd, 1, item.mn, "and ", "where ", "prospecto=1 ", gr, "and (prioridadAgencia=1 or prioridad>0) "
                            , "order by prioridadAgencia desc,prioridad desc,indexP asc,idProspecto desc"));
                }
                break;
                case IMR: {
                    categorias.add(new Categoria(3, item.cd, 1, item.mn, "and ", "where ", "enMora = 1 and saneado!=1 ", gr, "and (prioridadAgencia=1 or prioridad>0) ",
                            "order by prioridadAgencia desc,prioridad desc,indexP asc,promesas desc,diasPromesa desc,enMora desc,diasCapitalMora desc,pagoParaEstarAlDia Desc"));
                }
                break;
                case IAD: {
                    categorias.add(new Categoria(4, item.cd, 1, item.mn, "and ", "where ", "porDesertar=1 ", gr, "and (prioridadAgencia=1 or prioridad>0) "
                            , "order by prioridadAgencia desc,prioridad desc,indexP asc,diasPorDesertar asc"));
                }
                break;
                case IST: {
                    categorias.add(new Categoria(5, item.cd, 1, item.mn, "and ", "where ", "seguimiento=1 ", gr, "and (prioridadAgencia=1 or prioridad>0) "
                            , "order by prioridadAgencia desc,prioridad desc,indexP asc,diasUltimoSeguimiento desc"));
                }
                break;
                case IRV: {
                    categorias.add(new Categoria(6, item.cd, 1, item.mn, "and ", "where ", "renovacion=1 ", gr, "and (prioridadAgencia=1 or prioridad>0) "
                            , "order by prioridadAgencia desc,prioridad desc,indexP asc,diasRenovacion asc"));
                }
                break;
                case IDE: {
                    categorias.add(new Categoria(7, item.cd, 1, item.mn, "and ", "where ", "desertado=1 ", gr, "and (prioridadAgencia=1 or prioridad>0) "
                            , "order by prioridadAgencia desc,prioridad desc,indexP asc,diasDesertado asc"));
                }
                break;
                case IDS: {
                    categorias.add(new Categoria(8, item.cd, 1, item.mn, "and ", "where ", "desembolso=1 ", gr, "and (prioridadAgencia=1 or prioridad>0) "
                            , "order by prioridadAgencia desc,prioridad desc,indexP asc,diasDesembolso desc"));
                }
                break;
                case ICP: {
                    // The campaign category passes an empty group fragment, so its counts include
                    // group members whatever the config says.
                    categorias.add(new Categoria(9, item.cd, 1, item.mn, "and ", "where ", "campania=1 ", "", "and (prioridadAgencia=1 or prioridad>0) "
                            , "order by prioridadAgencia desc,prioridad desc,indexP asc,diasCampania desc"));
                }
                break;
                case IPM: {
                    categorias.add(new Categoria(10, item.cd, 1, item.mn, "and ", "where ", "promesas>0 ", gr, "and (prioridadAgencia=1 or prioridad>0) "
                            , "order by prioridadAgencia desc,prioridad desc,indexP asc,diasPromesa asc"));
                }
                break;
                case IGD: {
                    categorias.add(new Categoria(13, item.cd, 1, item.mn, "and ", "where ", "gestionado>0 ", gr, "and (prioridadAgencia=1 or prioridad>0) "
                            , "order by prioridadAgencia desc,prioridad desc,indexP asc "));
                }
                break;
                case ISN: {
                    categorias.add(new Categoria(15, item.cd, 1, item.mn, "and ", "where ", "saneado=1 ", gr, "and (prioridadAgencia=1 or prioridad>0) "
                            , "order by prioridadAgencia desc,prioridad desc,indexP asc "));
                }
                break;
                case SL2: {
                    categorias.add(new Categoria(16, item.cd, 1, item.mn, "and ", "where ", "solicitud=1 ", gr, "and (prioridadAgencia=1 or prioridad>0) "
                            , "order by prioridadAgencia desc,prioridad desc,indexP asc"));
                }
                break;
                case IAMP: {
                    categorias.add(new Categoria(17, item.cd, 1, item.mn, "and ", "where ", "ampliacion=1 ", gr, "and (prioridadAgencia=1 or prioridad>0) "
                            , "order by prioridadAgencia desc,prioridad desc,indexP asc"));
                }
                break;
                case IVR: {
                    categorias.add(new Categoria(18, item.cd, 1, item.mn, "and ", "where ", "visita=1 ", gr, "and (prioridadAgencia=1 or prioridad>0) "
                            , "order by prioridadAgencia desc,prioridad desc,indexP asc,diasVisita asc"));
                }
                break;
                case IVT: {
                    categorias.add(new Categoria(19, item.cd, 1, item.mn, "and ", "where ", "cobroPreventivo=1 ", gr, "and (prioridadAgencia=1 or prioridad>0) "
                            , "order by prioridadAgencia desc,prioridad desc,indexP asc,pagoParaEstarAlDia asc"));
                }
                break;
                case ITG: {
                    categorias.add(new Categoria(20, item.cd, 1, item.mn, "and ", "where ", "titular=1 ", gr, "and (prioridadAgencia=1 or prioridad>0) "
                            , "order by prioridadAgencia desc,prioridad desc,indexP asc,pagoParaEstarAlDia asc"));
                }
                break;
                case ING: {
                    categorias.add(new Categoria(21, item.cd, 1, item.mn, "and ", "where ", "(latitud = '' and latitudNegocio = '') ", gr, "and (prioridadAgencia=1 or prioridad>0) "
                            , "order by prioridadAgencia desc,prioridad desc,indexP asc,pagoParaEstarAlDia asc"));
                }
                break;
                case IVO: {
                    categorias.add(new Categoria(22, item.cd, 1, item.mn, "and ", "where ", "vencimiento=1 ", gr, "and (prioridadAgencia=1 or prioridad>0) "
                            , "order by prioridadAgencia desc,prioridad desc,indexP asc,pagoParaEstarAlDia asc"));
                }
                break;
            }
        }
        insert(categorias);

        // Counts are taken from the stored type-1 categories. valor uses extension2, _where and
        // _grupo; prioridades appends _prioridad to the same text. Both are written back to each
        // row.
        CarteraAll cAll = new CarteraAll();
        for (Categoria categoria : new Categoria().getCategorias(1)) {
            categoria.valor = cAll.selectCount(new StringBuilder().append(categoria.extension2).append(categoria._where).append(categoria._grupo).toString());
            categoria.prioridades = cAll.selectCount(new StringBuilder().append(categoria.extension2).append(categoria._where).append(categoria._grupo).append(categoria._prioridad).toString());
            categoria.update();
        }
    }

    /**
     * Group categories work the same way, but counts run against the groups table and use only
     * extension2 and _where, plus _prioridad for the priority count.
     */
    private void categoriaGrupal(List<MenuM> menu) {
        List<Categoria> categorias = new ArrayList<>();
        for (MenuM item : menu) {
            switch (Historial.getTypeCategoria(item.cd)) {
                case GGP: {
                    categorias.add(new Categoria(31, item.cd, 2, item.mn, " ", " ", " ", "where totalPrioridad>0 ",
                            "order by totalPrioridad desc,totalDesembolso desc,totalVenceHoy desc,totalDesembolso desc,totalMora desc,totalRenovacion desc"));
                }
                break;
                case GMR: {
                    categorias.add(new Categoria(32, item.cd, 2, item.mn, "and ", "where ", "totalMora>0 ", "and totalPrioridad>0 "
                            , "order by totalPrioridad desc,totalMora desc"));
                }
                break;
                case GDS: {
                    categorias.add(new Categoria(33, item.cd, 2, item.mn, "and ", "where ", "totalDesembolso>0 ", "and totalPrioridad>0 "
                            , "order by totalPrioridad desc,totalDesembolso desc"));
                }
                break;
                case GVH: {
                    categorias.add(new Categoria(34, item.cd, 2, item.mn, "and ", "where ", "totalVenceHoy>0 ", "and totalPrioridad>0 "
                            , "order by totalPrioridad desc,totalVenceHoy desc"));
                }
                break;
                case GRV: {
                    categorias.add(new Categoria(35, item.cd, 2, item.mn, "and ", "where ", "totalRenovacion>0 ", "and totalPrioridad>0 "
                            , "order by totalPrioridad desc,totalRenovacion desc"));
                }
                break;
                case GPR: {
                    categorias.add(new Categoria(36, item.cd, 2, item.mn, "and ", "where ", "idEstado=1 ", "and totalPrioridad>0 "
                            , "order by totalPrioridad desc"));
                }
                break;
                case GPRD: {
                    categorias.add(new Categoria(37, item.cd, 2, item.mn, "and ", "where ", "totalPrioridad>0 ", "and totalPrioridad>0 "
                            , "order by totalPrioridad desc,totalDesembolso desc,totalVenceHoy desc,totalDesembolso desc,totalMora desc,totalRenovacion desc"));
                }
                break;
                case GVT: {
                    categorias.add(new Categoria(38, item.cd, 2, item.mn, "and ", "where ", "totalVencimiento>0 ", "and totalPrioridad>0 "
                            , "order by totalPrioridad desc,totalVencimiento desc,totalDesembolso desc,totalVenceHoy desc,totalDesembolso desc,totalMora desc,totalRenovacion desc"));
                }
                break;
                case GNG: {
                    categorias.add(new Categoria(39, item.cd, 2, item.mn, "and ", "where ", "latitud = '' ", "and totalPrioridad>0 "
                            , "order by totalPrioridad desc,totalVencimiento desc,totalDesembolso desc,totalVenceHoy desc,totalDesembolso desc,totalMora desc,totalRenovacion desc"));
                }
                break;
                case GC1: {
                    categorias.add(new Categoria(40, item.cd, 2, item.mn, "and ", "where ", "c1 = 1 ", "and totalPrioridad>0 "
                            , "order by totalPrioridad desc"));
                }
                break;
                case GC2: {
                    categorias.add(new Categoria(41, item.cd, 2, item.mn, "and ", "where ", "c2 = 1 ", "and totalPrioridad>0 "
                            , "order by totalPrioridad desc"));
                }
                break;
                case GC3: {
                    categorias.add(new Categoria(42, item.cd, 2, item.mn, "and ", "where ", "c3 = 1 ", "and totalPrioridad>0 "
                            , "order by totalPrioridad desc"));
                }
                break;
                case GC4: {
                    categorias.add(new Categoria(43, item.cd, 2, item.mn, "and ", "where ", "c4 = 1 ", "and totalPrioridad>0 "
                            , "order by totalPrioridad desc"));
                }
                break;
            }
        }
        insert(categorias);

        GruposAdesco gAll = new GruposAdesco();
        for (Categoria categoria : new Categoria().getCategorias(2)) {
            categoria.valor = gAll.selectCount(categoria.extension2 + categoria._where);
            categoria.prioridades = gAll.selectCount(categoria.extension2 + categoria._where + categoria._prioridad);
            categoria.update();
        }
    }

    /**
     * Organisation categories are counted against the local organisations table. The counts loop
     * over the in-memory list just inserted rather than re-reading the rows.
     */
    private void categoriaOrg(List<MenuM> menu) {
        List<Categoria> categorias = new ArrayList<>();
        for (MenuM item : menu) {
            switch (Historial.getTypeCategoria(item.cd)) {
                case OGP: {
                    categorias.add(new Categoria(61, item.cd, 3, item.mn, " ", " ", " ", "where totalPrioridad>0 ",
                            "order by totalPrioridad desc,totalDesembolso desc,totalVenceHoy desc,totalDesembolso desc,totalMora desc,totalRenovacion desc"));
                }
                break;
                case OMR: {
                    categorias.add(new Categoria(62, item.cd, 3, item.mn, "and ", "where ", "totalMora>0 ", "and totalPrioridad>0 "
                            , "order by totalPrioridad desc,totalMora desc"));
                }
                break;
                case ODS: {
                    categorias.add(new Categoria(63, item.cd, 3, item.mn, "and ", "where ", "totalDesembolso>0 ", "and totalPrioridad>0 "
                            , "order by totalPrioridad desc,totalDesembolso desc"));
                }
                break;
                case OVH: {
                    categorias.add(new Categoria(64, item.cd, 3, item.mn, "and ", "where ", "totalVenceHoy>0 ", "and totalPrioridad>0 "
                            , "order by totalPrioridad desc,totalVenceHoy desc"));
                }
                break;
                case ORV: {
                    categorias.add(new Categoria(65, item.cd, 3, item.mn, "and ", "where ", "totalRenovacion>0 ", "and totalPrioridad>0 "
                            , "order by totalPrioridad desc,totalRenovacion desc"));
                }
                break;
                case OPRD: {
                    categorias.add(new Categoria(66, item.cd, 3, item.mn, "and ", "where ", "totalPrioridad>0 ", "and totalPrioridad>0 "
                            , "order by totalPrioridad desc,totalDesembolso desc,totalVenceHoy desc,totalDesembolso desc,totalMora desc,totalRenovacion desc"));
                }
                break;
            }
        }
        insert(categorias);

        OrganizacionesLocales oAll = new OrganizacionesLocales();
        for (Categoria c : categorias) {
            c.valor = oAll.selectCount(c.extension2 + c._where);
            c.prioridades = oAll.selectCount(c.extension2 + c._where + c._prioridad);
            c.update();
        }
    }

    /**
     * A task object can run only once, so Home receives a fresh Data instance before the listener
     * sees the login result.
     */
    private void finishLogin() {
        clearKey();
        Home.getInstance.data = new Data(context);
        event.onFinished(data);
        data = null;
    }

    /**
     * Restores a session using the given key and the current user's gestor id. The reply goes to
     * onFinished as a ResponseSession.
     */
    public void restoreSession(String keyE, Listener e) {
        action = Data.TypeServices.getSID.getValue();
        event = e;
        pendingArg1 = keyE;
        r = "";
        error = 1;
        executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Encrypted with request2, so KEY is set for decrypting the reply.
     */
    private void prepareRestoreSession() {
        UsuarioAPP app = new UsuarioAPP();
        app.clave = pendingArg1;
        app.idGestor = Home.getInstance.u.idGestor;
        u = "<pre>" + request2(app.toString()) + "</pre>";
        getUrl();
        pendingArg1 = "";
    }

    private void finishRestoreSession() {
        clearKey();
        event.onFinished(RSession);
        RSession = null;
    }

    /**
     * Socket-based sync that runs on the calling thread. It builds a partial Upload, recomputes
     * categories asynchronously, emits every pending image, and sends the records only when the
     * upload is not empty.
     */
    public void syncSocket() {
        upload = new Upload();
        upload.parcial = true;
        upload.confInfoSocket(this);
        new Func_Proyect().reValueCateAsyn();
        syncImgPending();
        if (!upload.isEmpty()) {
            io.enviarGestiones(upload.toString());
        }
    }

    /**
     * Sends two sets of files: those pending upload and those returned by getFileFGPS.
     */
    private void syncImgPending() {
        List<FileActividad> listF = new FileActividad().getFilePending();
        for (FileActividad item : listF) {
            sendImage(item);
        }

        List<FileActividad> listF2 = new FileActividad().getFileFGPS();
        for (FileActividad item : listF2) {
            sendImage(item);
        }
    }

    /**
     * Handles the socket reply, which arrives as plain JSON, so it is parsed without decryption
     * and with error code 0. On success it removes sent records, stores new data, and sends each
     * record's files tagged with the server's record ids. GPS-only files are sent with an empty
     * RegistroSync.
     */
    public void syncSocketComplete(String json) {
        data2 = checkResponse2(json, 0);
        if (data2.error == TypeError.SinError.getValue()) {
            upload.deleteR();

            if (data2.data != null && !data2.data.equals("")) {
                saveTheNew(data2.data);
            }

            if (data2.rsp != null) {
                saveTheNew(data2.rsp);
            }

            if (data2.registros != null) {
                for (RegistroSync item : data2.registros) {
                    List<FileActividad> listF = new FileActividad().getFiles(item.idRegistro);
                    for (FileActividad itemF : listF) {
                        sendImage(itemF, item);
                    }
                }
            }

            List<FileActividad> listF2 = new FileActividad().getFileFGPS();
            for (FileActividad itemF : listF2) {
                sendImage(itemF, new RegistroSync());
            }

            Func_Proyect p = new Func_Proyect();
            p.reValueCateAsyn();
        }
    }

    /**
     * The server ids and agency are saved on the file before it is serialized and emitted. The
     * base64 text is dropped from the object once it has been sent.
     */
    private void sendImage(FileActividad f, RegistroSync item) {
        f.idRegistroS = item.idRegistroS;
        f.idAgencia = data2.idAgencia;
        f.idProspectoS = item.idProspectoS;
        f.idEncuestaRS = item.idEncuestaRS;
        f.update();
        f.setGPS();
        f.setProspecto();
        io.sendImage(f.toString());
        f.b64 = null;
    }

    private void sendImage(FileActividad f) {
        f.setGPS();
        f.setProspecto();
        io.sendImage(f.toString());
        f.b64 = null;
    }

    /**
     * Function-> Logout
     */

    private Integer gestorId;

    /**
     * The gestor id is captured here on the caller's thread; prepareLogout later reads it from the
     * field.
     */
    public void logout(Listener e) {
        action = Data.TypeServices.logout.getValue();
        event = e;
        gestorId = Home.getInstance.u.idGestor;
        r = "";
        error = 1;
        executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * The session token comes from the stored user row, and the body is encrypted with request2.
     */
    private void prepareLogout() {
        UsuarioAPP app = new UsuarioAPP();
        app.idGestor = gestorId;
        app.sessionid = new Usuario().getUsuario().token;
        u = "<pre>" + request2(app.toString()) + "</pre>";
        getUrl();
        gestorId = null;
    }

    private void finishLogout() {
        clearKey();
        event.onFinished(RSession);
        RSession = null;
    }

    /**
     * Function-> Sync
     */
    private Boolean inSubmit = false;

    /**
     * A partial sync sets inSubmit on this instance. While it is set, full sync requests only show
     * a message and further partial requests are ignored. Otherwise the shared Upload is replaced
     * and configured with the three flags before the task starts.
     */
    public void sync(boolean parcial, boolean initialized, boolean unsynced, Listener e) {
        if (inSubmit) {
            if (!parcial) {
                Home.getInstance.showMessege("No se puede sincronizar porque se esta en sincronización automática");
            }
        } else {
            if (parcial) {
                inSubmit = true;
            }
            action = Data.TypeServices.submit.getValue();
            event = e;
            upload = new Upload();
            upload.parcial = parcial;
            upload.I = initialized;
            upload.G = unsynced;
            r = "";
            error = 1;
            executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    /**
     * The upload collects pending transactions and is encrypted with request1, so the SID must
     * already be stored.
     */
    private void prepareSync() {
        upload.confInfoTransaction(this, true);
        u = "<pre>" + request1(upload.toString()) + "</pre>";
        getUrl();
    }

    /**
     * Clears the shared upload before the listener gets the sync result.
     */
    private void finishSync() {
        upload = null;
        event.onFinished(data2);
        data2 = null;
    }

    /**
     * Function-> Ruta
     */

    public void validarRuta(Listener e) {
        // Sends route validation; the result reaches the listener as a Response.
        action = Data.TypeServices.ruta.getValue();
        event = e;
        r = "";
        error = 1;
        executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private void prepareValidarRuta() {
        ValidarRuta v = new ValidarRuta();
        v.confInfo(this);
        u = "<pre>" + request1(v.toString()) + "</pre>";
        getUrl();
    }

    private void finishValidarRuta() {
        event.onFinished(data);
        data = null;
    }

    /**
     * Function-> change password
     */

    public void changePass(String user, String keyAct, String key, Listener e) {
        // Holds the user name and the current and new passwords until prepareChangePass builds the
        // request on the worker thread.
        action = Data.TypeServices.modificarPass.getValue();
        event = e;
        pendingArg1 = user;
        pendingArg2 = keyAct;
        pendingArg3 = key;
        r = "";
        error = 1;
        executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Sends both passwords with device identifiers, encrypted through request2, so the reply is
     * decrypted with KEY.
     */
    private void prepareChangePass() {
        UsuarioAPP app = new UsuarioAPP();
        app.usuario = pendingArg1;
        app.claveActual = pendingArg2;
        app.claveNueva = pendingArg3;
        app.IMEI = getIMEI();
        app.UID = getSerial();
        u = "<pre>" + request2(app.toString()) + "</pre>";
        getUrl();
    }

    private void finishChangePass() {
        clearKey();
        event.onFinished(data);
        data = null;
    }

    /**
     * Builds the body immediately on the caller's thread as plain JSON, without the pre wrapper or
     * encryption. "PUK" matches no TypeServices value, so the generic branch decrypts the reply
     * with the SID-based key.
     */
    public void PUK(String user, Listener e) {
        action = "PUK";
        event = e;
        UsuarioAPP app = new UsuarioAPP();
        app.clave = user;
        app.idGestor = Home.getInstance.u.idGestor;
        app.IMEI = getIMEI();
        app.UID = getSerial();
        u = gson.toJson(app);
        r = "";
        error = 1;
        getUrl();
        executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Function->consultaTercero
     */

    public void consultaTercero(String json, Listener e) {
        // Builds the encrypted body on the caller's thread, so callers set type first; types 4 and
        // 5 overwrite u later in their own prepare steps.
        action = Data.TypeServices.tercero.getValue();
        event = e;
        u = "<pre>" + request1(json) + "</pre>";
        r = "";
        error = 1;
        getUrl();
        executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Type 1: the report filter is serialized as-is, and the result arrives as a ResponseReport.
     */
    public void getReportes(InfoByReport report, Data.Listener listener) {
        type = 1;
        consultaTercero(gson.toJson(report), listener);
    }

    /**
     * Type 2: the caller's JSON is extended in place with the session token and both device
     * identifiers before sending.
     */
    public void pagoCuota(JsonObject info, Listener listener) {
        info.addProperty("sessionid", new Usuario().getUsuario().token);
        info.addProperty("IMEI", getIMEI());
        info.addProperty("UID", getSerial());
        type = 2;
        consultaTercero(info.toString(), listener);
    }

    /**
     * Type 3: the same additions as pagoCuota, with the reply left as a JsonObject.
     */
    public void consultaTercero_O(JsonObject info, Listener listener) {
        info.addProperty("sessionid", new Usuario().getUsuario().token);
        info.addProperty("IMEI", getIMEI());
        info.addProperty("UID", getSerial());
        type = 3;
        consultaTercero(info.toString(), listener);
    }

    /**
     * The JSON is kept in pendingArg1 because both announcement requests reuse it: plain for the
     * general list and encrypted with request1 for the company list.
     */
    public void getAnuncios(InfoByAnuncio infoByAnuncio, Listener listener){
        type = 4;
        pendingArg1 = gson.toJson(infoByAnuncio);
        consultaTercero(pendingArg1,listener);
    }

    /**
     * Replaces the body consultaTercero built with the unencrypted JSON for the general request.
     */
    private void prepareAnuncioBelmetor(){
        u = pendingArg1;
        r = "";
        error = 1;
    }

    private void prepareAnuncioEmpresa(){
        u = "<pre>" + request1(pendingArg1) + "</pre>";
        r = "";
        error = 1;
    }

    /**
     * pendingArg1 keeps the action, pendingArg2 the stored UTC date and pendingArg3 the stored
     * normal date. The body consultaTercero builds from the bare action string is replaced by both
     * count requests.
     */
    public void getCountAnuncios(InfoByAnuncio infoByAnuncio, Listener listener){
        type = 5;
        pendingArg1 = infoByAnuncio.action;
        pendingArg2 = userPref.getUserPref("fechaUTC");//utc
        pendingArg3 = userPref.getUserPref("fechaNormal");//default
        consultaTercero(pendingArg1,listener);
    }

    /**
     * The general count request is plain JSON using the UTC date, or a fixed default timestamp
     * when that preference is empty.
     */
    private void prepareCountAnuncioBelmetor(){
        InfoByAnuncio a = new InfoByAnuncio();
        a.action = pendingArg1;
        a.fecha = pendingArg2.equals("") ? "2020-10-26 00:00:00" : pendingArg2;
        u = gson.toJson(a);
        r = "";
        error = 1;
    }

    /**
     * The company count request uses the normal date with the same fallback and is encrypted with
     * request1.
     */
    private void prepareCountAnuncioEmpresa(){
        InfoByAnuncio a = new InfoByAnuncio();
        a.action = pendingArg1;
        a.fecha = pendingArg3.equals("") ? "2020-10-26 00:00:00" : pendingArg3;
        u = "<pre>" + request1(gson.toJson(a)) + "</pre>";
        r = "";
        error = 1;
    }

    /**
     * Survey tree load: parent ids are copied onto children, and children are inserted before
     * their parents. Forms get idEncuesta, answers and dependencies get idPregunta, and top-level
     * questions get idEncuesta. Questions inside forms are inserted without that assignment.
     */
    private void confInsertEncuestas() {
        if (data.encuestas != null) {
            for (EncuestaS item : data.encuestas) {
                if (item.formularios != null) {
                    for (FormularioG child : item.formularios) {
                        child.idEncuesta = item.idEncuesta;

                        if (child.preguntas != null) {
                            for (Pregunta child1 : child.preguntas) {
                                if (child1.respuestas != null) {
                                    for (Respuesta child2 : child1.respuestas) {
                                        child2.idPregunta = child1.idPregunta;
                                    }
                                    insert(child1.respuestas);
                                }
                                if (child1.dependencias != null) {
                                    for (DependeciaPregunta child2 : child1.dependencias) {
                                        child2.idPregunta = child1.idPregunta;
                                    }
                                    insert(child1.dependencias);
                                }
                            }

                            insert(child.preguntas);
                        }
                    }

                    insert(item.formularios);
                }

                if (item.gruposEncuesta != null) {
                    insert(item.gruposEncuesta);
                }

                if (item.preguntas != null) {
                    for (Pregunta child : item.preguntas) {
                        child.idEncuesta = item.idEncuesta;

                        if (child.respuestas != null) {
                            for (Respuesta child1 : child.respuestas) {
                                child1.idPregunta = child.idPregunta;
                            }
                            insert(child.respuestas);
                        }

                        if (child.dependencias != null) {
                            for (DependeciaPregunta child1 : child.dependencias) {
                                child1.idPregunta = child.idPregunta;
                            }
                            insert(child.dependencias);
                        }
                    }

                    insert(item.preguntas);
                }

                if (item.encabezados != null) {
                    for (EncabezadoEncuesta e : item.encabezados) {
                        e.idEncuesta = item.idEncuesta;
                    }
                    insert(item.encabezados);
                }
            }

            insert(data.encuestas);
        }
    }

    /**
     * Each app config object gets an id from its own getMax before insertion, and its children
     * copy that freshly assigned id. Toolbar parameters are split by list: type 1 for key, 2 for
     * extra, 3 for response. A missing app block records a configuration error that initDB checks.
     */
    private void confInsertApp() {
        if (data.app != null) {
            insert(data.app);

            if (data.app.counter != null) {
                for (Counter item : data.app.counter) {
                    item.idCounter = item.getMax();
                    item.insert();

                    if (item.data != null) {
                        for (CounterData child : item.data) {
                            child.idCD = child.getMax();
                            child.idCounter = item.idCounter;
                            child.insert();
                        }
                    }
                }
            }

            if (data.app.bc != null) {
                for (BuroC item : data.app.bc) {
                    item.idBuro = item.getMax();
                    item.insert();

                    if (item.data != null) {
                        for (BuroParam child : item.data) {
                            child.idParam = child.getMax();
                            child.idBuro = item.idBuro;
                            child.insert();

                            if (child.options != null) {
                                for (BuroParamOption child1 : child.options) {
                                    child1.idBPO = child1.getMax();
                                    child1.idParam = child.idParam;
                                    child1.insert();
                                }
                            }
                        }
                    }
                }
            }

            if (data.app.EXT_toolbar != null) {
                for (ToolBarExt item : data.app.EXT_toolbar) {
                    item.idToolBar = item.getMax();
                    item.insert();

                    if (item.key != null) {
                        for (ParamToolBar child : item.key) {
                            child.idParam = child.getMax();
                            child.idToolBar = item.idToolBar;
                            child.type = 1;
                            child.insert();
                        }
                    }

                    if (item.extra != null) {
                        for (ParamToolBar child : item.extra) {
                            child.idParam = child.getMax();
                            child.idToolBar = item.idToolBar;
                            child.type = 2;
                            child.insert();
                        }
                    }

                    if (item.response != null) {
                        for (ParamToolBar child : item.response) {
                            child.idParam = child.getMax();
                            child.idToolBar = item.idToolBar;
                            child.type = 3;
                            child.insert();
                        }
                    }
                }
            }

            if (data.app.actividades != null) {
                if (data.app.actividades.cobro != null) {
                    data.app.actividades.cobro.idCobro = data.app.actividades.cobro.getMax();
                    data.app.actividades.cobro.insert();
                }
            }

            if (data.app.security != null) {
                data.app.security.idSecurityCA = data.app.security.getMax();
                data.app.security.insert();
            }

            if (data.app.rView != null) {
                data.app.rView.idViewCA = data.app.rView.getMax();
                data.app.rView.insert();
            }

            if (data.app.gestion != null) {
                data.app.gestion.idConfGestion = data.app.gestion.getMax();
                data.app.gestion.insert();
            }

            if (data.app.whatsapp != null) {
                data.app.whatsapp.idW = data.app.whatsapp.getMax();
                data.app.whatsapp.insert();
            }

            if (data.app.printer != null) {
                data.app.printer.ID = data.app.printer.getMax();
                data.app.printer.insert();
            }

            if (data.app.confGoogleMap != null) {
                data.app.confGoogleMap.ID = data.app.confGoogleMap.getMax();
                data.app.confGoogleMap.insert();
            }
        } else {
            thrownError(TypeError.Configuracion.getValue(), "Falta Información de configuracion", "");
        }
    }

    /**
     * Downloads the two logos and the opening image over the network and stores each as base64 in
     * preferences. The first failure skips the remaining downloads and is only logged.
     */
    private void downloadImgEmpresa() {
        try {
            try (InputStream imgEmpresa1 = new URL(this.empresa.getLogo1()).openStream()) {
                Pref.setUserPref(context, "logo1", Base64.encodeToString(IOUtils.toByteArray(imgEmpresa1), Base64.DEFAULT));
            }
            try (InputStream imgEmpresa2 = new URL(this.empresa.getLogo2()).openStream()) {
                Pref.setUserPref(context, "logo2", Base64.encodeToString(IOUtils.toByteArray(imgEmpresa2), Base64.DEFAULT));
            }
            try (InputStream imgEmpresa3 = new URL(this.empresa.getOpening()).openStream()) {
                Pref.setUserPref(context, "opening", Base64.encodeToString(IOUtils.toByteArray(imgEmpresa3), Base64.DEFAULT));
            }
        } catch (Exception e) {
            Home.Log("Error:downloadImgEmpresa");
        }
    }

    /**
     * Functions --> Errors
     */
    private void thrownError(int error, String msg, String error2) {
        // Replaces data with an error Response built from the code and messages. It also clears
        // the session and database keys so no half-created session survives.
        data = new Response();
        data.error = error;
        data.message = "Fallo en configuración de usuario." + "\n" + msg + "\nError:" + error2;
        userPref.clear("SID");
        userPref.clear("DBKEY");
    }

    /**
     * All checkResponse methods follow the same rules. A transport error other than SinError gives
     * ServerNoFound with the raw reply appended. An empty reply gives ServidorNoResponde.
     * Unparseable text becomes Html with the text as message when it looks like markup, and
     * ErrorParse otherwise.
     */
    private Response checkResponse(String response, int error) {
        Response e = new Response();
        if (error == TypeError.SinError.getValue()) {
            try {
                if (!response.equals("")) {
                    e = gson.fromJson(response, Response.class);
                } else {
                    e.error = TypeError.ServidorNoResponde.getValue();
                    e.message = context.getString(R.string.ServidorNoResponde);
                }
            } catch (Exception err) {
                if (isHTML(response)) {
                    e.error = TypeError.Html.getValue();
                    e.message = response;
                } else {
                    e.error = TypeError.ErrorParse.getValue();
                    e.message = "Error: " + err.getMessage();
                }
                Home.Log("Error:checkResponse");
            }
        } else {
            e.error = TypeError.ServerNoFound.getValue();
            e.message = context.getString(R.string.ServerNoFound) + response;
        }
        return e;
    }

    private Response2 checkResponse2(String response, int error) {
        Response2 e = new Response2();
        if (error == TypeError.SinError.getValue()) {
            try {
                if (!response.equals("")) {
                    e = gson.fromJson(response, Response2.class);
                } else {
                    e.error = TypeError.ServidorNoResponde.getValue();
                    e.message = context.getString(R.string.ServidorNoResponde);
                }
            } catch (Exception err) {
                if (isHTML(response)) {
                    e.error = TypeError.Html.getValue();
                    e.message = response;
                } else {
                    e.error = TypeError.ErrorParse.getValue();
                    e.message = "Error: " + err.getMessage();
                }
                Home.Log("Error:checkResponse2");
            }
        } else {
            e.error = TypeError.ServerNoFound.getValue();
            e.message = context.getString(R.string.ServerNoFound) + response;
        }
        return e;
    }

    /**
     * Same rules as checkResponse, except that a transport error gets a fixed no-connection
     * message instead of the resource text.
     */
    private ResponseReport checkResponseR(String response, int error) {
        ResponseReport e = new ResponseReport();
        if (error == TypeError.SinError.getValue()) {
            try {
                if (!response.equals("")) {
                    e = gson.fromJson(response, ResponseReport.class);
                } else {
                    e.error = TypeError.ServidorNoResponde.getValue();
                    e.message = context.getString(R.string.ServidorNoResponde);
                }
            } catch (Exception err) {
                if (isHTML(response)) {
                    e.error = TypeError.Html.getValue();
                    e.message = response;
                } else {
                    e.error = TypeError.ErrorParse.getValue();
                    e.message = "Error: " + err.getMessage();
                }
                Home.Log("Error:checkResponseR");
            }
        } else {
            e.error = TypeError.ServerNoFound.getValue();
            e.message = "Sin conexión a internet.";
        }
        return e;
    }

    private ResponseD checkResponseD(String response, int error) {
        ResponseD e = new ResponseD();
        if (error == TypeError.SinError.getValue()) {
            try {
                if (!response.equals("")) {
                    e = gson.fromJson(response, ResponseD.class);
                } else {
                    e.error = TypeError.ServidorNoResponde.getValue();
                    e.message = context.getString(R.string.ServidorNoResponde);
                }
            } catch (Exception err) {
                if (isHTML(response)) {
                    e.error = TypeError.Html.getValue();
                    e.message = response;
                } else {
                    e.error = TypeError.ErrorParse.getValue();
                    e.message = "Error: " + err.getMessage();
                }
                Home.Log("Error:checkResponseR");
            }
        } else {
            e.error = TypeError.ServerNoFound.getValue();
            e.message = context.getString(R.string.ServerNoFound) + response;
        }
        return e;
    }

    /**
     * Builds errors as JsonObject properties because the buro result has no typed class. A
     * successful parse returns the server object unchanged.
     */
    private JsonObject checkResponseBuro(String response, int error) {
        JsonObject e = new JsonObject();
        if (error == TypeError.SinError.getValue()) {
            try {
                if (!response.equals("")) {
                    e = gson.fromJson(response, JsonObject.class);
                } else {
                    e.addProperty("error", TypeError.ServidorNoResponde.getValue());
                    e.addProperty("message", context.getString(R.string.ServidorNoResponde));
                }
            } catch (Exception err) {
                if (isHTML(response)) {
                    e.addProperty("error", TypeError.Html.getValue());
                    e.addProperty("message", response);
                } else {
                    e.addProperty("error", TypeError.ErrorParse.getValue());
                    e.addProperty("message", "Error: " + err.getMessage());
                }
                Home.Log("Error:checkResponseBuro");
            }
        } else {
            e.addProperty("error", TypeError.ServerNoFound.getValue());
            e.addProperty("message", context.getString(R.string.ServerNoFound) + response);
        }
        return e;
    }

    private ResponseEmpresa checkResponseEmpresa(String response, int error) {
        ResponseEmpresa e = new ResponseEmpresa();
        if (error == TypeError.SinError.getValue()) {
            try {
                if (!response.equals("")) {
                    e = gson.fromJson(response, ResponseEmpresa.class);
                } else {
                    e.error = TypeError.ServidorNoResponde.getValue();
                    e.message = context.getString(R.string.ServidorNoResponde);
                }
            } catch (Exception err) {
                if (isHTML(response)) {
                    e.error = TypeError.Html.getValue();
                    e.message = response;
                } else {
                    e.error = TypeError.ErrorParse.getValue();
                    e.message = "Error: " + err.getMessage();
                }
                Home.Log("Error:checkResponseEmpresa");
            }
        } else {
            e.error = TypeError.ServerNoFound.getValue();
            e.message = context.getString(R.string.ServerNoFound) + response;
        }
        return e;
    }

    private ResponseSession checkResponseSession(String response, int error) {
        ResponseSession e = new ResponseSession();
        if (error == TypeError.SinError.getValue()) {
            try {
                if (!response.equals("")) {
                    e = gson.fromJson(response, ResponseSession.class);
                } else {
                    e.error = TypeError.ServidorNoResponde.getValue();
                    e.message = context.getString(R.string.ServidorNoResponde);
                }
            } catch (Exception err) {
                if (isHTML(response)) {
                    e.error = TypeError.Html.getValue();
                    e.message = response;
                } else {
                    e.error = TypeError.ErrorParse.getValue();
                    e.message = "Error: " + err.getMessage();
                }
                Home.Log("Error:checkResponseEmpresa");
            }
        } else {
            e.error = TypeError.ServerNoFound.getValue();
            e.message = context.getString(R.string.ServerNoFound) + response;
        }
        return e;
    }

    /**
     * Both announcement parsers, like checkResponseR, use the fixed no-connection message on
     * transport errors.
     */
    private ResponseAnuncio checkResponseAnuncios(String response, int error) {
        ResponseAnuncio e = new ResponseAnuncio();
        if (error == TypeError.SinError.getValue()) {
            try {
                if (!response.equals("")) {
                    e = gson.fromJson(response, ResponseAnuncio.class);
                } else {
                    e.error = TypeError.ServidorNoResponde.getValue();
                    e.message = context.getString(R.string.ServidorNoResponde);
                }
            } catch (Exception err) {
                if (isHTML(response)) {
                    e.error = TypeError.Html.getValue();
                    e.message = response;
                } else {
                    e.error = TypeError.ErrorParse.getValue();
                    e.message = "Error: " + err.getMessage();
                }
                Home.Log("Error:checkResponseAnuncios");
            }
        } else {
            e.error = TypeError.ServerNoFound.getValue();
            e.message = "Sin conexión a internet.";
        }
        return e;
    }

    private ResponseCountAnuncio checkResponseCountAnuncios(String response, int error) {
        ResponseCountAnuncio e = new ResponseCountAnuncio();
        if (error == TypeError.SinError.getValue()) {
            try {
                if (!response.equals("")) {
                    e = gson.fromJson(response, ResponseCountAnuncio.class);
                } else {
                    e.error = TypeError.ServidorNoResponde.getValue();
                    e.message = context.getString(R.string.ServidorNoResponde);
                }
            } catch (Exception err) {
                if (isHTML(response)) {
                    e.error = TypeError.Html.getValue();
                    e.message = response;
                } else {
                    e.error = TypeError.ErrorParse.getValue();
                    e.message = "Error: " + err.getMessage();
                }
                Home.Log("Error:checkResponseAnuncios");
            }
        } else {
            e.error = TypeError.ServerNoFound.getValue();
            e.message = "Sin conexión a internet.";
        }
        return e;
    }

    /**
     * Decrypts server data with the SID-based key and parses it with error code 0, so only
     * emptiness and parse errors can mark it. It then stores the result.
     */
    private void saveTheNew(String json) {
        Response t = checkResponse(AES.decryptE(json, combine(userPref.getUserPref("SID"))), 0);
        saveTheNew(t);
    }

    /**
     * Groups are updated when a row with that id exists and inserted otherwise. Prospects go
     * through loginInsert(false), unlike the true used during login.
     */
    private void saveTheNew(Response t) {
        if (t.grupos != null) {
            for (GruposAdesco item : t.grupos) {
                if (new GruposAdesco().selectCount("where idGrupoAdesco = " + item.idGrupoAdesco) > 0) {
                    item.update();
                } else {
                    item.insert();
                }
            }
        }

        if (t.prospectos != null) {
            for (Prospecto item : t.prospectos) {
                item.loginInsert(false);
            }
        }
    }

    /**
     * Treats a reply as markup when its first five characters contain a '<' and it does not start
     * with '{' or '['. For example, "<html>" is true and "{\"a\":\"<b>\"}" is false. Strings
     * shorter than five characters are never markup.
     */
    private boolean isHTML(String msg) {
        boolean is = false;
        if (msg != null && msg.length() >= 5) {
            String test = msg.substring(0, 5);
            String test2 = msg.substring(0, 1);
            if (test.contains("<") && !test2.equals("{") && !test2.equals("[")) {
                is = true;
            }
        }
        return is;
    }

    /**
     * Builds a 32-character key by repeating str, id and date, then truncating. For example, str
     * "k9", id 42 and date "x" repeat "k942x" seven times, giving 35 characters, and the first 32
     * are kept.
     */
    private String combine(String str, int id, String date) {
        StringBuilder stringBuilder = new StringBuilder();

        while (stringBuilder.length() < 32) {
            stringBuilder.append(str).append(id).append(date);
        }

        return stringBuilder.substring(0, 32);
    }

    /**
     * Same padding without the date. Appending id always adds at least one digit, so the loop ends
     * even for an empty str.
     */
    private String combine(String str, int id) {
        StringBuilder stringBuilder = new StringBuilder();

        while (stringBuilder.length() < 32) {
            stringBuilder.append(str).append(id);
        }

        return stringBuilder.substring(0, 32);
    }

    /**
     * Empty input returns at once; repeated empty appends would never reach 32 and the loop would
     * never end. For example, "abcdef" repeated six times gives 36 characters, cut to 32.
     */
    private String combine(String str) {
        if (str.equals("")) return "";
        StringBuilder stringBuilder = new StringBuilder();

        while (stringBuilder.length() < 32) {
            stringBuilder.append(str);
        }

        return stringBuilder.substring(0, 32);
    }

    /**
     * Company key: the KEY preference and the company ID padded to 32 characters. It requires a
     * stored company config.
     */
    public String getKey() {
        return combine(userPref.getUserPref("KEY"), getConfE().data.ID);
    }

    /**
     * Re-parses the stored company JSON on every call, so changes from finishConfEmpresa take
     * effect immediately without caching.
     */
    public ResponseEmpresa getConfE() {
        return new Gson().fromJson(userPref.getUserPref(confEmpresa), ResponseEmpresa.class);
    }

    /**
     * Each value is the endpoint name appended to url, or compared with action to choose a branch.
     */
    public enum TypeServices {
        confUpdate("confUpdate"),
        confEmpresa("confEmpresa"),
        login("login"),
        submit("submitStamp"),
        ruta("enviarRutaStamp"),
        tercero("consultaTercerosStamp"),
        getSID("restoreSession"),
        modificarPass("cambiarClave"),
        logout("logout2"),
        submitImage("submitImageStamp");

        private String value;

        TypeServices(String v) {
            this.value = v;
        }

        public String getValue() {
            return value;
        }
    }

    /**
     * Numeric result codes compared with the error field of every response. This class produces
     * the negative codes and Encript locally; no shown code sets the other positive codes.
     */
    public enum TypeError {
        Configuracion(-5),
        Html(-4),
        ErrorParse(-3),
        ServidorNoResponde(-2, "Servidor no Responde"),
        ServerNoFound(-1),
        SinError(0),
        ClaveExpiro(2),
        SinSession(4),
        RutaExiste(401),
        VersionOld(402),
        Encript(501);

        private int value;
        private String msg = "";

        TypeError(int v) {
            this.value = v;
        }

        TypeError(int v, String m) {
            this.value = v;
            this.msg = m;
        }

        public int getValue() {
            return value;
        }

        public String getMsg() {
            return msg;
        }
    }

    /**
     * Recursive-descent evaluator. An expression is terms joined by + or -, a term is factors
     * joined by * or /, and a factor is a sign, a parenthesised expression, a number, or a
     * lowercase function name followed by a factor. For example, "2+3*4" gives 14, "2^3^2" gives
     * 2^9 = 512, and "-2^2" gives -4 because the sign wraps the whole power.
     */
    public static double eval(final String str) {
        return new Object(){
            int pos = -1, ch;

            // Moves one character ahead and sets ch to -1 past the end, which matches no token.
            void nextChar(){
                ch = (++pos < str.length()) ? str.charAt(pos) : -1;
            }

            // Skips spaces before testing, so whitespace is allowed between any tokens.
            boolean eat(int charToEat){
                while(ch == ' ')
                    nextChar();
                if(ch == charToEat){
                    nextChar();
                    return true;
                }
                return false;
            }

            double parse(){
                nextChar();
                double x = parseExpression();
                // Leftover input such as "1 2" or "3)" throws instead of being ignored.
                if(pos < str.length())
                    throw new RuntimeException("Unexpected: " + (char)ch);
                return x;
            }

            double parseExpression(){
                double x = parseTerm();
                for(;;){
                    if (eat('+'))
                        x+=parseTerm();
                    else if(eat('-'))
                        x-=parseTerm();
                    else
                        return x;
                }
            }

            double parseTerm(){
                double x = parseFactor();
                for(;;){
                    if(eat('*'))
                        x*=parseFactor();
                    else if(eat('/'))
                        x/=parseFactor();
                    else
                        return x;
                }
            }

            double parseFactor(){
                if(eat('+'))
                    return parseFactor();
                if(eat('-'))
                    return -parseFactor();
                double x;
                int startPos = this.pos;
                // A missing closing parenthesis is tolerated because eat's result is ignored, so
                // "(1+2" gives 3.
                if(eat('(')) {
                    x = parseExpression();
                    eat(')');
                }else if((ch >= '0' && ch <= '9') || ch == '.'){
                    // Digits and dots are taken together, so "1.2.3" reaches parseDouble and
                    // throws NumberFormatException.
                    while((ch >= '0' && ch <= '9') || ch == '.')
                        nextChar();
                    x = Double.parseDouble(str.substring(startPos, this.pos));
                }else if(ch >= 'a' && ch <= 'z'){
                    while(ch >= 'a' && ch <= 'z')
                        nextChar();
                    String func = str.substring(startPos, this.pos);
                    // The function's argument is a single factor, so "sqrt 16" and "sqrt(16)" both
                    // give 4. Trig functions take degrees, and unknown names return the argument
                    // unchanged.
                    x = parseFactor();
                    switch(func){
                        default://no function found
                            break;
                        case "sqrt":
                            x = Math.sqrt(x);
                            break;
                        case "sin":
                            x = Math.sin(Math.toRadians(x));
                            break;
                        case "cos":
                            x = Math.cos(Math.toRadians(x));
                            break;
                        case "tan":
                            x = Math.tan(Math.toRadians(x));
                            break;
                    }
                }else{
                    throw new RuntimeException("Unexpected: " + (char)ch);
                }
                // Exponent binds tighter than * and /, and recursion through parseFactor makes it
                // right-associative.
                if(eat('^'))
                    x = Math.pow(x, parseFactor());
                return x;
            }
        }.parse();
    }

    /**
     * Removes saved drafts whose date is cacheDayDrafts days before today, meaning dateDiffDay
     * against that cutoff returns 0. The trimmed list is saved back, and any error is only logged.
     */
    private void clearBorrador(){
        try {
            List<Borrador> borradores = Home.getInstance.getBorradores();
            Date_Picker.DateTime dt = new Date_Picker.DateTime();
            dt.add(-new ConfApp().getConf().cacheDayDrafts);
            dt.toFotmatDate();

            for(int i = 0; i < borradores.size(); i++) {
                Date_Picker.DateTime dt2 = new Date_Picker.DateTime().setCalendarDateTime(borradores.get(i).fecharBorrador);
                dt2.toFotmatDate();
                int diff = dt.dateDiffDay(dt2);
                if (diff == 0) {
                    borradores.remove(borradores.get(i));
                    // the next draft has moved into position i
                    i--;
                }
            }
            Home.getInstance.saveUserPrefBorrador(borradores, null);
        }catch (Exception e){
            Home.Log("Error: clearBorrador");
            if(Home.debug)
                e.printStackTrace();
        }
    }

    /**
     * Replaces the saved drafts with an empty list; used when the company config is set up again.
     */
    private void clearBorradorAll(){
        Home.getInstance.saveUserPrefBorrador(new ArrayList<>(), null);
    }

}

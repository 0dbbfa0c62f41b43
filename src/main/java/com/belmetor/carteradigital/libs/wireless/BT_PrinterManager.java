/*
 * Sends a text ticket to a paired Bluetooth printer on a background AsyncTask, reporting progress
 * to the Home screen and the outcome to an ErrorListener. A caller picks printer settings with
 * start or startWhitScript, fills the text directly or through getTicketFromScript, then calls
 * print. print hands the settings, listener and text to a fresh instance and runs it, since an
 * AsyncTask executes only once. doInBackground then chains find, open, send and close. Each step
 * records an error number and message on failure, and onPostExecute passes them to the listener.
 */
package com.belmetor.carteradigital.libs.wireless;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Handler;

import com.belmetor.carteradigital.Home;
import com.belmetor.carteradigital.R;
import com.belmetor.carteradigital.libs.dataDB.model.BT_Printer;
import com.belmetor.carteradigital.libs.dataDB.model.CarteraAll;
import com.belmetor.carteradigital.libs.dataDB.model.FormularioG;
import com.belmetor.carteradigital.libs.dataDB.model.GruposAdesco;
import com.belmetor.carteradigital.libs.dataDB.sync.PreguntasRespondidas;
import com.belmetor.carteradigital.libs.jvm.ScriptManager;
import com.google.gson.Gson;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.Set;
import java.util.UUID;

public class BT_PrinterManager extends AsyncTask<Object,Object,Object> {

    Activity activity;
    ScriptManager scriptManager;
    /**
     * onError receives the number stored by the failing step: -1, -11, -111, 1, 2, 3 or 6, or 500
     * from print when the text is empty.
     */
    public interface ErrorListener {
        public void onError(int errNo, String message, String androidMessage);
        public void onSuccess(String message);
    }

    /**
     * Called after the prospect-ticket script returns its text, then cleared so it fires only
     * once.
     */
    public interface ListenerLoad {
        public void OnLoad();
    }

    BluetoothAdapter mBluetoothAdapter;
    BluetoothSocket mmSocket;
    BluetoothDevice mmDevice;
    OutputStream mmOutputStream;
    InputStream mmInputStream;
    Thread workerThread;
    /**
     * Collects printer bytes up to the next newline. readBufferPosition is the next free index and
     * resets to 0 after each line.
     */
    byte[] readBuffer;
    int readBufferPosition;
    /**
     * Volatile because the task thread writes it and the reader thread polls it.
     */
    volatile boolean stopWorker;
    /**
     * Built with the constructing thread's looper, so received lines are stored into message on
     * that thread.
     */
    Handler handler = new Handler();
    byte delimiter;
    String message,androidMessage;
    /**
     * Once set, onProgressUpdate drops further updates and onPostExecute reports onError instead
     * of onSuccess.
     */
    boolean error;
    int errorNumber;
    public ErrorListener event;
    public ListenerLoad eventLoad;
    public BT_Printer printer = new BT_Printer();
    Home home = Home.getInstance;
    String text;
    /**
     * Controls the Home loading animation. print copies it to the new instance, and the
     * prospect-ticket path turns it off.
     */
    private boolean showLoading = true;

    public BT_PrinterManager(Activity activity){
        this.activity = activity;
    }

    @Override
    protected Object doInBackground(Object... objects) {
        // Each step runs only if the previous one succeeded. If send fails, the reader is stopped
        // and the socket closed directly, skipping close's progress message.
        if(find()) {
            if(open()) {
                if(mmDevice != null) {
                    if(send()) {
                        close();
                    } else {
                        stopWorker = true;
                        try { mmSocket.close(); } catch (IOException e) { e.printStackTrace(); }
                    }
                }
            }
        }
        return null;
    }

    @Override
    protected void onProgressUpdate(Object... values) {
        super.onProgressUpdate(values);
        // Nothing is shown once error is set. One value is progress text for the Home.PD dialog; a
        // pair shows its second element through home.showMessege.
        if((values != null || values.length>0) && !error) {
            if(values.length==1) {
                Home.PD.setMessage(values[0].toString());
            }else if(values.length == 2) {
                home.showMessege(values[1].toString());
            }
        }
    }

    @Override
    protected void onPostExecute(Object o) {
        super.onPostExecute(o);
        // Stops the animation only when print_in_task started it.
        if(showLoading) {
            home.stopAnimating();
        }
        if(event!=null) {
            if(!error) {
                event.onSuccess("Impresíon exitosa");
            }else{
                event.onError(errorNumber,message,androidMessage);
            }
        }
        this.cancel(true);
    }

    /**
     * When a listener is set, empty or null text is rejected with code 500 before any Bluetooth
     * work. Otherwise the printer, listener, showLoading and text move to a new instance, which
     * runs the task.
     */
    public void print() {
        this.cancel(true);
        if(event!=null && (text==null || text.equals(""))) {
            event.onError(500,"","");
            return;
        }
        BT_PrinterManager printerManager = new BT_PrinterManager(activity);
        printerManager.showLoading = showLoading;
        printerManager.event = event;
        printerManager.start(printer);
        printerManager.print_in_task(text);
    }
    public void print(String text) {
        this.text=text;
        print();
    }
    private void print_in_task(String text) {
        this.text = text;
        if(showLoading) {
            home.startAnimating();
        }
        error = false;
        // Uses the thread-pool executor so this task does not queue behind other AsyncTasks on the
        // default serial executor.
        this.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Checks run in order: missing adapter (-1); disabled adapter (-11), which also asks the user
     * to enable Bluetooth; no paired device passing isAPrinter (-111, only when a listener is
     * set); any exception (1). The first matching device in the bonded set is used.
     */
    private boolean find() {
        try {
            publishProgress("Buscando impresora");
            mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

            if (mBluetoothAdapter == null) {
                error = true;
                errorNumber = -1;
                androidMessage = null;
                message = "Bluetooth fuera de servicio";
                publishProgress(errorNumber,message);
                return false;
            } else if (!mBluetoothAdapter.isEnabled()) {
                error = true;
                errorNumber = -11;
                androidMessage = null;
                message = "Bluetooth desactivado";
                publishProgress(errorNumber,message);
                Intent enableBluetooth = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                activity.startActivityForResult(enableBluetooth, 0);
                return false;
            }

            Set<BluetoothDevice> pairedDevices = mBluetoothAdapter.getBondedDevices();
            if (pairedDevices.size() > 0) {
                for (BluetoothDevice device : pairedDevices) {
                    if (isAPrinter(device)) {
                        mmDevice = device;
                        break;
                    }
                }
            }
            if (mmDevice == null && event!=null) {
                error = true;
                errorNumber = -111;
                androidMessage = null;
                message = "No se encontraron dispositivos de impresión bluetooth.\nEs necesario vincular uno por defecto";
                publishProgress(errorNumber,message);
                return false;
            }
            return true;
        } catch (Exception e) {
            error = true;
            errorNumber = 1;
            androidMessage = e.getMessage();
            message = "Error al buscar dispositivo de impresión bluetooth";
            e.printStackTrace();
            publishProgress(errorNumber,message);
            return false;
        }
    }

    private boolean isAPrinter(BluetoothDevice device) {
        // A device is accepted when every bit of the fixed mask is set in its Bluetooth class hash
        // code.
        return (device.getBluetoothClass().hashCode() & 0x40680) == 0x40680;
    }

    private boolean open() {
        try {
            publishProgress("Estableciendo conexión con impresor "+mmDevice.getName());
            // RFCOMM socket to a fixed service UUID. connect blocks, which is why this runs in
            // doInBackground. Any failure is reported as code 2.
            UUID uuid = UUID.fromString("00001101-0000-1000-8000-00805f9b34fb");
            mmSocket = mmDevice.createRfcommSocketToServiceRecord(uuid);
            mmSocket.connect();
            mmOutputStream = mmSocket.getOutputStream();
            mmInputStream = mmSocket.getInputStream();
            // The reader starts only after both streams exist, because its loop reads
            // mmInputStream.
            beginListenForData();
            return true;
        } catch (Exception e) {
            error = true;
            e.printStackTrace();
            errorNumber = 2;
            androidMessage = e.getMessage();
            message = "Dispositivo "+(mmDevice != null ? mmDevice.getName():"Desconocido")+" no disponible.\nVerifica que se encuentre encendido";
            publishProgress(errorNumber,message);
            return false;
        }
    }

    private boolean send() {
        try {
            // Appends a newline to the text and encodes it with the platform default charset.
            // Failure is code 3.
            mmOutputStream.write((text+"\n").getBytes());
            publishProgress("Enformación enviada a dispositivo "+mmDevice.getName());
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            error = true;
            errorNumber = 3;
            androidMessage = e.getMessage();
            message = "Error al intentar enviar información a dispositivo "+(mmDevice != null ? mmDevice.getName():"Desconocido");
            publishProgress(errorNumber,message);
            return false;
        }
    }

    /**
     * The reader thread polls available() in a loop and splits incoming bytes at the delimiter.
     * Each complete line is posted into message. It stops on interrupt, on stopWorker, or on an
     * IOException.
     */
    private void beginListenForData() {
        try {
            if (stopWorker)
                return;
            publishProgress("Impresión con dispositivo "+mmDevice.getName()+" en proceso...");
            delimiter = 10; //This is the ASCII code for a newline character
            stopWorker = false;
            readBufferPosition = 0;
            readBuffer = new byte[1024];

            workerThread = new Thread(new Runnable() {
                public void run() {
                    while (!Thread.currentThread().isInterrupted() && !stopWorker) {
                        try {
                            int bytesAvailable = mmInputStream.available();
                            if (bytesAvailable > 0) {
                                byte[] packetBytes = new byte[bytesAvailable];
                                mmInputStream.read(packetBytes);
                                for (int i = 0; i < bytesAvailable; i++) {
                                    byte b = packetBytes[i];
                                    if (b == delimiter) {
                                        byte[] encodedBytes = new byte[readBufferPosition];
                                        System.arraycopy(readBuffer, 0, encodedBytes, 0,
                                                encodedBytes.length);
                                        final String data = new String(encodedBytes, "US-ASCII");
                                        readBufferPosition = 0;
                                        handler.post(new Runnable() {
                                            public void run() {
                                                message = data;
                                            }
                                        });
                                    } else {
                                        readBuffer[readBufferPosition++] = b;
                                    }
                                }
                            }
                        } catch (IOException ex) {
                            stopWorker = true;
                        }
                    }
                }
            });

            workerThread.start();
        }catch (Exception e) {
            e.printStackTrace();
        }
    }

    private boolean close() {
        try {
            publishProgress("Cerrando conexión");
            // stopWorker is set before the streams close, so the reader loop exits. Any failure
            // while closing is code 6.
            stopWorker = true;
            mmOutputStream.close();
            mmInputStream.close();
            mmSocket.close();
            return true;
        } catch (Exception e) {
            error = true;
            errorNumber = 6;
            androidMessage = e.getMessage();
            message = "No se pudo cerrar conexión bluetooth";
            e.printStackTrace();
            publishProgress(errorNumber,message);
            return false;
        }
    }

    public void start() {
        // Loads the stored printer settings. The overload below uses the given settings instead.
        this.printer = (BT_Printer) new BT_Printer().select();
    }
    public void start(BT_Printer printer) {
        this.printer = printer;
    }

    /**
     * Opens the ticket_printer raw script only for a valid printer. The getTicketFromScript
     * methods do nothing without it.
     */
    public void startWhitScript() {
        start();
        if(isValid()) {
            scriptManager = new ScriptManager(activity).open(R.raw.ticket_printer);
        }
    }

    public void getTicketFromScript(CarteraAll cartera, String profile , String instanceId, String device,Integer typePrint) {
        if(!isValid()) {
            return;
        }
        // Arguments are positional: function name, the printer's ticket template, the cartera
        // JSON, profile, instanceId, device, typePrint, gestor, infoE and extras. text is filled
        // later in onLoad, so isReady reports when it is available.
        String[] parameter = new String[] {"getTicket",getTicket(),new Gson().toJson(cartera),profile,instanceId,device,typePrint.toString(),home.u.gestor,getInfoE(),home.u.extras};
        if(scriptManager != null) {
            scriptManager.execute(parameter, new ScriptManager.Listener() {
                @Override
                public void onLoad(String fun) {
                    text = fun;
                }
            });
        }
    }

    public void getTicketFromScript(GruposAdesco cartera, String profile , String instanceId, String device,Integer typePrint) {
        if(!isValid()) {
            return;
        }
        // Same argument order as the cartera version, but it uses the ticketG template for a
        // group.
        String[] parameter = new String[] {"getTicket",getTicketG(),new Gson().toJson(cartera),profile,instanceId,device,typePrint.toString(),home.u.gestor,getInfoE(),home.u.extras};
        if(scriptManager != null) {
            scriptManager.execute(parameter, new ScriptManager.Listener() {
                @Override
                public void onLoad(String fun) {
                    text = fun;
                }
            });
        }
    }

    public void getTicketFromScript(List<PreguntasRespondidas> list,String profile,FormularioG formularioG,ListenerLoad listenerLoad) {
        if(!isValid()) {
            return;
        }
        eventLoad = listenerLoad;
        // The prospect-ticket path prints without the loading animation.
        showLoading = false;
        // Shorter argument list: the form's own printer template, the answers as JSON, the profile
        // and the form as JSON.
        String[] parameter = new String[] {"getTicketProspecto",formularioG.printer,new Gson().toJson(list),profile,new Gson().toJson(formularioG)};
        if(scriptManager != null) {
            scriptManager.execute(parameter, new ScriptManager.Listener() {
                @Override
                public void onLoad(String fun) {
                    text = fun;
                    if(eventLoad!=null) {
                        eventLoad.OnLoad();
                        eventLoad  = null;
                    }
                }
            });
        }
    }

    public boolean isValid() {
        return printer.isValid();
    }

    public boolean isDoublePrint() {
        // Double printing is on only when the stored flag equals 1.
        return printer.doublePrint ==1;
    }

    public String getTicket() {
        return printer.ticket;
    }

    public String getTicketG() {
        return printer.ticketG;
    }

    public String getInfoE() {
        return printer.infoE;
    }

    public boolean isReady() {
        // Ready once the printer settings are valid and some text, possibly empty, has been set.
        return isValid() && text!=null;
    }
}

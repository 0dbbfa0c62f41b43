/*
 * Locks the app behind a local PIN held on Home's shared user object u. Each wrong PIN increments
 * u.tryPin and saves it with update(). Once tryPin reaches 3, the accept button only reveals the
 * msg text, and the puk button starts sending the typed code to the server with Data.PUK. Either a
 * correct PIN or a successful PUK goes through unlock, which resets the lock and the counter and
 * redirects to Home.
 */
package com.belmetor.carteradigital;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import com.belmetor.carteradigital.libs.DB;
import com.belmetor.carteradigital.libs.Data;
import com.belmetor.carteradigital.libs.InteractiveZone;
import com.belmetor.carteradigital.libs.dataDB.responses.Response;

public class Pin extends Activity {

    private Context context;
    private TextView pin, msg;
    /**
     * Created once in onCreate so the isShowing check in the puk handler works before
     * startAnimating first runs; startAnimating swaps in a new dialog on each call.
     */
    private ProgressDialog loading;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_pin);

        context = this;
        loading = new ProgressDialog(this);
        loading.setMessage("");
        loading.setCancelable(false);

        pin = (TextView) findViewById(R.id.pin);
        msg = (TextView) findViewById(R.id.msg);

        findViewById(R.id.aceptar).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // An empty entry is ignored and does not count as an attempt.
                if (pin.getText().toString().equals("")) return;

                // Three tries: starting from 0, wrong entries raise tryPin to 1, 2 and then 3; at
                // 3 even the correct PIN is refused and only the msg text appears.
                if (Home.getInstance.u.tryPin < 3) {
                    if (pin.getText().toString().equals(Home.getInstance.u.PIN)) {
                        unlock();
                    } else {
                        Home.getInstance.u.tryPin++;
                        Home.getInstance.u.update();
                        Toast.makeText(context, "PIN Incorrecto", Toast.LENGTH_LONG).show();
                    }
                } else
                    msg.setVisibility(View.VISIBLE);

            }
        });

        findViewById(R.id.puk).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // PUK is accepted only after the PIN attempts are used up, and a showing dialog
                // blocks a second request.
                if (Home.getInstance.u.tryPin < 3) return;

                if (loading.isShowing()) return;

                startAnimating();

                Data data = new Data(context);
                data.PUK(pin.getText().toString(), new DB.Listener() {
                    @Override
                    public void onLoad(Object param) {
                        Home.messageSync(param, context);
                    }

                    @Override
                    public void onFinished(Object object) {
                        stopAnimating();

                        Response response = (Response) object;
                        if (response.error == Data.TypeError.SinError.getValue()) {
                            // A non-empty PIN in the response replaces the local one before unlock
                            // calls update(), so the new PIN goes through that same update call.
                            if (response.usuario.PIN != null && !response.usuario.PIN.equals(""))
                                Home.getInstance.u.PIN = response.usuario.PIN;

                            unlock();
                        } else if (response.error == Data.TypeError.Html.getValue())
                            Home.showHTML((Activity) context, response.message);
                        else {
                            // A failed PUK leaves tryPin unchanged, so the user can try another
                            // code.
                            Toast.makeText(context, response.message, Toast.LENGTH_LONG).show();
                        }
                    }

                    @Override
                    public void onProgress(int progress) {
                    }
                });
            }
        });

    }

    /**
     * Clears lock and tryPin together, so the next lock starts with three fresh attempts.
     */
    private void unlock() {
        Home.getInstance.u.lock = 0;
        Home.getInstance.u.tryPin = 0;
        Home.getInstance.u.update();
        InteractiveZone iz = new InteractiveZone(context);
        iz.redirect(Home.class, true);
    }

    private void startAnimating() {
        loading = new ProgressDialog(context);
        loading.setMessage("Validando...\nPor favor espere");
        loading.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        loading.setIndeterminate(true);
        loading.setCancelable(false);
        loading.show();
    }

    private void stopAnimating() {
        loading.hide();
        loading.cancel();
    }
}

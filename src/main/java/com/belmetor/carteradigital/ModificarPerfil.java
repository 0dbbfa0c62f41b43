/*
 * Lets the user change their password. cambiarClave checks the four fields and that the two
 * new-password entries match, then defers changePass. changePass sends the user, the current
 * password and the new password through Data.changePass and reports the result. Progress starts
 * with Home's startAnimating and stops in the listener's onFinished.
 */
package com.belmetor.carteradigital;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.belmetor.carteradigital.libs.DB;
import com.belmetor.carteradigital.libs.Data;
import com.belmetor.carteradigital.libs.InteractiveZone;
import com.belmetor.carteradigital.libs.dataDB.responses.Response;

public class ModificarPerfil extends Activity {

    /**
     * txtClave3 is only the confirmation field: it is compared with txtClave2 but never sent.
     */
    private EditText txtUsuario, txtClaveActual, txtClave2, txtClave3;
    private Context context;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView, otherwise Android throws when
        // the feature is added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_modificar_perfil);

        context = this;

        txtUsuario = (EditText) findViewById(R.id.txtUser);
        txtClaveActual = (EditText) findViewById(R.id.txtPass);
        txtClave2 = (EditText) findViewById(R.id.txtPass2);
        txtClave3 = (EditText) findViewById(R.id.txtPass3);

        Home.removePortaPapel(txtUsuario);
        Home.removePortaPapel(txtClaveActual);
        Home.removePortaPapel(txtClave2);
        Home.removePortaPapel(txtClave3);

        findViewById(R.id.btnBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        findViewById(R.id.btnCambiar).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cambiarClave();
            }
        });
    }

    private void cambiarClave() {
        InteractiveZone iz = new InteractiveZone(context);
        // validate is evaluated before the match test, and a mismatch message takes precedence
        // over a failed validation; the request starts only when both checks pass.
        boolean valid = iz.validate(new Object[]{txtUsuario, txtClaveActual, txtClave2, txtClave3});
        if (!txtClave2.getText().toString().equals(txtClave3.getText().toString()))
            Toast.makeText(context, "Las contraseñas no son iguales", Toast.LENGTH_SHORT).show();
        else if (valid) {
            Home.getInstance.startAnimating(context);
            // changePass is deferred through InteractiveZone.setTimeout with 100 after
            // startAnimating; the view handed to onEvent is not used.
            InteractiveZone.setTimeout(100, new InteractiveZone.OnCustomEventListener() {
                @Override
                public void onEvent(LinearLayout view) {
                    changePass();
                }
            });
        }
    }

    private void changePass() {
        Data data = new Data(context);
        String uid = txtUsuario.getText().toString();
        String pas1 = txtClaveActual.getText().toString();
        String pas2 = txtClave2.getText().toString();
        data.changePass(uid, pas1, pas2, new DB.Listener() {
            @Override
            public void onLoad(Object param) {
                Home.messageSync(param, context);
            }

            @Override
            public void onFinished(Object object) {
                Response response = (Response) object;
                if (response.error == Data.TypeError.SinError.getValue()) {
                    Toast.makeText(context, "Contraseña cambiada correctamente", Toast.LENGTH_LONG).show();
                    // On success the screen is left through onBackPressed, returning to the
                    // activity beneath it.
                    onBackPressed();
                } else if (response.error == Data.TypeError.Html.getValue())
                    Home.showHTML((Activity) context, response.message);
                else
                    Toast.makeText(context, response.message, Toast.LENGTH_LONG).show();

                // Runs for every outcome, after the message is shown, so the progress indicator
                // always stops.
                Home.getInstance.stopAnimating();
            }

            @Override
            public void onProgress(int progress) {
            }
        });
    }
}

/*
 * Drives the sign-in screen. onCreate loads the company configuration held by Home, prefills
 * remembered credentials when that configuration allows it, and shows either the company-code
 * panel (when no "confEmpresa" is stored) or the company logo. Pressing login saves or blanks the
 * credentials, then runs iniciarSesion on a Delayed task; its listener sends the user to Home, to
 * ModificarPerfil, to a store prompt or to a message, depending on the error code. The
 * company-code panel runs confEmpresa the same way, and on success replaces re, the configuration
 * that decides whether the remember toggle and the change-password button appear. cerrarConexion
 * clears the stored token and configuration to bring the panel back.
 */
package com.belmetor.carteradigital;

import Fragments.VerInfoCliente;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.belmetor.carteradigital.libs.DB;
import com.belmetor.carteradigital.libs.Data;
import com.belmetor.carteradigital.libs.Delayed;
import com.belmetor.carteradigital.libs.InteractiveZone;
import com.belmetor.carteradigital.libs.Keystore;
import com.belmetor.carteradigital.libs.Pref;
import com.belmetor.carteradigital.libs.dataDB.responses.Response;
import com.belmetor.carteradigital.libs.dataDB.responses.ResponseEmpresa;
import com.belmetor.carteradigital.libs.tool.General;
import com.google.firebase.analytics.FirebaseAnalytics;

public class Login extends Activity {

    private FirebaseAnalytics mFirebaseAnalytics;
    /**
     * Company configuration read by the recordarClave and hideChangePass checks; onCreate always
     * leaves it non-null, and it is replaced by cerrarConexion and by a successful confEmpresa.
     */
    private ResponseEmpresa re, ree;
    /**
     * In-memory state of the remember toggle, persisted as the text "true" or "false" under
     * "check"; it only affects stored credentials when Remember runs on a login press.
     */
    private boolean remember;
    private Context context;
    private EditText user, pass;
    private ImageView checkr;
    private EditText codEmpresa;
    private Pref userPref;
    private int intentosUpdate = 2;
    /**
     * ve is the company-code panel, looked up lazily by codEmpresa and null until its first call.
     */
    private View ve, vt;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        context = this;
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        userPref = new Pref(context, new Keystore(context));

        TextView version = (TextView) findViewById(R.id.idVersion);
        version.setText(getString(R.string.concat10, "3.2"));
        TextView version2 = (TextView) findViewById(R.id.idVersion2);
        version2.setText(getString(R.string.concat10, "3.2"));

        user = (EditText) findViewById(R.id.user);
        pass = (EditText) findViewById(R.id.pass);
        checkr = (ImageView) findViewById(R.id.checkR);

        Home.removePortaPapel(user);
        Home.removePortaPapel(pass);
        View v = findViewById(R.id.login);
        General.setImeActionDone(pass, v);

        // Falls back to an empty configuration when Home's data is missing, throws or returns
        // null, so the recordarClave calls below have an object to work on.
        try {
            re = Home.getInstance.data.getConfE();
            if (re == null) re = new ResponseEmpresa();
        } catch (Exception e) {
            re = new ResponseEmpresa();
            Home.Log("Error: fallo en traer conf de empresa");
        }

        if (re.recordarClave()) {
            user.setText(userPref.getUserPref("usuario"));
            pass.setText(userPref.getUserPref("clave"));
        }

        // Both conditions are needed: a stored "check" of "true" is ignored when the current
        // configuration forbids remembering; Boolean.parseBoolean gives false for any text other
        // than "true", ignoring case.
        remember = re.recordarClave() && Boolean.parseBoolean(userPref.getUserPref("check"));
        checkr.setVisibility(remember ? View.VISIBLE : View.INVISIBLE);

        // An empty stored "confEmpresa" means no company code has been validated yet, so the panel
        // is shown instead of the logo.
        if (userPref.getUserPref("confEmpresa").equals(""))
            codEmpresa();
        else
            Home.confLogo(context, R.id.logo, "logo1");

        v.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                InteractiveZone iz = new InteractiveZone(context);
                if (iz.validate(new Object[]{user, pass})) {
                    // A showing Home.PD means a request is already running, so the click is
                    // dropped rather than starting a second login.
                    if (!Home.PD.isShowing()) {
                        // Credentials are stored or blanked before the request, so the stored
                        // values follow the toggle even if the login then fails.
                        Remember();
                        if (Home.getInstance.checkVPN(context)) {
                            Home.getInstance.startAnimating(context);
                            // The network call runs through Delayed.startTask after
                            // startAnimating; onBackPressed can cancel it with Delayed.stopTask.
                            Delayed.startTask(new Delayed.IThreadTask() {
                                @Override
                                public void doTask() {
                                    iniciarSesion(user.getText().toString(), pass.getText().toString());
                                }
                            });
                        }
                    }
                }
            }
        });

        confBtnRecordar();
        checkToHidePass();
        findViewById(R.id.btnEmpresa).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cerrarConexion();
            }
        });

        Data data = new Data(context);
        data.getIMEI();
    }

    private void cerrarConexion() {
        new AlertDialog.Builder(context)
                .setMessage("Esta seguro que quiere cerrar la conexión?\nHacer esto requerirá ingresar de nuevo tu código de validación")
                .setPositiveButton("SI", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Clearing both prefs makes the next onCreate show the company panel
                        // again; re is reset so the recordarClave and hideChangePass checks see an
                        // empty configuration.
                        userPref.setUserPref("PCLToken", "");
                        userPref.setUserPref("confEmpresa", "");
                        re = new ResponseEmpresa();
                        codEmpresa();
                    }
                })
                .setNegativeButton("NO", null)
                .show();
    }

    private void confBtnRecordar() {
        // Called again after each successful confEmpresa; setOnClickListener replaces the earlier
        // listener, so toggles do not stack.
        if (re.recordarClave()) {
            View rec = findViewById(R.id.remember);
            rec.setVisibility(View.VISIBLE);
            rec.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Flips the toggle, then forces it false when the configuration disallows
                    // remembering, so this listener never stores "true" for such a company.
                    remember = !remember;
                    if (re != null && !re.recordarClave()) remember = false;
                    checkr.setVisibility(remember ? View.VISIBLE : View.INVISIBLE);
                    userPref.setUserPref("check", String.valueOf(remember));
                }
            });
        } else
            findViewById(R.id.remember).setVisibility(View.INVISIBLE);
    }

    private void iniciarSesion(final String user, final String pass) {
        Data data = new Data(context);

        data.login(user, pass, new DB.Listener() {
            @Override
            public void onLoad(Object param) {
                Home.messageSync(param, context);
            }

            @Override
            public void onFinished(Object object) {
                // Stops the progress indicator before branching, so every outcome dismisses it.
                Home.getInstance.stopAnimating();
                Response response = (Response) object;
                // Clears VerInfoCliente's static r on every outcome, so nothing from an earlier
                // session is carried into the next.
                VerInfoCliente.r = null;
                if (response.error == Data.TypeError.SinError.getValue()) {
                    setLogin();
                    clearEditText();

                    InteractiveZone iz = new InteractiveZone(context);
                    iz.redirect(Home.class, true);
                } else if (response.error == Data.TypeError.ClaveExpiro.getValue()) {
                    Toast.makeText(context, response.message, Toast.LENGTH_LONG).show();

                    InteractiveZone iz = new InteractiveZone(context);
                    iz.redirect(ModificarPerfil.class, false);
                } else if (response.error == Data.TypeError.VersionOld.getValue()) {
                    new AlertDialog.Builder(context)
                            .setMessage("Usted está utilizando una versión anterior de Cartera Digital. Para obtener los beneficios de las nuevas funciones y garantizar estabilidad en el uso es necesario actualizar.")
                            .setPositiveButton("ACEPTAR", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    Intent i = new Intent(Intent.ACTION_VIEW);
                                    i.setData(Uri.parse("market://details?id=" + getPackageName()));
                                    startActivity(i);
                                }
                            })
                            .show();
                } else if (response.error == Data.TypeError.Html.getValue())
                    Home.showHTML((Activity) context, response.message);
                else
                    Toast.makeText(context, response.message, Toast.LENGTH_LONG).show();

            }

            @Override
            public void onProgress(int progress) {
                Home.PD.setProgress(progress);
            }
        });
        // Hides the keyboard as soon as the request is issued, without waiting for onFinished.
        General.hideKeyboard(this);
    }

    private void codEmpresa() {
        // The panel and its listeners are set up only on the first call; later calls, such as the
        // one from cerrarConexion, just make it visible again.
        if (ve != null)
            ve.setVisibility(View.VISIBLE);
        else {
            ve = findViewById(R.id.panelEmpresa);
            ve.setVisibility(View.VISIBLE);

            // Consumes clicks so they do not reach the login form behind the panel
            ve.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                }
            });

            codEmpresa = (EditText) findViewById(R.id.codEmpresa);
            View validCod = ve.findViewById(R.id.validCod);
            General.setImeActionDone(codEmpresa, validCod);
            validCod.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Codes are checked locally first: an empty field shows "Falta código de
                    // empresa", a 9-character code shows "Código no válido" and sends nothing, and
                    // 10 or more characters go on to confEmpresa.
                    if (codEmpresa.getText().toString().equals(""))
                        Toast.makeText(context, "Falta código de empresa", Toast.LENGTH_LONG).show();
                    else if (codEmpresa.getText().length() < 10)
                        Toast.makeText(context, "Código no válido", Toast.LENGTH_LONG).show();
                    else {
                        Home.getInstance.startAnimating(context);
                        Delayed.startTask(new Delayed.IThreadTask() {
                            @Override
                            public void doTask() {
                                confEmpresa();
                            }
                        });
                    }
                }
            });
        }
    }

    private void confEmpresa() {
        Data data = new Data(context);
        // The code is upper-cased before sending, so lower- and upper-case entries of the same
        // code give the same request.
        data.confEmpresa(codEmpresa.getText().toString().toUpperCase(), new DB.Listener() {
            @Override
            public void onLoad(Object param) {
                Home.messageSync(param, context);
            }

            @Override
            public void onFinished(Object object) {
                ResponseEmpresa response = (ResponseEmpresa) object;

                if (response.error == Data.TypeError.SinError.getValue()) {
                    General.hideKeyboard((Activity) context);
                    Home.confLogo(context, R.id.logo, "logo1");
                    ve.setVisibility(View.GONE);

                    // Adopts the new configuration: remember is switched off if it disallows
                    // remembering, then the toggle and the change-password button are set up again
                    // from it.
                    re = response;
                    if (!re.recordarClave()) remember = false;
                    checkr.setVisibility(remember ? View.VISIBLE : View.INVISIBLE);
                    confBtnRecordar();

                    checkToHidePass();
                    codEmpresa.setText("");
                } else
                    Toast.makeText(context, response.message, Toast.LENGTH_LONG).show();
                // Placed after both branches, so the progress indicator stops on success and on
                // error.
                Home.getInstance.stopAnimating();
            }

            @Override
            public void onProgress(int progress) {

            }
        });
    }

    private void checkToHidePass() {
        // Only a hideChangePass of exactly 1 hides the button; any other value, or a configuration
        // without data, shows it and attaches the click handler again.
        if (re != null && re.data != null && re.data.hideChangePass == 1)
            findViewById(R.id.btnCambiarClave).setVisibility(View.GONE);
        else {
            findViewById(R.id.btnCambiarClave).setVisibility(View.VISIBLE);
            findViewById(R.id.btnCambiarClave).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    InteractiveZone iz = new InteractiveZone(context);
                    iz.redirect(ModificarPerfil.class);
                }
            });
        }
    }

    private void clearEditText() {
        user.setText("");
        pass.setText("");
    }

    private void setLogin() {
        String name = "Login";
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.METHOD, name);
        mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.LOGIN, bundle);
    }

    private void Remember() {
        // When remembering, stores the typed user and password under "usuario" and "clave";
        // otherwise writes empty strings, so onCreate prefills blanks.
        if (remember) {
            userPref.setUserPref("usuario", user.getText().toString());
            userPref.setUserPref("clave", pass.getText().toString());
        } else {
            userPref.setUserPref("usuario", "");
            userPref.setUserPref("clave", "");
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // If Home's shared data is gone, the user is sent back to Home instead of staying on a
        // screen that depends on it.
        if (Home.getInstance.data == null) {
            InteractiveZone iz = new InteractiveZone(context);
            iz.redirect(Home.class, true);
        }
    }

    @Override
    public void onBackPressed() {
        // Back only cancels a pending Delayed task; super is not called, so the default behaviour
        // of finishing the activity does not run.
        Delayed.stopTask();
    }
}

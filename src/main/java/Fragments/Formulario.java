/*
 * Shows a survey form built by Encuesta from parameters that the static init stores; init must run
 * before the fragment is shown, because onViewCreated reads those fields. One of three Encuesta
 * setups is chosen: with observed questions, as an edit of an existing form with a credit id, or
 * as a new form with a draft. An exit check is registered on Home, so leaving a non-empty form
 * asks for confirmation. After a save, that check is removed and the screen goes back.
 */
package Fragments;

import static com.belmetor.carteradigital.Home.getInstance;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.belmetor.carteradigital.Home;
import com.belmetor.carteradigital.libs.Encuesta;
import com.belmetor.carteradigital.libs.dataDB.model.Actividades;
import com.belmetor.carteradigital.libs.dataDB.model.PreguntaObservada;
import com.belmetor.carteradigital.libs.dataDB.sync.EncuestaRespondida;
import com.belmetor.carteradigital.libs.dataDB.sync.RegistroActividades;
import com.belmetor.cd_master.R;

import java.util.List;

public class Formulario extends Fragment {
    /**
     * Survey built in onViewCreated; the exit check reads it through isEmpty.
     */
    private Encuesta e;
    /**
     * These static fields are shared by every instance and keep their values until the next init
     * call.
     */
    private static String nameF;
    private static Integer idEncuesta;
    private static Integer idProspecto;
    private static Integer diasProspecto;
    private static List<PreguntaObservada> pos;
    private static Integer idRegistroActividad;
    private static Integer idFormulario;
    private static Integer idCredito;
    private static String d1;
    private static String d2;
    private static String d3;
    private static boolean editar;
    private static String encuestado;
    private boolean isValid;

    /**
     * Overwrites every form parameter at once; a later instance shows whatever the last init
     * stored.
     */
    public static void init(String nameF, Integer idEncuesta,
                            Integer idProspecto, Integer diasProspecto,
                            List<PreguntaObservada> pos,
                            Integer idRegistroActividad, Integer idCredito, String d1, String d2, String d3, Integer idFormulario, String encuestado, boolean editar) {
        Formulario.nameF = nameF;
        Formulario.idEncuesta = idEncuesta;
        Formulario.idProspecto = idProspecto;
        Formulario.diasProspecto = diasProspecto;
        Formulario.pos = pos;
        Formulario.idFormulario = idFormulario;
        Formulario.idRegistroActividad = idRegistroActividad;
        Formulario.idCredito = idCredito;
        Formulario.d1 = d1;
        Formulario.d2 = d2;
        Formulario.d3 = d3;
        Formulario.encuestado = encuestado;
        Formulario.editar = editar;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_nuevo_cliente, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View v, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(v, savedInstanceState);
        if (isValid) {
            getInstance.checkGPS();
            getInstance.onBtnHome = new Home.Listener2() {
                @Override
                public void onAction() {
                    getInstance.onBackPressed();
                }
            };
            ((TextView) v.findViewById(R.id.nameF)).setText(nameF);
            // A non-null pos list takes precedence over editar; only without pos does editar
            // select the "PRV" constructor with idCredito.
            if (pos != null) {
                e = new Encuesta(this.getContext(), idEncuesta, "PCL", R.id.contP, idProspecto, new Actividades().getIdActividad("SLC"), diasProspecto, idRegistroActividad, d1, d2, d3, pos);
            } else if (editar) {
                e = new Encuesta(this.getContext(), idEncuesta, "PRV", R.id.contP, idProspecto, new Actividades().getIdActividad("SLC"), diasProspecto, idRegistroActividad, d1, d2, d3, idFormulario, idCredito);
            }else {
                e = new Encuesta(this.getContext(), idEncuesta, "PCL", R.id.contP, idProspecto, new Actividades().getIdActividad("SLC"), diasProspecto, idRegistroActividad, d1, d2, d3, idFormulario);
            }
            // Repeats the prospect, activity, days and activity-record ids on the survey, using
            // the same "SLC" activity lookup as the constructors.
            e.conf(1, idProspecto, new Actividades().getIdActividad("SLC"), diasProspecto, idRegistroActividad);
            // A draft under the respondent's name is set up only for new forms, never when
            // editing.
            if (!editar) {
                e.confBorrador(encuestado);
            }
            // The exit check is cleared before onBackPressed, so the check registered below no
            // longer applies when the screen closes after a save.
            e.showMessageOnFinish("Registrado correctamente", new Encuesta.onFinish() {
                @Override
                public void onSaved(RegistroActividades rc, EncuestaRespondida er) {
                    getInstance.stopAnimating();
                    getInstance.onCheckExist = null;
                    getInstance.onBackPressed();
                }
            });
            // checkToMsg reports true whenever the survey holds answers, and msgToExit gives the
            // warning text. OnAction simply runs the supplied continuation.
            getInstance.onCheckExist = new Home.ListenerCheckExit() {
                @Override
                public boolean checkToMsg() {
                    return !e.isEmpty();
                }

                @Override
                public void OnAction(Home.Listener2 listener2) {
                    listener2.onAction();
                }

                @Override
                public String msgToExit() {
                    return "Al salir se perdera la informaci\u00f3n recolectada\n\n" +
                            "\u00BFDesea continuar?";
                }
            };
        }
    }

    @Override
    public void onAttach(@NonNull Context context) {
        // isValid gates all of onViewCreated; without a Home instance, no survey is built.
        isValid = Home.getInstance != null;
        if (isValid) {
            getInstance.setIcoMenu(R.drawable.x, "Atras");
            getInstance.setTittle(R.layout.title_prospecto);
            getInstance.setScreenName("Formulario");
        }
        super.onAttach(context);
    }

    @Override
    public void onDetach() {
        // Each detach puts a fresh instance into Home.fragmentList; the static form parameters are
        // left as they were.
        Home.fragmentList.add(new Formulario());
        super.onDetach();
    }
}

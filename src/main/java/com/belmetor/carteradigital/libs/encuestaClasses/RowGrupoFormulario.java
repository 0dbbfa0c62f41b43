/*
 * Builds one collapsible group row in a ViewManager, with a child row per form of the group and a
 * progress bar of answered forms. The first constructor resolves each form's status against a
 * caller list of FormulariosRS, then against the current prospect's local answered surveys. The
 * second reads answers from one given survey. Both fill rows through fillRow and finish with
 * fillGrupo, which sets the header and the tap that shows or hides the rows.
 */
package com.belmetor.carteradigital.libs.encuestaClasses;

import Fragments.Prospecto2;
import Fragments.Prospectos;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.belmetor.carteradigital.Home;
import com.belmetor.carteradigital.R;
import com.belmetor.carteradigital.libs.ViewManager;
import com.belmetor.carteradigital.libs.dataDB.cast.Borrador;
import com.belmetor.carteradigital.libs.dataDB.model.FormularioG;
import com.belmetor.carteradigital.libs.dataDB.model.FormulariosRS;
import com.belmetor.carteradigital.libs.dataDB.model.GruposEncuesta;
import com.belmetor.carteradigital.libs.dataDB.sync.EncuestaRespondida;
import com.belmetor.carteradigital.libs.dataDB.sync.FormularioRespondido;

import java.util.Iterator;
import java.util.List;

public class RowGrupoFormulario {
    private Context context;
    private GruposEncuesta group;
    private View groupView;
    /**
     * Whether the child rows are showing. It starts false and is flipped by the header's click
     * listener.
     */
    private Boolean show;

    /**
     * Builds rows for the prospect screen. A form counts as answered when it matches an entry of
     * list2 or appears in a local answered survey of Prospectos.p; list is checked for drafts.
     */
    public RowGrupoFormulario(Context context2, ViewManager viewManager, GruposEncuesta group2, List<Borrador> list, List<FormulariosRS> list2) {
        GruposEncuesta gruposEncuesta = group2;
        // A group id of -1 builds nothing: every field stays null and no view is added.
        if (gruposEncuesta.idGrupoE != -1) {
            this.context = context2;
            this.group = gruposEncuesta;
            List<FormularioG> fs = new FormularioG().getFormulariosEbyGrupo(this.group.idGrupoE);
            this.groupView = viewManager.addView(R.layout.row_grupo_formulario);
            // Each form's row_grupo_formulario2 view goes into the group's rowsF container through
            // this second ViewManager.
            ViewManager viewManager2 = new ViewManager(context2, this.groupView.findViewById(R.id.rowsF));
            FormularioRespondido fRespondido = null;
            FormulariosRS formulariosRS = null;
            int filasRespondidasCompletas = 0;
            for (final FormularioG f : fs) {
                View view = viewManager2.addView(R.layout.row_grupo_formulario2);
                // Shows the draft marker (visibility 0 is View.VISIBLE) when the draft list holds
                // this form id.
                if (Home.getInstance.haveBorrador(Integer.valueOf(f.idFormulario), list)) {
                    view.findViewById(R.id.Fborrador).setVisibility(0);
                }
                // 0: not answered, 1: found in the given list, 2: answered in a local survey
                int c = 0;
                // The first matching entry is removed from the caller's list2, so a later form
                // with the same id cannot reuse it. The break right after the removal keeps the
                // iterator from advancing again.
                Iterator<FormulariosRS> it = list2.iterator();
                while (true) {
                    if (!it.hasNext()) {
                        break;
                    }
                    FormulariosRS formulariosRS2 = it.next();
                    if (f.idFormulario == formulariosRS2.idFormulario) {
                        list2.remove(formulariosRS2);
                        formulariosRS = formulariosRS2;
                        c = 1;
                        break;
                    }
                }
                if (c == 0) {
                    // Not found in list2: each answered survey of the current Prospectos.p credit
                    // and prospect is searched, and the first record for this form is kept. A
                    // record id of -1 means not found.
                    Iterator<EncuestaRespondida> it2 = new EncuestaRespondida().getEncuestasR_RC(null, Prospectos.p.idCredito, Prospectos.p.idProspecto).iterator();
                    while (true) {
                        if (!it2.hasNext()) {
                            break;
                        }
                        fRespondido = new FormularioRespondido().getFormulariosR_F(it2.next().idEncuestaR, f.idFormulario);
                        if (fRespondido.idFormularioR != -1) {
                            c = 2;
                            break;
                        }
                        // Reset, so a miss in the last survey leaves fRespondido null instead of
                        // holding a not-found record.
                        fRespondido = null;
                    }
                }
                // Unanswered form: edit icon, status 0 and check level 0, so both checks show
                // check_f1. Tapping opens the survey for this form.
                if (c == 0) {
                    fillRow(view, 0, Integer.valueOf(R.drawable.editar), 0, f.nombre, "--", "--", "--");
                    view.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Prospectos.makeEncuesta(f.idFormulario, f.nombre, null, true);
                        }
                    });
                } else if (c == 2) {
                    filasRespondidasCompletas++;
                    Integer drawer = fRespondido.getDrawer();
                    int lvlChecl = fRespondido.getLvlChecl();
                    String str = f.nombre;
                    StringBuilder sb = new StringBuilder();
                    sb.append("(");
                    sb.append(fRespondido.totalCampos);
                    sb.append(" Preguntas)");
                    fillRow(view, 1, drawer, lvlChecl, str, sb.toString(), fRespondido.getFecha(), fRespondido.getHora());
                    if (fRespondido.enviado == 0) {
                        view.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Prospectos.makeEncuesta(f.idFormulario, f.nombre, null, true);
                            }
                        });
                    }
                } else {
                    filasRespondidasCompletas++;
                    StringBuilder sb2 = new StringBuilder();
                    sb2.append("(");
                    sb2.append(formulariosRS.totalCampos);
                    sb2.append(" Preguntas)");
                    fillRow(view, 1, (Integer) null, 2, f.nombre, sb2.toString(), formulariosRS.fechaRegistro, formulariosRS.horaRegistro);
                }
            }
            // Child rows start hidden (8 is View.GONE) until the header is tapped.
            this.show = false;
            this.groupView.findViewById(R.id.rowsF).setVisibility(8);
            fillGrupo(context2, fs.size(), filasRespondidasCompletas);
        }
    }

    /**
     * Builds rows for one given survey. Each row keeps a tap handler that opens Prospecto2 while
     * the record's enviado is 0.
     */
    public RowGrupoFormulario(Context context2, ViewManager viewManager, GruposEncuesta group2, EncuestaRespondida encuesta) {
        GruposEncuesta gruposEncuesta = group2;
        if (gruposEncuesta.idGrupoE != -1) {
            this.context = context2;
            this.group = gruposEncuesta;
            final List<FormularioG> fs = new FormularioG().getFormulariosEbyGrupo(this.group.idGrupoE);
            this.groupView = viewManager.addView(R.layout.row_grupo_formulario);
            ViewManager viewManager2 = new ViewManager(context2, this.groupView.findViewById(R.id.rowsF));
            int filasRespondidasCompletas = 0;
            for (final FormularioG f : fs) {
                View view = viewManager2.addView(R.layout.row_grupo_formulario2);
                // When the form is not answered (id -1), the row still takes its icon, check
                // level, count, date and time from the returned record, but with status 0 and
                // without being counted.
                FormularioRespondido fRespondido = new FormularioRespondido().getFormulariosR_F(encuesta.idEncuestaR, f.idFormulario);
                if (fRespondido.idFormularioR != -1) {
                    filasRespondidasCompletas++;
                    fillRow(view, 1, fRespondido.getDrawer(), fRespondido.getLvlChecl(), f.nombre, "(" + fRespondido.totalCampos + " Preguntas)", fRespondido.getFecha(), fRespondido.getHora());
                } else {
                    fillRow(view, 0, fRespondido.getDrawer(), fRespondido.getLvlChecl(), f.nombre, "(" + fRespondido.totalCampos + " Preguntas)", fRespondido.getFecha(), fRespondido.getHora());
                }
                if (fRespondido.enviado == 0) {
                    view.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Prospecto2.makeEncuesta(f.idFormulario, f.nombre);
                        }
                    });
                }
            }
            this.show = false;
            this.groupView.findViewById(R.id.rowsF).setVisibility(8);
            fillGrupo(context2, fs.size(), filasRespondidasCompletas);
        }
    }

    /**
     * Example: 4 forms with 4 answered gets the completed background, icon and black text; 4 with
     * 1 only colours the name f_v; 4 with 0 keeps the layout defaults. A group with no forms gives
     * 0 == 0, so it also takes the completed look.
     */
    private void fillGrupo(Context context2, int formularios, int formulariosRespondidosCompletos) {
        TextView textView = (TextView) this.groupView.findViewById(R.id.Fname);
        TextView camposView = (TextView) this.groupView.findViewById(R.id.Fcampo);
        ProgressBar progressBar = (ProgressBar) this.groupView.findViewById(R.id.n_f);
        textView.setText(this.group.nombre);
        camposView.setText(context2.getString(R.string.concat20, Integer.valueOf(formularios)));
        // The bar's maximum is the form count, so it reads answered out of total.
        progressBar.setMax(formularios);
        progressBar.setProgress(formulariosRespondidosCompletos);
        if (formularios == formulariosRespondidosCompletos) {
            this.groupView.findViewById(R.id.idFondo1).setBackgroundResource(R.drawable.cuadro_g_f2);
            ImageView imageView = (ImageView) this.groupView.findViewById(R.id.icoGrupoF);
            imageView.setImageResource(R.drawable.grupo_formulario_2);
            textView.setTextColor(context2.getResources().getColor(R.color.negro));
            camposView.setTextColor(context2.getResources().getColor(R.color.negro));
        } else if (formulariosRespondidosCompletos > 0) {
            textView.setTextColor(context2.getResources().getColor(R.color.f_v));
        }
        this.groupView.findViewById(R.id.grupoF).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                RowGrupoFormulario rowGrupoFormulario = RowGrupoFormulario.this;
                rowGrupoFormulario.show = !rowGrupoFormulario.show;
                if (RowGrupoFormulario.this.show) {
                    RowGrupoFormulario.this.groupView.findViewById(R.id.rowsF).setVisibility(0);
                } else {
                    RowGrupoFormulario.this.groupView.findViewById(R.id.rowsF).setVisibility(8);
                }
            }
        });
    }

    /**
     * Fills one form row. Status 1 colours the name f_v, and a null icon hides the FVico container
     * instead of setting an image.
     */
    private void fillRow(View view, int status, Integer icon, int checkLevel, String name, String campos, String fecha, String hora) {
        TextView nameView = (TextView) view.findViewById(R.id.Fname);
        nameView.setText(name);
        ((TextView) view.findViewById(R.id.Fcampo)).setText(campos);
        ((TextView) view.findViewById(R.id.Ffecha)).setText(fecha);
        ((TextView) view.findViewById(R.id.Fhora)).setText(hora);
        if (icon != null) {
            ((ImageView) view.findViewById(R.id.Fico)).setImageResource(icon);
        } else {
            view.findViewById(R.id.FVico).setVisibility(8);
        }
        if (status == 1) {
            nameView.setTextColor(this.context.getResources().getColor(R.color.f_v));
        }
        // Level 1 gives check1 check_f2 and check2 check_f1; level 2 gives check_f2 twice; any
        // other value gives check_f1 twice. The same icons are written to the group header, so
        // after the loop the header shows the last row's level.
        if (checkLevel != 1) {
            if (checkLevel != 2) {
                setColorCheck(view, R.drawable.check_f1, R.drawable.check_f1);
                setColorCheck(this.groupView, R.drawable.check_f1, R.drawable.check_f1);
            } else {
                setColorCheck(view, R.drawable.check_f2, R.drawable.check_f2);
                setColorCheck(this.groupView, R.drawable.check_f2, R.drawable.check_f2);
            }
        } else {
            setColorCheck(view, R.drawable.check_f2, R.drawable.check_f1);
            setColorCheck(this.groupView, R.drawable.check_f2, R.drawable.check_f1);
        }
    }

    /**
     * Used for both a form row and the group header, since each holds check1 and check2 ids.
     */
    private void setColorCheck(View view, int check1, int check2) {
        ((ImageView) view.findViewById(R.id.check1)).setImageResource(check1);
        ((ImageView) view.findViewById(R.id.check2)).setImageResource(check2);
    }
}

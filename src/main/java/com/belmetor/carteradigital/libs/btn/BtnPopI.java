/*
 * Shows a detail popup for one CarteraAll when its bound view is tapped. popup_I prepares the
 * record's popup data, opens the popup layout through Home and fills in reference and name. It
 * then picks a status color from the arrears, rejection and promise flags and passes it to
 * confPopup. confPopup colors the title bar, sets the activity icon and text, appends promise or
 * visit rows to pop.params and renders each parameter as a row.
 */
package com.belmetor.carteradigital.libs.btn;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.belmetor.carteradigital.Home;
import com.belmetor.carteradigital.R;
import com.belmetor.carteradigital.libs.ViewManager;
import com.belmetor.carteradigital.libs.dataDB.model.CarteraAll;
import com.belmetor.carteradigital.libs.dataDB.model.PromesasPago;
import com.belmetor.carteradigital.libs.dataDB.processModel.PopupC;
import com.belmetor.carteradigital.libs.tool.General;

public class BtnPopI {

    private CarteraAll carteraAll;

    public BtnPopI(CarteraAll carteraAll, View view){
        this.carteraAll = carteraAll;

        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                popup_I(BtnPopI.this.carteraAll);
            }
        });
    }


    private void popup_I(CarteraAll carteraAll){
        carteraAll.confPopup();
        // pop must be set by carteraAll.confPopup, since later steps add to pop.params; when it
        // stays null, no popup opens.
        if(carteraAll.pop == null) return;
        ViewManager vm =  Home.getInstance.setPopup(R.layout.popup_cartera);
        ((TextView) vm.find(R.id.referencia)).setText(carteraAll.getRef());
        ((TextView) vm.find(R.id.cliente)).setText(General.standardTextName(carteraAll.getNombre()));
        // Records in arrears or rejected get a promise-driven color; all others get grey_650. With
        // promises, the first matching flag wins in the order due today (amarillo1), broken
        // (rojo), upcoming (azul). A promise with none of these falls back to rojo and shows no
        // promise rows.
        if(carteraAll.enMora == 1 || carteraAll.isRechazado()){
            if(carteraAll.promesas > 0){
                 // Looked up only when promesas > 0.
                 PromesasPago promesasPago = new PromesasPago().getPromesasPago(carteraAll.idCredito);
                 if(promesasPago.venceHoy == 1){
                     confPopup(vm, carteraAll,R.color.amarillo1,promesasPago);
                 }else{
                     if(promesasPago.incumplida == 1){
                         confPopup(vm, carteraAll,R.color.rojo,promesasPago);
                     }else{
                         if(promesasPago.porVencer == 1){
                             confPopup(vm, carteraAll,R.color.azul,promesasPago);
                         }else{
                             confPopup(vm, carteraAll,R.color.rojo,null);
                         }
                     }
                 }
            }else{
                confPopup(vm, carteraAll,R.color.rojo,null);

            }
        }else{
            confPopup(vm, carteraAll,R.color.grey_650,null);
        }

        vm.getView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Tapping the popup's root view calls setPopup with 0 instead of a layout id.
                Home.getInstance.setPopup(0);
            }
        });
    }

    /**
     * The title bar uses prioridad whenever prioridad > 0, overriding the status color. The status
     * color still drives the activity text and the first two value rows.
     */
    private void confPopup(ViewManager vm, CarteraAll carteraAll ,int color, PromesasPago promesasPago){

        vm.find(R.id.colorTittle).setBackgroundColor(Home.getInstance
                .getResources().getColor(carteraAll.prioridad > 0 ? R.color.prioridad : color));
        if(promesasPago != null){
            // This checks the promise flags in the same order as popup_I, so the label matches the
            // color chosen there.
            if(promesasPago.venceHoy == 1){
                confPopupIco(vm, R.drawable.pri_promesa,color,color, "Acuerdo Vence Hoy");
            }else{
                if(promesasPago.incumplida == 1){
                    confPopupIco(vm, R.drawable.pri_promesa,color,color, "Acuerdo Incumplido");
                }else{
                    if(promesasPago.porVencer == 1){
                        confPopupIco(vm, R.drawable.pri_promesa,color,color, "Acuerdo por Vencer");
                    }else{
                        confPopupIco(vm, carteraAll,color);
                    }
                }
            }
            // The amount is formatted with Home's thousands separator. These three rows follow
            // whatever pop.params already holds.
            carteraAll.pop.params.add(new PopupC.PopupValue("Monto Acuerdo",Home.getInstance.setThousandComma(promesasPago.montoPrometido)));
            carteraAll.pop.params.add(new PopupC.PopupValue("Fecha Promesa",promesasPago.fechaPromesa));
            carteraAll.pop.params.add(new PopupC.PopupValue("Fecha Gestion",promesasPago.fechaGestion));
        }else{
            // Without a promise, visitaPopup == 1 adds the rescheduled visit date and remaining
            // days; diasVisita 4 shows as "4".
            if(carteraAll.visitaPopup == 1){
                confPopupIco(vm, carteraAll,color);
                carteraAll.pop.params.add(new PopupC.PopupValue("Visita Reprogramada",carteraAll.fechaVisita));
                carteraAll.pop.params.add(new PopupC.PopupValue("Días Restantes",String.valueOf(carteraAll.diasVisita)));
            }else{
                confPopupIco(vm, carteraAll,color);
            }
        }

        // Rows go into the R.id.values container through a new ViewManager. It is emptied first,
        // so rows from an earlier open are not kept.
        ViewManager vm2 = new ViewManager(Home.getInstance.context, R.id.values);
        vm2.removeAllViews();
        int count = 0;
        for (PopupC.PopupValue param: carteraAll.pop.params){
            // Row 0 uses row_popup_values, row 1 uses row_popup_values2 and every later row uses
            // row_popup_values3. With five params, rows 2 to 4 share the third layout.
            View v = vm2.addView(count == 0 ? R.layout.row_popup_values :
                    count == 1 ? R.layout.row_popup_values2: R.layout.row_popup_values3);
            TextView vn = (TextView) v.findViewById(R.id.name);
            vn.setText(param.name);
            TextView vv= (TextView) v.findViewById(R.id.valor);
            vv.setText(param.value);
            // Only the first two values take the status color; later ones keep their layout color.
            if(count < 2) vv.setTextColor(Home.getInstance.getResources().getColor(color));
            count ++;
        }
    }

    /**
     * Chooses the activity icon from the record flags. prospecto is checked first, then solicitud,
     * porDesertar, seguimiento, renovacion, desertado, campania, cuotaVenceHoy, saneado and
     * desembolso, and the first equal to 1 wins with a grey_250 tint. Only the fallthrough uses
     * the mora icon tinted rojo. The text is pop.Actividad in the status color.
     */
    private void confPopupIco(ViewManager vm,CarteraAll carteraAll, int colorOriginal){
        if(carteraAll.prospecto == 1){
            // For prospects, renovado picks the icon: 1 gives renovacion, 2 gives desertado, any
            // other value gives prospecto.
            confPopupIco(vm, carteraAll.renovado == 1 ? R.drawable.renovacion :
                    carteraAll.renovado == 2 ? R.drawable.desertado : R.drawable.prospecto,
                    R.color.grey_250,colorOriginal, carteraAll.pop.Actividad);
        }else{
            if(carteraAll.solicitud == 1){
                confPopupIco(vm, R.drawable.prospecto,
                        R.color.grey_250,colorOriginal, carteraAll.pop.Actividad);
            }else{
                if(carteraAll.porDesertar == 1){
                    confPopupIco(vm, R.drawable.desercion,
                            R.color.grey_250,colorOriginal, carteraAll.pop.Actividad);
                }else{
                    if(carteraAll.seguimiento == 1){
                        confPopupIco(vm, R.drawable.seguimiento,
                                R.color.grey_250,colorOriginal, carteraAll.pop.Actividad);
                    }else{
                        if(carteraAll.renovacion == 1){
                            confPopupIco(vm, R.drawable.renovacion,
                                    R.color.grey_250,colorOriginal, carteraAll.pop.Actividad);
                        }else{
                            if(carteraAll.desertado == 1){
                                confPopupIco(vm, R.drawable.desertado,
                                        R.color.grey_250,colorOriginal, carteraAll.pop.Actividad);
                            }else{
                                if(carteraAll.campania == 1){
                                    confPopupIco(vm, R.drawable.campana,
                                            R.color.grey_250,colorOriginal, carteraAll.pop.Actividad);
                                }else{
                                    if(carteraAll.cuotaVenceHoy == 1){
                                        confPopupIco(vm, R.drawable.cuota_por_vencer,
                                                R.color.grey_250,colorOriginal, carteraAll.pop.Actividad);
                                    }else{
                                        if(carteraAll.saneado == 1){
                                            confPopupIco(vm,R.drawable.saneado,
                                                    R.color.grey_250,colorOriginal, carteraAll.pop.Actividad);
                                        }else{
                                            if(carteraAll.desembolso == 1){
                                                confPopupIco(vm, R.drawable.desembolso,
                                                        R.color.grey_250,colorOriginal, carteraAll.pop.Actividad);
                                            }else{
                                                confPopupIco(vm,R.drawable.mora,
                                                        R.color.rojo,colorOriginal, carteraAll.pop.Actividad);
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }
    /**
     * Both colors arrive as resource ids and are resolved here. colorIco tints the icoColor view,
     * while the drawable goes into the separate ico view.
     */
    private void confPopupIco(ViewManager vm,int ico , int colorIco,int colorOriginal, String actividad){
        TextView v = vm.findTextView(R.id.actividad);
        v.setText(actividad);
        v.setTextColor(Home.getInstance.getResources().getColor(colorOriginal));
        ImageView imgIco = (ImageView) vm.find(R.id.icoColor);
        imgIco.setColorFilter(Home.getInstance.getResources().getColor(colorIco));
        imgIco = (ImageView) vm.find(R.id.ico);
        imgIco.setImageResource(ico);
    }
}

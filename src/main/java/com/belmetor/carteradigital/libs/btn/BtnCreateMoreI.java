/*
 * Turns a view into a trigger for a spinner of extra actions on one CarteraAll. Each click
 * rebuilds the option list from the record's current state, builds a spinner from it and opens it
 * at once. Picking an option stores the record and its index in the shared statics on Gestion and
 * Home, then hands the chosen More to Home.actionMore.
 */
package com.belmetor.carteradigital.libs.btn;

import Fragments.Gestion;

import android.view.View;

import com.belmetor.carteradigital.Home;
import com.belmetor.carteradigital.R;
import com.belmetor.carteradigital.libs.confDB.Execute;
import com.belmetor.carteradigital.libs.dataDB.cast.More;
import com.belmetor.carteradigital.libs.dataDB.conf.ToolBarExt;
import com.belmetor.carteradigital.libs.dataDB.model.Actividades;
import com.belmetor.carteradigital.libs.dataDB.model.CarteraAll;
import com.belmetor.carteradigital.libs.dataDB.sync.TelefonosCliente;

import java.util.ArrayList;
import java.util.List;

public class BtnCreateMoreI {

    private CarteraAll carteraAll;
    private int index;
    private List<More> moreList = new ArrayList<>();

    public BtnCreateMoreI(CarteraAll carteraAll, int index, View view){
        this.carteraAll = carteraAll;
        this.index = index;

        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The list is cleared on every click, so options reflect current data and do not
                // pile up across opens.
                moreList.clear();
                getListMore(BtnCreateMoreI.this.carteraAll);
                new More().createSpinner(moreList, R.id.spnReporte, R.layout.default_spinner,
                        R.layout.default_drop_down, "name", new Execute.Listener() {
                            @Override
                            public void onChange(Object target) {
                                // Both values are set before actionMore is called, so the shared
                                // state points at this record when the action runs.
                                Gestion.c = BtnCreateMoreI.this.carteraAll;
                                Home.getInstance.pos = BtnCreateMoreI.this.index;
                                Home.getInstance.actionMore((More) target);
                            }
                        }).setPrompt("Más").spinner.performClick();
            }
        });
    }

    /**
     * Credit info is offered unless class origin is 2. Calling needs at least one phone, an
     * existing Actividades record and alDia equal to 0. Toolbar extensions are listed only for
     * origin 0, one option per ToolBarExt.
     */
    private void getListMore(CarteraAll carteraAll){
        List<TelefonosCliente> telList = Home.getInstance.getTels(carteraAll);
        if(carteraAll.getClassOrigin() != 2) {
            moreList.add(new More("View_I", "Ver Info de Crédito"));
        }
        if((telList.size() > 0 && new Actividades().exist()) && carteraAll.alDia == 0 ){
            moreList.add(new More("tel", "Llamar", telList));
        }
        if(carteraAll.getClassOrigin() == 0) {
            for (ToolBarExt toolBarExt : new ToolBarExt().getToolBarExt()) {
                moreList.add(new More("toolbar", toolBarExt.name, toolBarExt));
            }
        }
    }

}

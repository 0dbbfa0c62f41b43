/*
 * Binds a click on the child with the given id inside a view to a listener, which gets the clicked
 * child, the outer view and a caller-supplied target.
 */
package com.belmetor.carteradigital.libs.btn;

import android.view.View;

public class Btn {

    private Object target;
    private View view;
    private BtnListener listener;

    public Btn(Object target, View view, int id, BtnListener listener){
        this.target = target;
        this.view= view;
        this.listener = listener;
        view.findViewById(id).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The click parameter shadows the field, so Btn.this is needed to pass the outer
                // view rather than the clicked child.
                Btn.this.listener.onClick(view,Btn.this.view,Btn.this.target);
            }
        });

    }

    public interface BtnListener{
        void onClick(View action, View view,Object target);
    }
}

/*
 * A text view that hands its sizing to ComponentFX, once from each constructor and once on its
 * first attach, and adds helpers that read its text as a String, Integer or Float.
 */
package com.belmetor.carteradigital.libs.widget;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

import com.belmetor.carteradigital.Home;
import com.belmetor.carteradigital.libs.component.ComponentFX;

public class Text_view extends AppCompatTextView {
    private Context context;
    private boolean flag;

    public Text_view(Context context) {
        super(context);
        this.context = context;
        // The same view is passed as both the second and third arguments.
        ComponentFX.resize(context, this, this);
    }

    public Text_view(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        ComponentFX.resize(context, this, this);
    }

    public Text_view(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
        ComponentFX.resize(context, this, this);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // flag is set after the first attach, so the view is scaled once.
        ComponentFX.resizeDraw(flag, context, this);
        flag = true;
    }

    public String getTexto(){
        return getText().toString();
    }

    /**
     * Returns null instead of throwing when the text is not a whole number, such as "12a" or
     * "3.5". The failure is always logged; the text and stack trace are added only when Home.debug
     * is true.
     */
    public Integer getInt(){
        try {
            return Integer.valueOf(getTexto());
        }catch (Exception e){
            Home.Log("Error-getInt:");

            if (Home.debug) {
                Home.Log("Error-getInt:"+getTexto());
                e.printStackTrace();
            }
        }

        return null;
    }

    /**
     * Parses with Float.valueOf, so "3.5" gives 3.5, and text that does not parse gives null after
     * the same logging as getInt.
     */
    public Float getFloat(){
        try {
            return Float.valueOf(getTexto());
        }catch (Exception e){
            Home.Log("Error-getFloat:");

            if (Home.debug) {
                Home.Log("Error-getFloat:"+getTexto());
                e.printStackTrace();
            }
        }

        return null;
    }
}

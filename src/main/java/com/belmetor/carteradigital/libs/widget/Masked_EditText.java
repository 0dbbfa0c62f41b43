/*
 * An AppCompatEditText whose tag drives its font, an input mask and its size relative to the
 * screen width, in two stages. Each constructor calls resize, which reads fontSize, fontFamily and
 * expr from the tag. The first attach to a window calls resizeDraw, which reads height, width,
 * padding, minHeight and margin from the same tag and then converts the remaining positive pixel
 * values from the layout through getSP. Both stages share the getW formula, round(widthPixels ×
 * value/100 × 0.25), and the flag field keeps the second stage to one pass.
 */
package com.belmetor.carteradigital.libs.widget;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.appcompat.widget.AppCompatEditText;

import com.belmetor.carteradigital.libs.MaskFormat;

public class Masked_EditText extends AppCompatEditText {
    private Context context;
    /**
     * Becomes true after the first resizeDraw so a reattach does not scale the sizes again.
     */
    private boolean flag;

    public Masked_EditText(Context context) {
        super(context);
        this.context = context;
        // Runs during construction, so only a tag already present once the super constructor
        // returns is seen here.
        resize();
    }

    public Masked_EditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        resize();
    }

    public Masked_EditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
        resize();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        resizeDraw();
    }

    /**
     * Each stage handles its own keys and skips the rest, so one tag string can hold keys for
     * both.
     */
    private void resize(){
        if (getTag()!=null) {
            String str = getTag().toString();
            String[] ltag = str.split(",");

            for (String it : ltag) {
                String[] tag = it.split(":");
                switch (tag[0]) {
                    case "fontSize": {
                        // Sets the size in raw pixels from the width formula: fontSize:5 on a 720
                        // px wide screen gives round(720 × 0.05 × 0.25) = 9 px.
                        setTextSize(TypedValue.COMPLEX_UNIT_PX, getW(tag[1]));
                    } break;
                    case "fontFamily": {
                        // The value is used as a path inside the app's assets.
                        Typeface typeface = Typeface.createFromAsset(context.getAssets(), tag[1]);
                        setTypeface(typeface);
                    } break;
                    case "expr": {
                        // Hands the pattern text and this field to MaskFormat; the created object
                        // is not kept here.
                        new MaskFormat(tag[1], this);
                    } break;
                }
            }
        }
    }

    // Tag format: "key:value,key:value", values relative to screen width
    private void resizeDraw(){
        // Skipped once flag is set, so repeated attaches leave the sizes as they are.
        if (!flag) {
            // These mark properties the tag already set, which the fallback below must not
            // rescale.
            boolean wfs=false;
            boolean hfs=false;
            boolean pfs=false;
            boolean mfs=false;

            if (getTag()!=null) {
                flag = true;
                String str = getTag().toString();
                String[] ltag = str.split(",");

                for (String it : ltag) {
                    String[] tag = it.split(":");

                    switch (tag[0]) {
                        case "height":
                            // On a 1080 px screen, height:40 becomes round(1080 × 0.40 × 0.25) =
                            // 108 px.
                            getLayoutParams().height = getW(tag[1]);
                            hfs = true;
                            break;
                        case "width":
                            getLayoutParams().width = getW(tag[1]);
                            wfs = true;
                            break;
                        case "padding": {
                            // Needs four space-separated numbers in the order left, top, right,
                            // bottom.
                            String[] it2 = tag[1].split(" ");
                            setPadding(getW(it2[0]), getW(it2[1]), getW(it2[2]), getW(it2[3]));
                            pfs = true;
                        }
                        break;
                        case "minHeight": {
                            setMinimumHeight(getW(tag[1]));
                        }
                        break;
                        case "margin": {
                            // The tag margin is applied only for these two parameter types, though
                            // mfs becomes true in any case.
                            if (getLayoutParams() instanceof LinearLayout.LayoutParams) {
                                LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) getLayoutParams();
                                String[] it2 = tag[1].split(" ");
                                layoutParams.setMargins(getW(it2[0]), getW(it2[1]), getW(it2[2]), getW(it2[3]));
                                setLayoutParams(layoutParams);
                            } else if (getLayoutParams() instanceof RelativeLayout.LayoutParams) {
                                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) getLayoutParams();
                                String[] it2 = tag[1].split(" ");
                                layoutParams.setMargins(getW(it2[0]), getW(it2[1]), getW(it2[2]), getW(it2[3]));
                                setLayoutParams(layoutParams);
                            }
                            mfs = true;
                        }
                        break;
                    }
                }
            }

            // Values the tag left alone are taken as pixels from the layout and converted by
            // getSP.
            if (getLayoutParams() instanceof LinearLayout.LayoutParams) {
                LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) getLayoutParams();
                // Only positive sizes are scaled, so MATCH_PARENT (-1), WRAP_CONTENT (-2) and zero
                // keep their meaning.
                if (!wfs && layoutParams.width>0) {
                    layoutParams.width = getSP(layoutParams.width);
                }
                if (!hfs && layoutParams.height>0) {
                    layoutParams.height = getSP(layoutParams.height);
                }
                if (!mfs && (layoutParams.leftMargin>0 || layoutParams.topMargin>0 || layoutParams.rightMargin>0 || layoutParams.bottomMargin>0)){
                    layoutParams.setMargins(getSP(layoutParams.leftMargin), getSP(layoutParams.topMargin), getSP(layoutParams.rightMargin), getSP(layoutParams.bottomMargin));
                }
                if (!pfs && (getPaddingLeft()>0 || getPaddingTop()>0 || getPaddingRight()>0 || getPaddingBottom()>0)){
                    setPadding(getSP(getPaddingLeft()), getSP(getPaddingTop()), getSP(getPaddingRight()), getSP(getPaddingBottom()));
                }
                // Assigning the parameters back triggers a new layout pass with the updated
                // values.
                setLayoutParams(layoutParams);
            } else if (getLayoutParams() instanceof RelativeLayout.LayoutParams) {
                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) getLayoutParams();
                if (!wfs && layoutParams.width>0) {
                    layoutParams.width = getSP(layoutParams.width);
                }
                if (!hfs && layoutParams.height>0) {
                    layoutParams.height = getSP(layoutParams.height);
                }
                if (!mfs && (layoutParams.leftMargin>0 || layoutParams.topMargin>0 || layoutParams.rightMargin>0 || layoutParams.bottomMargin>0)){
                    layoutParams.setMargins(getSP(layoutParams.leftMargin), getSP(layoutParams.topMargin), getSP(layoutParams.rightMargin), getSP(layoutParams.bottomMargin));
                }
                if (!pfs && (getPaddingLeft()>0 || getPaddingTop()>0 || getPaddingRight()>0 || getPaddingBottom()>0)){
                    setPadding(getSP(getPaddingLeft()), getSP(getPaddingTop()), getSP(getPaddingRight()), getSP(getPaddingBottom()));
                }
                setLayoutParams(layoutParams);
            }

        }

        // Also reached when there is no tag, so such a view is marked done too.
        flag = true;
    }

    private int getW(float value) {
        return Math.round(context.getResources().getDisplayMetrics().widthPixels * (value / 100.0F) * 0.25F);
    }

    private int getW(String value) {
        float result = Float.valueOf(value);
        return Math.round(context.getResources().getDisplayMetrics().widthPixels * (result / 100.0F) * 0.25F);
    }

    /**
     * Pixels become dp and then width-relative pixels: density 2 and a 1080 px screen turn 200 px
     * into 100 dp and then round(1080 × 1.00 × 0.25) = 270 px. Non-positive input gives 0.
     */
    private int getSP(float p) {
        if (p>0)
            return getW(getDp(p));
        return 0;
    }

    /**
     * Divides by density and rounds, losing fractional dp before getW scales them.
     */
    private int getDp(float p){
        DisplayMetrics metric = context.getResources().getDisplayMetrics();
        return Math.round(p/metric.density);
    }
}

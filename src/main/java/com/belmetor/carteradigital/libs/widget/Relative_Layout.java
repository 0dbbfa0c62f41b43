/*
 * A RelativeLayout that, on its first attach to a window, resizes itself in proportion to the
 * screen width. onAttachedToWindow calls resizeDraw, which applies the height, width, padding,
 * minHeight and margin entries of the tag, then rescales the positive pixel values from the layout
 * that the tag did not cover. Both paths use getW, which computes round(widthPixels × value/100 ×
 * 0.25), so the value 100 means a quarter of the screen width. The flag field limits this to one
 * pass per instance.
 */
package com.belmetor.carteradigital.libs.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

public class Relative_Layout extends RelativeLayout {
    private Context context;
    /**
     * True after the first resizeDraw; it stops later attaches from scaling the already scaled
     * sizes again.
     */
    private boolean flag;
    public Relative_Layout(Context context) {
        super(context);
        this.context = context;
    }

    public Relative_Layout(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
    }

    public Relative_Layout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        resizeDraw();
    }

    // Tag format: "key:value,key:value", values relative to screen width
    private void resizeDraw(){
        // The guard makes resizeDraw a one-time step; each extra pass would multiply the sizes
        // once more.
        if (!flag) {
            // Set when the tag provides a property, so the fallback below keeps the tag's value
            // instead of rescaling it.
            boolean wfs=false;
            boolean hfs=false;
            boolean pfs=false;
            boolean mfs=false;

            if (getTag()!=null) {
                flag = true;
                String str = getTag().toString();
                String[] ltag = str.split(",");

                for (String it : ltag) {
                    // Entries split on ':' into key and value, and keys not listed in the switch
                    // are ignored. minHeight has no flag since the fallback does not touch the
                    // minimum height.
                    String[] tag = it.split(":");

                    switch (tag[0]) {
                        case "height":
                            // Tag numbers are not pixels: on a 720 px screen, height:20 gives
                            // round(720 × 0.20 × 0.25) = 36 px.
                            getLayoutParams().height = getW(tag[1]);
                            hfs = true;
                            break;
                        case "width":
                            getLayoutParams().width = getW(tag[1]);
                            wfs = true;
                            break;
                        case "padding": {
                            // Four space-separated numbers, in setPadding order left, top, right,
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
                            // These params come from this view's parent, so only parents using
                            // these two types get the tag margin; mfs is set regardless.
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

            // Values the tag did not cover are treated as layout pixels and rescaled with getSP.
            if (getLayoutParams() instanceof LinearLayout.LayoutParams) {
                LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) getLayoutParams();
                // Zero and the negative MATCH_PARENT and WRAP_CONTENT constants are excluded by
                // the > 0 test.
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
                // Reassigning the parameters makes the view lay out again with the new values.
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

        // Also reached without a tag, so an untagged view counts as processed.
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
     * Converts pixels to dp and then to the width scale: with density 2 on a 1080 px screen, 200
     * px becomes 100 dp, then round(1080 × 1.00 × 0.25) = 270 px. Non-positive input returns 0.
     */
    private int getSP(float p) {
        if (p>0)
            return getW(getDp(p));
        return 0;
    }

    /**
     * Rounded division by density, so fractional dp are lost before scaling.
     */
    private int getDp(float p){
        DisplayMetrics metric = context.getResources().getDisplayMetrics();
        return Math.round(p/metric.density);
    }
}

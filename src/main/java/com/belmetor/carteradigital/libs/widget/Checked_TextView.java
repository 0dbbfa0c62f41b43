/*
 * A checked text view that sizes itself relative to screen width, driven by a tag string of
 * comma-separated key:value pairs. At construction only fontSize is applied. On the first attach
 * to a window, height, width, padding, margin and minHeight are applied from the tag. Any positive
 * layout-param sizes, margins and padding the tag did not set are then rescaled. getW turns a
 * value into pixels as a quarter of that percentage of the screen width, and getSP first converts
 * pixels to dp by density before calling getW.
 */
package com.belmetor.carteradigital.libs.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.appcompat.widget.AppCompatCheckedTextView;

public class Checked_TextView extends AppCompatCheckedTextView {
    /**
     * Kept for getW and getDp, which read display metrics through it.
     */
    private Context context;

    public Checked_TextView(Context context) {
        super(context);
        this.context=context;
        resize();
    }

    public Checked_TextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context=context;
        resize();
    }

    public Checked_TextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context=context;
        resize();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The layout pass needs getLayoutParams, which the parent supplies after construction, so
        // it runs here rather than in the constructors.
        resizeDraw();
    }

    /**
     * Each pair is split on ":". A fontSize pair sets the text size in pixels, e.g. fontSize:10 on
     * a 1080-pixel-wide screen gives 1080 × 0.10 × 0.25 = 27 px. Other keys are ignored here.
     */
    private void resize() {
        if (getTag()!=null) {
            String main_tag = getTag().toString();
            String[] attrs = main_tag.split(",");
            for (String attr_value : attrs) {
                String[] at = attr_value.split(":");
                String attr = at[0];
                if (attr.equals("fontSize")) {
                    setTextSize(TypedValue.COMPLEX_UNIT_PX, getW(at[1]));
                }
            }
        }
    }

    /**
     * Guards resizeDraw so that reattaching the view does not scale its already scaled sizes
     * again.
     */
    private boolean resized;
    private void resizeDraw() {
        if (!resized) {
            resized = true;
            boolean changed_width=false;
            boolean changed_height=false;
            boolean changed_margin=false;
            boolean changed_padding=false;
            if (getTag()!=null) {
                String main_tag = getTag().toString();
                String[] attrs = main_tag.split(",");
                for (String attr_value:attrs) {
                    String[] at = attr_value.split(":");
                    String attr = at[0];
                    // Tag values are percentages passed through getW; padding and margin take four
                    // space-separated values in left, top, right, bottom order.
                    switch (attr) {
                        case "height":
                            getLayoutParams().height=getW(at[1]);
                            changed_height=true;
                            break;
                        case "width":
                            getLayoutParams().width=getW(at[1]);
                            changed_width = true;
                            break;
                        case "padding":
                            String[] gel = at[1].split(" ");
                            setPadding(getW(gel[0]),getW(gel[1]),getW(gel[2]),getW(gel[3]));
                            changed_padding=true;
                            break;
                        case "margin":
                            // Margins are applied only for LinearLayout or RelativeLayout params.
                            // With other params the tag's margin is skipped but still marked as
                            // set.
                            if (getLayoutParams() instanceof LinearLayout.LayoutParams) {
                                LinearLayout.LayoutParams item_pregunta_linearParams = (LinearLayout.LayoutParams) getLayoutParams();
                                String[] gel2 = at[1].split(" ");
                                item_pregunta_linearParams.setMargins(getW(gel2[0]), getW(gel2[1]), getW(gel2[2]), getW(gel2[3]));
                                setLayoutParams(item_pregunta_linearParams);
                            } else if (getLayoutParams() instanceof RelativeLayout.LayoutParams) {
                                RelativeLayout.LayoutParams item_pregunta_radiobutton_relParams = (RelativeLayout.LayoutParams) getLayoutParams();
                                String[] gel2 = at[1].split(" ");
                                item_pregunta_radiobutton_relParams.setMargins(getW(gel2[0]), getW(gel2[1]), getW(gel2[2]), getW(gel2[3]));
                                setLayoutParams(item_pregunta_radiobutton_relParams);
                            }
                            changed_margin=true;
                            break;
                        // minHeight sets no flag, because the fallback below never rescales the
                        // minimum height.
                        case "minHeight":
                            setMinimumHeight(getW(at[1]));
                            break;
                    }
                }
            }
            // Fallback: sizes from XML that the tag left alone are scaled by getSP. Only positive
            // values change, so match_parent and wrap_content (negative) and zero stay as they
            // are.
            if (getLayoutParams() instanceof LinearLayout.LayoutParams) {
                LinearLayout.LayoutParams item_pregunta_linearParams = (LinearLayout.LayoutParams) getLayoutParams();

                if ((!changed_width)&&(item_pregunta_linearParams.width>0)) {
                    item_pregunta_linearParams.width=(getSP(item_pregunta_linearParams.width));
                }
                if ((!changed_height)&&(item_pregunta_linearParams.height>0)) {
                    item_pregunta_linearParams.height=getSP(item_pregunta_linearParams.height);
                }
                if (((item_pregunta_linearParams.leftMargin>0)||(item_pregunta_linearParams.topMargin>0)||
                        (item_pregunta_linearParams.rightMargin>0)||(item_pregunta_linearParams.bottomMargin>0))&&
                        (!changed_margin)) {
                    item_pregunta_linearParams.setMargins(getSP(item_pregunta_linearParams.leftMargin),
                            getSP(item_pregunta_linearParams.topMargin),getSP(item_pregunta_linearParams.rightMargin),getSP(item_pregunta_linearParams.bottomMargin));
                }
                if (((getPaddingLeft()>0)||(getPaddingTop()>0)||(getPaddingRight()>0)||(getPaddingBottom()>0))&&
                        (!changed_padding)) {
                    setPadding(getSP(getPaddingLeft()),getSP(getPaddingTop()),getSP(getPaddingRight()),getSP(getPaddingBottom()));
                }
                // Reassigning the params makes the parent lay the view out again with the new
                // sizes.
                setLayoutParams(item_pregunta_linearParams);
            } else if (getLayoutParams() instanceof RelativeLayout.LayoutParams) {
                RelativeLayout.LayoutParams item_pregunta_relParams = (RelativeLayout.LayoutParams) getLayoutParams();
                if ((!changed_width)&&(item_pregunta_relParams.width>0)) {
                    item_pregunta_relParams.width=(getSP(item_pregunta_relParams.width));
                }
                if ((!changed_height)&&(item_pregunta_relParams.height>0)) {
                    item_pregunta_relParams.height=getSP(item_pregunta_relParams.height);
                }
                if (((item_pregunta_relParams.leftMargin>0)||(item_pregunta_relParams.topMargin>0)||
                        (item_pregunta_relParams.rightMargin>0)||(item_pregunta_relParams.bottomMargin>0))&&
                        (!changed_margin)) {
                    item_pregunta_relParams.setMargins(getSP(item_pregunta_relParams.leftMargin),getSP(item_pregunta_relParams.topMargin),getSP(item_pregunta_relParams.rightMargin),getSP(item_pregunta_relParams.bottomMargin));
                }
                if (((getPaddingLeft()>0)||(getPaddingTop()>0)||(getPaddingRight()>0)||(getPaddingBottom()>0))&&
                        (!changed_padding)) {
                    setPadding(getSP(getPaddingLeft()),getSP(getPaddingTop()),getSP(getPaddingRight()),getSP(getPaddingBottom()));
                }
                setLayoutParams(item_pregunta_relParams);
            }
        }
        resized = true;
    }

    /**
     * Same scaling as the String overload, used by getSP with a dp value, e.g. 100 on a
     * 1080-pixel-wide screen gives 1080 × 1 × 0.25 = 270 px.
     */
    private int getW(float porcentaje_width) {
        int width = context.getResources().getDisplayMetrics().widthPixels;//screen width
        float com = (porcentaje_width /100);
        float new_razon = width*com*0.25F;
        return Math.round(new_razon);
    }

    /**
     * Float.valueOf throws NumberFormatException on a non-numeric tag value, and nothing here
     * catches it.
     */
    private int getW(String porcentaje_width) {
        int width = context.getResources().getDisplayMetrics().widthPixels;//screen width
        float com = Float.valueOf(porcentaje_width) /100;
        float new_razon = width*com*0.25F;
        return Math.round(new_razon);
    }

    /**
     * convertir el tamaño a dp y escalarlo segun el ancho de la pantalla
     * */
    private int getSP(float sp) {
        // Non-positive input returns 0 directly. For 300 px at density 3, getDp gives 100 dp, and
        // getW(100) gives 270 px on a 1080-pixel-wide screen.
        if (sp>0) {
            sp = getW(getDp(sp));
        } else
            return 0;
        return Math.round(sp);
    }

    /**
     * Convertir a dp basado en la densidad de la pantalla
     * dp = px/densidad de la pantalla
     * */
    private int getDp(float sp) {
        // The result is rounded to a whole dp before getW scales it.
        float densidad = context.getResources().getDisplayMetrics().density;
        float dp = sp / densidad;
        return Math.round(dp);
    }
}

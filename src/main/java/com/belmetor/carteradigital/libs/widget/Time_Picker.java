/*
 * A text view that sizes its font, width, height, margins and padding as fractions of the screen
 * width, and attaches a PickerTime adapter to itself. Settings come from the view tag as
 * comma-separated key:value pairs. resize applies the font settings at construction. resizeDraw
 * applies the layout settings once, after attachment, because they need the parent's layout
 * params. Positive layout values the tag does not set are converted from pixels through getSP, so
 * they scale the same way.
 */
package com.belmetor.carteradigital.libs.widget;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.appcompat.widget.AppCompatTextView;

import com.belmetor.carteradigital.libs.adapters.PickerTime;

public class Time_Picker extends AppCompatTextView {

    /**
     * Kept for asset loading, display metrics and the adapter, which all go through it.
     */
    private Context context;
    /**
     * Set at the end of the first resizeDraw, so reattaching the view does not scale the already
     * scaled values a second time.
     */
    private boolean flag;

    public PickerTime adapter;

    /**
     * Each constructor stores the context before calling resize, because resize reads assets and
     * display metrics through it.
     */
    public Time_Picker(Context context) {
        super(context);
        this.context = context;
        resize();

    }

    public Time_Picker(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        resize();
    }

    public Time_Picker(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
        resize();

    }

    /**
     * Layout params are only set once the view is in a parent, so layout scaling waits for
     * attachment instead of running in the constructor.
     */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        resizeDraw();
    }

    //Ajusta los tamaños
    private void resize(){

        // The tag splits on ',' and then ':', for example "fontSize:4,fontFamily:fonts/a.ttf".
        // Keys other than these two are ignored here.
        if(getTag()!=null){
            String[] mSettings = getTag().toString().split(",");
            for (String mSetting : mSettings) {
                String[] mData = mSetting.split(":");
                if(mData[0].equals("fontSize")){
                    // For example, on a screen 1080 px wide, "4" gives 1080 × 0.04 × 0.25 = 10.8,
                    // which rounds to 11 px.
                    setTextSize(TypedValue.COMPLEX_UNIT_PX, getW(mData[1]));
                }else if(mData[0].equals("fontFamily")){
                    Typeface font = Typeface.createFromAsset(context.getAssets(), mData[1]);
                    setTypeface(font);
                }
            }
        }
        // A new adapter bound to this view is created on every construction, whether or not a tag
        // is present.
        adapter = new PickerTime(context,this);
    }

    private void resizeDraw(){

        // These record which properties the tag set, so the pixel fallback below leaves them alone
        // and does not scale them twice.
        boolean width = false;
        boolean height = false;
        boolean margin = false;
        boolean padding = false;

        if(!flag) {
            if (getTag() != null) {
                flag = true;
                String[] mSettings = getTag().toString().split(",");
                for (String mSetting : mSettings) {
                    String[] mData = mSetting.split(":");
                    switch (mData[0]) {
                        case "width":
                            getLayoutParams().width = getW(mData[1]);
                            width = true;
                            break;
                        case "height":
                            getLayoutParams().height = getW(mData[1]);
                            height = true;
                            break;
                        case "margin":
                            margin = true;
                            if (getLayoutParams() instanceof LinearLayout.LayoutParams) {
                                LinearLayout.LayoutParams mParams = ((LinearLayout.LayoutParams) getLayoutParams());
                                // The margin takes four space-separated numbers in setMargins
                                // order: left, top, right, bottom, for example "margin:2 1 2 1".
                                String[] mDataT = mData[1].split(" ");
                                mParams.setMargins(getW(mDataT[0]), getW(mDataT[1]), getW(mDataT[2]), getW(mDataT[3]));
                                setLayoutParams(mParams);
                            } else if (getLayoutParams() instanceof RelativeLayout.LayoutParams) {
                                RelativeLayout.LayoutParams mParams = ((RelativeLayout.LayoutParams) getLayoutParams());
                                String[] mDataT = mData[1].split(" ");
                                mParams.setMargins(getW(mDataT[0]), getW(mDataT[1]), getW(mDataT[2]), getW(mDataT[3]));
                                setLayoutParams(mParams);
                            }
                            break;
                        // No flag is needed here because the fallback below never touches the
                        // minimum height.
                        case "minHeight":
                            setMinimumHeight(getW(mData[1]));
                            break;
                        case "padding":
                            padding = true;
                            // Same four-value order as margin: left, top, right, bottom.
                            String[] mDataT_p = mData[1].split(" ");
                            setPadding(getW(mDataT_p[0]), getW(mDataT_p[1]), getW(mDataT_p[2]), getW(mDataT_p[3]));
                            break;
                    }
                }
            }

            // Fallback for the values the tag did not set. Only positive widths and heights are
            // converted, so MATCH_PARENT (-1) and WRAP_CONTENT (-2) stay as they are.
            if (getLayoutParams() instanceof LinearLayout.LayoutParams) {
                LinearLayout.LayoutParams mParams = ((LinearLayout.LayoutParams) getLayoutParams());
                if (!width && mParams.width > 0)
                    mParams.width = getSP(mParams.width);
                if (!height && mParams.height > 0)
                    mParams.height = getSP(mParams.height);
                // All four margins are converted together when any side is positive. getSP maps
                // zero sides back to 0.
                if ((mParams.leftMargin > 0 || mParams.topMargin > 0 || mParams.rightMargin > 0 || mParams.bottomMargin > 0) && !margin) {
                    mParams.setMargins(getSP(mParams.leftMargin), getSP(mParams.topMargin), getSP(mParams.rightMargin), getSP(mParams.bottomMargin));
                }
                if ((getPaddingLeft() > 0 || getPaddingTop() > 0 || getPaddingRight() > 0 || getPaddingBottom() > 0) && !padding) {
                    setPadding(getSP(getPaddingLeft()), getSP(getPaddingTop()), getSP(getPaddingRight()), getSP(getPaddingBottom()));
                }
                setLayoutParams(mParams);
            } else if (getLayoutParams() instanceof RelativeLayout.LayoutParams) {
                RelativeLayout.LayoutParams mParams = ((RelativeLayout.LayoutParams) getLayoutParams());
                if (!width && mParams.width > 0)
                    mParams.width = getSP(mParams.width);
                if (!height && mParams.height > 0)
                    mParams.height = getSP(mParams.height);
                if ((mParams.leftMargin > 0 || mParams.topMargin > 0 || mParams.rightMargin > 0 || mParams.bottomMargin > 0) && !margin) {
                    mParams.setMargins(getSP(mParams.leftMargin), getSP(mParams.topMargin), getSP(mParams.rightMargin), getSP(mParams.bottomMargin));
                }
                if ((getPaddingLeft() > 0 || getPaddingTop() > 0 || getPaddingRight() > 0 || getPaddingBottom() > 0) && !padding) {
                    setPadding(getSP(getPaddingLeft()), getSP(getPaddingTop()), getSP(getPaddingRight()), getSP(getPaddingBottom()));
                }
                setLayoutParams(mParams);
            }
        }
        // Set even when there is no tag or the parent uses other params, so the work happens at
        // most once per view.
        flag = true;
    }

    /**
     * Reads value as a percentage of screen width, then takes a quarter: 1080 px wide and 10 gives
     * 1080 × 0.10 × 0.25 = 27 px.
     */
    private int getW(float value) {
        return Math.round((context.getResources().getDisplayMetrics().widthPixels * (value/ 100)) * 0.25F);
    }

    /**
     * String form used for tag values. Float.valueOf throws NumberFormatException on non-numeric
     * text.
     */
    private int getW(String value) {
        return Math.round((context.getResources().getDisplayMetrics().widthPixels * (Float.valueOf(value)/ 100)) * 0.25F);
    }

    /**
     * Converts pixels to dp, then treats the dp count as getW units. For example, 60 px at density
     * 3 is 20 dp, and on a 1080 px screen that gives 1080 × 0.20 × 0.25 = 54 px.
     */
    private int getSP(float value) {
        return value > 0 ? getW(getDp(value)) : 0;
    }

    /**
     * Rounds to whole dp before getSP scales it.
     */
    private int getDp(float value){
        return Math.round(value / context.getResources().getDisplayMetrics().density);
    }


}

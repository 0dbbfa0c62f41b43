/*
 * Sizes an EditText relative to screen width from its view tag, a comma-separated list of
 * key:value entries. Construction reads the font entries through resize(). Attaching to a window
 * then runs resizeDraw(), which applies height, width, minHeight, padding and margin entries and
 * rescales other positive layout dimensions. Both passes convert numbers with getW(), and
 * resizeDraw() also uses getSP(), which turns pixels into dp before applying getW(). The flag
 * field keeps the second pass from running more than once.
 */
package com.belmetor.carteradigital.libs.widget;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.appcompat.widget.AppCompatEditText;

public class Edit_Text extends AppCompatEditText {

    /**
     * Becomes true after the first resizeDraw() call, so a later attach skips the pass and values
     * already converted are not scaled a second time.
     */
    private boolean flag;
    /**
     * Source of the assets for fontFamily and of the display metrics read by every conversion.
     */
    private Context context;

    public Edit_Text(Context context) {
        super(context);
        this.context = context;
        // Font entries are read only here, so only a tag present when the view is built affects
        // text size and typeface.
        resize();
    }

    public Edit_Text(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        resize();
    }

    public Edit_Text(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
        resize();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Sizing runs here rather than in a constructor because it reads and writes
        // getLayoutParams(), which the parent supplies when the view is added.
        resizeDraw();
    }

    // Reads "fontSize" and "fontFamily" entries from the view tag ("key:value,key:value").
    private void resize() {
        if (this.getTag() != null) {
            // Entries split on ',' and then on ':'; each key needs a value after the colon, and
            // keys other than fontSize and fontFamily are ignored here.
            String[] splitTag = this.getTag().toString().split(",");
            for (String value : splitTag) {
                String[] item = value.split(":");
                switch (item[0]) {
                    case "fontSize":
                        // The size is in raw pixels from getW(): on a 1080 px wide screen,
                        // fontSize:10 gives 10 / 100 * 1080 * 0.25 = 27 px.
                        setTextSize(TypedValue.COMPLEX_UNIT_PX, getW(item[1]));
                        break;
                    case "fontFamily":
                        // The value is a file path inside the app's assets.
                        Typeface tf = Typeface.createFromAsset(context.getAssets(), item[1]);
                        this.setTypeface(tf);
                        break;
                }
            }
        }
    }

    // Applies sizes from the tag once; sizes not set by the tag are rescaled from dp to screen-relative units.
    private void resizeDraw() {
        if (!flag) {
            // Each marker is set to 1 when the tag supplies that width, height, margin or padding,
            // so the rescaling below leaves those values alone.
            int w = 0, h = 0, m = 0, p = 0;
            if (this.getTag() != null) {
                flag = true;
                String[] splitTag = this.getTag().toString().split(",");
                for (String value : splitTag) {
                    String[] item = value.split(":");
                    switch (item[0]) {
                        case "height":
                            h = 1;
                            this.getLayoutParams().height = getW(item[1]);
                            break;
                        case "width":
                            w = 1;
                            this.getLayoutParams().width = getW(item[1]);
                            break;
                        case "minHeight":
                            this.setMinimumHeight(getW(item[1]));
                            break;
                        case "padding":
                            p = 1;
                            String[] p_values = item[1].split(" ");
                            // Needs four space-separated numbers in left, top, right, bottom
                            // order, each converted by getW().
                            this.setPadding(getW(p_values[0]), getW(p_values[1]), getW(p_values[2]), getW(p_values[3]));
                            break;
                        case "margin":
                            m = 1;
                            // Margins are set only for LinearLayout or RelativeLayout parameters;
                            // with any other parameter type the entry has no effect.
                            if (this.getLayoutParams() instanceof LinearLayout.LayoutParams) {
                                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) this.getLayoutParams();
                                String[] m_values = item[1].split(" ");
                                params.setMargins(getW(m_values[0]), getW(m_values[1]), getW(m_values[2]), getW(m_values[3]));
                                this.setLayoutParams(params);
                            } else if (this.getLayoutParams() instanceof RelativeLayout.LayoutParams) {
                                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) this.getLayoutParams();
                                String[] m_values = item[1].split(" ");
                                params.setMargins(getW(m_values[0]), getW(m_values[1]), getW(m_values[2]), getW(m_values[3]));
                                this.setLayoutParams(params);
                            }
                            break;
                    }
                }
            }

            // Dimensions that came from the layout in pixels and were not overridden by the tag
            // are rescaled here with getSP().
            if (this.getLayoutParams() instanceof LinearLayout.LayoutParams) {
                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) this.getLayoutParams();
                if (!(w == 1)) {
                    // Only positive values change, so MATCH_PARENT and WRAP_CONTENT, which are
                    // negative constants, pass through untouched.
                    if (params.width > 0) {
                        params.width = getSP(params.width);
                    }
                }
                if (!(h == 1)) {
                    if (params.height > 0) {
                        params.height = getSP(params.height);
                    }
                }
                // All four margins are rescaled together when any one is positive; zero sides stay
                // zero because getSP() returns 0 for them.
                if ((params.leftMargin > 0 || params.topMargin > 0 || params.rightMargin > 0 || params.bottomMargin > 0) && !(m == 1)) {
                    params.setMargins(getSP(params.leftMargin), getSP(params.topMargin), getSP(params.rightMargin), getSP(params.bottomMargin));
                }
                if ((this.getPaddingLeft() > 0 || this.getPaddingTop() > 0 || this.getPaddingRight() > 0 || this.getPaddingBottom() > 0) && !(p == 1)) {
                    this.setPadding(getSP(this.getPaddingLeft()), getSP(this.getPaddingTop()), getSP(this.getPaddingRight()), getSP(this.getPaddingBottom()));
                }
                this.setLayoutParams(params);
            } else if (this.getLayoutParams() instanceof RelativeLayout.LayoutParams) {
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) this.getLayoutParams();
                if (!(w == 1)) {
                    if (params.width > 0) {
                        params.width = getSP(params.width);
                    }
                }
                if (!(h == 1)) {
                    if (params.height > 0) {
                        params.height = getSP(params.height);
                    }
                }
                if ((params.leftMargin > 0 || params.topMargin > 0 || params.rightMargin > 0 || params.bottomMargin > 0) && !(m == 1)) {
                    params.setMargins(getSP(params.leftMargin), getSP(params.topMargin), getSP(params.rightMargin), getSP(params.bottomMargin));
                }
                if ((this.getPaddingLeft() > 0 || this.getPaddingTop() > 0 || this.getPaddingRight() > 0 || this.getPaddingBottom() > 0) && !(p == 1)) {
                    this.setPadding(getSP(this.getPaddingLeft()), getSP(this.getPaddingTop()), getSP(this.getPaddingRight()), getSP(this.getPaddingBottom()));
                }
                this.setLayoutParams(params);
            }
        }
        // Set even when there is no tag, so a view without one is still rescaled only on its first
        // attach.
        flag = true;
    }

    // Converts a value to pixels as a percentage of a quarter of the screen width.
    private int getW(float value) {
        return Math.round(value / 100 * context.getResources().getDisplayMetrics().widthPixels * .25f);
    }

    private int getW(String s) {
        return Math.round(Float.valueOf(s) / 100 * context.getResources().getDisplayMetrics().widthPixels * .25f);
    }

    /**
     * Example at density 3 on a 1080 px wide screen: 300 px becomes 100 dp, then getW gives 100 /
     * 100 * 1080 * 0.25 = 270 px. Zero or negative input yields 0.
     */
    private int getSP(float value) {
        if (value > 0) {
            return getW(getDp(value));
        } else {
            return 0;
        }
    }

    private int getDp(float value) {
        // Divides by the density and rounds to whole dp: 301 px at density 3 becomes 100.
        return Math.round((value) / context.getResources().getDisplayMetrics().density);
    }
}

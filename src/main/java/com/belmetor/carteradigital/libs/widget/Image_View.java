/*
 * Sizes an image view relative to screen width using a comma-separated key:value view tag. When
 * the view attaches to a window, resizeDraw() applies any height, width, minHeight, padding and
 * margin entries through getW(). It then rescales the positive dimensions the tag left unset
 * through getSP(), which converts pixels to dp before scaling. The flag field limits this to the
 * first attach, and font entries are not read.
 */
package com.belmetor.carteradigital.libs.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.appcompat.widget.AppCompatImageView;

public class Image_View extends AppCompatImageView {

    /**
     * True after the first attach; it stops values that were already converted from being
     * converted again.
     */
    private boolean flag;
    private Context context;

    public Image_View(Context context) {
        super(context);
        this.context = context;
    }

    public Image_View(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
    }

    public Image_View(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Deferred until attach because the parent must have assigned layout parameters before
        // they can be read or changed.
        resizeDraw();
    }

    // Applies sizes from the tag once; sizes not set by the tag are rescaled from dp to screen-relative units.
    private void resizeDraw() {
        if (!flag) {
            int w = 0, h = 0, m = 0, p = 0;
            if (this.getTag() != null) {
                // Marked done as soon as a tag is seen; the assignment after the if-block covers
                // views without a tag.
                flag = true;
                String[] splitTag = this.getTag().toString().split(",");
                for (String value : splitTag) {
                    // Each entry is key:value; unknown keys, font keys included, fall through the
                    // switch without effect.
                    String[] item = value.split(":");
                    switch (item[0]) {
                        case "height":
                            h = 1;
                            // Written straight into the current parameters; for LinearLayout or
                            // RelativeLayout parameters, the setLayoutParams() call after
                            // rescaling applies it.
                            this.getLayoutParams().height = getW(item[1]);
                            break;
                        case "width":
                            w = 1;
                            this.getLayoutParams().width = getW(item[1]);
                            break;
                        case "minHeight":
                            // Sets only the minimum height and no marker, so it never stops a
                            // layout height from being rescaled.
                            this.setMinimumHeight(getW(item[1]));
                            break;
                        case "padding":
                            p = 1;
                            String[] p_values = item[1].split(" ");
                            this.setPadding(getW(p_values[0]), getW(p_values[1]), getW(p_values[2]), getW(p_values[3]));
                            break;
                        case "margin":
                            m = 1;
                            // The margin entry is applied only for LinearLayout or RelativeLayout
                            // parameter types.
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

            // Pixel values from the layout are rescaled here so that layouts sized in dp scale
            // with screen width like tag values do.
            if (this.getLayoutParams() instanceof LinearLayout.LayoutParams) {
                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) this.getLayoutParams();
                if (!(w == 1)) {
                    // Negative values such as MATCH_PARENT and WRAP_CONTENT are left as they are.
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
                // Padding is rescaled when any side is positive and the tag gave none. Example: 48
                // px at density 3 on a 720 px screen is 16 dp, then 16 / 100 * 720 * 0.25 = 28.8,
                // rounded to 29 px.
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
        flag = true;
    }

    // Converts a value to pixels as a percentage of a quarter of the screen width.
    private int getW(float value) {
        // Example: value 40 on a 720 px wide screen gives 40 / 100 * 720 * 0.25 = 72 px.
        return Math.round(value / 100 * context.getResources().getDisplayMetrics().widthPixels * .25f);
    }

    private int getW(String s) {
        // String form used for tag values; Float.valueOf throws NumberFormatException on text that
        // is not a number.
        return Math.round(Float.valueOf(s) / 100 * context.getResources().getDisplayMetrics().widthPixels * .25f);
    }

    private int getSP(float value) {
        if (value > 0) {
            // getDp() rounds to whole dp before getW() scales, so fractions of a dp are lost.
            return getW(getDp(value));
        } else {
            return 0;
        }
    }

    private int getDp(float value) {
        return Math.round((value) / context.getResources().getDisplayMetrics().density);
    }
}

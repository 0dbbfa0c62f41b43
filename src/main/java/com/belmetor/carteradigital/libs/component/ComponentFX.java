/*
 * Rescales Android views against the screen width using instructions packed into each view's tag
 * as comma-separated key:value entries. resize reads font size and justification for a TextView.
 * resizeDraw reads width, height, minimum height, margin and padding, then rescales any other
 * positive pixel sizes already in the layout through getSP. Every tag number is a percentage
 * passed to getW, which yields widthPixels * value / 100 * 0.25, so one tag gives proportional
 * sizes on any screen.
 */
package com.belmetor.carteradigital.libs.component;

import android.content.Context;
import android.os.Build;
import android.text.Layout;
import android.util.TypedValue;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

@SuppressWarnings({"WeakerAccess"})
public class ComponentFX {
    // The tag is read from view but applied to temp. Keys other than fontSize and justify are
    // ignored. For example, "fontSize:5" on a 1080-pixel-wide screen gives round(1080 * 0.05 *
    // 0.25) = round(13.5) = 14 pixels.
    public static void resize(Context context, View view, TextView temp) {
        if (view.getTag() != null) {
            String[] itemsTag = view.getTag().toString().split(",");

            for (String itemTag : itemsTag) {
                String[] mTag = itemTag.split(":");
                switch (mTag[0]) {
                    case "fontSize":
                        // COMPLEX_UNIT_PX uses the computed pixel count as is, without the system
                        // font scale.
                        temp.setTextSize(TypedValue.COMPLEX_UNIT_PX, getW(mTag[1], context));
                        break;
                    case "justify":
                        // Justification modes exist only from API 26, so older devices skip this
                        // entry.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            temp.setJustificationMode(Layout.JUSTIFICATION_MODE_INTER_WORD);
                        }
                        break;
                }

            }
        }
    }

    // When segunda is true nothing is done. The boolean flags record which sizes the tag set, so
    // the second pass below does not convert them again.
    public static void resizeDraw(boolean segunda, Context context, View view) {
        if (!segunda) {
            boolean width = false;
            boolean height = false;
            boolean margin = false;
            boolean padding = false;
            if (view.getTag() != null) {
                String[] itemsTag = view.getTag().toString().split(",");

                for (String itemTag : itemsTag) {
                    String[] mTag = itemTag.split(":");
                    switch (mTag[0]) {
                        case "width":
                            width = true;
                            view.getLayoutParams().width = getW(mTag[1], context);
                            break;
                        case "height":
                            height = true;
                            view.getLayoutParams().height = getW(mTag[1], context);
                            break;
                        case "minHeight":
                            view.setMinimumHeight(getW(mTag[1], context));
                            break;
                        case "margin":
                            margin = true;
                            // Tag margins are applied only to LinearLayout or RelativeLayout
                            // params; for any other params type this entry has no effect.
                            if (view.getLayoutParams() instanceof LinearLayout.LayoutParams) {
                                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) view.getLayoutParams();
                                // Margin and padding take four space-separated percentages in
                                // left, top, right, bottom order, as in "margin:2 1 2 1". Fewer
                                // than four values throws ArrayIndexOutOfBoundsException.
                                String[] tempMargin = mTag[1].split(" ");
                                params.setMargins(getW(tempMargin[0], context), getW(tempMargin[1], context), getW(tempMargin[2], context), getW(tempMargin[3], context));
                                view.setLayoutParams(params);
                            } else if (view.getLayoutParams() instanceof RelativeLayout.LayoutParams) {
                                RelativeLayout.LayoutParams mRParam = (RelativeLayout.LayoutParams) view.getLayoutParams();
                                String[] tempMargin = mTag[1].split(" ");
                                mRParam.setMargins(getW(tempMargin[0], context), getW(tempMargin[1], context), getW(tempMargin[2], context), getW(tempMargin[3], context));
                                view.setLayoutParams(mRParam);
                            }
                            break;
                        case "padding":
                            padding = true;
                            String[] tempPadding = mTag[1].split(" ");
                            view.setPadding(getW(tempPadding[0], context), getW(tempPadding[1], context), getW(tempPadding[2], context), getW(tempPadding[3], context));
                            break;

                    }

                }
            }

            // Second pass: each size the tag left unset but that is a positive pixel count in the
            // layout goes through getSP. MATCH_PARENT and WRAP_CONTENT are negative, so they stay
            // as they are.
            if (view.getLayoutParams() instanceof LinearLayout.LayoutParams) {
                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) view.getLayoutParams();

                if (!width) {
                    if (params.width > 0) {
                        params.width = getSP(params.width, context);
                    }
                }
                if (!height) {
                    if (params.height > 0) {
                        params.height = getSP(params.height, context);
                    }
                }
                // Margins are converted only when at least one side is positive. Each side goes
                // through getSP, which turns zero or negative sides into 0.
                if ((params.leftMargin > 0 || params.topMargin > 0 || params.rightMargin > 0 || params.bottomMargin > 0) && !margin) {
                    params.setMargins(getSP(params.leftMargin, context), getSP(params.topMargin, context), getSP(params.rightMargin, context), getSP(params.bottomMargin, context));
                }
                if ((view.getPaddingLeft() > 0 || view.getPaddingTop() > 0 || view.getPaddingRight() > 0 || view.getPaddingBottom() > 0) && !padding) {
                    int mPadding0 = getSP(view.getPaddingLeft(), context);
                    int mPadding1 = getSP(view.getPaddingTop(), context);
                    int mPadding2 = getSP(view.getPaddingRight(), context);
                    int mPadding3 = getSP(view.getPaddingBottom(), context);
                    view.setPadding(mPadding0, mPadding1, mPadding2, mPadding3);
                }

                // Setting the params again makes the view lay out with the changed sizes.
                view.setLayoutParams(params);

            } else if (view.getLayoutParams() instanceof RelativeLayout.LayoutParams) {
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) view.getLayoutParams();

                if (!width) {
                    if (params.width > 0) {
                        params.width = getSP(params.width, context);
                    }
                }
                if (!height) {
                    if (params.height > 0) {
                        params.height = getSP(params.height, context);
                    }
                }
                if ((params.leftMargin > 0 || params.topMargin > 0 || params.rightMargin > 0 || params.bottomMargin > 0) && !margin) {
                    params.setMargins(getSP(params.leftMargin, context), getSP(params.topMargin, context), getSP(params.rightMargin, context), getSP(params.bottomMargin, context));
                }
                if ((view.getPaddingLeft() > 0 || view.getPaddingTop() > 0 || view.getPaddingRight() > 0 || view.getPaddingBottom() > 0) && !padding) {
                    int mPadding0 = getSP(view.getPaddingLeft(), context);
                    int mPadding1 = getSP(view.getPaddingTop(), context);
                    int mPadding2 = getSP(view.getPaddingRight(), context);
                    int mPadding3 = getSP(view.getPaddingBottom(), context);
                    view.setPadding(mPadding0, mPadding1, mPadding2, mPadding3);
                }

                view.setLayoutParams(params);
            }
        }
    }

    // Percentage of the screen width in pixels, scaled by a quarter
    private static int getW(float wValue, Context context) {
        int widthPixels = context.getResources().getDisplayMetrics().widthPixels;
        wValue = wValue / 100;
        return Math.round((widthPixels * wValue) * 0.25f);
    }


    // Float.valueOf throws NumberFormatException on a non-numeric value. For example, "10" on a
    // 1080-pixel screen gives round(1080 * 0.10 * 0.25) = 27.
    private static int getW(String wValueString, Context context) {
        float wValue = Float.valueOf(wValueString);
        int widthPixels = context.getResources().getDisplayMetrics().widthPixels;
        wValue = wValue / 100;
        return Math.round((widthPixels * wValue) * 0.25f);
    }

    // Pixels become whole dp through getDp, and that dp count is then used as a width percentage.
    // With density 3 and width 1080, 300 px becomes 100 dp, then round(1080 * 1.0 * 0.25) = 270
    // px. Input that is not positive returns 0.
    private static int getSP(float tam, Context context) {
        int value = 0;
        if (tam > 0) {
            tam = getDp(tam, context);
            value = getW(tam, context);
        }
        return value;
    }

    // Divides by display density and rounds, so 5 px at density 3 gives 2 dp.
    private static int getDp(float pSize, Context context) {
        float density = context.getResources().getDisplayMetrics().density;
        return Math.round(pSize / density);
    }
}

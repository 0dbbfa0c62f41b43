/*
 * A LinearLayout that sizes itself from a key:value view tag on first attach and then tracks the
 * height of the visible window. onAttachedToWindow() runs resizeDraw(), which applies tag sizes
 * through getW() and rescales other positive layout dimensions through getSP(). AdjustResize()
 * then registers a global layout listener on this view. On each layout pass the listener compares
 * the visible height with the root view height and writes the result into this view's own
 * parameters, read as FrameLayout.LayoutParams. onDetachedFromWindow() removes the listener, and a
 * later attach registers a new one.
 */
package com.belmetor.carteradigital.libs.widget;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

public class LayoutResize extends LinearLayout {

    /**
     * The visible height seen on the last handled pass. It starts at 0, so the first pass with a
     * non-zero visible height always writes a height.
     */
    private int usableHeightPrevious;
    /**
     * The same object as this view's layout parameters, cast once so that each pass can write its
     * height.
     */
    private FrameLayout.LayoutParams frameLayoutParams;
    private View mChildOfContent;
    /**
     * Kept so the listener registered on attach can be removed on detach.
     */
    private ViewTreeObserver.OnGlobalLayoutListener layoutListener;
    /**
     * Limits resizeDraw() to the first attach; later attaches only register the layout listener
     * again.
     */
    private boolean flag;
    private Context context;

    public LayoutResize(Context context) {
        super(context);
        this.context = context;
    }

    public LayoutResize(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
    }

    public LayoutResize(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Sizing runs first, and AdjustResize() then reads the layout parameters object that
        // resizeDraw() set.
        resizeDraw();
        AdjustResize(this);
    }

    @Override
    protected void onDetachedFromWindow() {
        if (layoutListener != null) {
            // Uses this view's observer, the same one AdjustResize() registered with, since
            // mChildOfContent is this view.
            getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);
            // Cleared so that a later detach without a new attach does nothing.
            layoutListener = null;
        }
        super.onDetachedFromWindow();
    }

    // Applies sizes from the tag once; sizes not set by the tag are rescaled from dp to screen-relative units.
    private void resizeDraw() {
        if (!flag) {
            int w = 0, h = 0, m = 0, p = 0;
            if (this.getTag() != null) {
                flag = true;
                // Tag entries are comma-separated key:value pairs; keys outside the switch are
                // ignored.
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
                            this.setPadding(getW(p_values[0]), getW(p_values[1]), getW(p_values[2]), getW(p_values[3]));
                            break;
                        case "margin":
                            // Marks the margins as set by the tag, so the rescaling phase keeps
                            // them.
                            m = 1;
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

            if (this.getLayoutParams() instanceof LinearLayout.LayoutParams) {
                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) this.getLayoutParams();
                if (!(w == 1)) {
                    // Only positive pixel sizes are rescaled; MATCH_PARENT and WRAP_CONTENT stay
                    // as they are.
                    if (params.width > 0) {
                        params.width = getSP(params.width);
                    }
                }
                if (!(h == 1)) {
                    if (params.height > 0) {
                        params.height = getSP(params.height);
                    }
                }
                // Example at density 2 on a 1080 px screen: a 40 px margin becomes 20 dp, then 20
                // / 100 * 1080 * 0.25 = 54 px.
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
        // Set even when no tag exists, so the rescaling phase runs only once per view.
        flag = true;
    }

    // Converts a value to pixels as a percentage of a quarter of the screen width.
    private int getW(float value) {
        // A value of 100 equals a quarter of the screen width, and 400 equals the full width.
        return Math.round(value / 100 * context.getResources().getDisplayMetrics().widthPixels * .25f);
    }

    private int getW(String s) {
        return Math.round(Float.valueOf(s) / 100 * context.getResources().getDisplayMetrics().widthPixels * .25f);
    }

    private int getSP(float value) {
        if (value > 0) {
            return getW(getDp(value));
        } else {
            return 0;
        }
    }

    private int getDp(float value) {
        return Math.round((value) / context.getResources().getDisplayMetrics().density);
    }

    // Shrinks the content height to the visible area while the soft keyboard is shown.
    private void AdjustResize(View content) {
        // The only caller passes this layout, so the listener measures and resizes the layout
        // itself.
        mChildOfContent = content;
        layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                possiblyResizeChildOfContent();
            }
        };
        mChildOfContent.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
        // The cast requires this view's parameters to be FrameLayout.LayoutParams; the height
        // written on each pass goes through this object.
        frameLayoutParams = (FrameLayout.LayoutParams) mChildOfContent.getLayoutParams();
    }

    private void possiblyResizeChildOfContent() {
        int usableHeightNow = computeUsableHeight();
        // Passes where the visible height is unchanged are skipped, so the requestLayout() below
        // does not start an endless round of layouts.
        if (usableHeightNow != usableHeightPrevious) {
            int usableHeightSansKeyboard = mChildOfContent.getRootView().getHeight();
            int heightDifference = usableHeightSansKeyboard - usableHeightNow;
            // A drop of more than a quarter of the root height counts as covered. Example with a
            // root height of 2000: visible 1200 gives a difference of 800 > 500, so the height
            // becomes 1200; visible 1900 gives 100, so the height stays 2000.
            if (heightDifference > (usableHeightSansKeyboard / 4)) {
                frameLayoutParams.height = usableHeightSansKeyboard - heightDifference;
            } else {
                frameLayoutParams.height = usableHeightSansKeyboard;
            }
            mChildOfContent.requestLayout();
            // Stored after the request, so the next pass compares against the height just handled.
            usableHeightPrevious = usableHeightNow;
        }
    }

    private int computeUsableHeight() {
        Rect r = new Rect();
        // Fills r with the visible part of the window's display area, which shrinks when the soft
        // keyboard covers it.
        mChildOfContent.getWindowVisibleDisplayFrame(r);
        return (r.bottom - r.top);
    }
}

/*
 * Text view that takes its font size and justification from its tag when built, and rescales its
 * size, margins and padding through ComponentFX when first attached to a window. Each constructor
 * also creates a SpnSearchAdapter bound to this view.
 */
package com.belmetor.carteradigital.libs.component;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

import com.belmetor.carteradigital.libs.adapters.SpnSearchAdapter;

public class SpnSearch extends AppCompatTextView {

    public SpnSearchAdapter adapter;
    private Context context;
    /**
     * False until the first attach. After that, resizeDraw returns at once, so later attaches do
     * not scale the sizes a second time.
     */
    private boolean skip;

    public SpnSearch(Context context) {
        super(context);
        this.context = context;
        ComponentFX.resize(context, this, this);
        adapter = new SpnSearchAdapter(context, this);
    }

    public SpnSearch(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        ComponentFX.resize(context, this, this);
        adapter = new SpnSearchAdapter(context, this);
    }

    public SpnSearch(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        ComponentFX.resize(context, this, this);
        adapter = new SpnSearchAdapter(context, this);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        ComponentFX.resizeDraw(skip, context, this);
        skip = true;
    }
}

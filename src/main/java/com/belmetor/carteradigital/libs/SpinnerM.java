/*
 * Spinner that, when tapped, opens a dialog listing the adapter's rows with checkmarks instead of
 * a dropdown. init must run before any tap, because it sets the adapter, the listener and both
 * state arrays. `selected` follows the checkmarks live and `savedSelected` holds the last accepted
 * state: Aceptar copies the live state into the saved one, while Cancelar or dismissing the dialog
 * copies it back into the live one.
 */
package com.belmetor.carteradigital.libs;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckedTextView;

import androidx.appcompat.widget.AppCompatSpinner;

public class SpinnerM extends AppCompatSpinner implements AdapterView.OnItemClickListener {

    private String defaultText;
    private DB.SpinM.SpinAdapterM adapter;
    private DB.SpinM.Listener listener;

    private boolean[] selected;
    private boolean[] savedSelected;

    public SpinnerM(Context context) {
        super(context);
    }

    public SpinnerM(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SpinnerM(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Each row view must be a CheckedTextView, or this cast throws.
        CheckedTextView textView = ((CheckedTextView) view);
        textView.setChecked(!textView.isChecked());
        selected[position] = textView.isChecked();
        listener.onCheck(position, textView.isChecked());

    }

    @Override
    public boolean performClick() {
        AlertDialog.Builder dialog = new AlertDialog.Builder(getContext());
        // No click handler here; row taps reach onItemClick through the list view set below.
        dialog.setAdapter(adapter, null);
        dialog.setPositiveButton("Aceptar", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                restore(savedSelected, selected);
                listener.onPositiveButton(selected);
            }
        }).setNegativeButton("Cancelar", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                restore(selected, savedSelected);
                listener.onNegativeButton(savedSelected);
            }
        });
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                restore(selected, savedSelected);
                listener.onNegativeButton(savedSelected);
            }
        });
        dialog.setTitle(defaultText);

        AlertDialog dialog_ = dialog.create();
        // The list view exists only after create(), so the listener goes on between create() and
        // show().
        dialog_.getListView().setOnItemClickListener(this);
        dialog_.show();

        // super is not called, so the default dropdown never opens.
        return true;
    }

    /**
     * Copies notSaved into saved, over saved's length.
     */
    private void restore(boolean[] saved, boolean[] notSaved) {
        System.arraycopy(notSaved, 0, saved, 0, saved.length);
    }

    /**
     * values must not be longer than the counter given to init; a shorter array leaves the
     * remaining entries unchanged.
     */
    public void setValues(boolean[] values) {
        for (int i = 0; i < values.length; i++) {
            selected[i] = values[i];
            savedSelected[i] = values[i];
        }
    }


    public void init(int counter, String defaultText, DB.SpinM.SpinAdapterM adapter, DB.SpinM.Listener listener) {
        this.adapter = adapter;
        this.defaultText = defaultText;
        this.listener = listener;
        selected = new boolean[counter];
        savedSelected = new boolean[counter];
        for (int i = 0; i < selected.length; i++) {
            selected[i] = false;
            savedSelected[i] = false;
        }
    }

}

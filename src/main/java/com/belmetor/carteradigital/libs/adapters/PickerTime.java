/*
 * Binds a TextView to a time picker: tapping the view hides the keyboard, opens a TimePickerDialog
 * preset with the stored hour and minute, and writes the chosen time back into the view. The time
 * can also be set from two ints or from an "H:M" string. All text goes through the R.string.time
 * format, so a context must be set before any text is produced.
 */
package com.belmetor.carteradigital.libs.adapters;

import android.app.Activity;
import android.app.TimePickerDialog;
import android.content.Context;
import android.view.View;
import android.widget.TextView;
import android.widget.TimePicker;

import com.belmetor.carteradigital.Home;
import com.belmetor.carteradigital.R;
import com.belmetor.carteradigital.libs.tool.General;

public class PickerTime {

    private int hora, minuto;
    private TextView textView;
    private boolean is24Hour = false;
    private Context context;

    public PickerTime() {

    }

    /**
     * start() runs before context is assigned; this works because the listener reads context only
     * when the view is clicked.
     */
    public PickerTime(Context context, TextView textView) {
        this.start(textView);
        this.context = context;

    }

    private void start(TextView textView) {
        this.textView = textView;
        if (textView != null)
            textView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    show();
                }
            });

    }

    public void setF24(boolean value) {
        is24Hour = value;
    }


    public void setHora(int hora, int minuto) {
        // Values above 59 become 0, so setHora(75, 10) stores 0:10; negative values pass through
        // unchanged.
        this.hora = hora > 59 ? 0 : hora;
        this.minuto = minuto > 59 ? 0 : minuto;
        if (textView != null)
            textView.setText(getHora());
    }

    public void setHora(String hora) {
        try {
            // "13:45" splits to ["13","45"] and becomes setHora(13, 45). Text with no colon or
            // with non-numeric parts throws, and the catch resets the time to 0:00.
            String[] time = hora.split(":");
            setHora(Integer.valueOf(time[0]), Integer.valueOf(time[1]));
        } catch (Exception e) {
            setHora(0, 0);
            Home.Log("ErrorSetHora");
            if (Home.debug) {
                Home.Log("ErrorSetHora->" + hora);
                e.printStackTrace();
            }
        }
    }

    public String getHora() {
        return String.format(context.getString(R.string.time), hora, minuto);
    }

    private void show() {

        // The cast requires the context to be an Activity.
        General.hideKeyboard((Activity) context);
        TimePickerDialog tpd = new TimePickerDialog(context, new TimePickerDialog.OnTimeSetListener() {
            public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                hora = hourOfDay;
                minuto = minute;
                textView.setText(getHora());
            }
        }, hora, minuto, is24Hour);
        try {
            tpd.show();
        } catch (Exception e) {
            Home.Log("Error:showTimePicker");
            if (Home.debug)
                e.printStackTrace();
        }
    }
}

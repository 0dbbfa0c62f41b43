/*
 * Drives a strip of day buttons where tapping one highlights it and restores every other
 * registered button. Each constructed button adds itself to the shared static list, which select
 * walks to reset all entries before styling the tapped one and reporting its position to the
 * listener. Position 0 gets its own icon styling. Higher positions load a scheduled count once at
 * construction, for the date obtained by adding pos to a new DateTime, and that count decides
 * their idle title color.
 */
package com.belmetor.carteradigital.libs.btn;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.belmetor.carteradigital.R;
import com.belmetor.carteradigital.libs.dataDB.model.RutaAll;
import com.belmetor.carteradigital.libs.widget.Date_Picker;

import java.util.ArrayList;
import java.util.List;

public class BtnCalendar {

    /**
     * Nothing here removes entries, so every instance built with the full constructor stays
     * listed, is reset on each selection and can be matched by findByPos. The no-arg constructor
     * does not register.
     */
    public static List<BtnCalendar> all = new ArrayList<>();
    private View click;
    private Context context;
    private TextView titleView;
    private TextView countView;
    private ImageView ico;
    private int pos;
    /**
     * Set only when pos > 0, so position 0 and negative positions keep 0.
     */
    private int agendados;
    /**
     * Read only for position 0 in unselect, where it picks blue over gray styling.
     */
    private boolean lleno;
    private Listener event;

    public interface Listener{
        void onAction(int pos);
    }
    public BtnCalendar(Context context, int pos, View click,
                       TextView titleView, TextView countView, ImageView ico,
                       boolean lleno, Listener event){
        this.context= context;
        this.pos = pos;
        this.click = click;
        this.titleView = titleView;
        this.countView = countView;
        this.ico = ico;
        this.lleno = lleno;
        this.event = event;
        init();
        all.add(this);
    }

    public BtnCalendar(){}

    private void init(){
        click.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                select();
            }
        });
        // Negative positions also skip the lookup, so their idle title always uses rutaText.
        if(pos > 0) {
            agendados = new RutaAll().getCountByFecha(new Date_Picker.DateTime().add(pos).getDate());
        }
    }

    private void select(){
        // Every registered button is reset first, including this one, so only the tapped button
        // ends in the rutaAnaranjado selected style.
        unselectall();
        if(pos == 0){
            ico.setVisibility(View.VISIBLE);
            ico.setImageResource(R.drawable.solid_circle_calendar);
        }
        titleView.setTextColor(context.getResources().getColor(R.color.rutaAnaranjado));
        countView.setTextColor(context.getResources().getColor(R.color.rutaAnaranjado));
        countView.setBackgroundResource(R.drawable.circle_calendar);
        // The listener may be null; the selected styling is applied either way.
        if(event != null) event.onAction(pos);
    }

    private void unselectall(){
        for(BtnCalendar cal: all){
            cal.unselect();
        }
    }

    /**
     * Idle styling. Position 0 always shows its icon, blue when lleno and gray otherwise. Other
     * positions hide the icon, drop the count background and color the title rutaDiaActual only
     * when agendados > 0 (3 scheduled gives rutaDiaActual, 0 gives rutaText).
     */
    public void unselect(){
        if(pos == 0){
            if(lleno) {
                ico.setVisibility(View.VISIBLE);
                ico.setImageResource(R.drawable.solid_circle_blue_calendar);
                titleView.setTextColor(context.getResources().getColor(R.color.rutaDiaActual));
                countView.setTextColor(context.getResources().getColor(R.color.rutaDiaActual));
                countView.setBackgroundResource(R.drawable.circle_blue_calendar);
            }else{
                ico.setVisibility(View.VISIBLE);
                ico.setImageResource(R.drawable.solid_circle_gray_calendar);
                titleView.setTextColor(context.getResources().getColor(R.color.rutaText));
                countView.setTextColor(context.getResources().getColor(R.color.rutaText));
                countView.setBackgroundResource(R.drawable.circle_gray_calendar);
            }
        }else {
            ico.setVisibility(View.INVISIBLE);
            titleView.setTextColor(context.getResources().getColor(agendados > 0 ? R.color.rutaDiaActual : R.color.rutaText));
            countView.setTextColor(context.getResources().getColor(R.color.rutaText));
            countView.setBackground(null);
        }
    }

    /**
     * Returns the first registered button with that position. On no match it returns an
     * unregistered instance whose views, context and listener are null and whose pos is 0.
     */
    public static BtnCalendar findByPos(int pos){
        for(BtnCalendar cal: all){
            if(cal.pos == pos) return cal;
        }
        return new BtnCalendar();
    }

    /**
     * Runs the same path as a real tap, reaching select through the listener set in init.
     */
    public void performClick(){
        click.performClick();
    }
}

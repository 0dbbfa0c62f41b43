/*
 * A text view that opens a date picker dialog when tapped and, by default, writes the chosen date
 * into itself. Its tag holds comma-separated "key:value" pairs that size it in units of the screen
 * width. The constructors apply the text-related keys and create the DateTime adapter, which
 * registers the click handler on this view. On first attach, the layout-related keys are applied
 * and any other positive sizes from the layout are rescaled. DateTime keeps a Calendar plus
 * optional rules (the date must be after or before today, or a minimum number of years away) and
 * checks each selection against today at midnight. It then shows a message through Home, calls a
 * Listener, or sets the text, and it also offers formatting and date-difference helpers.
 */
package com.belmetor.carteradigital.libs.widget;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatTextView;

import com.belmetor.carteradigital.Home;
import com.belmetor.carteradigital.libs.tool.General;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class Date_Picker extends AppCompatTextView {

    /**
     * Set to true at the end of every resizeDraw call, so the tag layout pass and the rescaling of
     * layout sizes run only on the first attach; a reattach would otherwise scale values that were
     * already scaled.
     */
    private boolean flag;
    private Context context;
    /**
     * Created in resize, so it exists once any constructor returns; clear() depends on it.
     */
    public Date_Picker.DateTime adapter;

    public Date_Picker(Context context) {
        super(context);
        this.context = context;
        resize();
    }

    public Date_Picker(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        resize();

    }

    public Date_Picker(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        resize();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        resizeDraw();
    }

    /**
     * Runs from the constructors, when no layout params exist yet, so only font keys are handled
     * here. Keys not in the switch are ignored, but a recognized key needs a value after the
     * colon. Example: on a 1080 px wide screen, "fontSize:10" gives 10/100*1080*0.25 = 27 px.
     */
    private void resize() {
        Typeface face;
        if (getTag() != null) {
            for (String key : getTag().toString().split(",")) {
                String[] keyArr = key.split(":");
                switch (keyArr[0]) {
                    case "fontSize":
                        setTextSize(TypedValue.COMPLEX_UNIT_PX, getW(Float.parseFloat(keyArr[1])));
                        break;
                    case "fontFamily":
                        face = Typeface.createFromAsset(context.getAssets(), keyArr[1]);
                        setTypeface(face);
                        break;
                }
            }
        }
        // Created last. The DateTime constructor calls start, which sets this view's click
        // listener to open the dialog.
        adapter = new DateTime(context, this);
    }

    /**
     * Runs when the parent has set layout params. The four booleans record which sizes came from
     * the tag, so the rescaling below does not scale those values a second time. Tag margins and
     * the rescaling of layout sizes apply only under LinearLayout or RelativeLayout params; other
     * parents get width, height, padding and minHeight from the tag only.
     */
    private void resizeDraw() {
        boolean tamaño = false;
        boolean height = false;
        boolean margin = false;
        boolean padding = false;
        //Tamaño
        if(!flag){
            if(getTag()!=null){
                //Propiedades
                flag=true;

                for(String key:getTag().toString().split(",")){
                    String[] keyArr = key.split(":");
                    switch (keyArr[0]){
                        case "width":
                            getLayoutParams().width=getW(Float.parseFloat(keyArr[1]));
                            tamaño=true;
                            break;
                        case "height":
                            getLayoutParams().height=getW(Float.parseFloat(keyArr[1]));
                            height=true;
                            break;
                        case "padding":
                            // Padding and margin take four space-separated numbers in left, top,
                            // right, bottom order, each converted with getW, e.g. "padding:2 4 2
                            // 4".
                            String[] values = keyArr[1].split(" ");
                            setPadding(getW(Float.parseFloat(values[0])),
                                    getW(Float.parseFloat(values[1])),
                                    getW(Float.parseFloat(values[2])),
                                    getW(Float.parseFloat(values[3])));
                            padding=true;
                            break;
                        case "margin":
                            if(getLayoutParams() instanceof LinearLayout.LayoutParams) {
                                LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) getLayoutParams();
                                values = keyArr[1].split(" ");
                                layoutParams.setMargins(getW(Float.parseFloat(values[0])),
                                        getW(Float.parseFloat(values[1])),
                                        getW(Float.parseFloat(values[2])),
                                        getW(Float.parseFloat(values[3])));
                                setLayoutParams(layoutParams);
                            }else if(getLayoutParams() instanceof RelativeLayout.LayoutParams) {
                                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) getLayoutParams();
                                values = keyArr[1].split(" ");
                                layoutParams.setMargins(getW(Float.parseFloat(values[0])),
                                        getW(Float.parseFloat(values[1])),
                                        getW(Float.parseFloat(values[2])),
                                        getW(Float.parseFloat(values[3])));
                                setLayoutParams(layoutParams);
                            }
                            margin=true;
                            break;
                        case "minHeight":
                            setMinimumHeight(getW(Float.parseFloat(keyArr[1])));
                            break;
                    }
                }
            }
            // Layout sizes are taken as pixels and converted through getSP. Example: a width of
            // 200 px at density 2.0 on a 1080 px wide screen gives getDp = 100, then getW(100) =
            // 270 px.
            if(getLayoutParams() instanceof LinearLayout.LayoutParams){
                LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) getLayoutParams();
                // The >0 test leaves MATCH_PARENT (-1) and WRAP_CONTENT (-2) unchanged.
                if(!tamaño && layoutParams.width>0) layoutParams.width=getSP(layoutParams.width);
                if(!height && layoutParams.height>0) layoutParams.height=getSP(layoutParams.height);
                if((layoutParams.leftMargin>0 || layoutParams.topMargin>0 ||
                        layoutParams.rightMargin>0 || layoutParams.bottomMargin>0) && !margin){
                    layoutParams.setMargins(getSP(layoutParams.leftMargin),
                            getSP(layoutParams.topMargin),
                            getSP(layoutParams.rightMargin),
                            getSP(layoutParams.bottomMargin));
                }
                if((getPaddingLeft()>0 || getPaddingTop()>0 ||
                        getPaddingRight()>0 || getPaddingBottom()>0) && !padding){
                    setPadding(getSP(getPaddingLeft()),getSP(getPaddingTop()),getSP(getPaddingRight()),getSP(getPaddingBottom()));
                }
                setLayoutParams(layoutParams);
            }else if(getLayoutParams() instanceof RelativeLayout.LayoutParams) {
                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) getLayoutParams();
                if(!tamaño && layoutParams.width>0) layoutParams.width=getSP(layoutParams.width);
                if(!height && layoutParams.height>0) layoutParams.height=getSP(layoutParams.height);
                if((layoutParams.leftMargin>0 || layoutParams.topMargin>0 ||
                        layoutParams.rightMargin>0 || layoutParams.bottomMargin>0) && !margin){
                    layoutParams.setMargins(getSP(layoutParams.leftMargin),
                            getSP(layoutParams.topMargin),
                            getSP(layoutParams.rightMargin),
                            getSP(layoutParams.bottomMargin));
                }
                if((getPaddingLeft()>0 || getPaddingTop()>0 ||
                        getPaddingRight()>0 || getPaddingBottom()>0) && !padding){
                    setPadding(getSP(getPaddingLeft()),getSP(getPaddingTop()),getSP(getPaddingRight()),getSP(getPaddingBottom()));
                }
                setLayoutParams(layoutParams);
            }
        }
        // Set even when there is no tag, so the rescaling happens at most once per view.
        flag=true;
    }

    /**
     * The value is a percentage of a quarter of the screen width: 100 gives widthPixels/4.
     * Example: 8 on a 1080 px screen gives 0.08*1080*0.25 = 21.6, rounded to 22.
     */
    private int getW(float w){
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return Math.round((w/100)*metrics.widthPixels*0.25f);
    }
    /**
     * Same formula, but it parses the string first; non-numeric text throws NumberFormatException.
     */
    private int getW(String w){
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return Math.round((Float.parseFloat(w)/100)*metrics.widthPixels*0.25f);
    }

    /**
     * Turns a pixel value into dp, then treats that dp count as a getW percentage. Zero or
     * negative input gives 0.
     */
    private int getSP(float sp){
        if(sp>0){
            return getW(getDp(sp));
        }else{
            return 0;
        }
    }

    /**
     * Divides pixels by the display density and rounds, e.g. 45 px at density 3 gives 15.
     */
    private int getDp(float sp){
        final float scale = context.getResources().getDisplayMetrics().density;
        return Math.round(sp / scale);
    }

    public String getTexto(){
        return getText().toString();
    }

    /**
     * new DateTime().getDate() gives today's date, because customDate is false on a fresh object.
     * The adapter parses that string with its own formatDate and ends up at today's midnight with
     * customDate set. If setDateFormat changed the adapter's pattern so the string no longer
     * parses, the error is logged and the previous calendar stays.
     */
    public void clear(){
        setText("");
        adapter.setCalendar(new DateTime().getDate());
    }

    /**
     * Until a setter sets customDate, the string and day/month/year getters read the current time
     * instead of the stored calendar.
     */
    public static class DateTime {

        /**
         * swUp requires the selection to be after today, swDown before today, and swEqual also
         * allows today itself. The required* methods set these so that at most one of swUp and
         * swDown is true.
         */
        private boolean swUp,swDown,swEqual;
        private boolean customDate,customMessage;
        private Listener event;
        private TextView textView;
        private Calendar calendar;
        private Context context;
        /**
         * Passed to DatePickerDialog as its theme argument.
         */
        private int style = 2;
        private final String formatTime = "HH:mm:ss",formatDateTime = "dd/MM/yyyy HH:mm:ss.SSS";
        private String defaultMessage,yearsMessage,formatDate,formatDateLetra;
        /**
         * The minimum distance in years between today and the selection, either back in time or
         * ahead; 0 turns the check off.
         */
        private float pastYearsRequired,futureYearsRequired;

        //region GESTION
        public DateTime() {
            this.formatDate = "dd/MM/yyyy";
            this.formatDateLetra = "dd MMM yyyy";
            this.defaultMessage = "Fecha no válida";
            this.yearsMessage = "La fecha establecida no debe ser menor a";
            this.calendar = Calendar.getInstance();
        }

        /**
         * start does not use context, so assigning it afterwards is enough; show() casts it to
         * Activity when the view is clicked.
         */
        public DateTime(Context context, TextView textView) {
            this.formatDate = "dd/MM/yyyy";
            this.formatDateLetra = "dd MMM yyyy";
            this.defaultMessage = "Fecha no válida";
            this.yearsMessage = "La fecha establecida no debe ser menor a";
            start(textView, null);
            this.context = context;
        }

        public DateTime(Context context, TextView textView, Listener event) {
            this.formatDate = "dd/MM/yyyy";
            this.formatDateLetra = "dd MMM yyyy";
            this.defaultMessage = "Fecha no válida";
            this.yearsMessage = "La fecha establecida no debe ser menor a";
            start(textView, event);
            this.context = context;
        }

        /**
         * Resets the calendar to now and replaces the view's click listener. A null view gets no
         * listener, so show() is never reached through a click.
         */
        public void start(final TextView _textView,Listener event){
            this.event = event;
            this.calendar = Calendar.getInstance();
            this.textView = _textView;
            if(_textView!=null)
                _textView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        show();
                    }
                });
        }
        //endregion

        //region GETTER
        public void requiredUp(){
            // The selection must be strictly after today. swUp/swDown are checked before the year
            // rules in onDateSet, so they take precedence over them.
            this.swUp = true;
            this.swDown = false;
            this.swEqual = false;
        }

        public void requiredUpEqual(){
            // The selection must be today or later.
            this.swUp = true;
            this.swDown = false;
            this.swEqual = true;
        }

        public void requiredDown(){
            // The selection must be strictly before today.
            this.swUp = false;
            this.swDown = true;
            this.swEqual = false;
        }

        public void requiredDownEqual(){
            // The selection must be today or earlier.
            this.swUp = false;
            this.swDown = true;
            this.swEqual = true;
        }

        public DateTime requiredPastYears(final float years){
            // The selection must be at least `years` before today, and the future-years rule is
            // cleared. swEqual is left as it was but is not read in the year checks. Returns this
            // for chaining with setMessage.
            this.swUp = false;
            this.swDown = false;
            this.futureYearsRequired = 0;
            this.pastYearsRequired = years;
            return this;
        }

        public DateTime requiredYears(final float years){
            // The selection must be at least `years` after today, and the past-years rule is
            // cleared.
            this.swUp = false;
            this.swDown = false;
            this.pastYearsRequired = 0;
            this.futureYearsRequired = years;
            return this;
        }

        public void setStyle(final int style){
            this.style = style;
        }

        public long getTime(){
            // Unlike the string getters, this always reads the stored calendar; on a fresh object
            // that is its construction instant.
            return this.calendar.getTime().getTime();
        }

        public String getHora(){
            // Without a custom date, this formats the current time of day.
            final SimpleDateFormat sdf = new SimpleDateFormat(formatTime, Locale.getDefault());
            return sdf.format(customDate?calendar.getTime():Calendar.getInstance().getTime());
        }

        public String getDate(){
            final SimpleDateFormat sdf = new SimpleDateFormat(formatDate, Locale.getDefault());
            return sdf.format(customDate?calendar.getTime():Calendar.getInstance().getTime());
        }

        public String getDateLetra(){
            final SimpleDateFormat sdf = new SimpleDateFormat(formatDateLetra, Locale.getDefault());
            return sdf.format(customDate?calendar.getTime():Calendar.getInstance().getTime());
        }

        public String getDateTime(){
            final SimpleDateFormat sdf = new SimpleDateFormat(formatDateTime, Locale.getDefault());
            return sdf.format(customDate?calendar.getTime():Calendar.getInstance().getTime());
        }

        public String getCustomDate(final String format){
            // Always formats the stored calendar, whether or not customDate is set.
            final SimpleDateFormat sdf = new SimpleDateFormat(format, Locale.getDefault());
            return sdf.format(calendar.getTime());
        }

        public String getCustomDateCodE(final String format){
            // Formats the stored instant in the GMT zone instead of the device zone.
            SimpleDateFormat sdf = new SimpleDateFormat(format, Locale.getDefault());
            sdf.setTimeZone(TimeZone.getTimeZone("gmt"));
            return sdf.format(calendar.getTime());
        }
        //endregion

        //region SETTER
        public DateTime setCalendar(final int year,final int month,final int day){
            // month is zero-based as in Calendar, the same as DatePickerDialog reports it. A new
            // calendar at midnight replaces the stored one.
            this.customDate = true;
            this.calendar = getDate(year,month,day);
            return this;
        }

        public DateTime setCalendar(final String date){
            try {
                // customDate is set after parsing. When parsing fails, the error is logged, and the
                // calendar and customDate keep their previous values.
                SimpleDateFormat format = new SimpleDateFormat(formatDate, Locale.getDefault());
                calendar.setTime(format.parse(date));
                this.customDate = true;
            }catch (Exception e){
                Home.Log("Error:setCalendar("+date+")"+"-format="+formatDate);
                if(Home.debug) {
                    Home.Log("Error:setCalendar("+date+")"+"-format="+formatDate);
                    e.printStackTrace();
                }
            }
            return this;
        }

        public DateTime setCalendar(final String date,final String format){
            // Parses with a pattern given by the caller; a failure leaves the calendar and
            // customDate unchanged and logs only a short line, with the stack trace in debug mode.
            try {
                final SimpleDateFormat sdf = new SimpleDateFormat(format, Locale.getDefault());
                calendar.setTime(sdf.parse(date));
                this.customDate = true;
            }catch (Exception e){
                Home.Log("Error:setCalendar("+date+")"+"-format="+format);
                if(Home.debug) {
                    e.printStackTrace();
                }
            }
            return this;
        }

        public DateTime setCalendarDateTime(final String date){
            // Parses with the full pattern "dd/MM/yyyy HH:mm:ss.SSS", so the string must include
            // milliseconds.
            try {
                SimpleDateFormat format = new SimpleDateFormat(formatDateTime, Locale.getDefault());
                calendar.setTime(format.parse(date));
                this.customDate = true;
            }catch (Exception e){
                Home.Log("Error:setCalendar");
                if(Home.debug) {
                    Home.Log("Error:setCalendar("+date+")"+"-format="+formatDate);
                    e.printStackTrace();
                }
            }
            return this;
        }

        public DateTime setDateFormat(final String format){
            // Affects both the output of getDate and the parsing in setCalendar(String).
            this.formatDate = format;
            return this;
        }

        public DateTime setMessage(final String message){
            // Which message is replaced depends on the year rule active at call time, so call this
            // after requiredPastYears or requiredYears to replace the years text. customMessage
            // also stops getMessage from appending the year count.
            customMessage = true;
            if(this.pastYearsRequired>0 || this.futureYearsRequired>0){
                yearsMessage = message;
            }else{
                defaultMessage = message;
            }
            return this;
        }

        public void setListener(Listener listener){
            event = listener;
        }

        /**
         * Round-trips through formatDate: with the default pattern this drops the time of day and
         * sets customDate. Without a custom date it stores today.
         */
        public void toFotmatDate(){
            setCalendar(getDate());
        }

        public Calendar getDate(final int year,final int month,final int day){
            // Builds a separate calendar at midnight and does not touch the stored one.
            Calendar calendar = Calendar.getInstance();
            calendar.set(Calendar.YEAR,year);
            calendar.set(Calendar.MONTH,month);
            calendar.set(Calendar.DAY_OF_MONTH,day);
            calendar.set(Calendar.HOUR_OF_DAY,0);
            calendar.set(Calendar.MINUTE,0);
            calendar.set(Calendar.SECOND,0);
            calendar.set(Calendar.MILLISECOND,0);
            return calendar;
        }
        //endregion

        //region OPERACIONES
        public Integer getDay(){
            // With no custom date these return today's values; show() uses them to preset the
            // dialog.
            return customDate?calendar.get(Calendar.DAY_OF_MONTH):Calendar.getInstance().get(Calendar.DAY_OF_MONTH);
        }

        public Integer getMonth(){
            return customDate?calendar.get(Calendar.MONTH):Calendar.getInstance().get(Calendar.MONTH);
        }

        public Integer getYear(){
            return customDate?calendar.get(Calendar.YEAR):Calendar.getInstance().get(Calendar.YEAR);
        }

        private String getMessage(){
            // Example: pastYearsRequired 18 with no custom message gives yearsMessage + " 18
            // años". The int cast truncates, so 2.5 shows as 2. With a custom message and a year
            // rule, the custom text is returned alone.
            if(!customMessage && (futureYearsRequired>0 || pastYearsRequired>0)){
                int years = (int) (pastYearsRequired==0?futureYearsRequired:pastYearsRequired);
                return yearsMessage+" "+(years)+" años";
            }else if(futureYearsRequired==0 && pastYearsRequired==0){
                return defaultMessage;
            }else{
                return yearsMessage;
            }
        }

        //endregion

        //region OPERACIONES
        /**1-Días    2-Meses    3-Años*/
        public static double dateDiff(final DateTime dateStart, final DateTime dateEnd, final int time) {
            // getYear reads today when customDate is false, while getTime reads the stored
            // calendar. The leap loop runs only when the start year is earlier than the end year.
            double leapYears = 0;
            for(int a = dateStart.getYear();a < dateEnd.getYear();a++){
                // This condition is true for leap years only, so the loop counts the leap years
                // from the start year up to, but not including, the end year. For example, start
                // 2001 and end 2005 count 1 year.
                if( ((a % 4)==0 && a%100!=0) || a%400==0){
                    leapYears++;
                }
            }
            // Example: two midnights 366 days apart with one counted leap year give 366 for case
            // 1, (366-1)/365 = 1.0 for case 3 and 12.0 for case 2.
            switch (time){
                case 1:
                    double dif = Math.abs(dateStart.getTime() - dateEnd.getTime());
                    return dif/(86400d*1000d);
                case 2:
                    dif = Math.abs(dateStart.getTime() - dateEnd.getTime());
                    // One day per counted leap year is taken off before dividing by 365-day years
                    // and multiplying by 12. The Días case ignores this count, and because of
                    // Math.abs the order of the two dates does not matter.
                    return ((dif-(leapYears*86400d*1000d))/(365d*86400d*1000d))*12d;
                case 3:
                    dif = Math.abs(dateStart.getTime() - dateEnd.getTime());
                    return (dif-(leapYears*86400d*1000d))/(365d*86400d*1000d);
                default:
                    return 0;
            }

        }

        /**1-Días    2-Meses    3-Años*/
        public double dateDiff(final DateTime dateEnd,final int tipo){
            // This object is the start date.
            return dateDiff(this,dateEnd,tipo);
        }

        /**1-Días    2-Meses    3-Años*/
        public double dateDiffNow(final int tipo){
            // The end is a fresh DateTime: its getTime is the current instant and its getYear is
            // the current year.
            return dateDiff(this,new DateTime(),tipo);
        }

        public int dateDiffDay(DateTime end){
            // Integer division truncates, so 36 hours apart gives 1.
            return (int) (Math.abs(getTime() - end.getTime()) / 86400000);
        }

        public DateTime add(final int days){
            // Negative values subtract. Calendar carries over into the month and year, so adding 1
            // to the 31st of a 31-day month gives the 1st of the next month.
            this.customDate = true;
            this.calendar.add(Calendar.DAY_OF_MONTH,days);
            return this;
        }

        public void reset(){
            // Needs a view. customDate is not cleared, so if it was set, the getters keep reading
            // the stored calendar, which is now the current time.
            textView.setText("");
            calendar = Calendar.getInstance();
        }
        //endregion

        private void show(){
            // The dialog opens on the stored date when it is custom, and on today otherwise.
            General.hideKeyboard((Activity)context);
            DatePickerDialog datePickerDialog = new DatePickerDialog(this.context, style, new DatePickerDialog.OnDateSetListener() {
                @Override
                public void onDateSet(DatePicker view, int year, int month, int day) {
                    // The selected day at midnight, carrying this object's formatDate so that
                    // date.getDate() text matches the expected pattern.
                    final DateTime date = new DateTime().setCalendar(year,month,day).setDateFormat(formatDate);
                    final DateTime aux = new DateTime();
                    // Today at midnight, so comparisons count whole days. Picking today fails
                    // requiredUp (fecha >= fechaDB) but passes requiredUpEqual.
                    aux.setCalendar(aux.getYear(),aux.getMonth(),aux.getDay());
                    Date fecha = aux.calendar.getTime() , fechaDB = date.calendar.getTime();
                    // The stored date takes the selection before any check runs, so even a
                    // rejected pick becomes this object's date, parsed back through formatDate.
                    setCalendar(date.getDate());
                    if(swUp && textView!=null) {
                        if (fecha.getTime() >= fechaDB.getTime() && !swEqual) {
                            Home.getInstance.showMessege(getMessage());
                        } else if (fecha.getTime() > fechaDB.getTime() && swEqual) {
                            Home.getInstance.showMessege(getMessage());
                        } else {
                            if (event != null) {
                                event.onSelection(date, textView);
                            } else {
                                textView.setText(date.getDate());
                            }
                        }
                    }else if(swDown && textView!=null) {
                        if (fechaDB.getTime() >= fecha.getTime() && !swEqual) {
                            Home.getInstance.showMessege(getMessage());
                        } else if (fechaDB.getTime() > fecha.getTime() && swEqual) {
                            Home.getInstance.showMessege(getMessage());
                        } else {
                            if (event != null) {
                                event.onSelection(date, textView);
                            } else {
                                textView.setText(date.getDate());
                            }
                        }
                    }else if(pastYearsRequired>0){
                        // Years are counted as days/365 with no leap adjustment. With an 18-year
                        // rule, a date 6570 days back gives 18.0 and is accepted; one day later
                        // gives about 17.997 and is rejected.
                        float diasFecha = fecha.getTime() - fechaDB.getTime();
                        diasFecha = (diasFecha/(float)86400000) / 365f;
                        if (diasFecha < pastYearsRequired) {
                            Home.getInstance.showMessege(getMessage());
                        } else {
                            if (event != null) {
                                event.onSelection(date, textView);
                            } else {
                                textView.setText(date.getDate());
                            }
                        }
                    }else if(futureYearsRequired>0){
                        // The same check as the past-years rule, measured from today forward to
                        // the selection.
                        float diasFecha = fechaDB.getTime() - fecha.getTime();
                        diasFecha = (diasFecha/(float)86400000) / 365f;
                        if (diasFecha  < futureYearsRequired) {
                            Home.getInstance.showMessege(getMessage());
                        } else {
                            if (event != null) {
                                event.onSelection(date, textView);
                            } else {
                                textView.setText(date.getDate());
                            }
                        }
                    }else{
                        // With no rule active, the listener takes precedence over writing the
                        // text.
                        if(event!=null){
                            event.onSelection(date,textView);
                        }else {
                            textView.setText(date.getDate());
                        }
                    }
                }
            },getYear(),getMonth(),getDay());
            // A failure to show the dialog is logged and not rethrown.
            try {
                datePickerDialog.show();
            }catch (Exception e){
                Home.Log("Error:showDatePicker");
                if(Home.debug)
                    e.printStackTrace();
            }
        }
        /**
         * When set, this replaces the default text update in every accepting branch. It receives
         * the new DateTime holding the selection and the view, and must set any text itself.
         */
        public interface Listener{
            void  onSelection(final DateTime date,final TextView textView);
        }
    }
}

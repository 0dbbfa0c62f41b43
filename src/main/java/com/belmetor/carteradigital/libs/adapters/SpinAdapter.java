/*
 * Spinner adapter whose rows are model objects, read as name/value/type fields through
 * DB._getData. It keeps its own list, which normally starts with a placeholder object at index 0
 * built by reflection. The closed spinner shows the hint text at position 0, and the dropdown
 * collapses that row so it cannot be picked. Displayed text comes from the field named key; when
 * key is null, the first varchar field found is used and becomes the key. Lookups by field value
 * or by primary key return a position, and fall back to 0, the placeholder.
 */
package com.belmetor.carteradigital.libs.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import com.belmetor.carteradigital.Home;
import com.belmetor.carteradigital.libs.DB;

import java.util.ArrayList;
import java.util.List;

public class SpinAdapter<T> extends ArrayAdapter<T> {

    public Spinner spinner;
    private String key, txtHint = "";
    private int idLayout, colorHint;
    private List<T> values = new ArrayList<T>();
    private Class<T> type;
    private DB self;
    private Context context;

    public SpinAdapter(DB dbh, int row, List<T> values, String keyItem, Class<T> type, Spinner spinner) {
        // The superclass gets the caller's list, while getCount and getItem are overridden to use
        // the copied list with the placeholder.
        super(dbh.context, row, values);
        this.self = dbh;
        this.spinner = spinner;
        this.type = type;
        this.values.addAll(values);
        // In the constructor key is still null at this point, so the placeholder keeps its default
        // field values.
        setDefaultHint(this.values);
        this.context = dbh.context;
        key = keyItem;
        idLayout = row;
    }

    private void setDefaultHint(List<T> values) {

        try {
            // Needs an accessible no-argument constructor of type. If reflection fails, the error
            // is logged, no placeholder is inserted, and the first real row sits at position 0.
            T object = type.newInstance();
            if (key != null)
                object.getClass().getDeclaredField(key).set(object, "Default item");
            values.add(0, object);
        } catch (Exception e) {
            Home.Log("Error: setDefaultHint");
            if (Home.debug)
                e.printStackTrace();
        }

    }

    public SpinAdapter update() {
        this.notifyDataSetChanged();
        return this;
    }

    public void update(List<T> values) {
        // Unlike the constructor, this inserts the placeholder into the caller's list itself and
        // keeps that list rather than a copy.
        setDefaultHint(values);
        this.values = values;
        this.notifyDataSetChanged();
    }

    public SpinAdapter insertBefore(List<T> values) {
        for (T row : values) {
            // Each row goes to index 1, so the order reverses: [ph, a] plus [x, y] gives [ph, y,
            // x, a].
            this.values.add(1, row);
        }
        this.notifyDataSetChanged();
        return this;
    }

    @Override
    public int getCount() {
        return values.size();
    }

    public SpinAdapter setPrompt(String text) {
        spinner.setPrompt(text);
        return this;
    }

    public SpinAdapter setColorHint(int color) {
        this.colorHint = color;
        return this;
    }

    public SpinAdapter setHint(String txt) {
        this.txtHint = txt;
        return this;
    }

    public String getHint() {
        return this.txtHint;
    }

    @Override
    public T getItem(int position) {
        return values.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    public void setSelection(String key, int value) {
        spinner.setSelection(getPosition(key, value), true);
    }

    public void setSelection(String key, String value) {
        spinner.setSelection(getPosition(key, value), true);
    }

    @Override
    public void clear() {
        // The placeholder is dropped too, so getCount becomes 0 until update(List) runs.
        values = new ArrayList<T>();
        notifyDataSetChanged();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // A new view is inflated on every call and convertView is ignored. The layout's root must
        // be a TextView because of the casts below.
        View row = inflater.inflate(idLayout, null);

        List<Typeof> data = self._getData(values.get(position));
        // resolves the key from the first varchar field when none is set
        if (key == null)
            getKey(position);

        //set value to textview ( at spinner)
        for (Typeof obj : data) {
            // Position 0 shows the hint, or an empty string, instead of the placeholder's value.
            if (obj.name.equals(key))
                ((TextView) row).setText(position == 0 ? (txtHint.equals("") ? "" : txtHint) : obj.value);
        }
        if (position == 0) {
            if (!txtHint.equals(""))
                ((TextView) row).setHint(txtHint);
            if (colorHint != 0) {
                ((TextView) row).setTextColor(colorHint);
                ((TextView) row).setHintTextColor(colorHint);
            }

        }
        return row;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {

        TextView txt = new TextView(context);
        if (position == 0) {
            // Zero height with GONE keeps the placeholder out of the open dropdown.
            txt.setVisibility(View.GONE);
            txt.setHeight(0);

        } else {
            txt = (TextView) super.getDropDownView(position, null, parent);
            txt.setText(getKey(position));
        }
        return txt;
    }

    private String getKey(int position) {
        List<Typeof> data = self._getData(values.get(position));
        if (key == null) {
            // use the first varchar field as key
            for (Typeof obj : data) {
                // For fields (id int, name varchar, city varchar), key becomes "name" and the name
                // value is returned.
                if (obj.type.toLowerCase().equals("varchar")) {
                    key = obj.name;
                    return obj.value;
                }
            }
        } else {
            // set text inside spinner or dropdown
            for (Typeof obj : data) {
                if (obj.name.equals(key))
                    return obj.value;
            }

        }
        // Reached when no varchar field exists or no field matches key; the text shows how many
        // fields were read.
        return "not found:" + data.size();
    }

    public int getPosition(String key, int value) {
        return getPosition(key, String.valueOf(value));
    }

    /**
     * Matching compares text, so the int overload turns 5 into "5". The first matching row wins,
     * and no match gives 0, which selects the placeholder.
     */
    private int getPosition(String key, String value) {
        int count = 0;
        for (T row : values) {
            List<Typeof> data = self._getData(row);
            for (Typeof obj : data) {
                if (obj.name.equals(key)) {
                    if (obj.value.equals(value)) {
                        return count;
                    }
                }
            }
            count++;
        }
        return 0;
    }

    @Override
    public int getPosition(Object object) {
        int count = 0;
        for (T row : values) {
            List<Typeof> data = self._getData(row);
            // The selected object's primary key name and value are compared against each row's
            // fields.
            Typeof attr = self.getPrimaryKey(object);
            for (Typeof obj : data) {

                if (obj.name.equals(attr.name)) {
                    if (obj.value.equals(attr.value)) { //search obj what have info selected
                        // Returns the row position in values; 0 when nothing
                        // matches.
                        return count;
                    }
                }
            }
            count++;
        }
        return 0;
    }


}

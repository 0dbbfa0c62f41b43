/*
 * Replaces a spinner with a TextView that opens a searchable popup list backed by SQL queries.
 * conf must run first: it stores the where filter, the key column used for display and search, the
 * model type and the callbacks, and loads every matching row into values. Tapping the view opens
 * the popup through Home.getInstance.setPopup and fills a DB.RCAdapter through an async Respuesta
 * query. When searching is allowed, typing reruns the query with a LIKE filter on the key column.
 * Choosing a row writes its key value into the TextView, stores the row index in P, calls the
 * listener and closes the popup; a null P means nothing is selected.
 */
package com.belmetor.carteradigital.libs.adapters;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.belmetor.carteradigital.Home;
import com.belmetor.carteradigital.R;
import com.belmetor.carteradigital.libs.DB;
import com.belmetor.carteradigital.libs.Delayed;
import com.belmetor.carteradigital.libs.ViewManager;
import com.belmetor.carteradigital.libs.confDB.Execute;
import com.belmetor.carteradigital.libs.dataDB.model.Respuesta;

import java.util.ArrayList;
import java.util.List;

public class SpnSearchAdapter <T> {

    private TextView textView;
    private List<T> values;
    private DB.RCAdapter Adapter;
    private Listener event;
    private ListenerEmpty event2;
    /**
     * where is a SQL fragment. An empty string means no filter; a non-empty one must begin with
     * "where", because only " and " is appended to it. It must not be null once queries run.
     */
    private String key, title = "Sin nombre", where;
    private Context context;
    private EditText txtSearch;
    private boolean search = true;
    /**
     * Index of the selected row in values, or null when nothing is selected.
     */
    private Integer P;
    private Class<T> type;
    private SpnSearchAdapter<T> self;

    public SpnSearchAdapter(Context context, TextView textView) {
        this.start(textView);
        this.context = context;
    }

    public void start(TextView textView) {
        this.textView = textView;
        if (textView != null)
            textView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    SpnSearchAdapter.this.show();
                }
            });
    }

    public void conf(String where, String key, boolean allowSearch, Class<T> type, Listener callback1, ListenerEmpty callback2) {
        this.search = allowSearch;
        this.key = key;
        this.where = where;
        this.event = callback1;
        this.event2 = callback2;
        this.type = type;
        // Kept so the async callback can pass this instance to OnEmpty.
        this.self=this;
        searchNowAll();
    }

    public SpnSearchAdapter setTitle(String title) {
        this.title = title;

        return this;
    }

    private void show() {
        // Opening does nothing until conf has set a non-empty key.
        if (key == null || key.equals(""))
            return;

        ViewManager manager = Home.getInstance.setPopup(R.layout.spinner_popup);
        // consume clicks on the popup background
        manager.getView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            }
        });
        manager.find(R.id.spn_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Home.getInstance.setPopup(0);
            }
        });
        //set title
        manager.findTextView(R.id.spn_title).setText(title);

        // init the search option
        if (!search) {
            manager.find(R.id.spn_view_search).setVisibility(View.GONE);
        } else {
            txtSearch = manager.findEditText(R.id.spn_search);
            txtSearch.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {
                }

                @Override
                public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {

                }

                @Override
                public void afterTextChanged(Editable editable) {
                    // Each edit schedules lookFor with the box's text at run time, after a 1000 ms
                    // delay.
                    Delayed.startTask(new Delayed.IThreadTask() {
                        @Override
                        public void doTask() {
                            lookFor(txtSearch.getText().toString());
                        }
                    }, 1000L);
                }
            });

        }
        createRcView(manager);

    }

    private void createRcView(ViewManager manager) {
        RecyclerView rc = (RecyclerView) manager.find(R.id.spn_rcView);
        Adapter = new DB.RCAdapter(new ArrayList(), R.layout.row_spinner_popup, new DB.RCAdapter.ListenerH() {
            @Override
            public void onCreate(Object object, View row, final int position) {
                // set text view
                String text = DB.getValueByKey(object, key);
                ((TextView) row.findViewById(R.id.spn_valor)).setText(text);
                //check the checkBox
                RadioButton check = ((RadioButton) row.findViewById(R.id.spn_check));
                // Only the row at index P shows as checked; with P null, none are checked.
                check.setChecked((P != null) && position == P.intValue());
                // Click event
                SpnSearchAdapter.this.setClick(row, position);
                SpnSearchAdapter.this.setClick(check, position);
            }
        });
        rc.setLayoutManager(new LinearLayoutManager(context));
        rc.setItemAnimator(new DefaultItemAnimator());
        rc.setAdapter(Adapter);
        //load all
        Adapter.clear();
        // An empty search term matches every row allowed by where, so the popup opens on the full
        // list.
        lookFor("");

        // Swaps in the layout manager below, which logs IndexOutOfBoundsException during layout
        // instead of throwing it.
        Adapter.getReciclerView().setLayoutManager(new WrapContentLinearLayoutManager(context));
    }

    private void lookFor(String doWhat) {
        new Respuesta().async(new DB.AT.Listener() {
            @Override
            public void onStart() {
                Adapter.getReciclerView().stopScroll();
                Execute<T> obj = new Execute<>(type);
                // With where "estado=1", key "nombre" and text "ab", the query becomes "estado=1
                // and nombre like ('%ab%')". With where "" it becomes " where nombre like
                // ('%ab%')".
                values = obj.selectAll(getWhere1() + getWhere2(doWhat), 1);
                //empty
                if (values.size() == 0 && event2 != null) {
                    event2.OnEmpty(self);
                }
                Adapter.setList(values);

            }

            @Override
            public void onProgress() {
            }

            @Override
            public void onLoad() {
                Adapter.update();
                Adapter.setPosition(0);
            }
        });
    }

    private String getWhere1() {
        // Empty where gives " where ", otherwise where plus " and ", so the LIKE condition from
        // getWhere2 always follows.
        return where.equals("") ? " where " : where + " and ";
    }

    private String getWhere2(String doWhat) {
        // quotes are doubled so the search text stays inside the SQL literal
        return key + " like ('%" + doWhat.replace("'", "''") + "%')";
    }

    private void setClick(View row, final int pos) {
        row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SpnSearchAdapter.this.click(pos);
            }
        });
    }

    private void click(Integer pos) {
        // getPosition returns null when no row matches, so setSelection with an unknown value
        // changes nothing.
        if(pos==null)
            return;
        T obj = values.get(pos);
        String text = DB.getValueByKey(obj, key);
        textView.setText(text);
        P = pos;
        if (txtSearch != null && txtSearch.getText().length() > 0) {
            // keep P as a position in the full list that the popup reloads
            searchNowAll();
            // Looks up the first row in the reloaded full list whose key text equals the chosen
            // text.
            P = getPosition(key, text);
        }
        // event comes from conf and must be set, or selection throws here.
        event.onclick(obj, pos);
        Home.getInstance.setPopup(0);
    }

    private void searchNowAll() {
        Execute<T> obj = new Execute<>(type);
        values = obj.selectAll(getWhere1() + getWhere2(""), 1);
    }

// ---------------public functions------------

    public void reset() {
        // Only clears the text and the selection; values keep their last loaded rows.
        textView.setText("");
        P = null;
    }

    public boolean isEmpty() {
        return P == null;
    }
    public boolean isFull() {
        return P != null;
    }


    public void requestFocus() {
        textView.requestFocus();
    }

    public void performClick() {
        textView.performClick();
    }

    public void setSelection(String key, int value) {
        // Goes through click, so the listener fires and setPopup(0) is called even when no popup
        // is open.
        click(getPosition(key, value));
    }

    public void setSelection(String key, String value) {
        click(getPosition(key, value));
    }
    public void setEnabled(boolean value){
        textView.setEnabled(value);
    }

    public void clear() {
        where=" where 1=0 ";
    }

    public void setWhere(String where) {
        this.where = where;
        // Reloads values synchronously, so a setSelection right after works on the new rows.
        searchNowAll();
    }

    private Integer getPosition(String key, int value) {
        return getPosition(key, String.valueOf(value));
    }

    /**
     * Compares value with the text DB.getValueByKey gives for each row and returns the first
     * match, or null.
     */
    private Integer getPosition(String key, String value) {
        int count = 0;
        for (T row : values) {
            String value2 = DB.getValueByKey(row, key);
            if (value.equals(value2)) {
                return count;
            }
            count++;
        }
        return null;
    }

    // -------------- interface-----------------------
    public interface Listener<T> {
        void onclick(T obj, int position);
    }

    public interface ListenerEmpty {
        void OnEmpty(SpnSearchAdapter spn);
    }





    // correct a bug exception in recyclerView
    private class WrapContentLinearLayoutManager extends LinearLayoutManager {

        private WrapContentLinearLayoutManager(Context context) {
            super(context);
        }


        @Override
        public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {

            // A layout pass that hits IndexOutOfBoundsException is logged and skipped instead of
            // propagating.
            try {
                super.onLayoutChildren(recycler, state);
            } catch (IndexOutOfBoundsException e) {
                Log.e("Error", "IndexOutOfBoundsException in RecyclerView happens");
            }
        }
    }
}

/*
 * Builds a swipeable set of pages for a ViewPager with a RecyclerTabLayout tab strip. The first
 * page lists a client's non-empty indicator values, two per row, and each following page renders
 * one Table: an optional line chart first, then either a header-plus-rows grid or a fixed-slot row
 * layout chosen by the table's type. The constructor wraps the inputs as CateVerInfo items and
 * hands them to the inner CatePagerAdapter. The adapter inflates each page on demand and branches
 * on whether the item carries an info list or a table.
 */
package com.belmetor.carteradigital.libs.dataDB.processModel;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.belmetor.carteradigital.Home;
import com.belmetor.carteradigital.R;
import com.belmetor.carteradigital.libs.ViewManager;
import com.belmetor.carteradigital.libs.dataDB.cast.CateVerInfo;
import com.belmetor.carteradigital.libs.widget.Text_view;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.formatter.IAxisValueFormatter;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.nshmura.recyclertablayout.RecyclerTabLayout;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Holds the context and page title that the inner adapter reads when it inflates pages and names
 * tabs, so both must be set before the adapter is attached.
 */
public class VerInfoExtend {

    /**
     * Set by findInfo to the last entry it examined during the scan; it is shared across calls and
     * keeps whatever the most recent scan left in it.
     */
    private InfoCliente current;
    private Context context;
    private String title;

    /**
     * A null tables list yields a single info page, and each non-null table adds one page after it
     * in list order.
     */
    public VerInfoExtend(Context context, String title, ViewPager viewPager, RecyclerTabLayout recyclerTabLayout,
                                    List<InfoCliente> infoClientes, List<Table> tables) {

        this.context = context;
        this.title = title;

        List<CateVerInfo> cateVerInfos = new ArrayList<>();
        // The info page is always added first, even when infoClientes is empty, so position 0 is
        // always the client info page.
        cateVerInfos.add(new CateVerInfo(infoClientes));

        if (tables != null) {
            for (Table t : tables) {
                cateVerInfos.add(new CateVerInfo(t));
            }
        }

        // The items are loaded before setAdapter, so the pager reads the final count on its first
        // layout and needs no change notification.
        CatePagerAdapter mAdapter = new CatePagerAdapter();
        mAdapter.addAll(cateVerInfos);

        viewPager.setAdapter(mAdapter);
        // The tab strip is bound after the adapter is set, so it takes its tabs from getPageTitle
        // of the adapter attached here.
        recyclerTabLayout.setUpWithViewPager(viewPager);
    }

    /**
     * Each instantiateItem call builds a fresh view tree for its page, and destroyItem drops it,
     * so no page views are cached or reused.
     */
    class CatePagerAdapter extends PagerAdapter {

        /**
         * The adapter reads items by position, and addAll replaces this whole list rather than
         * appending to it.
         */
        private List<CateVerInfo> mItems = new ArrayList<>();

        CateVerInfo getItem(int position) {
            return mItems.get(position);
        }

        /**
         * The CateVerInfo for the position picks the renderer: an info list goes to infoCredito,
         * otherwise a table goes to createTable, and an item with neither leaves the empty layout
         * as it is.
         */
        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            LayoutInflater layoutInflater = LayoutInflater.from(container.getContext());
            View layout = layoutInflater.inflate(R.layout.layout_empty, container,false);
            ViewManager vM = new ViewManager(context, layout.findViewById(R.id.contentInfo));

            CateVerInfo cateLineUI = getItem(position);
            if (cateLineUI.li != null) {
                infoCredito(cateLineUI.li, vM);
            } else if (cateLineUI.tabla != null) {
                createTable(cateLineUI.tabla, vM);
            }

            // The inflated layout is both added to the container and returned as the page key,
            // which is what lets isViewFromObject compare by identity.
            container.addView(layout);
            return layout;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public int getCount() {
            return mItems.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // The page key is the view itself, as returned by instantiateItem.
            return view == object;
        }

        @Override
        public String getPageTitle(int position) {
            // The tab label follows the same branching as instantiateItem: the shared title for
            // the info page, the table's name for table pages, and "--" for an item with neither.
            CateVerInfo cateLineUI = getItem(position);
            if (cateLineUI.li != null) {
                return title;
            } else if (cateLineUI.tabla != null) {
                return cateLineUI.tabla.name;
            } else {
                return "--";
            }

        }

        void addAll(List<CateVerInfo> cinemaClips) {
            // Copies the given list, so later changes to the caller's list do not change the
            // adapter's page count.
            mItems = new ArrayList<>(cinemaClips);
        }

        // Each row shows up to two indicators with a non-empty value
        void infoCredito(List<InfoCliente> infoClientes, ViewManager vM) {
            // The index advances inside the body, past the second entry found for each row. For
            // example, with values "a", "", "b" and "c", the first row takes indexes 0 and 2, the
            // next row starts at 3, takes index 3, and its second search returns 4. That ends the
            // loop.
            for(int i = 0; i< infoClientes.size(); ) {
                ViewManager vM2 = new ViewManager(context, vM.addView(R.xml.row_info));

                // The second search starts one past the first match. If the first search found
                // nothing it returns the list size, so the second search returns size + 1 and the
                // loop stops.
                int row1 = findInfo(i, infoClientes, vM2, R.id.nameInd1, R.id.indicador1, true);
                int row2 = findInfo(row1 + 1, infoClientes, vM2, R.id.nameInd2, R.id.indicador2, false);
                i = row2 + 1;
            }
        }

        // Returns the index of the entry shown, or the list size if none was found
        int findInfo (int i, List<InfoCliente> infoClientes, ViewManager vM, int id1, int id2, boolean first) {
            // A null or empty valor skips the entry, so blank indicators never take a slot.
            boolean found = false;
            for (; i < infoClientes.size(); i++) {
                current = infoClientes.get(i);
                if (current.valor != null && !current.valor.equals("")) {
                    ((TextView)vM.find(id1)).setText(current.alias);
                    ((TextView)vM.find(id2)).setText(current.valor);
                    found = true;
                    break;
                }
            }
            // A miss on the first slot hides the whole row. This happens to the trailing row added
            // once the entries run out. A miss on the second slot leaves that slot with its layout
            // defaults.
            if (!found && first) {
                vM.getView().setVisibility(View.GONE);
            }
            return i;
        }

        void createTable(Table table, ViewManager vm) {

            // The chart, when present, is added above the table, so it appears first on the page.
            createChart(table.chart, vm);

            // Types 1 and 2 build a grid with a header row. Types 3 to 9 fill a fixed row layout
            // with the given number of leading columns. Any other type shows only the chart, if
            // there is one.
            switch (table.getType()) {
                case 1:
                    tipoTable(table, R.layout.info_row1, vm);
                    break;
                case 2:
                    tipoTable(table, R.layout.info_row2, vm);
                    break;
                case 3:
                    tipoPreb(table, R.layout.info_row3, 5, vm);
                    break;
                case 4:
                    tipoPreb(table, R.layout.info_row4, 8, vm);
                    break;
                case 5:
                    tipoPreb(table, R.layout.info_row5, 9, vm);
                    break;
                case 6:
                    tipoPreb(table, R.layout.info_row6, 3, vm);
                    break;
                case 7:
                    tipoPreb(table, R.layout.info_row7, 6, vm);
                    break;
                case 8:
                    tipoPreb(table, R.layout.info_row8, 8, vm);
                    break;
                case 9:
                    tipoPreb(table, R.layout.info_row9, 7, vm);
                    break;
            }

        }

        void createChart(Table.Chart chart, ViewManager vM) {
            // Only chart tipo 1, the line chart, is drawn, and any other tipo adds nothing.
            if (chart == null) {return;}
            if (chart.tipo == 1) {
                View chartLayout = vM.addView(R.layout.chart_line);
                chartLine(chartLayout, chart);
            }
        }

        void tipoTable (Table table, int l, ViewManager vm) {
            // Only a null rows list shows the empty placeholder. An empty but non-null list still
            // gets the header row and no data rows.
            if (table.rows == null) {
                vm.addView(R.layout.table_empty);
                return;
            }
            // The content area is cleared first, so the header and the rows are the only children
            // of the inflated table container.
            ViewManager vM = new ViewManager(context, vm.addView(R.layout.info_table1).findViewById(R.id.contentRow));
            vM.removeAllViews();
            createHeader(vM, table);
            createRow(vM, table, l);
        }

        void createHeader (ViewManager vM, Table table) {
            // The header row always uses the info_row2 layout, whatever row layout the table type
            // uses for its data. Color.parseColor throws IllegalArgumentException on a string it
            // cannot parse, and no try block surrounds these calls.
            View partView = vM.addView(R.layout.info_row2).findViewById(R.id.contentColumn);
            ViewManager vMC = new ViewManager(context, partView);
            if (table.header != null) {
                for (Table.Header header : table.header) {
                    View c = vMC.addView(R.layout.info_column);
                    Text_view text = c.findViewById(R.id.value1);
                    text.setText(header.name);
                    if (header.colorTH != null && !header.colorTH.equals("")) {
                        text.setTextColor(Color.parseColor(header.colorTH));
                    }
                    if (header.colorBH != null && !header.colorBH.equals("")) {
                        text.setBackgroundColor(Color.parseColor(header.colorBH));
                    }
                    // A non-zero width becomes a layout weight with zero base width, so the
                    // columns share the row in proportion. For example, weights 1 and 3 give 25%
                    // and 75%.
                    if (header.width != 0) {
                        View width = c.findViewById(R.id.value1W);
                        TableRow.LayoutParams param = new TableRow.LayoutParams(0, TableRow.LayoutParams.MATCH_PARENT, header.width);
                        width.setLayoutParams(param);
                    }
                }

            }
        }

        void createRow (ViewManager vM, Table table, int layout) {
            // Cells are matched to header entries by index, so the column at position i takes the
            // width and fallback colors of header i, and any cells beyond the header count get
            // neither.
            for (Table.Row row : table.rows) {
                View partView = vM.addView(layout).findViewById(R.id.contentColumn);
                ViewManager vMC = new ViewManager(context, partView);
                for (int i = 0; i < row.columns.size(); i++){
                    View c = vMC.addView(R.layout.info_column);
                    Text_view text = c.findViewById(R.id.value1);
                    text.setText(row.columns.get(i).value);
                    try {
                        // If the table has no header, the cell gets no width and no header
                        // colors. It keeps its text, which is set before this block, and its own
                        // colors.
                        if (table.header != null && table.header.size() > i && table.header.get(i).width != 0) {
                            View width = c.findViewById(R.id.value1W);
                            TableRow.LayoutParams param = new TableRow.LayoutParams(0, TableRow.LayoutParams.MATCH_PARENT, table.header.get(i).width);
                            width.setLayoutParams(param);
                        }
                        // The cell's own color wins, and the header's column color is used only
                        // when the cell's color is null or empty. The same rule applies to the
                        // background below.
                        if (row.columns.get(i).colorT != null && !row.columns.get(i).colorT.equals("")) {
                            text.setTextColor(Color.parseColor(row.columns.get(i).colorT));
                        } else if (table.header != null && table.header.size() > i && table.header.get(i).colorTC != null && !table.header.get(i).colorTC.equals("")) {
                            text.setTextColor(Color.parseColor(table.header.get(i).colorTC));
                        }

                        if (row.columns.get(i).colorB != null && !row.columns.get(i).colorB.equals("")) {
                            text.setBackgroundColor(Color.parseColor(row.columns.get(i).colorB));
                        } else if (table.header != null && table.header.size() > i && table.header.get(i).colorBC != null && !table.header.get(i).colorBC.equals("")) {
                            text.setBackgroundColor(Color.parseColor(table.header.get(i).colorBC));
                        }
                    } catch (Exception ex) {
                        if (Home.debug) {ex.printStackTrace();}
                    }
                }

            }
        }

        void tipoPreb(Table table, int layout, int size, ViewManager vM) {
            // Unlike tipoTable, this branch also treats an empty rows list as empty.
            if (table.rows == null || table.rows.size() <= 0) {
                vM.addView(R.layout.table_empty);
                return;
            }
            ViewManager v = new ViewManager(context, vM.addView(R.layout.info_table2));
            for (Table.Row r : table.rows) {
                // Rows with fewer columns than the layout's slot count are skipped, and extra
                // columns are ignored. For type 6 (size 3), a 2-column row is dropped and a
                // 5-column row shows only its first three columns.
                if (r.columns.size() >= size) {
                    View partView = v.addView(layout);
                    confRow(size, partView, r.columns);
                }
            }
        }

        void chartLine(View vm, Table.Chart chart) {
            LineChart lineChart = vm.findViewById(R.id.chart);
            // Touch is disabled and the description text is blanked, so the chart is a static
            // picture with no library caption.
            lineChart.setTouchEnabled(false);
            Description desc = lineChart.getDescription();
            desc.setText("");
            lineChart.setDescription(desc);
            lineChart.setBackgroundColor(context.getResources().getColor(R.color.fondoH));

            XAxis xAxis = lineChart.getXAxis();
            xAxis.setTextSize(7);
            xAxis.setTextColor(context.getResources().getColor(R.color.prioridad));

            YAxis axisLeft = lineChart.getAxisLeft();
            axisLeft.setTextSize(7);
            axisLeft.setTextColor(context.getResources().getColor(R.color.prioridad));

            YAxis axisRight = lineChart.getAxisRight();
            axisRight.setTextSize(7);
            axisRight.setTextColor(context.getResources().getColor(R.color.prioridad));

            Legend legend = lineChart.getLegend();
            legend.setTextColor(Color.WHITE);

            // Without a format the x axis shows raw numbers, and with one each x value is read as
            // a date (see setChartFormat).
            if (chart.format != null && !chart.format.equals("")){
                setChartFormat(xAxis, chart.format);
            }

            List<ILineDataSet> dataSetList = new ArrayList<>();
            for (Table.Chart.ChartData dataAPI : chart.data) {
                ArrayList<Entry> dataVals = new ArrayList<>();
                if (dataAPI.values != null) {
                    for (Table.Chart.Coord coord : dataAPI.values) {
                        // Points missing either coordinate are dropped, but a data set left with
                        // no points is still added and keeps its legend entry.
                        if (coord.x == null || coord.y == null) {continue;}
                        dataVals.add(new Entry(coord.x.floatValue(), coord.y.floatValue()));
                    }
                }
                LineDataSet dataSet = new LineDataSet(dataVals, dataAPI.name);
                dataSet.setCircleColor(Color.WHITE);
                dataSet.setLineWidth(2);
                dataSet.setCircleRadius(2);
                // The one color is used for both the line and its fill, and a data set without a
                // color keeps the library's default.
                if (dataAPI.color != null && !dataAPI.color.equals("")){
                    dataSet.setColor(Color.parseColor(dataAPI.color));
                    dataSet.setFillColor(Color.parseColor(dataAPI.color));
                }
                dataSetList.add(dataSet);
            }

            // All series go into one LineData, so they share both axes and the value text style
            // set next.
            LineData data = new LineData(dataSetList);
            data.setValueTextColor(Color.WHITE);
            data.setValueTextSize(7);
            lineChart.setData(data);
        }

        void setChartFormat (XAxis xAxis, final String format) {
            xAxis.setValueFormatter(new IAxisValueFormatter() {
                @Override
                public String getFormattedValue(float value, AxisBase axis) {
                    // The axis value is cast to long and read as milliseconds since the epoch,
                    // then formatted with the default locale and time zone. A new formatter is
                    // built on each call, because SimpleDateFormat is not thread-safe.
                    SimpleDateFormat sdf = new SimpleDateFormat(format, Locale.getDefault());
                    return sdf.format(new Date((long) value));
                }
            });
        }

        void confRow (int size, View getLayout, List<Table.Row.Column> columns) {
            // Fills slots 1 through size in order, returning after the last needed one. The caller
            // has already checked that columns holds at least size entries, so the get calls stay
            // in range for sizes up to 9.
            setValue(getLayout, R.id.value1, R.id.name1, columns.get(0).value, columns.get(0).name);
            if (size <= 1) {return;}
            setValue(getLayout, R.id.value2, R.id.name2, columns.get(1).value, columns.get(1).name);
            if (size <= 2) {return;}
            setValue(getLayout, R.id.value3, R.id.name3, columns.get(2).value, columns.get(2).name);
            if (size <= 3) {return;}
            setValue(getLayout, R.id.value4, R.id.name4, columns.get(3).value, columns.get(3).name);
            if (size <= 4) {return;}
            setValue(getLayout, R.id.value5, R.id.name5, columns.get(4).value, columns.get(4).name);
            if (size <= 5) {return;}
            setValue(getLayout, R.id.value6, R.id.name6, columns.get(5).value, columns.get(5).name);
            if (size <= 6) {return;}
            setValue(getLayout, R.id.value7, R.id.name7, columns.get(6).value, columns.get(6).name);
            if (size <= 7) {return;}
            setValue(getLayout, R.id.value8, R.id.name8, columns.get(7).value, columns.get(7).name);
            if (size <= 8) {return;}
            setValue(getLayout, R.id.value9, R.id.name9, columns.get(8).value, columns.get(8).name);
        }

        /**
         * Writes one column's value and name into the two TextViews with the given ids inside the
         * row layout.
         */
        void setValue (View getLayout, int value, int name, String valueData, String nameData) {
            ((TextView)getLayout.findViewById(value)).setText(valueData);
            ((TextView)getLayout.findViewById(name)).setText(nameData);
        }
    }
}

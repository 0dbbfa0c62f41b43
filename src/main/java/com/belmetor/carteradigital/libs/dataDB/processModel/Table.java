/*
 * Describes one table or chart: styled headers, rows of styled cells, and an optional chart whose
 * series hold x/y points. tipo and type both carry the kind, and getType picks between them.
 */
package com.belmetor.carteradigital.libs.dataDB.processModel;

import com.belmetor.carteradigital.libs.DB;

import java.util.List;

public class Table extends DB.HP{
    public String name;
    public Integer tipo;
    public Integer type;
    public List<Header> header;
    public List<Row> rows;
    public Chart chart;
    public static class Header{
        public String name,colorBH,colorTH,colorBC,colorTC;
        public int width;
    }
    public static class Row{
        public List<Column> columns;
        public static class Column{
            public String name,colorT,colorB,value;
        }
    }
    public static class Chart{
        public int tipo;
        public String format;
        public List<ChartData> data;
        public static class ChartData{
            public String name,color;
            public List<Coord> values;
        }
        public static class Coord{
            public Float x,y;
        }

    }
    /**
     * Prefers tipo and falls back to type. For example, tipo 2 with type 5 gives 2, and both null
     * gives null.
     */
    public Integer getType(){
        if(tipo!=null)return tipo;
        else return type;
    }
}

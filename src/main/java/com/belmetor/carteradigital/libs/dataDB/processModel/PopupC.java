package com.belmetor.carteradigital.libs.dataDB.processModel;

import java.util.List;

/**
 * Named activity with a list of name and value pairs. The empty PopupValue constructor leaves both
 * fields null.
 */
public class PopupC {
    public List<PopupValue> params;
    public String Actividad;
    public static class PopupValue{
        public PopupValue(){}
        public PopupValue(String n,String v){
            name=n;
            value=v;
        }
        public String name,value;
    }
}

package com.belmetor.carteradigital.libs.adapters;

/**
 * One field of a record as read by DB: name, value as text, SQL type name, and the field's index.
 */
public class Typeof {
    public int index;
    public String name = "", value = "", type = "";
}

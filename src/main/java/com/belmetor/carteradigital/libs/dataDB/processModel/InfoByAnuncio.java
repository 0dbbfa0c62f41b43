package com.belmetor.carteradigital.libs.dataDB.processModel;

/**
 * Request holding an action name and a date, both as text.
 */
public class InfoByAnuncio {
    public String action,fecha;
}

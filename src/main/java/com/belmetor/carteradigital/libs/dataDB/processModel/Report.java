package com.belmetor.carteradigital.libs.dataDB.processModel;

import com.belmetor.carteradigital.libs.DB;

/**
 * Persistable report entry with an id, a name and a URL.
 */
public class Report extends DB.HP {
    public int idInforme;
    public String nombre,url;

}

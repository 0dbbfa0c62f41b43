package com.belmetor.carteradigital.libs.dataDB.processModel;

import com.belmetor.carteradigital.libs.DB;

/**
 * Persistable id, name and value triple on the DB.HP base.
 */
public class ListP extends DB.HP{
    public int id;
    public String name,value;

}

/*
 * Printer settings record: getConf loads it through the inherited select, and isValid reports
 * whether ID has changed from its -1 default.
 */
package com.belmetor.carteradigital.libs.dataDB.model;

import com.belmetor.carteradigital.libs.DB;

public class BT_Printer extends DB.HP {

    public int ID = -1;

    public String ticket;


    public String ticketG;

    public String infoE;

    public int doublePrint;

    public BT_Printer getConf(){

        return select();

    }

    public boolean isValid(){

        return ID != -1;
    }

}

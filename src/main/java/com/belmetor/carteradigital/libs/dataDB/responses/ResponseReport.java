/*
 * Reply for reports: an error code and message starting at the ServidorNoResponde values, plus a
 * list of Report entries and a list of Table entries, both null until set.
 */
package com.belmetor.carteradigital.libs.dataDB.responses;

import com.belmetor.carteradigital.libs.Data;
import com.belmetor.carteradigital.libs.dataDB.processModel.Report;
import com.belmetor.carteradigital.libs.dataDB.processModel.Table;

import java.util.List;

public class ResponseReport {
    public int error = Data.TypeError.ServidorNoResponde.getValue();
    public String message = Data.TypeError.ServidorNoResponde.getMsg();
    public List<Report> data;
    public List<Table> tables;

}

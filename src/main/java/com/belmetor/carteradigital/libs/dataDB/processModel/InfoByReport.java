package com.belmetor.carteradigital.libs.dataDB.processModel;

/**
 * Report request with action, session id, date and three nullable integer ids.
 */
public class InfoByReport {

    public String action,sessionid,fecha;
    public Integer idCredito,idCliente,idGestor;

}

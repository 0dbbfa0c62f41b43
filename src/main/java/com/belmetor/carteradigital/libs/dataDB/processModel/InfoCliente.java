package com.belmetor.carteradigital.libs.dataDB.processModel;

/**
 * Alias and value text pair, both set together by the constructor.
 */
public class InfoCliente {
    public String alias,valor;
    public InfoCliente(String a, String v){
        alias=a;
        valor=v;
    }
}

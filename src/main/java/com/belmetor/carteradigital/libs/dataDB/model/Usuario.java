/*
 * Keeps the stored user profile, with locale, session and portfolio counters, and loads it through
 * getUsuario. confCultureInfo derives language and country from cultureInfo. findValue looks an
 * alias up first through the inherited getValue and then inside the extras JSON.
 */
package com.belmetor.carteradigital.libs.dataDB.model;

import com.belmetor.carteradigital.Home;
import com.belmetor.carteradigital.libs.DB;
import com.belmetor.carteradigital.libs.gson_Object;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

public class Usuario extends DB.HP {
    //Db1
    public Integer idUsuario;
    public int idGestor=-1;
    public String gestor;
    public String cultureInfo;
    public String fechaSistema;
    public String fechaCierre;
    public String saldoName="Capital Mora";
    public String creditoName="Créditos";
    public String language="ES";
    public String country="SV";
    public int autoEnvio;
    public int resetDB2=1;
    public int checkSession=1;
    public int submitImage=1;
    //db2
    public String extras;
    public int idToken;
    public String token;
    public String PCLToken;
    public String PIN;
    public int login;
    public int tryPin;
    public int lock;
    public int totalClientes,totalRuta;
    public int _ruta;
    public String saldoCartera,grupo;
    public int clientesEnMora;


    /**
     * Splits on the hyphen and upper-cases the first two parts, so es-sv gives ES and SV. A null
     * or empty value, or one with no hyphen, leaves language and country unchanged.
     */
    public void confCultureInfo() {
        if(cultureInfo!=null&&!cultureInfo.equals(""))
        {
            String c[] = cultureInfo.split("-");
            if(c.length>1){
                language=c[0].toUpperCase();
                country=c[1].toUpperCase();
            }
        }
    }
    /**
     * Falls back to extras only when getValue returns an empty string. If extras fails to parse or
     * read, the error is logged and the empty result is returned.
     */
    public String findValue(String alias){
        String result=getValue(alias);
        if(result.equals("")&&extras!=null&&!extras.equals("")){
            try {
                gson_Object j=new gson_Object(new Gson().fromJson(extras,JsonObject.class));
                result=j.getString(alias);
            } catch (Exception e) {
                Home.Log("Error:findValue");
            }
        }
        return result;
    }
    /**
     * Returns the result of the inherited select(1), cast to Usuario.
     */
    public Usuario getUsuario(){
        return (Usuario) select(1);
    }
}

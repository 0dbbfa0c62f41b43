/*
 * Compact answer record; the second constructor copies a PreguntaRBorrador into the short field
 * names.
 */
package com.belmetor.carteradigital.libs.dataDB.processModel;

import com.belmetor.carteradigital.libs.dataDB.cast.PreguntaRBorrador;

public class Fill {
    public int idP;
    public String r,format;
    public Integer idR;
    public String idRM;
    public String d1;
    public String idRT;
    public String b64;
    public int readOnly;
    public int incorrect;
    public Fill(){}
    /**
     * Maps idPregunta to idP, observacion to r, idRespuesta to idR and idRespuestaT to idRT.
     * format is not set here and stays null.
     */
    public Fill(PreguntaRBorrador r){
        this.idP=r.idPregunta;
        this.r=r.observacion;
        this.idR=r.idRespuesta;
        this.idRM=r.idRM;
        this.d1=r.d1;
        this.idRT=r.idRespuestaT;
        this.b64=r.b64;
        this.readOnly=r.readOnly;
        this.incorrect=r.incorrect;

    }
}

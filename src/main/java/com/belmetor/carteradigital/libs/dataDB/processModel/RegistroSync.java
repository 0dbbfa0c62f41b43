package com.belmetor.carteradigital.libs.dataDB.processModel;

/**
 * Four record identifiers; the two Integer ones may be null.
 */
public class RegistroSync {
    public int idRegistro,idRegistroS;
    public Integer idProspectoS,idEncuestaRS;
}

/*
 * Pairs a TypeAction code with a display name, both public fields. The no-argument constructor
 * leaves both null.
 */
package com.belmetor.carteradigital.libs.encuestaClasses;

import com.belmetor.carteradigital.libs.DB;

public class More extends DB.HP {
    public TypeAction cod;
    public String name;

    public enum TypeAction {
        deleteDate,
        verImg,
        deleteImg,
        verFile,
        deleteFile,
        popupMath,
        verMap,
        deletGPS,
        verB64,
        deleteb64,
        deleteGeocode
    }

    public More() {
    }

    public More(TypeAction action, String label) {
        this.cod = action;
        this.name = label;
    }
}

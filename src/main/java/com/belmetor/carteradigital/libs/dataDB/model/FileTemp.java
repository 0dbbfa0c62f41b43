/*
 * Stores the string b64 under idF; the two-argument constructor removes newline characters and
 * inserts the row at once.
 */
package com.belmetor.carteradigital.libs.dataDB.model;

import com.belmetor.carteradigital.libs.DB;

public class FileTemp extends DB.HP {
    public int idF = -1;
    public String b64;

    public FileTemp() {

    }

    public FileTemp(int idF, String Br) {
        this.idF = idF;
        this.b64 = Br.replaceAll("\\n", "");
        insert();
    }

    public FileTemp getFileTemp(int idF) {
        String where = "where idF = " + idF;
        return (FileTemp) select(where);
    }
}

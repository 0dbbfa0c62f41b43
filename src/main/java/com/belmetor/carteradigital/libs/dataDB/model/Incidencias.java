/*
 * Holds one incident row with a description, date, company, status text and an ok flag, using only
 * the helpers inherited from DB.HP.
 */
package com.belmetor.carteradigital.libs.dataDB.model;

import com.belmetor.carteradigital.libs.DB;

public class Incidencias extends DB.HP {
    public int BugID=-1;
    public String descripcion;
    public String fecha;
    public int ok;
    public String empresa;
    public String StatusDescripcion;
}

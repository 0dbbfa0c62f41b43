/*
 * Local record of a geocoded location for a client, Fiador, group or prospect: coordinates and
 * address parts, with a casa flag stored as 1 or 0.
 */
package com.belmetor.carteradigital.libs.dataDB.sync;

import com.belmetor.carteradigital.libs.DB;

import java.util.List;

public class GPSGEO extends DB.HP {

    public int idGPSGEO = -1;
    public int casa;
    public Integer idCliente, idFiador, idGrupoAdesco, idProspecto;
    public String longitud;
    public String latitud;
    public String address;
    public String country;
    public String street_number;
    public String route;
    public String locality;
    public String administrative_area_level_1; //departamento o provincia
    public String administrative_area_level_2; //distrito o ciudad
    public String postal_code;


    public GPSGEO getCliente(int idCliente, boolean casa) {
        // The boolean casa becomes 1 or 0 in the clause, so idCliente 4 with true gives "where
        // idCliente=4 and casa=1"; isCasa reads the same encoding back.
        return (GPSGEO) select("where idCliente=" + idCliente + " and casa=" + (casa ? 1 : 0));
    }

    public GPSGEO getProspecto(int idProspecto, boolean casa) {
        return (GPSGEO) select("where idProspecto=" + idProspecto + " and casa=" + (casa ? 1 : 0));
    }

    public boolean isCasa() {
        return casa == 1;
    }

    public List<GPSGEO> getAll() {
        return selectAll(1);
    }
}

/*
 * Campaign-client row with the same location layout as CarteraClientes: getC loads one by
 * idClienteCampania, passing type on to select, and updateGEO writes coordinates then saves.
 */
package com.belmetor.carteradigital.libs.dataDB.model;

import com.belmetor.carteradigital.libs.DB;
import com.belmetor.carteradigital.libs.dataDB.sync.GPSGEO;

public class ClientesCampania extends DB.HP {
    public int idClienteCampania = -1, campania = 1;
    public Integer idCliente,idClienteP, idGrupoAdesco, idCredito, DUG, idCampania;
    public String codigoCliente, cliente, referencia, telefono, fechaInicio, fechaFin, fechaVisita, latitud, longitud, latitudNegocio, longitudNegocio, direccion, result, popup, proposito, UD;
    public int diasCampania, diasVisita, gestionado, visita, visitaPopup, indexP;

    public String actividadVisita;

    public ClientesCampania() {

    }

    public ClientesCampania getC(Integer idCC, int type) {
        String where = "where idClienteCampania=" + idCC;
        return (ClientesCampania) select(where, type);
    }

    /**
     * isCasa picks the home pair, otherwise the business pair; the other pair keeps its values and
     * update persists the whole row.
     */
    public void updateGEO(GPSGEO gpsgeo) {
        if (gpsgeo.isCasa()) {
            this.latitud = gpsgeo.latitud;
            this.longitud = gpsgeo.longitud;
        } else {
            this.latitudNegocio = gpsgeo.latitud;
            this.longitudNegocio = gpsgeo.longitud;
        }
        update();
    }
}

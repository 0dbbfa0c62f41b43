/*
 * Activity-detail row linked to idActividad and optionally to a parent detail; the helpers build
 * where clauses on idDetalle, idActividad, contactado and parent.
 */
package com.belmetor.carteradigital.libs.dataDB.model;

import com.belmetor.carteradigital.libs.DB;

import java.util.List;

public class DetalleActividades extends DB.HP {
    public int contactado, idDetalle = -1;
    public Integer idActividad, parent;
    public String detalle;

    public int countByParent(int parent) {
        String where = "where parent=" + parent;
        return selectCount(where);
    }

    public DetalleActividades getDetalleA(int id, int type) {
        String where = "where idDetalle=" + id;
        return (DetalleActividades) select(where, type);
    }

    /**
     * Shortcut that passes type 0 to select.
     */
    public DetalleActividades getDetalleA(int id) {
        return getDetalleA(id, 0);
    }

    /**
     * Asks select for a single row of this activity with contactado equal to 1.
     */
    public DetalleActividades getDetalleA_CCD(int idActividad) {
        String where = "where idActividad=" + idActividad + " and contactado=1";
        return (DetalleActividades) select(where);
    }

    /**
     * contactado is matched exactly, so passing 0 or 1 filters by that flag, while the overload
     * below skips the filter and returns every detail of the activity.
     */
    public List<DetalleActividades> getDetalle_AC(int idActividad, int contactado) {
        String where = "where contactado=" + contactado + " and idActividad=" + idActividad;
        return selectAll(where);
    }

    public List<DetalleActividades> getDetalle_AC(int idActividad) {
        String where = "where idActividad=" + idActividad;
        return selectAll(where);
    }

    public List<DetalleActividades> getDetalle_Parent(int parent) {
        String where = "where parent=" + parent;
        return selectAll(where);
    }
}

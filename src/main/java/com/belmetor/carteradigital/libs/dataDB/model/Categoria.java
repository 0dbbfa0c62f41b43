/*
 * Describes a category row whose cod selects an icon and whose _where, _order, _prioridad and
 * _grupo strings are stored alongside it. getID_Drawable turns cod into a type through
 * Historial.getTypeCategoria and maps that type to a drawable, while the query helpers count or
 * fetch categories by ct or id.
 */
package com.belmetor.carteradigital.libs.dataDB.model;

import Fragments.Historial;

import com.belmetor.carteradigital.Home;
import com.belmetor.carteradigital.R;
import com.belmetor.carteradigital.libs.DB;

import java.util.List;

public class Categoria extends DB.HP {
    public int id = -1;
    public String cod, extension, extension2;
    public String _where, _order, _prioridad, _grupo;
    public int ct, valor = 0, prioridades = 0;
    public String nombre;

    public Categoria() {

    }

    /**
     * Leaves _grupo null; _prioridad comes before _order in the parameter list, while the fields
     * are assigned by name.
     */
    public Categoria(int id, String cod, int ct, String nombre, String extension, String extension2, String _where, String _prioridad, String _order) {
        this.id = id;
        this.cod = cod;
        this.ct = ct;
        this.nombre = nombre;
        this.extension = extension;
        this.extension2 = extension2;
        this._where = _where;
        this._order = _order;
        this._prioridad = _prioridad;
    }

    /**
     * Same as the shorter constructor plus _grupo, which sits between _where and _prioridad in the
     * parameter order.
     */
    public Categoria(int id, String cod, int ct, String nombre, String extension, String extension2, String _where, String _grupo, String _prioridad, String _order) {
        this.id = id;
        this.cod = cod;
        this.ct = ct;
        this.nombre = nombre;
        this.extension = extension;
        this.extension2 = extension2;
        this._where = _where;
        this._grupo = _grupo;
        this._order = _order;
        this._prioridad = _prioridad;
    }

    /**
     * Several codes share one icon; for example PRD, GPRD and OPRD all give cate_prioridad. A type
     * with no case here is logged and falls back to cate_cateraall, the same icon COB gets.
     */
    public int getID_Drawable() {
        switch (Historial.getTypeCategoria(cod)) {
            case PRD:
            case GPRD:
            case OPRD:
                return R.drawable.cate_prioridad;
            case COB:
            case IAMP:
            case GGP:
            case OGP:
                return R.drawable.cate_cateraall;
            case SLC:
            case SL2:
                return R.drawable.cate_prospectos;
            case IMR:
            case GMR:
            case OMR:
                return R.drawable.cate_mora;
            case IAD:
                return R.drawable.cate_desercion;
            case IST:
                return R.drawable.cate_seguimiento;
            case IRV:
            case GRV:
            case ORV:
                return R.drawable.cate_renovacion;
            case IDE:
                return R.drawable.cate_desertado;
            case IDS:
            case GDS:
            case ODS:
                return R.drawable.cate_desembolso;
            case ICP:
                return R.drawable.cate_campania;
            case IPM:
                return R.drawable.cate_acuerdo;
            case IGD:
                return R.drawable.cate_gestionado;
            case ISN:
                return R.drawable.cate_saneado;
            case IVR:
                return R.drawable.cate_visitarepro;
            case IVT:
            case GVH:
            case OVH:
                return R.drawable.cate_cobro_preventivo;
            case ITG:
                return R.drawable.cate_titular;
            case ING:
            case GNG:
                return R.drawable.cate_geo;
            case IVO:
            case GVT:
                return R.drawable.cate_vencimiento;
            case GPR:
                return R.drawable.cate_enproceso;
            case GC1:
                return R.drawable.cate_c1;
            case GC2:
                return R.drawable.cate_c2;
            case GC3:
                return R.drawable.cate_c3;
            case GC4:
                return R.drawable.cate_c4;
            default:
                Home.Log("Categoria Sin codigo");
                return R.drawable.cate_cateraall;
        }
    }

    /**
     * True when at least one stored category has ct equal to 2, whatever this instance's own ct
     * is.
     */
    public boolean supportGrupo() {
        String whereGru = "where ct = 2";
        return selectCount(whereGru) > 0;
    }

    /**
     * Same check as supportGrupo, for ct equal to 3.
     */
    public boolean supportOrganizacion() {
        String whereGru = "where ct = 3";
        return selectCount(whereGru) > 0;
    }

    /**
     * Despite the parameter name, matches on id, not on cod.
     */
    public Categoria getCategoria(int cod) {
        String where = "where id=" + cod;
        return (Categoria) select(where);
    }

    /**
     * Returns every category stored with the given ct.
     */
    public List<Categoria> getCategorias(int ct) {
        String where = "where ct=" + ct;
        return selectAll(where);
    }
}

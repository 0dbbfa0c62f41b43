/*
 * Recomputes the counters stored on Categoria rows and counts activity records by code. Each
 * recount builds SQL fragments from the category's own extension2, _where, _grupo and _prioridad
 * strings. It runs selectCount on the table for that category type: CarteraAll for type 1,
 * GruposAdesco for type 2, OrganizacionesLocales for type 3. The plain count goes into valor, the
 * count with _prioridad appended goes into prioridades, and then update is called. Activity counts
 * add the matches in RegistroActividades and HistorialR, both queried with the same fragment.
 */
package com.belmetor.carteradigital.libs;

import Fragments.Historial;

import com.belmetor.carteradigital.libs.dataDB.conf.CounterData;
import com.belmetor.carteradigital.libs.dataDB.model.Actividades;
import com.belmetor.carteradigital.libs.dataDB.model.CarteraAll;
import com.belmetor.carteradigital.libs.dataDB.model.Categoria;
import com.belmetor.carteradigital.libs.dataDB.model.GruposAdesco;
import com.belmetor.carteradigital.libs.dataDB.model.HistorialR;
import com.belmetor.carteradigital.libs.dataDB.model.OrganizacionesLocales;
import com.belmetor.carteradigital.libs.dataDB.sync.EncuestaRespondida;
import com.belmetor.carteradigital.libs.dataDB.sync.RegistroActividades;

import java.util.List;

public class Func_Proyect {

    private final RegistroActividades registroActividades = new RegistroActividades();
    private final HistorialR historialR = new HistorialR();

    /**
     * A record matches the code either through its own activity or through the activity linked to
     * its reaction, which is why Actividades is joined twice. A non-null venceHoy is appended as
     * an extra condition; null leaves it out.
     */
    public int countRegistroActividades (CounterData counterData){
        String codigo = escapeLiteral(counterData.codigo);
        String where = " r inner join Actividades a on a.idActividad=r.idActividad left join Reacciones re on re.idReaccion=r.idReaccion left join Actividades a2 on a2.idActividad=re.idActividad where (a.codigo='"+codigo+"' or a2.codigo='"+codigo+"') " + (counterData.venceHoy != null ? "and venceHoy="+counterData.venceHoy : "");
        int count = registroActividades.selectCount(where);
        count += historialR.selectCount(where);
        return count;
    }

    /**
     * Obtiene la cantidad de registros con un codigo de actividades
     * */
    public int countActividad (String codigo){
        int count = 0;
        String literal = escapeLiteral(codigo);
        count += registroActividades.selectCount("r inner join Actividades a on a.idActividad=r.idActividad where a.codigo='"+literal+"'");
        count += historialR.selectCount("r inner join Actividades a on a.idActividad=r.idActividad where a.codigo='"+literal+"'");
        return count;
    }

    /**
     * Doubles single quotes so that a value can sit inside a quoted SQL literal: O'Neil becomes
     * O''Neil. Null stays null, and string concatenation then inserts the text null.
     */
    private static String escapeLiteral(String value) {
        return value == null ? null : value.replace("'", "''");
    }


    /**
     * For type 1 categories, valor adds the survey answers counted by countExtraCateI for the RCP,
     * PRV and PDD activities to the CarteraAll count. prioridades leaves that extra part out.
     */
    public void reValueCateI() {
        Actividades rcp = new Actividades().getActividad(Historial.types.RCP.toString());
        Actividades prv = new Actividades().getActividad(Historial.types.PRV.toString());
        Actividades pdd = new Actividades().getActividad(Historial.types.PDD.toString());

        CarteraAll carteraAll = new CarteraAll();
        List<Categoria> categorias = new Categoria().getCategorias(1);
        for (Categoria cat : categorias) {
            cat.valor = countExtraCateI(cat.id, rcp.idActividad, prv.idActividad, pdd.idActividad) + carteraAll.selectCount(cat.extension2 + cat._where + cat._grupo);
            cat.prioridades = carteraAll.selectCount(cat.extension2 + cat._where + cat._grupo + cat._prioridad);
            cat.update();
        }
    }

    /**
     * Sums the answered surveys of each record returned by getR_RCP for this category and the
     * three activity ids. For example, two records with 2 and 3 answers give 5.
     */
    private int countExtraCateI (int idCategoria, int rcp, int prv, int pdd){
        int count = 0;
        List<RegistroActividades> r_rcps = new RegistroActividades().getR_RCP (idCategoria, rcp, prv, pdd);
        for (RegistroActividades r :
                r_rcps) {
            int cont = new EncuestaRespondida().getEncuestasR_R(r.idRegistroActividad).size();
            count += cont;
        }
        return count;
    }

    private void reValueCateG() {
        List<Categoria> categorias = new Categoria().getCategorias(2);
        for (Categoria cat : categorias) {
            reValueCateG(cat);
        }
    }

    public void reValueCateG(int id_categoria) {
        // The selected row is cast to Categoria; the overload below ignores a null result or an id
        // of -1.
        Categoria categoria = (Categoria) new Categoria().select("where id=" + id_categoria);
        reValueCateG(categoria);
    }

    private void reValueCateG(Categoria cat) {
        // A null category or an id of -1 means there is no row, and nothing is written.
        if (cat == null || cat.id == -1) return;
        GruposAdesco gruposAdesco = new GruposAdesco();
        cat.valor = gruposAdesco.selectCount(cat.extension2 + cat._where);
        cat.prioridades = gruposAdesco.selectCount(cat.extension2 + cat._where + cat._prioridad);
        cat.update();
    }

    public void reValueCateO() {
        OrganizacionesLocales organizacionesLocales = new OrganizacionesLocales();
        List<Categoria> categorias = new Categoria().getCategorias(3);
        for (Categoria cat : categorias) {
            cat.valor = organizacionesLocales.selectCount(cat.extension2 + cat._where);
            cat.prioridades = organizacionesLocales.selectCount(cat.extension2 + cat._where + cat._prioridad);
            cat.update();
        }
    }

    /**
     * Covers types 1 and 2 only; type 3 categories need a separate call to reValueCateO.
     */
    public void reValueCate(boolean I, boolean G) {
        if (I) reValueCateI();
        if (G) reValueCateG();
    }

    /**
     * Both recounts run from onStart of the listener passed to Categoria.async; onLoad and
     * onProgress do nothing.
     */
    public void reValueCateAsyn() {
        new Categoria().async(new DB.AT.Listener() {
            @Override
            public void onStart() {
                reValueCateI();
                reValueCateG();
            }

            @Override
            public void onLoad() {

            }

            @Override
            public void onProgress() {

            }
        });
    }

    /**
     * Recounts only the category with id 13, using the type 1 CarteraAll formula without the
     * survey-answer part.
     */
    public void reCateGI() {
        Categoria cat = new Categoria().getCategoria(13);
        if (cat.id == -1) return;
        CarteraAll carteraAll = new CarteraAll();
        cat.valor = carteraAll.selectCount(cat.extension2 + cat._where + cat._grupo);
        cat.prioridades = carteraAll.selectCount(cat.extension2 + cat._where + cat._grupo + cat._prioridad);
        cat.update();
    }

    /**
     * Applies the same formula as reCateGI to any id; when getCategoria returns id -1 the method
     * stops without updating.
     */
    public void reCateI(int id) {
        Categoria cat = new Categoria().getCategoria(id);
        if (cat.id == -1) return;
        CarteraAll carteraAll = new CarteraAll();
        cat.valor = carteraAll.selectCount(cat.extension2 + cat._where + cat._grupo);
        cat.prioridades = carteraAll.selectCount(cat.extension2 + cat._where + cat._grupo + cat._prioridad);
        cat.update();
    }

    /**
     * Gives category 2 the full type 1 formula, including the survey answers that countExtraCateI
     * adds.
     */
    public void reCateProspecto() {
        Categoria cat = new Categoria().getCategoria(2);
        if (cat.id == -1) return;
        CarteraAll carteraAll = new CarteraAll();
        Actividades rcp = new Actividades().getActividad(Historial.types.RCP.toString());
        Actividades prv = new Actividades().getActividad(Historial.types.PRV.toString());
        Actividades pdd = new Actividades().getActividad(Historial.types.PDD.toString());
        cat.valor = countExtraCateI(cat.id, rcp.idActividad, prv.idActividad, pdd.idActividad) + carteraAll.selectCount(cat.extension2 + cat._where + cat._grupo);
        cat.prioridades = carteraAll.selectCount(cat.extension2 + cat._where + cat._grupo + cat._prioridad);
        cat.update();
    }
}

/*
 * Holds one local-organization row with its name, acronym and totals, and searches the table by
 * name. The search text is upper-cased and matched anywhere in organizacion. Then the Categoria
 * extension, where and order text are appended, so the Categoria supplies any further filter and
 * the sort. getAll returns every row without a filter.
 */
package com.belmetor.carteradigital.libs.dataDB.model;

import com.belmetor.carteradigital.libs.DB;

import java.util.List;

public class OrganizacionesLocales extends DB.HP {
    public int idOrganizacion=-1;
    public String organizacion;
    public String sigla;
    public int totalMora;
    public int totalPrioridad;
    public int totalVenceHoy;
    public int totalRenovacion;
    public int totalDesembolso;

    public OrganizacionesLocales(){}
    public OrganizacionesLocales(int idO,String name){
        idOrganizacion=idO;
        organizacion=name;
    }
    public List<OrganizacionesLocales> getOrganizacion(String organizacion,Categoria categoria){
        // quotes are doubled so the search text stays inside the SQL literal
        return  selectAll("where organizacion like('%"+organizacion.toUpperCase().replace("'","''")+"%') " +categoria.extension
        +categoria._where
        +categoria._order);
    }

    public  List<OrganizacionesLocales> getAll(){
        return  selectAll();
    }

}

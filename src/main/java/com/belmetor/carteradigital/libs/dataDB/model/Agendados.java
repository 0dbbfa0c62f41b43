/*
 * Scheduled-visit record in which the boxed Integer links (credit, group, prospect, campaign
 * client, activity) can be null, unlike the primitive int counters.
 */
package com.belmetor.carteradigital.libs.dataDB.model;

import com.belmetor.carteradigital.libs.DB;

import java.util.List;

public class Agendados extends DB.HP {
    public int idRutaAgendada = -1;

    public List<CarteraClientes> cc;

    public String fecha;

    public Integer idCredito;

    public int agendado;

    public int acumulado;

    public int rec;

    public Integer idGrupoAdesco;

    public Integer idProspecto;

    public Integer idClienteCampania;

    public Integer idActividad;
}

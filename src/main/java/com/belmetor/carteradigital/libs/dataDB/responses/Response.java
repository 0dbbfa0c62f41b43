/*
 * Carries one server reply as plain public fields: one list per kind of record (campaigns, client
 * portfolios, activities, payment promises, routes, surveys, menus and more), a single Usuario,
 * the app configuration, and an error code with its message. It has no logic of its own. None of
 * the lists is initialized here, so any list that is not filled stays null. Response2 carries one
 * of these in its rsp field.
 */
package com.belmetor.carteradigital.libs.dataDB.responses;

import com.belmetor.carteradigital.libs.Data;
import com.belmetor.carteradigital.libs.dataDB.conf.ConfApp;
import com.belmetor.carteradigital.libs.dataDB.model.Actividades;
import com.belmetor.carteradigital.libs.dataDB.model.Agendados;
import com.belmetor.carteradigital.libs.dataDB.model.Campanias;
import com.belmetor.carteradigital.libs.dataDB.model.CarteraClientes;
import com.belmetor.carteradigital.libs.dataDB.model.ClientesCampania;
import com.belmetor.carteradigital.libs.dataDB.model.DetalleActividades;
import com.belmetor.carteradigital.libs.dataDB.model.EncuestaS;
import com.belmetor.carteradigital.libs.dataDB.model.Fiador;
import com.belmetor.carteradigital.libs.dataDB.model.Formato;
import com.belmetor.carteradigital.libs.dataDB.model.GruposAdesco;
import com.belmetor.carteradigital.libs.dataDB.model.HistorialR;
import com.belmetor.carteradigital.libs.dataDB.model.Incidencias;
import com.belmetor.carteradigital.libs.dataDB.model.Indicadores;
import com.belmetor.carteradigital.libs.dataDB.model.MenuM;
import com.belmetor.carteradigital.libs.dataDB.model.MotivoActividades;
import com.belmetor.carteradigital.libs.dataDB.model.OrganizacionesLocales;
import com.belmetor.carteradigital.libs.dataDB.model.PromesasPago;
import com.belmetor.carteradigital.libs.dataDB.model.Prospecto;
import com.belmetor.carteradigital.libs.dataDB.model.Reacciones;
import com.belmetor.carteradigital.libs.dataDB.model.Ruta;
import com.belmetor.carteradigital.libs.dataDB.model.RutaAnterior;
import com.belmetor.carteradigital.libs.dataDB.model.Solicitudes;
import com.belmetor.carteradigital.libs.dataDB.model.Usuario;

import java.util.List;

public class Response {
    public List<Campanias> campanias;
    public List<ClientesCampania> clientesCampania;
    public List<CarteraClientes> carteraClientes;
    public List<Actividades> actividades;
    public List<DetalleActividades> detalleActividades;
    public List<MotivoActividades> motivoActividades;
    public List<Formato> formatos;
    public List<PromesasPago> promesasPago;
    public List<Incidencias> incidencias;
    public List<OrganizacionesLocales> organizacionesLocales;
    public List<Prospecto> prospectos;
    public List<Agendados> agendados;
    public List<Reacciones> reacciones;
    public List<EncuestaS> encuestas;
    public List<Ruta> ruta;
    public List<RutaAnterior> rutaAnterior;
    public List<GruposAdesco> grupos;
    public List<Fiador> fiadores;
    public List<Solicitudes> solicitudes;
    public List<Indicadores> indicadores;
    public List<MenuM> menu;
    public List<HistorialR> historial;
    /**
     * usuario and app are single objects rather than lists, and like the lists they stay null
     * unless filled.
     */
    public Usuario usuario;
    public ConfApp app;
    /**
     * error starts at the SinError code, so a reply that never sets it reads as having no error,
     * while message starts as the ServidorNoResponde text.
     */
    public int error = Data.TypeError.SinError.getValue();
    public String message = Data.TypeError.ServidorNoResponde.getMsg();

}

/*
 * Models one row of a portfolio view whose rows carry ids for credits, campaign clients, prospects
 * and loan requests, and runs the list, count and lookup queries for it through the inherited
 * select helpers. Query methods build SQL where-clauses as strings and then attach a guarantor
 * list to each row, which isGEOFiador reads. Rows can also be built in memory from an activity
 * record and its answered survey by makeCartereAll_RegistroA, which fills prospect-style fields
 * and sets unused ids to -1. getClassOrigin picks which source table a row belongs to, and
 * updateGEO uses it to write coordinates back there and copy the stored values into this object.
 */
package com.belmetor.carteradigital.libs.dataDB.model;

import Fragments.Historial;

import com.belmetor.carteradigital.Home;
import com.belmetor.carteradigital.libs.DB;
import com.belmetor.carteradigital.libs.dataDB.conf.ConfApp;
import com.belmetor.carteradigital.libs.dataDB.conf.RViewConfApp;
import com.belmetor.carteradigital.libs.dataDB.processModel.InfoCliente;
import com.belmetor.carteradigital.libs.dataDB.processModel.PopupC;
import com.belmetor.carteradigital.libs.dataDB.sync.EncuestaRespondida;
import com.belmetor.carteradigital.libs.dataDB.sync.FormularioRespondido;
import com.belmetor.carteradigital.libs.dataDB.sync.GPSGEO;
import com.belmetor.carteradigital.libs.dataDB.sync.PreguntasRespondidas;
import com.belmetor.carteradigital.libs.dataDB.sync.RegistroActividades;
import com.belmetor.carteradigital.libs.temp.FormulariosByEncuesta;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

/**
 * Instances serve both as data rows and as query helpers: a fresh empty instance is created just
 * to call select, selectAll or selectCount, or to be filled by makeCartereAll_RegistroA.
 */
public class CarteraAll extends DB.HP {

    public CarteraAll() {
    }

    public int idCredito;
    public int idCliente;
    public int idProspecto;
    public int idClienteCampania;
    public int idSolicitud;
    public String cliente;
    public String direccion;
    public float montoSolicitado;
    public String codigoCliente;
    public String referencia;
    public int renovacion;
    public int renovado;
    public int diasRenovacion;
    public int prioridad;
    public int diasPrioridad;
    public int prioridadAgencia;
    public int diasPrioridadAgencia;
    public int prospecto;
    public int diasProspecto;
    public int titular;
    public int seguimiento;
    public int diasUltimoSeguimiento;
    public int visita;
    public int diasVisita;
    public String fechaVisita;
    public int desertado;
    public int diasDesertado;
    public String fechaDesercion;

    public int getCasa() {
        return casa;
    }

    public void setCasa(int casa) {
        this.casa = casa;
    }

    public int casa;
    public int promesas;
    public int docCliente;
    public int diasPromesa;
    public int cobroPreventivo;
    public int saneado;
    public int porDesertar;
    public int diasPorDesertar;
    public int enMora;
    public int alDia;
    public int vencimiento;
    public int cuotaVenceHoy;
    public double valorCuota;
    public int diasDesembolso;
    public int diasCapitalMora;
    public int desembolso;
    public double capitalMora;
    public double pagoParaEstarAlDia;
    public int solicitud;
    public int diasSolicitud;
    public String codigo;
    public String fechaInicio;
    public String fechaVencimiento;
    public double puntosP;
    /**
     * JSON array text that getExtra parses into InfoCliente items; null or empty means no extra
     * information.
     */
    public String result;
    public int indexP;
    public String proposito;
    public int c1;
    public int c2;
    public int c3;
    public String lineaCredito;
    public String fechaFin;
    public int idClienteP;
    public String tipoSeguimiento;
    public Integer etapaSeguimiento;
    public Integer etapaDesertado;
    public Integer DUG;
    public String UG;
    public String extra;
    public String edad;
    public int observado;
    public double deudaTotal;
    public int agendado;
    public int rec;
    public String encabezado;
    public String fechaCancelacion;
    public String ultimaFechaPago;
    public Integer idGrupoAdesco;
    public Integer idOrganizacion;
    public Integer idCampania;
    public String actividadVisita;
    public String table_ext;

    public String latitudNegocio;

    public String longitudNegocio;

    /**
     * Raw JSON that confPopup parses into pop; pop stays null until confPopup has been called.
     */
    public String popup;

    public PopupC pop;

    public int campania;
    public int diasCampania;
    public int gestionado;

    public int getRec() {
        return rec;
    }

    public void setRec(int rec) {
        this.rec = rec;
    }

    public int visitaPopup;

    public int pendienteCasa;
    public int pendienteNegocio;

    /**
     * Distance value kept only through its getter and setter; no query in this class fills it.
     */
    private Float dis;

    /**
     * Filled by every lookup and list method here: rows whose idCredito is -1 get an empty list
     * instead of a query.
     */
    public List<Fiador> fiadores;

    public Float getDis() {
        return dis;
    }

    public void setDis(Float dis) {
        this.dis = dis;
    }

    /**
     * A pair counts as present only when both parts are non-null and non-empty, so a row with a
     * latitude but an empty longitude has no home position.
     */
    public boolean isCasa() {
        return latitud != null && longitud != null && !latitud.equals("") && !longitud.equals("");
    }

    public boolean isOficina() {
        return latitudNegocio != null && longitudNegocio != null && !latitudNegocio.equals("") && !longitudNegocio.equals("");
    }

    /**
     * Falls back to the business pair whenever the home pair is incomplete, so a caller may get
     * business coordinates, or null or empty ones if neither pair is set.
     */
    public String getLatitud() {
        return isCasa() ? latitud : latitudNegocio;
    }

    public String getLongitud() {
        return isCasa() ? longitud : longitudNegocio;
    }

    /**
     * Two rows are the same entry only when all five ids agree; getCarteraDis uses this to drop
     * duplicates between its two result lists.
     */
    public boolean match(CarteraAll clienteCampania) {
        return idCredito == clienteCampania.idCredito && idCliente == clienteCampania.idCliente && idProspecto == clienteCampania.idProspecto &&
                idClienteCampania == clienteCampania.idClienteCampania && idSolicitud == clienteCampania.idSolicitud;
    }

    /**
     * Exact negation of match over the same five ids.
     */
    public boolean diff(CarteraAll clienteCampania) {
        return !(idCredito == clienteCampania.idCredito && idCliente == clienteCampania.idCliente && idProspecto == clienteCampania.idProspecto &&
                idClienteCampania == clienteCampania.idClienteCampania && idSolicitud == clienteCampania.idSolicitud);
    }


    /**
     * Prospects with a real id show their document number, or the id as text when nDoc is empty.
     * Rows built by makeCartereAll_RegistroA have idProspecto -1, so they skip that branch and
     * return their referencia, for example "Temp-42".
     */
    public String getRef() {
        if (prospecto == 1 && idProspecto != -1) {
            return nDoc.equals("") ? String.valueOf(idProspecto) : nDoc;
        } else if (!referencia.equals("")) {
            return referencia;
        } else if (solicitud == 1) {
            return codigo;
        } else {
            return "Cliente";
        }
    }


    /**
     * For prospects the survey header is used unless it is blank once spaces are removed; then
     * nombreCr is used, e.g. encabezado "  " gives nombreCr.
     */
    public String getNombre() {
        return prospecto == 1 ? (encabezado.replace(" ", "").length() > 0 ? encabezado : nombreCr) : cliente;
    }

    public String getDir() {
        return prospecto == 1 ? extra : direccion;
    }

    /**
     * Returns the first non-empty entry of the comma-separated list, e.g. ",,555" gives "555"; an
     * empty telefono splits into one empty entry and yields "-".
     */
    public String getTel() {
        String[] tel = telefono.split(",");

        for (String s : tel) {
            if (!s.equals("")) {
                return s;
            }
        }

        return "-";
    }

    /**
     * True only when all six ids are zero.
     */
    public boolean isEmpty() {
        return idCliente == 0 && idClienteCampania == 0 && idClienteP == 0 && idCredito == 0 && idProspecto == 0 && idSolicitud == 0;
    }

    /**
     * Priority order is request (3), prospect (2), campaign (1), then plain credit (0), so a row
     * flagged as both prospect and campaign counts as a prospect.
     */
    public int getClassOrigin() {
        if (solicitud == 1) {
            return 3;
        } else if (prospecto == 1) {
            return 2;
        } else if (campania == 1) {
            return 1;
        }
        return 0;
    }

    /**
     * The casa flag decides which coordinate pair must be complete: 1 checks the home pair, any
     * other value the business pair.
     */
    public boolean isPos() {
        return getCasa() == 1 ? isCasa() : isOficina();
    }

    public boolean isRechazado() {
        return rechazado != null && rechazado > 0;
    }

    public String nDoc;
    public String telefono;

    public Integer rechazado;
    /**
     * True as soon as one guarantor reports coordinates; a null list counts as none.
     */
    public boolean isGEOFiador() {
        if (fiadores != null) {
            for (Fiador f : fiadores) {
                if (f.isCoord()) {
                    return true;
                }
            }
        }
        return false;
    }

    public String latitud;
    public String longitud;

    /**
     * Writes the GPS data to the source record chosen by getClassOrigin, then copies that record's
     * stored coordinates back here so this row shows what was saved.
     */
    public void updateGEO(GPSGEO g) {
        switch (getClassOrigin()) {
            case 0: {
                CarteraClientes c = new CarteraClientes().getCC(idCredito, 1);
                c.updateGEO(g);
                setGEO(c.latitud, c.longitud, c.latitudNegocio, c.longitudNegocio);
                break;
            }
            case 1: {
                ClientesCampania c = new ClientesCampania().getC(idClienteCampania, 1);
                c.updateGEO(g);
                setGEO(c.latitud, c.longitud, c.latitudNegocio, c.longitudNegocio);
                break;
            }
            case 2: {
                Prospecto p = new Prospecto().getP(idProspecto, 1);
                p.updateGEO(g);
                setGEO(p.latitud, p.longitud, p.latitudNegocio, p.longitudNegocio);
                break;
            }
            case 3: {
                Solicitudes s = new Solicitudes().getS(idSolicitud, 1);
                s.updateGEO(g);
                setGEO(s.latitud, s.longitud, s.latitudNegocio, s.longitudNegocio);
                break;
            }
        }
    }

    /**
     * Each pair is overwritten only when both parts are non-empty, so a source with no business
     * position leaves the business coordinates of this row unchanged.
     */
    private void setGEO(String latitud, String longitud, String latitudNegocio, String longitudNegocio) {
        if (latitud != null && longitud != null && !latitud.equals("") && !longitud.equals("")) {
            this.latitud = latitud;
            this.longitud = longitud;
        }

        if (latitudNegocio != null && longitudNegocio != null && !latitudNegocio.equals("") && !longitudNegocio.equals("")) {
            this.latitudNegocio = latitudNegocio;
            this.longitudNegocio = longitudNegocio;
        }
    }

    /**
     * A parse failure is logged and returns an empty list, so callers never get null from here.
     */
    public List<InfoCliente> getExtra() {
        if (result != null && !result.equals("")) {
            try {
                Gson gson = new Gson();
                Type type = new TypeToken<ArrayList<InfoCliente>>() {
                }.getType();
                return gson.fromJson(result, type);
            } catch (Exception e) {
                Home.Log("Error:getExtra");
                return new ArrayList<>();
            }
        } else {
            return new ArrayList<>();
        }
    }

    /**
     * Any parse error leaves pop null instead of throwing.
     */
    public void confPopup() {
        if (popup == null || popup.equals("")) {
            pop = null;
        }
        try {
            Gson gson = new Gson();
            pop = gson.fromJson(popup, PopupC.class);
        } catch (Exception ignored) {
            pop = null;
        }
    }

    /**
     * Looks up the activity records for this category that use the RCP, PRV or PDD activity ids,
     * and adds one synthetic row for every answered survey of each record, so a record with two
     * surveys yields two rows.
     */
    private void addRCP(Categoria categoria, List<CarteraAll> c) {
        List<RegistroActividades> rs = new RegistroActividades().getR_RCP(categoria.id, new Actividades().getIdActividad(Historial.types.RCP.toString()),
                new Actividades().getIdActividad(Historial.types.PRV.toString()), new Actividades().getIdActividad(Historial.types.PDD.toString()));
        List<EncuestaRespondida> encuestas;

        for (RegistroActividades r : rs) {
            encuestas = new EncuestaRespondida().getEncuestasR_R(r.idRegistroActividad);
            for (EncuestaRespondida e : encuestas) {
                c.add(new CarteraAll().makeCartereAll_RegistroA(r, e));
            }
        }
    }

    public int countByCampania(int campania) {
        return selectCount("where idCampania=" + campania);
    }

    /**
     * Single quotes in the phone text are doubled so the value stays inside the SQL literal; a
     * match needs the phone substring and either of the two client ids.
     */
    public int countByTelefono(String telefono, int idCliente, int idClienteP) {
        return selectCount("where telefono like('%" + telefono.replace("'", "''") + "%') and (idCliente='" + idCliente + "' or idClienteP='" + idClienteP + "')");
    }

    /**
     * Real prospects report their own progress; rows built from activity records (idGrupoAdesco
     * set, idProspecto -1) use the survey-based count below.
     */
    public int getProgressProspecto() {
        if (idProspecto > 0) {
            return new Prospecto().getP(idProspecto, 1).getProgreso();
        } else if (idGrupoAdesco > 0) {
            return getProgressProspecto_R();
        } else {
            return 0;
        }
    }

    /**
     * Percentage of answered forms against the forms of the survey stored in idOrganizacion. A
     * total of zero returns 0 before dividing.
     */
    private int getProgressProspecto_R() {
        float total = FormulariosByEncuesta.getTotal(idOrganizacion);
        if (total == 0) {
            return 0;
        }
        EncuestaRespondida e = new EncuestaRespondida().getEncuestaR_R(idGrupoAdesco);
        float progreso = new FormularioRespondido().countFormulariosR_ER(e.idEncuestaR);
        progreso += 0;
        // Example: 3 answered of 4 gives 75; 5 of 4 gives 125, capped to 100 by the next line.
        int a = (int) ((progreso / total) * 100);
        return Math.min(a, 100);
    }

    /**
     * Returns the single row selected for the credit, with its guarantors attached.
     */
    public CarteraAll getCarteraAll_Credito(int idCredito) {
        CarteraAll r = (CarteraAll) select("where idCredito=" + idCredito);

        if (r.idCredito != -1) {
            r.fiadores = new Fiador().getFiadores(r.idCredito);
        } else {
            r.fiadores = new ArrayList<>();
        }

        return r;
    }

    /**
     * Route entries that are activities have no portfolio row, so the caller gets null instead of
     * a query.
     */
    public CarteraAll getCarteraAll_Ruta(Ruta ruta) {
        if (ruta.isActividad()) {
            return null;
        }

        String s;

        // The first non-null id wins, in the order campaign client, prospect, credit, request.
        if (ruta.idClienteCampania != null) {
            s = "idClienteCampania=" + ruta.idClienteCampania;
        } else if (ruta.idProspecto != null) {
            s = "idProspecto=" + ruta.idProspecto;
        } else if (ruta.idCredito != null) {
            // Prospect rows can share a credit id, so the credit case keeps only rows without a
            // prospect.
            s = "(idProspecto is null or idProspecto = 0) and idCredito=" + ruta.idCredito;
        } else if (ruta.idSolicitud != null) {
            s = "idSolicitud=" + ruta.idSolicitud;
        } else {
            // A route with no id produces a condition that matches nothing.
            s = "1=0";
        }

        CarteraAll r = (CarteraAll) select("where " + s);

        if (r.idCredito != -1) {
            r.fiadores = new Fiador().getFiadores(r.idCredito);
        } else {
            r.fiadores = new ArrayList<>();
        }

        return r;
    }

    /**
     * Same id selection and guarantor loading as getCarteraAll_Ruta, applied to a RutaAll entry.
     */
    public CarteraAll getCarteraAll_RutaAll(RutaAll ruta) {
        if (ruta.isActividad()) {
            return null;
        }

        String s;

        if (ruta.idClienteCampania != null) {
            s = "idClienteCampania=" + ruta.idClienteCampania;
        } else if (ruta.idProspecto != null) {
            s = "idProspecto=" + ruta.idProspecto;
        } else if (ruta.idCredito != null) {
            s = "(idProspecto is null or idProspecto = 0) and idCredito=" + ruta.idCredito;
        } else if (ruta.idSolicitud != null) {
            s = "idSolicitud=" + ruta.idSolicitud;
        } else {
            s = "1=0";
        }

        CarteraAll r = (CarteraAll) select("where " + s);

        if (r.idCredito != -1) {
            r.fiadores = new Fiador().getFiadores(r.idCredito);
        } else {
            r.fiadores = new ArrayList<>();
        }

        return r;
    }

    /**
     * Matches by credit and client, by credit alone, by client when no credit is set, or by
     * idClienteP, each limited to the record's campaign. If a record value is Java null, string
     * concatenation writes the SQL literal null, so a test such as "null is null" turns the
     * campaign check true and "null is not null" drops that alternative.
     */
    public CarteraAll getCarteraAll_Registro(RegistroActividades r) {
        CarteraAll c = (CarteraAll) select("where (idCredito=" + r.idCredito + " and idCliente=" + r.idCliente + " and (idCampania=" + r.idCampania + " or " + r.idCampania + " is null))" +
                " or (idCredito=" + r.idCredito + " and " + r.idCredito + " is not null and (idCampania=" + r.idCampania + " or " + r.idCampania + " is null))" +
                " or (idCliente=" + r.idCliente + " and " + r.idCliente + " is not null and " + r.idCredito + " is null and (idCampania=" + r.idCampania + " or " + r.idCampania + " is null))" +
                "or (idClienteP=" + r.idClienteP + " and " + r.idClienteP + " is not null and (idCampania=" + r.idCampania + " or " + r.idCampania + " is null))");

        if (c.idCredito != -1) {
            c.fiadores = new Fiador().getFiadores(c.idCredito);
        } else {
            c.fiadores = new ArrayList<>();
        }


        return c;
    }

    /**
     * Returns null when no matching activity record exists, shown by its id being -1; otherwise
     * the row is built from the record and its survey.
     */
    public CarteraAll getCarteraAll_ProspectoC(int idCredito) {
        RegistroActividades r = new RegistroActividades().getR_PRV_PDD_credito(idCredito);
        EncuestaRespondida et;
        if (r.idRegistroActividad != -1) {
            et = new EncuestaRespondida().getEncuestaR_R(r.idRegistroActividad);
            return makeCartereAll_RegistroA(r, et);

        } else {
            return null;
        }
    }

    /**
     * Fills this instance and returns it. idGrupoAdesco gets the activity record id and
     * idOrganizacion the survey id, which getProgressProspecto_R later uses to count forms.
     */
    public CarteraAll makeCartereAll_RegistroA(RegistroActividades r, EncuestaRespondida e) {
        prospecto = 1;
        idGrupoAdesco = r.idRegistroActividad;
        idOrganizacion = e.idEncuesta;
        referencia = "Temp-" + r.idRegistroActividad;

        // Only tipoP values 1 and 2 are copied; any other value leaves renovado as it was.
        if (r.tipoP != null && r.tipoP == 1) {//renovado
            renovado = 1;
        } else if (r.tipoP != null && r.tipoP == 2) {
            renovado = 2;
        }

        List<EncabezadoEncuesta> encabezados = new EncabezadoEncuesta().getEncabezadoE(e.idEncuesta);
        List<FormularioRespondido> formularios = new FormularioRespondido().getFormulariosR_ER(e.idEncuestaR, 1);
        List<PreguntasRespondidas> preguntas;

        // Each answered question fills the header entry with the same question id; a later answer
        // to the same question overwrites an earlier one.
        for (FormularioRespondido f : formularios) {
            preguntas = new PreguntasRespondidas().getPreguntasR_FR(f.idFormularioR, 1);
            for (PreguntasRespondidas p : preguntas) {
                for (EncabezadoEncuesta en : encabezados) {
                    if (p.idPregunta.equals(en.idPregunta)) {
                        // A chosen option is shown as its answer text; free-text questions fall
                        // back to the observation.
                        en.valor = p.idRespuesta != null ? new Respuesta().getRespuesta(p.idRespuesta).respuesta : p.observacion;
                    }
                }
            }
        }

        this.encabezado = "";
        this.edad = "";
        this.extra = e.rechazado != null && e.rechazado > 0 ? new MotivoActividades().getMotivosActividad(e.rechazado).motivo : "";

        StringBuilder headers = new StringBuilder();
        StringBuilder extra = new StringBuilder();
        StringBuilder edad = new StringBuilder();

        // Header kinds 1, 2 and 3 build the name, extra and age texts; each value is followed by a
        // space, so "Ana" and "Lopez" give "Ana Lopez ".
        for (EncabezadoEncuesta en : encabezados) {
            if (en.idET == 1 && !en.valor.equals("")) {
                headers.append(en.valor).append(" ");
            } else if (en.idET == 2 && !en.valor.equals("")) {
                extra.append(en.valor).append(" ");
            } else if (en.idET == 3 && !en.valor.equals("")) {
                edad.append(en.valor).append(" ");
            }
        }

        this.encabezado = headers.toString();
        // A rejection reason set above takes precedence over the survey's extra text.
        this.extra = this.extra == null || this.extra.equals("") ? extra.toString() : this.extra;
        this.edad = edad.toString();
        // A credit's client name is looked up only when the survey gives no header, which is the
        // case getNombre falls back on.
        this.nombreCr = this.encabezado.replace(" ", "").length() <= 0 && e.idCredito > 0 ? new CarteraClientes().getCC(e.idCredito, 0).cliente : "";
        // Ids set to -1 keep getRef off the prospect branch and make list builders skip the
        // guarantor query when there is no credit; the empty latitude makes isCasa false.
        this.idProspecto = -1;
        this.idCredito = e.idCredito > 0 ? e.idCredito : -1;
        this.idCliente = -1;
        this.rechazado = e.rechazado;
        this.telefono = "";
        this.latitud = "";
        this.latitudNegocio = "";
        this.fiadores = new ArrayList<>();

        return this;
    }

    /**
     * Name from the credit portfolio, used by getNombre when the survey header is blank.
     */
    public String nombreCr;

    /**
     * Returns synthetic rows from addRCP first (only when no group is requested), followed by the
     * view rows matching the search text and filters, then attaches guarantors to all of them.
     */
    public List<CarteraAll> getCartera(String contexto, Categoria categoria, int idGrupoAdesco, int idOrganizacion, int idCampania) {
        // Upper-casing makes the search case-insensitive for columns stored in upper case; doubled
        // quotes keep the text inside the SQL literals.
        contexto = contexto.toUpperCase().replace("'", "''");

        List<CarteraAll> c = new ArrayList<>();

        if (idGrupoAdesco <= 0) {
            addRCP(categoria, c);
        }

        String limit;
        String limit_;

        // The search text is matched as a substring of any listed column; encabezado and extra are
        // also tried in lower case, so mixed-case survey text can match either form.
        limit = "(" +
                "cliente like('%" + contexto + "%') or " +
                "referencia like ('%" + contexto + "%') or " +
                "direccion like ('%" + contexto + "%') or " +
                "codigoCliente like ('%" + contexto + "%') or " +
                "nDoc like ('%" + contexto + "%') or " +
                "encabezado like ('%" + contexto + "%') or " +
                "encabezado like ('%" + contexto.toLowerCase() + "%') or " +
                "extra like ('%" + contexto + "%') or " +
                "extra like ('%" + contexto.toLowerCase() + "%')" +
                ") ";

        // A group id selects only that group's rows; otherwise group rows are shown only inside a
        // campaign or when viewGroupAtIndividual is 1.
        if (idGrupoAdesco > 0) {
            limit_ = "and idGrupoAdesco=" + idGrupoAdesco;
        } else {
            if (idCampania > 0 || new ConfApp().getConf().viewGroupAtIndividual == 1) {
                limit_ = "";
            } else {
                limit_ = "and idGrupoAdesco is null";
            }
        }
        limit_ += " ";

        // For organization and campaign, 0 means rows without a value, -1 means no filter, and any
        // other value means that exact id.
        if (idOrganizacion == 0) {
            limit_ += "and idOrganizacion is null";
        } else if (idOrganizacion != -1) {
            limit_ += "and idOrganizacion=" + idOrganizacion;
        }
        limit_ += " ";

        if (idCampania == 0) {
            limit_ += "and idCampania is null";
        } else if (idCampania != -1) {
            limit_ += "and idCampania=" + idCampania;
        }
        limit_ += " ";

        limit_ += categoria.extension + categoria._where + categoria._order;

        // The row limit comes from the cartera setting of the view configuration.
        c.addAll(selectAll("where " + limit + limit_, new RViewConfApp().getConfRView().cartera, 0));

        for (CarteraAll ca : c) {
            if (ca.idCredito != -1) {
                ca.fiadores = new Fiador().getFiadores(ca.idCredito);
            } else {
                ca.fiadores = new ArrayList<>();
            }
        }

        return c;
    }

    /**
     * Returns rows nearest to the given point, filtered to rows not up to date (or prospects,
     * campaigns, requests) that are not rejected. gestionado below 0 drops the managed filter, and
     * mostrarGarantia 1 keeps only titular rows.
     */
    public List<CarteraAll> getCarteraDis(String contexto, Categoria categoria, int limit, String latitud, String longitud, int gestionado, int mostrarGarantia) {
        contexto = contexto.toUpperCase().replace("'", "''");

        String where = "where (" +
                "cliente like('%" + contexto + "%') or " +
                "referencia like ('%" + contexto + "%') or " +
                "direccion like ('%" + contexto + "%') or " +
                "codigoCliente like ('%" + contexto + "%') or " +
                "nDoc like ('%" + contexto + "%') or " +
                "encabezado like ('%" + contexto + "%') or " +
                "encabezado like ('%" + contexto.toLowerCase() + "%') or " +
                "extra like ('%" + contexto + "%') or " +
                "extra like ('%" + contexto.toLowerCase() + "%')" +
                ") and (alDia = 0 or prospecto = 1 or campania = 1 or solicitud = 1) and (rechazado is null or rechazado = 0) ";

        if (gestionado >= 0) {
            where += "and gestionado =" + gestionado + " ";
        }

        if (mostrarGarantia == 1) {
            where += "and titular = 1 ";
        }

        where += categoria.extension;

        List<CarteraAll> c_, cClientes, cNegocios;

        where += categoria._where;

        // nearest first: once by home location, once by business location
        String lat = toCoord(latitud);
        String lon = toCoord(longitud);
        String order;
        if (lat == null || lon == null) {
            order = categoria._order;
        } else {
            // The key is the squared difference in degrees, which keeps planar nearness order;
            // e.g. point (1.0, 2.0) to a row at (1.3, 2.4) scores 0.09 + 0.16 = 0.25.
            order = " ORDER BY (" + lon + "-longitud)*(" + lon + "-longitud) + (" + lat + "-latitud )*(" + lat + "-latitud ) ,prioridadAgencia desc,prioridad desc";
        }

        // Each query applies its own limit, so the merged result can hold up to twice that many
        // rows.
        cClientes = selectAll(where + order, limit, 0);

        if (lat == null || lon == null) {
            order = categoria._order;
        } else {
            order = " ORDER BY (" + lon + "-longitudNegocio)*(" + lon + "-longitudNegocio) + (" + lat + "-latitudNegocio)*(" + lat + "-latitudNegocio) ,prioridadAgencia desc,prioridad desc";
        }
        cNegocios = selectAll(where + order, limit, 0);

        // Rows already in the home-ordered list are removed from the business list; breaking right
        // after the removal avoids iterating a list that has just changed.
        for (CarteraAll ca : cClientes) {
            for (CarteraAll cn : cNegocios) {
                if (ca.match(cn)) {
                    cNegocios.remove(cn);
                    break;
                }
            }
        }

        // Home-ordered rows come first, then the remaining business-ordered rows; e.g. limit 10
        // with 3 shared rows gives 17.
        cClientes.addAll(cNegocios);
        c_ = cClientes;

        return c_;
    }

    /**
     * Only parsed finite numbers reach the SQL, in Java's own number format: " 1.5 " gives "1.5",
     * while "abc", "NaN" or "Infinity" give null, and the caller then falls back to the category
     * order.
     */
    private static String toCoord(String value) {
        try {
            double d = Double.parseDouble(value.trim());
            return Double.isNaN(d) || Double.isInfinite(d) ? null : String.valueOf(d);
        } catch (NumberFormatException e) {
            return null;
        }
    }


}

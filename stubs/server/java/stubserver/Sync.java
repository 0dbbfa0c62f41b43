package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The replacement server's sync, route and images for one gestor: what the app uploads
 * (submitStamp over HTTP or nueva_gestion over the socket, enviarRutaStamp, the images) is kept in
 * the user's "recibido" lists of the state and applied to the data the next login sends.
 */
class Sync {

    /** Upload lists kept as they come (section 10 of the server notes); encuestas, registroActividades and imagenes get ids first. */
    private static final String[] LISTAS = {"telefonosCliente", "fiadores", "gruposProspecto",
            "gruposAdesco", "rechazados", "gpsgeo", "gruposGEO", "direcciones", "formularios", "respuestas", "observaciones",
            "pagos", "vobo", "depositos", "detallePagos", "promesas", "capacitaciones",
            "respuestasApi", "acuerdos"};

    private final JsonObject empresa, user, datos;
    private final Map<Integer, JsonObject> prospectos = new LinkedHashMap<>(), grupos = new LinkedHashMap<>();

    Sync(JsonObject empresa, JsonObject user) {
        this.empresa = empresa;
        this.user = user;
        this.datos = empresa.getAsJsonObject("datos");
    }

    /**
     * An upload: every list stored; new prospects, groups, activities and images get server ids;
     * the portfolio, history, prospects and groups changed. The reply is the app's Response2.
     */
    JsonObject submit(JsonObject upload) {
        Map<Integer, Integer> prospectoDe = new LinkedHashMap<>(), encuestaDe = new LinkedHashMap<>();
        for (JsonObject e : rows(upload, "encuestas")) {
            e.addProperty("idEncuestaRS", next(recibido("encuestas"), "idEncuestaRS"));
            recibido("encuestas").add(e);
            JsonObject[] forms = java.util.Arrays.stream(rows(upload, "formularios")).filter(f -> e.get("idEncuestaR").equals(f.get("idEncuestaR"))).toArray(JsonObject[]::new);
            JsonObject[] answers = java.util.Arrays.stream(rows(upload, "respuestas")).filter(r -> e.get("idEncuestaR").equals(r.get("idEncuestaR"))).toArray(JsonObject[]::new);
            Integer p = encuesta(upload, e, forms, answers);
            if (e.has("idRegistroActividad")) {
                encuestaDe.put(e.get("idRegistroActividad").getAsInt(), e.get("idEncuestaRS").getAsInt());
                if (p != null) prospectoDe.put(e.get("idRegistroActividad").getAsInt(), p);
            }
        }
        // forms of groups left incomplete travel in the activity's d4 (the app's GE_D4): the prospect
        // keeps them in its d4 until they are done, and the app restores them from it
        for (JsonObject ra : rows(upload, "registroActividades")) {
            JsonObject d4 = Server.json(Server.str(ra, "d4"));
            int local = ra.get("idRegistroActividad").getAsInt();
            if (d4 != null && !prospectoDe.containsKey(local)) {
                d4.add("idRegistroActividad", ra.get("idRegistroActividad"));
                d4.add("idProspecto", ra.get("idProspecto"));
                d4.add("idCredito", ra.get("idCredito"));
                JsonArray answers = new JsonArray();
                for (JsonObject f : rows(d4, "formularios")) answers.addAll(list(f, "respuestas"));
                Integer p = encuesta(upload, d4, new JsonObject[0], rows(answers));
                if (p != null) prospectoDe.put(local, p);
            }
            // a renewal (tipoP 1) or deserted credit (tipoP 2) taken up (a result of idRT 4) whose PRV survey
            // has no forms yet comes without it: the prospect is made from the record and the credit's last answers
            Integer tipoP = num(ra, "tipoP");
            JsonObject credito = find(datos.getAsJsonArray("carteraClientes"), "idCredito", num(ra, "idCredito"));
            JsonObject reaccion = find(datos.getAsJsonArray("reacciones"), "idReaccion", num(ra, "idReaccion"));
            if (tipoP != null && tipoP != 0 && credito != null && reaccion != null && Integer.valueOf(4).equals(num(reaccion, "idRT"))
                    && !prospectoDe.containsKey(local)) {
                JsonObject e = ra.deepCopy();
                e.addProperty("codigo", "PRV");
                Integer p = encuesta(upload, e, new JsonObject[0], rows(credito.has("prospectoC") ? credito.getAsJsonObject("prospectoC") : e, "respuestas"));
                if (p != null) prospectoDe.put(local, p);
            }
            if (tipoP != null && tipoP != 0 && prospectoDe.containsKey(local)) prospecto(prospectoDe.get(local)).addProperty("renovado", tipoP);
            if (prospectoDe.containsKey(local)) prospecto(prospectoDe.get(local)).addProperty("d4", Server.str(ra, "d4"));
        }
        for (JsonObject g : rows(upload, "gruposProspecto")) {
            JsonObject p = prospecto(num(g, "idProspecto"));
            if (p != null) p.add("idGrupoAdesco", g.get("idGrupoAdesco"));
        }
        for (JsonObject r : rows(upload, "rechazados")) {
            JsonObject p = prospecto(num(r, "idProspecto"));
            if (p != null) p.add("rechazado", r.get("rechazado"));
        }
        JsonArray registros = new JsonArray();
        for (JsonObject ra : rows(upload, "registroActividades")) {
            int local = ra.get("idRegistroActividad").getAsInt();
            ra.addProperty("idRegistroS", next(recibido("registroActividades"), "idRegistroS"));
            recibido("registroActividades").add(ra);
            actividad(ra, prospectoDe.get(local));
            JsonObject reg = new JsonObject();
            reg.addProperty("idRegistro", local);
            reg.add("idRegistroS", ra.get("idRegistroS"));
            reg.addProperty("idProspectoS", prospectoDe.containsKey(local) ? prospectoDe.get(local) : num(ra, "idProspecto"));
            reg.addProperty("idEncuestaRS", encuestaDe.get(local));
            registros.add(reg);
        }
        for (JsonObject p : rows(upload, "promesas")) promesa(p);
        for (JsonObject p : rows(upload, "pagos")) pago(p);
        for (JsonObject t : rows(upload, "telefonosCliente"))
            for (JsonObject c : where(datos, "carteraClientes", "idCliente", num(t, "idCliente")))
                if (!Server.str(c, "telefono").contains(Server.str(t, "telefono")))
                    c.addProperty("telefono", (Server.str(c, "telefono").isEmpty() ? "" : Server.str(c, "telefono") + ",") + Server.str(t, "telefono"));
        for (JsonObject g : rows(upload, "gpsgeo")) gps(g);
        for (JsonObject g : rows(upload, "gruposGEO")) {
            JsonObject grupo = grupo(num(g, "idGrupoAdesco"));
            if (grupo != null) lugar(grupo, g, "latitud", "longitud");
        }
        for (JsonObject f : rows(upload, "fiadores"))
            for (JsonObject fiador : where(datos, "fiadores", "idFiadorAsignado", num(f, "idFiadorAsignado")))
                for (String k : new String[]{"nombre", "direccion", "telefono", "latitud", "longitud"})
                    if (f.has(k)) fiador.add(k, f.get(k));
        for (JsonObject g : rows(upload, "gruposAdesco")) {
            JsonObject grupo = grupo(num(g, "idGrupoAdesco"));
            if (grupo != null) grupo.addProperty("idEstado", 2);
        }
        for (JsonObject o : rows(upload, "observaciones")) corregida(o, "observaciones");
        for (JsonObject o : rows(upload, "respuestasApi")) corregida(o, "api");
        JsonArray images = new JsonArray();
        for (JsonObject f : rows(upload, "imagenes")) {
            f.addProperty("idImagenS", next(recibido("imagenes"), "idImagenS"));
            recibido("imagenes").add(f);
            Integer registro = num(f, "idRegistroActividad");
            if (registro != null && prospectoDe.containsKey(registro)) f.addProperty("idProspectoS", prospectoDe.get(registro));
            f.addProperty("GPS", f.has("idCliente") || f.has("idFiador") || f.has("idGrupoAdesco") ? 1 : 0);
            JsonObject image = new JsonObject();
            for (String k : new String[]{"idImagen", "idImagenS", "idProspectoS", "GPS"}) if (f.has(k)) image.add(k, f.get(k));
            images.add(image);
        }
        int total = rows(upload, "encuestas").length + rows(upload, "registroActividades").length + rows(upload, "imagenes").length;
        for (String name : LISTAS)
            for (JsonObject row : rows(upload, name)) {
                recibido(name).add(row);
                total++;
            }

        JsonObject reply = Server.reply(0, upload.has("parcial") && upload.get("parcial").getAsBoolean()
                ? "Sincronización parcial: " + total + " registros recibidos"
                : "Sincronización completada: " + total + " registros recibidos");
        reply.addProperty("wError", 0);
        reply.addProperty("wMessage", "");
        reply.add("images", images);
        reply.add("registros", registros);
        reply.addProperty("idAgencia", Server.str(user.getAsJsonObject("perfil"), "idAgencia").isEmpty() ? 0
                : user.getAsJsonObject("perfil").get("idAgencia").getAsInt());
        JsonObject rsp = Server.reply(0, "");
        JsonArray ps = new JsonArray(), gs = new JsonArray();
        for (JsonObject p : prospectos.values()) ps.add(p.deepCopy());
        for (JsonObject g : grupos.values()) {
            JsonObject copy = g.deepCopy();
            copy.addProperty("result", csvToJson(Server.str(g, "result")));
            gs.add(copy);
        }
        rsp.add("prospectos", ps);
        rsp.add("grupos", gs);
        reply.add("rsp", rsp);
        return reply;
    }

    /**
     * An answered survey: a PCL or PRV one (or one flagged prospecto) creates the prospect, or adds
     * the forms to the prospect it names; a GRP one creates a group. Returns the prospect's id.
     */
    private Integer encuesta(JsonObject upload, JsonObject e, JsonObject[] forms, JsonObject[] answers) {
        JsonObject survey = find(datos.getAsJsonArray("encuestas"), "idEncuesta", num(e, "idEncuesta"));
        String codigo = Server.str(e, "codigo").isEmpty() && survey != null ? Server.str(survey, "codigo") : Server.str(e, "codigo");
        JsonArray formulariosR = new JsonArray();
        StringBuilder ids = new StringBuilder();
        for (JsonObject f : forms) {
            String fecha = Server.str(f, "fechaCreacion");
            JsonObject fr = new JsonObject();
            fr.add("idFormulario", f.get("idFormulario"));
            fr.addProperty("fechaRegistro", fecha.length() >= 10 ? fecha.substring(0, 10) : hoy());
            fr.addProperty("horaRegistro", fecha.length() >= 16 ? fecha.substring(11, 16) : "");
            fr.add("totalCampos", f.get("totalCampos"));
            formulariosR.add(fr);
            ids.append(ids.length() == 0 ? "" : ",").append(f.get("idFormulario").getAsString());
        }
        if (codigo.equals("GRP")) {
            JsonObject g = new JsonObject();
            int id = next(datos.getAsJsonArray("grupos"), "idGrupoAdesco");
            g.addProperty("idGrupoAdesco", id);
            for (JsonObject ra : rows(upload, "registroActividades"))
                if (ra.get("idRegistroActividad").equals(e.get("idRegistroActividad")) && ra.has("idOrganizacion"))
                    g.add("idOrganizacion", ra.get("idOrganizacion"));
            g.addProperty("codigoGrupo", "G-" + id);
            g.addProperty("nombre", encabezado(answers, survey, 1));
            g.addProperty("domicilioReunion", "");
            g.addProperty("latitud", Server.str(e, "latitud"));
            g.addProperty("longitud", Server.str(e, "longitud"));
            g.addProperty("idEstado", 1);
            g.addProperty("representante", "");
            for (String k : new String[]{"gestionado", "totalVencimiento", "totalMora", "totalPrioridad", "totalVenceHoy", "totalRenovacion",
                    "totalDesembolso", "counter1", "counter2", "counter3", "counter4", "agendado", "pendienteReferencia"})
                g.addProperty(k, 0);
            g.addProperty("popup", "");
            g.addProperty("table_ext", "");
            g.addProperty("result", "Ciclo,Integrantes\n1,0");
            g.add("geoPic", new JsonArray());
            datos.getAsJsonArray("grupos").add(g);
            grupos.put(id, g);
            return null;
        }
        boolean nuevo = codigo.equals("PCL") || codigo.equals("PRV") || num(e, "prospecto") != null && num(e, "prospecto") == 1;
        JsonObject p = prospecto(num(e, "idProspecto"));
        if (p == null && !nuevo) return null;
        if (p == null) {
            p = new JsonObject();
            int id = next(datos.getAsJsonArray("prospectos"), "idProspecto");
            p.addProperty("idProspecto", id);
            JsonObject credito = find(datos.getAsJsonArray("carteraClientes"), "idCredito", num(e, "idCredito"));
            if (credito != null) p.add("idCredito", credito.get("idCredito"));
            p.add("idEncuesta", e.get("idEncuesta"));
            for (String k : new String[]{"d1", "d2", "d3", "d4", "extra", "nombreCr", "edad", "latitudNegocio", "longitudNegocio", "popup"})
                p.addProperty(k, "");
            p.addProperty("formularios", "");
            String nombre = encabezado(answers, survey, 1);
            p.addProperty("encabezado", nombre.isEmpty() && credito != null ? Server.str(credito, "cliente") : nombre);
            p.addProperty("fecha", hoy());
            p.addProperty("nDoc", encabezado(answers, survey, 2));
            p.addProperty("edad", encabezado(answers, survey, 3));
            p.addProperty("latitud", Server.str(e, "latitud"));
            p.addProperty("longitud", Server.str(e, "longitud"));
            p.addProperty("diasProspecto", 0);
            p.addProperty("prospecto", 1);
            p.addProperty("renovado", credito != null ? 1 : 0);
            for (String k : new String[]{"observado", "gestionado", "indexP"}) p.addProperty(k, 0);
            if (e.has("rechazado")) p.add("rechazado", e.get("rechazado"));
            p.add("puntosP", e.get("puntosP"));
            p.add("formulariosR", new JsonArray());
            p.add("observaciones", new JsonArray());
            p.add("b64Url", new JsonArray());
            p.add("api", new JsonArray());
            datos.getAsJsonArray("prospectos").add(p);
        }
        p.getAsJsonArray("formulariosR").addAll(formulariosR);
        String list = Server.str(p, "formularios");
        p.addProperty("formularios", list.isEmpty() ? ids.toString() : ids.length() == 0 ? list : list + "," + ids);
        prospectos.put(p.get("idProspecto").getAsInt(), p);
        return p.get("idProspecto").getAsInt();
    }

    /** The answers to the survey's header questions of one kind (idET), joined by spaces. */
    private String encabezado(JsonObject[] answers, JsonObject survey, int idET) {
        StringBuilder text = new StringBuilder();
        if (survey == null) return "";
        for (JsonElement h : survey.getAsJsonArray("encabezados")) {
            if (h.getAsJsonObject().get("idET").getAsInt() != idET) continue;
            for (JsonObject r : answers)
                if (h.getAsJsonObject().get("idPregunta").equals(r.get("idPregunta"))) {
                    String value = respuesta(survey, r);
                    if (!value.isEmpty()) text.append(text.length() == 0 ? "" : " ").append(value);
                }
        }
        return text.toString();
    }

    /** An answer's text: what was typed, else the label of the chosen answer. */
    private static String respuesta(JsonObject survey, JsonObject r) {
        if (!Server.str(r, "observacion").isEmpty()) return Server.str(r, "observacion");
        for (JsonElement f : survey.getAsJsonArray("formularios"))
            for (JsonElement q : f.getAsJsonObject().getAsJsonArray("preguntas"))
                if (q.getAsJsonObject().get("idPregunta").equals(r.get("idPregunta")) && q.getAsJsonObject().has("respuestas"))
                    for (JsonElement a : q.getAsJsonObject().getAsJsonArray("respuestas"))
                        if (a.getAsJsonObject().get("idRespuesta").equals(r.get("idRespuesta"))) return Server.str(a.getAsJsonObject(), "respuesta");
        return "";
    }

    /**
     * An activity: into the gestor's history, its credit, group, prospect, campaign client and
     * request marked handled, its route stop done, and the credit's visit moved when reprogrammed.
     */
    private void actividad(JsonObject ra, Integer prospectoNuevo) {
        JsonObject act = find(datos.getAsJsonArray("actividades"), "idActividad", num(ra, "idActividad"));
        JsonObject credito = find(datos.getAsJsonArray("carteraClientes"), "idCredito", num(ra, "idCredito"));
        JsonObject grupo = grupo(num(ra, "idGrupo"));
        JsonObject p = prospecto(num(ra, "idProspecto") != null ? num(ra, "idProspecto") : prospectoNuevo);
        for (JsonObject o : new JsonObject[]{credito, grupo, p,
                find(datos.getAsJsonArray("clientesCampania"), "idClienteCampania", num(ra, "idClienteCampania")),
                find(datos.getAsJsonArray("solicitudes"), "idSolicitud", num(ra, "idSolicitud"))})
            if (o != null) o.addProperty("gestionado", 1);
        if (p != null) prospectos.put(p.get("idProspecto").getAsInt(), p);
        String visita = Server.str(ra, "fechaVisitaReprogramada");
        if (credito != null && visita.length() >= 10) credito.addProperty("fechaVisita", visita.substring(0, 10));

        JsonArray historial = list(user.getAsJsonObject("datos"), "historial");
        JsonObject h = new JsonObject();
        h.addProperty("idHR", next(historial, "idHR"));
        for (String k : new String[]{"idCredito", "idCliente", "idActividad", "idDetalle", "idReaccion", "idMotivo", "venceHoy",
                "idSolicitud", "idClienteP", "idProspecto", "idGrupo"})
            if (ra.has(k)) h.add(k, ra.get(k));
        if (p != null) h.add("idProspecto", p.get("idProspecto"));
        h.addProperty("cliente", credito != null ? Server.str(credito, "cliente") : p != null ? Server.str(p, "encabezado")
                : grupo != null ? Server.str(grupo, "nombre") : "");
        String fecha = Server.str(ra, "fechaGestion");
        h.addProperty("fechaGestion", fecha.length() >= 19 ? fecha.substring(0, 19) : fecha);
        h.addProperty("codigo", act != null ? Server.str(act, "codigo") : "");
        historial.add(h);

        String[][] destino = {{"idCredito", "idCredito"}, {"idGrupoAdesco", "idGrupo"}, {"idProspecto", "idProspecto"},
                {"idClienteCampania", "idClienteCampania"}, {"idSolicitud", "idSolicitud"}};
        for (JsonElement r : list(user.getAsJsonObject("datos"), "ruta")) {
            JsonObject stop = r.getAsJsonObject();
            if (!Server.hoy(Server.str(stop, "fecha")).equals(hoy())) continue;
            for (String[] k : destino)
                if (stop.has(k[0]) && stop.get(k[0]).equals(ra.get(k[1]))) stop.addProperty("gestionado", true);
        }
    }

    /** A promise: a PromesasPago of its credit. */
    private void promesa(JsonObject pr) {
        JsonObject credito = find(datos.getAsJsonArray("carteraClientes"), "idCredito", num(pr, "idCredito"));
        if (credito == null) return;
        JsonArray promesas = list(datos, "promesasPago");
        String fecha = Server.str(pr, "fechaPromesa");
        fecha = fecha.length() >= 10 ? fecha.substring(0, 10) : fecha;
        JsonObject p = new JsonObject();
        p.addProperty("idPromesa", next(promesas, "idPromesa"));
        p.add("idCredito", credito.get("idCredito"));
        p.addProperty("fechaPromesa", fecha);
        p.addProperty("fechaGestion", hoy());
        p.add("montoPrometido", pr.get("montoPrometido"));
        p.addProperty("venceHoy", fecha.equals(hoy()) ? 1 : 0);
        p.addProperty("porVencer", fecha.equals(hoy()) ? 0 : 1);
        p.addProperty("incumplida", 0);
        promesas.add(p);
        credito.addProperty("promesas", 1);
    }

    /**
     * A payment: off the credit's amount due, arrears and debt; no longer in arrears once paid up.
     * One already posted online (pagoCuota, same receipt) is not applied twice.
     */
    void pago(JsonObject pago) {
        JsonObject c = find(datos.getAsJsonArray("carteraClientes"), "idCredito", num(pago, "idCredito"));
        if (c == null) return;
        for (JsonElement u : empresa.getAsJsonArray("usuarios"))
            for (JsonObject posted : rows(new Sync(empresa, u.getAsJsonObject()).recibido("pagoCuota").deepCopy()))
                if (!Server.str(pago, "numeroComprobante").isEmpty() && Server.str(posted, "numRecibo").equals(Server.str(pago, "numeroComprobante"))) return;
        double monto = pago.get("montoPorCobrar").getAsDouble();
        for (String k : new String[]{"pagoParaEstarAlDia", "capitalMora", "deudaTotal"})
            c.addProperty(k, Math.max(0, Math.round((c.get(k).getAsDouble() - monto) * 100) / 100.0));
        c.addProperty("ultimaFechaPago", hoy());
        if (c.get("pagoParaEstarAlDia").getAsDouble() == 0) {
            c.addProperty("enMora", 0);
            c.addProperty("diasCapitalMora", 0);
        }
    }

    /** A location: the client's home (casa 1) or business, the guarantor's, the group's or the prospect's. */
    private void gps(JsonObject g) {
        boolean casa = num(g, "casa") != null && num(g, "casa") == 1;
        for (JsonObject c : where(datos, "carteraClientes", "idCliente", num(g, "idCliente"))) {
            lugar(c, g, casa ? "latitud" : "latitudNegocio", casa ? "longitud" : "longitudNegocio");
            if (casa && !Server.str(g, "address").isEmpty()) c.add("direccion", g.get("address"));
        }
        for (JsonObject f : where(datos, "fiadores", "idFiador", num(g, "idFiador"))) lugar(f, g, "latitud", "longitud");
        JsonObject grupo = grupo(num(g, "idGrupoAdesco"));
        if (grupo != null) lugar(grupo, g, "latitud", "longitud");
        JsonObject p = prospecto(num(g, "idProspecto"));
        if (p != null) lugar(p, g, casa ? "latitud" : "latitudNegocio", casa ? "longitud" : "longitudNegocio");
    }

    private static void lugar(JsonObject to, JsonObject from, String lat, String lon) {
        to.addProperty(lat, Server.str(from, "latitud"));
        to.addProperty(lon, Server.str(from, "longitud"));
    }

    /** A remark (or service question) answered: off the prospect's list; no longer observed when none is left. */
    private void corregida(JsonObject o, String lista) {
        JsonObject p = prospecto(num(o, "idProspecto"));
        if (p == null) return;
        JsonArray left = new JsonArray();
        for (JsonElement x : list(p, lista))
            if (!x.getAsJsonObject().get("idPregunta").equals(o.get("idPregunta"))) left.add(x);
        p.add(lista, left);
        if (lista.equals("observaciones") && left.size() == 0) p.addProperty("observado", 0);
        prospectos.put(p.get("idProspecto").getAsInt(), p);
    }

    /**
     * enviarRutaStamp: the day's route of the gestor, the next login's ruta; a second route for the
     * same day answers 401.
     */
    JsonObject ruta(JsonObject req) {
        JsonArray stops = req.has("ruta") ? req.getAsJsonArray("ruta") : new JsonArray();
        if (stops.size() == 0) return Server.reply(1, "La ruta no tiene visitas");
        String dia = Server.str(stops.get(0).getAsJsonObject(), "fecha");
        JsonArray ruta = list(user.getAsJsonObject("datos"), "ruta");
        for (JsonElement r : ruta)
            if (Server.hoy(Server.str(r.getAsJsonObject(), "fecha")).equals(dia))
                return Server.reply(401, "Ya hay una ruta guardada en el servidor para el " + dia);
        for (JsonElement r : stops) {
            JsonObject stop = r.getAsJsonObject().deepCopy();
            stop.addProperty("idRuta", next(ruta, "idRuta"));
            for (String k : new String[]{"cont", "a", "c", "g"}) stop.remove(k);
            ruta.add(stop);
            recibido("ruta").add(stop.deepCopy());
        }
        return Server.reply(0, "Ruta guardada: " + stops.size() + " visitas para el " + dia);
    }

    /**
     * An image's file (Base64): kept with its record, named for img/, and linked as a GEO picture
     * of its client, guarantor or group, or as a document of its prospect.
     */
    void imagen(JsonObject f, String b64) {
        byte[] bytes = Base64.getMimeDecoder().decode(b64);
        String nombre = Server.str(f, "nombre");
        String ext = nombre.contains(".") ? nombre.substring(nombre.lastIndexOf('.')) : ".jpg";
        String archivo = "u" + user.getAsJsonObject("perfil").get("idGestor").getAsInt() + "_" + f.get("idImagenS").getAsInt() + ext;
        f.addProperty("archivo", archivo);
        f.addProperty("b64", Base64.getEncoder().encodeToString(bytes));
        f.addProperty("bytes", bytes.length);
        if (num(f, "GPS") != null && num(f, "GPS") == 1) {
            JsonObject pic = new JsonObject();
            pic.addProperty("url", archivo);
            pic.add("idImagen", f.get("idImagenS"));
            pic.addProperty("casa", num(f, "casa") == null ? 0 : num(f, "casa"));
            JsonObject grupo = grupo(num(f, "idGrupoAdesco"));
            if (num(f, "idFiador") != null) {
                pic.add("idFiador", f.get("idFiador"));
                for (JsonObject x : where(datos, "fiadores", "idFiador", num(f, "idFiador"))) list(x, "geoPic").add(pic.deepCopy());
            } else if (grupo != null) {
                pic.add("idGrupo", f.get("idGrupoAdesco"));
                list(grupo, "geoPic").add(pic);
            } else {
                pic.add("idCliente", f.get("idCliente"));
                for (JsonObject x : where(datos, "carteraClientes", "idCliente", num(f, "idCliente"))) list(x, "geoPic").add(pic.deepCopy());
            }
        } else if (prospecto(num(f, "idProspectoS")) != null && num(f, "idPregunta") != null) {
            JsonObject doc = new JsonObject();
            doc.add("idPreguntaRS", f.get("idImagenS"));
            doc.addProperty("pregunta", pregunta(num(f, "idPregunta")));
            doc.addProperty("respuesta", archivo);
            list(prospecto(num(f, "idProspectoS")), "b64Url").add(doc);
        }
    }

    /** The image record the app announced, by its server id. */
    JsonObject imagen(Integer idImagenS) {
        return find(recibido("imagenes"), "idImagenS", idImagenS);
    }

    /**
     * submitImageStamp: chunk n of the image the ImageSend names (the app appends its first five
     * characters to a chunk longer than five); the last of its size chunks stores the image.
     */
    JsonObject parte(JsonObject send, int n, String chunk) {
        JsonObject f = imagen(num(send, "idImagenS"));
        if (f == null || f.has("archivo")) return Server.reply(1, "Imagen no registrada: " + num(send, "idImagenS"));
        String b64 = (n == 1 ? "" : Server.str(f, "partes")) + (chunk.length() > 10 ? chunk.substring(0, chunk.length() - 5) : chunk);
        if (n < send.get("size").getAsInt()) {
            f.addProperty("partes", b64);
            return Server.reply(0, "Parte " + n + " de " + send.get("size").getAsInt());
        }
        f.remove("partes");
        imagen(f, b64);
        return Server.reply(0, "Imagen recibida");
    }

    private String pregunta(int idPregunta) {
        for (JsonElement s : datos.getAsJsonArray("encuestas"))
            for (JsonElement f : s.getAsJsonObject().getAsJsonArray("formularios"))
                for (JsonElement q : f.getAsJsonObject().getAsJsonArray("preguntas"))
                    if (q.getAsJsonObject().get("idPregunta").getAsInt() == idPregunta) return Server.str(q.getAsJsonObject(), "pregunta");
        return "";
    }

    /**
     * Helpers
     */

    JsonArray recibido(String name) {
        JsonObject r = user.has("recibido") ? user.getAsJsonObject("recibido") : new JsonObject();
        user.add("recibido", r);
        return list(r, name);
    }

    private JsonObject prospecto(Integer id) {
        return find(datos.getAsJsonArray("prospectos"), "idProspecto", id);
    }

    private JsonObject grupo(Integer id) {
        JsonObject g = find(datos.getAsJsonArray("grupos"), "idGrupoAdesco", id);
        if (g != null) grupos.put(id, g);
        return g;
    }

    static JsonArray list(JsonObject o, String name) {
        if (!o.has(name) || !o.get(name).isJsonArray()) o.add(name, new JsonArray());
        return o.getAsJsonArray(name);
    }

    static JsonObject[] rows(JsonObject o, String name) {
        return rows(o.has(name) && o.get(name).isJsonArray() ? o.getAsJsonArray(name) : new JsonArray());
    }

    static JsonObject[] rows(JsonArray a) {
        JsonObject[] rows = new JsonObject[a.size()];
        for (int i = 0; i < rows.length; i++) rows[i] = a.get(i).getAsJsonObject();
        return rows;
    }

    static JsonObject find(JsonArray a, String key, Integer value) {
        for (JsonElement e : a == null || value == null ? new JsonArray() : a)
            if (value.equals(num(e.getAsJsonObject(), key))) return e.getAsJsonObject();
        return null;
    }

    private static JsonObject[] where(JsonObject o, String name, String key, Integer value) {
        return java.util.Arrays.stream(rows(o, name)).filter(r -> value != null && value.equals(num(r, key))).toArray(JsonObject[]::new);
    }

    static Integer num(JsonObject o, String key) {
        return o.has(key) && o.get(key).isJsonPrimitive() && o.get(key).getAsJsonPrimitive().isNumber() ? o.get(key).getAsInt() : null;
    }

    /** One more than the largest id of the list (1 for an empty one). */
    static int next(JsonArray a, String key) {
        int max = 0;
        for (JsonElement e : a) if (num(e.getAsJsonObject(), key) != null) max = Math.max(max, num(e.getAsJsonObject(), key));
        return max + 1;
    }

    static String hoy() {
        return new SimpleDateFormat("dd/MM/yyyy").format(new Date());
    }

    /** A login's "result" CSV (header line, value line) as the app's alias/valor list. */
    private static String csvToJson(String csv) {
        String[] lines = csv.split("\r?\n", 2);
        String[] alias = lines[0].split(",", -1), valor = lines.length > 1 ? lines[1].split(",", -1) : new String[0];
        JsonArray a = new JsonArray();
        for (int i = 0; i < alias.length && !csv.isEmpty(); i++) {
            JsonObject item = new JsonObject();
            item.addProperty("alias", alias[i]);
            item.addProperty("valor", i < valor.length ? valor[i] : "");
            a.add(item);
        }
        return a.toString();
    }
}

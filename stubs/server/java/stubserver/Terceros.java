package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.Locale;

/**
 * The replacement server's consultaTercerosStamp actions (credit report, payment posting, bureau,
 * references, contract, economic activities, balance, announcements) and the vendor's
 * announcements (GetData), each answered from the state, the data file's "terceros" parameters
 * and the request's fields.
 */
class Terceros {

    private final JsonObject empresa, user, datos, parametros;

    Terceros(JsonObject empresa, JsonObject user) {
        this.empresa = empresa;
        this.user = user;
        this.datos = empresa.getAsJsonObject("datos");
        this.parametros = empresa.has("terceros") ? empresa.getAsJsonObject("terceros") : new JsonObject();
    }

    JsonObject consulta(JsonObject req) {
        String action = Server.str(req, "action");
        JsonObject app = datos.getAsJsonObject("app");
        if (action.equals(Server.str(app, "reporteExtendAction"))) return reporte(req);
        JsonObject actividades = app.has("actividades") ? app.getAsJsonObject("actividades") : new JsonObject();
        if (actividades.has("cobro") && action.equals(Server.str(actividades.getAsJsonObject("cobro"), "pagoCuota"))) return pagoCuota(req);
        if (action.equals(Server.str(app, "anunciosAction"))) return anuncios(empresa.getAsJsonArray("anuncios"), req);
        switch (action) {
            case "consultaBuro": return buro(req);
            case "referencias": return referencias(req);
            case "contrato": return contrato(req);
            case "actividadEconomica": return actividades(req);
            case "consultaSaldo": return saldo(req);
            default: return Server.reply(1, "Acción no disponible: " + action);
        }
    }

    /** The credit's report: its state, its payments and promises, and the history of its visits. */
    private JsonObject reporte(JsonObject req) {
        JsonObject c = Sync.find(datos.getAsJsonArray("carteraClientes"), "idCredito", Sync.num(req, "idCredito"));
        if (c == null) return Server.reply(1, "Crédito no encontrado");
        JsonArray tables = new JsonArray();
        JsonArray estado = new JsonArray();
        String[][] datosCredito = {{"Referencia", "referencia"}, {"Línea", "lineaCredito"}, {"Deuda total", "deudaTotal"},
                {"Capital en mora", "capitalMora"}, {"Pago para estar al día", "pagoParaEstarAlDia"}, {"Cuota", "valorCuota"},
                {"Días de mora", "diasCapitalMora"}, {"Último pago", "ultimaFechaPago"}, {"Vencimiento", "fechaVencimiento"}};
        for (String[] k : datosCredito) estado.add(fila(k[0], Server.hoy(Server.str(c, k[1]))));
        tables.add(tabla("Estado del crédito", new String[]{"Dato", "Valor"}, estado));
        String desde = Server.str(req, "fecha");
        JsonArray pagos = new JsonArray();
        for (JsonElement u : empresa.getAsJsonArray("usuarios"))
            for (String list : new String[]{"pagos", "pagoCuota"})
                for (JsonElement p : new Sync(empresa, u.getAsJsonObject()).recibido(list)) {
                    JsonObject pago = p.getAsJsonObject();
                    if (c.get("idCredito").equals(pago.get("idCredito")) || Server.str(c, "referencia").equals(Server.str(pago, "referencia")))
                        pagos.add(fila(pago.has("numRecibo") ? Server.str(pago, "numRecibo") : Server.str(pago, "numeroComprobante"),
                                pago.has("importe") ? Server.str(pago, "importe") : Server.str(pago, "montoPorCobrar")));
                }
        tables.add(tabla("Pagos recibidos", new String[]{"Comprobante", "Monto"}, pagos));
        JsonArray promesas = new JsonArray();
        for (JsonElement p : datos.getAsJsonArray("promesasPago"))
            if (c.get("idCredito").equals(p.getAsJsonObject().get("idCredito")))
                promesas.add(fila(Server.hoy(Server.str(p.getAsJsonObject(), "fechaPromesa")), Server.str(p.getAsJsonObject(), "montoPrometido")));
        tables.add(tabla("Promesas de pago", new String[]{"Fecha", "Monto"}, promesas));
        JsonArray gestiones = new JsonArray();
        for (JsonElement u : empresa.getAsJsonArray("usuarios"))
            for (JsonElement h : Sync.list(u.getAsJsonObject().getAsJsonObject("datos"), "historial")) {
                JsonObject g = h.getAsJsonObject();
                String fecha = Server.hoy(Server.str(g, "fechaGestion"));
                if (c.get("idCredito").equals(g.get("idCredito")) && (desde.isEmpty() || iso(fecha).compareTo(desde) >= 0))
                    gestiones.add(fila(fecha, Server.str(g, "codigo")));
            }
        tables.add(tabla("Gestiones" + (desde.isEmpty() ? "" : " desde " + desde), new String[]{"Fecha", "Actividad"}, gestiones));
        JsonObject reply = Server.reply(0, "");
        reply.add("tables", tables);
        return reply;
    }

    private static JsonObject tabla(String name, String[] header, JsonArray rows) {
        JsonObject t = new JsonObject();
        t.addProperty("name", name);
        t.addProperty("tipo", 1);
        JsonArray h = new JsonArray();
        for (String n : header) {
            JsonObject col = new JsonObject();
            col.addProperty("name", n);
            h.add(col);
        }
        t.add("header", h);
        t.add("rows", rows);
        return t;
    }

    private static JsonObject fila(String... values) {
        JsonArray columns = new JsonArray();
        for (String v : values) {
            JsonObject col = new JsonObject();
            col.addProperty("value", v);
            columns.add(col);
        }
        JsonObject row = new JsonObject();
        row.add("columns", columns);
        return row;
    }

    /** "dd/MM/yyyy ..." as "yyyy-MM-dd" (the app's report date). */
    private static String iso(String fecha) {
        return fecha.length() < 10 ? fecha : fecha.substring(6, 10) + "-" + fecha.substring(3, 5) + "-" + fecha.substring(0, 2);
    }

    /**
     * pagoCuota: the online payment of a credit (referencia) or a group (grupo 1, its code); the
     * receipt number once only; applied to the credit and kept in the user's "pagoCuota" list.
     */
    private JsonObject pagoCuota(JsonObject req) {
        double importe = req.has("importe") ? req.get("importe").getAsDouble() : 0;
        String recibo = Server.str(req, "numRecibo"), ref = Server.str(req, "referencia");
        if (importe <= 0) return Server.reply(1, "Importe no válido");
        if (recibo.isEmpty()) return Server.reply(1, "Falta el número de recibo");
        for (JsonElement u : empresa.getAsJsonArray("usuarios"))
            for (JsonElement p : new Sync(empresa, u.getAsJsonObject()).recibido("pagoCuota"))
                if (Server.str(p.getAsJsonObject(), "numRecibo").equals(recibo)) return Server.reply(1, "El recibo " + recibo + " ya fue aplicado");
        boolean grupo = Sync.num(req, "grupo") != null && Sync.num(req, "grupo") == 1;
        JsonObject target = null;
        for (JsonElement e : datos.getAsJsonArray(grupo ? "grupos" : "carteraClientes"))
            if (Server.str(e.getAsJsonObject(), grupo ? "codigoGrupo" : "referencia").equals(ref)) target = e.getAsJsonObject();
        if (target == null) return Server.reply(1, "Referencia no encontrada: " + ref);
        JsonObject row = req.deepCopy();
        row.remove("sessionid");
        row.addProperty("fecha", new SimpleDateFormat("dd/MM/yyyy HH:mm:ss").format(new Date()));
        String moneda = Server.str(req, "moneda").isEmpty() ? "" : Server.str(req, "moneda") + " ";
        String message = "Pago aplicado: recibo " + recibo + " por " + moneda + String.format(Locale.US, "%.2f", importe);
        if (!grupo) {
            JsonObject pago = new JsonObject();
            pago.add("idCredito", target.get("idCredito"));
            pago.addProperty("montoPorCobrar", importe);
            new Sync(empresa, user).pago(pago);
            message += ". Saldo para estar al día: " + String.format(Locale.US, "%.2f", target.get("pagoParaEstarAlDia").getAsDouble());
        }
        new Sync(empresa, user).recibido("pagoCuota").add(row);
        return Server.reply(0, message);
    }

    /** The person a document names: the prospect with that nDoc, and the credits of that client. */
    private JsonObject[] creditos(String documento) {
        JsonObject p = null;
        for (JsonElement e : datos.getAsJsonArray("prospectos"))
            if (Server.str(e.getAsJsonObject(), "nDoc").equals(documento)) p = e.getAsJsonObject();
        final JsonObject prospecto = p;
        return java.util.Arrays.stream(Sync.rows(datos, "carteraClientes")).filter(c -> prospecto != null
                && (c.get("idCredito").equals(prospecto.get("idCredito")) || Server.str(c, "cliente").equals(Server.str(prospecto, "encabezado"))))
                .toArray(JsonObject[]::new);
    }

    /**
     * consultaBuro: the rating of a document's client from the arrears of their credits, by the
     * data's "buro" thresholds (largest days of arrears each rating allows).
     */
    private JsonObject buro(JsonObject req) {
        String documento = Server.str(req, "documento");
        if (documento.isEmpty()) return Server.reply(1, "Falta el documento");
        JsonObject[] creditos = creditos(documento);
        int dias = 0;
        double deuda = 0;
        for (JsonObject c : creditos) {
            dias = Math.max(dias, c.get("diasCapitalMora").getAsInt());
            deuda += c.get("deudaTotal").getAsDouble();
        }
        String calificacion = "";
        for (JsonElement e : Sync.list(parametros, "buro"))
            if (calificacion.isEmpty() && dias <= e.getAsJsonObject().get("maxDiasMora").getAsInt())
                calificacion = Server.str(e.getAsJsonObject(), "calificacion");
        JsonObject reply = Server.reply(0, creditos.length == 0 ? "Documento " + documento + ": sin historial crediticio, calificación " + calificacion
                : "Documento " + documento + ": " + creditos.length + " crédito(s), deuda " + String.format(Locale.US, "%.2f", deuda)
                + ", " + dias + " días de mora, calificación " + calificacion);
        reply.addProperty("calificacion", calificacion);
        reply.addProperty("creditos", creditos.length);
        reply.addProperty("diasMora", dias);
        reply.addProperty("deuda", deuda);
        return reply;
    }

    /**
     * referencias: the guarantors of the document's credits, as "data": the JSON text of a pick
     * list of {id, name, value}; none is error 1.
     */
    private JsonObject referencias(JsonObject req) {
        JsonArray data = new JsonArray();
        for (JsonObject c : creditos(Server.str(req, "documento")))
            for (JsonObject f : Sync.rows(datos, "fiadores"))
                if (c.get("idCredito").equals(f.get("idCredito"))) {
                    JsonObject r = new JsonObject();
                    r.add("id", f.get("idFiador"));
                    r.addProperty("name", Server.str(f, "nombre") + " - " + Server.str(f, "telefono"));
                    r.add("value", f.get("telefono"));
                    data.add(r);
                }
        JsonObject reply = Server.reply(data.size() == 0 ? 1 : 0, data.size() == 0 ? "Sin referencias" : data.size() + " referencia(s)");
        reply.addProperty("data", data.toString());
        return reply;
    }

    /** contrato: a one-page PDF of the contract for the document's prospect, Base64 in "b64". */
    private JsonObject contrato(JsonObject req) {
        String documento = Server.str(req, "documento");
        String nombre = "";
        for (JsonElement e : datos.getAsJsonArray("prospectos"))
            if (Server.str(e.getAsJsonObject(), "nDoc").equals(documento)) nombre = Server.str(e.getAsJsonObject(), "encabezado");
        if (documento.isEmpty() || nombre.isEmpty()) return Server.reply(1, "No hay solicitud para el documento " + documento);
        String texto = "Contrato de credito - " + empresa.getAsJsonObject("config").get("nombre").getAsString()
                + " - " + nombre + " - Documento " + documento + " - " + Sync.hoy();
        JsonObject reply = Server.reply(0, "Contrato generado para " + nombre);
        reply.addProperty("b64", Base64.getEncoder().encodeToString(pdf(texto)));
        return reply;
    }

    /** A one-page PDF showing one line of text. */
    private static byte[] pdf(String text) {
        String content = "BT /F1 12 Tf 40 780 Td (" + text.replaceAll("[()\\\\]", "").replaceAll("[^\\x20-\\x7e]", "?") + ") Tj ET";
        String[] objects = {"<< /Type /Catalog /Pages 2 0 R >>", "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
                "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 612 842] /Resources << /Font << /F1 5 0 R >> >> /Contents 4 0 R >>",
                "<< /Length " + content.length() + " >>\nstream\n" + content + "\nendstream", "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>"};
        StringBuilder out = new StringBuilder("%PDF-1.4\n");
        StringBuilder xref = new StringBuilder("xref\n0 " + (objects.length + 1) + "\n0000000000 65535 f \n");
        for (int i = 0; i < objects.length; i++) {
            xref.append(String.format("%010d 00000 n \n", out.length()));
            out.append(i + 1).append(" 0 obj\n").append(objects[i]).append("\nendobj\n");
        }
        int start = out.length();
        out.append(xref).append("trailer\n<< /Size ").append(objects.length + 1).append(" /Root 1 0 R >>\nstartxref\n").append(start).append("\n%%EOF\n");
        return out.toString().getBytes(StandardCharsets.US_ASCII);
    }

    /**
     * actividadEconomica: the data's list of economic activities, as "data"; with a document, the
     * answers it fills in the form ("respuestas"): the question the data's "otroCredito" names,
     * yes or no by the credits of the document's client.
     */
    private JsonObject actividades(JsonObject req) {
        JsonArray data = new JsonArray();
        for (JsonElement a : Sync.list(parametros, "actividadesEconomicas")) {
            JsonObject r = new JsonObject();
            r.add("respuesta", a);
            data.add(r);
        }
        JsonObject reply = Server.reply(0, data.size() + " actividades económicas");
        reply.add("data", data);
        String documento = Server.str(req, "documento");
        if (parametros.has("otroCredito") && !documento.isEmpty()) {
            JsonObject otro = parametros.getAsJsonObject("otroCredito"), fill = new JsonObject();
            fill.add("idP", otro.get("idPregunta"));
            fill.add("idR", otro.get(creditos(documento).length > 0 ? "si" : "no"));
            JsonArray respuestas = new JsonArray();
            respuestas.add(fill);
            reply.add("respuestas", respuestas);
        }
        return reply;
    }

    /** consultaSaldo: the balance and state of the credit the request's "credito" (its reference) names. */
    private JsonObject saldo(JsonObject req) {
        for (JsonObject c : Sync.rows(datos, "carteraClientes"))
            if (Server.str(c, "referencia").equals(Server.str(req, "credito"))) {
                JsonObject data = new JsonObject();
                data.addProperty("saldo", String.format(Locale.US, "%.2f", c.get("deudaTotal").getAsDouble()));
                data.addProperty("estado", c.get("enMora").getAsInt() == 1 ? "En mora" : "Al día");
                JsonObject reply = Server.reply(0, "Saldo de " + Server.str(c, "referencia"));
                reply.add("data", data);
                return reply;
            }
        return Server.reply(1, "Crédito no encontrado: " + Server.str(req, "credito"));
    }

    /**
     * The announcements of a list: with "fecha" (yyyy-MM-dd HH:mm:ss, the last reading) the count
     * of those published after it, at the start of their fechaIn (newAnuncios); without, the list.
     */
    static JsonObject anuncios(JsonArray anuncios, JsonObject req) {
        JsonObject reply = Server.reply(0, "");
        JsonArray data = new JsonArray();
        int nuevos = 0;
        for (JsonElement e : anuncios == null ? new JsonArray() : anuncios) {
            JsonObject a = Server.json(Server.hoy(e.toString()));
            if ((iso(Server.str(a, "fechaIn")) + " 00:00:00").compareTo(Server.str(req, "fecha")) > 0) nuevos++;
            data.add(a);
        }
        if (req.has("fecha")) reply.addProperty("newAnuncios", nuevos);
        else reply.add("data", data);
        return reply;
    }
}

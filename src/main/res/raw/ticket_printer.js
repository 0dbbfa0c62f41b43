/*
 * Ticket texts for the Bluetooth printer, run by libs/wireless/BT_PrinterManager through
 * libs/jvm/ScriptManager. Both functions fill the {name} placeholders of the server's template;
 * a placeholder with no value stays as it is.
 *
 * getTicket (payment receipt; template BT_Printer.ticket for a credit, ticketG for a group):
 * {monto}, {comprobante}, {moneda}, {gestor}, {tipo} (typePrint), {fecha} (dd/MM/yyyy), {hora}
 * (HH:mm), {infoE}, and any field of the credit or group ({cliente}, {referencia}, {nombre}, ...)
 * or of infoE and extras when they are objects. {name:moneda} writes the number with two
 * decimals and thousands commas, after the currency code.
 *
 * getTicketProspecto (form ticket; template FormularioG.printer): {ticket}, {fecha}, {hora}, the
 * form's fields ({nombre}, ...), and {<idPregunta>} (for example {12}) with the answer to that
 * question: its text, or the label of the chosen answers.
 */
function getTicket(template, entity, monto, comprobante, codMoneda, typePrint, gestor, infoE, extras) {
    var values = {
        monto: monto,
        comprobante: comprobante,
        moneda: codMoneda,
        gestor: gestor,
        tipo: typePrint,
        fecha: today(),
        hora: now(),
        infoE: typeof infoE == "object" ? "" : infoE
    };
    return fill(template, [values, entity, infoE, extras], function (value) {
        return (codMoneda ? codMoneda + " " : "") + number(value);
    });
}

function getTicketProspecto(template, respuestas, ticketId, formulario) {
    var values = { ticket: ticketId, fecha: today(), hora: now() };
    var list = respuestas || [];
    for (var i = 0; i < list.length; i++) {
        var text = answer(list[i], formulario);
        var id = list[i].idPregunta;
        values[id] = values[id] ? values[id] + ", " + text : text;
    }
    return fill(template, [values, formulario], number);
}

/* The written text of an answer, else the labels of the chosen answers of its question. */
function answer(r, formulario) {
    if (r.observacion) {
        return r.observacion;
    }
    var chosen = r.idRM ? String(r.idRM).split(",") : r.idRespuesta != null ? [String(r.idRespuesta)] : [];
    var preguntas = (formulario && formulario.preguntas) || [];
    var labels = [];
    for (var p = 0; p < preguntas.length; p++) {
        if (preguntas[p].idPregunta != r.idPregunta) {
            continue;
        }
        var opciones = preguntas[p].respuestas || [];
        for (var o = 0; o < opciones.length; o++) {
            if (chosen.indexOf(String(opciones[o].idRespuesta)) >= 0) {
                labels.push(opciones[o].respuesta);
            }
        }
    }
    return labels.length ? labels.join(", ") : r.idRespuestaT || "";
}

function fill(template, sources, money) {
    return String(template == null ? "" : template).replace(/\{(\w+)(?::(\w+))?\}/g, function (all, name, format) {
        for (var i = 0; i < sources.length; i++) {
            var source = sources[i];
            if (source && typeof source == "object" && source[name] != null) {
                return format == "moneda" ? money(source[name]) : String(source[name]);
            }
        }
        return all;
    });
}

function number(value) {
    var n = parseFloat(String(value).replace(/,/g, ""));
    if (isNaN(n)) {
        return String(value);
    }
    var fixed = n.toFixed(2).split(".");
    return fixed[0].replace(/\B(?=(\d{3})+(?!\d))/g, ",") + "." + fixed[1];
}

function today() {
    var d = new Date();
    return pad(d.getDate()) + "/" + pad(d.getMonth() + 1) + "/" + d.getFullYear();
}

function now() {
    var d = new Date();
    return pad(d.getHours()) + ":" + pad(d.getMinutes());
}

function pad(n) {
    return (n < 10 ? "0" : "") + n;
}

/*
 * WhatsApp message of a credit, run by libs/jvm/ScriptManager for Fragments/Gestion.
 * getMessage fills the {name} placeholders of the server's template (Whatsapp.COB, CFD or CPR):
 * {fiador} the guarantor's name, {fecha} today's date (dd/MM/yyyy), {infoE} the extra text, and
 * any field of the credit ({cliente}, {referencia}, {diasCapitalMora}, {pagoParaEstarAlDia}, ...)
 * or of infoE when it is an object. {name:moneda} writes the number in the format of
 * currencySample (1000.01 in the user's currency, for example "$1,000.01"). A placeholder with
 * no value stays as it is.
 */
function getMessage(template, cartera, nombreFiador, infoE, currencySample) {
    var values = {
        fiador: nombreFiador,
        fecha: today(),
        infoE: typeof infoE == "object" ? "" : infoE
    };
    return fill(template, [values, cartera, infoE], function (value) {
        return currency(value, currencySample);
    });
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

/* The sample "1000.01" as the user's locale writes it gives the prefix, separators and suffix. */
function currency(value, sample) {
    var parts = /^(.*?)1(\D?)000(\D)01(.*)$/.exec(sample || "") || ["", "", ",", ".", ""];
    return parts[1] + number(value, parts[2], parts[3]) + parts[4];
}

function number(value, thousands, decimal) {
    var n = parseFloat(String(value).replace(/,/g, ""));
    if (isNaN(n)) {
        return String(value);
    }
    var fixed = n.toFixed(2).split(".");
    return fixed[0].replace(/\B(?=(\d{3})+(?!\d))/g, thousands) + decimal + fixed[1];
}

function today() {
    var d = new Date();
    return pad(d.getDate()) + "/" + pad(d.getMonth() + 1) + "/" + d.getFullYear();
}

function pad(n) {
    return (n < 10 ? "0" : "") + n;
}

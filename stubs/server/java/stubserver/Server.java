package stubserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Replacement server (stand-in for the vendor host and the company's server, which can't be had):
 * answers the app's calls from a JSON state, stubserver/data.json, or the file the property
 * stubserver.state names (loaded from it when it exists and saved to it after each change).
 * <p>
 * Vendor host (Data.urlAWS): AWS_CD.ServiceApp.svc/GetSecureData, GetData (announcements),
 * imageAnuncio and the logos under img/ALIAS/.
 * Company server (wUrl = ALIAS/api/): login, restoreSession, logout2, cambiarClave (request2
 * envelope), PUK (plain JSON) and the calls in the request1 envelope, whose session it checks:
 * submitStamp, enviarRutaStamp, submitImageStamp (Sync), consultaTercerosStamp (Terceros);
 * ALIAS/img/NAME serves the company's and the received images and ALIAS/api/document/ID/0/TOKEN a
 * prospect's document; socket.io on a port of its own, the IOUrl (Socket). Keys and envelopes are the app's: AES/CBC with a
 * 32-character key repeated from the company code, its ID, the session token and the UTC minute,
 * which the server tries over a window of minutes.
 */
public class Server {

    private static final Gson gson = new GsonBuilder().setPrettyPrinting().create();
    private static final SecureRandom random = new SecureRandom();
    private static final Pattern HOY = Pattern.compile("\\{hoy([+-]\\d+)?}");

    private final HttpServer http;
    private final Socket socket;
    private final File stateFile;
    private final JsonObject state;
    /** HTTP requests and socket events being answered, for the tests' driver to wait on. */
    final AtomicInteger busy = new AtomicInteger();

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : Integer.getInteger("stubserver.port", 8080);
        Server server = start(port);
        System.out.println("stubserver: http://127.0.0.1:" + server.port() + "/");
    }

    public static Server start(int port) throws Exception {
        return new Server(port);
    }

    private Server(int port) throws Exception {
        String path = System.getProperty("stubserver.state");
        stateFile = path == null || path.isEmpty() ? null : new File(path);
        if (stateFile != null && stateFile.exists()) {
            state = JsonParser.parseString(Files.readString(stateFile.toPath())).getAsJsonObject();
        } else {
            try (InputStream in = Server.class.getResourceAsStream("data.json")) {
                state = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
            }
        }
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", ex -> {
            busy.incrementAndGet();
            try {
                handle(ex);
            } finally {
                busy.decrementAndGet();
            }
        });
        http.start();
        socket = new Socket(this, Integer.getInteger("stubserver.ioPort", 0));
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
        socket.stop();
    }

    /** Whether a request or a socket event is being answered. */
    public boolean busy() {
        return busy.get() > 0;
    }

    /** Sends new_message {username, message} over the socket to every connected user but username (the app's token). */
    public void mensaje(String username, String message) {
        socket.mensaje(username, message, null);
    }

    /** The socket's work for a session's user, under the state's lock; the state saved after. */
    synchronized JsonObject socket(JsonObject empresa, JsonObject user, java.util.function.Function<Sync, JsonObject> work) {
        JsonObject reply = work.apply(new Sync(empresa, user));
        save();
        return json(hoy(reply.toString()));
    }

    /** {company, user} of the live session with this token and gestor, or null. */
    synchronized JsonObject[] sesion(String token, String idGestor) {
        for (JsonElement e : state.getAsJsonArray("empresas"))
            for (JsonElement x : e.getAsJsonObject().getAsJsonArray("sesiones")) {
                JsonObject session = x.getAsJsonObject();
                if (str(session, "token").equals(token) && str(session, "idGestor").equals(idGestor) && session.get("activa").getAsBoolean())
                    return new JsonObject[]{e.getAsJsonObject(), gestor(e.getAsJsonObject(), session.get("idGestor").getAsInt())};
            }
        return null;
    }

    /** The rows a user sent that the server keeps, by list: the upload's (e.g. "registroActividades", "pagos", "imagenes"), "ruta", "pagoCuota"; copies. */
    public synchronized List<JsonObject> stored(String user, String list) {
        List<JsonObject> rows = new ArrayList<>();
        for (JsonElement e : state.getAsJsonArray("empresas"))
            if (usuario(e.getAsJsonObject(), user) != null)
                for (JsonElement r : new Sync(e.getAsJsonObject(), usuario(e.getAsJsonObject(), user)).recibido(list)) rows.add(r.getAsJsonObject().deepCopy());
        return rows;
    }

    private String base() {
        return "http://127.0.0.1:" + port() + "/";
    }

    /**
     * Routing: /AWS_CD.ServiceApp.svc/ACTION (GetSecureData; GetData, the vendor's announcements,
     * plain JSON; imageAnuncio/ID/a), /img/ALIAS/FILE, /ALIAS/api/ACTION, /ALIAS/img/FILE.
     */
    private void handle(HttpExchange ex) {
        try {
            String[] p = ex.getRequestURI().getPath().substring(1).split("/");
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            String reply;
            synchronized (this) {
                if (p[0].equals("AWS_CD.ServiceApp.svc") && p.length > 1 && p[1].equals("GetSecureData")) {
                    reply = getSecureData(body);
                } else if (p[0].equals("AWS_CD.ServiceApp.svc") && p.length > 1 && p[1].equals("GetData")) {
                    reply = Terceros.anuncios(state.getAsJsonArray("anuncios"), JsonParser.parseString(body).getAsJsonObject()).toString();
                } else if (p[0].equals("AWS_CD.ServiceApp.svc") && p.length == 4 && p[1].equals("imageAnuncio")) {
                    JsonObject anuncio = Sync.find(state.getAsJsonArray("anuncios"), "idAnuncio", Integer.valueOf(p[2]));
                    file(ex, anuncio == null ? "" : str(anuncio, "urlImagen"));
                    return;
                } else if (p[0].equals("img") && p.length == 3) {
                    file(ex, p[1] + "/" + p[2]);
                    return;
                } else if (p.length == 3 && p[1].equals("img") && guardada(empresa(p[0]), p[2]) != null) {
                    send(ex, 200, p[2].endsWith(".png") ? "image/png" : "image/jpeg", guardada(empresa(p[0]), p[2]));
                    return;
                } else if (p.length == 3 && p[1].equals("img")) {
                    file(ex, p[0] + "/" + p[2]);
                    return;
                } else if (p.length == 6 && p[1].equals("api") && p[2].equals("document") && empresa(p[0]) != null) {
                    file(ex, p[0] + "/" + documento(empresa(p[0]), p[3], p[5]));
                    return;
                } else if (p.length == 3 && p[1].equals("api") && empresa(p[0]) != null) {
                    reply = api(empresa(p[0]), p[2], body);
                } else {
                    send(ex, 404, "text/plain", "No encontrado".getBytes(StandardCharsets.UTF_8));
                    return;
                }
            }
            send(ex, 200, "text/plain; charset=utf-8", reply.getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            e.printStackTrace();
            try {
                send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
            } catch (Exception ignored) {
            }
        }
    }

    private void send(HttpExchange ex, int status, String type, byte[] bytes) throws Exception {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** A company's file: its logos and images, resources stubserver/ALIAS/NAME. */
    private void file(HttpExchange ex, String name) throws Exception {
        try (InputStream in = name.contains("..") || name.isEmpty() ? null : Server.class.getResourceAsStream(name)) {
            if (in == null) {
                send(ex, 404, "text/plain", "No encontrado".getBytes(StandardCharsets.UTF_8));
            } else {
                send(ex, 200, name.endsWith(".pdf") ? "application/pdf" : "image/png", in.readAllBytes());
            }
        }
    }

    /** The file of a prospect's document (DocProspecto) by its idPreguntaRS, for a live session's token; "-" for none. */
    private String documento(JsonObject empresa, String idPreguntaRS, String token) {
        boolean live = false;
        for (JsonElement e : empresa.getAsJsonArray("sesiones"))
            live |= str(e.getAsJsonObject(), "token").equals(token) && e.getAsJsonObject().get("activa").getAsBoolean();
        for (JsonElement p : live ? empresa.getAsJsonObject("datos").getAsJsonArray("prospectos") : new JsonArray())
            for (JsonElement d : p.getAsJsonObject().getAsJsonArray("b64Url"))
                if (str(d.getAsJsonObject(), "idPreguntaRS").equals(idPreguntaRS)) return str(d.getAsJsonObject(), "respuesta");
        return "-";
    }

    /**
     * GetSecureData: {a: Base64 of the code's first two characters, b: Base64 of its tenth, c:
     * AES of {"apiKey":CODE,"action":"Login"} with the key from CODE and the minute}. The reply,
     * ResponseEmpresa, goes back with the same key; an unknown code gets a plain error.
     */
    private String getSecureData(String body) {
        JsonObject req = JsonParser.parseString(unbase64(unpre(body))).getAsJsonObject();
        String a = unbase64(req.get("a").getAsString()), b = unbase64(req.get("b").getAsString());
        for (JsonElement e : state.getAsJsonArray("empresas")) {
            JsonObject empresa = e.getAsJsonObject();
            String code = empresa.get("codigo").getAsString();
            if (!code.startsWith(a) || code.length() < 10 || !code.substring(9, 10).equals(b)) continue;
            for (String t : minutes()) {
                String key = rep32(code + t);
                JsonObject inner = json(decrypt(req.get("c").getAsString(), key));
                if (inner != null && inner.has("apiKey") && inner.get("apiKey").getAsString().equals(code)) {
                    JsonObject conf = empresa.getAsJsonObject("config").deepCopy();
                    conf.addProperty("wUrl", base() + conf.get("wUrl").getAsString());
                    conf.addProperty("IOUrl", "http://localhost:" + socket.port() + "/");
                    conf.addProperty("fecha", new SimpleDateFormat("dd/MM/yyyy").format(new Date()));
                    JsonObject reply = reply(0, "");
                    reply.add("data", conf);
                    return encrypt(reply.toString(), key);
                }
            }
        }
        return reply(1, "Código de empresa no válido").toString();
    }

    /** The company server's calls; request2 ones answer with the envelope's key. */
    private String api(JsonObject empresa, String action, String body) {
        String code = empresa.get("codigo").getAsString();
        String id = empresa.getAsJsonObject("config").get("ID").getAsString();
        if (action.equals("PUK")) return puk(empresa, JsonParser.parseString(body).getAsJsonObject());
        if (action.equals("submitImageStamp") && body.trim().startsWith("{")) return imagenes(empresa, JsonParser.parseString(body).getAsJsonObject());
        JsonObject env = JsonParser.parseString(unbase64(unpre(body))).getAsJsonObject();
        String token = env.get("token").getAsString(), enc = env.get("req").getAsString();
        if (action.equals("login") || action.equals("restoreSession") || action.equals("logout2") || action.equals("cambiarClave")) {
            for (String t : minutes()) {
                String key = rep32(code + id + t), stamp = decrypt(token, key);
                JsonObject req = stamp != null && stamp.matches("\\d{12}") ? json(decrypt(enc, key)) : null;
                if (req == null) continue;
                JsonObject reply;
                if (action.equals("login")) reply = login(empresa, req);
                else if (action.equals("restoreSession")) reply = restoreSession(empresa, req);
                else if (action.equals("logout2")) reply = logout(empresa, req);
                else reply = cambiarClave(empresa, req);
                save();
                return encrypt(hoy(reply.toString()), key);
            }
            return reply(501, "No se pudo leer la solicitud").toString();
        }
        // request1: token = AES("t,idGestor,idToken") with the minute's key, req = AES(call) with the session's
        for (String t : minutes()) {
            String stamp = decrypt(token, rep32(code + id + t));
            if (stamp == null || !stamp.startsWith(t + ",")) continue;
            String[] s = stamp.split(",");
            JsonObject session = sesion(empresa, Integer.parseInt(s[2]));
            if (session == null || session.get("idGestor").getAsInt() != Integer.parseInt(s[1])) break;
            String key = rep32(session.get("token").getAsString());
            if (!session.get("activa").getAsBoolean()) return encrypt(reply(4, "Sesión finalizada").toString(), key);
            JsonObject req = json(decrypt(enc, key));
            if (req == null) return encrypt(reply(501, "No se pudo leer la solicitud").toString(), key);
            JsonObject reply = call(empresa, gestor(empresa, session.get("idGestor").getAsInt()), action, req, env);
            save();
            return encrypt(hoy(reply.toString()), key);
        }
        return encrypt(reply(4, "Sesión no válida").toString(), rep32(code + id));
    }

    /** The calls of a live session: sync, route, image chunks, third-party queries. */
    private JsonObject call(JsonObject empresa, JsonObject user, String action, JsonObject req, JsonObject env) {
        Sync sync = new Sync(empresa, user);
        if (action.equals("submitStamp")) return sync.submit(req);
        if (action.equals("enviarRutaStamp")) return sync.ruta(req);
        if (action.equals("submitImageStamp")) return sync.parte(req, env.get("n").getAsInt(), str(env, "b64"));
        if (action.equals("consultaTercerosStamp")) return new Terceros(empresa, user).consulta(req);
        return reply(1, "Servicio no disponible: " + action);
    }

    /**
     * submitImageStamp as DB.submitImageByte posts it: plain JSON {parcial, files: [FileActividad
     * with its whole b64]}, each file one its gestor announced in a sync; a plain Response2 back.
     */
    private String imagenes(JsonObject empresa, JsonObject body) {
        int count = 0;
        for (JsonObject f : Sync.rows(body, "files")) {
            JsonObject user = f.has("idGestor") ? gestor(empresa, f.get("idGestor").getAsInt()) : null;
            JsonObject record = user == null ? null : new Sync(empresa, user).imagen(Sync.num(f, "idImagenS"));
            if (record == null || record.has("archivo")) return reply(1, "Imagen no registrada: " + Sync.num(f, "idImagenS")).toString();
            new Sync(empresa, user).imagen(record, str(f, "b64"));
            count++;
        }
        save();
        return reply(0, count + " imágenes recibidas").toString();
    }

    /** An image the app sent, by the name it was stored under (Sync.imagen), else null. */
    private byte[] guardada(JsonObject empresa, String archivo) {
        for (JsonElement u : empresa == null ? new JsonArray() : empresa.getAsJsonArray("usuarios"))
            for (JsonObject f : Sync.rows(new Sync(empresa, u.getAsJsonObject()).recibido("imagenes")))
                if (str(f, "archivo").equals(archivo)) return Base64.getDecoder().decode(str(f, "b64"));
        return null;
    }

    /**
     * login: user, password and app version against the data; the reply carries the company's
     * data, the user's own lists and a new session.
     */
    private JsonObject login(JsonObject empresa, JsonObject req) {
        JsonObject user = usuario(empresa, str(req, "usuario"));
        if (user == null || !str(user, "clave").equals(str(req, "clave")))
            return reply(1, "Usuario o clave incorrectos");
        if (version(str(req, "version")) < version(str(empresa.getAsJsonObject("config"), "version")))
            return reply(402, "Hay una nueva versión de la aplicación, favor actualizar");
        if (user.get("claveExpirada").getAsBoolean())
            return reply(2, "Su clave ha expirado, favor cambiarla");
        JsonObject reply = empresa.getAsJsonObject("datos").deepCopy();
        for (String key : user.getAsJsonObject("datos").keySet())
            reply.add(key, user.getAsJsonObject("datos").get(key).deepCopy());
        JsonObject session = nuevaSesion(empresa, user);
        JsonObject usuario = user.getAsJsonObject("perfil").deepCopy();
        usuario.add("token", session.get("token"));
        usuario.add("idToken", session.get("idToken"));
        reply.add("usuario", usuario);
        reply.addProperty("error", 0);
        reply.addProperty("message", "Bienvenido " + str(usuario, "gestor"));
        return reply;
    }

    private JsonObject restoreSession(JsonObject empresa, JsonObject req) {
        JsonObject user = gestor(empresa, req.get("idGestor").getAsInt());
        if (user == null || !str(user, "clave").equals(str(req, "clave")))
            return reply(1, "Clave incorrecta");
        JsonObject session = nuevaSesion(empresa, user);
        JsonObject reply = reply(0, "Sesión restablecida");
        reply.add("sessionid", session.get("token"));
        reply.add("token", session.get("token"));
        reply.add("idToken", session.get("idToken"));
        return reply;
    }

    private JsonObject logout(JsonObject empresa, JsonObject req) {
        for (JsonElement e : empresa.getAsJsonArray("sesiones")) {
            JsonObject session = e.getAsJsonObject();
            if (str(session, "token").equals(str(req, "sessionid")) && req.has("idGestor")
                    && session.get("idGestor").getAsInt() == req.get("idGestor").getAsInt()) {
                session.addProperty("activa", false);
                return reply(0, "Sesión finalizada");
            }
        }
        return reply(4, "Sesión no encontrada");
    }

    private JsonObject cambiarClave(JsonObject empresa, JsonObject req) {
        JsonObject user = usuario(empresa, str(req, "usuario"));
        if (user == null || !str(user, "clave").equals(str(req, "claveActual")))
            return reply(1, "Usuario o clave actual incorrectos");
        if (str(req, "claveNueva").isEmpty() || str(req, "claveNueva").equals(str(req, "claveActual")))
            return reply(1, "La clave nueva debe ser distinta de la actual");
        user.addProperty("clave", str(req, "claveNueva"));
        user.addProperty("claveExpirada", false);
        return reply(0, "Clave modificada");
    }

    /** PUK: plain JSON in; the reply, with the user's PIN, under the gestor's session key. */
    private String puk(JsonObject empresa, JsonObject req) {
        String key = rep32(empresa.get("codigo").getAsString() + empresa.getAsJsonObject("config").get("ID").getAsString());
        JsonObject user = req.has("idGestor") ? gestor(empresa, req.get("idGestor").getAsInt()) : null;
        if (user == null) return encrypt(reply(1, "Gestor no encontrado").toString(), key);
        for (JsonElement e : empresa.getAsJsonArray("sesiones")) {
            JsonObject session = e.getAsJsonObject();
            if (session.get("idGestor").equals(user.getAsJsonObject("perfil").get("idGestor")) && session.get("activa").getAsBoolean())
                key = rep32(str(session, "token"));
        }
        if (!str(user, "PUK").equals(str(req, "clave"))) return encrypt(reply(1, "PUK incorrecto").toString(), key);
        JsonObject reply = reply(0, "PIN restablecido");
        JsonObject usuario = new JsonObject();
        usuario.add("PIN", user.getAsJsonObject("perfil").get("PIN"));
        reply.add("usuario", usuario);
        return encrypt(reply.toString(), key);
    }

    /**
     * State
     */

    private JsonObject empresa(String alias) {
        for (JsonElement e : state.getAsJsonArray("empresas"))
            if (str(e.getAsJsonObject().getAsJsonObject("config"), "alias").equals(alias)) return e.getAsJsonObject();
        return null;
    }

    private JsonObject usuario(JsonObject empresa, String name) {
        for (JsonElement e : empresa.getAsJsonArray("usuarios"))
            if (str(e.getAsJsonObject(), "usuario").equalsIgnoreCase(name)) return e.getAsJsonObject();
        return null;
    }

    private JsonObject gestor(JsonObject empresa, int idGestor) {
        for (JsonElement e : empresa.getAsJsonArray("usuarios"))
            if (e.getAsJsonObject().getAsJsonObject("perfil").get("idGestor").getAsInt() == idGestor) return e.getAsJsonObject();
        return null;
    }

    private JsonObject sesion(JsonObject empresa, int idToken) {
        for (JsonElement e : empresa.getAsJsonArray("sesiones"))
            if (e.getAsJsonObject().get("idToken").getAsInt() == idToken) return e.getAsJsonObject();
        return null;
    }

    private JsonObject nuevaSesion(JsonObject empresa, JsonObject user) {
        JsonArray sessions = empresa.getAsJsonArray("sesiones");
        int idToken = 1;
        for (JsonElement e : sessions) idToken = Math.max(idToken, e.getAsJsonObject().get("idToken").getAsInt() + 1);
        StringBuilder token = new StringBuilder();
        String chars = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
        while (token.length() < 24) token.append(chars.charAt(random.nextInt(chars.length())));
        JsonObject session = new JsonObject();
        session.addProperty("idToken", idToken);
        session.addProperty("token", token.toString());
        session.add("idGestor", user.getAsJsonObject("perfil").get("idGestor"));
        session.addProperty("activa", true);
        sessions.add(session);
        return session;
    }

    private void save() {
        if (stateFile == null) return;
        try {
            Files.writeString(stateFile.toPath(), gson.toJson(state));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Helpers
     */

    static JsonObject reply(int error, String message) {
        JsonObject reply = new JsonObject();
        reply.addProperty("error", error);
        reply.addProperty("message", message);
        return reply;
    }

    static String str(JsonObject o, String name) {
        return o.has(name) && !o.get(name).isJsonNull() ? o.get(name).getAsString() : "";
    }

    private static double version(String v) {
        try {
            return Double.parseDouble(v);
        } catch (Exception e) {
            return 0;
        }
    }

    /** Dates in the data as {hoy}, {hoy-1}, {hoy+3}: dd/MM/yyyy of today plus that many days. */
    static String hoy(String json) {
        Matcher m = HOY.matcher(json);
        StringBuilder out = new StringBuilder();
        while (m.find()) {
            Calendar c = Calendar.getInstance();
            if (m.group(1) != null) c.add(Calendar.DATE, Integer.parseInt(m.group(1)));
            m.appendReplacement(out, new SimpleDateFormat("dd/MM/yyyy").format(c.getTime()));
        }
        return m.appendTail(out).toString();
    }

    /** The UTC minutes yyyyMMddHHmm the app may have used: now-5 to now+2. */
    private static String[] minutes() {
        SimpleDateFormat f = new SimpleDateFormat("yyyyMMddHHmm");
        f.setTimeZone(TimeZone.getTimeZone("GMT"));
        String[] list = new String[8];
        long now = System.currentTimeMillis();
        for (int i = 0; i < list.length; i++) list[i] = f.format(new Date(now + (i < 6 ? -i : i - 5) * 60000L));
        return list;
    }

    private static String rep32(String s) {
        StringBuilder b = new StringBuilder();
        while (b.length() < 32) b.append(s);
        return b.substring(0, 32);
    }

    private static String unpre(String body) {
        String s = body.trim();
        if (s.startsWith("<pre>")) s = s.substring(5);
        if (s.endsWith("</pre>")) s = s.substring(0, s.length() - 6);
        return s.trim();
    }

    private static String unbase64(String s) {
        return new String(Base64.getMimeDecoder().decode(s), StandardCharsets.UTF_8);
    }

    static JsonObject json(String s) {
        try {
            return s == null ? null : JsonParser.parseString(s).getAsJsonObject();
        } catch (Exception e) {
            return null;
        }
    }

    private static Cipher cipher(int mode, String key) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(mode, new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "AES"),
                new IvParameterSpec(key.substring(0, 16).getBytes(StandardCharsets.UTF_8)));
        return cipher;
    }

    static String encrypt(String text, String key) {
        try {
            return Base64.getEncoder().encodeToString(cipher(Cipher.ENCRYPT_MODE, key).doFinal(text.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** null when the key doesn't fit. */
    static String decrypt(String b64, String key) {
        try {
            return new String(cipher(Cipher.DECRYPT_MODE, key).doFinal(Base64.getMimeDecoder().decode(b64)), StandardCharsets.UTF_8);
        } catch (Exception e) {
            return null;
        }
    }
}

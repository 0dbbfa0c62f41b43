package stubserver;

import com.corundumstudio.socketio.Configuration;
import com.corundumstudio.socketio.SocketIOClient;
import com.corundumstudio.socketio.SocketIOServer;
import com.corundumstudio.socketio.Transport;
import com.corundumstudio.socketio.listener.DataListener;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.ServerSocket;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The replacement server's socket.io side (socket.io 1.x, the app's WS client): a connection
 * with the query token and idGestor of a live session gets "connected"; "nueva_gestion" is a sync
 * answered with "s_ac"; "new_image" stores the image and answers "s_img" {idImagen}; "new_message"
 * goes to the other connected users as {username, message}. It offers long polling only: the
 * app's client (socket.io-client 0.6.0) was seen to lose an event emitted while it upgraded the
 * connection to a WebSocket.
 */
class Socket {

    private final Server server;
    private final SocketIOServer io;

    Socket(Server server, int port) throws Exception {
        this.server = server;
        if (port == 0) try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        Configuration config = new Configuration();
        config.setHostname("127.0.0.1");
        config.setPort(port);
        config.setTransports(Transport.POLLING);
        config.setMaxFramePayloadLength(64 * 1024 * 1024);
        config.setMaxHttpContentLength(64 * 1024 * 1024);
        config.setAuthorizationListener(data -> sesion(data.getSingleUrlParam("token"), data.getSingleUrlParam("idGestor")) != null);
        io = new SocketIOServer(config);
        io.addConnectListener(client -> client.sendEvent("connected", "ok"));
        io.addEventListener("nueva_gestion", String.class, counted((client, data, ack) -> {
            JsonObject[] s = sesion(client);
            if (s != null) client.sendEvent("s_ac", server.socket(s[0], s[1], sync -> sync.submit(JsonParser.parseString(data).getAsJsonObject())).toString());
        }));
        io.addEventListener("new_image", String.class, counted((client, data, ack) -> {
            JsonObject[] s = sesion(client);
            if (s == null) return;
            JsonObject f = JsonParser.parseString(data).getAsJsonObject();
            server.socket(s[0], s[1], sync -> {
                JsonObject record = f.deepCopy();
                record.addProperty("idImagenS", Sync.next(sync.recibido("imagenes"), "idImagenS"));
                sync.recibido("imagenes").add(record);
                sync.imagen(record, Server.str(f, "b64"));
                return record;
            });
            Map<String, Object> reply = new LinkedHashMap<>();
            reply.put("idImagen", f.get("idImagen").getAsInt());
            client.sendEvent("s_img", reply);
        }));
        io.addEventListener("new_message", Object.class, counted((client, data, ack) -> {
            Object message = data instanceof Map ? ((Map<?, ?>) data).get("message") : data;
            mensaje(client.getHandshakeData().getSingleUrlParam("token"), String.valueOf(message), client);
        }));
        io.start();
    }

    /** The listener, counted in the server's busy while it runs; what it throws is printed. */
    private <T> DataListener<T> counted(DataListener<T> listener) {
        return (client, data, ack) -> {
            server.busy.incrementAndGet();
            try {
                listener.onData(client, data, ack);
            } catch (RuntimeException e) {
                e.printStackTrace();
                throw e;
            } finally {
                server.busy.decrementAndGet();
            }
        };
    }

    int port() {
        return io.getConfiguration().getPort();
    }

    void stop() {
        io.stop();
    }

    /** new_message {username, message} to every connected user but the sender. */
    void mensaje(String username, String message, SocketIOClient sender) {
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("username", username);
        data.put("message", message);
        for (SocketIOClient client : io.getAllClients())
            if (client != sender && !username.equals(client.getHandshakeData().getSingleUrlParam("token"))) client.sendEvent("new_message", data);
    }

    private JsonObject[] sesion(SocketIOClient client) {
        return sesion(client.getHandshakeData().getSingleUrlParam("token"), client.getHandshakeData().getSingleUrlParam("idGestor"));
    }

    /** The company and the user of a live session with this token and gestor, or null. */
    private JsonObject[] sesion(String token, String idGestor) {
        return server.sesion(token, idGestor);
    }
}

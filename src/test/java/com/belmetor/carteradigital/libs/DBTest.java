/*
 * Robolectric tests of the local database layer and of one server request: one test inserts,
 * reads, updates and deletes a CarteraClientes row, one reads the CarteraAll view built over four
 * tables, and one sends a request through confUpdate to a local HTTP listener and checks both the
 * reply handed to the listener and the body the listener got. The listener is started once for the
 * whole class and its port is published as a system property before any test runs. Each test
 * starts after deleteDatabase and openOrcreateDatabase, so no rows carry over from another test.
 */
package com.belmetor.carteradigital.libs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.util.Base64;

import com.belmetor.carteradigital.libs.dataDB.model.CarteraAll;
import com.belmetor.carteradigital.libs.dataDB.model.CarteraClientes;
import com.belmetor.carteradigital.libs.dataDB.model.ClientesCampania;
import com.belmetor.carteradigital.libs.dataDB.model.OrganizacionesLocales;
import com.belmetor.carteradigital.libs.dataDB.model.Prospecto;
import com.belmetor.carteradigital.libs.dataDB.model.Solicitudes;
import com.belmetor.carteradigital.libs.dataDB.responses.ResponseEmpresa;
import com.sun.net.httpserver.HttpServer;

import org.apache.commons.io.IOUtils;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.InetSocketAddress;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class DBTest {

    private static HttpServer server;
    /**
     * Method and body of the last request, written on the server's thread and read by the test
     * only after the reply has reached the listener.
     */
    private static String received;
    private Data data;

    @BeforeClass
    public static void startServer() throws Exception {
        // Data reads its fixed host from this setting, so the request reaches this listener
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            received = exchange.getRequestMethod() + " " + IOUtils.toString(exchange.getRequestBody(), StandardCharsets.UTF_8);
            String json = "{\"error\":0,\"message\":\"ok\",\"data\":{\"ID\":9,\"nombre\":\"Banco Sur\"}}";
            // The reply is the JSON URL-encoded and then Base64 without line breaks; for example
            // "Banco Sur" becomes "Banco+Sur" before the Base64 step, and the test expects it back
            // intact.
            byte[] reply = Base64.encodeToString(URLEncoder.encode(json, "UTF-8").getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP).getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, reply.length);
            exchange.getResponseBody().write(reply);
            exchange.close();
        });
        server.start();
        // Set after start() so that getAddress() reports the port actually bound; the trailing
        // slash makes the host a base URL.
        System.setProperty("carteradigital.urlAWS", "http://127.0.0.1:" + server.getAddress().getPort() + "/");
    }

    @AfterClass
    public static void stopServer() {
        server.stop(0);
    }

    @Before
    public void openDatabase() {
        data = new Data(RuntimeEnvironment.getApplication());
        // Deleting first leaves an empty database, so getMax and the counts below see only rows
        // written by the current test.
        data.deleteDatabase();
        data.openOrcreateDatabase();
    }

    @Test
    public void rowRoundTrip() {
        data.createTable(CarteraClientes.class, OrganizacionesLocales.class);
        CarteraClientes row = new CarteraClientes();
        // As checked after the update, getMax gives one past the stored idCredito, so here it
        // yields a key that is not taken yet.
        row.idCredito = new CarteraClientes().getMax();
        // The apostrophe checks that a quote inside a text value survives the round trip.
        row.cliente = "Ana O'Neil";
        row.capitalMora = 12.5;
        assertTrue(row.insert());

        CarteraClientes read = new CarteraClientes().getCC(row.idCredito, 1);
        assertEquals("Ana O'Neil", read.cliente);
        assertEquals(12.5, read.capitalMora, 0);
        // With the second argument 1 an unset idGrupoAdesco reads as null; with 0, as the next
        // line shows, it reads as 0.
        assertNull(read.idGrupoAdesco);
        assertEquals(Integer.valueOf(0), new CarteraClientes().getCC(row.idCredito, 0).idGrupoAdesco);

        read.cliente = "Ana";
        read.idGrupoAdesco = 4;
        assertTrue(read.update());
        assertEquals(Integer.valueOf(4), new CarteraClientes().getCC(row.idCredito, 1).idGrupoAdesco);
        assertEquals(row.idCredito + 1, new CarteraClientes().getMax());

        read.delete();
        // A row that is not found comes back as an object with idCredito -1, not as null.
        assertEquals(-1, new CarteraClientes().getCC(row.idCredito, 1).idCredito);
    }

    @Test
    public void carteraAllUnitesItsFourTables() {
        data.createTable(CarteraClientes.class);
        data.createTable(ClientesCampania.class);
        data.createTable(Prospecto.class);
        data.createTable(Solicitudes.class);
        data.createUnionView(CarteraAll.class, CarteraClientes.class, ClientesCampania.class, Prospecto.class, Solicitudes.class);
        CarteraClientes cliente = new CarteraClientes();
        cliente.idCredito = 1;
        cliente.referencia = "R1";
        ClientesCampania campania = new ClientesCampania();
        campania.idClienteCampania = 2;
        campania.idCampania = 5;
        Prospecto prospecto = new Prospecto();
        prospecto.idProspecto = 3;
        Solicitudes solicitud = new Solicitudes();
        solicitud.idSolicitud = 4;
        solicitud.montoSolicitado = 250.5f;
        assertTrue(cliente.insert() && campania.insert() && prospecto.insert() && solicitud.insert());

        // One row from each of the four tables.
        assertEquals(4, new CarteraAll().selectCount());
        // Only the ClientesCampania row sets idCampania, so the other three rows read it as null.
        assertEquals(3, new CarteraAll().selectCount("where idCampania is null"));
        assertEquals(1, new CarteraAll().selectCount("where prospecto=1 and idProspecto=3"));
        CarteraAll read = new CarteraAll().select("where solicitud=1");
        assertEquals(4, read.idSolicitud);
        // referencia exists only in CarteraClientes, yet the Solicitudes row reads it as an empty
        // string, not null.
        assertEquals("", read.referencia);
        assertEquals(250.5f, read.montoSolicitado, 0);
    }

    @Test
    public void requestGoesThroughSubmitToOnFinished() throws Exception {
        // A one-slot array lets the anonymous listener hand its result back to the test.
        final Object[] result = new Object[1];
        data.confUpdate("10.0.0.1", new DB.Listener() {
            @Override
            public void onLoad(Object msg) {
            }

            @Override
            public void onFinished(Object o) {
                result[0] = o;
            }

            @Override
            public void onProgress(int percent) {
            }
        });
        // Waits at most 500 × 10 ms = 5 s; idling the main looper runs callbacks posted to it,
        // which would otherwise never run in this test.
        for (int i = 0; i < 500 && result[0] == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }

        ResponseEmpresa empresa = (ResponseEmpresa) result[0];
        assertEquals(0, empresa.error);
        assertEquals("Banco Sur", empresa.data.nombre);
        assertTrue(received.startsWith("POST <pre>"));
        // "POST <pre>" is 10 characters, so cutting those and the last six characters leaves the
        // Base64 text of the request body.
        String sent = new String(Base64.decode(received.substring(10, received.length() - 6), Base64.DEFAULT), StandardCharsets.UTF_8);
        // The host passed to confUpdate travels in the JSON under the key "a".
        assertTrue(sent.contains("\"a\":\"10.0.0.1\""));
    }
}

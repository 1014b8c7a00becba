package lib.smart.frame.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.junit.After;
import org.junit.Test;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import standin.AppTest;
import standin.ShadowGameJNILib;
import standin.ShadowWrapJNI;

/** HTTP requests against a local server. */
public class CoreHttpClientConnectionTest extends AppTest {
    private HttpServer server;

    /** Answers "method|query|body|X-Test|Authorization", asking for basic auth on /auth. */
    private static final HttpHandler ECHO = (HttpExchange exchange) -> {
        String auth = exchange.getRequestHeaders().getFirst("Authorization");
        if (exchange.getRequestURI().getPath().equals("/slow")) {
            try { Thread.sleep(1000); } catch (InterruptedException e) { }
        }
        if (exchange.getRequestURI().getPath().equals("/auth") && auth == null) {
            exchange.getResponseHeaders().add("WWW-Authenticate", "Basic realm=\"test\"");
            exchange.sendResponseHeaders(401, -1);
            exchange.close();
            return;
        }
        String body;
        try (InputStream in = exchange.getRequestBody()) {
            body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        byte[] reply = (exchange.getRequestMethod() + "|" + exchange.getRequestURI().getQuery() + "|" + body + "|"
                + exchange.getRequestHeaders().getFirst("X-Test") + "|" + auth).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("X-Reply", "yes");
        exchange.sendResponseHeaders(200, reply.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(reply);
        }
    };

    private String start(HttpServer created) throws Exception {
        server = created;
        server.createContext("/echo", ECHO);
        server.createContext("/auth", ECHO);
        server.createContext("/slow", ECHO);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        return "127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void stop() {
        server.stop(0);
    }

    private static String request(long handle, int method, String url, String param, String header, int timeout, boolean ssl_verify) throws Exception {
        CoreHttpClientConnection connection = new CoreHttpClientConnection(handle);
        assertTrue(connection.sendRequest((byte) method, url, param, header, timeout, ssl_verify));
        assertFalse(connection.sendRequest((byte) method, url, param, header, timeout, ssl_verify));
        idleUntil(() -> told("httpClientNotifyEndConnection " + handle));
        return ShadowGameJNILib.body == null ? null : new String(ShadowGameJNILib.body, StandardCharsets.UTF_8);
    }

    @Test
    public void getAndPostReachTheServerAndTheEngineGetsTheAnswer() throws Exception {
        String host = start(HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0));
        assertEquals("GET|a=1&b=2||hello|null", request(5, CoreHttpClientConnection.HTTP_REQ_MTD_GET,
                "http://" + host + "/echo", "a=1&b=2", "X-Test: hello\nbroken line", 5000, true));
        assertEquals("httpClientNotifyResponseStatusCode 5 200", ShadowWrapJNI.calls.get(0));
        assertTrue(ShadowWrapJNI.calls.get(1).startsWith("httpClientNotifyReceiveResponseHeaderComplete 5 "));
        assertTrue(ShadowWrapJNI.calls.get(1).contains("X-reply: yes"));
        assertEquals("httpClientNotifyReceiveResponseDataProgress 5 23", ShadowWrapJNI.calls.get(2));
        assertEquals("httpClientNotifyReceiveResponseDataComplete 5 23", ShadowWrapJNI.calls.get(3));

        ShadowWrapJNI.reset();
        assertEquals("POST|null|x=9|null|Basic dXNlcjpwdw==", request(6, CoreHttpClientConnection.HTTP_REQ_MTD_POST,
                "http://user:pw@" + host + "/auth", "x=9", null, 5000, true));

        // Two requests at once: each sends only its own credentials.
        ShadowWrapJNI.reset();
        assertTrue(new CoreHttpClientConnection(12).sendRequest((byte) CoreHttpClientConnection.HTTP_REQ_MTD_GET,
                "http://user:pw@" + host + "/auth", null, null, 5000, true));
        assertTrue(new CoreHttpClientConnection(13).sendRequest((byte) CoreHttpClientConnection.HTTP_REQ_MTD_GET,
                "http://" + host + "/auth", null, null, 5000, true));
        idleUntil(() -> told("httpClientNotifyEndConnection 12") && told("httpClientNotifyEndConnection 13"));
        assertTrue(told("httpClientNotifyResponseStatusCode 12 200"));
        assertTrue(told("httpClientNotifyResponseStatusCode 13 401"));
    }

    @Test
    public void missingPageAndTimeoutEndWithoutABody() throws Exception {
        String host = start(HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0));
        assertEquals(null, request(7, CoreHttpClientConnection.HTTP_REQ_MTD_GET, "http://" + host + "/none", null, null, 5000, true));
        assertTrue(told("httpClientNotifyResponseStatusCode 7 404"));

        ShadowWrapJNI.reset();
        assertEquals(null, request(8, CoreHttpClientConnection.HTTP_REQ_MTD_GET, "http://" + host + "/slow", null, null, 100, true));
        assertEquals(1, ShadowWrapJNI.calls.size());
    }

    @Test
    public void sslCheckOffAcceptsASelfSignedServer() throws Exception {
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = getClass().getResourceAsStream("/localhost.p12")) {
            keys.load(in, "secret".toCharArray());
        }
        KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        factory.init(keys, "secret".toCharArray());
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(factory.getKeyManagers(), null, null);
        HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(context));
        String url = "https://" + start(https) + "/echo";

        assertEquals(null, request(9, CoreHttpClientConnection.HTTP_REQ_MTD_GET, url, null, null, 5000, true));
        assertEquals(1, ShadowWrapJNI.calls.size());
        assertEquals("GET|null||null|null", request(10, CoreHttpClientConnection.HTTP_REQ_MTD_GET, url, null, null, 5000, false));
        ShadowWrapJNI.reset();
        assertEquals(null, request(11, CoreHttpClientConnection.HTTP_REQ_MTD_GET, url, null, null, 5000, true));
    }
}

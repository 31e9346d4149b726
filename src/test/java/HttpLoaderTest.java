/*
 * Runs the loader against a local HTTP server on a free port. Each route records the exchange and
 * the request body it read, then answers as the test needs; each test starts a request, waits
 * until the loader is no longer busy and reads its results. queryState takes the owner the request
 * was made for: the tests expect 30 once done, 20 after a cancel, -1 when the connection fails and
 * -20 for another owner.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.util.concurrent.Executors;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class HttpLoaderTest {
    static HttpServer server;
    static String base;
    /**
     * Volatile, as the server's threads write these and the test thread reads them.
     */
    static volatile HttpExchange last;
    static volatile String lastBody;

    interface Handler {
        void handle(HttpExchange ex) throws Exception;
    }

    static void route(String path, Handler h) {
        server.createContext(path, ex -> {
            try {
                last = ex;
                InputStream in = ex.getRequestBody();
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                // The body is read before the handler runs, so that /echo can answer with it.
                for (int b; (b = in.read()) != -1;)
                    body.write(b);
                lastBody = body.toString("UTF-8");
                h.handle(ex);
            } catch (Exception e) {
                throw new RuntimeException(e);
            } finally {
                // Closing in finally ends the exchange even when a handler throws.
                ex.close();
            }
        });
    }

    static void reply(HttpExchange ex, int code, String body, boolean withLength) throws Exception {
        byte[] bytes = body.getBytes("UTF-8");
        // A length of 0 makes the server send the body chunked, with no Content-Length, so the
        // loader has to read to the end.
        ex.sendResponseHeaders(code, withLength ? bytes.length : 0);
        OutputStream out = ex.getResponseBody();
        out.write(bytes);
    }

    @BeforeClass
    public static void start() throws Exception {
        Host.start();
        // Port 0 takes any free port; base is then built from the port given.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        route("/hello", ex -> reply(ex, 200, "hello", true));
        route("/echo", ex -> reply(ex, 201, lastBody, false));
        // /r?n redirects to /r?(n - 1) until n is 0, which answers 200.
        route("/r", ex -> {
            int n = Integer.parseInt(ex.getRequestURI().getQuery());
            if (n > 0)
                ex.getResponseHeaders().set("Location", base + "/r?" + (n - 1));
            reply(ex, n > 0 ? 302 : 200, "done", true);
        });
        route("/nowhere", ex -> reply(ex, 302, "", true));
        // /slow answers after 3 s, longer than the timeouts and cancels the tests use, so an end
        // well before 2900 ms shows that the loader did not wait for it.
        route("/slow", ex -> {
            Thread.sleep(3000);
            reply(ex, 200, "late", true);
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @AfterClass
    public static void stop() {
        server.stop(0);
    }

    static HttpLoader fetch(int owner, String path, byte[] body) throws Exception {
        HttpLoader loader = new HttpLoader();
        // request returns true when the loader takes the request on.
        assertTrue(loader.request(owner, base + path, body));
        Host.waitFor("the request", () -> !loader.isBusy());
        return loader;
    }

    @Test
    public void getSendsItsHeadersAndTellsItsOwner() throws Exception {
        PrintStream err = System.err;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        // Standard error is captured to find the loader's log line, and is put back in finally.
        System.setErr(new PrintStream(log, true));
        HttpLoader loader = new HttpLoader();
        loader.addHeader("X-Test", "a b");
        loader.addHeader("X-Empty", "");
        try {
            assertTrue(loader.request(7, base + "/hello", null));
            Host.waitFor("the request", () -> !loader.isBusy());
        } finally {
            System.setErr(err);
        }
        assertEquals("GET", last.getRequestMethod());
        // The space in the header value is expected to arrive as a plus, and the empty header not
        // to be sent at all.
        assertEquals("a+b", last.getRequestHeaders().getFirst("X-Test"));
        assertNull(last.getRequestHeaders().getFirst("X-Empty"));
        assertTrue(last.getRequestHeaders().getFirst("User-Agent").startsWith("SAMSUNG-SGH-D800"));
        assertEquals("hello", new String(loader.responseBody));
        assertEquals(5, loader.contentLength);
        assertEquals(5, loader.bytesRead);
        // State is read per owner: owner 8 made no request and gets -20.
        assertEquals(-20, loader.queryState(8));
        assertEquals(200, loader.getResponseCode());
        assertEquals(30, loader.queryState(7));
        assertTrue(log.toString().contains("request finished for 7"));
    }

    @Test
    public void postSendsItsBodyAndABodyWithoutLengthIsReadToTheEnd() throws Exception {
        HttpLoader loader = fetch(1, "/echo", "ping".getBytes());
        assertEquals("POST", last.getRequestMethod());
        assertEquals("ping", lastBody);
        assertEquals("ping", new String(loader.responseBody));
        assertEquals(4, loader.contentLength);
        assertEquals(201, loader.getResponseCode());
    }

    @Test
    public void redirectsAreFollowedForFiveRequestsAtMost() throws Exception {
        // the host's connection then hands redirects to the loader, as a phone's does
        java.net.HttpURLConnection.setFollowRedirects(false);
        try {
            HttpLoader loader = fetch(1, "/r?3", null);
            assertEquals(200, loader.getResponseCode());
            assertEquals("/r?0", last.getRequestURI().toString());
            // From /r?9 the loader asks for 9, 8, 7, 6 and 5, and the 302 from 5 is what it
            // reports.
            loader = fetch(1, "/r?9", null);
            assertEquals(302, loader.getResponseCode());
            // five requests at the most: the loop ends on the fifth 302
            assertEquals("/r?5", last.getRequestURI().toString());
            // a redirect with no Location ends the request
            assertEquals(302, fetch(1, "/nowhere", null).getResponseCode());
        } finally {
            // Set back here because setFollowRedirects holds for the whole JVM.
            java.net.HttpURLConnection.setFollowRedirects(true);
        }
    }

    @Test
    public void aSilentServerTimesOut() throws Exception {
        HttpLoader loader = new HttpLoader();
        loader.timeoutMs = 1000;
        long start = System.currentTimeMillis();
        assertTrue(loader.request(1, base + "/slow", null));
        // A second request while one is busy is refused.
        assertFalse(loader.request(2, base + "/hello", null));
        Host.waitFor("the timeout", () -> !loader.isBusy());
        assertTrue(System.currentTimeMillis() - start < 2900);
        assertFalse(GameEngine.networkActive);
        // After the timeout the network flag is off and there is no response code.
        assertEquals(-1, loader.getResponseCode());
    }

    @Test
    public void aCancelledRequestEndsAborted() throws Exception {
        HttpLoader loader = new HttpLoader();
        long start = System.currentTimeMillis();
        assertTrue(loader.request(3, base + "/slow", null));
        Thread.sleep(300);
        loader.cancel();
        Host.waitFor("the request", () -> !loader.isBusy());
        assertTrue(System.currentTimeMillis() - start < 2900);
        assertEquals(20, loader.queryState(3));
        assertEquals(-1, loader.getResponseCode());
        // the next request runs
        assertTrue(loader.request(3, base + "/hello", null));
        Host.waitFor("the request", () -> !loader.isBusy());
        assertEquals(30, loader.queryState(3));
    }

    @Test
    public void aConnectionThatDoesNotOpenReportsItsError() throws Exception {
        // An unknown scheme makes the connection fail to open.
        HttpLoader loader = fetch(4, "nosuch://127.0.0.1/", null);
        assertEquals(-1, loader.queryState(4));
        assertEquals(-1, loader.getResponseCode());
    }
}

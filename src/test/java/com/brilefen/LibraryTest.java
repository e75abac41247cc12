/*
 * Checks the HTTP session, the Deferred and Signal helpers, the date, msgpack, file and AES
 * utilities. For the HTTP tests, startServer runs once before any test and starts an in-process
 * HttpServer on a free loopback port, and stopServer shuts it down after the last test. The static
 * server and base fields are shared by every HTTP test, which builds its URLs from base and makes
 * its own HttpSession. The remaining tests make no network calls but run under the same
 * Robolectric runner.
 */
package com.brilefen;

import com.brilefen.http.FormData;
import com.brilefen.http.HttpResponse;
import com.brilefen.http.HttpSession;
import com.brilefen.http.errors.ConnectTimeout;
import com.brilefen.http.errors.ConnectionError;
import com.brilefen.http.errors.HttpError;
import com.brilefen.http.errors.TooManyRedirects;
import com.brilefen.thirdparty.org.json.JSONObject;
import com.brilefen.thirdparty.org.msgpack.core.MessageBufferPacker;
import com.brilefen.thirdparty.org.msgpack.core.MessagePack;
import com.brilefen.thirdparty.org.msgpack.core.MessageUnpacker;
import com.brilefen.utils.Deferred;
import com.brilefen.utils.ISO8601;
import com.brilefen.utils.IoUtils;
import com.brilefen.utils.Signal;
import com.sun.net.httpserver.HttpServer;
import com.synotix.lafdict.TestHost;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.locks.LockSupport;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class LibraryTest {
    /**
     * Created in startServer and stopped in stopServer; proxySwitcherRoutesTheNamedHost also uses
     * its address as an HTTP proxy.
     */
    private static HttpServer server;
    private static String base;

    /**
     * Echoes method, path, query, cookie and body back as JSON; /redirect/CODE/HOPS/ answers CODE
     * HOPS times before /target/ (/redirect/ is one 302); /slow/ answers after 2.5 s.
     */
    @BeforeClass
    public static void startServer() throws Exception {
        // The URL stream handler factory is global to the JVM, so it must be set before any
        // session opens a URL; per TestHost, the JVM's own stack would reject the PATCH that
        // requestsCarryMethodQueryAndBody sends.
        TestHost.useAndroidHttp();
        // Port 0 lets the system choose a free port, and a backlog of 0 means the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            // The request body is drained on every path, redirects included, before anything is
            // answered.
            IoUtils.copyStream(exchange.getRequestBody(), body);
            String path = exchange.getRequestURI().getPath();
            if (path.startsWith("/redirect/")) {
                // "/redirect/307/1/".split("/") gives ["", "redirect", "307", "1"], because
                // trailing empty strings are dropped, so code is 307 and hops is 1; a bare
                // "/redirect/" gives ["", "redirect"] and falls back to 302 with one hop.
                String[] parts = path.split("/");
                int code = parts.length > 2 ? Integer.parseInt(parts[2]) : 302;
                int hops = parts.length > 3 ? Integer.parseInt(parts[3]) : 1;
                // Each hop points at the same code with one hop fewer, so /redirect/302/3/ leads
                // to /redirect/302/2/, then /redirect/302/1/, then /target/, which makes three
                // redirect responses in all.
                exchange.getResponseHeaders().add("Location", hops > 1 ? "/redirect/" + code + "/" + (hops - 1) + "/" : "/target/");
                // A length of -1 sends the headers with no response body.
                exchange.sendResponseHeaders(code, -1);
                exchange.close();
                return;
            }
            if (path.equals("/slow/")) {
                // Parks longer than the one-unit default timeout that failuresBecomeErrors sets,
                // so that request times out.
                LockSupport.parkNanos(2_500_000_000L);
            }
            if (path.equals("/login/")) {
                // Path=/ makes the client send the cookie to every path on this host, for example
                // /profile/.
                exchange.getResponseHeaders().add("Set-Cookie", "sessionid=abc123; Path=/");
            }
            JSONObject json = new JSONObject();
            json.put("method", exchange.getRequestMethod());
            json.put("uri", exchange.getRequestURI().toString());
            json.put("host", exchange.getRequestHeaders().getFirst("Host"));
            // String.valueOf turns a missing header into the text "null", which the cookie test
            // expects once the cookie is removed.
            json.put("cookie", String.valueOf(exchange.getRequestHeaders().getFirst("Cookie")));
            json.put("type", String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type")));
            json.put("body", body.toString("UTF-8"));
            byte[] out = json.toString().getBytes(StandardCharsets.UTF_8);
            // /missing/ still carries the JSON echo, but with a 404 status.
            exchange.sendResponseHeaders(path.equals("/missing/") ? 404 : 200, out.length);
            exchange.getResponseBody().write(out);
            exchange.close();
        });
        // With a thread pool, the parked /slow/ handler does not hold up other requests.
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        // getAddress reports the port actually bound, not the 0 that was requested.
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @AfterClass
    public static void stopServer() {
        // A delay of 0 closes the server without waiting for open exchanges.
        server.stop(0);
    }

    @Test
    public void requestsCarryMethodQueryAndBody() throws Exception {
        HttpSession session = new HttpSession();
        Map<String, String> query = new HashMap<>();
        query.put("q", "fish & chips");
        // The map is appended after the existing "?page=1" with "&" and form-encoded: the space
        // becomes "+" and "&" becomes "%26".
        JSONObject get = session.get(base + "/words/?page=1", query).json();
        assertEquals("GET", get.getString("method"));
        assertEquals("/words/?page=1&q=fish+%26+chips", get.getString("uri"));

        // Posting a JSONObject sends it as the body with the application/json content type, which
        // the echo reflects back.
        JSONObject post = session.post(base + "/behavior/", new JSONObject().put("behavior", 1)).json();
        assertEquals("POST", post.getString("method"));
        assertEquals("application/json", post.getString("type"));
        assertEquals(1, new JSONObject(post.getString("body")).getInt("behavior"));

        FormData formData = new FormData();
        formData.addQuery("description", "a fish");
        formData.addFile("file", "upload.dat", new byte[]{1, 2, 3});
        formData.addFile("file2", "鱼.dat", new byte[]{4});
        JSONObject multipart = session.post(base + "/upload/", formData).json();
        // The boundary in the Content-Type header must be the one the FormData generated, or the
        // server could not split the parts.
        assertTrue(multipart.getString("type").contains("boundary=" + formData.getBoundaryStr()));
        assertTrue(multipart.getString("body").contains("name=\"description\"\r\n\r\na fish\r\n"));
        assertTrue(multipart.getString("body").contains("filename=\"upload.dat\""));
        // A non-ASCII file name is also sent as filename* with percent-encoded UTF-8 bytes after
        // the UTF8'' prefix.
        assertTrue(multipart.getString("body").contains("filename*=UTF8''%E9%B1%BC.dat"));

        Map<String, String> form = new HashMap<>();
        form.put("nickname", "Al");
        assertEquals("PUT", session.put(base + "/nickname/", form).json().getString("method"));
        assertEquals("DELETE", session.delete(base + "/newwords/fish/").json().getString("method"));
        // PATCH only gets through because of the Android HTTP stack installed in startServer.
        assertEquals("PATCH", session.patch(base + "/profile/", form).json().getString("method"));
    }

    @Test
    public void cookiesAndRedirectsAreFollowed() throws Exception {
        HttpSession session = new HttpSession();
        session.post(base + "/login/");
        // The cookie jar is queried by URL and cookie name, and holds the value that /login/ set.
        assertEquals("abc123", session.cookie(base + "/", "sessionid").getValue());
        assertEquals("sessionid=abc123", session.get(base + "/profile/").json().getString("cookie"));

        // The POST to the bare /redirect/ path gets one 302 and ends as a GET of /target/; the 302
        // itself is kept in the history.
        HttpResponse response = session.post(base + "/redirect/");
        assertEquals(1, response.getHistory().size());
        assertEquals(302, response.getHistory().get(0).getStatusCode());
        assertEquals("GET", response.json().getString("method"));
        assertEquals("/target/", response.json().getString("uri"));
        for (int code : new int[]{303, 307, 308}) {
            // A 303 turns the POST into a GET, while 307 and 308 keep the method as POST.
            assertEquals(code == 303 ? "GET" : "POST", session.post(base + "/redirect/" + code + "/1/").json().getString("method"));
        }
        // Three redirect hops are followed and recorded, while four hops end in a TooManyRedirects
        // error on the response instead of a thrown exception.
        assertEquals(3, session.post(base + "/redirect/302/3/").getHistory().size());
        assertTrue(session.post(base + "/redirect/302/4/").getError() instanceof TooManyRedirects);

        // removeCookie returns true when it removed the cookie; after that no Cookie header is
        // sent, and the echo shows "null".
        assertTrue(session.removeCookie(base + "/", "sessionid"));
        assertEquals("null", session.get(base + "/profile/").json().getString("cookie"));
    }

    @Test
    public void proxySwitcherRoutesTheNamedHost() throws Exception {
        HttpSession session = new HttpSession();
        // The switcher returns a proxy only for this host name, and null for every other URL.
        session.setProxySwitcher(url -> "api.wordbook.example".equals(url.getHost())
                ? new Proxy(Proxy.Type.HTTP, server.getAddress()) : null);
        // The host name is never resolved, because the request goes to the local server as a
        // proxy, and that server receives the absolute URL as its request target.
        JSONObject json = session.get("http://api.wordbook.example/api/v1/mount/").json();
        assertEquals("api.wordbook.example", json.getString("host"));
        assertEquals("http://api.wordbook.example/api/v1/mount/", json.getString("uri"));
    }

    @Test
    public void failuresBecomeErrors() throws Exception {
        HttpSession session = new HttpSession();
        HttpResponse missing = session.get(base + "/missing/");
        // A 404 does not throw; it comes back as a response whose error is an HttpError and whose
        // isOk is false.
        assertTrue(missing.getError() instanceof HttpError);
        assertFalse(missing.isOk());

        int closedPort;
        // Binding port 0 and closing the socket at once yields a port with nothing listening, so
        // the connection is refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        assertTrue(session.get("http://127.0.0.1:" + closedPort + "/").getError() instanceof ConnectionError);
        session.setDefaultTimeout(1);
        // With the timeout lowered, the 2.5 s wait on /slow/ surfaces as ConnectTimeout.
        assertTrue(session.get(base + "/slow/").getError() instanceof ConnectTimeout);
    }

    @Test
    public void deferredAndSignalDeliverToLiveOwners() {
        List<String> seen = new ArrayList<>();
        Deferred<String, Exception> deferred = new Deferred<>();
        // Each handler receives the owner passed first, here the list seen, as its self argument.
        deferred.addCallbacks(seen, (self, result) -> self.add("ok " + result), (self, e) -> self.add("error"));
        deferred.callback("first");
        // A callback added after the Deferred has fired runs at once with the stored result.
        deferred.addCallback(seen, (self, result) -> self.add("late " + result));
        assertEquals(Arrays.asList("ok first", "late first"), seen);

        Deferred<String, Exception> failing = new Deferred<>();
        failing.addErrback(seen, (self, e) -> self.add(e.getMessage()));
        failing.errback(new Exception("boom"));
        assertEquals("boom", seen.get(2));
        // On a failed Deferred the success handler never runs, and with a null errback nothing is
        // added, as the final assertion shows.
        failing.addCallbacks(seen, (self, result) -> self.add("no error handler"), null);

        Signal<Integer> signal = new Signal<>();
        int id = signal.connect(seen, (self, value) -> self.add("signal " + value));
        signal.emit(7);
        // After disconnect by the id that connect returned, emitting 8 reaches nobody.
        signal.disconnect(id);
        signal.emit(8);
        assertEquals(Arrays.asList("ok first", "late first", "boom", "signal 7"), seen);
    }

    @Test
    public void datesRoundTrip() throws Exception {
        // The six-digit fraction .250000 is read as 250 milliseconds.
        Date date = ISO8601.fromString("2026-12-17T08:30:15.250000Z");
        assertEquals(1797496215250L, date.getTime());
        // toString writes the fraction back with six digits.
        assertTrue(ISO8601.toString(date).contains(":15.250000"));
        assertEquals(date, ISO8601.fromString(ISO8601.toString(date)));

        MessageBufferPacker packer = MessagePack.newDefaultBufferPacker();
        // Each value is written by one encoder and read back by the other, in the order packed:
        // the packDate value with unpackTimestamp, then the packTimestamp value with unpackDate.
        IoUtils.packDate(packer, date);
        packer.packTimestamp(date.toInstant());
        packer.close();
        MessageUnpacker unpacker = MessagePack.newDefaultUnpacker(packer.toByteArray());
        assertEquals(date.toInstant(), unpacker.unpackTimestamp());
        assertEquals(date, IoUtils.unpackDate(unpacker));

        assertEquals("2026-12-17 13:05:00", IoUtils.formatDateTime(IoUtils.parseDateTime("2026-12-17 13:05:00")));
    }

    @Test
    public void writeFileTakesABareFileName() throws Exception {
        // A bare relative name has no parent directory, and the finally block deletes the file
        // even if an assertion fails.
        File file = new File("written-by-library-test.tmp");
        try {
            assertTrue(IoUtils.writeFile(file.getPath(), new byte[]{1, 2}));
            assertArrayEquals(new byte[]{1, 2}, IoUtils.readFile(file));
        } finally {
            file.delete();
        }
    }

    @Test
    public void aesRoundTripNeedsTheSamePassword() {
        byte[] clear = "a picture dictionary".getBytes(StandardCharsets.UTF_8);
        byte[] cipher = IoUtils.aes256cfbEncrypt("secret", "salt", clear);
        // The cipher text is exactly as long as the clear text, 20 bytes here.
        assertEquals(clear.length, cipher.length);
        assertFalse(Arrays.equals(clear, cipher));
        assertArrayEquals(clear, IoUtils.aes256cfbDecrypt("secret", "salt", cipher));
        // A wrong password does not raise an error; it yields bytes that differ from the clear
        // text.
        assertFalse(Arrays.equals(clear, IoUtils.aes256cfbDecrypt("other", "salt", cipher)));
    }
}

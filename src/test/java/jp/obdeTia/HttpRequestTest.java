/*
 * Sends Analytics.HttpRequest posts to a local JDK HttpServer and checks the encoded body, how the
 * reply is parsed, and the thread the callbacks run on. The server answers 200 with "120~7~3" only
 * for paths ending in ranking2.php; every other path gets 503 with "busy". Each request's path and
 * raw body are logged in posted. The callbacks log in calls whether they ran on the main looper;
 * awaitCallback idles that looper until one arrives.
 */
package jp.obdeTia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class HttpRequestTest {
    private HttpServer server;
    private final List<String> posted = new ArrayList<>();
    private final List<String> calls = new ArrayList<>();
    private String base;

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system pick a free port on the loopback address.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/php/", exchange -> {
            posted.add(exchange.getRequestURI().getPath() + "?"
                    + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            boolean ok = exchange.getRequestURI().getPath().endsWith("ranking2.php");
            byte[] body = (ok ? "120~7~3" : "busy").getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(ok ? 200 : 503, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        // baseUrl is static, so it is saved here and restored in @After.
        base = Analytics.baseUrl;
        Analytics.baseUrl = "http://127.0.0.1:" + server.getAddress().getPort() + "/php/";
    }

    @After
    public void stopServer() {
        Analytics.baseUrl = base;
        server.stop(0);
    }

    private Analytics.HttpRequest request(String url) {
        // Records which callback ran and whether it ran on the main looper.
        return new Analytics.HttpRequest(url) {
            @Override
            public void onSuccess() {
                calls.add("success " + (Looper.myLooper() == Looper.getMainLooper()));
            }

            @Override
            public void onFailure() {
                calls.add("failure " + (Looper.myLooper() == Looper.getMainLooper()));
            }
        };
    }

    private void awaitCallback() throws InterruptedException {
        // Waits up to 500 × 10 ms = 5 s, idling the main looper each time so callbacks posted to
        // it can run.
        for (int i = 0; i < 500 && calls.isEmpty(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void postsTheFieldsToTheServerBaseAndParsesTheReplyOnTheMainThread() throws Exception {
        // The code's literal studio URL reads the server base setting.
        Analytics.HttpRequest http = request("https://ap.studio.example/php/ranking2.php");
        // addParam chains; form encoding turns the space into "+" and the "&" into "%26".
        http.addParam("score", 120).addParam("nameLanguage", "userName JP&");
        http.send();
        awaitCallback();

        assertEquals("[success true]", calls.toString());
        assertEquals("[/php/ranking2.php?score=120&nameLanguage=userName+JP%26]", posted.toString());
        // The reply is split on "~" and indexed from 0: index 2 is "3" and index 1 is read as the
        // int 7. Index 3 lies past the three fields and gives null.
        assertEquals("3", http.response.getString("~", 2));
        assertEquals(7, http.response.getInt("~", 1));
        assertNull(http.response.getString("~", 3));
    }

    @Test
    public void aFailedRequestReachesOnFailureWithItsReply() throws Exception {
        // A bare path is joined to the server base.
        Analytics.HttpRequest http = request("purchaseLogSet.php");
        http.send();
        awaitCallback();

        assertEquals("[failure true]", calls.toString());
        assertTrue(posted.get(0).startsWith("/php/purchaseLogSet.php"));
        assertNotNull(http.response);
        assertEquals("busy", http.response.body);
        // The body "busy" has no field at index 1, and getInt gives 0.
        assertEquals(0, http.response.getInt("~", 1));
    }
}

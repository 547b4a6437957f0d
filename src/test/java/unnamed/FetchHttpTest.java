/*
 * Tests two pieces of network code: the version bytes that UrlSigner.buildSignedUrl puts at the
 * end of a signed URL, and AppStorage.fetchHttp talking to a real HTTP server on the loopback
 * interface. The server lives only inside the second test and is stopped in the finally block, so
 * a failed assertion leaves no listener behind.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.net.InetSocketAddress;

import javax.microedition.io.ConnectionNotFoundException;

import org.junit.Test;

import com.ixbemex.Phone;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

public class FetchHttpTest {
    @Test
    public void aVersionNumberOf128OrMoreIsTwoHexDigitsOfTheUrl() throws Exception {
        String url = UrlSigner.buildSignedUrl("http://a.io/r/", (byte) 6, 0L, new byte[] {1, 0, (byte) 200},
                new byte[16], "phone".getBytes(), (byte) 0, false);
        // The bytes 1, 0 and 200 each become two hex digits, 01, 00 and c8; byte 200 is held as
        // -56, so c8 shows it is written as unsigned.
        assertTrue(url, url.endsWith("&v=0100c8"));
    }

    @Test
    public void redirectsAreFollowedAndOnlyA200AnswerIsTaken() throws Exception {
        Phone.device();
        // Port 0 lets the system pick a free port, read back below for the base URL.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", new HttpHandler() {
            public void handle(HttpExchange exchange) throws java.io.IOException {
                String path = exchange.getRequestURI().getPath();
                if (path.equals("/moved")) {
                    // A relative Location, so fetchHttp must resolve it against the server it
                    // asked.
                    exchange.getResponseHeaders().set("Location", "/title");
                    // A length of -1 sends the answer with no body.
                    exchange.sendResponseHeaders(302, -1);
                } else if (path.equals("/title")) {
                    exchange.getResponseHeaders().set("Content-Type", "text/plain");
                    exchange.sendResponseHeaders(200, 5);
                    exchange.getResponseBody().write("Title".getBytes());
                } else {
                    exchange.sendResponseHeaders(404, -1);
                }
                exchange.close();
            }
        });
        server.start();
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        try {
            StringBuffer type = new StringBuffer();
            // The type buffer receives the Content-Type of the final 200 answer, not of the
            // redirect.
            assertEquals("Title", new String(AppStorage.fetchHttp(base + "/moved", type)));
            assertEquals("text/plain", type.toString());
            try {
                // A null type buffer is accepted when the caller does not want the type.
                AppStorage.fetchHttp(base + "/missing", null);
                fail("a 404 answer was taken");
            } catch (ConnectionNotFoundException e) {
                // The refused status code comes back as the exception message.
                assertEquals("404", e.getMessage());
            }
        } finally {
            server.stop(0);
        }
    }
}

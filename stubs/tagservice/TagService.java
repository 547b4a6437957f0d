/*
 * Stand-in for the maker's tag service: an HTTP server on 127.0.0.1 that answers the MIDlet's
 * title requests on the service paths that AppStorage names. It reads the request block (e=,
 * RSA-encrypted with the key whose modulus UrlSigner holds, or the plain c= form), looks the tag
 * up in its data file and answers 200 with the title, or with "title\n" and a PNG thumbnail as
 * cvma/title+png (not to a request of kind 3, which asks for the title alone), or 404 for a tag
 * it does not know.
 * The data file holds one tag a line: tag id in hex, a tab, the title, and optionally a tab and
 * a PNG file (relative to the data file); lines starting with # are comments.
 */
package tagservice;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

public final class TagService implements HttpHandler {
    static final BigInteger MODULUS = new BigInteger("e77bcc43bd55a64a3959f6154fe40ce77d6f1130b0428f9640a7d2343d32294cb4d36110d8f8a9f3e13380d835faa85c4e8db349c38c7cce958f5d8354096035", 16);
    private static final BigInteger PRIVATE_EXPONENT = new BigInteger("e6e214a7cff5d8c9999080215bb0f3aa04f33deb19331a725c04c765b15011dd79b60af9891153b6a03dbd22943bb37866dbc443d4cdf095ef2c39bab9b2b9c1", 16);
    private static final String[] PATHS = {"/call.aspx", "/v/", "/r/"};

    private final File data;

    private TagService(File data) {
        this.data = data;
    }

    public static HttpServer start(int port, File data) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", new TagService(data));
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        HttpServer server = start(Integer.parseInt(args[0]), new File(args[1]));
        System.out.println("Tag service on 127.0.0.1:" + server.getAddress().getPort() + " with " + args[1]);
    }

    public void handle(HttpExchange exchange) throws IOException {
        try {
            String answer = "unknown";
            String[] tag = null;
            boolean titleOnly = false;
            if (isServicePath(exchange.getRequestURI().getPath())) {
                Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
                byte[] block = query.containsKey("e") ? decrypt(query.get("e")) : null;
                String tagId = block != null ? toHex(block, 0, 16) : query.get("c");
                titleOnly = block != null ? (block[45] & 0x1F) == 3 : "3".equals(query.get("p"));
                tag = tagId == null ? null : lookUp(tagId.toLowerCase());
                answer = tagId;
            }
            System.out.println("Tag service: " + exchange.getRequestURI() + " -> " + answer
                    + (tag == null ? " not found" : " \"" + tag[1] + "\""));
            if (tag == null) {
                exchange.sendResponseHeaders(404, -1);
                return;
            }
            byte[] title = tag[1].getBytes("UTF-8");
            byte[] body = title;
            if (tag.length > 2 && !titleOnly) {
                byte[] picture = Files.readAllBytes(new File(data.getParentFile(), tag[2]).toPath());
                body = new byte[title.length + 1 + picture.length];
                System.arraycopy(title, 0, body, 0, title.length);
                body[title.length] = '\n';
                System.arraycopy(picture, 0, body, title.length + 1, picture.length);
                exchange.getResponseHeaders().set("Content-Type", "cvma/title+png");
            } else {
                exchange.getResponseHeaders().set("Content-Type", "text/plain");
            }
            exchange.sendResponseHeaders(200, body.length);
            OutputStream out = exchange.getResponseBody();
            out.write(body);
            out.close();
        } finally {
            exchange.close();
        }
    }

    private static boolean isServicePath(String path) {
        for (int i = 0; i < PATHS.length; i++) {
            if (path.equals(PATHS[i])) {
                return true;
            }
        }
        return false;
    }

    public static Map<String, String> parseQuery(String query) throws IOException {
        Map<String, String> values = new HashMap<String, String>();
        if (query != null) {
            String[] pairs = query.split("&");
            for (int i = 0; i < pairs.length; i++) {
                int equals = pairs[i].indexOf('=');
                if (equals > 0) {
                    values.put(pairs[i].substring(0, equals), URLDecoder.decode(pairs[i].substring(equals + 1), "UTF-8"));
                }
            }
        }
        return values;
    }

    /* the 64-byte request block: tag id, time, device id, version, request flags */
    public static byte[] decrypt(String encrypted) {
        byte[] cipher = Base64.getDecoder().decode(encrypted.replace('_', '+').replace('-', '/'));
        BigInteger value = new BigInteger(1, java.util.Arrays.copyOf(cipher, 64)).modPow(PRIVATE_EXPONENT, MODULUS);
        byte[] bytes = value.toByteArray();
        byte[] block = new byte[64];
        int length = Math.min(64, bytes.length);
        System.arraycopy(bytes, bytes.length - length, block, 64 - length, length);
        return block;
    }

    static String toHex(byte[] bytes, int offset, int length) {
        StringBuffer hex = new StringBuffer();
        for (int i = offset; i < offset + length; i++) {
            hex.append(Integer.toHexString((bytes[i] & 0xFF) | 0x100).substring(1));
        }
        return hex.toString();
    }

    private String[] lookUp(String tagId) throws IOException {
        BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(data), "UTF-8"));
        try {
            for (String line; (line = reader.readLine()) != null; ) {
                String[] fields = line.split("\t");
                if (!line.startsWith("#") && fields.length > 1 && fields[0].trim().equalsIgnoreCase(tagId)) {
                    return fields;
                }
            }
            return null;
        } finally {
            reader.close();
        }
    }
}

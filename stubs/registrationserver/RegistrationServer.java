// Stand-in for the driver-registration server behind the setting server_base_url: takes the
// multipart "image" part POSTed to /register.php?submit=true&hash=..&id=..&for=.., answers
// "OK|<url>" and serves the image at that url (/images/<id>_<for>.png). Bad requests get
// "NOT OK|<reason>" with HTTP 200. JDK classes only; listens on 127.0.0.1.
package registrationserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class RegistrationServer {

    private final HttpServer server;
    private final Map<String, byte[]> images = new ConcurrentHashMap<String, byte[]>();

    private RegistrationServer(HttpServer server) {
        this.server = server;
    }

    public static RegistrationServer start(int port) throws IOException {
        HttpServer httpServer = HttpServer.create(
                new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        final RegistrationServer rs = new RegistrationServer(httpServer);
        httpServer.createContext("/register.php", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                rs.register(exchange);
            }
        });
        httpServer.createContext("/images/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                rs.serveImage(exchange);
            }
        });
        httpServer.start();
        return rs;
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void register(HttpExchange exchange) throws IOException {
        Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
        byte[] body = readAll(exchange.getRequestBody());
        String id = query.get("id");
        String field = query.get("for");
        String answer;
        if (id == null || id.isEmpty()) {
            answer = "NOT OK|missing id";
        } else if (field == null || field.isEmpty()) {
            answer = "NOT OK|missing field name (for)";
        } else {
            byte[] image = imagePart(exchange.getRequestHeaders().getFirst("Content-Type"), body);
            if (image == null) {
                answer = "NOT OK|missing image part";
            } else {
                String name = id + "_" + field + ".png";
                images.put(name, image);
                answer = "OK|" + baseUrl() + "/images/" + name;
            }
        }
        send(exchange, 200, "text/plain; charset=utf-8", answer.getBytes(StandardCharsets.UTF_8));
    }

    private void serveImage(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        byte[] image = images.get(path.substring("/images/".length()));
        if (image == null) {
            send(exchange, 404, "text/plain; charset=utf-8", "not found".getBytes(StandardCharsets.UTF_8));
        } else {
            // Served as plain bytes: the app reads photos with URL.getContent(), which a desktop
            // JVM (the host here) turns into an image object for image/* instead of a stream.
            send(exchange, 200, "application/octet-stream", image);
        }
    }

    // Returns the content of the multipart part named "image", or null.
    private static byte[] imagePart(String contentType, byte[] body) {
        if (contentType == null || !contentType.toLowerCase().startsWith("multipart/form-data")) {
            return null;
        }
        String boundary = null;
        for (String param : contentType.split(";")) {
            param = param.trim();
            if (param.toLowerCase().startsWith("boundary=")) {
                boundary = param.substring("boundary=".length());
                if (boundary.startsWith("\"") && boundary.endsWith("\"") && boundary.length() >= 2) {
                    boundary = boundary.substring(1, boundary.length() - 1);
                }
            }
        }
        if (boundary == null || boundary.isEmpty()) {
            return null;
        }
        // ISO-8859-1 maps each byte to one char and back, so offsets are byte offsets.
        String text = new String(body, StandardCharsets.ISO_8859_1);
        String delimiter = "--" + boundary;
        int pos = text.indexOf(delimiter);
        while (pos >= 0) {
            int partStart = pos + delimiter.length();
            if (text.startsWith("--", partStart)) {
                break; // closing delimiter
            }
            int next = text.indexOf("\r\n" + delimiter, partStart);
            if (next < 0) {
                break;
            }
            int headersEnd = text.indexOf("\r\n\r\n", partStart);
            if (headersEnd >= 0 && headersEnd < next) {
                String headers = text.substring(partStart, headersEnd);
                if (isImagePart(headers)) {
                    return text.substring(headersEnd + 4, next).getBytes(StandardCharsets.ISO_8859_1);
                }
            }
            pos = next + 2;
        }
        return null;
    }

    private static boolean isImagePart(String headers) {
        for (String line : headers.split("\r\n")) {
            String lower = line.toLowerCase();
            if (lower.startsWith("content-disposition:")
                    && (lower.contains("; name=\"image\"") || lower.contains(";name=\"image\""))) {
                return true;
            }
        }
        return false;
    }

    private static Map<String, String> parseQuery(String rawQuery) throws UnsupportedEncodingException {
        Map<String, String> result = new HashMap<String, String>();
        if (rawQuery == null) {
            return result;
        }
        for (String pair : rawQuery.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            result.put(URLDecoder.decode(key, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
        }
        return result;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    private static void send(HttpExchange exchange, int status, String contentType, byte[] body)
            throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8099;
        RegistrationServer rs = start(port);
        System.out.println(rs.baseUrl());
    }
}

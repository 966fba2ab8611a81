/*
 * Stand-in for the host platform (kd.bos), not the platform itself: the host's part and no more.
 * It starts the stand-in on an empty database, runs the SQL scripts named on the command line and
 * serves every service over HTTP on 127.0.0.1 (port: setting fcc.port, default 8080):
 *
 *   POST /<cloud>/<app>/<Service>/<method>   body: JSON array of the arguments
 *   header X-User-Id: the signed-in user (none: nobody is signed in)
 *
 * The returned value is answered as JSON; a thrown exception answers 500 with its message.
 */
package kd.bos.stub;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public final class Host {

    private Host() {
    }

    public static void main(String[] args) throws IOException {
        Database.start();
        for (String script : args) {
            try (Reader in = new InputStreamReader(new FileInputStream(script), StandardCharsets.UTF_8)) {
                Database.runScript(in);
            }
        }
        int port = Integer.getInteger("fcc.port", 8080);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", Host::handle);
        server.start();
        System.out.println("serving on http://127.0.0.1:" + port);
    }

    private static void handle(HttpExchange exchange) throws IOException {
        String[] path = exchange.getRequestURI().getPath().split("/");
        int status = 200;
        Object answer;
        if (!"POST".equals(exchange.getRequestMethod()) || path.length != 5) {
            status = 404;
            answer = Collections.singletonMap("message", "POST /<cloud>/<app>/<Service>/<method>");
        } else {
            String user = exchange.getRequestHeaders().getFirst("X-User-Id");
            try {
                String body = read(exchange.getRequestBody()).trim();
                List<Object> args = body.isEmpty() ? Collections.emptyList() : JSON.parseArray(body);
                args.replaceAll(Host::longs);
                Session.signIn(user == null ? 0L : Long.parseLong(user.trim()));
                answer = ServiceDispatcher.invoke(path[1], path[2], path[3], path[4], args.toArray());
            } catch (RuntimeException e) {
                status = 500;
                answer = Collections.singletonMap("message", String.valueOf(e.getMessage()));
            } finally {
                Session.signIn(0L);
            }
        }
        byte[] bytes = JSON.toJSONString(answer, SerializerFeature.WriteMapNullValue, SerializerFeature.WriteNonStringKeyAsString,
                SerializerFeature.DisableCircularReferenceDetect).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** Whole numbers become Long, the type the services hold ids in. */
    @SuppressWarnings("unchecked")
    private static Object longs(Object value) {
        if (value instanceof Integer) {
            return ((Integer) value).longValue();
        }
        if (value instanceof Map) {
            ((Map<Object, Object>) value).replaceAll((k, v) -> longs(v));
        } else if (value instanceof List) {
            ((List<Object>) value).replaceAll(Host::longs);
        }
        return value;
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n = in.read(buffer); n > 0; n = in.read(buffer)) {
            out.write(buffer, 0, n);
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }
}

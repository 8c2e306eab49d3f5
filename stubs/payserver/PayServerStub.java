/*
 * Stand-in for the SDK's payment server, which is a billing service and is not rebuilt here.
 * A small HTTP server on this machine that prints and keeps each request (path and fields) and
 * answers unpaid, unless a test's own call to setPaid(true) has set it to pay: then it answers
 * the success that the path's payment expects.
 */
package payserver;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class PayServerStub {

    /** The success code of each path's payment; Msg carries the same value. */
    private static final Map<String, Integer> PAID_CODES = Map.of("/submitPayOrder", 11,
            "/submitCoinPay", 1, "/createWechatOrder", 11, "/submitVoucherPay", 1, "/createPreOrder", 11);

    public static class Request {
        public final String path;
        public final Map<String, String> fields;

        Request(String path, Map<String, String> fields) {
            this.path = path;
            this.fields = fields;
        }

        @Override
        public String toString() {
            return path + " " + fields;
        }
    }

    public final List<Request> received = new CopyOnWriteArrayList<>();
    private final HttpServer server;
    private volatile boolean paid;

    /** Starts on a free port of this machine. */
    public PayServerStub() throws IOException {
        server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            Map<String, String> fields = new LinkedHashMap<>();
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            for (String pair : body.split("&")) {
                String[] kv = pair.split("=", 2);
                fields.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                        kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
            }
            Request request = new Request(path, fields);
            received.add(request);
            System.out.println("payment server stand-in received: " + request);
            Integer code = PAID_CODES.get(path);
            if (code == null) {
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
                return;
            }
            String reply = paid ? "{\"code\":" + code + ",\"Msg\":\"" + code + "\",\"msg\":\"paid\"}"
                    : "{\"code\":0,\"Msg\":\"0\",\"msg\":\"unpaid\"}";
            byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            exchange.sendResponseHeaders(200, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
    }

    public String url() {
        return "http://localhost:" + server.getAddress().getPort();
    }

    /** Only a test's own call sets the stand-in to pay. */
    public void setPaid(boolean paid) {
        this.paid = paid;
    }

    public void stop() {
        server.stop(0);
    }
}

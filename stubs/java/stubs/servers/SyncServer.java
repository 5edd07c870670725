// Stub of the sync API server behind HSSynchronizer (plain HTTP, form-encoded signed "content").
// POST /sync pages the items it is given: a reply holds up to pageSize items from the larger of
// the request's cursor and the user's acknowledged position, a "cursor" when more items follow and
// "ack_info" ("mid@position"). POST /ack (and any request carrying ack_info) records the
// acknowledged position. Missing account info gives meta code 400, a malformed cursor 500.
package stubs.servers;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

public class SyncServer implements HttpHandler {

    /** One line per request: "path cursor=.. ack=.. initial=..". */
    public final BlockingQueue<String> requests = new LinkedBlockingQueue<String>();

    private final HttpServer server;
    private final int pageSize;
    private final List<Object> items = new ArrayList<Object>();
    private final Map<String, Integer> acked = new HashMap<String, Integer>();

    public SyncServer(int pageSize) throws IOException {
        this.pageSize = pageSize;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/sync", this);
        server.createContext("/ack", this);
        server.start();
    }

    /** "host:port" of this server. */
    public String host() {
        return server.getAddress().getHostString() + ":" + server.getAddress().getPort();
    }

    public String url(String path) {
        return "http://" + host() + path;
    }

    public synchronized void add(Object... newItems) {
        for (Object item : newItems) {
            items.add(item);
        }
    }

    public void stop() {
        server.stop(0);
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        JSONObject reply = new JSONObject();
        JSONObject data = new JSONObject();
        int code = 200;
        try {
            JSONObject content = new JSONObject(form(new String(EchoHttpServer.readAll(exchange.getRequestBody()), "UTF-8")).get("content"));
            String cursor = content.optString("cursor", null);
            String ackInfo = content.optString("ack_info", null);
            requests.add(path + " cursor=" + cursor + " ack=" + ackInfo + " initial=" + content.opt("initial"));
            data.put("items", new JSONArray());
            if (content.optInt("app_id") == 0 || !content.has("mid") || !content.has("sesn_id")) {
                code = 400;
            } else {
                code = page(path, content.getString("mid"), cursor, ackInfo, data);
            }
            reply.put("meta", new JSONObject().put("code", code));
            reply.put("data", data);
        } catch (Exception e) {
            exchange.sendResponseHeaders(400, -1);
            exchange.close();
            return;
        }
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        EchoHttpServer.send(exchange, 200, reply.toString().getBytes("UTF-8"));
    }

    private synchronized int page(String path, String mid, String cursor, String ackInfo, JSONObject data)
            throws Exception {
        int start;
        try {
            start = cursor == null ? 0 : Integer.parseInt(cursor);
            if (ackInfo != null) {
                int position = Integer.parseInt(ackInfo.substring(ackInfo.indexOf('@') + 1));
                acked.put(mid, Math.max(position, acked.containsKey(mid) ? acked.get(mid) : 0));
            }
        } catch (NumberFormatException e) {
            return 500;
        }
        if (!path.equals("/sync")) {
            return 200;
        }
        start = Math.max(start, acked.containsKey(mid) ? acked.get(mid) : 0);
        int end = Math.min(items.size(), start + pageSize);
        JSONArray page = new JSONArray();
        for (int i = start; i < end; i++) {
            page.put(items.get(i));
        }
        data.put("items", page);
        if (end < items.size()) {
            data.put("cursor", String.valueOf(end));
        }
        if (end > start) {
            data.put("ack_info", mid + "@" + end);
        }
        return 200;
    }

    private static Map<String, String> form(String body) throws Exception {
        Map<String, String> fields = new HashMap<String, String>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                fields.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return fields;
    }
}

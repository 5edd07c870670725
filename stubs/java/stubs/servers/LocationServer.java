// Stand-in for the IP location server (libCommons/LocationManager/IPLocationServerURL) and for the
// reverse geocoding server behind maps.googleapis.com, in one HTTP server on loopback. Clients
// reach it as their HTTP proxy (http.proxyHost/http.proxyPort); the Host tells the two apart.
// The IP location reply is AES-encrypted with the shared key, as HSLocationManager decrypts it.
package stubs.servers;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class LocationServer {
    private static final String GEOCODING_HOST = "maps.googleapis.com";

    /** A place: a point in it and the names and centres of its city, state and country. */
    private static class Place {
        final double lat, lng;
        final String neighborhood, sublocality, city, state, country, countryCode;
        final double[] cityCenter, stateCenter, countryCenter;

        Place(double lat, double lng, String neighborhood, String sublocality, String city, double[] cityCenter,
              String state, double[] stateCenter, String country, String countryCode, double[] countryCenter) {
            this.lat = lat;
            this.lng = lng;
            this.neighborhood = neighborhood;
            this.sublocality = sublocality;
            this.city = city;
            this.cityCenter = cityCenter;
            this.state = state;
            this.stateCenter = stateCenter;
            this.country = country;
            this.countryCode = countryCode;
            this.countryCenter = countryCenter;
        }
    }

    private static final Place[] PLACES = {
            new Place(48.1500, 11.5680, "Universitaet", "Maxvorstadt", "Munich", new double[]{48.1374, 11.5755},
                    "Bavaria", new double[]{48.7904, 11.4979}, "Germany", "DE", new double[]{51.1657, 10.4515}),
            new Place(45.7670, 4.8340, "Terreaux", "1er Arrondissement", "Lyon", new double[]{45.7640, 4.8357},
                    "Auvergne-Rhone-Alpes", new double[]{45.4471, 4.3853}, "France", "FR", new double[]{46.2276, 2.2137}),
    };
    /** Cells by "mcc/mnc/lac/cid" and client addresses, each to an index in PLACES. */
    private static final Map<String, Integer> CELLS = new HashMap<String, Integer>();
    private static final Map<String, Integer> ADDRESSES = new HashMap<String, Integer>();

    static {
        CELLS.put("262/1/4711/20001", 0);
        CELLS.put("208/10/310/7702", 1);
        ADDRESSES.put("127.0.0.1", 1);
    }

    private final String key;
    private HttpServer server;

    /** @param key the 16-character AES key the IP location replies are encrypted with */
    public LocationServer(String key) {
        this.key = key;
    }

    /** Starts on 127.0.0.1 at a free port and returns the port. */
    public int start() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                try {
                    String host = exchange.getRequestURI().getHost();
                    if (host == null)
                        host = exchange.getRequestHeaders().getFirst("Host").replaceFirst(":\\d+$", "");
                    String reply = GEOCODING_HOST.equals(host) ? geocode(exchange) : locate(exchange);
                    send(exchange, 200, reply);
                } catch (Exception e) {
                    send(exchange, 400, String.valueOf(e));
                }
            }
        });
        server.start();
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** Locates the first known cell of "data={cell:[...]}", or else the client's address. */
    private String locate(HttpExchange exchange) throws Exception {
        String body = new String(readAll(exchange.getRequestBody()), "UTF-8");
        Integer place = null;
        if (body.startsWith("data=")) {
            String data = body.substring(5);
            if (!data.startsWith("{"))
                data = URLDecoder.decode(data, "UTF-8");
            JSONArray cells = new JSONObject(data).getJSONArray("cell");
            for (int i = 0; i < cells.length() && place == null; i++) {
                JSONObject cell = cells.getJSONObject(i);
                place = CELLS.get(cell.optInt("mcc", -1) + "/" + cell.optInt("mnc", -1) + "/"
                        + cell.optInt("lac", -1) + "/" + cell.optInt("cid", -1));
            }
        } else {
            place = ADDRESSES.get(exchange.getRemoteAddress().getAddress().getHostAddress());
        }

        JSONObject reply = new JSONObject();
        reply.put("result", new JSONObject().put("statusCode", place == null ? 404 : 200));
        if (place != null) {
            reply.put("data", new JSONObject().put("latitude", PLACES[place].lat)
                    .put("longitude", PLACES[place].lng));
        }
        Cipher cipher = Cipher.getInstance("AES");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key.getBytes("UTF-8"), "AES"));
        return Base64.getEncoder().encodeToString(cipher.doFinal(reply.toString().getBytes("UTF-8")));
    }

    /** Answers "latlng=lat,lng" with the nearest place of the table within half a degree. */
    private String geocode(HttpExchange exchange) throws JSONException {
        String latlng = exchange.getRequestURI().getQuery().replaceFirst(".*latlng=([^&]*).*", "$1");
        double lat = Double.parseDouble(latlng.split(",")[0]);
        double lng = Double.parseDouble(latlng.split(",")[1]);

        JSONArray results = new JSONArray();
        for (Place p : PLACES) {
            if (Math.abs(p.lat - lat) < 0.5 && Math.abs(p.lng - lng) < 0.5) {
                JSONObject neighborhood = component(p.neighborhood, p.neighborhood, "neighborhood");
                JSONObject sublocality = component(p.sublocality, p.sublocality, "sublocality_level_1");
                JSONObject city = component(p.city, p.city, "locality");
                JSONObject state = component(p.state, p.state, "administrative_area_level_1");
                JSONObject country = component(p.country, p.countryCode, "country");
                results.put(result("neighborhood", new double[]{p.lat, p.lng},
                        neighborhood, sublocality, city, state, country));
                results.put(result("locality", p.cityCenter, city, state, country));
                results.put(result("administrative_area_level_1", p.stateCenter, state, country));
                results.put(result("country", p.countryCenter, country));
                break;
            }
        }
        return new JSONObject().put("results", results)
                .put("status", results.length() > 0 ? "OK" : "ZERO_RESULTS").toString();
    }

    private static JSONObject component(String longName, String shortName, String type) throws JSONException {
        return new JSONObject().put("long_name", longName).put("short_name", shortName)
                .put("types", new JSONArray().put(type).put("political"));
    }

    private static JSONObject result(String type, double[] point, JSONObject... components) throws JSONException {
        JSONArray array = new JSONArray();
        for (JSONObject component : components)
            array.put(component);
        JSONObject location = new JSONObject().put("lat", point[0]).put("lng", point[1]);
        return new JSONObject().put("address_components", array)
                .put("geometry", new JSONObject().put("location", location))
                .put("types", new JSONArray().put(type).put("political"));
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int count;
        while ((count = in.read(buffer)) >= 0)
            out.write(buffer, 0, count);
        return out.toByteArray();
    }

    private static void send(HttpExchange exchange, int code, String body) throws IOException {
        byte[] bytes = body.getBytes("UTF-8");
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(code, bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }
}

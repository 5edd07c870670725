// Stand-in for the IP location server (libCommons/LocationManager/IPLocationServerURL) and for the
// reverse geocoding server behind maps.googleapis.com, on loopback. Clients reach the IP location
// server as their HTTP proxy (http.proxyHost/http.proxyPort); the Host tells the two apart. The
// geocoding server answers only over TLS, reached through a CONNECT tunnel as the HTTPS proxy
// (https.proxyHost/tunnelPort()), with a certificate for its host made here by the JDK's keytool
// that clientSocketFactory() trusts.
// The IP location reply is AES-encrypted with the shared key, as HSLocationManager decrypts it.
package stubs.servers;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.security.KeyStore;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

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

    private static final char[] STORE_PASSWORD = "location-server".toCharArray();
    /** The geocoding host's key and self-signed certificate, made once. */
    private static KeyStore keyStore;

    private final String key;
    private HttpServer server;
    private HttpsServer tlsServer;
    private ServerSocket tunnel;

    /** @param key the 16-character AES key the IP location replies are encrypted with */
    public LocationServer(String key) {
        this.key = key;
    }

    /** Starts on 127.0.0.1 at free ports and returns the HTTP proxy's port. */
    public int start() throws Exception {
        HttpHandler handler = new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                try {
                    String host = exchange.getRequestURI().getHost();
                    if (host == null)
                        host = exchange.getRequestHeaders().getFirst("Host").replaceFirst(":\\d+$", "");
                    if (GEOCODING_HOST.equals(host) && !(exchange instanceof HttpsExchange))
                        send(exchange, 403, "https only");
                    else
                        send(exchange, 200, GEOCODING_HOST.equals(host) ? geocode(exchange) : locate(exchange));
                } catch (Exception e) {
                    send(exchange, 400, String.valueOf(e));
                }
            }
        };
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", handler);
        server.start();

        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore(), STORE_PASSWORD);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keys.getKeyManagers(), null, null);
        tlsServer = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        tlsServer.setHttpsConfigurator(new HttpsConfigurator(context));
        tlsServer.createContext("/", handler);
        tlsServer.start();

        tunnel = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
        Thread acceptor = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    while (true)
                        openTunnel(tunnel.accept());
                } catch (IOException closed) {
                }
            }
        });
        acceptor.setDaemon(true);
        acceptor.start();
        return server.getAddress().getPort();
    }

    /** The port of the CONNECT tunnel to the geocoding server, for https.proxyPort. */
    public int tunnelPort() {
        return tunnel.getLocalPort();
    }

    /** A client socket factory that trusts the geocoding server's certificate. */
    public static SSLSocketFactory clientSocketFactory() throws Exception {
        TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trust.init(keyStore());
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(null, trust.getTrustManagers(), null);
        return context.getSocketFactory();
    }

    public void stop() {
        server.stop(0);
        tlsServer.stop(0);
        try {
            tunnel.close();
        } catch (IOException e) {
        }
    }

    private static synchronized KeyStore keyStore() throws Exception {
        if (keyStore == null) {
            File file = File.createTempFile("location-server", ".p12");
            file.delete();
            Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool",
                    "-genkeypair", "-keystore", file.getPath(), "-storetype", "PKCS12",
                    "-storepass", new String(STORE_PASSWORD), "-alias", GEOCODING_HOST, "-keyalg", "EC",
                    "-dname", "CN=" + GEOCODING_HOST, "-ext", "SAN=dns:" + GEOCODING_HOST, "-validity", "2")
                    .inheritIO().start();
            if (keytool.waitFor() != 0)
                throw new IOException("keytool failed");
            KeyStore store = KeyStore.getInstance("PKCS12");
            FileInputStream in = new FileInputStream(file);
            store.load(in, STORE_PASSWORD);
            in.close();
            file.delete();
            keyStore = store;
        }
        return keyStore;
    }

    /** Answers the CONNECT request, whatever its host, and joins the client to the TLS server. */
    private void openTunnel(final Socket client) throws IOException {
        final Socket target = new Socket("127.0.0.1", tlsServer.getAddress().getPort());
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    InputStream in = client.getInputStream();
                    int last = 0;
                    while (last != 0x0d0a0d0a) { // the request's head ends with an empty line
                        int b = in.read();
                        if (b < 0)
                            throw new IOException("no CONNECT request");
                        last = (last << 8) | b;
                    }
                    client.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes("US-ASCII"));
                    pipe(target.getInputStream(), client.getOutputStream(), client, target);
                    pipe(in, target.getOutputStream(), client, target);
                } catch (IOException e) {
                    closeAll(client, target);
                }
            }
        }).start();
    }

    /** Copies until either side ends, then closes both. */
    private static void pipe(final InputStream from, final OutputStream to, final Socket... sockets) {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    byte[] buffer = new byte[4096];
                    int count;
                    while ((count = from.read(buffer)) >= 0) {
                        to.write(buffer, 0, count);
                        to.flush();
                    }
                } catch (IOException e) {
                }
                closeAll(sockets);
            }
        });
        thread.setDaemon(true);
        thread.start();
    }

    private static void closeAll(Socket... sockets) {
        for (Socket socket : sockets) {
            try {
                socket.close();
            } catch (IOException e) {
            }
        }
    }

    /** Locates the first known cell of "data={cell:[...]}", or else the client's address. */
    private String locate(HttpExchange exchange) throws Exception {
        String body = new String(EchoHttpServer.readAll(exchange.getRequestBody()), "UTF-8");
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
        // Only latlng is read from the query and any key parameter is ignored, whereas the public
        // Geocoding API answers a request without a valid key with status REQUEST_DENIED.
        String latlng = exchange.getRequestURI().getQuery().replaceFirst(".*latlng=([^&]*).*", "$1");
        // A query without a usable latlng makes these lines throw, so the handler answers HTTP 400
        // with the exception text, where the public Geocoding API replies with status
        // INVALID_REQUEST.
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
        // Each result holds only address_components, geometry.location and types, while results of
        // the public Geocoding API also carry fields such as formatted_address and place_id.
        return new JSONObject().put("address_components", array)
                .put("geometry", new JSONObject().put("location", location))
                .put("types", new JSONArray().put(type).put("political"));
    }

    private static void send(HttpExchange exchange, int code, String body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        EchoHttpServer.send(exchange, code, body.getBytes("UTF-8"));
    }
}

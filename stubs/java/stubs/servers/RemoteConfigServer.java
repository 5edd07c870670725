/*
 * Stand-in for the app's remote config server (config.example.com in the shipped config): a plain
 * HTTP server on 127.0.0.1 that answers any GET with the YAML it was given (404 before any) and
 * keeps the SegmentToken request param it last received. Reach it with the JVM's
 * http.proxyHost=127.0.0.1 and http.proxyPort=getPort().
 */
package stubs.servers;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;

public class RemoteConfigServer {
    private final HttpServer server;
    private volatile String yaml;
    private volatile String lastSegmentToken;
    private volatile int requestCount;

    private RemoteConfigServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                requestCount++;
                lastSegmentToken = null;
                String query = exchange.getRequestURI().getRawQuery();
                if (query != null) {
                    for (String param : query.split("&")) {
                        if (param.startsWith("SegmentToken=")) {
                            lastSegmentToken = URLDecoder.decode(param.substring("SegmentToken=".length()), "UTF-8");
                        }
                    }
                }
                String served = yaml;
                if (served == null) {
                    EchoHttpServer.send(exchange, 404, "no config".getBytes("UTF-8"));
                } else {
                    exchange.getResponseHeaders().add("Content-Type", "text/yaml; charset=utf-8");
                    EchoHttpServer.send(exchange, 200, served.getBytes("UTF-8"));
                }
            }
        });
    }

    /** Starts a server on a free port of 127.0.0.1. */
    public static RemoteConfigServer start() throws IOException {
        RemoteConfigServer configServer = new RemoteConfigServer();
        configServer.server.start();
        return configServer;
    }

    /** The YAML served from now on. */
    public void setYaml(String yaml) {
        this.yaml = yaml;
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /** The SegmentToken of the last request, null when it had none. */
    public String getLastSegmentToken() {
        return lastSegmentToken;
    }

    public int getRequestCount() {
        return requestCount;
    }

    public void stop() {
        server.stop(0);
    }
}

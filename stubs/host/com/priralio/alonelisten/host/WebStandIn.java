/*
 * Stand-in for the app's two web servers, which cannot be had here: one HTTP server on 127.0.0.1
 * (the JDK's com.sun.net.httpserver) with
 *  - the traffic-log collector (ServerManager.TRAFFIC_URL): POST TRAFFIC_PATH takes ServerManager's
 *    JSON, answers 200 {"result":"OK"} and prints its "log" record as "[TRAFFIC] ...";
 *  - the app store's details page of the update check (IntroActivity's GoogleUpdateProcess, Jsoup):
 *    GET STORE_PATH?id=<package> answers a page whose element of class "htlgb" holds the version
 *    given by setStoreVersion (default 01.06.00, the app's own, so no update), printed as "[STORE] ...".
 * The app is pointed here by the system properties traffic.url and store.url (read at each use):
 *   WebStandIn web = new WebStandIn().start(0);
 *   System.setProperty(WebStandIn.TRAFFIC_PROPERTY, web.trafficUrl());
 *   System.setProperty(WebStandIn.STORE_PROPERTY, web.storeUrl());
 */
package com.priralio.alonelisten.host;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class WebStandIn {
    public static final String TRAFFIC_PROPERTY = "traffic.url";
    public static final String STORE_PROPERTY = "store.url";
    public static final String TRAFFIC_PATH = "/trafficapi/traffic/trafficlog";
    public static final String STORE_PATH = "/store/apps/details";

    private final List<String> mTrafficLogs = Collections.synchronizedList(new ArrayList<String>());
    private volatile String mStoreVersion = "01.06.00";
    private HttpServer mServer;

    /** @param port the port on 127.0.0.1, or 0 for a free one */
    public synchronized WebStandIn start(int port) throws IOException {
        if (mServer != null) return this;
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        mServer.createContext(TRAFFIC_PATH, new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                traffic(exchange);
            }
        });
        mServer.createContext(STORE_PATH, new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                store(exchange);
            }
        });
        mServer.start();
        System.out.println("[TRAFFIC] up: " + trafficUrl());
        System.out.println("[STORE] up: " + storeUrl() + " (version " + mStoreVersion + ")");
        return this;
    }

    public synchronized void stop() {
        if (mServer == null) return;
        mServer.stop(0);
        mServer = null;
    }

    public String trafficUrl() {
        return "http://127.0.0.1:" + mServer.getAddress().getPort() + TRAFFIC_PATH;
    }

    /** The package name is appended by the app. */
    public String storeUrl() {
        return "http://127.0.0.1:" + mServer.getAddress().getPort() + STORE_PATH + "?id=";
    }

    public void setStoreVersion(String version) {
        mStoreVersion = version;
        System.out.println("[STORE] version now " + version);
    }

    /** The "log" records received so far. */
    public List<String> trafficLogs() {
        synchronized (mTrafficLogs) {
            return new ArrayList<String>(mTrafficLogs);
        }
    }

    private void traffic(HttpExchange exchange) throws IOException {
        String body = new String(read(exchange.getRequestBody()), StandardCharsets.UTF_8);
        String log;
        try {
            JsonElement record = JsonParser.parseString(body).getAsJsonObject().get("log");
            log = record == null || record.isJsonNull() ? "(no log in " + body + ")" : record.getAsString();
        } catch (RuntimeException e) {
            log = "(not JSON: " + body + ")";
        }
        mTrafficLogs.add(log);
        System.out.println("[TRAFFIC] " + exchange.getRequestMethod() + " log " + log);
        JsonObject answer = new JsonObject();
        answer.addProperty("result", "OK");
        reply(exchange, "application/json", answer.toString());
    }

    private void store(HttpExchange exchange) throws IOException {
        read(exchange.getRequestBody());
        System.out.println("[STORE] " + exchange.getRequestMethod() + " " + exchange.getRequestURI() + " -> version " + mStoreVersion);
        reply(exchange, "text/html; charset=utf-8", "<!DOCTYPE html><html><head><title>AloneListen</title></head><body>"
                + "<div>Current Version <span class=\"htlgb\">" + mStoreVersion + "</span></div></body></html>");
    }

    private static void reply(HttpExchange exchange, String type, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }

    private static byte[] read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        while ((n = in.read(buffer)) > 0) out.write(buffer, 0, n);
        return out.toByteArray();
    }
}

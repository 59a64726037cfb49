/*
 * Stand-in for the instrument maker's server, which can't be had here. It runs on 127.0.0.1 on a
 * free port for the start and the tests, which point GasTable.updateUrl and GasTable.ipUrl at it.
 * - update: form leixing, number; answers the link to its .apk only when the version it was
 *   started with is newer than number, else 0.
 * - registration: form Model, SN, FactCode; gives each SN a ServCode of its own and answers JSON
 *   with StartPath, PostPath, ServCode and ErrorMsg, URLs on itself.
 * - start / post / error: form BodyValue; each body is kept per endpoint and per the SN it names,
 *   and the answer is 200.
 */
package com.selmeria.peiqiyi.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MakerServer {
    private HttpServer server;
    private String baseUrl;
    private int currentVersion;
    private final Map<String, String> servCodes = new HashMap<>();
    private final Map<String, List<String>> bodies = new HashMap<>();

    /** Starts on a free loopback port; returns the base URL. */
    public String start(int currentVersion) throws IOException {
        this.currentVersion = currentVersion;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/getApk", this::update);
        server.createContext("/register", this::register);
        for (String path : new String[]{"start", "post", "error"}) {
            server.createContext("/" + path, exchange -> upload(path, exchange));
        }
        server.start();
        baseUrl = "http://127.0.0.1:" + server.getAddress().getPort();
        return baseUrl;
    }

    public String updateUrl() {
        return baseUrl + "/getApk";
    }

    public String registrationUrl() {
        return baseUrl + "/register";
    }

    /** The ServCode given to this SN, or null before it registered. */
    public synchronized String servCode(String sn) {
        return servCodes.get(sn);
    }

    /** The BodyValues that reached endpoint ("start", "post" or "error") for this SN, in order. */
    public synchronized List<String> bodies(String endpoint, String sn) {
        return new ArrayList<>(bodies.getOrDefault(endpoint + " " + sn, new ArrayList<>()));
    }

    public void stop() {
        server.stop(0);
    }

    private void update(HttpExchange exchange) throws IOException {
        int number = Integer.parseInt(form(exchange).get("number"));
        String reply = currentVersion > number
                ? baseUrl + "/Upload/Peiqiyi-" + currentVersion + ".apk" : "0";
        answer(exchange, "text/plain; charset=utf-8", reply);
    }

    private void register(HttpExchange exchange) throws IOException {
        String sn = form(exchange).get("SN");
        String code;
        synchronized (this) {
            code = servCodes.computeIfAbsent(sn, k -> String.format("S%04d", servCodes.size() + 1));
        }
        try {
            JSONObject json = new JSONObject();
            json.put("StartPath", baseUrl + "/start");
            json.put("PostPath", baseUrl + "/post");
            json.put("ServCode", code);
            json.put("ErrorMsg", baseUrl + "/error");
            answer(exchange, "application/json; charset=utf-8", json.toString());
        } catch (Exception e) {
            throw new IOException(e);
        }
    }

    private void upload(String endpoint, HttpExchange exchange) throws IOException {
        String body = form(exchange).get("BodyValue");
        String sn;
        try {
            sn = new JSONObject(body).optString("SN");
        } catch (Exception e) {
            throw new IOException(e);
        }
        synchronized (this) {
            bodies.computeIfAbsent(endpoint + " " + sn, k -> new ArrayList<>()).add(body);
        }
        answer(exchange, "text/plain; charset=utf-8", "OK");
    }

    private static Map<String, String> form(HttpExchange exchange) throws IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        Map<String, String> fields = new HashMap<>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                fields.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return fields;
    }

    private static void answer(HttpExchange exchange, String type, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}

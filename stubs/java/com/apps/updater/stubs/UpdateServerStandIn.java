package com.apps.updater.stubs;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Stand-in for the update server, which cannot be had here: a JDK HTTP server on 127.0.0.1 that
 * answers the app's POST calls under /application/ from a catalog file (see stubs/catalog.json),
 * and serves each catalog version as a zip holding that version's .apk.
 */
public class UpdateServerStandIn {

    /** A catalog entry; "installed" is the version the box has, which only the device's part reads. */
    public static class CatalogApp {
        public String packageName;
        public String applicationName;
        public String version;
        public String isMandatory;
        public long lastUpdatedTimestamp;
        public String installed;
        /** Path of the file in the download zip; by default "<package>-<version>.apk". */
        public String file;
    }

    public static class Catalog {
        public String applicationPullFrequency;
        public List<CatalogApp> apps = new ArrayList<>();
    }

    private final Catalog catalog;
    private final HttpServer server;
    /** The fwupdateconfirmation calls received, each its form fields. */
    public final List<Map<String, String>> confirmations = new ArrayList<>();
    /** Every call received: its name and form fields. */
    public final List<Map<String, String>> calls = new ArrayList<>();

    public UpdateServerStandIn(Path catalogFile, int port) throws IOException {
        catalog = new Gson().fromJson(Files.readString(catalogFile), Catalog.class);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/application/", this::application);
        server.createContext("/download/", this::download);
        server.start();
    }

    /** Starts the stand-in on the port of the server address the app was built with. */
    public static UpdateServerStandIn start(Path catalogFile, String serverUrl) throws IOException {
        return new UpdateServerStandIn(catalogFile, URI.create(serverUrl).getPort());
    }

    public Catalog catalog() {
        return catalog;
    }

    public void stop() {
        server.stop(0);
    }

    private CatalogApp find(String packageName) {
        for (CatalogApp app : catalog.apps) {
            if (app.packageName.equals(packageName)) {
                return app;
            }
        }
        return null;
    }

    private void application(HttpExchange exchange) throws IOException {
        String call = exchange.getRequestURI().getPath().substring("/application/".length());
        Map<String, String> form = parseForm(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        Map<String, String> record = new HashMap<>(form);
        record.put("call", call);
        synchronized (this) {
            calls.add(record);
        }
        JsonObject body;
        switch (call) {
            case "getFwApps":
                body = getFwApps();
                break;
            case "checkupdates":
                body = checkUpdates(form, "http://" + exchange.getLocalAddress().getHostString() + ":"
                        + exchange.getLocalAddress().getPort());
                break;
            case "register":
                String serial = form.get("serialNumber");
                body = serial == null || serial.isEmpty() || "null".equals(serial)
                        ? answer(102, "Parameter missing") : answer(200, "Registered");
                break;
            case "fwupdateconfirmation":
                synchronized (this) {
                    confirmations.add(form);
                }
                System.out.println("update server: " + form.get("appPackage") + " " + form.get("version")
                        + " state " + form.get("state"));
                body = answer(200, "Status updated");
                break;
            default:
                send(exchange, 404, "application/json", answer(405, "Method not allowed").toString().getBytes(StandardCharsets.UTF_8));
                return;
        }
        send(exchange, 200, "application/json", body.toString().getBytes(StandardCharsets.UTF_8));
    }

    private JsonObject getFwApps() {
        JsonArray list = new JsonArray();
        for (CatalogApp app : catalog.apps) {
            JsonObject details = new JsonObject();
            details.addProperty("version", app.version);
            details.addProperty("isMandatory", app.isMandatory);
            details.addProperty("lastUpdatedTimestamp", app.lastUpdatedTimestamp);
            JsonObject item = new JsonObject();
            item.addProperty("packageName", app.packageName);
            item.addProperty("applicationName", app.applicationName);
            item.add("versionDetails", details);
            list.add(item);
        }
        JsonObject body = list.isEmpty() ? answer(201, "No update available") : answer(200, "Success");
        body.add("applicationSupport", list);
        body.addProperty("applicationPullFrequency", catalog.applicationPullFrequency);
        return body;
    }

    private JsonObject checkUpdates(Map<String, String> form, String base) {
        CatalogApp app = find(form.get("appPackage"));
        if (app == null || app.version.equals(form.get("currentVersion"))) {
            return answer(201, "No update available");
        }
        JsonObject application = new JsonObject();
        application.addProperty("location", base + "/download/" + app.packageName + "/" + app.version + ".zip");
        application.addProperty("pack", app.packageName);
        application.addProperty("version", app.version);
        JsonObject body = answer(200, "Update available");
        body.add("application", application);
        return body;
    }

    /** GET /download/<package>/<version>.zip: a zip holding the apk of that catalog version. */
    private void download(HttpExchange exchange) throws IOException {
        String[] parts = exchange.getRequestURI().getPath().split("/");
        CatalogApp app = parts.length == 4 ? find(parts[2]) : null;
        if (app == null || !parts[3].equals(app.version + ".zip")) {
            send(exchange, 404, "text/plain", new byte[0]);
            return;
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        String file = app.file != null ? app.file : app.packageName + "-" + app.version + ".apk";
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            // as zip tools do, each folder of the file's path has its own entry before it
            for (int slash = file.indexOf('/'); slash > 0; slash = file.indexOf('/', slash + 1)) {
                zip.putNextEntry(new ZipEntry(file.substring(0, slash + 1)));
                zip.closeEntry();
            }
            zip.putNextEntry(new ZipEntry(file));
            zip.write(Device.apk(app.packageName, app.version));
            zip.closeEntry();
        }
        send(exchange, 200, "application/zip", bytes.toByteArray());
    }

    private static JsonObject answer(int responseCode, String msg) {
        JsonObject body = new JsonObject();
        body.addProperty("responseCode", responseCode);
        body.addProperty("status", responseCode == 200 ? "success" : "failure");
        body.addProperty("msg", msg);
        return body;
    }

    private static Map<String, String> parseForm(String body) {
        Map<String, String> form = new HashMap<>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return form;
    }

    private static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}

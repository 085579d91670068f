// Stand-in for Google's geolocation service (POST https://www.googleapis.com/geolocation/v1/geolocate),
// which the service screen asks for a vehicle's position from the cell towers its module reports.
// It answers in that service's form from a small table of towers (stubs/towers.csv): the mean position
// of the towers it knows, or the service's "notFound" error when it knows none. It serves HTTPS on
// 127.0.0.1:443 with the key of javax.net.ssl.keyStore; the build makes that key with keytool.
package com.google.geolocation;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.SSLContext;

public class GeolocationServer {
    private static final String NOT_FOUND = "{\"error\":{\"errors\":[{\"domain\":\"geolocation\","
            + "\"reason\":\"notFound\",\"message\":\"Not Found\"}],\"code\":404,\"message\":\"Not Found\"}}";

    public static void main(String[] args) throws Exception {
        start(args.length > 0 ? args[0] : "stubs/towers.csv");
    }

    public static HttpsServer start(String towersFile) throws Exception {
        // mcc,mnc,lac,cid (decimal) -> lat, lng, range in metres
        Map<String, double[]> towers = new HashMap<>();
        for (String line : Files.readAllLines(Paths.get(towersFile))) {
            String[] field = line.split(",");
            if (line.startsWith("#") || field.length < 7) continue;
            towers.put(key(field[0], field[1], field[2], field[3]), new double[]{
                    Double.parseDouble(field[4]), Double.parseDouble(field[5]), Double.parseDouble(field[6])});
        }
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(SSLContext.getDefault()));
        server.createContext("/geolocation/v1/geolocate", exchange -> {
            String request = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            double lat = 0, lng = 0, accuracy = 0;
            int known = 0;
            Matcher tower = Pattern.compile("\\{[^{}]*\\}").matcher(request);
            while (tower.find()) {
                String json = tower.group();
                double[] position = towers.get(key(value(json, "mobileCountryCode"), value(json, "mobileNetworkCode"),
                        value(json, "locationAreaCode"), value(json, "cellId")));
                if (position != null) {
                    lat += position[0];
                    lng += position[1];
                    accuracy = Math.max(accuracy, position[2]);
                    known++;
                }
            }
            String answer = known == 0 ? NOT_FOUND : String.format(Locale.US,
                    "{\"location\":{\"lat\":%.6f,\"lng\":%.6f},\"accuracy\":%.1f}", lat / known, lng / known, accuracy);
            byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
            exchange.sendResponseHeaders(known == 0 ? 404 : 200, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
        return server;
    }

    private static String value(String json, String name) {
        Matcher matcher = Pattern.compile("\"" + name + "\"\\s*:\\s*\"?([^,\"}]*)").matcher(json);
        return matcher.find() ? matcher.group(1).trim() : "";
    }

    // Numbers as numbers, so that "01" and 1 name the same network
    private static String key(String... codes) {
        StringBuilder key = new StringBuilder();
        for (String code : codes) {
            try {
                key.append(Long.parseLong(code.trim())).append('/');
            } catch (NumberFormatException e) {
                return null;
            }
        }
        return key.toString();
    }
}

// Stand-in for the GeoNames web service (a server that can't be had here). HTTP on loopback that
// answers the two calls the app makes through the org.geonames 1.0 client, /findNearbyPlaceName
// and /search, in the XML that client parses. Answers are computed from the small city table
// below: nearest cities by great-circle distance within the radius, or cities whose name starts
// with the searched text (any case). maxRows is honoured; lang and featureClass are not used.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class GeoNamesStandIn {

    /** name, country code, country, first-level division, latitude, longitude */
    private static final String[][] CITIES = {
            {"Lyon", "FR", "France", "Rhone-Alpes", "45.74846", "4.84671"},
            {"Villeurbanne", "FR", "France", "Rhone-Alpes", "45.76601", "4.87950"},
            {"Paris", "FR", "France", "Ile-de-France", "48.85341", "2.34880"},
            {"Berlin", "DE", "Germany", "Berlin", "52.52437", "13.41053"},
            {"Bern", "CH", "Switzerland", "Bern", "46.94809", "7.44744"},
            {"London", "GB", "United Kingdom", "England", "51.50853", "-0.12574"},
            {"New York", "US", "United States", "New York", "40.71427", "-74.00597"},
            {"Newark", "US", "United States", "New Jersey", "40.73566", "-74.17237"},
            {"Shenzhen", "CN", "China", "Guangdong", "22.54554", "114.06830"},
            {"Guangzhou", "CN", "China", "Guangdong", "23.11667", "113.25000"},
            {"Sydney", "AU", "Australia", "New South Wales", "-33.86785", "151.20732"},
    };
    private static final double DEFAULT_RADIUS_KM = 300;
    private static final int DEFAULT_MAX_ROWS = 10;

    private HttpServer server;

    public static void main(String[] args) throws IOException {
        GeoNamesStandIn standIn = new GeoNamesStandIn();
        standIn.start(args.length > 0 ? Integer.parseInt(args[0]) : 8091);
        System.out.println("GeoNames stand-in at " + standIn.getBaseUrl());
    }

    /** Starts on an ephemeral loopback port. */
    public void start() throws IOException {
        start(0);
    }

    public void start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/findNearbyPlaceName", exchange -> answer(exchange, true));
        server.createContext("/search", exchange -> answer(exchange, false));
        server.start();
    }

    /** The value for the app's GeoNamesServer setting. */
    public String getBaseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void answer(HttpExchange exchange, boolean nearby) throws IOException {
        // The real GeoNames service rejects a request that has no registered username parameter
        // and answers with an error status instead of results; this stub reads no username and
        // answers any request.
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        int maxRows = Integer.parseInt(query.getOrDefault("maxRows", "" + DEFAULT_MAX_ROWS));
        List<String[]> found = new ArrayList<>();
        List<Double> distances = new ArrayList<>();
        if (nearby) {
            double lat = Double.parseDouble(query.get("lat"));
            double lng = Double.parseDouble(query.get("lng"));
            double radius = Double.parseDouble(query.getOrDefault("radius", "" + DEFAULT_RADIUS_KM));
            for (String[] city : CITIES) {
                double km = distanceKm(lat, lng, Double.parseDouble(city[4]), Double.parseDouble(city[5]));
                if (km <= radius) {
                    int at = 0;
                    while (at < distances.size() && distances.get(at) <= km) {
                        at++;
                    }
                    found.add(at, city);
                    distances.add(at, km);
                }
            }
        } else {
            // In the real service, name is a full-text match on place names, q searches all
            // fields, and name_startsWith is the prefix search. Here both name and q are prefix
            // matches on the city name only. A request that sends only name_startsWith finds
            // neither key, so the prefix is "" and every city in the table matches.
            String prefix = query.getOrDefault("name", query.getOrDefault("q", "")).toLowerCase(Locale.ROOT);
            for (String[] city : CITIES) {
                if (city[0].toLowerCase(Locale.ROOT).startsWith(prefix)) {
                    found.add(city);
                }
            }
        }
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<geonames style=\"")
                .append(query.getOrDefault("style", "MEDIUM")).append("\">\n<totalResultsCount>")
                .append(found.size()).append("</totalResultsCount>\n");
        for (int i = 0; i < found.size() && i < maxRows; i++) {
            String[] city = found.get(i);
            xml.append("<geoname><name>").append(city[0]).append("</name><lat>").append(city[4])
                    .append("</lat><lng>").append(city[5]).append("</lng><countryCode>").append(city[1])
                    .append("</countryCode><countryName>").append(city[2]).append("</countryName><fcl>P</fcl>")
                    .append("<adminName1>").append(city[3]).append("</adminName1>");
            if (nearby) {
                xml.append(String.format(Locale.ROOT, "<distance>%.3f</distance>", distances.get(i)));
            }
            xml.append("</geoname>\n");
        }
        byte[] body = xml.append("</geonames>\n").toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=UTF-8");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** Great-circle distance (haversine) on a sphere of the Earth's mean radius. */
    private static double distanceKm(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLng = Math.toRadians(lng2 - lng1);
        double h = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(Math.toRadians(lat1))
                * Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 6371.0 * 2 * Math.asin(Math.sqrt(h));
    }
}

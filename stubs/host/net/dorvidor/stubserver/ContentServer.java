/*
 * Stand-in of the app's content server: every http/https host the app names (stubs/server/hosts) is served
 * here on 127.0.0.1, each answer computed from stubs/server/catalog.tsv (JSON lists, search, likes, track
 * lists, home and share pages, generated PNG covers and silent MP3 frames of each track's length).
 * ContentServer.start() starts it once per JVM, stop() stops it; main() runs it alone. System properties: stub.catalog,
 * stub.http.port (80), stub.https.port (443), stub.keystore and stub.keystore.password (https only with one).
 */
package net.dorvidor.stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import static java.nio.charset.StandardCharsets.UTF_8;

public final class ContentServer {
    record Playlist(int index, String id, String type, String name, String icon, String genre, String intro,
                    String views, AtomicInteger liked, List<String> tracks, int time) {}

    static final List<Playlist> lists = new ArrayList<>();
    static final Map<String, Integer> trackSeconds = new HashMap<>();
    static final List<HttpServer> servers = new ArrayList<>();

    public static void main(String[] args) throws Exception {
        start();
        System.out.println("Content stand-in server running; stop it with Ctrl+C");
    }

    public static synchronized void start() throws Exception {
        if (!servers.isEmpty()) return;
        if (lists.isEmpty()) for (String line : Files.readAllLines(Path.of(System.getProperty("stub.catalog", "stubs/server/catalog.tsv")))) {
            if (line.isBlank() || line.startsWith("#")) continue;
            String[] f = line.split("\t");
            List<String> tracks = new ArrayList<>();
            int time = 0;
            for (String t : f[8].split(",")) {
                String[] fileSeconds = t.split(":");
                tracks.add(fileSeconds[0]);
                trackSeconds.put(fileSeconds[0], Integer.parseInt(fileSeconds[1]));
                time += Integer.parseInt(fileSeconds[1]);
            }
            lists.add(new Playlist(lists.size(), f[0], f[1], f[2], f[3], f[4], f[5], f[6],
                    new AtomicInteger(Integer.parseInt(f[7])), tracks, time));
        }
        InetAddress loopback = InetAddress.getLoopbackAddress();
        servers.add(HttpServer.create(new InetSocketAddress(loopback, Integer.getInteger("stub.http.port", 80)), 0));
        String keystore = System.getProperty("stub.keystore");
        if (keystore != null) {
            char[] password = System.getProperty("stub.keystore.password", "").toCharArray();
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(KeyStore.getInstance(new File(keystore), password), password);
            SSLContext ssl = SSLContext.getInstance("TLS");
            ssl.init(kmf.getKeyManagers(), null, null);
            HttpsServer https = HttpsServer.create(new InetSocketAddress(loopback, Integer.getInteger("stub.https.port", 443)), 0);
            https.setHttpsConfigurator(new HttpsConfigurator(ssl));
            servers.add(https);
        }
        for (HttpServer server : servers) {
            server.createContext("/", ContentServer::handle);
            server.setExecutor(Executors.newCachedThreadPool());
            server.start();
        }
    }

    /** Stops serving, as a server that is down (start() serves again). */
    public static synchronized void stop() {
        servers.forEach(server -> server.stop(0));
        servers.clear();
    }

    static void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath(), raw = ex.getRequestURI().getRawQuery();
        Map<String, String> q = new HashMap<>();
        for (String kv : raw == null ? new String[0] : raw.split("&")) {
            int i = kv.indexOf('=');
            if (i > 0) q.put(kv.substring(0, i), URLDecoder.decode(kv.substring(i + 1), UTF_8));
        }
        Playlist p = find(q.get("id"));
        String type = "text/plain; charset=utf-8", text = null;
        String host = (ex instanceof HttpsExchange ? "https://" : "http://") + ex.getRequestHeaders().getFirst("Host");
        byte[] bytes = null;
        switch (path) {
            case "/jsondata/getlistmp3/" -> text = p == null ? null : String.join(",", p.tracks());
            case "/jsondata/like/" -> text = p == null ? null : String.valueOf(p.liked().incrementAndGet());
            case "/jsondata/loadother/" -> {
                Playlist cat = find(q.get("catid"));
                String catType = cat == null ? "" : cat.type();
                text = items(lists.stream().filter(l -> l != cat)
                        .sorted(Comparator.comparing((Playlist l) -> !l.type().equals(catType))));
            }
            case "/jsondata/loadplayed/" -> text = items(Arrays.stream(q.getOrDefault("catid", "").split(","))
                    .map(ContentServer::find).filter(Objects::nonNull).distinct());
            case "/jsondatav2/search/" -> {
                if ("search".equals(q.get("ac"))) {
                    List<String> words = Arrays.stream(fold(q.getOrDefault("keyword", "")).split("[+\\s]+"))
                            .filter(w -> !w.isEmpty()).toList();
                    List<Playlist> found = lists.stream().filter(l -> words.stream()
                            .allMatch(fold(l.name() + " " + l.genre() + " " + l.intro())::contains)).toList();
                    text = found.isEmpty() ? "nodata" : items(found.stream());
                } else {
                    text = items(favouriteFirst(q.get("played")));
                }
            }
            case "/jsonimg/" -> {
                type = "application/json";
                text = "{\"img\":\"" + host + "/jsonimg/banner.png\",\"link\":\"https://www.tunes-site.example/app-android-v2/?lang="
                        + q.getOrDefault("lang", "en") + "\",\"width\":\"320\",\"height\":\"100\"}";
            }
            case "/app-android-v2/" -> {
                type = "text/html; charset=utf-8";
                StringBuilder b = new StringBuilder("<html><head><meta charset='utf-8'></head><body>");
                for (Playlist l : favouriteFirst(q.get("played")).toList()) {
                    String link = Stream.of(l.id(), l.name(), l.intro(), host + "/data/upload/playlist/thumb/" + l.icon(), "" + l.time(), l.views(),
                            "" + l.liked().get(), l.genre(), l.type()).map(ContentServer::uriEncode).collect(Collectors.joining(":::"));
                    b.append("<p><a href='music://:::").append(link).append("'>").append(html(l.name())).append("</a> ")
                            .append(html(l.genre())).append("</p>");
                }
                b.append("<p><a href='musicoff://'>Saved</a> <a href='share://'>Share</a> <a href='rate://'>Rate</a>");
                if (!"true".equals(q.get("rv"))) b.append(" <a href='review://'>Review</a>");
                if (!"1".equals(q.get("vp"))) b.append(" <a href='product://'>Remove ads</a> <a href='productvip://'>VIP</a>");
                text = b.append("</p></body></html>").toString();
            }
            case "/share/" -> {
                type = "text/html; charset=utf-8";
                text = p == null ? null : "<html><head><meta charset='utf-8'></head><body><h2>" + html(p.name())
                        + "</h2><p>" + html(p.intro()) + "</p><p>" + html(p.genre()) + "</p></body></html>";
            }
            default -> {
                String name = path.substring(path.lastIndexOf('/') + 1);
                Integer seconds = trackSeconds.get(name);
                Playlist icon = lists.stream().filter(l -> l.icon().equals(name)).findFirst().orElse(null);
                if (seconds != null) {
                    type = "audio/mpeg";
                    bytes = silentMp3(seconds);
                } else if (icon != null || name.equals("banner.png")) {
                    type = "image/png";
                    bytes = icon != null ? png(96, 96, Color.getHSBColor(icon.index() / (float) lists.size(), 0.45f, 0.75f))
                            : png(320, 100, new Color(0x2E7D32));
                }
            }
        }
        if (text != null) bytes = text.getBytes(UTF_8);
        if (bytes == null) {
            ex.sendResponseHeaders(404, -1);
            ex.close();
            return;
        }
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** How long the track that a URL names lasts, in ms (0 for anything else). */
    public static int millis(String url) {
        return trackSeconds.getOrDefault(url.substring(url.lastIndexOf('/') + 1), 0) * 1000;
    }

    static Playlist find(String id) {
        return lists.stream().filter(l -> l.id().equals(id)).findFirst().orElse(null);
    }

    static Stream<Playlist> favouriteFirst(String type) {
        return lists.stream().sorted(Comparator.comparing((Playlist l) -> !l.type().equals(type)));
    }

    static String items(Stream<Playlist> found) {
        return found.map(l -> String.format("{\"id\":%s,\"name\":%s,\"icon\":%s,\"time\":%d,\"genre\":%s,\"intro\":%s,\"views\":%s,\"liked\":%s}",
                json(l.id()), json(l.name()), json(l.icon()), l.time(), json(l.genre()), json(l.intro()), json(l.views()),
                json("" + l.liked().get()))).collect(Collectors.joining(",", "{\"items\":[", "]}"));
    }

    static String fold(String s) {
        return Normalizer.normalize(s, Normalizer.Form.NFD).replaceAll("\\p{M}", "").replace('đ', 'd').replace('Đ', 'D')
                .toLowerCase(Locale.ROOT);
    }

    static String json(String s) {
        StringBuilder b = new StringBuilder("\"");
        for (char c : s.toCharArray()) {
            if (c == '"' || c == '\\') b.append('\\').append(c);
            else if (c < 0x20) b.append(String.format("\\u%04x", (int) c));
            else b.append(c);
        }
        return b.append('"').toString();
    }

    static String html(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    static String uriEncode(String s) {
        return URLEncoder.encode(s, UTF_8).replace("+", "%20");
    }

    /** MPEG-1 Layer III, 32 kbps, 32 kHz, mono: 144-byte frames of 1152 samples, all-zero payload (silence). */
    static byte[] silentMp3(int seconds) {
        byte[] b = new byte[(seconds * 32000 + 1151) / 1152 * 144];
        for (int i = 0; i < b.length; i += 144) {
            b[i] = (byte) 0xFF;
            b[i + 1] = (byte) 0xFB;
            b[i + 2] = (byte) 0x18;
            b[i + 3] = (byte) 0xC0;
        }
        return b;
    }

    static byte[] png(int width, int height, Color colour) throws IOException {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < height; y++) for (int x = 0; x < width; x++) image.setRGB(x, y, colour.getRGB());
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }
}

/*
 * Stand-in for the two Azuriom sites (server-one.example, server-two.example) and the launcher's
 * file host (launcher.server-one.example, launcher.server-two.example), which cannot be reached
 * here. One JDK-only program serving HTTPS on 127.0.0.1:443 for the four host names, from the data
 * files beside it:
 *
 *   java stubs/site/Site.java <data folder> <client files folder> <PKCS12 key store> <password>
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class Site {

    private static Path data;
    private static Path client;
    /** The client files as {path, sha1, size}, listed once at start. */
    private static final List<String[]> clientFiles = new ArrayList<>();

    public static void main(String[] args) throws Exception {
        data = Path.of(args[0]);
        client = Path.of(args[1]);
        try (Stream<Path> files = Files.walk(client)) {
            for (Path file : files.filter(Files::isRegularFile).sorted().toList()) {
                String sha1 = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-1").digest(Files.readAllBytes(file)));
                clientFiles.add(new String[] {client.relativize(file).toString().replace('\\', '/'), sha1, String.valueOf(Files.size(file))});
            }
        }

        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(args[2])) {
            keys.load(in, args[3].toCharArray());
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, args[3].toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keyManagers.getKeyManagers(), null, null);

        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", Site::handle);
        server.start();
        System.out.println("Site stand-in listening on https://127.0.0.1:443");
    }

    private static void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        try {
            if (path.equals("/api/auth/authenticate") && exchange.getRequestMethod().equals("POST")) {
                authenticate(exchange);
            } else if (path.equals("/api/posts")) {
                send(exchange, 200, "application/json", Files.readAllBytes(data.resolve("posts.json")));
            } else if (path.startsWith("/api/skin-api/avatars/body/")) {
                skin(exchange, path.substring("/api/skin-api/avatars/body/".length()));
            } else if (path.equals("/maintenance.json")) {
                send(exchange, 200, "application/json", Files.readAllBytes(data.resolve("maintenance.json")));
            } else if (path.equals("/manifest.json")) {
                manifest(exchange);
            } else if (path.startsWith("/files/") && Files.isRegularFile(clientFile(path))) {
                send(exchange, 200, "application/java-archive", Files.readAllBytes(clientFile(path)));
            } else if (path.equals("/user/register")) {
                send(exchange, 200, "text/html; charset=utf-8", ("<!DOCTYPE html><title>Inscription</title>"
                    + "<h1>Inscription sur " + exchange.getRequestHeaders().getFirst("Host") + "</h1>"
                    + "<p>Les inscriptions se font sur le site du serveur.</p>").getBytes(StandardCharsets.UTF_8));
            } else {
                send(exchange, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
            }
        } catch (Exception e) {
            e.printStackTrace();
            send(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    /**
     * Checks the pseudo and password of the body against accounts.txt, and the 2FA code of an
     * account that has one.
     */
    private static void authenticate(HttpExchange exchange) throws IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String pseudo = field(body, "email");
        String password = field(body, "password");
        String code = field(body, "code");

        String[] account = account(pseudo);
        if (account == null || !account[1].equals(password)) {
            sendJson(exchange, 422, "{\"status\":\"error\",\"reason\":\"invalid_credentials\",\"message\":\"Identifiants invalides.\"}");
        } else if (!account[3].equals("-") && code == null) {
            sendJson(exchange, 200, "{\"status\":\"pending\",\"reason\":\"2fa\",\"message\":\"Code de double authentification requis.\"}");
        } else if (!account[3].equals("-") && !account[3].equals(code)) {
            sendJson(exchange, 422, "{\"status\":\"error\",\"reason\":\"invalid_2fa\",\"message\":\"Code de double authentification invalide.\"}");
        } else {
            // This stub derives the UUID from the pseudo in the offline-player form and makes a
            // fresh random access token on each login. An Azuriom site instead answers with the
            // UUID and token stored for the user.
            UUID uuid = UUID.nameUUIDFromBytes(("OfflinePlayer:" + account[0]).getBytes(StandardCharsets.UTF_8));
            // The id is the account's line number in accounts.txt, not a stored user id.
            sendJson(exchange, 200, "{\"id\":" + account[4] + ",\"username\":\"" + account[0] + "\",\"uuid\":\"" + uuid
                + "\",\"money\":" + account[2] + ",\"access_token\":\"" + UUID.randomUUID().toString().replace("-", "") + "\"}");
        }
    }

    /**
     * The line of accounts.txt for this pseudo, as {pseudo, password, points, 2FA code or "-", id},
     * or null.
     */
    private static String[] account(String pseudo) throws IOException {
        List<String> lines = Files.readAllLines(data.resolve("accounts.txt"));
        for (int i = 0; i < lines.size(); i++) {
            String[] account = lines.get(i).trim().split("\\s+");
            if (account.length == 4 && !account[0].startsWith("#") && account[0].equalsIgnoreCase(pseudo)) {
                return new String[] {account[0], account[1], account[2], account[3], String.valueOf(i + 1)};
            }
        }
        return null;
    }

    /**
     * A body render of a known player: a figure whose colours come from the pseudo.
     */
    private static void skin(HttpExchange exchange, String pseudo) throws IOException {
        String[] account = account(pseudo);
        if (account == null) {
            send(exchange, 404, "text/plain", "Unknown player".getBytes(StandardCharsets.UTF_8));
            return;
        }
        Color shirt = new Color(account[0].hashCode() & 0xFFFFFF);
        BufferedImage image = new BufferedImage(160, 320, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = image.createGraphics();
        g.setColor(new Color(0xC69C6D));
        g.fillRect(40, 0, 80, 80);
        g.fillRect(0, 80, 40, 120);
        g.fillRect(120, 80, 40, 120);
        g.setColor(shirt);
        g.fillRect(40, 80, 80, 120);
        g.setColor(shirt.darker().darker());
        g.fillRect(40, 200, 80, 120);
        g.dispose();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        send(exchange, 200, "image/png", png.toByteArray());
    }

    private static void manifest(HttpExchange exchange) throws IOException {
        String host = exchange.getRequestHeaders().getFirst("Host");
        StringBuilder json = new StringBuilder("{\"server_id\":\"" + host + "\",\"main_jar\":\"client.jar\",\"files\":[");
        for (int i = 0; i < clientFiles.size(); i++) {
            String[] file = clientFiles.get(i);
            json.append(i == 0 ? "" : ",").append("{\"path\":\"").append(file[0]).append("\",\"url\":\"https://")
                .append(host).append("/files/").append(file[0]).append("\",\"sha1\":\"").append(file[1])
                .append("\",\"size\":").append(file[2]).append('}');
        }
        sendJson(exchange, 200, json.append("]}").toString());
    }

    /**
     * The client file a /files/ path names, kept inside the client folder.
     */
    private static Path clientFile(String path) {
        Path file = client.resolve(path.substring("/files/".length())).normalize();
        return file.startsWith(client.normalize()) ? file : client.resolve("missing");
    }

    /**
     * The value of a string field of a flat JSON object, or null when absent or null.
     */
    private static String field(String json, String name) {
        Matcher matcher = Pattern.compile("\"" + name + "\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"").matcher(json);
        return matcher.find() ? matcher.group(1).replaceAll("\\\\(.)", "$1") : null;
    }

    private static void sendJson(HttpExchange exchange, int status, String json) throws IOException {
        send(exchange, status, "application/json", json.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }
}

// Stand-in for the RUM collector service (remote config and span upload), which cannot be had here:
// an HTTPS server on this machine, JDK only, started by stubs/collector/run or RumCollector.start(...).
// Its keystore file is also the clients' trust store (javax.net.ssl.trustStore, password changeit).
package collector;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class RumCollector {
    public static final String PASSWORD = "changeit";
    private static final Pattern SPAN_ID = Pattern.compile("\"spanId\"\\s*:");

    private final HttpsServer server;
    private final Path dataDir;

    private RumCollector(HttpsServer server, Path dataDir) {
        this.server = server;
        this.dataDir = dataDir;
    }

    /** Starts the collector on the loopback address; port 0 picks a free port. */
    public static RumCollector start(int port, Path dataDir, Path keystore) throws Exception {
        if (!Files.exists(keystore)) createKeystore(keystore);
        KeyStore ks = KeyStore.getInstance(keystore.toFile(), PASSWORD.toCharArray());
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, PASSWORD.toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        RumCollector collector = new RumCollector(server, dataDir);
        server.createContext("/RUM/config", collector::config);
        server.createContext("/rum/web/v2", collector::upload);
        server.start();
        return collector;
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** A self-signed key pair for localhost, plus its certificate as a trusted entry, in one PKCS12 file. */
    private static void createKeystore(Path keystore) throws IOException, InterruptedException {
        Path parent = keystore.toAbsolutePath().getParent();
        Files.createDirectories(parent);
        Path cert = Files.createTempFile(parent, "collector", ".cer");
        String ks = keystore.toString();
        try {
            keytool("-genkeypair", "-keystore", ks, "-storetype", "PKCS12", "-storepass", PASSWORD,
                    "-keypass", PASSWORD, "-alias", "collector", "-keyalg", "RSA", "-keysize", "2048",
                    "-dname", "CN=localhost", "-ext", "san=dns:localhost,ip:127.0.0.1", "-validity", "3650");
            keytool("-exportcert", "-keystore", ks, "-storepass", PASSWORD, "-alias", "collector",
                    "-file", cert.toString());
            keytool("-importcert", "-keystore", ks, "-storepass", PASSWORD, "-alias", "collector-ca",
                    "-file", cert.toString(), "-noprompt");
        } finally {
            Files.deleteIfExists(cert);
        }
    }

    private static void keytool(String... args) throws IOException, InterruptedException {
        ProcessBuilder pb = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool");
        pb.command().addAll(List.of(args));
        Process p = pb.redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (p.waitFor() != 0) throw new IOException("keytool " + args[0] + " failed: " + out.strip());
    }

    /** GET /RUM/config?v=&a=<appId>&d=<deviceId>: the app's config file with rc, st and di filled in. */
    private void config(HttpExchange ex) throws IOException {
        String appId = query(ex).get("a");
        Path file = appFile("config", appId, ".json");
        if (file == null) {
            reply(ex, 400, "{\"error\":\"missing or bad a\"}", "");
            return;
        }
        if (!Files.isRegularFile(file)) {
            reply(ex, 404, "{\"error\":\"no config\"}", "app=" + appId);
            return;
        }
        String body = Files.readString(file).strip();
        String add = "";
        if (!hasKey(body, "rc")) add += "\"rc\":10000,";
        if (!hasKey(body, "st")) add += "\"st\":" + System.currentTimeMillis() * 1000 + ",";
        if (!hasKey(body, "di")) add += "\"di\":\"" + ex.getRemoteAddress().getAddress().getHostAddress() + "\",";
        int brace = body.indexOf('{') + 1;
        if (body.substring(brace).strip().startsWith("}")) add = add.replaceAll(",$", "");
        reply(ex, 200, body.substring(0, brace) + add + body.substring(brace), "app=" + appId);
    }

    /** POST /rum/web/v2?pid=<appId>&deviceId=&version=: appends the upload as one line; answers the span count. */
    private void upload(HttpExchange ex) throws IOException {
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        Path file = appFile("uploads", query(ex).get("pid"), ".jsonl");
        if (file == null) {
            reply(ex, 400, "{\"error\":\"missing or bad pid\"}", "");
            return;
        }
        if (ex.getRequestHeaders().getFirst("alr-key") == null) {
            reply(ex, 401, "{\"error\":\"missing alr-key\"}", "");
            return;
        }
        int count = (int) SPAN_ID.matcher(body).results().count();
        synchronized (this) {
            Files.createDirectories(file.getParent());
            Files.writeString(file, body.replaceAll("[\r\n]", "") + "\n",
                    StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        }
        reply(ex, 200, "{\"count\":" + count + "}", "spans=" + count);
    }

    /** The app's file in a data folder, or null when the app id is missing or would leave the folder. */
    private Path appFile(String folder, String appId, String ext) {
        if (appId == null || appId.isEmpty()) return null;
        Path dir = dataDir.resolve(folder);
        Path file = dir.resolve(appId + ext);
        return dir.equals(file.getParent()) ? file : null;
    }

    private static boolean hasKey(String json, String key) {
        return Pattern.compile("\"" + key + "\"\\s*:").matcher(json).find();
    }

    private static Map<String, String> query(HttpExchange ex) {
        Map<String, String> params = new HashMap<>();
        String raw = ex.getRequestURI().getRawQuery();
        if (raw == null) return params;
        for (String pair : raw.split("&")) {
            String[] kv = pair.split("=", 2);
            params.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                    kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
        return params;
    }

    private static void reply(HttpExchange ex, int status, String json, String note) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(status, bytes.length);
        ex.getResponseBody().write(bytes);
        ex.close();
        System.out.println(ex.getRequestMethod() + " " + ex.getRequestURI() + " -> " + status
                + (note.isEmpty() ? "" : " " + note));
    }

    public static void main(String[] args) throws Exception {
        if (args.length != 3) {
            System.err.println("usage: java stubs/collector/RumCollector.java <port, 0 = any> <data dir> <keystore>");
            System.exit(2);
        }
        Path dataDir = Paths.get(args[1]).toAbsolutePath();
        Path keystore = Paths.get(args[2]).toAbsolutePath();
        RumCollector collector = start(Integer.parseInt(args[0]), dataDir, keystore);
        System.out.println("RUM collector listening on https://localhost:" + collector.port()
                + ", data in " + dataDir + ", trust store " + keystore);
    }
}

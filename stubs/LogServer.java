/*
 * Stand-in for the two servers the module talks to, which can't be had here: the SDK's server
 * (STS token at /api/v1/app/stsToken, device report at /track/android) and the log service's
 * PutLogs call (/logstores/{logstore}/shards/lb). HTTPS on loopback with stubs/keystore.p12.
 * Run it alone with `java stubs/LogServer.java PORT` from the project's root; tests call start(0).
 */
package stubs;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class LogServer {

    public static final String PROJECT = "apm-local";
    public static final String LOGSTORE = "apm";
    private static final char[] PASSWORD = "changeit".toCharArray();

    /** Each PutLogs call accepted: its logs, each as its JSON text. */
    public final List<List<String>> logGroups = Collections.synchronizedList(new ArrayList<>());
    /** Each body received at /track/android. */
    public final List<String> reports = Collections.synchronizedList(new ArrayList<>());
    /** SecurityToken to {AccessKeyId, AccessKeySecret}, for every token handed out. */
    public final Map<String, String[]> tokens = new ConcurrentHashMap<>();

    private final SecureRandom random = new SecureRandom();
    private final HttpsServer server;

    private LogServer(int port) throws Exception {
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream("stubs/keystore.p12")) {
            keyStore.load(in, PASSWORD);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, PASSWORD);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", this::handle);
        server.start();
    }

    public static LogServer start(int port) throws Exception {
        return new LogServer(port);
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        if (path.equals("/api/v1/app/stsToken")) {
            respond(exchange, 200, issueToken());
        } else if (path.equals("/track/android")) {
            System.out.println("[server] /track/android: " + body);
            reports.add(body);
            respond(exchange, 200, "{\"code\":0,\"msg\":\"ok\"}");
        } else if (path.equals("/logstores/" + LOGSTORE + "/shards/lb")) {
            putLogs(exchange, body);
        } else {
            respond(exchange, 404, "not found");
        }
    }

    private String issueToken() {
        String keyId = randomText(16);
        String secret = randomText(30);
        String token = randomText(60);
        // Tokens here stay valid until the server stops, because the Expiration sent back is never
        // checked; the log service refuses an STS token once it has expired.
        tokens.put(token, new String[]{keyId, secret});
        System.out.println("[server] token issued: AccessKeyId " + keyId);
        return "{\"code\":0,\"msg\":\"ok\",\"data\":{"
                + "\"AccessKeyId\":\"" + keyId + "\",\"AccessKeySecret\":\"" + secret + "\","
                + "\"SecurityToken\":\"" + token + "\",\"Expiration\":\"" + Instant.now().plusSeconds(3600) + "\","
                + "\"project\":\"" + PROJECT + "\",\"logstore\":\"" + LOGSTORE + "\","
                + "\"endpoint\":\"cn-local.log.aliyuncs.com:" + getPort() + "\"}}";
    }

    private void putLogs(HttpExchange exchange, String body) throws IOException {
        Headers headers = exchange.getRequestHeaders();
        String token = headers.getFirst("x-acs-security-token");
        String[] key = token == null ? null : tokens.get(token);
        if (key == null || !("LOG " + key[0] + ":" + sign(key[1], exchange, body)).equals(headers.getFirst("Authorization"))) {
            System.out.println("[server] upload refused: unknown token or bad signature");
            respond(exchange, 401, "{\"errorCode\":\"Unauthorized\"}");
            return;
        }
        List<String> logs = splitLogs(body);
        System.out.println("[server] log group of " + logs.size() + ":");
        logs.forEach(log -> System.out.println("[server]   " + log));
        logGroups.add(logs);
        respond(exchange, 200, "");
    }

    /** The signature the log service expects, with the Content-MD5 taken from the body itself. */
    private static String sign(String secret, HttpExchange exchange, String body) {
        try {
            StringBuilder md5 = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(body.getBytes(StandardCharsets.UTF_8))) {
                md5.append(String.format("%02X", b));
            }
            Headers headers = exchange.getRequestHeaders();
            Map<String, String> signed = new TreeMap<>();
            headers.forEach((name, values) -> {
                String lower = name.toLowerCase();
                if (lower.startsWith("x-acs-") || lower.startsWith("x-log-")) {
                    signed.put(lower, values.get(0));
                }
            });
            StringBuilder toSign = new StringBuilder("POST\n" + md5 + "\n" + headers.getFirst("Content-Type")
                    + "\n" + headers.getFirst("Date") + "\n");
            signed.forEach((name, value) -> toSign.append(name).append(':').append(value).append('\n'));
            // Only the path is signed as the resource here; the log service also appends the
            // request's query parameters in sorted order.
            toSign.append(exchange.getRequestURI().getPath());
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(secret.getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
            return Base64.getEncoder().encodeToString(mac.doFinal(toSign.toString().getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            return "";
        }
    }

    /** The objects of the __logs__ array; each log is flat, so only strings can hold braces. */
    static List<String> splitLogs(String body) {
        List<String> result = new ArrayList<>();
        int depth = 0;
        int start = 0;
        boolean inString = false;
        for (int i = body.indexOf('[', body.indexOf("\"__logs__\"")); i >= 0 && i < body.length(); i++) {
            char c = body.charAt(i);
            if (inString) {
                if (c == '\\') {
                    i++;
                } else if (c == '"') {
                    inString = false;
                }
            } else if (c == '"') {
                inString = true;
            } else if (c == '{' && depth++ == 0) {
                start = i;
            } else if (c == '}' && --depth == 0) {
                result.add(body.substring(start, i + 1));
            } else if (c == ']' && depth == 0) {
                break;
            }
        }
        return result;
    }

    private String randomText(int length) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < length; i++) {
            sb.append("ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789".charAt(random.nextInt(62)));
        }
        return sb.toString();
    }

    private static void respond(HttpExchange exchange, int code, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    public static void main(String[] args) throws Exception {
        LogServer server = start(Integer.parseInt(args[0]));
        System.out.println("[server] listening on https://localhost:" + server.getPort());
    }
}

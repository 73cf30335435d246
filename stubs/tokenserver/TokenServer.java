package tokenserver;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * STAND-IN for the vendor's token server (a sign-in service that can't be had here). It answers
 * RequestInterface's form POST over HTTPS: it checks the key (MD5 of
 * "equipmentno=..&password=..&phoneNo=..&vi=..") and that it knows the phone number, its password
 * and the device, then returns success 1 with a new token, or success 0 with a message. Its key
 * pair is the key store that javax.net.ssl.trustStore names, so clients of this JVM trust it.
 */
public class TokenServer {
    /** phone number, password, device: the accounts it knows. */
    private static final String[][] ACCOUNTS = {
            {"13800000000", "secret", "D1"},
            {"13900000000", "secret2", "D2"},
    };
    private final HttpsServer server;
    private int requests = 0;

    private TokenServer(HttpsServer server) {
        this.server = server;
    }

    public static TokenServer start(int port) throws Exception {
        char[] password = System.getProperty("javax.net.ssl.trustStorePassword", "changeit").toCharArray();
        KeyStore keyStore = KeyStore.getInstance("JKS");
        try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
            keyStore.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, password);
        // Robolectric puts Conscrypt first among the providers; the JDK's own TLS server then fails.
        SSLContext ssl = SSLContext.getInstance("TLS", org.conscrypt.Conscrypt.newProvider());
        ssl.init(kmf.getKeyManagers(), null, null);
        HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        final TokenServer tokenServer = new TokenServer(https);
        https.createContext("/getToken", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                tokenServer.answer(exchange);
            }
        });
        https.start();
        return tokenServer;
    }

    public void stop() {
        server.stop(0);
    }

    /** How many token requests it has answered. */
    public synchronized int requests() {
        return requests;
    }

    private void answer(HttpExchange exchange) throws IOException {
        synchronized (this) {
            requests++;
        }
        Map<String, String> form = parseForm(readAll(exchange.getRequestBody()));
        Map<String, Object> reply = new LinkedHashMap<String, Object>();
        // A field missing from the form concatenates as "null", so the key must then match that
        // text.
        String expectedKey = md5("equipmentno=" + form.get("equipmentno") + "&password=" + form.get("password")
                + "&phoneNo=" + form.get("phoneNo") + "&vi=" + form.get("vi"));
        if (!expectedKey.equals(form.get("key"))) {
            reply.put("success", 0);
            reply.put("message", "签名错误");
        } else if (!knows(form.get("phoneNo"), form.get("password"), form.get("equipmentno"))) {
            reply.put("success", 0);
            reply.put("message", "账号、密码或设备错误");
        } else {
            Map<String, String> data = new HashMap<String, String>();
            data.put("token", UUID.randomUUID().toString());
            reply.put("success", 1);
            reply.put("message", "ok");
            reply.put("data", data);
        }
        byte[] body = new Gson().toJson(reply).getBytes("UTF-8");
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static boolean knows(String phoneNo, String password, String device) {
        for (String[] account : ACCOUNTS) {
            if (account[0].equals(phoneNo) && account[1].equals(password) && account[2].equals(device)) {
                return true;
            }
        }
        return false;
    }

    private static Map<String, String> parseForm(String body) throws IOException {
        Map<String, String> form = new HashMap<String, String>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            // Pairs without '=' or with an empty name are dropped, and a repeated name keeps its
            // last value.
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"),
                        URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return form;
    }

    private static String readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toString("UTF-8");
    }

    private static String md5(String text) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}

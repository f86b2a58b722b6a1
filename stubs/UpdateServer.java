// Stand-in for the update server that the library asks (update.example, info.example), which can't
// be had here. Start: java stubs/UpdateServer.java PORT [CATALOGUE], after a build, which makes its
// TLS key target/stub.p12. The app reaches it through the JVM proxy settings
// -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=PORT, and for https -Dhttps.proxyHost=127.0.0.1
// -Dhttps.proxyPort=PORT+1, where a CONNECT tunnel leads to its TLS side, and trusts that key.
// POST /upgrade checks mk, looks pn up in the catalogue (read anew on each query) and answers
// AppInfo's JSON; /apk/PN serves that package's APK (206 for a Range); every other request is a
// report: printed and answered "ok".
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsServer;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class UpdateServer {
    static Path catalogue;

    public static void main(String[] args) throws Exception {
        catalogue = Path.of(args.length > 1 ? args[1] : "stubs/catalogue.txt");
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/", UpdateServer::handle);
        server.start();
        char[] pass = "changeit".toCharArray();
        KeyStore key = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(Path.of("target/stub.p12"))) {
            key.load(in, pass);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(key, pass);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keys.getKeyManagers(), null, null);
        HttpsServer secure = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        secure.setHttpsConfigurator(new HttpsConfigurator(tls));
        secure.createContext("/", UpdateServer::handle);
        secure.start();
        ServerSocket proxy = new ServerSocket(Integer.parseInt(args[0]) + 1, 50, server.getAddress().getAddress());
        new Thread(() -> tunnel(proxy, secure.getAddress().getPort())).start();
        System.out.println("listening on " + args[0] + " and " + proxy.getLocalPort() + " (https), catalogue " + catalogue);
    }

    /** Answers each CONNECT and joins the client to the TLS side. */
    static void tunnel(ServerSocket proxy, int tlsPort) {
        while (true) {
            try {
                Socket client = proxy.accept();
                InputStream in = client.getInputStream();
                for (int tail = 0, c; tail != 0x0d0a0d0a && (c = in.read()) != -1; ) {
                    tail = tail << 8 | c; // the CONNECT head ends with an empty line
                }
                client.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                Socket server = new Socket("127.0.0.1", tlsPort);
                pipe(client, server);
                pipe(server, client);
            } catch (Exception e) {
                System.out.println("error " + e);
            }
        }
    }

    static void pipe(Socket from, Socket to) {
        new Thread(() -> {
            try (from; to) {
                from.getInputStream().transferTo(to.getOutputStream());
            } catch (Exception e) {
                // either side closed
            }
        }).start();
    }

    static void handle(HttpExchange ex) {
        try {
            String path = ex.getRequestURI().getPath();
            if (path.equals("/upgrade")) {
                upgrade(ex);
            } else if (path.startsWith("/apk/")) {
                apk(ex, path.substring(5));
            } else {
                System.out.println("report " + ex.getRequestURI());
                send(ex, 200, "ok".getBytes(StandardCharsets.UTF_8));
            }
        } catch (Exception e) {
            System.out.println("error " + e);
        } finally {
            ex.close();
        }
    }

    /** The catalogue's line for pn: pn vc vn ty op apk comment, or null. */
    static String[] entry(String pn) throws Exception {
        for (String line : Files.readAllLines(catalogue)) {
            String[] f = line.trim().split("\\s+", 7);
            if (f.length == 7 && f[0].equals(pn)) {
                return f;
            }
        }
        return null;
    }

    static void upgrade(HttpExchange ex) throws Exception {
        Map<String, String> q = new HashMap<>();
        for (String pair : new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                q.put(pair.substring(0, eq), pair.substring(eq + 1));
            }
        }
        StringBuilder fields = new StringBuilder();
        for (String k : new String[] {"aid", "m2", "pn", "vc", "os", "md5", "m", "sv", "st", "md", "v"}) {
            fields.append(q.get(k));
        }
        if (!md5(fields.toString()).equals(q.get("mk"))) {
            System.out.println("upgrade rejected: bad mk for " + q.get("pn"));
            send(ex, 403, "bad mk".getBytes(StandardCharsets.UTF_8));
            return;
        }
        String scheme = ex instanceof HttpsExchange ? "https" : "http";
        String[] e = entry(q.get("pn"));
        String json = "{\"nv\":0}";
        if (e != null) {
            boolean newer = Long.parseLong(e[1]) > Long.parseLong(q.get("vc"));
            json = "{\"nv\":" + (newer ? 1 : 0) + ",\"op\":" + e[4] + ",\"vc\":" + e[1] + ",\"vn\":\"" + esc(e[2])
                    + "\",\"ty\":" + e[3] + ",\"pu\":0,\"sz\":" + Files.size(Path.of(e[5])) + ",\"uc\":\"" + esc(e[6])
                    + "\",\"durl\":\"" + scheme + "://" + ex.getRequestHeaders().getFirst("Host") + "/apk/" + e[0] + "\"}";
        }
        System.out.println(scheme + " upgrade " + q.get("pn") + " vc " + q.get("vc") + " st " + q.get("st") + " v " + q.get("v")
                + (q.containsKey("t") ? " t " + q.get("t") : "") + " -> " + json);
        send(ex, 200, json.getBytes(StandardCharsets.UTF_8));
    }

    static void apk(HttpExchange ex, String pn) throws Exception {
        String[] e = entry(pn);
        if (e == null) {
            send(ex, 404, new byte[0]);
            return;
        }
        byte[] data = Files.readAllBytes(Path.of(e[5]));
        String range = ex.getRequestHeaders().getFirst("Range");
        System.out.println("apk " + pn + (range == null ? " whole" : " " + range));
        if (range == null) {
            send(ex, 200, data);
            return;
        }
        String[] r = range.substring("bytes=".length()).split("-", -1);
        int from = Integer.parseInt(r[0]);
        int to = r[1].isEmpty() ? data.length - 1 : Math.min(Integer.parseInt(r[1]), data.length - 1);
        ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + data.length);
        byte[] part = new byte[to - from + 1];
        System.arraycopy(data, from, part, 0, part.length);
        send(ex, 206, part);
    }

    static void send(HttpExchange ex, int status, byte[] body) throws Exception {
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    static String esc(String s) {
        return s.replace("\\", "\\\\").replace("\"", "\\\"");
    }

    static String md5(String s) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8))) {
            hex.append(String.format("%02x", b & 0xff));
        }
        return hex.toString();
    }
}

// Stand-in for the vendor's servers, which can't be had here. Started by the test run in a JVM of
// its own (StubServers), it serves under the names and ports of the app's URLs, which
// stubs/hosts points at this machine:
//   https api.browser-vendor.example/get-token   token, id and the server list (stubs/data/servers.json)
//   https www.browser-vendor.example/api/...     bookmarks (stubs/data/newPage.json) and their icons
//   http  www.browser-vendor.example/api/images/...   images in plain HTTP, for the proxy's plain requests
//   https api.proxyapp.example, api.proxy-flags.example /app/images/...   flag images
//   a forwarding HTTP proxy (plain requests and CONNECT) on the port the server list names.
// Images are plain solid PNGs coloured from the requested name. The HTTPS certificate is made by
// the build (keytool) and handed in as -Dstub.keystore; the JVM trusts it through its trust store.
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class VendorServer {
    static final int PROXY_PORT = 3128;
    private static final char[] PASSWORD = "changeit".toCharArray();

    private final Map<String, String> issuedTokens = new ConcurrentHashMap<>();
    private final Map<String, String> deviceIds = new ConcurrentHashMap<>();
    private final AtomicInteger lastId = new AtomicInteger();
    private final ExecutorService pool = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "vendor-stub");
        t.setDaemon(true);
        return t;
    });

    /** Serves until its standard input ends, that is until the process that started it is gone. */
    public static void main(String[] args) throws Exception {
        new VendorServer().start();
        while (System.in.read() >= 0) {
        }
        System.exit(0);
    }

    private void start() throws Exception {
        String data = System.getProperty("stub.data");
        String servers = new String(Files.readAllBytes(Paths.get(data, "servers.json")), StandardCharsets.UTF_8);
        byte[] bookmarks = Files.readAllBytes(Paths.get(data, "newPage.json"));

        HttpsServer https = HttpsServer.create(new InetSocketAddress(443), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
        https.createContext("/get-token", onHost("api.browser-vendor.example", ex -> token(ex, servers)));
        https.createContext("/app/images/", onHost("api.proxyapp.example api.proxy-flags.example", this::image));
        https.createContext("/api/newPage.json", onHost("www.browser-vendor.example",
                ex -> send(ex, 200, "application/json", bookmarks)));
        https.createContext("/api/images/", onHost("www.browser-vendor.example", this::image));
        https.setExecutor(pool);
        https.start();

        HttpServer http = HttpServer.create(new InetSocketAddress(80), 0);
        http.createContext("/api/images/", onHost("www.browser-vendor.example", this::image));
        http.setExecutor(pool);
        http.start();

        ServerSocket proxy = new ServerSocket(PROXY_PORT);
        pool.execute(() -> {
            while (true) {
                try {
                    Socket client = proxy.accept();
                    pool.execute(() -> forward(client));
                } catch (IOException e) {
                    return;
                }
            }
        });
    }

    private static SSLContext sslContext() throws Exception {
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("stub.keystore"))) {
            keys.load(in, PASSWORD);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
        kmf.init(keys, PASSWORD);
        SSLContext context = SSLContext.getInstance("TLS", "SunJSSE");
        context.init(kmf.getKeyManagers(), null, null);
        return context;
    }

    /** Serves only requests to the given names (space separated); others get 404. */
    private static HttpHandler onHost(String hosts, HttpHandler handler) {
        return ex -> {
            String host = ex.getRequestHeaders().getFirst("Host");
            host = host == null ? "" : host.replaceFirst(":\\d+$", "");
            if ((" " + hosts + " ").contains(" " + host + " "))
                handler.handle(ex);
            else
                send(ex, 404, "text/plain", "unknown host".getBytes(StandardCharsets.UTF_8));
        };
    }

    /**
     * No token: a new token is issued, with the id of the device described by the request (a device
     * seen before keeps its id). A token issued here: the same token and id again. Any other token is
     * refused.
     */
    private void token(HttpExchange ex, String servers) throws IOException {
        Map<String, String> query = query(ex.getRequestURI().getRawQuery());
        String token = query.get("token");
        String id;
        if (token == null || token.isEmpty()) {
            token = UUID.randomUUID().toString().replace("-", "");
            String device = query.get("devid") + "|" + query.get("phone") + "|" + query.get("account")
                    + "|" + query.get("devModel") + "|" + query.get("osid");
            id = deviceIds.computeIfAbsent(device, d -> "u" + lastId.incrementAndGet());
            issuedTokens.put(token, id);
        } else if ((id = issuedTokens.get(token)) == null) {
            send(ex, 403, "text/plain", "unknown token".getBytes(StandardCharsets.UTF_8));
            return;
        }
        String body = "{\"token\":\"" + token + "\",\"id\":\"" + id + "\",\"servers\":" + servers + "}";
        send(ex, 200, "application/json", body.getBytes(StandardCharsets.UTF_8));
    }

    private static Map<String, String> query(String raw) throws IOException {
        Map<String, String> params = new HashMap<>();
        if (raw != null)
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0)
                    params.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        return params;
    }

    /** A solid PNG whose colour comes from the file name: different names, different colours. */
    private void image(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        if (!path.endsWith(".png")) {
            send(ex, 404, "text/plain", "not an image".getBytes(StandardCharsets.UTF_8));
            return;
        }
        String name = path.substring(path.lastIndexOf('/') + 1);
        float hue = ((name.hashCode() * 0x9E3779B9) >>> 8) / (float) (1 << 24);
        BufferedImage image = new BufferedImage(96, 96, BufferedImage.TYPE_INT_RGB);
        int rgb = Color.HSBtoRGB(hue, 0.6f, 0.85f);
        for (int y = 0; y < image.getHeight(); y++)
            for (int x = 0; x < image.getWidth(); x++)
                image.setRGB(x, y, rgb);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        send(ex, 200, "image/png", png.toByteArray());
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    /**
     * One proxied connection: CONNECT opens a tunnel; a plain request is sent on to its host with
     * the path alone, and the answer comes back with a Via header.
     */
    private void forward(Socket client) {
        try (Socket c = client) {
            InputStream in = c.getInputStream();
            OutputStream out = c.getOutputStream();
            String head = readHead(in);
            int eol = head.indexOf("\r\n");
            String[] request = head.substring(0, eol).split(" ");
            if (request[0].equals("CONNECT")) {
                int colon = request[1].lastIndexOf(':');
                try (Socket up = new Socket(request[1].substring(0, colon),
                        Integer.parseInt(request[1].substring(colon + 1)))) {
                    out.write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
                    out.flush();
                    pool.execute(() -> copy(in, up));
                    copy(up.getInputStream(), c);
                }
                return;
            }
            URL url = new URL(request[1]);
            StringBuilder sent = new StringBuilder(request[0] + " " + url.getFile() + " HTTP/1.1\r\n");
            for (String header : head.substring(eol + 2).split("\r\n")) {
                String name = header.split(":", 2)[0].trim().toLowerCase();
                if (!header.isEmpty() && !name.equals("connection") && !name.equals("proxy-connection")
                        && !name.equals("keep-alive"))
                    sent.append(header).append("\r\n");
            }
            sent.append("Connection: close\r\n\r\n");
            try (Socket up = new Socket(url.getHost(), url.getPort() < 0 ? 80 : url.getPort())) {
                up.getOutputStream().write(sent.toString().getBytes(StandardCharsets.ISO_8859_1));
                pool.execute(() -> copy(in, up));
                InputStream upIn = up.getInputStream();
                String answer = readHead(upIn);
                int status = answer.indexOf("\r\n") + 2;
                out.write((answer.substring(0, status) + "Via: 1.1 stub-proxy\r\n" + answer.substring(status))
                        .getBytes(StandardCharsets.ISO_8859_1));
                copy(upIn, c);
            }
        } catch (IOException | RuntimeException e) {
            // the client or the target went away; this connection ends
        }
    }

    /** Reads up to and including the blank line that ends a request's or response's head. */
    private static String readHead(InputStream in) throws IOException {
        ByteArrayOutputStream head = new ByteArrayOutputStream();
        int b, last = 0;
        while (last != 0x0d0a0d0a && (b = in.read()) >= 0) {
            head.write(b);
            last = (last << 8) | b;
        }
        return head.toString("ISO-8859-1");
    }

    /** Copies until the source ends, then closes the writing side of the target socket. */
    private static void copy(InputStream from, Socket to) {
        try {
            byte[] buffer = new byte[8192];
            int n;
            OutputStream out = to.getOutputStream();
            while ((n = from.read(buffer)) >= 0) {
                out.write(buffer, 0, n);
                out.flush();
            }
            to.shutdownOutput();
        } catch (IOException e) {
            // the other side closed
        }
    }
}

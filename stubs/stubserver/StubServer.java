// Stand-in for the servers the app cannot reach (frames/collage files, backend, Graph, Instagram): a local HTTP proxy and server.
package stubserver;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManagerFactory;

/**
 * Serves on 127.0.0.1 both as a plain server and as the JVM's http/https proxy, answering by host
 * and path (https: CONNECT, then TLS with a self-signed certificate made by keytool). It makes its
 * content itself; image URLs in its JSON point back at it (http://127.0.0.1:port/img/WxH/name.jpg).
 * Collage masks are PNG under the .jpg name (exact colours): the holes are painted in #FF0000,
 * #00FF00, #0000FF, #FFFF00 on white, each hole's "sensitivity" is 0.1 (RGB distance, see the
 * RenderScript stand-in ScriptC). Frame masks are black where the frame is, white inside it.
 */
public final class StubServer {

    private static final String PASS = "stubpass";
    private static final int[] HOLE_COLORS = {0xFF0000, 0x00FF00, 0x0000FF, 0xFFFF00};
    private static final int COLLAGE_SIZE = 300;
    private static final int FRAME_SIZE = 240;

    private static StubServer sInstance;

    private final ServerSocket mSocket;
    private final SSLContext mSsl;
    private final List<String> mRequests = new ArrayList<String>();

    private StubServer() throws Exception {
        mSocket = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
        final File ks = makeKeyStore();
        final KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = new java.io.FileInputStream(ks)) {
            store.load(in, PASS.toCharArray());
        }
        final KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(store, PASS.toCharArray());
        final TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(store);
        mSsl = SSLContext.getInstance("TLS");
        mSsl.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
        System.setProperty("javax.net.ssl.trustStore", ks.getAbsolutePath());
        System.setProperty("javax.net.ssl.trustStorePassword", PASS);
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
        // the default SSL context may already exist in this JVM: trust the certificate there too
        HttpsURLConnection.setDefaultSSLSocketFactory(mSsl.getSocketFactory());
        final Thread t = new Thread(this::acceptLoop, "StubServer");
        t.setDaemon(true);
        t.start();
    }

    /** Starts the server once (per class loader), points the JVM's proxy settings at it. */
    public static synchronized StubServer startAsProxy() {
        if (sInstance == null) {
            System.setProperty("java.awt.headless", "true");
            try {
                sInstance = new StubServer();
            } catch (Exception e) {
                throw new IllegalStateException("stub server did not start", e);
            }
        }
        final String port = String.valueOf(sInstance.getPort());
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", port);
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", port);
        System.setProperty("http.nonProxyHosts", "localhost|127.*|[::1]");
        return sInstance;
    }

    /** What the server received: "METHOD URL", plus " " + body for requests with a body. */
    public static List<String> requests() {
        if (sInstance == null) {
            return new ArrayList<String>();
        }
        synchronized (sInstance.mRequests) {
            return new ArrayList<String>(sInstance.mRequests);
        }
    }

    public int getPort() {
        return mSocket.getLocalPort();
    }

    private static File makeKeyStore() throws Exception {
        final File ks = File.createTempFile("stubserver", ".p12");
        ks.delete();
        ks.deleteOnExit();
        final String keytool = System.getProperty("java.home") + File.separator + "bin" + File.separator + "keytool";
        // keytool makes a self-signed certificate here rather than one issued by a public
        // certificate authority, so clients accept it only because the constructor installs it as
        // the JVM's trust store and default HTTPS socket factory.
        final Process p = new ProcessBuilder(keytool, "-genkeypair", "-alias", "stub", "-keyalg", "RSA",
                "-keysize", "2048", "-validity", "3650", "-dname", "CN=stubserver",
                "-ext", "SAN=dns:api.instagram.com,dns:graph.facebook.com,dns:localhost,ip:127.0.0.1",
                "-storetype", "PKCS12", "-keystore", ks.getAbsolutePath(),
                "-storepass", PASS, "-keypass", PASS).redirectErrorStream(true).start();
        final String out = new String(readAll(p.getInputStream()), StandardCharsets.UTF_8);
        if (p.waitFor() != 0) {
            throw new IOException("keytool failed: " + out);
        }
        return ks;
    }

    private void acceptLoop() {
        while (true) {
            try {
                final Socket s = mSocket.accept();
                final Thread t = new Thread(() -> serve(s), "StubServer connection");
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    private void serve(Socket s) {
        try {
            InputStream in = new BufferedInputStream(s.getInputStream());
            OutputStream out = s.getOutputStream();
            String[] head = readHead(in);
            if (head == null) {
                return;
            }
            String[] line = head[0].split(" ");
            String scheme = "http";
            String host = header(head, "host");
            // A real proxy answers CONNECT by opening a tunnel to the named host and relaying
            // bytes unchanged; this one ends the TLS session itself with its own certificate and
            // answers the one request inside, so only the hosts named in that certificate's SAN
            // list pass the client's hostname check.
            if ("CONNECT".equals(line[0])) {
                host = line[1].replaceFirst(":443$", "");
                out.write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
                out.flush();
                final SSLSocket tls = (SSLSocket) mSsl.getSocketFactory().createSocket(s, line[1], s.getPort(), true);
                tls.setUseClientMode(false);
                in = new BufferedInputStream(tls.getInputStream());
                out = tls.getOutputStream();
                head = readHead(in);
                if (head == null) {
                    return;
                }
                line = head[0].split(" ");
                scheme = "https";
            }
            String target = line[1];
            if (!target.startsWith("http")) {
                target = scheme + "://" + (host != null ? host : "127.0.0.1") + target;
            }
            // Only a Content-Length body is read; a chunked request body, which real HTTP servers
            // accept, is left unread, and that request is logged and answered as if it had no
            // body.
            final String lengthHeader = header(head, "content-length");
            final int length = lengthHeader == null ? 0 : Integer.parseInt(lengthHeader.trim());
            final byte[] body = new byte[length];
            for (int n = 0; n < length; ) {
                final int r = in.read(body, n, length - n);
                if (r < 0) {
                    break;
                }
                n += r;
            }
            synchronized (mRequests) {
                mRequests.add(line[0] + " " + target + (length > 0 ? " " + new String(body, StandardCharsets.UTF_8) : ""));
            }
            respond(out, line[0], target);
        } catch (Exception e) {
            // the client went away
        } finally {
            try {
                s.close();
            } catch (IOException e) {
                // closed already
            }
        }
    }

    private void respond(OutputStream out, String method, String target) throws IOException {
        // target is absolute: scheme://host[:port]/path[?query]
        final int slash = target.indexOf('/', target.indexOf("//") + 2);
        final String host = target.substring(target.indexOf("//") + 2, slash < 0 ? target.length() : slash)
                .replaceFirst(":\\d+$", "");
        final String rest = slash < 0 ? "/" : target.substring(slash);
        final int q = rest.indexOf('?');
        byte[] body;
        try {
            body = content(host, q < 0 ? rest : rest.substring(0, q), parseQuery(q < 0 ? null : rest.substring(q + 1)));
        } catch (RuntimeException e) {
            body = null;
        }
        String status = "200 OK", type = "application/json";
        if (body == null) {
            status = "404 Not Found";
            type = "text/plain";
            body = "not found".getBytes(StandardCharsets.UTF_8);
        } else if (body.length > 3 && body[1] == 'P' && body[2] == 'N' && body[3] == 'G') {
            type = "image/png";
        } else if (body.length > 1 && (body[0] & 0xFF) == 0xFF && (body[1] & 0xFF) == 0xD8) {
            type = "image/jpeg";
        }
        // Every reply carries Connection: close, so unlike a real server or proxy the stub handles
        // one request per connection; the request method is ignored except that HEAD gets the
        // headers without the body.
        out.write(("HTTP/1.1 " + status + "\r\nContent-Type: " + type + "\r\nContent-Length: " + body.length
                + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
        if (!"HEAD".equals(method)) {
            out.write(body);
        }
        out.flush();
    }

    /** The answer for host and path, or null (404). */
    private byte[] content(String host, String path, Map<String, String> query) throws IOException {
        Matcher m;
        if (path.endsWith("/reg_gcm")) {
            return "OK".getBytes(StandardCharsets.UTF_8);
        }
        if ((m = Pattern.compile("/img/(\\d+)x(\\d+)/(.+)\\.jpg").matcher(path)).matches()) {
            return jpeg(plain(Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2)), m.group(3).hashCode()));
        }
        if ("frames.example".equals(host)
                && (m = Pattern.compile("/a-frames/frame(\\d+)(_mask)?_pic\\.jpg").matcher(path)).matches()) {
            return jpeg(frame(Integer.parseInt(m.group(1)), m.group(2) != null));
        }
        if ("collage-server.example".equals(host)
                && (m = Pattern.compile("/a-frames/(.+?)(\\.json|_mask\\.jpg|_full\\.jpg)").matcher(path)).matches()) {
            return collage(m.group(1), m.group(2));
        }
        // pushed resources (downloader/DownloadFrameTask, DownloadCollageTask): http://<domain>/frames/<id>...
        if ((m = Pattern.compile("/frames/(\\d+)(\\.jpg|_mask\\.jpg|_x*[lmh]\\.png|\\.png|\\.json)").matcher(path)).matches()) {
            final int id = Integer.parseInt(m.group(1));
            final String kind = m.group(2);
            if (kind.equals(".json")) {
                return collage("collage_" + id, ".json");
            } else if (kind.equals(".png")) {
                return png(plain(COLLAGE_SIZE, COLLAGE_SIZE, id));
            } else if (kind.endsWith(".png")) {
                return png(plain(64, 64, id));
            }
            return jpeg(frame(id, kind.equals("_mask.jpg")));
        }
        // The Graph API needs an access token and returns only the fields asked for, but this
        // answer ignores the query and any token and gives the same two albums of three photos for
        // every path that ends in /me.
        if ("graph.facebook.com".equals(host) && path.endsWith("/me")) {
            return graphAlbums().getBytes(StandardCharsets.UTF_8);
        }
        if ("api.instagram.com".equals(host)
                && (path.equals("/v1/users/self/media/recent/") || path.equals("/v1/users/self/feed/"))) {
            return instagram(path, query).getBytes(StandardCharsets.UTF_8);
        }
        return null;
    }

    private String imageUrl(int w, int h, String name) {
        return "http://127.0.0.1:" + getPort() + "/img/" + w + "x" + h + "/" + name + ".jpg";
    }

    /** Graph "me" with albums{name, photos{id, name, picture, images[{source, width, height}]}}. */
    private String graphAlbums() {
        final StringBuilder sb = new StringBuilder("{\"id\":\"1000\",\"albums\":{\"data\":[");
        for (int a = 0; a < 2; a++) {
            sb.append(a > 0 ? "," : "").append("{\"id\":\"album").append(a).append("\",\"name\":\"Album ")
                    .append(a + 1).append("\",\"photos\":{\"data\":[");
            for (int i = 0; i < 3; i++) {
                final String id = "fb" + a + i;
                sb.append(i > 0 ? "," : "").append("{\"id\":\"").append(id).append("\",\"name\":\"Photo ").append(id)
                        .append("\",\"picture\":\"").append(imageUrl(100, 100, id + "_thumb"))
                        .append("\",\"images\":[{\"source\":\"").append(imageUrl(320, 240, id))
                        .append("\",\"width\":320,\"height\":240}]}");
            }
            sb.append("]}}");
        }
        return sb.append("]}}").toString();
    }

    /** Instagram v1 media list: "count" images (4 by default) and one video; page 1 links to page 2. */
    private String instagram(String path, Map<String, String> query) {
        // The Instagram API rejects a request without a valid access_token, but here the token is
        // only copied into next_url; any request that has a page parameter gets the second and
        // last page, which has no next_url.
        final boolean first = query.get("page") == null;
        final int count = first && query.get("count") != null ? Integer.parseInt(query.get("count")) : 4;
        final String prefix = (path.contains("feed") ? "feed" : "own") + (first ? "1_" : "2_");
        final StringBuilder sb = new StringBuilder("{\"pagination\":{");
        if (first) {
            sb.append("\"next_url\":\"https://api.instagram.com").append(path).append("?access_token=")
                    .append(query.get("access_token")).append("&page=2\"");
        }
        sb.append("},\"data\":[");
        for (int i = 0; i <= count; i++) {
            final boolean video = i == count;
            sb.append(i > 0 ? "," : "").append("{\"id\":\"").append(prefix).append(i).append("\",\"type\":\"")
                    .append(video ? "video" : "image").append("\",\"images\":{\"standard_resolution\":{\"url\":\"")
                    .append(imageUrl(320, 320, prefix + i)).append("\",\"width\":320,\"height\":320}}}");
        }
        return sb.append("]}").toString();
    }

    /**
     * A collage model: 2 to 4 holes (by the name) in the cells of a 2x2 grid, each cell inset by 10
     * px, patternName equal to the name; mask and full of one size.
     */
    private byte[] collage(String name, String kind) throws IOException {
        final int holes = 2 + Math.abs(name.hashCode() % 3);
        final int cell = COLLAGE_SIZE / 2;
        if (kind.equals(".json")) {
            final StringBuilder sb = new StringBuilder("{\"patternName\":\"").append(name).append("\",\"areas\":[");
            for (int i = 0; i < holes; i++) {
                final int x = (i % 2) * cell + 10, y = (i / 2) * cell + 10, size = cell - 20;
                sb.append(i > 0 ? "," : "").append(String.format(Locale.ROOT,
                        "{\"color\":\"#%06X\",\"square\":{\"x\":%d,\"y\":%d,\"width\":%d,\"height\":%d},"
                                + "\"add\":{\"x\":%d,\"y\":%d},\"close\":{\"x\":%d,\"y\":%d},\"sensitivity\":0.1}",
                        HOLE_COLORS[i], x, y, size, size, x + size / 2, y + size / 2, x + size - 12, y + 12));
            }
            return sb.append("]}").toString().getBytes(StandardCharsets.UTF_8);
        }
        final boolean mask = kind.equals("_mask.jpg");
        final BufferedImage img = plain(COLLAGE_SIZE, COLLAGE_SIZE, mask ? -1 : name.hashCode());
        final Graphics2D g = img.createGraphics();
        for (int i = 0; i < holes; i++) {
            g.setColor(mask ? new Color(HOLE_COLORS[i]) : Color.LIGHT_GRAY);
            g.fillRect((i % 2) * cell + 10, (i / 2) * cell + 10, cell - 20, cell - 20);
        }
        g.dispose();
        return mask ? png(img) : jpeg(img);
    }

    /** A frame (a 24 px border in a colour of the id around grey) or its mask (border black, inside white). */
    private static BufferedImage frame(int id, boolean mask) {
        final BufferedImage img = mask ? new BufferedImage(FRAME_SIZE, FRAME_SIZE, BufferedImage.TYPE_INT_RGB)
                : plain(FRAME_SIZE, FRAME_SIZE, id);
        final Graphics2D g = img.createGraphics();
        g.setColor(mask ? Color.WHITE : Color.GRAY);
        g.fillRect(24, 24, FRAME_SIZE - 48, FRAME_SIZE - 48);
        g.dispose();
        return img;
    }

    /** A plain image in a colour picked by seed (white for -1). */
    private static BufferedImage plain(int w, int h, int seed) {
        final BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        final Graphics2D g = img.createGraphics();
        g.setColor(seed == -1 ? Color.WHITE : Color.getHSBColor((seed * 0.137f) % 1f, 0.6f, 0.9f));
        g.fillRect(0, 0, w, h);
        g.dispose();
        return img;
    }

    private static byte[] jpeg(BufferedImage img) throws IOException {
        return encode(img, "jpg");
    }

    private static byte[] png(BufferedImage img) throws IOException {
        return encode(img, "png");
    }

    private static byte[] encode(BufferedImage img, String format) throws IOException {
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ImageIO.write(img, format, bytes);
        return bytes.toByteArray();
    }

    /** Reads the request line and headers; null at the end of the stream. */
    private static String[] readHead(InputStream in) throws IOException {
        final List<String> lines = new ArrayList<String>();
        final StringBuilder sb = new StringBuilder();
        int c;
        while ((c = in.read()) != -1) {
            if (c == '\n') {
                final String l = sb.toString().trim();
                sb.setLength(0);
                if (l.isEmpty()) {
                    return lines.isEmpty() ? null : lines.toArray(new String[0]);
                }
                lines.add(l);
            } else {
                sb.append((char) c);
            }
        }
        return null;
    }

    private static String header(String[] head, String name) {
        for (int i = 1; i < head.length; i++) {
            final int colon = head[i].indexOf(':');
            if (colon > 0 && head[i].substring(0, colon).trim().equalsIgnoreCase(name)) {
                return head[i].substring(colon + 1).trim();
            }
        }
        return null;
    }

    private static Map<String, String> parseQuery(String raw) throws IOException {
        final Map<String, String> q = new HashMap<String, String>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                final int eq = pair.indexOf('=');
                q.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8"),
                        eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return q;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        final byte[] buf = new byte[4096];
        int n;
        while ((n = in.read(buf)) != -1) {
            bytes.write(buf, 0, n);
        }
        return bytes.toByteArray();
    }
}

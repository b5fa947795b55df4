// Stand-in for the project's release feed and download host, on this machine: java stubs/ReleaseServer.java <folder> <port> <keystore.p12> [password]
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Serves, over HTTPS on the loopback address, every package file "name-version.apk" of a folder:
 * GET /releases.json lists them in the feed's shape (tag "v" + version, name, size, SHA-256, all
 * read from the files at request time), and GET /name-version.apk sends a file, honouring Range.
 */
public class ReleaseServer {
    static final Pattern PACKAGE = Pattern.compile("[A-Za-z0-9._]+-(\\d+(?:\\.\\d+)*)\\.apk");

    public static void main(String[] args) throws Exception {
        HttpsServer server = start(new File(args[0]), Integer.parseInt(args[1]), new File(args[2]),
            (args.length > 3 ? args[3] : "changeit").toCharArray());
        System.out.println("https://localhost:" + server.getAddress().getPort() + "/");
    }

    public static HttpsServer start(File folder, int port, File keystore, char[] password) throws Exception {
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keystore)) { keys.load(in, password); }
        KeyManagerFactory managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        managers.init(keys, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(managers.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", exchange -> {
            try (exchange) {
                String name = exchange.getRequestURI().getPath().substring(1);
                File file = new File(folder, name);
                if (name.equals("releases.json")) send(exchange, 200, feed(folder).getBytes(StandardCharsets.UTF_8));
                else if (PACKAGE.matcher(name).matches() && file.isFile()) sendFile(exchange, file);
                else exchange.sendResponseHeaders(404, -1);
            }
        });
        server.start();
        return server;
    }

    /**
     * Each entry holds only tag_name and one asset, in file-name order, whereas GitHub's release
     * list, whose field names it uses, also carries draft and prerelease flags and lists the
     * newest releases first.
     */
    static String feed(File folder) throws IOException {
        StringBuilder json = new StringBuilder("[");
        File[] files = folder.listFiles();
        Arrays.sort(files);
        for (File file : files) {
            Matcher match = PACKAGE.matcher(file.getName());
            if (!match.matches() || !file.isFile()) continue;
            if (json.length() > 1) json.append(',');
            json.append("{\"tag_name\":\"v").append(match.group(1)).append("\",\"assets\":[{\"name\":\"")
                .append(file.getName()).append("\",\"size\":").append(file.length())
                .append(",\"digest\":\"sha256:").append(sha256(file)).append("\",\"state\":\"uploaded\"}]}");
        }
        return json.append(']').toString();
    }

    static String sha256(File file) throws IOException {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(Files.readAllBytes(file.toPath()))) hex.append(String.format("%02x", b));
            return hex.toString();
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IOException(e);
        }
    }

    /** "Range: bytes=a-" or "bytes=a-b" gives 206 with "Content-Range: bytes a-b/total". */
    static void sendFile(HttpExchange exchange, File file) throws IOException {
        long total = file.length(), from = 0, to = total - 1;
        String range = exchange.getRequestHeaders().getFirst("Range");
        // Only one range, 'bytes=a-' or 'bytes=a-b', is read; a suffix range such as 'bytes=-500'
        // or a list of ranges, which HTTP servers may honour, is ignored here and the whole file
        // goes out with 200.
        Matcher bytes = range == null ? null : Pattern.compile("bytes=(\\d+)-(\\d*)").matcher(range);
        boolean partial = bytes != null && bytes.matches();
        if (partial) {
            from = Long.parseLong(bytes.group(1));
            if (!bytes.group(2).isEmpty()) to = Math.min(to, Long.parseLong(bytes.group(2)));
            if (from > to) {
                exchange.getResponseHeaders().add("Content-Range", "bytes */" + total);
                exchange.sendResponseHeaders(416, -1);
                return;
            }
            exchange.getResponseHeaders().add("Content-Range", "bytes " + from + "-" + to + "/" + total);
        }
        exchange.getResponseHeaders().add("Accept-Ranges", "bytes");
        exchange.sendResponseHeaders(partial ? 206 : 200, to - from + 1);
        try (RandomAccessFile in = new RandomAccessFile(file, "r"); OutputStream out = exchange.getResponseBody()) {
            in.seek(from);
            byte[] buffer = new byte[64 * 1024];
            for (long left = to - from + 1; left > 0; ) {
                int read = in.read(buffer, 0, (int) Math.min(buffer.length, left));
                if (read < 0) break;
                out.write(buffer, 0, read);
                left -= read;
            }
        }
    }

    static void send(HttpExchange exchange, int code, byte[] body) throws IOException {
        exchange.getResponseHeaders().add("Content-Type", "application/json");
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream out = exchange.getResponseBody()) { out.write(body); }
    }
}

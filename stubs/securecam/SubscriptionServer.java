/*
 * Stand-in for the app's subscription (licence) server, which can't be had here. It always
 * refuses: GET /secure_cam/user.php?id=...&format=json&_sc=... gets the JSON reply of a device
 * that is not active, echoing the asked device_id; an id that is not "sc_" + 32 hex digits gets
 * 400, any other path 404. The app keeps SubscriptionClient.API_URL: the run's JVM settings
 * (https.proxyHost/https.proxyPort) send its HTTPS through this server's CONNECT on this machine,
 * and javax.net.ssl.trustStore holds the self-signed certificate for the endpoint's host, which
 * keytool makes here on first start.
 */
package securecam;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

public class SubscriptionServer implements Closeable {
    public static final String HOST = "securecam.example";
    private static final String PATH = "/secure_cam/user.php";

    private ServerSocket server;
    private SSLContext tls;

    /** Listens on https.proxyPort of 127.0.0.1, as the run's JVM settings name it. */
    public SubscriptionServer start() throws Exception {
        String password = System.getProperty("javax.net.ssl.trustStorePassword", "changeit");
        File trust = new File(System.getProperty("javax.net.ssl.trustStore"));
        File keys = new File(trust.getParentFile(), "server.p12");
        if (!keys.isFile() || !trust.isFile()) makeCertificate(keys, trust, password);
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keys)) {
            store.load(in, password.toCharArray());
        }
        KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        factory.init(store, password.toCharArray());
        tls = SSLContext.getInstance("TLS");
        tls.init(factory.getKeyManagers(), null, null);
        server = new ServerSocket();
        server.setReuseAddress(true);
        server.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(),
                Integer.getInteger("https.proxyPort")));
        Thread accept = new Thread(this::acceptLoop, "subscription-server");
        accept.setDaemon(true);
        accept.start();
        return this;
    }

    @Override
    public void close() throws IOException {
        server.close();
    }

    /** The body for a well-formed id: a device that is not active. */
    protected String reply(String deviceId) {
        return "{\"ok\":true,\"active\":false,\"days\":0,\"device_id\":\"" + deviceId + "\"}";
    }

    private static void makeCertificate(File keys, File trust, String password) throws Exception {
        File dir = keys.getParentFile();
        dir.mkdirs();
        keys.delete();
        trust.delete();
        File cert = new File(dir, "server.pem");
        String keytool = System.getProperty("java.home") + "/bin/keytool";
        run(keytool, "-genkeypair", "-alias", "stub", "-keyalg", "RSA", "-keysize", "2048",
                "-validity", "3650", "-dname", "CN=" + HOST, "-ext", "SAN=dns:" + HOST,
                "-storetype", "PKCS12", "-keystore", keys.getPath(), "-storepass", password);
        run(keytool, "-exportcert", "-rfc", "-alias", "stub", "-keystore", keys.getPath(),
                "-storepass", password, "-file", cert.getPath());
        run(keytool, "-importcert", "-noprompt", "-alias", "stub", "-file", cert.getPath(),
                "-storetype", "PKCS12", "-keystore", trust.getPath(), "-storepass", password);
    }

    private static void run(String... command) throws Exception {
        Process process = new ProcessBuilder(command).inheritIO().start();
        if (process.waitFor() != 0) throw new IOException("keytool failed: " + command[1]);
    }

    private void acceptLoop() {
        while (!server.isClosed()) {
            try {
                Socket socket = server.accept();
                Thread worker = new Thread(() -> serve(socket), "subscription-request");
                worker.setDaemon(true);
                worker.start();
            } catch (IOException closed) {
                return;
            }
        }
    }

    private void serve(Socket socket) {
        try (Socket plain = socket) {
            plain.setSoTimeout(15000);
            String connect = readHead(plain.getInputStream());
            if (!connect.startsWith("CONNECT " + HOST + ":443 ")) {
                plain.getOutputStream().write("HTTP/1.1 403 Forbidden\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                return;
            }
            plain.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
            plain.getOutputStream().flush();
            try (SSLSocket secure = (SSLSocket) tls.getSocketFactory().createSocket(plain, HOST, 443, true)) {
                secure.setUseClientMode(false);
                String request = readHead(secure.getInputStream());
                String target = request.split(" ")[1];
                int status = 404;
                String body = "{\"ok\":false,\"active\":false,\"days\":0,\"error\":\"not found\"}";
                if (request.startsWith("GET ") && target.startsWith(PATH + "?")) {
                    String id = parameter(target.substring(PATH.length() + 1), "id");
                    status = id != null && id.matches("sc_[0-9a-f]{32}") ? 200 : 400;
                    body = status == 200 ? reply(id) : "{\"ok\":false,\"active\":false,\"days\":0,\"error\":\"bad id\"}";
                }
                byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
                OutputStream out = secure.getOutputStream();
                out.write(("HTTP/1.1 " + status + (status == 200 ? " OK" : " Error")
                        + "\r\nContent-Type: application/json\r\nContent-Length: " + bytes.length
                        + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
                out.write(bytes);
                out.flush();
            }
        } catch (Exception dropped) {
            // The client sees a closed connection.
        }
    }

    private static String parameter(String query, String name) throws IOException {
        for (String pair : query.split("&")) {
            if (pair.startsWith(name + "=")) {
                return URLDecoder.decode(pair.substring(name.length() + 1), "UTF-8");
            }
        }
        return null;
    }

    /** Reads a request line and its headers up to the blank line, returning the request line. */
    private static String readHead(InputStream in) throws IOException {
        BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.US_ASCII), 1);
        String first = reader.readLine();
        for (String line = first; line != null && !line.isEmpty(); line = reader.readLine()) { }
        return first == null ? "" : first;
    }
}

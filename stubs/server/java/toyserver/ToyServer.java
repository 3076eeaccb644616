/*
 * Stand-in for the toy's cloud server, which can't be had: REST on port 443 (Api, over the JDK's
 * HttpsServer) and the socket relay on port 3443 (Relay), both on 127.0.0.1 with the self-signed
 * certificate stubs/server/cert.sh makes. The app reaches it through its own URLs once its JVM has
 * -Djdk.net.hosts.file=stubs/server/hosts and the trust store cert.sh makes.
 *
 * Standalone:  java -cp <test class path> toyserver.ToyServer [stubs/server]
 * Tests/start: ToyServer.ensureRunning() starts it once, in a process of its own (the app's
 * native library can be loaded by one class loader only, and Robolectric gives the app its own),
 * unless both ports already answer. System properties: toyserver.dir (default stubs/server),
 * toyserver.keystore (default target/toyserver.p12); the log goes next to the keystore.
 */
package toyserver;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class ToyServer {

    static final String PASSWORD = "changeit";
    private static final int REST_PORT = 443;
    private static final int RELAY_PORT = 3443;

    private ToyServer() {
    }

    public static void main(String[] args) throws Exception {
        start(new File(args.length > 0 ? args[0] : System.getProperty("toyserver.dir", "stubs/server")));
    }

    /** Starts REST and relay in this JVM, serving dir's data and clients. */
    public static void start(File dir) throws Exception {
        String keystore = keystore();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keystore)) {
            keys.load(in, PASSWORD.toCharArray());
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, PASSWORD.toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keyManagers.getKeyManagers(), null, null);

        Api api = new Api(dir);
        api.relay = new Relay(api);
        api.relay.start(keystore, RELAY_PORT);

        HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", REST_PORT), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        https.createContext("/", exchange -> {
            try {
                Api.Reply reply = api.handle(URLDecoder.decode(exchange.getRequestURI().getRawPath(), StandardCharsets.UTF_8),
                        Api.params(exchange.getRequestURI().getRawQuery(),
                                new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)),
                        exchange.getRequestHeaders().getFirst("Authorization"));
                exchange.getResponseHeaders().set("Content-Type", reply.type);
                exchange.sendResponseHeaders(reply.status, reply.body.length);
                exchange.getResponseBody().write(reply.body);
            } finally {
                exchange.close();
            }
        });
        https.setExecutor(Executors.newCachedThreadPool());
        https.start();
        System.out.println("toyserver: serving " + dir.getAbsolutePath() + " on ports " + REST_PORT + " and " + RELAY_PORT);
    }

    public static void ensureRunning() throws IOException, InterruptedException {
        ensureRunning(new File(System.getProperty("toyserver.dir", "stubs/server")));
    }

    /**
     * Starts the server in a child JVM with this JVM's class and library paths, unless both ports
     * answer already; the child ends with this JVM.
     */
    public static synchronized void ensureRunning(File dir) throws IOException, InterruptedException {
        if (listening(REST_PORT) && listening(RELAY_PORT)) {
            return;
        }
        File log = new File(new File(keystore()).getAbsoluteFile().getParentFile(), "toyserver.log");
        Process process = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"),
                "-Djava.library.path=" + System.getProperty("java.library.path"),
                "-Dtoyserver.keystore=" + new File(keystore()).getAbsolutePath(),
                ToyServer.class.getName(), dir.getAbsolutePath())
                .redirectErrorStream(true).redirectOutput(log).start();
        Runtime.getRuntime().addShutdownHook(new Thread(process::destroy));
        for (int i = 0; i < 300 && !(listening(REST_PORT) && listening(RELAY_PORT)); i++) {
            if (!process.isAlive()) {
                throw new IOException("toyserver stopped, see " + log);
            }
            Thread.sleep(100);
        }
        if (!(listening(REST_PORT) && listening(RELAY_PORT))) {
            process.destroy();
            throw new IOException("toyserver did not start, see " + log);
        }
    }

    private static String keystore() {
        return System.getProperty("toyserver.keystore", "target/toyserver.p12");
    }

    private static boolean listening(int port) {
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress("127.0.0.1", port), 500);
            return true;
        } catch (IOException e) {
            return false;
        }
    }
}

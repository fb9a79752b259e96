/*
 * Serves the relay protocol on a TLS server socket bound to loopback. One thread accepts, and each
 * client gets a thread of its own. rooms maps each unused code to its waiting host socket until a
 * guest removes it or the host thread's lifetime sleep ends, so every host thread lives for the
 * full lifetime. Tests start it on port 0 and read the port back from port().
 */
package local.warmonger.recomp;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * STAND-IN for the internet relay, a game's server that this repository does not hold. It speaks
 * what InternetRelay speaks, over TLS on loopback, one ASCII line per control message:
 * "SOW1 CREATE" gets "ROOM <code>" and the room waits for its guest; "SOW1 JOIN <code>" sends
 * "READY" to both sides and then copies bytes both ways until either side closes. An unknown or
 * taken code gets "ERROR ROOM_UNAVAILABLE"; a room nobody joins within its lifetime sends its host
 * "ERROR ROOM_EXPIRED".
 *
 * Run: java -cp target/classes local.warmonger.recomp.RelayServer [port [keystore [lifetime-seconds]]]
 */
final class RelayServer implements Closeable {
    private static final char[] KEY_PASSWORD = "relay-key".toCharArray();
    private static final String CODE_LETTERS = "23456789ABCDEFGHJKLMNPQRSTUVWXYZ";

    private final ServerSocket server;
    private final long lifetimeMs;
    private final Map<String, Socket> rooms = new ConcurrentHashMap<>();
    private final SecureRandom random = new SecureRandom();

    RelayServer(KeyStore keys, int port, long lifetimeMs) throws IOException, GeneralSecurityException {
        KeyManagerFactory managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        managers.init(keys, KEY_PASSWORD);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(managers.getKeyManagers(), null, null);
        server = tls.getServerSocketFactory().createServerSocket(port, 50, InetAddress.getLoopbackAddress());
        this.lifetimeMs = lifetimeMs;
        InternetRelay.start("relay", this::acceptAll);
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8443;
        KeyStore keys = loadKeys(args.length > 1 ? args[1] : "target/relay.p12");
        long lifetimeMs = 1000L * (args.length > 2 ? Integer.parseInt(args[2]) : 300);
        RelayServer relay = new RelayServer(keys, port, lifetimeMs);
        System.out.println("Relay listening on localhost:" + relay.port());
        Thread.currentThread().join();
    }

    static KeyStore loadKeys(String path) throws IOException, GeneralSecurityException {
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream input = new FileInputStream(path)) {
            keys.load(input, KEY_PASSWORD);
        }
        return keys;
    }

    int port() {
        return server.getLocalPort();
    }

    private void acceptAll() {
        try {
            while (true) {
                Socket client = server.accept();
                InternetRelay.start("relay", () -> serve(client));
            }
        } catch (IOException closed) {
        }
    }

    private void serve(Socket client) {
        try {
            String request = readLine(client.getInputStream());
            if (request.equals("SOW1 CREATE")) {
                create(client);
            } else if (request.startsWith("SOW1 JOIN ")) {
                join(client, request.substring(10));
            } else {
                client.close();
            }
        } catch (IOException | InterruptedException ended) {
            InternetRelay.quietClose(client);
        }
    }

    private void create(Socket host) throws IOException, InterruptedException {
        String code;
        do {
            StringBuilder letters = new StringBuilder();
            for (int i = 0; i < 8; i++) letters.append(CODE_LETTERS.charAt(random.nextInt(CODE_LETTERS.length())));
            code = letters.toString();
        } while (rooms.putIfAbsent(code, host) != null);
        send(host, "ROOM " + code);
        Thread.sleep(lifetimeMs);
        // Still waiting for its guest after its lifetime: the room expires.
        if (rooms.remove(code, host)) {
            send(host, "ERROR ROOM_EXPIRED");
            host.close();
        }
    }

    private void join(Socket guest, String code) throws IOException {
        Socket host = rooms.remove(code);
        if (host == null) {
            send(guest, "ERROR ROOM_UNAVAILABLE");
            guest.close();
            return;
        }
        send(host, "READY");
        send(guest, "READY");
        InternetRelay.start("relay", () -> pipe(host, guest));
        pipe(guest, host);
    }

    /** Copies until either side closes, then closes both. */
    private static void pipe(Socket from, Socket to) {
        try {
            from.getInputStream().transferTo(to.getOutputStream());
        } catch (IOException ignored) {
        } finally {
            InternetRelay.quietClose(from);
            InternetRelay.quietClose(to);
        }
    }

    private static String readLine(InputStream input) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        for (int value; (value = input.read()) != '\n'; ) {
            if (value == -1 || line.size() >= 64) throw new IOException("Bad request line");
            line.write(value);
        }
        return line.toString(StandardCharsets.US_ASCII);
    }

    private static void send(Socket socket, String line) throws IOException {
        OutputStream output = socket.getOutputStream();
        output.write((line + '\n').getBytes(StandardCharsets.US_ASCII));
        output.flush();
    }

    @Override
    public void close() throws IOException {
        server.close();
    }
}

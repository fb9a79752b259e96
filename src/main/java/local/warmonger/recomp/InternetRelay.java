/*
 * Connects to a relay over TLS with hostname checking and exchanges ASCII control lines to create
 * or join a room. It then copies bytes both ways between the relay socket and one loopback game
 * socket. The host connects out to the game's port; the joiner opens a loopback listener and waits
 * for the game to connect. The work runs on daemon threads. Any thread that ends calls close,
 * which marks the instance closed under its lock and closes every socket, ending the other
 * threads.
 */
package local.warmonger.recomp;

import java.io.Closeable;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/** Bridges one game TCP connection through a TLS relay. */
final class InternetRelay implements Closeable {
    static final Pattern ROOM_CODE = Pattern.compile("[2-9A-HJ-NP-Z]{8}");
    /**
     * Group 1 is a hostname made of dot-separated labels of up to 63 letters, digits or inner
     * hyphens. Group 2 is an optional port of up to five digits.
     */
    private static final Pattern ENDPOINT =
            Pattern.compile("(?i)([a-z0-9](?:[a-z0-9-]{0,61}[a-z0-9])?"
                    + "(?:\\.[a-z0-9](?:[a-z0-9-]{0,61}[a-z0-9])?)*)(?::([0-9]{1,5}))?");
    /**
     * Applies to the TCP connect, the handshake, control reads and the joiner's accept. The relay
     * socket's read timeout is later set to 0, meaning no timeout.
     */
    private static final int CONTROL_TIMEOUT_MS = 8000;

    private final SSLSocket remote;
    private ServerSocket listener;
    private Socket local;
    private boolean closed;

    private InternetRelay(SSLSocket remote) {
        this.remote = remote;
    }

    static boolean validEndpoint(String endpoint) {
        Matcher match = ENDPOINT.matcher(endpoint);
        return match.matches() && (match.group(2) == null
                || (Integer.parseInt(match.group(2)) > 0 && Integer.parseInt(match.group(2)) <= 65535));
    }

    static InternetRelay open(String endpoint) throws IOException {
        Matcher match = ENDPOINT.matcher(endpoint);
        if (!match.matches()) {
            throw new IOException("Enter a valid relay hostname.");
        }
        String host = match.group(1);
        int port = match.group(2) == null ? 443 : Integer.parseInt(match.group(2));
        if (port < 1 || port > 65535) {
            throw new IOException("Enter a valid relay port.");
        }
        Socket transport = new Socket();
        SSLSocket tls = null;
        try {
            transport.connect(new InetSocketAddress(host, port), CONTROL_TIMEOUT_MS);
            transport.setTcpNoDelay(true);
            transport.setKeepAlive(true);
            transport.setSoTimeout(CONTROL_TIMEOUT_MS);
            SSLSocketFactory factory = (SSLSocketFactory) SSLSocketFactory.getDefault();
            // Layers TLS over the connected socket; autoClose true means closing tls also closes
            // transport.
            tls = (SSLSocket) factory.createSocket(transport, host, port, true);
            SSLParameters parameters = tls.getSSLParameters();
            // Makes the handshake check that the certificate matches host; SSLSocket does not do
            // this by default.
            parameters.setEndpointIdentificationAlgorithm("HTTPS");
            tls.setSSLParameters(parameters);
            tls.startHandshake();
            return new InternetRelay(tls);
        } catch (IOException | RuntimeException failure) {
            quietClose(tls);
            quietClose(transport);
            throw failure;
        }
    }

    /**
     * Expects "ROOM " plus a valid code. For example, "ROOM ABCD2345" returns "ABCD2345". Any
     * other reply becomes an error message.
     */
    String createRoom() throws IOException {
        request("SOW1 CREATE");
        String response = controlLine();
        if (!response.startsWith("ROOM ") || !ROOM_CODE.matcher(response.substring(5)).matches()) {
            throw new IOException(controlError(response));
        }
        return response.substring(5);
    }

    void host(int gamePort, Consumer<String> error) throws IOException {
        remote.setSoTimeout(0);
        start("sow-room-host", () -> {
            try {
                awaitReady();
                Socket game = new Socket();
                if (!attach(game)) return;
                game.connect(
                        new InetSocketAddress(InetAddress.getByName("127.0.0.1"), gamePort),
                        CONTROL_TIMEOUT_MS);
                bridge(game);
            } catch (IOException failure) {
                if (!isClosed()) error.accept(failure.getMessage());
            } finally {
                close();
            }
        });
    }

    /**
     * After READY it binds an ephemeral loopback port with a backlog of one. If the game does not
     * connect within the control timeout, the accept throws and the relay closes.
     */
    int join(String code) throws IOException {
        request("SOW1 JOIN " + code);
        awaitReady();
        remote.setSoTimeout(0);
        ServerSocket gameListener =
                new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        gameListener.setSoTimeout(CONTROL_TIMEOUT_MS);
        int port = gameListener.getLocalPort();
        // If close has already run, it would miss this listener, so the listener is closed here.
        // Otherwise storing it lets close abort the pending accept.
        synchronized (this) {
            if (closed) {
                quietClose(gameListener);
                throw new IOException("Room is closed.");
            }
            listener = gameListener;
        }
        start("sow-room-join", () -> {
            try {
                Socket game = gameListener.accept();
                if (!attach(game)) return;
                bridge(game);
            } catch (IOException ignored) {
            } finally {
                close();
            }
        });
        return port;
    }

    /**
     * Upload runs on a new thread and download on the current one. Whichever ends first calls
     * close, which stops the other.
     */
    private void bridge(Socket game) throws IOException {
        game.setTcpNoDelay(true);
        start("sow-room-upload", () -> pipe(game, remote));
        pipe(remote, game);
    }

    private void pipe(Socket from, Socket to) {
        try {
            byte[] buffer = new byte[32768];
            InputStream input = from.getInputStream();
            OutputStream output = to.getOutputStream();
            for (int size; (size = input.read(buffer)) != -1;) {
                output.write(buffer, 0, size);
            }
        } catch (IOException ignored) {
        } finally {
            close();
        }
    }

    /**
     * Stores the game socket only while open, so a close racing with accept or connect cannot
     * leave it unclosed.
     */
    private synchronized boolean attach(Socket game) {
        if (closed) {
            quietClose(game);
            return false;
        }
        local = game;
        return true;
    }

    private synchronized boolean isClosed() {
        return closed;
    }

    @Override
    public void close() {
        synchronized (this) {
            if (closed) return;
            closed = true;
        }
        quietClose(listener);
        quietClose(local);
        quietClose(remote);
    }

    private void request(String line) throws IOException {
        remote.getOutputStream().write((line + '\n').getBytes(StandardCharsets.US_ASCII));
    }

    private void awaitReady() throws IOException {
        String response = controlLine();
        if (!response.equals("READY")) throw new IOException(controlError(response));
    }

    /**
     * Reads single bytes up to a newline, which is dropped. A reply of 64 or more characters, a
     * control or non-ASCII byte (a CR included) throws, and EOF throws EOFException.
     */
    private String controlLine() throws IOException {
        InputStream input = remote.getInputStream();
        StringBuilder response = new StringBuilder();
        while (response.length() < 64) {
            int value = input.read();
            if (value == -1) throw new EOFException("The relay closed the connection.");
            if (value == '\n') return response.toString();
            if (value < 0x20 || value > 0x7e) break;
            response.append((char) value);
        }
        throw new IOException("Invalid response from relay.");
    }

    private static String controlError(String response) {
        return switch (response) {
            case "ERROR ROOM_UNAVAILABLE" -> "Room code is invalid, expired, or already in use.";
            case "ERROR ROOM_EXPIRED" -> "Room expired. Go back and create a new one.";
            case "ERROR RELAY_BUSY" -> "The relay is full. Try again shortly.";
            default -> "The relay rejected the request.";
        };
    }

    static void start(String name, Runnable work) {
        Thread thread = new Thread(work, name);
        thread.setDaemon(true);
        thread.start();
    }

    static void quietClose(Closeable resource) {
        if (resource == null) return;
        try {
            resource.close();
        } catch (IOException ignored) {
        }
    }
}

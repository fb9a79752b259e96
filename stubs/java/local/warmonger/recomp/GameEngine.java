/*
 * Builds a black screen with the title, the executable path, a status line and Create, Join and
 * Leave buttons, and runs each button's work on a fresh thread. Both modes connect only over
 * loopback: LAN play uses LAN_PORT directly, and internet play uses the local port that
 * InternetLobby returns. A match is one line sent each way, followed by reads until the socket
 * closes.
 */
package local.warmonger.recomp;

import android.app.Activity;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

/**
 * STAND-IN for the game engine, which is native code in the real app and is not rebuilt here.
 * It shows a plain screen and offers the game's multiplayer entry points, which call the session
 * helpers as the native game does; a stand-in match sends one line each way over the connection.
 */
final class GameEngine {
    /** Loopback port of the stand-in's LAN play; the system property warmonger.lanPort sets it. */
    static final int LAN_PORT = Integer.getInteger("warmonger.lanPort", 47624);

    private final Activity activity;
    private TextView status;
    private volatile ServerSocket listening;
    private volatile Socket match;

    private GameEngine(Activity activity) {
        this.activity = activity;
    }

    static void run(Activity activity, File exe) {
        GameEngine engine = new GameEngine(activity);
        activity.runOnUiThread(() -> engine.showScreen(exe));
    }

    private void showScreen(File exe) {
        LinearLayout root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setGravity(Gravity.CENTER);
        root.setBackgroundColor(Color.BLACK);
        TextView title = new TextView(activity);
        title.setText(BuildConfig.GAME_TITLE);
        title.setTextColor(Color.rgb(255, 190, 40));
        title.setTextSize(24);
        root.addView(title);
        TextView running = new TextView(activity);
        running.setText("Running " + exe.getPath());
        running.setTextColor(Color.WHITE);
        root.addView(running);
        status = new TextView(activity);
        status.setTextColor(Color.WHITE);
        root.addView(status);
        addButton(root, "Create session", this::create);
        addButton(root, "Join session", this::join);
        addButton(root, "Leave session", this::leave);
        activity.setContentView(root);
    }

    private void addButton(LinearLayout root, String label, Runnable work) {
        Button button = new Button(activity);
        button.setText(label);
        // Work runs off the UI thread: the session helpers block until the UI thread answers.
        button.setOnClickListener(ignored -> new Thread(work, label).start());
        root.addView(button);
    }

    private void create() {
        int mode = InternetLobby.choose(activity, 1);
        if (mode == 0) return;
        try {
            ServerSocket server = new ServerSocket(mode == 2 ? 0 : LAN_PORT, 1,
                    InetAddress.getLoopbackAddress());
            listening = server;
            if (mode == 2) {
                if (InternetLobby.host(activity, server.getLocalPort()) == 0) {
                    InternetRelay.quietClose(server);
                    return;
                }
                show("Waiting for the other player");
                play(accept(server), "host", false);
            } else {
                LanDiscoveryUi.startHosting(activity);
                show("Hosting on Local Wi-Fi");
                Socket player = accept(server);
                LanDiscoveryUi.stopHosting(activity);
                LanDiscoveryUi.startLowLatency(activity);
                play(player, "host", true);
            }
        } catch (IOException failure) {
            show("Session ended: " + failure.getMessage());
        }
    }

    private void join() {
        int mode = InternetLobby.choose(activity, 0);
        try {
            if (mode == 2) {
                int port = InternetLobby.join(activity, 0);
                if (port != 0 && !play(new Socket(InetAddress.getLoopbackAddress(), port), "guest", false)) {
                    InternetLobby.gameUnavailable(activity, 0);
                }
            } else if (mode == 1) {
                Socket host;
                try {
                    host = new Socket(InetAddress.getLoopbackAddress(), LAN_PORT);
                } catch (IOException nobody) {
                    LanDiscoveryUi.noSession(activity);
                    return;
                }
                LanDiscoveryUi.startLowLatency(activity);
                play(host, "guest", true);
            }
        } catch (IOException failure) {
            show("Session ended: " + failure.getMessage());
        }
    }

    /**
     * Writes this side's line, shows the other side's, then waits for the match to end. Returns
     * false when the connection ends before the other side's line arrives.
     */
    private boolean play(Socket socket, String side, boolean lan) throws IOException {
        match = socket;
        socket.getOutputStream().write(("Hello from the " + side + "\n").getBytes(StandardCharsets.US_ASCII));
        BufferedReader input = new BufferedReader(
                new InputStreamReader(socket.getInputStream(), StandardCharsets.US_ASCII));
        String line = input.readLine();
        if (line == null) {
            InternetRelay.quietClose(socket);
            return false;
        }
        show("Other player: " + line);
        try {
            while (input.readLine() != null) {}
        } catch (IOException ignored) {
        }
        // A socket that Leave closed is this player's own ending, not the other player's.
        if (!socket.isClosed()) {
            InternetRelay.quietClose(socket);
            show("The match ended");
            if (lan) {
                LanDiscoveryUi.connectionLost(activity);
                LanDiscoveryUi.stopLowLatency(activity);
            }
        }
        return true;
    }

    /** Takes the one player of this session; the listening socket then closes. */
    private static Socket accept(ServerSocket server) throws IOException {
        try (server) {
            return server.accept();
        }
    }

    private void leave() {
        InternetLobby.stopBridge(activity, 0);
        LanDiscoveryUi.stopHosting(activity);
        LanDiscoveryUi.stopLowLatency(activity);
        InternetRelay.quietClose(listening);
        InternetRelay.quietClose(match);
        show("Left the session");
    }

    private void show(String message) {
        activity.runOnUiThread(() -> status.setText(message));
    }
}

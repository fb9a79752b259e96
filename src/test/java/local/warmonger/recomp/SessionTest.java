/*
 * Drives the game screen's Create, Join and Leave buttons and the mode and room dialogs, with the
 * test playing the other side. For Local Wi-Fi that side is a plain loopback socket on
 * GameEngine.LAN_PORT. For the internet it is a TLS client of a fresh RelayServer. Before each
 * test the process-wide default SSLContext is swapped for one that trusts the relay's keystore,
 * and after the test the old one is put back. Session work runs on background threads, so every
 * check waits through waitFor. The status line is TextView index 2 of the screen.
 */
package local.warmonger.recomp;

import static local.warmonger.recomp.BootstrapActivityTest.text;
import static local.warmonger.recomp.BootstrapActivityTest.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.DialogInterface;
import android.net.wifi.WifiManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The game screen's session entry points, with the test as the other player. */
@RunWith(RobolectricTestRunner.class)
public class SessionTest {
    /**
     * The default context from before the test, which stop restores.
     */
    private SSLContext saved;
    /**
     * Also builds the test's own relay client sockets in peer.
     */
    private SSLContext trusting;
    private ActivityController<WarmongerActivity> controller;
    private WarmongerActivity game;
    private RelayServer relay;

    @Before
    public void start() throws Exception {
        // The app trusts the relay's key for localhost in tests only.
        TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        // The same keystore serves as the trust store here and as the relay's server key.
        KeyStore keys = RelayServer.loadKeys("target/relay.p12");
        trust.init(keys);
        trusting = SSLContext.getInstance("TLS");
        trusting.init(null, trust.getTrustManagers(), null);
        // Saved before the swap; stop puts it back so later tests see the normal default.
        saved = SSLContext.getDefault();
        SSLContext.setDefault(trusting);
        // Port 0 picks a free port, read back through relay.port(). A 60 s room lifetime outlasts
        // any test here.
        relay = new RelayServer(keys, 0, 60_000);
        // setup runs onCreate, which starts the game thread; the screen appears only when that
        // thread's posted task runs.
        controller = Robolectric.buildActivity(WarmongerActivity.class).setup();
        game = controller.get();
        waitFor(() -> ((ViewGroup) game.findViewById(android.R.id.content)).getChildCount() > 0);
    }

    @After
    public void stop() throws IOException {
        // Destroying first runs onDestroy, which ends any session and releases its Wi-Fi locks
        // before the relay goes away.
        controller.destroy();
        relay.close();
        // SSLContext.setDefault is process-wide, so skipping this would leak the trusting context
        // into other tests.
        SSLContext.setDefault(saved);
    }

    @Test
    public void modeDialogAnswersTheChosenModeOrZero() throws Exception {
        // choose blocks until the UI thread answers, so it runs on a thread of its own while this
        // thread pumps the looper. An argument of 1 asks to create and 0 asks to join.
        FutureTask<Integer> create = ask(() -> InternetLobby.choose(game, 1));
        AlertDialog dialog = dialog("Create a session");
        assertArrayEquals(new CharSequence[]{"Local Wi-Fi", "Internet"}, shadowOf(dialog).getItems());
        // The second item, Internet, answers 2, which matches the mode GameEngine treats as
        // internet play.
        shadowOf(dialog).clickOnItem(1);
        assertEquals(2, (int) answer(create));

        FutureTask<Integer> join = ask(() -> InternetLobby.choose(game, 0));
        // Cancelling the dialog answers 0, which GameEngine treats as no session.
        dialog("Join a session").getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertEquals(0, (int) answer(join));
    }

    @Test
    public void lanHostHoldsLocksPlaysAndLeaves() throws Exception {
        pick("Create session", 0);
        // One Wi-Fi lock is held while the game waits for a LAN player.
        waitFor(() -> locksHeld() == 1 && text(game, 2).equals("Hosting on Local Wi-Fi"));
        try (Socket player = new Socket(InetAddress.getLoopbackAddress(), GameEngine.LAN_PORT)) {
            BufferedReader input = lines(player);
            assertEquals("Hello from the host", input.readLine());
            say(player, "Hello from the guest");
            waitFor(() -> text(game, 2).equals("Other player: Hello from the guest"));
            // Still exactly one lock after the player connects. On accept the host stops hosting
            // and then starts low-latency mode, and the count stays at one through that switch.
            assertEquals(1, locksHeld());
            // Leave closes the match socket, so the game reports its own leaving rather than a
            // lost connection, and the locks drop to zero.
            click("Leave session");
            waitFor(() -> locksHeld() == 0 && text(game, 2).equals("Left the session"));
            assertNull(input.readLine());
        }
        // The listening socket closed after accepting its one player, so a second connection is
        // refused.
        assertThrows(IOException.class, () -> new Socket(InetAddress.getLoopbackAddress(), GameEngine.LAN_PORT));
    }

    @Test
    public void lanJoinFindsNoSessionThenPlaysUntilTheHostLeaves() throws Exception {
        // Nothing listens on LAN_PORT yet, so the connection is refused and the game shows the
        // no-session toast.
        pick("Join session", 0);
        waitFor(() -> "No LAN session found".equals(ShadowToast.getTextOfLatestToast()));

        // The test is now the host, listening on loopback where the game looks for a LAN session.
        try (ServerSocket host = new ServerSocket(GameEngine.LAN_PORT, 1, InetAddress.getLoopbackAddress())) {
            pick("Join session", 0);
            // Without a timeout, a join that never connects would hang the test in accept.
            host.setSoTimeout(10_000);
            Socket guest = host.accept();
            assertEquals("Hello from the guest", lines(guest).readLine());
            say(guest, "Hello from the host");
            waitFor(() -> text(game, 2).equals("Other player: Hello from the host"));
            assertEquals(1, locksHeld());
            // Closing the test's side ends the game's read loop. That path shows the
            // lost-connection toast and stops low-latency mode, which releases the last lock.
            guest.close();
        }
        waitFor(() -> "Other player disconnected".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(0, locksHeld());
    }

    @Test
    public void hostCreatesARoomThatThePeerJoins() throws Exception {
        pick("Create session", 1);
        AlertDialog request = dialog("Create an internet room");
        // The create dialog's view holds the relay endpoint field at index 0.
        EditText endpoint = (EditText) ((ViewGroup) shadowOf(request).getView()).getChildAt(0);
        // A malformed endpoint sets an error on the field, and the dialog stays open instead of
        // closing.
        endpoint.setText("not a host!");
        request.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertNotNull(endpoint.getError());
        assertTrue(request.isShowing());
        endpoint.setText("localhost:" + relay.port());
        request.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // The room code dialog's title is "Room code " followed by the code.
        AlertDialog roomCode = dialog("Room code ");
        // substring(10) drops the 10 characters of "Room code ", leaving only the code.
        String code = shadowOf(roomCode).getTitle().toString().substring(10);
        // The neutral button copies the code to the clipboard; the copy lands after looper work
        // runs, so it is awaited.
        roomCode.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        ClipboardManager clipboard = game.getSystemService(ClipboardManager.class);
        waitFor(clipboard::hasPrimaryClip);
        assertEquals(code, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        // The endpoint that worked is remembered under the key relay of the internet-lobby
        // preferences.
        assertEquals("localhost:" + relay.port(),
                game.getSharedPreferences("internet-lobby", Activity.MODE_PRIVATE).getString("relay", null));
        try (Socket peer = peer()) {
            // The test joins as the guest. The relay answers READY to both sides, then copies
            // bytes, so the next line is the game's greeting through its local bridge.
            say(peer, "SOW1 JOIN " + code);
            BufferedReader input = lines(peer);
            assertEquals("READY", input.readLine());
            assertEquals("Hello from the host", input.readLine());
            say(peer, "Hello from the guest");
            waitFor(() -> text(game, 2).equals("Other player: Hello from the guest"));
            click("Leave session");
            // Leave closes the game's side; the relay then closes both sockets, so the test reads
            // end of stream.
            assertNull(input.readLine());
        }
    }

    @Test
    public void joinerEntersThePeersRoomAndBytesCross() throws Exception {
        try (Socket peer = peer()) {
            // The test hosts a room, and the relay replies with a line of the form "ROOM "
            // followed by the code.
            say(peer, "SOW1 CREATE");
            BufferedReader input = lines(peer);
            // substring(5) below drops the "ROOM " prefix; the whole line is passed as the
            // assertion message so a failure shows what came back.
            String room = input.readLine();
            assertTrue(room, InternetRelay.ROOM_CODE.matcher(room.substring(5)).matches());
            // ABC is tried first and must be refused by the dialog's own check before the real
            // code is entered.
            join(room.substring(5), "ABC");
            // The game joined, so the relay told the test READY and then passed on the game's
            // greeting.
            assertEquals("READY", input.readLine());
            assertEquals("Hello from the guest", input.readLine());
            say(peer, "Hello from the host");
            waitFor(() -> text(game, 2).equals("Other player: Hello from the host"));
        }
    }

    @Test
    public void relayRefusalsAreToldToThePlayer() throws Exception {
        // A fresh relay has no rooms, so a well-formed code still gets ERROR ROOM_UNAVAILABLE,
        // which the game shows as this toast.
        join("ABCDEFGH", null);
        waitFor(() -> "Room code is invalid, expired, or already in use.".equals(ShadowToast.getTextOfLatestToast()));

        // The host's game never answers: the room closes right after READY.
        try (Socket peer = peer()) {
            // The test hosts, lets the game join and then closes its socket, so the game sees end
            // of stream before any greeting. play returns false and the game reports the host as
            // unavailable.
            say(peer, "SOW1 CREATE");
            BufferedReader input = lines(peer);
            join(input.readLine().substring(5), null);
            assertEquals("READY", input.readLine());
        }
        waitFor(() -> "The host could not start the game connection. Try a new room."
                .equals(ShadowToast.getTextOfLatestToast()));

        // The new relay replaces the field, so stop closes this one instead of the old.
        relay.close();
        // A 200 ms lifetime makes an unjoined room expire well inside waitFor's 10 s.
        relay = new RelayServer(RelayServer.loadKeys("target/relay.p12"), 0, 200);
        pick("Create session", 1);
        AlertDialog request = dialog("Create an internet room");
        ((EditText) ((ViewGroup) shadowOf(request).getView()).getChildAt(0)).setText("localhost:" + relay.port());
        request.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Nobody joins, so the relay sends ERROR ROOM_EXPIRED to the game as host, which shows
        // this toast.
        waitFor(() -> "Room expired. Go back and create a new one.".equals(ShadowToast.getTextOfLatestToast()));
    }

    /** Joins a room through the dialog; a bad code is tried first where one is given. */
    private void join(String code, String badCode) {
        pick("Join session", 1);
        AlertDialog request = dialog("Join an internet room");
        ViewGroup fields = (ViewGroup) shadowOf(request).getView();
        ((EditText) fields.getChildAt(0)).setText("localhost:" + relay.port());
        EditText codeField = (EditText) fields.getChildAt(1);
        // A bad code must set an error and leave the dialog open, so the real code can be typed
        // into the same dialog.
        if (badCode != null) {
            codeField.setText(badCode);
            request.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            assertNotNull(codeField.getError());
            assertTrue(request.isShowing());
        }
        codeField.setText(code);
        request.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /** Presses a game screen button and picks a mode: 0 for Local Wi-Fi, 1 for Internet. */
    private void pick(String button, int item) {
        click(button);
        // Create buttons open the create dialog and any other button opens the join dialog; item 0
        // answers 1 and item 1 answers 2.
        shadowOf(dialog(button.startsWith("Create") ? "Create a session" : "Join a session")).clickOnItem(item);
    }

    private void click(String label) {
        ViewGroup screen = (ViewGroup) ((ViewGroup) game.findViewById(android.R.id.content)).getChildAt(0);
        for (int i = 0; i < screen.getChildCount(); i++) {
            View view = screen.getChildAt(i);
            // Every button whose label matches is pressed; GameEngine runs each press's work on a
            // new thread, so this returns before the work ends.
            if (view instanceof Button button && button.getText().toString().equals(label)) button.performClick();
        }
    }

    /** Waits for a showing dialog whose title starts with this text. */
    private static AlertDialog dialog(String title) {
        AlertDialog[] shown = new AlertDialog[1];
        // An earlier dialog stays the latest until a new one is shown, so the title prefix and
        // showing check make the wait hold out for the right one.
        waitFor(() -> (shown[0] = ShadowAlertDialog.getLatestAlertDialog()) != null && shown[0].isShowing()
                && shadowOf(shown[0]).getTitle().toString().startsWith(title));
        return shown[0];
    }

    private static FutureTask<Integer> ask(Callable<Integer> call) {
        // The callable runs on a plain thread, so it may block waiting on the main looper that
        // this test thread pumps.
        FutureTask<Integer> task = new FutureTask<>(call);
        new Thread(task).start();
        return task;
    }

    private static int answer(FutureTask<Integer> task) throws Exception {
        // get is reached only once the task is done, so it never blocks; it returns the answer or
        // rethrows what the call threw.
        waitFor(task::isDone);
        return task.get();
    }

    private int locksHeld() {
        // Counts the locks that the shadowed WifiManager records as held.
        return shadowOf(game.getApplicationContext().getSystemService(WifiManager.class)).getActiveLockCount();
    }

    private Socket peer() throws IOException {
        Socket peer = trusting.getSocketFactory().createSocket("localhost", relay.port());
        // A 10 s read timeout turns a missing line into an exception instead of a hung test.
        peer.setSoTimeout(10_000);
        return peer;
    }

    private static BufferedReader lines(Socket socket) throws IOException {
        return new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.US_ASCII));
    }

    private static void say(Socket socket, String line) throws IOException {
        // One ASCII line with a newline, the framing the relay's readLine and the game's
        // BufferedReader both expect.
        socket.getOutputStream().write((line + "\n").getBytes(StandardCharsets.US_ASCII));
    }
}

/*
 * Shows the session-type and internet-room dialogs and keeps the one relay opened through them in
 * a shared static field. The entry points take an Activity and an int and return an int. They
 * block the calling thread: ask posts a dialog to the UI thread and waits on a latch, so calling
 * them on the UI thread would stall the dialogs they wait for. host and join read a room request,
 * open the relay into the shared field and return a status or a port. Any failure closes the relay
 * and shows a toast.
 */
package local.warmonger.recomp;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.SharedPreferences;
import android.text.InputFilter;
import android.text.InputType;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

import javax.net.ssl.SSLException;

/** Runs the internet room dialogs and owns the live relay bridge. */
final class InternetLobby {
    private static InternetRelay active;

    private InternetLobby() {}

    /**
     * Returns 1 for Local Wi-Fi, 2 for Internet, and 0 for cancel, dismissal, or an activity that
     * is finishing or destroyed.
     */
    static int choose(Activity activity, int creating) {
        boolean hosting = creating != 0;
        Integer mode = ask(activity, result -> {
            AlertDialog dialog = new AlertDialog.Builder(activity)
                    .setTitle(hosting ? "Create a session" : "Join a session")
                    .setItems(new String[]{"Local Wi-Fi", "Internet"},
                            (ignored, which) -> result.accept(which + 1))
                    .setNegativeButton(android.R.string.cancel, null)
                    .create();
            // This also fires after an item is picked. ask keeps only the first reply, so the pick
            // is not overwritten by this 0.
            dialog.setOnDismissListener(ignored -> result.accept(0));
            dialog.show();
        });
        return mode != null ? mode : 0;
    }

    /**
     * Returns 1 once the room exists and the host bridge thread has started, or 0 on cancel or
     * relay failure. gamePort is the loopback port that the bridge later connects to. Errors from
     * the bridge after return arrive as toasts.
     */
    static int host(Activity activity, int gamePort) {
        RoomRequest request = roomRequest(activity, true);
        if (request == null) return 0;
        try {
            active = InternetRelay.open(request.endpoint);
            String code = active.createRoom();
            active.host(gamePort, message -> toast(activity, message));
            activity.runOnUiThread(() -> {
                if (activity.isFinishing() || activity.isDestroyed()) return;
                new AlertDialog.Builder(activity)
                        .setTitle("Room code " + code)
                        .setMessage("Share this code with the other player. When they join, press Accept in the game.")
                        .setPositiveButton(android.R.string.ok, null)
                        .setNeutralButton("Copy code", (ignored, which) -> {
                            ClipboardManager clipboard = activity.getSystemService(ClipboardManager.class);
                            if (clipboard != null) {
                                clipboard.setPrimaryClip(ClipData.newPlainText("Room code", code));
                            }
                        })
                        .show();
            });
            return 1;
        } catch (IOException | RuntimeException failure) {
            stop(activity);
            toast(activity, relayError(failure));
            return 0;
        }
    }

    /**
     * Returns the loopback port the game should connect to, or 0 on cancel or failure. It blocks
     * until the relay answers READY, for at most the relay's control timeout.
     */
    static int join(Activity activity, int ignored) {
        RoomRequest request = roomRequest(activity, false);
        if (request == null) return 0;
        try {
            active = InternetRelay.open(request.endpoint);
            return active.join(request.code);
        } catch (IOException | RuntimeException failure) {
            stop(activity);
            toast(activity, relayError(failure));
            return 0;
        }
    }

    /**
     * Same int-in, int-out shape as the other entry points; the argument is unused and the result
     * is always 0.
     */
    static int stopBridge(Activity activity, int ignored) {
        stop(activity);
        return 0;
    }

    static int gameUnavailable(Activity activity, int ignored) {
        toast(activity, "The host could not start the game connection. Try a new room.");
        return 0;
    }

    static void stop(Activity activity) {
        if (active == null) return;
        active.close();
        active = null;
    }

    /**
     * Returns null on cancel. When INTERNET_RELAY is non-empty the hostname field is hidden and
     * that value is used. Otherwise the last accepted hostname is prefilled from preferences and
     * saved again on success. Hosts never see the code field, because the relay assigns the code.
     */
    private static RoomRequest roomRequest(Activity activity, boolean hosting) {
        SharedPreferences settings = activity.getSharedPreferences("internet-lobby", Activity.MODE_PRIVATE);
        String configured = BuildConfig.INTERNET_RELAY;
        return ask(activity, complete -> {
            LinearLayout fields = new LinearLayout(activity);
            fields.setOrientation(LinearLayout.VERTICAL);
            int padding = Math.round(20 * activity.getResources().getDisplayMetrics().density);
            fields.setPadding(padding, 0, padding, 0);
            EditText endpoint = new EditText(activity);
            endpoint.setSingleLine(true);
            endpoint.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
            endpoint.setHint("Relay hostname");
            endpoint.setText(configured.isEmpty() ? settings.getString("relay", "") : configured);
            if (configured.isEmpty()) {
                fields.addView(endpoint);
            }
            EditText code = new EditText(activity);
            code.setHint("Room code");
            code.setSingleLine(true);
            code.setFilters(new InputFilter[]{new InputFilter.AllCaps(), new InputFilter.LengthFilter(8)});
            code.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);
            if (!hosting) {
                fields.addView(code);
            }
            AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                    .setTitle(hosting ? "Create an internet room" : "Join an internet room")
                    .setNegativeButton(android.R.string.cancel, null)
                    .setPositiveButton(hosting ? "Create" : "Join", null);
            if (!configured.isEmpty() && hosting) {
                builder.setMessage("Create a private room and share its code.");
            } else {
                builder.setView(fields);
            }
            AlertDialog dialog = builder.create();
            // Any dismissal replies null. After a successful submit the request has already been
            // accepted, so this later null is ignored.
            dialog.setOnDismissListener(ignored -> complete.accept(null));
            dialog.show();
            // The listener is replaced after show() so that invalid input can set an error and
            // keep the dialog open, instead of the default dismiss on click.
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(ignored -> {
                String address = endpoint.getText().toString().trim();
                // For hosts the code field is never shown and stays empty; it is checked only when
                // joining.
                String enteredCode = code.getText().toString().trim().toUpperCase(Locale.ROOT);
                if (!InternetRelay.validEndpoint(address)) {
                    endpoint.setError("Enter the relay hostname, optionally followed by its port.");
                    return;
                }
                if (!hosting && !InternetRelay.ROOM_CODE.matcher(enteredCode).matches()) {
                    code.setError("Enter the 8-character room code.");
                    return;
                }
                if (configured.isEmpty()) {
                    settings.edit().putString("relay", address).apply();
                }
                complete.accept(new RoomRequest(address, enteredCode));
                dialog.dismiss();
            });
        });
    }

    /**
     * Runs show on the UI thread and blocks until reply is called, checking every 250 ms whether
     * the activity is finishing or destroyed. Returns the first replied value. Returns null on
     * interruption, on activity teardown, or when the activity was already gone before the dialog
     * could open.
     */
    private static <T> T ask(Activity activity, Consumer<Consumer<T>> show) {
        CountDownLatch finished = new CountDownLatch(1);
        AtomicReference<T> answer = new AtomicReference<>();
        activity.runOnUiThread(() -> {
            if (activity.isFinishing() || activity.isDestroyed()) {
                finished.countDown();
                return;
            }
            Consumer<T> reply = value -> {
                if (finished.getCount() == 0) return;
                answer.set(value);
                finished.countDown();
            };
            show.accept(reply);
        });
        try {
            while (!finished.await(250, TimeUnit.MILLISECONDS)) {
                if (activity.isFinishing() || activity.isDestroyed()) return null;
            }
            return answer.get();
        } catch (InterruptedException ignored) {
            Thread.currentThread().interrupt();
            return null;
        }
    }

    /**
     * Gives fixed text for TLS and timeout failures. Otherwise it reuses the exception message,
     * such as the relay error texts from InternetRelay.
     */
    private static String relayError(Exception failure) {
        if (failure instanceof SSLException) {
            return "The relay certificate could not be verified.";
        }
        if (failure instanceof SocketTimeoutException) {
            return "The relay did not respond in time.";
        }
        String message = failure.getMessage();
        return message != null ? message : "Could not connect to the internet relay.";
    }

    private static void toast(Activity activity, String message) {
        String visible = message != null ? message : "The internet room closed.";
        activity.runOnUiThread(() -> Toast.makeText(activity, visible, Toast.LENGTH_LONG).show());
    }

    private static final class RoomRequest {
        final String endpoint;
        final String code;

        RoomRequest(String endpoint, String code) {
            this.endpoint = endpoint;
            this.code = code;
        }
    }
}

/*
 * Checks the launch screen under Robolectric. A first launch extracts the packaged data, leaves
 * the .extracted_v1 marker, starts WarmongerActivity and finishes. A later launch that finds both
 * the marker and the executable goes straight on. A write that fails keeps the error on screen.
 * Extraction and the game screen finish off the main thread, so checks go through waitFor, which
 * runs queued main-looper work between polls; SessionTest reuses text and waitFor.
 */
package local.warmonger.recomp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BootstrapActivityTest {
    private final File files = RuntimeEnvironment.getApplication().getFilesDir();
    private final File exe = new File(files, BuildConfig.EXE_NAME);
    /**
     * The tests treat this file as proof that extraction completed; it must never exist after a
     * failed run.
     */
    private final File marker = new File(files, ".extracted_v1");

    @Test
    public void firstLaunchExtractsEveryEntryAndStartsTheGame() throws Exception {
        // The title and progress line are already on screen when setup returns, but the next
        // activity starts only once the background extraction ends, so it is awaited.
        BootstrapActivity boot = Robolectric.setupActivity(BootstrapActivity.class);
        assertEquals(BuildConfig.GAME_TITLE, text(boot, 0));
        assertTrue(text(boot, 1).startsWith("Extracting game data"));
        Intent next = awaitStarted(boot);

        assertEquals(WarmongerActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(boot.isFinishing());
        assertTrue(marker.exists());
        // The sources are read relative to the working directory, so these checks need the build
        // to run tests from the project root.
        assertEquals(Files.readString(Path.of("stubs/data", BuildConfig.EXE_NAME)), Files.readString(exe.toPath()));
        assertEquals(Files.readString(Path.of("stubs/data/maps/map01.txt")),
                Files.readString(new File(files, "maps/map01.txt").toPath()));

        // The game screen is built by the engine's thread through runOnUiThread, so its views
        // exist only after the looper has run that task.
        WarmongerActivity game = Robolectric.buildActivity(WarmongerActivity.class, next).setup().get();
        waitFor(() -> game.findViewById(android.R.id.content) instanceof ViewGroup content
                && content.getChildCount() > 0);
        assertEquals(BuildConfig.GAME_TITLE, text(game, 0));
        // Index 1 is the second TextView that GameEngine.showScreen adds, after the title.
        assertEquals("Running " + exe.getPath(), text(game, 1));
    }

    @Test
    public void laterLaunchGoesStraightInUnlessTheExecutableIsMissing() throws Exception {
        // With both the executable and the marker present, the activity starts the game during
        // setup itself, so the intent is read without waiting.
        Files.writeString(exe.toPath(), "already extracted");
        marker.createNewFile();
        BootstrapActivity boot = Robolectric.setupActivity(BootstrapActivity.class);
        assertEquals(WarmongerActivity.class.getName(),
                shadowOf(boot).getNextStartedActivity().getComponent().getClassName());
        assertTrue(boot.isFinishing());

        // The marker is still there but the executable is gone, so extraction runs again and
        // overwrites nothing the test wrote.
        exe.delete();
        awaitStarted(Robolectric.setupActivity(BootstrapActivity.class));
        // The rewritten file holds the packaged content, not the "already extracted" text written
        // above.
        assertTrue(Files.readString(exe.toPath()).startsWith("Stand-in"));
    }

    @Test
    public void failedExtractionStaysOnScreenWithoutMarker() {
        // A folder where the executable belongs makes writing it fail.
        assertTrue(exe.mkdirs());
        // Setup returns before the write fails on the background thread, so the failure text
        // appears only later.
        BootstrapActivity boot = Robolectric.setupActivity(BootstrapActivity.class);
        waitFor(() -> text(boot, 1).startsWith("Setup failed: "));
        assertFalse(marker.exists());
        assertFalse(boot.isFinishing());
    }

    /**
     * Keeps the first non-null intent in a one-slot array, since the lambda cannot assign a local
     * variable.
     */
    private static Intent awaitStarted(BootstrapActivity boot) {
        Intent[] started = new Intent[1];
        waitFor(() -> (started[0] = shadowOf(boot).getNextStartedActivity()) != null);
        return started[0];
    }

    /** The text of the screen's TextView at this index. */
    static String text(android.app.Activity activity, int index) {
        // Assumes the layout GameEngine and the bootstrap screen build: the content view's first
        // child is a ViewGroup whose children at these indexes are TextViews; any other view gives
        // a ClassCastException.
        ViewGroup content = activity.findViewById(android.R.id.content);
        return ((TextView) ((ViewGroup) content.getChildAt(0)).getChildAt(index)).getText().toString();
    }

    /** Runs the main looper until the condition holds, for at most 10 s. */
    static void waitFor(BooleanSupplier condition) {
        // The deadline is wall-clock time, so a slow machine gets the full 10 s even when looper
        // work is slow.
        long end = System.currentTimeMillis() + 10_000;
        while (true) {
            // Runs every task already posted to the main thread, such as dialogs, toasts and
            // setText calls from background threads.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            // The condition is checked before the deadline, so a condition that becomes true at
            // the last poll still passes.
            if (System.currentTimeMillis() > end) throw new AssertionError("Timed out");
            try {
                // Gives game, session and relay threads time to progress; with 20 ms sleeps there
                // are at most about 500 polls.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}

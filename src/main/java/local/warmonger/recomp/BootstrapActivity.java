/*
 * Makes sure the bundled game data is unpacked into the app's private files directory before the
 * game activity starts. onCreate checks for a marker file and the game executable. If both exist
 * it hands off at once; otherwise it shows a small progress screen and unpacks the zip asset on a
 * background thread. The marker is written only after extraction returns without throwing, so a
 * failed or interrupted run repeats the whole extraction on the next launch. The worker thread
 * updates the UI through runOnUiThread.
 */
package local.warmonger.recomp;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * First launch: extract stateofwar_data.zip shipped in assets/ into app private
 * storage, then start WarmongerActivity. Subsequent launches go straight in.
 */
public class BootstrapActivity extends Activity {
    private static final String TAG = "WarmongerBoot";
    /**
     * Name of the file created in getFilesDir() once extraction has finished; renaming it makes
     * every install extract again on its next launch.
     */
    private static final String MARKER = ".extracted_v1";

    @Override
    protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        File marker = new File(getFilesDir(), MARKER);
        File exe = new File(getFilesDir(), BuildConfig.EXE_NAME);
        // Both files must be present. A marker whose executable was deleted, or an executable left
        // by a partial run without a marker, falls through to a fresh extraction.
        if (marker.exists() && exe.exists()) {
            launchGame();
            return;
        }
        // Minimal progress UI.
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setGravity(Gravity.CENTER);
        root.setBackgroundColor(Color.BLACK);
        root.setPadding(64, 64, 64, 64);
        TextView title = new TextView(this);
        title.setText(BuildConfig.GAME_TITLE);
        title.setTextColor(Color.rgb(255, 190, 40));
        title.setTextSize(24);
        title.setGravity(Gravity.CENTER);
        root.addView(title);
        TextView status = new TextView(this);
        status.setText("Extracting game data (first launch only)...");
        status.setTextColor(Color.WHITE);
        status.setTextSize(15);
        status.setGravity(Gravity.CENTER);
        status.setPadding(0, 24, 0, 24);
        root.addView(status);
        ProgressBar pb = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        pb.setIndeterminate(true);
        pb.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        root.addView(pb);
        setContentView(root);

        // Extraction runs off the main thread so the progress screen can draw. On failure the
        // activity stays on the error text and does not start the game.
        new Thread(() -> {
            try {
                extractBundledZip(status);
                new FileOutputStream(marker).close();
                runOnUiThread(this::launchGame);
            } catch (Exception e) {
                Log.e(TAG, "Extraction failed", e);
                runOnUiThread(() -> status.setText("Setup failed: " + e.getMessage()));
            }
        }).start();
    }

    /**
     * Streams the asset zip one entry at a time into the files directory, overwriting existing
     * files. Any exception propagates to the caller, so the marker is not written.
     */
    private void extractBundledZip(TextView status) throws Exception {
        File destRoot = getFilesDir();

        byte[] buf = new byte[65536];
        int written = 0;
        try (InputStream raw = getAssets().open(BuildConfig.DATA_ZIP);
             ZipInputStream zis = new ZipInputStream(new BufferedInputStream(raw, 65536))) {
            ZipEntry ze;
            while ((ze = zis.getNextEntry()) != null) {
                File outFile = new File(destRoot, ze.getName());
                if (ze.isDirectory()) {
                    outFile.mkdirs();
                    zis.closeEntry();
                    continue;
                }
                File parent = outFile.getParentFile();
                // Parents are created here as well because an archive need not list a directory
                // entry before the files inside it.
                if (parent != null && !parent.exists()) parent.mkdirs();
                try (FileOutputStream fos = new FileOutputStream(outFile)) {
                    int n;
                    while ((n = zis.read(buf)) > 0) fos.write(buf, 0, n);
                }
                // Updates the label only after the 15th, 30th, 45th and later multiples of 15
                // files, which keeps UI posts few. The count is copied to a final local because
                // the lambda runs later on the UI thread.
                if ((++written % 15) == 0) {
                    final int files = written;
                    runOnUiThread(() -> status.setText(
                            "Extracting game data (" + files + " files)..."));
                }
                zis.closeEntry();
            }
        }
    }

    /**
     * finish() removes this screen from the back stack, so Back from the game does not return to
     * it.
     */
    private void launchGame() {
        startActivity(new Intent(this, WarmongerActivity.class));
        finish();
    }
}

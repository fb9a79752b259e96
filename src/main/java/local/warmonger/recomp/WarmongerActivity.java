/*
 * Runs the game screen from the executable that extraction left in the files folder. onCreate
 * starts the engine on a thread of its own. onDestroy ends any internet session, LAN hosting and
 * low-latency mode before the activity goes away.
 */
package local.warmonger.recomp;

import android.app.Activity;
import android.os.Bundle;

import java.io.File;

/** The game screen: runs the game from the executable that BootstrapActivity extracted. */
public class WarmongerActivity extends Activity {
    @Override
    protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        // BuildConfig.EXE_NAME is the same name the bootstrap tests expect extraction to write, so
        // both sides must keep using it.
        File exe = new File(getFilesDir(), BuildConfig.EXE_NAME);
        // The game runs on a thread of its own: the session helpers it calls block their caller
        // until the UI thread answers.
        new Thread(() -> GameEngine.run(this, exe), "game").start();
    }

    @Override
    protected void onDestroy() {
        // Releases whatever a session still holds.
        InternetLobby.stop(this);
        LanDiscoveryUi.stopHosting(this);
        LanDiscoveryUi.stopLowLatency(this);
        super.onDestroy();
    }
}

/*
 * Keeps at most one multicast lock and one low-latency Wi-Fi lock in static fields, acquiring each
 * on start and releasing it on stop. Repeated starts or stops do nothing. The toast helpers post
 * to the UI thread, so any thread may call them.
 */
package local.warmonger.recomp;

import android.app.Activity;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.widget.Toast;

/** Holds the Wi-Fi locks for LAN play: multicast receive while hosting, low latency during a match. */
final class LanDiscoveryUi {
    private static WifiManager.MulticastLock receiveLock;
    private static WifiManager.WifiLock latencyLock;

    private LanDiscoveryUi() {}

    static void startHosting(Activity activity) {
        if (receiveLock != null) return;
        // The application context keeps the WifiManager independent of this activity's lifetime.
        WifiManager wifi = activity.getApplicationContext().getSystemService(WifiManager.class);
        if (wifi == null) return;
        WifiManager.MulticastLock lock = wifi.createMulticastLock("StateOfWarLan");
        // With reference counting off, a single release undoes the acquire.
        lock.setReferenceCounted(false);
        lock.acquire();
        receiveLock = lock;
    }

    static void stopHosting(Activity activity) {
        if (receiveLock == null) return;
        receiveLock.release();
        receiveLock = null;
    }

    static void startLowLatency(Activity activity) {
        // Low-latency mode needs Android 10 (API 29); on older versions this does nothing.
        if (latencyLock != null || Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return;
        WifiManager wifi = activity.getApplicationContext().getSystemService(WifiManager.class);
        if (wifi == null) return;
        WifiManager.WifiLock lock =
                wifi.createWifiLock(WifiManager.WIFI_MODE_FULL_LOW_LATENCY, "StateOfWarLanMatch");
        lock.setReferenceCounted(false);
        lock.acquire();
        latencyLock = lock;
    }

    static void stopLowLatency(Activity activity) {
        if (latencyLock == null) return;
        latencyLock.release();
        latencyLock = null;
    }

    static void noSession(Activity activity) {
        activity.runOnUiThread(
                () -> Toast.makeText(activity, "No LAN session found", Toast.LENGTH_SHORT).show());
    }

    static void connectionLost(Activity activity) {
        activity.runOnUiThread(
                () -> Toast.makeText(activity, "Other player disconnected", Toast.LENGTH_LONG).show());
    }
}

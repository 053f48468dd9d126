package valronix.ojekargo;

import android.content.Context;
import android.os.PowerManager;

/**
 * One partial wake lock for the whole app, held from acquire until release.
 */
public abstract class WakeLocker {

    private static PowerManager.WakeLock wakeLock;

    public static void acquire(Context context) {
        // A lock still held from an earlier acquire is let go first, so only one is ever held.
        if (wakeLock != null) {
            wakeLock.release();
        }

        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        // A partial lock keeps the CPU running while the screen may turn off.
        wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "ojekargo:WakeLock");
        wakeLock.acquire();
    }

    public static void release() {
        if (wakeLock != null) {
            wakeLock.release();
        }
        // Cleared even when nothing was held, so the next acquire starts from no lock.
        wakeLock = null;
    }
}

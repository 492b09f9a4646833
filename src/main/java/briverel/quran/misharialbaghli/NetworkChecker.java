package briverel.quran.misharialbaghli;

import android.os.Environment;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

/**
 * Network and cache checks for callers that hold no Context, so the network is judged from the
 * interfaces rather than from ConnectivityManager.
 */
public class NetworkChecker {

    private NetworkChecker() {
    }

    /** Whether a download can be tried. */
    public static boolean isAvailable() {
        return isConnected();
    }

    /** True when some interface other than loopback is up. */
    public static boolean isConnected() {
        try {
            Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
            if (interfaces == null) {
                return false;
            }
            while (interfaces.hasMoreElements()) {
                NetworkInterface ni = interfaces.nextElement();
                if (ni.isUp() && !ni.isLoopback()) {
                    return true;
                }
            }
        } catch (SocketException e) {
            // no interfaces could be listed
        }
        return false;
    }

    /** True when external storage, where the downloads are, is mounted and readable. */
    public static boolean canReadCache() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state)
                || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
    }
}

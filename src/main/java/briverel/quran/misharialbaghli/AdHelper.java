package briverel.quran.misharialbaghli;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Where the screens show ads. No ad network is built into this app: the interstitial step goes
 * straight on to the launch it wraps, and no banner is loaded (the banner layouts stay hidden).
 */
public final class AdHelper {

    private AdHelper() {
    }

    /** Would show an interstitial first; without one the activity is launched at once. */
    public static void showInterstitial(Activity activity, ActivityLauncher launcher) {
        launcher.run();
    }

    /** Would load a banner into the layout; there is none, so the layout stays as it is. */
    public static void loadBanner(Activity activity, LinearLayout adLayout) {
    }

    /** Would let the next interstitial show again; there is none to reset. */
    public static void resetInterstitial() {
    }
}

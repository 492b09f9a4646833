package briverel.quran.misharialbaghli;

import android.app.Activity;
import android.content.Intent;

/** Starts an activity later, once the ad step before it is over. */
public class ActivityLauncher implements Runnable {

    private final Activity activity;
    private final Intent intent;

    public ActivityLauncher(Activity activity, Intent intent) {
        this.activity = activity;
        this.intent = intent;
    }

    @Override
    public void run() {
        activity.startActivity(intent);
    }
}

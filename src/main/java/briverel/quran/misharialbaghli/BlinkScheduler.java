package briverel.quran.misharialbaghli;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task on the main thread at a steady beat until stopped; the screens blink the elapsed
 * time of a paused track with it.
 */
public class BlinkScheduler {

    private static final int BEAT_MS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable task;
    private boolean running;

    private final Runnable beat = new Runnable() {
        @Override
        public void run() {
            task.run();
            handler.postDelayed(this, BEAT_MS);
        }
    };

    public BlinkScheduler(Runnable task) {
        this.task = task;
    }

    /** Starting while running keeps the one beat. */
    public void start() {
        if (running) {
            return;
        }
        running = true;
        handler.postDelayed(beat, BEAT_MS);
    }

    public void stop() {
        running = false;
        handler.removeCallbacks(beat);
    }
}

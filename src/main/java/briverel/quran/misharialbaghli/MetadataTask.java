package briverel.quran.misharialbaghli;

import android.os.AsyncTask;

/**
 * Loads a track's info off the main thread and hands it to the listener. A cancelled task says
 * nothing, since the screen that asked has already given up on it.
 */
public abstract class MetadataTask<Params> extends AsyncTask<Params, Void, ListenerStats> {

    public interface Listener {
        void onMetadataLoaded(ListenerStats stats);
    }

    private final Listener listener;

    protected MetadataTask(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected void onPostExecute(ListenerStats stats) {
        listener.onMetadataLoaded(stats);
    }
}

package briverel.quran.misharialbaghli;

/**
 * Track info of a file at an address. A file's info is its own title and description, which the
 * screen already holds, so there are no stats to load.
 */
public class UrlInfoTask extends MetadataTask<String> {

    public UrlInfoTask(Listener listener) {
        super(listener);
    }

    @Override
    protected ListenerStats doInBackground(String... uris) {
        return ListenerStats.empty();
    }
}

package briverel.quran.misharialbaghli;

import android.content.res.AssetFileDescriptor;

import java.io.IOException;

/**
 * Track info of a packaged file. Like any file, its info is its own title and description, so
 * there are no stats; the task only closes the descriptor the screen opened for it.
 */
public class AssetInfoTask extends MetadataTask<AssetFileDescriptor> {

    public AssetInfoTask(Listener listener) {
        super(listener);
    }

    @Override
    protected ListenerStats doInBackground(AssetFileDescriptor... descriptors) {
        for (AssetFileDescriptor descriptor : descriptors) {
            try {
                descriptor.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return ListenerStats.empty();
    }
}

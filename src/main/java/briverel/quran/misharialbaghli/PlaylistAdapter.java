package briverel.quran.misharialbaghli;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.ViewGroup;

/** The rows of the track list, one per playlist item, with each track's cache status. */
public class PlaylistAdapter extends RecyclerView.Adapter<TrackRow> {

    /** Opens a track's episode on a tap and fills its context menu on a long press. */
    public interface AdapterItemListener extends TrackRow.OnEpisodeOpenListener, TrackRow.ContextMenuPopulator {
    }

    /** The list screen's playback side; the rows ask nothing of it. */
    public interface AdapterPlaybackListener {
    }

    private final Context context;
    private final AdapterItemListener itemListener;
    private Playlist playlist;
    private AudioCacheApi cache;

    public PlaylistAdapter(Context context, AdapterItemListener itemListener, AdapterPlaybackListener playbackListener,
            Playlist playlist, AudioCacheApi cache) {
        this.context = context;
        this.itemListener = itemListener;
        this.playlist = playlist;
        this.cache = cache;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    /** null while the cache service is not bound: the rows then show no status. */
    public void setCache(AudioCacheApi cache) {
        this.cache = cache;
        notifyDataSetChanged();
    }

    /** The track at position, null when out of range or without a playlist. */
    public AudioItem getItem(int position) {
        return (playlist != null) ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return (playlist != null) ? playlist.size() : 0;
    }

    @Override
    public TrackRow onCreateViewHolder(ViewGroup parent, int viewType) {
        return new TrackRow(LayoutInflater.from(context).inflate(R.layout.audio_track_row, parent, false),
                itemListener, itemListener);
    }

    @Override
    public void onBindViewHolder(TrackRow row, int position) {
        AudioItem item = playlist.getItem(position);
        String status = (cache != null) ? cache.getStatus(item.uri).getText(context) : "";
        row.bind(item, status, playlist.isCurrentIndex(position));
    }
}

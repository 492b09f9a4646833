package briverel.quran.misharialbaghli;

import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.View;
import android.widget.TextView;

/**
 * One row of the track list: the title and the cache status of a track. A tap opens the episode,
 * a long press opens the track's context menu.
 */
public class TrackRow extends RecyclerView.ViewHolder {

    public interface OnEpisodeOpenListener {
        void openEpisode(int trackIndex);
    }

    public interface ContextMenuPopulator {
        void populateContextMenu(ContextMenu menu, int index);
    }

    private final TextView titleView;
    private final TextView statusView;

    public TrackRow(View itemView, final OnEpisodeOpenListener openListener, final ContextMenuPopulator menuPopulator) {
        super(itemView);
        titleView = (TextView) itemView.findViewById(R.id.row_title);
        statusView = (TextView) itemView.findViewById(R.id.row_status);
        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openListener.openEpisode(getAdapterPosition());
            }
        });
        // The menu's items reach the activity's onContextItemSelected like any context menu.
        itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
                menuPopulator.populateContextMenu(menu, getAdapterPosition());
            }
        });
    }

    /** Shows a track; an empty status hides the status line, current marks the playlist's current track. */
    void bind(AudioItem item, String status, boolean current) {
        titleView.setText(item.title);
        titleView.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
        statusView.setText(status);
        statusView.setVisibility(status.length() > 0 ? View.VISIBLE : View.GONE);
        itemView.setActivated(current);
    }
}

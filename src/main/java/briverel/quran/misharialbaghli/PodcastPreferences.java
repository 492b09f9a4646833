package briverel.quran.misharialbaghli;

import android.content.Context;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;

/**
 * The settings screen both options menus open. It holds the player mode: stream a remote episode,
 * or download it before playing.
 */
@SuppressWarnings("deprecation")
public class PodcastPreferences extends PreferenceActivity {

    /** Also the key in res/xml/podcast_preferences.xml. */
    private static final String KEY_PLAYER_MODE = "player_mode";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.podcast_preferences);
    }

    /** The stored mode, by PlayerMode name; STREAM until one is chosen. */
    public static PlayerMode getPlayerMode(Context context) {
        String name = PreferenceManager.getDefaultSharedPreferences(context)
                .getString(KEY_PLAYER_MODE, PlayerMode.STREAM.name());
        return PlayerMode.valueOf(name);
    }
}

package briverel.quran.misharialbaghli;

import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;

/**
 * Plays the tracks of a playlist with MediaPlayer. The screens bind to it, hand it the playlist
 * they show (the same object, so both sides see one current index and state) and drive it with
 * the actions below; it answers with local broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /** Stored and parsed by name (playlist files, preferences, broadcasts): do not rename. */
    public enum PlayerState { Preparing, Playing, Paused, Stopped }

    /** Where the current track is read from; NONE while no player is open. */
    private enum Source { NONE, REMOTE, FILE, PACKAGED }

    private static final String ACTION = "briverel.quran.misharialbaghli.audio.action.";
    private static final String EXTRA = "briverel.quran.misharialbaghli.extra.";
    private static final String BROADCAST = "briverel.quran.misharialbaghli.broadcast.";
    private static final int PROGRESS_INTERVAL_MS = 1000;

    /** The live instance, for the managers' static hooks; weak so it does not outlive onDestroy. */
    private static WeakReference<AudioService> instance = new WeakReference<AudioService>(null);

    public int playerType;
    public PlayerState state = PlayerState.Stopped;
    public int currentTrackIndex = -1;

    private Playlist playlist;
    private MediaPlayer player;
    private boolean prepared;
    private Source source = Source.NONE;
    private AudioItem currentItem = AudioItem.empty();
    /** Where to seek once the player is prepared; -1 for the start. */
    private int pendingSeek = -1;
    private boolean active;
    private boolean broadcastProgress;
    /** A PLAY for a playlist that is being loaded; played when playlistLoaded hands it over. */
    private Intent keptRequest;
    private AudioCacheService cacheService;
    private LocalBroadcastManager broadcastManager;
    private final Handler handler = new Handler(Looper.getMainLooper());

    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).service.get();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheService = null;
        }
    };

    private final Runnable progressTicker = new Runnable() {
        @Override
        public void run() {
            if (state == PlayerState.Playing) {
                if (broadcastProgress) {
                    Intent intent = newBroadcast("POSITION_CHANGED");
                    intent.putExtra(EXTRA + "FILE", currentItem.uri);
                    intent.putExtra(EXTRA + "SEEK_POSITION", getPosition());
                    broadcastManager.sendBroadcast(intent);
                }
                handler.postDelayed(this, PROGRESS_INTERVAL_MS);
            }
        }
    };

    /**
     * Called by a playlist manager on its worker thread once it has read a playlist file. A kept
     * PLAY for that playlist then plays from it.
     */
    public static void playlistLoaded(final Playlist loaded) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                AudioService service = instance.get();
                if (service != null) {
                    service.onPlaylistLoaded(loaded);
                }
            }
        });
    }

    /** Called by a playlist manager with the playlist it has expanded: a PLAY kept for it plays. */
    public static void playlistExpanded(Playlist expanded) {
        playlistLoaded(expanded);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = new WeakReference<AudioService>(this);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        // The cache tells whether a remote track has been downloaded and where
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    public void onDestroy() {
        instance.clear();
        handler.removeCallbacks(progressTicker);
        releasePlayer();
        if (state != PlayerState.Stopped) {
            setState(PlayerState.Stopped);
        }
        unbindService(cacheConnection);
        cacheService = null;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (getPlayAction().equals(action)) {
            play(intent);
        } else if (getPauseAction().equals(action)) {
            pause();
        } else if (getStopAction().equals(action)) {
            keptRequest = null;
            stop();
        } else if (getPreviousAction().equals(action)) {
            if (playlist != null) {
                skipTo(playlist.previous());
            }
        } else if (getNextAction().equals(action)) {
            if (playlist != null) {
                skipTo(playlist.next(Playlist.AdvanceReason.MANUAL));
            }
        }
        // START only creates the service; it has nothing more to do
        return START_NOT_STICKY;
    }

    /**
     * A PLAY naming a playlist the service does not hold waits for it: the request is kept and
     * PLAYLIST_LOAD_INTENT asks the manager to load it. PLAYLIST_MANAGER_PREFIX is not read, as
     * the managers reach the service through the static hooks.
     */
    private void play(Intent intent) {
        if (intent.hasExtra(EXTRA + "PLAYER_TYPE")) {
            playerType = intent.getIntExtra(EXTRA + "PLAYER_TYPE", playerType);
        }
        String playlistId = intent.getStringExtra(EXTRA + "PLAYLIST_ID");
        if ((playlistId != null) && ((playlist == null) || !playlistId.equals(playlist.id))) {
            keptRequest = intent;
            PendingIntent loadIntent = intent.getParcelableExtra(EXTRA + "PLAYLIST_LOAD_INTENT");
            if (loadIntent != null) {
                try {
                    loadIntent.send();
                } catch (PendingIntent.CanceledException e) {
                    keptRequest = null;
                }
            }
            return;
        }
        keptRequest = null;
        if (playlist == null) {
            return;
        }
        int index = intent.getIntExtra(EXTRA + "TRACK_INDEX", -1);
        if (index == -1) {
            index = (playlist.getCurrentIndex() != -1) ? playlist.getCurrentIndex() : 0;
        }
        AudioItem item = playlist.getItem(index);
        if (item == null) {
            return;
        }
        int seekTo = intent.getIntExtra(EXTRA + "SEEK_TO", -1);
        boolean sameTrack = (player != null) && (index == currentTrackIndex) && item.isSameItem(currentItem);
        if (sameTrack && prepared) {
            // Resume (or keep playing) the track that is open
            if (seekTo >= 0) {
                player.seekTo(seekTo);
            }
            player.start();
            setState(PlayerState.Playing);
        } else if (sameTrack) {
            // Still preparing (perhaps paused meanwhile): onPrepared starts it
            if (seekTo >= 0) {
                pendingSeek = seekTo;
            }
            setState(PlayerState.Preparing);
        } else {
            prepare(index, seekTo);
        }
    }

    private void onPlaylistLoaded(Playlist loaded) {
        if ((keptRequest != null) && (loaded != null) && (loaded.id != null)
                && loaded.id.equals(keptRequest.getStringExtra(EXTRA + "PLAYLIST_ID"))) {
            Intent request = keptRequest;
            keptRequest = null;
            setPlaylist(loaded);
            play(request);
        }
    }

    private void pause() {
        if (state == PlayerState.Playing) {
            player.pause();
            setState(PlayerState.Paused);
        } else if (state == PlayerState.Preparing) {
            // onPrepared sees Paused and does not start
            setState(PlayerState.Paused);
        }
    }

    private void stop() {
        releasePlayer();
        setState(PlayerState.Stopped);
    }

    /** A skip plays the new track, except when stopped: then only the current track moves. */
    private void skipTo(int index) {
        if (index == -1) {
            return;
        }
        if (state == PlayerState.Stopped) {
            changeTrack(index);
        } else {
            prepare(index, -1);
        }
    }

    /** Opens the track at index and prepares it; onPrepared starts it. */
    private void prepare(int index, int seekTo) {
        releasePlayer();
        changeTrack(index);
        pendingSeek = seekTo;
        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            openSource(currentItem);
        } catch (IOException e) {
            e.printStackTrace();
            fail();
            return;
        }
        setState(PlayerState.Preparing);
        player.prepareAsync();
    }

    /**
     * A downloaded copy is played in place of the remote address; assets are found in the
     * playlist's folder; anything else (a local file) is opened by its path.
     */
    private void openSource(AudioItem item) throws IOException {
        if (item.isRemote()) {
            String path = (cacheService != null) && cacheService.isCached(item.uri) ? cacheService.getFilePath(item.uri) : "";
            if ((path.length() > 0) && new File(path).exists()) {
                player.setDataSource(path);
                source = Source.FILE;
            } else {
                player.setDataSource(item.uri);
                source = Source.REMOTE;
            }
        } else if (item.isAsset()) {
            String folder = playlist.folder;
            String name = ((folder != null) && (folder.length() > 0)) ? folder + "/" + item.uri : item.uri;
            AssetFileDescriptor descriptor = getAssets().openFd(name);
            try {
                player.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
            } finally {
                descriptor.close();
            }
            source = Source.PACKAGED;
        } else {
            player.setDataSource(this, Uri.parse(item.uri));
            source = item.isLocalFile() ? Source.FILE : Source.PACKAGED;
        }
    }

    /** Makes index the current track, in the service and in the shared playlist. */
    private void changeTrack(int index) {
        String oldText = getNowPlayingText();
        AudioItem item = playlist.getItem(index);
        boolean changed = (index != currentTrackIndex) || !item.isSameItem(currentItem);
        currentTrackIndex = index;
        currentItem = item;
        playlist.setCurrentIndex(index);
        if (changed) {
            Intent intent = newBroadcast("TRACK_CHANGED");
            intent.putExtra(EXTRA + "TRACK_INDEX", index);
            broadcastManager.sendBroadcast(intent);
        }
        if (!oldText.equals(getNowPlayingText())) {
            broadcastManager.sendBroadcast(newBroadcast("NOW_PLAYING_TEXT_CHANGED"));
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        prepared = true;
        if (pendingSeek > 0) {
            mp.seekTo(pendingSeek);
        }
        pendingSeek = -1;
        if (state == PlayerState.Preparing) {
            mp.start();
            setState(PlayerState.Playing);
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // The playlist follows its repeat mode; -1 means there is no next track. The list
        // screen's play button may have set a null playlist meanwhile.
        int next = (playlist != null) ? playlist.next(Playlist.AdvanceReason.TRACK_COMPLETED) : -1;
        if (next == -1) {
            stop();
        } else {
            prepare(next, -1);
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        fail();
        // Handled: no onCompletion follows
        return true;
    }

    /** The track cannot be played: stop and say which one. */
    private void fail() {
        String name = ((currentItem.title != null) && (currentItem.title.length() > 0)) ? currentItem.title : currentItem.uri;
        stop();
        Intent intent = newBroadcast("ERROR");
        intent.putExtra(EXTRA + "ERROR_MESSAGE", getString(R.string.error_message, name));
        broadcastManager.sendBroadcast(intent);
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
        prepared = false;
        source = Source.NONE;
        pendingSeek = -1;
    }

    /** The shared playlist's playerState follows the service's, and the screens are told. */
    private void setState(PlayerState newState) {
        state = newState;
        if (playlist != null) {
            playlist.playerState = newState;
        }
        handler.removeCallbacks(progressTicker);
        if (newState == PlayerState.Playing) {
            handler.postDelayed(progressTicker, PROGRESS_INTERVAL_MS);
        }
        Intent intent = newBroadcast("STATE_CHANGED");
        intent.putExtra(EXTRA + "STATE", newState.name());
        intent.putExtra(EXTRA + "PLAYER_TYPE", playerType);
        intent.putExtra(EXTRA + "CURRENT_ITEM", currentItem);
        broadcastManager.sendBroadcast(intent);
    }

    private static Intent newBroadcast(String name) {
        Intent intent = new Intent(BROADCAST + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /** Swaps the playlist only; the open track plays on. */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    public int getPlayerType() {
        return playerType;
    }

    public PlayerState getState() {
        return state;
    }

    /** In milliseconds; -1 while there is no prepared player. */
    public int getPosition() {
        return prepared ? player.getCurrentPosition() : -1;
    }

    /** In milliseconds; -1 while there is no prepared player. */
    public int getDuration() {
        return prepared ? player.getDuration() : -1;
    }

    public void seekTo(int millis) {
        if (prepared) {
            player.seekTo(millis);
        } else if (player != null) {
            pendingSeek = millis;
        }
    }

    public boolean isPlaying() {
        return state == PlayerState.Playing;
    }

    public boolean isPaused() {
        return state == PlayerState.Paused;
    }

    public boolean isStopped() {
        return state == PlayerState.Stopped;
    }

    /** A prepared player, playing or paused. */
    public boolean isReady() {
        return prepared && ((state == PlayerState.Playing) || (state == PlayerState.Paused));
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public boolean isStreaming() {
        return source == Source.REMOTE;
    }

    public boolean isPlayingLocalFile() {
        return source == Source.FILE;
    }

    /** Never null: AudioItem.empty() before any track. */
    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return (playlist != null) ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public String getNowPlayingText() {
        String title = currentItem.title;
        return ((title != null) && (title.length() > 0)) ? title : getString(R.string.no_track);
    }

    public void setBroadcastProgress(boolean broadcast) {
        broadcastProgress = broadcast;
    }

    public String getPlayAction() {
        return ACTION + "PLAY";
    }

    public String getPauseAction() {
        return ACTION + "PAUSE";
    }

    public String getStopAction() {
        return ACTION + "STOP";
    }

    public String getPreviousAction() {
        return ACTION + "PREVIOUS";
    }

    public String getNextAction() {
        return ACTION + "NEXT";
    }
}

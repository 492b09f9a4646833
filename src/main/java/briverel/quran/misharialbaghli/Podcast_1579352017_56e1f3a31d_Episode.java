/*
 * Shows one podcast episode from a playlist and lets the user play, pause, stop, rewind, stream,
 * download, delete and share it. On start the activity binds to a playback service and an audio
 * cache service and registers three local broadcast receivers; on stop it drops all of them, so
 * every use of the service fields must allow for null. loadTrack fills the episode views and then
 * pulls cache status and the saved seek position from the cache service. Playback actions reach
 * the playback service as intents. The service's state, position and track-change broadcasts come
 * back through the receivers to drive the seek bar, the play/pause buttons, the blinking time and
 * the status text.
 */
package briverel.quran.misharialbaghli;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Date;

/**
 * Displays a podcast episode.
 */
public class Podcast_1579352017_56e1f3a31d_Episode
    extends AndromoActivity
{
    /**
     * One checker shared by every instance; isParentReachable asks it whether the parent screen
     * can be navigated to.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    /**
     * Gates the download entries. While it is false, the options menu hides download, cancel and
     * delete, and the context menu offers neither download item.
     */
    private static boolean canDownload;

    /**
     * Position of this podcast's class name within the parent class list, or -1 when no match is
     * found. onCreate computes it once and loadTrack passes it to ParentActivities.getTitle.
     */
    int parentClassIndex = -1;

    /**
     * Index of the track
     */
    private int trackIndex = -1;

    /**
     * May be replaced by the playback service's own playlist instance when both describe the same
     * list, so that reads such as getCurrentIndex see the service's live state.
     */
    private Playlist playlist;
    /**
     * serviceBound becomes true only once onServiceConnected delivers a usable service, while
     * serviceBindRequested is set as soon as bindService is called. onStop unbinds when either is
     * set, so a bind that is still pending is released too.
     */
    private boolean serviceBound;
    private boolean serviceBindRequested;
    /**
     * Same pairing as the audio service flags, for the cache service connection.
     */
    private boolean cacheBound;
    private boolean cacheBindRequested;
    /**
     * While false, onCreateOptionsMenu removes the share item from the inflated menu.
     */
    private boolean showShareItem = false;

    /**
     * Mode the play button uses. onStart replaces it with the user's preference, while the context
     * menu's Stream entry forces STREAM no matter what it holds.
     */
    private PlayerMode playerMode = PlayerMode.STREAM;

    private TextView statusView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private ProgressBar downloadProgress;
    private SeekBar seekBar;
    /**
     * Flipped on every blink tick; it decides whether the current-time text is shown or hidden on
     * the next tick.
     */
    private boolean blinkVisible;
    private ImageButton pauseButton;
    private ImageButton playButton;
    /**
     * Background colour last received from the toolbar swatch; it is painted behind the music
     * controls and the episode header.
     */
    private int toolbarColor;
    /**
     * Default tint for the icons and time texts, replaced by applyToolbarColor with either the
     * theme's text colour or the swatch's title colour.
     */
    private int toolbarIconColor = 0xdfffffff;

    /**
     * Clickable area around the buttons. setPlayingControls swaps its click listener so a tap
     * pauses while playing and plays otherwise.
     */
    private View controlsView;

    /**
     * References captured in onCreateOptionsMenu. They stay null until the menu exists, so every
     * updater checks them before use.
     */
    private MenuItem gotoTrackItem;
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;

    /**
     * Main-thread handler, used to restore the normal status text a few seconds after a deletion
     * notice.
     */
    private final Handler handler = new Handler();
    /**
     * Receivers are created and registered in onStart and unregistered and nulled in onStop; the
     * null check in onStart therefore prevents double registration.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private FileDownloaderReceiver fileDownloaderReceiver;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Single listener instances are kept so setPlayingControls can hand the same objects to the
     * controls area when it flips between play and pause.
     */
    private PlayClickListener playClickListener = new PlayClickListener();
    private PauseClickListener pauseClickListener = new PauseClickListener();

    /**
     * Receives the playback service. It reconciles the activity's playlist with the service's and,
     * when the activity has none, adopts the service's playlist if it belongs to this screen.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // We've bound to AudioService, cast the IBinder and get AudioService instance
            audioService = (AudioService) ((ServiceBinder) service).service.get();

            // The binder's reference can yield no service. serviceBound then stays false and
            // nothing else is touched.
            if (audioService == null) {
                return;
            }

            // The connection is marked usable before the seek bar is refreshed, because
            // updateSeekBar reads audioService and the playlist match.
            serviceBound = true;
            updateSeekBar();
            // Four cases. An empty service takes this playlist. An equal playlist is shared as the
            // service's instance. A different playlist that is preparing, playing or paused is
            // left alone. Any other playlist is replaced by this one.
            if (playlist != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    // Service does not have a playlist yet, set the playlist
                    audioService.setPlaylist(playlist);
                    // Player type 2 tags the service as playing a podcast. The same value is
                    // checked below and in the STATE_CHANGED receiver to ignore other player
                    // kinds.
                    audioService.playerType = 2;
                } else if (playlist.isSamePlaylist(servicePlaylist)) {
                    // The service and the app have the same playlist
                    playlist = servicePlaylist;
                } else if (servicePlaylist.playerState == AudioService.PlayerState.Preparing
                        || servicePlaylist.playerState == AudioService.PlayerState.Playing
                        || (servicePlaylist.playerState == AudioService.PlayerState.Paused)) {
                    // The service's playlist is active, keep it
                } else {
                    // Service's current playlist is inactive, change service's playlist to app's
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                }
                // The go-to-track item depends on the service's playlist, so the menu is rebuilt
                // after reconciliation.
                supportInvalidateOptionsMenu();
                if (audioService != null) {
                    // When the service's paused track is the one on screen, the time starts
                    // blinking right away instead of waiting for the next state broadcast.
                    if ((playlist.getCurrentIndex() == trackIndex)
                            && (audioService.state == AudioService.PlayerState.Paused)) {
                        // The service has the same track paused, start blinking
                        AudioItem item = playlist.getCurrentItem();
                        if (item != null) {
                            AudioItem serviceItem = audioService.getCurrentItem();
                            // Index equality alone is not enough, so the playlist's current item
                            // is also compared with the service's current item before blinking.
                            if (item.isSameItem(serviceItem)) {
                                startBlink();
                            }
                        }
                    }
                }
            } else {
                // With no playlist of its own, the activity attaches to a non-empty service
                // playlist. This happens only when the playlist is of podcast type and was started
                // by this activity class or by a class whose name contains the recorded prefix.
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() > 0) {
                    if (audioService.getPlayerType() == 2) {
                        // Service has a podcast playlist. Check activity class name
                        String myClassName = Podcast_1579352017_56e1f3a31d_Episode.this.getClass().getName();

                        if (myClassName.equals(servicePlaylist.activityClassName)
                                || myClassName.contains(servicePlaylist.activityClassPrefix)) {
                            // The shared instance is adopted and the service's current index is
                            // shown, so reopening the screen lands on the episode being played.
                            playlist = servicePlaylist;
                            loadTrack(playlist.getCurrentIndex());
                        }
                    }
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Both fields are cleared together so that code testing audioService never meets a
            // stale reference after the connection drops.
            serviceBound = false;
            audioService = null;
        }
    };

    /**
     * Receives the cache service, selects the cache files and, if a track is already chosen, shows
     * its cache status, stored position and menu state.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // We've bound to AudioCacheService, cast the IBinder and get AudioCacheService instance
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).service.get();
            // Unlike the audio connection, the bound flag is set even when the binder yields no
            // service. onStop then still unbinds it.
            cacheBound = true;
            if (audioCacheService != null) {
                // The shared cache is selected and the podcast-specific cache file is preloaded.
                // The LOADED broadcast for either of these two names makes the receiver refresh
                // the menu items.
                audioCacheService.selectCache("audio_cache.dat");
                audioCacheService.preloadCache("Podcast_1579352017_56e1f3a31d_cache.dat");
                if (playlist != null) {
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null) {
                        // Update cache status
                        updateCacheStatus(item.uri);

                        // Restore seek progress if this is not the current item
                        boolean sameTrack = (audioService != null)
                                && playlist.isSamePlaylist(audioService.getPlaylist())
                                && (audioService.currentTrackIndex == trackIndex);
                        // When the service is on this very track, its live position is owned by
                        // updateSeekBar and progressUpdater. Only other tracks get the position
                        // stored in the cache.
                        if (!sameTrack) {
                            restoreSeekProgress(item.uri);
                        }
                    }
                    // Download, cancel and delete visibility need the cache service, so they are
                    // recomputed once it arrives.
                    updateMenuItems();
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            audioCacheService = null;
        }
    };

    /**
     * Starts the playback service so it keeps running after the activity unbinds, then binds it if
     * not yet bound. When already bound, the seek bar is refreshed straight away, since no
     * onServiceConnected will follow.
     */
    private void startAndBindService(Intent intent) {
        startService(intent);
        if (!serviceBound) {
            serviceBindRequested = true;
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        } else {
            updateSeekBar();
        }
    }

    /**
     * Each run flips the current-time text between visible and invisible. BlinkScheduler decides
     * when runs happen and startBlink and stopBlink switch it on and off.
     */
    private BlinkScheduler blinkScheduler = new BlinkScheduler(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                // Visibility is applied from the flag before the flag flips. With blinkVisible
                // false the first tick hides the text and the next one shows it.
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    @Override
    protected String getActivityTitleForAnalytics() {
        // Both analytics values come from fixed resources: the activity title string and a literal
        // type label.
        return getString(R.string.Podcast_1579352017_56e1f3a31d_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast Episode";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        // Returning false leaves window colouring to the base class's default path.
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Same resource array that onCreate searches to compute parentClassIndex.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        // Reachability is decided by the shared checker with the "material" key.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onBackPressed() {
        // finish is called before the default handling, so the activity closes even when the base
        // class would otherwise navigate elsewhere.
        finish();
        super.onBackPressed();
    }

    /**
     * Builds the controls, wires the buttons for clicks and long presses, finds the parent index
     * and picks the episode from saved state or the launching intent. Services are bound later, in
     * onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Every broadcast receiver is registered on this process-local manager, so only in-app
        // broadcasts reach this screen.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast_1579352017_56e1f3a31d_activity_title);
        // The controls come from a ViewStub. Passing NO_ID as the inflated id lets the inflated
        // layout keep its own id, so the later lookups of play, pause and buttons find its
        // children.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.episode_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Buttons are looked up only after the stub is inflated. Registering them for a context
        // menu makes a long press open the episode action menu built in onCreateContextMenu.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(playClickListener);
            registerForContextMenu(playButton);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(pauseClickListener);
            registerForContextMenu(pauseButton);
        }
        if (controlsView == null) {
            controlsView = findViewById(R.id.buttons);
        }
        if (controlsView != null) {
            registerForContextMenu(controlsView);
        }

        // Searches each parent resource array for this podcast's class name, comparing against
        // package plus "." plus each entry. For example, if the array holds two entries and the
        // second one completes the class name, i becomes 1.
        if (parentClassIndex == -1) {
            int i = -1;
            int parentResourceId[] = { R.array.activity_000_classes };
            String className = "briverel.quran.misharialbaghli.Podcast_1579352017_56e1f3a31d";
            // The labelled break leaves both loops at the first match, so duplicate entries
            // resolve to the earliest index.
            search:
            for (int k = 0; k < parentResourceId.length; k++) {
                int resourceId = parentResourceId[k];
                String parentClassNamesArray[] = getResources().getStringArray(resourceId);
                String packagePrefix = getPackageName() + ".";
                int n = parentClassNamesArray.length;
                for (int m = 0; m < n; m++) {
                    String name = parentClassNamesArray[m];
                    if (className.equals(packagePrefix + name)) {
                        i = m;
                        break search;
                    }
                }
            }
            parentClassIndex = i;
        }

        // The index saved under "Track" by onSaveInstanceState is restored. onStart reloads that
        // index once it has fetched the playlist.
        if (savedInstanceState != null) {
            trackIndex = savedInstanceState.getInt("Track");
            if (playlist != null) {
                if (trackIndex != -1) {
                    loadTrack(trackIndex);
                }
            }
        }

        if ((playlist != null) && (trackIndex == -1)) {
            Intent intent = getIntent();
            if (intent != null) {
                // A missing extra yields -1. loadTrack leaves everything unchanged when the index
                // has no item.
                int newTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
                playlist = Podcast_1579352017_56e1f3a31d_PlaylistManager.getCurrentPlaylist();
                loadTrack(newTrackIndex);
            }
        }

        // The banner is requested once here and again in onDelayedAdLoad.
        AdHelper.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Volume keys adjust the music stream while this screen is in front, even when nothing is
        // playing.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // -1 tells applyToolbarColor to take the tint from the theme until a swatch colour
        // arrives.
        applyToolbarColor(-1);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * The running instance is reused for a new episode request. The playlist is replaced only when
     * the manager has one, and an index of -1 keeps the current episode on screen.
     */
    @Override
    public void onNewIntent(Intent intent) {
        if (intent != null) {
            // Update activity's intent
            setIntent(intent);

            Playlist updatedPlaylist = Podcast_1579352017_56e1f3a31d_PlaylistManager.getCurrentPlaylist();
            if (updatedPlaylist != null) {
                playlist = updatedPlaylist;
            }
            int newTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
            if (newTrackIndex != -1) {
                loadTrack(newTrackIndex);
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Builds a context menu whose entries depend on cache and player state, using IDs 11 to 19
     * that onContextItemSelected switches on. With no cache service or playlist, only the header
     * title is shown.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        if (menu == null) {
            return;
        }

        menu.setHeaderTitle(R.string.audio_context_menu_title);

        if (audioCacheService == null || playlist == null) {
            return;
        }

        AudioItem currentItem = playlist.getItem(trackIndex);
        // An item counts as downloadable here only while it is not yet cached. Cached items fall
        // through to the Play, Pause and Stop branch.
        boolean downloadable = (currentItem != null) && currentItem.isDownloadable()
                && !audioCacheService.isCached(getCurrentFileUrl());
        if (downloadable) {

            // Not in cache
            if (canDownload && canDownloadFile(getCurrentFileUrl())) {
                // Both download entries need the static flag and a cache status that is not
                // queued, downloading, downloaded or playing.
                addMenuItemIfAbsent(menu, 11,
                        R.string.audio_context_menu_download_and_play);
                addMenuItemIfAbsent(menu, 12,
                        R.string.audio_context_menu_download);
            }
            // Cancel is offered for both the queued and the downloading states.
            if (isQueuedOrDownloading(getCurrentFileUrl())) {
                addMenuItemIfAbsent(menu, 13,
                        R.string.audio_context_menu_cancel_download);
            }

            // Stream
            boolean showStreaming = true;
            // Stream is hidden when the cache already reports the file as streaming, downloading,
            // downloaded, playing or paused. Every other status, including no status, keeps it.
            String currentFilePath = getCurrentFileUrl();
            if (audioCacheService != null) {
                CacheItem.CacheState status = audioCacheService.getStatus(currentFilePath);
                if ((status == CacheItem.CacheState.STREAMING)
                        || (status == CacheItem.CacheState.DOWNLOADING)
                        || (status == CacheItem.CacheState.DOWNLOADED)
                        || (status == CacheItem.CacheState.PLAYING)
                        || (status == CacheItem.CacheState.PAUSED)) {
                    // Is cached
                    showStreaming = false;
                }
            }
            if (showStreaming) {
                addMenuItemIfAbsent(menu, 14,
                        R.string.audio_context_menu_stream);
            }

            // "Pause" menu
            if (isCurrentTrackPlaying() && (audioService.isPlaying())) {
                // isCurrentTrackPlaying already requires a non-null audioService, so the isPlaying
                // call after it cannot run without a service.
                addMenuItemIfAbsent(menu, 16,
                        R.string.audio_context_menu_pause);
            }

            // "Stop" menu
            if (isCurrentTrackPlaying()
                    && (audioService.isPlaying() || (audioService.isPaused()))) {
                // Stop is offered while the displayed track is the service's track and it is
                // either playing or paused.
                addMenuItemIfAbsent(menu, 17,
                        R.string.audio_context_menu_stop);
            }
        } else {
            // Cached file
            if (audioService == null) {
                // Player not started yet
                if (!isCurrentTrackPlaying() || !audioService.isPlaying()) {
                    // Reached with no playback service. isCurrentTrackPlaying then returns false,
                    // the right-hand side is never evaluated, and Play is always offered.
                    addMenuItemIfAbsent(menu, 15,
                            R.string.audio_context_menu_play);
                }
            } else {
                // Player is started
                if (!isCurrentTrackPlaying() || !audioService.isPlaying()) {
                    // Play appears unless the service is actively playing this very track; a
                    // paused current track therefore offers both Play and Stop.
                    addMenuItemIfAbsent(menu, 15,
                            R.string.audio_context_menu_play);
                }

                // "Pause" menu
                if (isCurrentTrackPlaying() && (audioService.isPlaying())) {
                    addMenuItemIfAbsent(menu, 16,
                            R.string.audio_context_menu_pause);
                }

                // "Stop" menu
                if (isCurrentTrackPlaying()
                        && (audioService.isPlaying() || (audioService.isPaused()))) {
                    addMenuItemIfAbsent(menu, 17,
                            R.string.audio_context_menu_stop);
                }
            }
        }

        // Rewind
        if ((seekBar != null
                && (seekBar.getProgress() > 0))) {
            // Rewind depends only on the seek bar being past zero, whichever track the service is
            // playing.
            addMenuItemIfAbsent(menu, 18,
                    R.string.audio_context_menu_rewind);
        }

        // Delete
        if (audioCacheService.isCached(getCurrentFileUrl())) {
            // audioCacheService is known to be non-null here because of the early return above; a
            // cached file gets Delete in both branches.
            addMenuItemIfAbsent(menu, 19,
                    R.string.audio_context_menu_delete);
        }
    }

    /**
     * Skips an ID that is already in the menu, so entries added by the base class or an earlier
     * branch are not duplicated.
     */
    private static void addMenuItemIfAbsent(ContextMenu menu, int menuItemId, int titleResId) {
        MenuItem m = menu.findItem(menuItemId);
        if (m != null) {
            return;
        }
        menu.add(Menu.NONE, menuItemId, Menu.NONE, titleResId);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        Intent intent;
        // Download and play, Stream and Play break out to the trailing return true. The other
        // known IDs return directly, and unknown IDs go to the base class.
        switch (item.getItemId()) {
            case 11: // Download and play
                if (playlist == null) {
                    return true;
                }
                AudioItem episodeItem = playlist.getItem(trackIndex);
                if (episodeItem == null) {
                    return true;
                }
                // A fresh request code keeps this PendingIntent from matching an earlier one for
                // another episode, since PendingIntents that differ only in extras are otherwise
                // treated as the same.
                int requestCode = RequestCodes.next();
                PendingIntent playIntent = Podcast_1579352017_56e1f3a31d.createPlayPendingIntent(this, playlist,
                        trackIndex, episodeItem.title, requestCode);
                // When bound, the cache service gets the download request and play intent
                // directly. Otherwise the same request is sent as a DOWNLOAD action with the URL,
                // an autoplay flag and the play intent as extras.
                if (audioCacheService != null) {
                    audioCacheService.startDownload(getCurrentFileUrl(), false, true, playIntent);
                } else {
                    intent = new Intent("briverel.quran.misharialbaghli.AudioCache.action.DOWNLOAD", null,
                            getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("briverel.quran.misharialbaghli.extra.FROM_URI", getCurrentFileUrl());
                    intent.putExtra("briverel.quran.misharialbaghli.extra.AUTOPLAY", true);
                    intent.putExtra("briverel.quran.misharialbaghli.extra.AUTOPLAY_INTENT", playIntent);
                    startService(intent);
                }
                break;
            case 12: // Download
                // Plain download; the unbound fallback sends the DOWNLOAD action with autoplay set
                // to false.
                if (audioCacheService != null) {
                    audioCacheService.download(getCurrentFileUrl(), false);
                } else {
                    intent = new Intent("briverel.quran.misharialbaghli.AudioCache.action.DOWNLOAD", null,
                            getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("briverel.quran.misharialbaghli.extra.FROM_URI",
                            getCurrentFileUrl());
                    intent.putExtra("briverel.quran.misharialbaghli.extra.AUTOPLAY", false);
                    startService(intent);
                }
                return true;
            case 13: // Cancel download
                // Cancel only works through the bound service; without it the selection does
                // nothing.
                if (audioCacheService != null) {
                    audioCacheService.cancelDownload(getCurrentFileUrl());
                }
                return true;
            case 14: // Stream
                // Forces streaming regardless of the preference, while Play below uses the
                // preferred mode.
                startPlayback(PlayerMode.STREAM);
                break;
            case 15: // Play
                startPlayback(playerMode);
                break;
            case 16: // Pause
                // Pausing is limited to the track shown here, so a long press on another episode
                // cannot pause the service's track.
                if (isCurrentTrackPlaying()) {
                    pausePlayback();
                }
                return true;
            case 17: // Stop
                // STOP stops whatever track the service holds from this playlist, which need not
                // be the one displayed.
                if (isPlaylistActive()) {
                    intent = new Intent("briverel.quran.misharialbaghli.audio.action.STOP", null,
                            getApplicationContext(), AudioService.class);
                    startService(intent);
                }
                return true;
            case 18: // Rewind
                // isPlaylistActive guarantees audioService is non-null. The seek goes to the
                // service's current track, and the stored progress of the playlist's current item
                // is reset.
                if (isPlaylistActive()) {
                    audioService.seekTo(0);
                    if (audioCacheService != null) {
                        if (playlist != null) {
                            AudioItem currentItem = playlist.getCurrentItem();
                            if (currentItem != null) {
                                audioCacheService.setProgress(currentItem.uri, 0);
                            }
                        }
                    }
                    // The on-screen bar and time are zeroed only when the displayed track is the
                    // one that was rewound.
                    if (getSeekBar() != null) {
                        if (isCurrentTrackPlaying()) {
                            seekBar.setProgress(0);
                            setCurrentTimeText("0:00");
                        }
                    }
                }
                return true;
            case 19: // Delete
                // With the cache service unbound, deletion is requested through a DELETE action
                // intent carrying the file URL.
                if (audioCacheService != null) {
                    audioCacheService.deleteCachedFile(getCurrentFileUrl());
                } else {
                    intent = new Intent("briverel.quran.misharialbaghli.AudioCache.action.DELETE", null,
                            getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("briverel.quran.misharialbaghli.extra.FROM_URI", getCurrentFileUrl());
                    startService(intent);
                }
                return true;
            default:
                return super.onContextItemSelected(item);
        }
        getActivityTitleForAnalytics();
        return true;
    }

    /**
     * Inflates the options menu and keeps references to the items whose visibility is toggled
     * later. The share item is either forced into the action bar with an icon or removed,
     * depending on showShareItem.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_episode_options_menu, menu);

        gotoTrackItem = menu.findItem(R.id.goto_current_track);
        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);
        if (showShareItem) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * Handles the options menu. Each handled item falls to the final return true, and unknown
     * items go to the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent;
        switch (item.getItemId()) {
            case R.id.preferences:
                intent = new Intent(this, PodcastPreferences.class);
                startActivity(intent);
                break;
            // Builds share text from the episode. For example, title T with artist A and a
            // parsable date gives "T (A, date) uri", which is then placed into the listening_to
            // string.
            case R.id.share:
                String subject = "";
                // The activity title is used only when there is no playlist. With a playlist but
                // no item at trackIndex, text becomes the still-empty subject.
                String text = getTitle().toString();
                if (playlist != null) {
                    AudioItem currentItem = playlist.getItem(trackIndex);
                    if (currentItem != null) {
                        subject = currentItem.title;
                        String artist = currentItem.artist;
                        String album = currentItem.album;
                        String date = currentItem.date;
                        boolean haveArtist = (artist != null) && (artist.length() > 0);
                        boolean haveAlbum = (album != null) && (album.length() > 0);
                        boolean haveDate = (date != null) && (date.length() > 0);
                        // Parts are joined in a fixed order: artist, then album, then date, with
                        // ", " between the parts that are present. For example, album B alone
                        // gives "T (B) uri".
                        if (haveArtist || haveAlbum || haveDate) {
                            subject += " (";
                            if (haveArtist) {
                                subject += artist;
                                if (haveAlbum) {
                                    subject += ", " + album;
                                }
                                if (haveDate) {
                                    // A date that DateParser cannot parse is dropped along with
                                    // its separator, so no dangling comma is added.
                                    Date dt = DateParser.parse(date);
                                    if (dt != null) {
                                        subject += ", "
                                            + DateUtils.formatDateTime(
                                                this, dt.getTime(),
                                                DateUtils.FORMAT_SHOW_DATE
                                                    | DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            } else if (haveAlbum) {
                                subject += album;
                                if (haveDate) {
                                    Date dt = DateParser.parse(date);
                                    if (dt != null) {
                                        subject += ", "
                                            + DateUtils.formatDateTime(this, dt.getTime(),
                                                    DateUtils.FORMAT_SHOW_DATE
                                                    | DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            } else if (haveDate) {
                                Date dt = DateParser.parse(date);
                                if (dt != null) {
                                    subject += DateUtils.formatDateTime(
                                            this, dt.getTime(),
                                            DateUtils.FORMAT_SHOW_DATE
                                                | DateUtils.FORMAT_ABBREV_ALL);
                                }
                            }
                            subject += ")";
                        }
                        // The episode URI is always appended after a space, whether or not any
                        // metadata part was present.
                        subject += " ";
                        subject += currentItem.uri;
                    }
                    text = subject;
                }
                Intent shareIntent = new Intent();
                shareIntent.setAction(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, text));
                startActivity(shareIntent);
                break;
            // Same rewind logic as the context menu's ID 18.
            case R.id.rewind:
                if (isPlaylistActive()) {
                    audioService.seekTo(0);
                    if (audioCacheService != null) {
                        if (playlist != null) {
                            AudioItem currentItem = playlist.getCurrentItem();
                            if (currentItem != null) {
                                audioCacheService.setProgress(currentItem.uri, 0);
                            }
                        }
                    }
                    if (getSeekBar() != null) {
                        if (isCurrentTrackPlaying()) {
                            seekBar.setProgress(0);
                            setCurrentTimeText("0:00");
                        }
                    }
                }
                break;
            case R.id.stop:
                if (isPlaylistActive()) {
                    intent = new Intent("briverel.quran.misharialbaghli.audio.action.STOP", null,
                            getApplicationContext(), AudioService.class);
                    startService(intent);
                }
                break;
            // Jumps to the playlist's current index. A missing current item and a missing playlist
            // each get their own toast.
            case R.id.goto_current_track:
                if (playlist != null) {
                    int index = playlist.getCurrentIndex();
                    if (index != -1) {
                        loadTrack(index);
                    } else {
                        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;
            // Same download request as context ID 12, including the unbound fallback intent.
            case R.id.download:
                if (audioCacheService != null) {
                    audioCacheService.download(getCurrentFileUrl(), false);
                } else {
                    intent = new Intent("briverel.quran.misharialbaghli.AudioCache.action.DOWNLOAD", null,
                            getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("briverel.quran.misharialbaghli.extra.FROM_URI", getCurrentFileUrl());
                    intent.putExtra("briverel.quran.misharialbaghli.extra.AUTOPLAY", false);
                    startService(intent);
                }
                break;
            case R.id.cancel_download:
                if (audioCacheService != null) {
                    audioCacheService.cancelDownload(getCurrentFileUrl());
                }
                break;
            case R.id.delete:
                if (audioCacheService != null) {
                    audioCacheService.deleteCachedFile(getCurrentFileUrl());
                } else {
                    intent = new Intent("briverel.quran.misharialbaghli.AudioCache.action.DELETE", null,
                            getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("briverel.quran.misharialbaghli.extra.FROM_URI", getCurrentFileUrl());
                    startService(intent);
                }
                break;
            default:
                return super.onOptionsItemSelected(item);
        }
        return true;
    }

    /**
     * Recomputes item visibility each time the menu is shown. The go-to-track item needs this
     * playlist to be the service's, plus a current index other than -1 and different from the
     * displayed one.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        if (gotoTrackItem != null) {
            if ((playlist == null) || (audioService == null)) {
                gotoTrackItem.setVisible(false);
            } else {
                boolean correctPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                int index = playlist.getCurrentIndex();
                // For example, with the service on index 3 of this playlist and episode 1
                // displayed, the item is shown; on episode 3 it is hidden.
                gotoTrackItem.setVisible(correctPlaylist && (index != -1) && (index != trackIndex));
            }
        }

        // All three cache items need the static download flag, a bound cache service and a
        // playlist; otherwise they are all hidden.
        if (canDownload && (audioCacheService != null) && (playlist != null)) {
            String currentFilePath = getCurrentFileUrl();
            AudioItem currentItem = playlist.getItem(trackIndex);
            boolean downloadable = (currentItem != null) && currentItem.isDownloadable()
                    && !audioCacheService.isCached(currentFilePath);

            // "Download" menu
            if (downloadItem != null) {
                // Download requires an uncached, downloadable item whose status allows a new
                // download.
                downloadItem.setVisible(downloadable && canDownloadFile(currentFilePath));
            }

            // "Cancel download" menu
            if (cancelDownloadItem != null) {
                // Here Cancel is shown for both queued and downloading files.
                cancelDownloadItem.setVisible(downloadable && isQueuedOrDownloading(currentFilePath));
            }

            if (deleteItem != null) {
                // Delete is shown for downloadable items that the cache already holds.
                deleteItem.setVisible((currentItem != null) && currentItem.isDownloadable()
                        && audioCacheService.isCached(getCurrentFileUrl()));
            }
        } else {
            // "Download" menu
            if (downloadItem != null) {
                downloadItem.setVisible(false);
            }

            // "Cancel download" menu
            if (cancelDownloadItem != null) {
                cancelDownloadItem.setVisible(false);
            }

            // "Delete" menu
            if (deleteItem != null) {
                deleteItem.setVisible(false);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Read back under the same key in onCreate.
        outState.putInt("Track", trackIndex);
    }

    /**
     * Loads the episode from the playlist manager, reads the player mode preference, binds both
     * services, registers the receivers and refreshes the seek bar. onStop reverses the bindings
     * and registrations.
     */
    @Override
    public void onStart() {
        super.onStart();

        // The playlist is fetched here because onCreate runs before any playlist is available; a
        // restored or intent index is applied right after.
        if (playlist == null) {
            // Check if we have a persistent playlist
            playlist = Podcast_1579352017_56e1f3a31d_PlaylistManager.getCurrentPlaylist();
        }
        if (playlist != null) {
            if (trackIndex != -1) {
                loadTrack(trackIndex);
            } else {
                Intent intent = getIntent();
                if (intent != null) {
                    int newTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
                    if (newTrackIndex != -1) {
                        loadTrack(newTrackIndex);
                    }
                }
            }
        }

        // Re-read on every start so preference changes made elsewhere take effect when the user
        // returns.
        playerMode = PodcastPreferences.getPlayerMode(this);

        // Bind to Service
        if (!(serviceBound || serviceBindRequested)) {
            // The playback service is only bound here with a START action and podcast player type.
            // It is explicitly started later by startAndBindService when playback begins.
            serviceBindRequested = true;
            Intent startIntent = new Intent(
                "briverel.quran.misharialbaghli.audio.action.START", null,
                getApplicationContext(), AudioService.class);
            startIntent.putExtra("briverel.quran.misharialbaghli.extra.PLAYER_TYPE", 2);
            bindService(startIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (!(cacheBound || cacheBindRequested)) {
            cacheBindRequested = true;
            Intent cacheStartIntent = new Intent("briverel.quran.misharialbaghli.AudioCache.action.START", null,
                    getApplicationContext(), AudioCacheService.class);
            // The cache service is started as well as bound so it keeps running once the activity
            // unbinds in onStop.
            startService(cacheStartIntent);
            // BIND_IMPORTANT asks the system to treat the service with the importance of the bound
            // foreground client.
            bindService(cacheStartIntent, cacheServiceConnection,
                    Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else {
            // On a repeat start while already bound, the same two cache files are selected and
            // preloaded again.
            if (cacheBound) {
                if (audioCacheService != null) {
                    audioCacheService.selectCache("audio_cache.dat");
                    audioCacheService.preloadCache("Podcast_1579352017_56e1f3a31d_cache.dat");
                }
            }
        }

        // Register for broadcasts from AudioService
        if (audioServiceReceiver == null) {
            // One receiver covers state, now-playing text, position, track and error broadcasts
            // from the playback service.
            IntentFilter intentFilter = new IntentFilter(
                "briverel.quran.misharialbaghli.broadcast.STATE_CHANGED");
            intentFilter.addAction("briverel.quran.misharialbaghli.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("briverel.quran.misharialbaghli.broadcast.POSITION_CHANGED");
            intentFilter.addAction("briverel.quran.misharialbaghli.broadcast.TRACK_CHANGED");
            intentFilter.addAction("briverel.quran.misharialbaghli.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        // Register for broadcasts from FileDownloader
        if (fileDownloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("briverel.quran.misharialbaghli.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("briverel.quran.misharialbaghli.FileDownloader.broadcast.PROGRESS");
            filter.addAction("briverel.quran.misharialbaghli.FileDownloader.broadcast.CANCELLED");
            filter.addAction("briverel.quran.misharialbaghli.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            fileDownloaderReceiver = new FileDownloaderReceiver();
            if (fileDownloaderReceiver != null) {
                localBroadcastManager.registerReceiver(fileDownloaderReceiver, filter);
            }
        }

        // Register for broadcasts from AudioCacheService
        if (audioCacheServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("briverel.quran.misharialbaghli.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("briverel.quran.misharialbaghli.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("briverel.quran.misharialbaghli.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("briverel.quran.misharialbaghli.AudioCache.broadcast.DELETED");
            filter.addAction("briverel.quran.misharialbaghli.AudioCache.broadcast.LOADED");
            filter.addAction("briverel.quran.misharialbaghli.AudioCache.broadcast.DOWNLOADING");
            filter.addAction("briverel.quran.misharialbaghli.AudioCache.broadcast.CANCELLED");
            filter.addAction("briverel.quran.misharialbaghli.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            if (audioCacheServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioCacheServiceReceiver, filter);
            }
        }

        // Syncs the seek bar with whatever the service already holds; nothing is shown if the
        // service is not yet connected.
        updateSeekBar();
    }

    @Override
    public void onStop() {
        super.onStop();

        // The cache save is requested before the bindings are dropped, while the service reference
        // is still set.
        AudioCacheService.requestSaveCache(this, audioCacheService);

        // Unbind from service
        if (serviceBound || serviceBindRequested) {
            // Unbinding clears the fields by hand because onServiceDisconnected is not called for
            // a deliberate unbind.
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBindRequested = false;
            audioService = null;
        }
        // The cache connection is released on the same two-flag rule as the audio connection.
        if (cacheBound || cacheBindRequested) {
            unbindService(cacheServiceConnection);
            cacheBound = false;
            cacheBindRequested = false;
            audioCacheService = null;
        }
        // Receivers are unregistered and nulled so onStart registers fresh ones, and no broadcasts
        // reach a stopped screen.
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (fileDownloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(fileDownloaderReceiver);
            fileDownloaderReceiver = null;
        }
        if (audioCacheServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioCacheServiceReceiver);
            audioCacheServiceReceiver = null;
        }
        // Nulling seekBar also stops progressUpdater rescheduling, since it checks seekBar first;
        // both views are looked up again when next needed.
        statusView = null;
        seekBar = null;
    }

    /**
     * Shows the episode at trackNo and makes it the displayed track. It fills the title, track,
     * date, description and artist views, then restores cache status, seek position, duration,
     * menu state and playback controls. Nothing changes when the playlist or the item is missing.
     */
    private void loadTrack(int trackNo) {
        if (playlist == null) {
            return;
        }

        AudioItem item = playlist.getItem(trackNo);
        if (item == null) {
            return;
        }

        // trackIndex is updated only after the item is known to exist, so an invalid index keeps
        // the previous episode.
        this.trackIndex = trackNo;

        String title = item.title;
        String description = item.description;

        String artist = "";

        String date = item.date;

        if ((date != null) && (date.length() > 0)) {
            Date parsedDate = DateParser.parse(date);
            Date now = new Date();
            if (parsedDate != null) {
                // A parsable date becomes a relative span measured against now with minute
                // resolution and abbreviated units; an unparsable date is shown as stored.
                date = DateUtils.getRelativeTimeSpanString(parsedDate.getTime(),
                        now.getTime(),
                        DateUtils.MINUTE_IN_MILLIS,
                        DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
            } else {
                date = item.date;
            }
        } else {
            // A missing or empty date becomes empty, which hides the date view below.
            date = "";
        }

        TextView textView = (TextView) findViewById(R.id.title_text);
        if (textView != null) {
            textView.setText(title);
        }

        textView = (TextView) findViewById(R.id.track_text);
        if ((trackIndex != -1) && (playlist != null)) {
            // The displayed number is one-based. For example, index 0 in a playlist of 12 gives
            // the arguments 1 and 12.
            String trackText = getString(R.string.x_of_y, trackIndex + 1, playlist.size());
            if (textView != null) {
                textView.setText(trackText);
                textView.setVisibility(View.VISIBLE);
            }
        } else {
            if (textView != null) {
                textView.setVisibility(View.GONE);
            }
        }

        textView = (TextView) findViewById(R.id.date_text);
        if ((date != null) && (date.length() > 0)) {
            if (textView != null) {
                textView.setText(date);
                textView.setVisibility(View.VISIBLE);
            }
        } else {
            if (textView != null) {
                textView.setVisibility(View.GONE);
            }
        }

        textView = (TextView) findViewById(R.id.description_text);
        if (textView != null) {
            // A null description is replaced with the no_description text, so the view never keeps
            // the previous episode's text.
            if (description == null) {
                description = getString(R.string.no_description);
            }
            textView.setText(description);
        }

        TextView artistHeading = (TextView) findViewById(R.id.artist_heading);
        View artistLine = findViewById(R.id.artist_line);
        TextView artistText = (TextView) findViewById(R.id.artist_text);
        // Heading, divider and text are shown or hidden together, depending on whether artist text
        // is present.
        if (artist.length() > 0) {
            if (artistHeading != null) {
                artistHeading.setVisibility(View.VISIBLE);
            }
            if (artistLine != null) {
                artistLine.setVisibility(View.VISIBLE);
            }
            if (artistText != null) {
                artistText.setText(artist);
                artistText.setVisibility(View.VISIBLE);
            }
        } else {
            if (artistHeading != null) {
                artistHeading.setVisibility(View.GONE);
            }
            if (artistLine != null) {
                artistLine.setVisibility(View.GONE);
            }
            if (artistText != null) {
                artistText.setVisibility(View.GONE);
            }
        }

        updateCacheStatus(item.uri);
        // The download bar is hidden unless the cache says this file is downloading, so a bar from
        // the previous episode does not remain.
        if (getCacheState(item.uri) != CacheItem.CacheState.DOWNLOADING) {
            hideDownloadProgress();
        }

        // Restore seek progress
        restoreSeekProgress(item.uri);

        // Duration
        int duration = item.duration;
        // Duration is in seconds while the bar works in milliseconds. For example, 90 seconds sets
        // the max to 90000. A duration of zero or less keeps the previous max and total text.
        if (duration > 0) {
            setTotalTimeText(Util.formatSeconds(duration));
            if (getSeekBar() != null) {
                seekBar.setMax(duration * 1000);
            }
        }

        // Set menu visibility
        updateMenuVisibility();
        // Both menu updaters run. Either one invalidates the options menu only when visibility
        // actually changes.
        updateMenuItems();

        // Applied last so the play/pause buttons and status reflect the service's state for the
        // newly loaded track.
        updatePlaybackUi();

        getActivityTitleForAnalytics();
        String heading = ParentActivities.getTitle(this, parentClassIndex);
        String category = "Podcast (" + heading + ")";
    }

    /**
     * Null and empty paths never match, so broadcasts without a file cannot match an episode whose
     * URL lookup came back empty.
     */
    private boolean isCurrentFile(String filePath) {
        return (filePath != null) && (filePath.length() > 0)
                && filePath.equals(getCurrentFileUrl());
    }

    /**
     * Looks the status view up lazily, because onStop nulls it.
     */
    private void setStatusText(String text) {
        if (statusView == null) {
            statusView = (TextView) findViewById(R.id.status_text);
        }
        if (statusView != null) {
            statusView.setText(text);
        }
    }

    /**
     * Lazily found progress bar; hidden whenever a download ends, fails or is cancelled.
     */
    private void hideDownloadProgress() {
        if (downloadProgress == null) {
            downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
        }
        if (downloadProgress != null) {
            downloadProgress.setVisibility(View.GONE);
        }
    }

    /**
     * Only the DOWNLOADING state counts; queued files do not. Returns false when the cache service
     * is unbound.
     */
    private boolean isDownloading(String filePath) {
        if (audioCacheService == null) {
            return false;
        }
        return (audioCacheService.getStatus(filePath)
                == CacheItem.CacheState.DOWNLOADING);
    }

    /**
     * Treats a queued file and a downloading file alike; false without a cache service.
     */
    private boolean isQueuedOrDownloading(String filePath) {
        if (audioCacheService == null) {
            return false;
        }
        CacheItem.CacheState status = audioCacheService.getStatus(filePath);
        return (status == CacheItem.CacheState.QUEUED)
                || (status == CacheItem.CacheState.DOWNLOADING);
    }

    /**
     * A new download is allowed for any status except queued, downloading, downloaded or playing,
     * so NONE or ERROR allow it. Without a cache service it returns false.
     */
    private boolean canDownloadFile(String filePath) {
        if (audioCacheService == null) {
            return false;
        }
        CacheItem.CacheState status = audioCacheService.getStatus(filePath);
        return !((status == CacheItem.CacheState.QUEUED)
                || (status == CacheItem.CacheState.DOWNLOADING)
                || (status == CacheItem.CacheState.DOWNLOADED)
                || (status == CacheItem.CacheState.PLAYING));
    }

    /**
     * Shows exactly one of the play and pause buttons and points the surrounding controls area at
     * the matching listener. Views are looked up lazily, since they may not exist yet.
     */
    private void setPlayingControls(boolean playing) {
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (controlsView == null) {
            controlsView = findViewById(R.id.buttons);
        }
        if (controlsView != null) {
            // Clicking the controls area pauses while playing and plays otherwise
            controlsView.setOnClickListener(playing ? pauseClickListener : playClickListener);
        }
        if (playButton != null) {
            playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Resolves the displayed item's URI, which serves as the key for every cache and broadcast
     * lookup here; an empty string is returned when there is no playlist or item.
     */
    private String getCurrentFileUrl() {
        String url = "";
        if (playlist != null) {
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null) {
                url = item.uri;
            }
        }
        return url;
    }

    /**
     * Position in milliseconds taken from the seek bar; 0 when the bar is absent.
     */
    private int getSeekProgress() {
        int progress = 0;
        if (getSeekBar() != null) {
            progress = seekBar.getProgress();
        }
        return progress;
    }

    @Override
    protected void onToolbarSwatchReady(int color, int titleTextColor) {
        // -1 means no swatch colour was found. The controls and header backgrounds are then left
        // as they are, while the icon tint is still applied.
        if (color != -1) {
            toolbarColor = color;
            LinearLayout musicControlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControlsLayout != null) {
                musicControlsLayout.setBackgroundColor(toolbarColor);
            }

            LinearLayout headerLayout = (LinearLayout) findViewById(R.id.episode_header);
            if (headerLayout != null) {
                headerLayout.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarColor(titleTextColor);
    }

    /**
     * Tints the play and pause icons and the five text views with one colour. Passing -1 takes the
     * colour from the theme's toolbar text appearance.
     */
    private void applyToolbarColor(int color) {
        if (color == -1) {
            int resourceId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
            // A resource id of 0 means the theme has no toolbar_theme attribute; the previous tint
            // is then kept.
            if (resourceId != 0) {
                toolbarIconColor = ThemeUtils.getTextColor(ThemeUtils.obtainTextAppearance(this, resourceId));
            }
        } else {
            toolbarIconColor = color;
        }

        // Views are looked up each call, since this runs from onCreate and again whenever a swatch
        // arrives.
        ImageView iconView = (ImageView) findViewById(R.id.play);
        if (iconView != null) {
            iconView.setColorFilter(toolbarIconColor, PorterDuff.Mode.SRC_IN);
        }
        iconView = (ImageView) findViewById(R.id.pause);
        if (iconView != null) {
            iconView.setColorFilter(toolbarIconColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(toolbarIconColor);
        }
        textView = (TextView) findViewById(R.id.status_text);
        if (textView != null) {
            textView.setTextColor(toolbarIconColor);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(toolbarIconColor);
        }
        textView = (TextView) findViewById(R.id.track_text);
        if (textView != null) {
            textView.setTextColor(toolbarIconColor);
        }
        textView = (TextView) findViewById(R.id.date_text);
        if (textView != null) {
            textView.setTextColor(toolbarIconColor);
        }
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // The banner request repeats when the base class signals a delayed ad load.
        AdHelper.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void setContentView() {
        // Sets the layout that holds the stub and views used throughout this class.
        setContentView(R.layout.audio_episode_main);
    }

    /**
     * Starts playback of the displayed episode in the preferred mode.
     */
    final class PlayClickListener
            implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            startPlayback(playerMode);
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Plays the displayed episode. The service gets this playlist first, then one path is chosen
     * by item kind: local or asset files play directly; resources and non-downloadable items stop;
     * cached files play; STREAM mode plays the remote URL; otherwise the file is downloaded and
     * then played.
     */
    private void startPlayback(PlayerMode playerMode) {
        // Any index the playlist does not consider valid ends the call before the service's
        // playlist is changed.
        if ((playlist == null) || !playlist.isValidIndex(trackIndex)) {
            return;
        }

        // Handing over the playlist and marking the service active means the PLAY intent's
        // TRACK_INDEX is read against this playlist.
        if (audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setActive(true);
        }

        AudioItem item = playlist.getItem(trackIndex);
        if (item == null) {
            return;
        }

        if (item.isLocalFile() || item.isAsset()) {
            // Local audio is played directly
            Intent intent = new Intent("briverel.quran.misharialbaghli.audio.action.PLAY", null,
                    getApplicationContext(), AudioService.class);
            // TRACK_INDEX, player type and SEEK_TO together let the service start this track at
            // the position shown on the seek bar.
            intent.putExtra("briverel.quran.misharialbaghli.extra.TRACK_INDEX", trackIndex);
            intent.putExtra("briverel.quran.misharialbaghli.extra.PLAYER_TYPE", 2);
            // The same millisecond position is stored in the cache so the episode resumes there if
            // the screen is reopened.
            int seekTo = getSeekProgress();
            intent.putExtra("briverel.quran.misharialbaghli.extra.SEEK_TO", seekTo);
            if (audioCacheService != null) {
                audioCacheService.setProgress(item.uri, seekTo);
            }
            // Status is shown at once, before the service confirms through a state broadcast.
            showCacheStatus(CacheItem.CacheState.PLAYING);
            startAndBindService(intent);
            return;
        }

        // Items that are neither local nor downloadable stop here without playing or showing
        // anything.
        if (item.isResource() || !item.isDownloadable()) {
            return;
        }

        // Every path below needs the cache service to check and record files, so it must be bound.
        if (audioCacheService == null) {
            Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
            return;
        }

        if (audioCacheService.isCached(item.uri)) {
            // Play the cached file
            Intent intent = new Intent("briverel.quran.misharialbaghli.audio.action.PLAY", null,
                    getApplicationContext(), AudioService.class);
            intent.putExtra("briverel.quran.misharialbaghli.extra.TRACK_INDEX", trackIndex);
            intent.putExtra("briverel.quran.misharialbaghli.extra.PLAYER_TYPE", 2);
            int seekTo = getSeekProgress();
            intent.putExtra("briverel.quran.misharialbaghli.extra.SEEK_TO", seekTo);
            audioCacheService.setProgress(item.uri, seekTo);
            // Shows STREAMING only if the service is already streaming this same file; otherwise
            // PLAYING, because the cached copy will be used.
            showCacheStatus((audioService != null) && isCurrentFile(audioService.getCurrentItem().uri)
                    && audioService.isStreaming()
                    ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
            startAndBindService(intent);
            return;
        }

        if (playerMode == PlayerMode.STREAM) {
            // Stream the remote file
            Intent intent = new Intent("briverel.quran.misharialbaghli.audio.action.PLAY", null,
                    getApplicationContext(), AudioService.class);
            intent.putExtra("briverel.quran.misharialbaghli.extra.TRACK_INDEX", trackIndex);
            intent.putExtra("briverel.quran.misharialbaghli.extra.PLAYER_TYPE", 2);
            int seekTo = getSeekProgress();
            intent.putExtra("briverel.quran.misharialbaghli.extra.SEEK_TO", seekTo);
            audioCacheService.setProgress(item.uri, seekTo);
            // The inverse check: PLAYING only if the service is already playing this file from
            // local storage; otherwise STREAMING.
            showCacheStatus((audioService != null) && isCurrentFile(audioService.getCurrentItem().uri)
                    && audioService.isPlayingLocalFile()
                    ? CacheItem.CacheState.PLAYING : CacheItem.CacheState.STREAMING);
            startAndBindService(intent);
            return;
        }

        // The download path runs only while the status allows a new download. A file that is
        // already queued or downloading is left alone without a message.
        if (canDownloadFile(item.uri)) {
            // Download the file and play it when done
            String url = item.uri;
            if ((url != null) && (url.length() > 0)) {
                // Downloads need external storage; without it the user gets a toast and nothing is
                // queued.
                if (StorageUtil.isExternalStorageAvailable()) {
                    audioCacheService.setProgress(item.uri, getSeekProgress());
                    // startDownload reports failure through its return value, which is turned into
                    // a toast.
                    if (!audioCacheService.startDownload(url, false, true, Podcast_1579352017_56e1f3a31d.createPlayPendingIntent(this,
                            playlist, trackIndex, item.title, RequestCodes.next()))) {
                        Toast.makeText(this, R.string.error_unable_to_start_download,
                                Toast.LENGTH_LONG).show();
                    }
                    return;
                }
                Toast.makeText(this, R.string.error_external_storage_not_available,
                        Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Pauses the service, but only when it is on the displayed track.
     */
    final class PauseClickListener
            implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            pausePlayback();
        }
    }

    /**
     * Compares the playlist's current index with the displayed one, without checking the playback
     * service.
     */
    private boolean isCurrentTrack() {
        return (playlist != null) && (playlist.getCurrentIndex() == trackIndex);
    }

    /**
     * True whenever the service holds this playlist and is positioned on the displayed index,
     * whether it is playing, paused or stopped.
     */
    private boolean isCurrentTrackPlaying() {
        return (audioService != null) && (playlist != null)
                && playlist.isSamePlaylist(audioService.getPlaylist())
                && (audioService.currentTrackIndex == trackIndex);
    }

    /**
     * True when the service holds a playlist equal to this one, whatever track or state it is in.
     */
    private boolean isPlaylistActive() {
        return (audioService != null) && (playlist != null)
                && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Shows the go-to-track item while the service holds this playlist and its current index is
     * not the displayed episode. The menu is rebuilt only when visibility actually flips.
     */
    private void updateMenuVisibility() {
        if (gotoTrackItem == null) {
            return;
        }
        boolean wasVisible = gotoTrackItem.isVisible();
        boolean nowVisible = (audioService != null)
                && (trackIndex != -1)
                && isPlaylistActive()
                && !isCurrentTrack();

        if (wasVisible != nowVisible) {
            gotoTrackItem.setVisible(nowVisible);
            supportInvalidateOptionsMenu();
        }
    }

    /**
     * Marks the file PAUSED in the cache before sending PAUSE, so the stored status matches even
     * before the service broadcasts.
     */
    private void pausePlayback() {
        if ((audioService != null) && (playlist != null)
                && (playlist.isSamePlaylist(audioService.getPlaylist())
                && (audioService.currentTrackIndex == trackIndex))) {
            if (audioCacheService != null) {
                audioCacheService.setStatus(getCurrentFileUrl(), CacheItem.CacheState.PAUSED);
            }
            Intent intent = new Intent("briverel.quran.misharialbaghli.audio.action.PAUSE", null,
                    getApplicationContext(), AudioService.class);
            startService(intent);
        }
    }

    /**
     * Current time text, looked up lazily; the blink logic also uses this view.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Returns NONE when the cache service is unbound.
     */
    private CacheItem.CacheState getCacheState(String filePath) {
        CacheItem.CacheState cacheState = CacheItem.CacheState.NONE;
        if (audioCacheService != null) {
            cacheState = audioCacheService.getStatus(filePath);
        }
        return cacheState;
    }

    private void showCacheStatus(CacheItem.CacheState status) {
        if (statusView == null) {
            statusView = (TextView) findViewById(R.id.status_text);
        }
        if (statusView != null) {
            // STOPPED and READY clear the status line; every other state shows its own text.
            if ((status == CacheItem.CacheState.STOPPED) || (status == CacheItem.CacheState.READY)) {
                statusView.setText("");
            } else {
                statusView.setText(status.getText(this));
            }
        }
    }

    /**
     * Does nothing while the cache service is unbound, so the previous status text stays.
     */
    private void updateCacheStatus(String filePath) {
        if (audioCacheService != null) {
            CacheItem.CacheState status = audioCacheService.getStatus(filePath);
            showCacheStatus(status);
        }
    }

    /**
     * Shows the position stored in the cache for this file, in milliseconds. For example, 65000
     * moves the bar to 65000, while zero or a negative value resets to the start.
     */
    private void restoreSeekProgress(String filePath) {
        if (audioCacheService != null) {
            int progress = audioCacheService.getProgress(filePath);
            if (progress > 0) {
                if (getSeekBar() != null) {
                    seekBar.setProgress(progress);
                    setCurrentTimeText(Util.formatMillis(progress));
                }
            } else {
                resetProgress();
            }
        }
    }

    /**
     * Lazy lookup, because onStop nulls the field.
     */
    private SeekBar getSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        return seekBar;
    }

    /**
     * Maps the service's own state onto controls, blinking and status text. Preparing shows
     * buffering only for downloadable files not yet cached; Preparing and any other state return
     * without changing the status line.
     */
    private void updatePlaybackUi() {
        if (audioService != null) {
            // The buttons follow isPlaying directly, regardless of which track the service holds.
            setPlayingControls(audioService.isPlaying());

            CacheItem.CacheState cacheState;
            AudioService.PlayerState state = audioService.getState();
            if (state == AudioService.PlayerState.Playing) {
                updateSeekBar();
                stopBlink();
                // The cache's status for this file overrides the default shown, so a downloaded or
                // streaming state stays visible while playing.
                cacheState = resolveCacheState(getCurrentFileUrl(), CacheItem.CacheState.PLAYING);
            } else if (state == AudioService.PlayerState.Paused) {
                // Paused makes the time blink and always shows PAUSED, without asking the cache.
                startBlink();
                cacheState = CacheItem.CacheState.PAUSED;
            } else if (state == AudioService.PlayerState.Stopped) {
                // Stopped puts the bar and time back at 0:00.
                resetProgress();
                stopBlink();
                cacheState = resolveCacheState(getCurrentFileUrl(), CacheItem.CacheState.STOPPED);
            } else {
                if (state == AudioService.PlayerState.Preparing) {
                    stopBlink();
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if ((audioItem != null) && audioItem.isDownloadable()
                                && ((audioCacheService == null) || !audioCacheService.isCached(audioItem.uri))) {
                            setStatusText(getString(R.string.buffering));
                        }
                    }
                }
                return;
            }
            showCacheStatus(cacheState);
        }
    }

    private void updatePlayerState(AudioService.PlayerState state) {
        // Same mapping as updatePlaybackUi, but driven by the state name in a broadcast rather
        // than by asking the service.
        setPlayingControls(state == AudioService.PlayerState.Playing);

        CacheItem.CacheState cacheState;
        if (state == AudioService.PlayerState.Playing) {
            updateSeekBar();
            stopBlink();
            cacheState = resolveCacheState(getCurrentFileUrl(), CacheItem.CacheState.PLAYING);
        } else if (state == AudioService.PlayerState.Paused) {
            startBlink();
            cacheState = CacheItem.CacheState.PAUSED;
        } else if (state == AudioService.PlayerState.Stopped) {
            resetProgress();
            stopBlink();
            cacheState = resolveCacheState(getCurrentFileUrl(), CacheItem.CacheState.STOPPED);
        } else {
            if (state == AudioService.PlayerState.Preparing) {
                stopBlink();
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if ((audioItem != null) && audioItem.isDownloadable()
                            && ((audioCacheService == null) || !audioCacheService.isCached(audioItem.uri))) {
                        setStatusText(getString(R.string.buffering));
                    }
                }
            }
            return;
        }
        showCacheStatus(cacheState);
    }

    /**
     * Prefers the cache's status over the requested one. For example, a PLAYING request for a file
     * the cache marks STREAMING returns STREAMING, while NONE or no cache service returns PLAYING.
     */
    private CacheItem.CacheState resolveCacheState(String filePath,
            CacheItem.CacheState requestedState) {
        CacheItem.CacheState cacheState = CacheItem.CacheState.NONE;
        if (audioCacheService != null) {
            cacheState = audioCacheService.getStatus(filePath);
        }
        if (cacheState != CacheItem.CacheState.NONE) {
            requestedState = cacheState;
        }
        return requestedState;
    }

    /**
     * Updates the three cache items in place and rebuilds the menu only when at least one
     * visibility changed. Without a cache service or playlist, any visible item is hidden.
     */
    private void updateMenuItems() {
        boolean update = false;
        if ((audioCacheService != null) && (playlist != null)) {
            String filePath = getCurrentFileUrl();
            AudioItem audioItem = playlist.getItem(trackIndex);
            boolean downloadable = (audioItem != null) && audioItem.isDownloadable()
                    && !audioCacheService.isCached(getCurrentFileUrl());
            if (downloadItem != null) {
                boolean isVisible = downloadItem.isVisible();
                boolean shouldBeVisible = downloadable && canDownloadFile(filePath);
                if (isVisible != shouldBeVisible) {
                    downloadItem.setVisible(shouldBeVisible);
                    update = true;
                }
            }
            if (cancelDownloadItem != null) {
                boolean isVisible = cancelDownloadItem.isVisible();
                // Cancel here is tied to an active download; a merely queued file does not show
                // it.
                boolean shouldBeVisible = downloadable && isDownloading(filePath);
                if (isVisible != shouldBeVisible) {
                    cancelDownloadItem.setVisible(shouldBeVisible);
                    update = true;
                }
            }

            if (deleteItem != null) {
                boolean isVisible = deleteItem.isVisible();
                boolean shouldBeVisible = (audioItem != null) && audioItem.isDownloadable()
                        && audioCacheService.isCached(getCurrentFileUrl());
                if (isVisible != shouldBeVisible) {
                    deleteItem.setVisible(shouldBeVisible);
                    update = true;
                }
            }
        } else {
            if (downloadItem != null) {
                if (downloadItem.isVisible()) {
                    downloadItem.setVisible(false);
                    update = true;
                }
            }
            if (cancelDownloadItem != null) {
                if (cancelDownloadItem.isVisible()) {
                    cancelDownloadItem.setVisible(false);
                    update = true;
                }
            }
            if (deleteItem != null) {
                if (deleteItem.isVisible()) {
                    deleteItem.setVisible(false);
                    update = true;
                }
            }
        }
        // A single invalidation covers all changes, and it is skipped when nothing changed.
        if (update) {
            supportInvalidateOptionsMenu();
        }
    }

    /**
     * Reacts to downloader progress, cancel and error broadcasts, but only for the displayed
     * episode's URL.
     */
    public class FileDownloaderReceiver
        extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context ctx, Intent in) {
            String action = in.getAction();

            if ("briverel.quran.misharialbaghli.FileDownloader.broadcast.PROGRESS".equals(action))
            {
                String filePath = in.getStringExtra("briverel.quran.misharialbaghli.extra.FROM_URI");

                if ((filePath != null) && (filePath.length() > 0)) {
                    if (filePath.equals(getCurrentFileUrl())) {
                        long progressBytes = in.getLongExtra("briverel.quran.misharialbaghli.extra.PROGRESS_BYTES", 0);
                        long totalBytes = in.getLongExtra("briverel.quran.misharialbaghli.extra.TOTAL_BYTES", 0);
                        // A positive total shows "x of y" text and a bar; the bar hides once
                        // progress reaches the max. An unknown total of 0 shows only the
                        // downloaded byte count.
                        if (totalBytes > 0) {
                            String sizeString = Util.formatByteProgress(
                                ctx,
                                progressBytes,
                                totalBytes,
                                ctx.getString(R.string.downloading_x_of_y_bytesize));
                            setStatusText(sizeString);
                            // Byte counts are converted to progress units by the same function for
                            // value and max, so the ratio carries over to the int-based bar.
                            int progress = Util.toProgressUnits(progressBytes);
                            int max = Util.toProgressUnits(totalBytes);
                            if (downloadProgress == null) {
                                downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
                            }
                            if (downloadProgress != null) {
                                downloadProgress.setMax(max);
                                downloadProgress.setProgress(progress);
                                downloadProgress.setVisibility(progress >= max ? View.GONE
                                        : View.VISIBLE);
                            }
                        } else {
                            String sizeString = Util.formatByteSize(ctx, progressBytes,
                                ctx.getString(R.string.downloading_x_bytesize));
                            setStatusText(sizeString);
                        }
                        updateMenuItems();
                    }
                }
            } else if ("briverel.quran.misharialbaghli.FileDownloader.broadcast.CANCELLED".equals(action))
            {
                String filePath = in.getStringExtra("briverel.quran.misharialbaghli.extra.FROM_URI");

                if ((filePath != null) && (filePath.length() > 0)) {
                    if (filePath.equals(getCurrentFileUrl())) {
                        // A cancelled download shows CANCELLED, hides the bar and recomputes the
                        // menu items.
                        showCacheStatus(CacheItem.CacheState.CANCELLED);
                        hideDownloadProgress();
                        updateMenuItems();
                    }
                }
            } else if ("briverel.quran.misharialbaghli.FileDownloader.broadcast.ERROR".equals(action))
            {
                String filePath = in.getStringExtra("briverel.quran.misharialbaghli.extra.FROM_URI");

                if ((filePath != null) && (filePath.length() > 0)) {
                    if (filePath.equals(getCurrentFileUrl())) {
                        // A non-empty error message from the downloader is shown in the error
                        // format; otherwise the generic ERROR state text is used.
                        String errorMessage = in.getStringExtra("briverel.quran.misharialbaghli.extra.ERROR_MESSAGE");
                        if ((errorMessage != null) && (errorMessage.length() > 0)) {
                            setStatusText(ctx.getString(R.string.error_message,
                                errorMessage));
                        } else {
                            showCacheStatus(CacheItem.CacheState.ERROR);
                        }
                        hideDownloadProgress();
                        updateMenuItems();
                    }
                }
            }
        }
    }

    /**
     * Mirrors playback service broadcasts onto this screen.
     */
    public class AudioServiceReceiver
        extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context ctx, Intent in) {
            String action = in.getAction();

            if ("briverel.quran.misharialbaghli.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = in.getStringExtra("briverel.quran.misharialbaghli.extra.STATE");
                int playerType = in.getIntExtra("briverel.quran.misharialbaghli.extra.PLAYER_TYPE", 0);
                AudioItem sender = in.getParcelableExtra("briverel.quran.misharialbaghli.extra.CURRENT_ITEM");

                // A state applies only when it is for the podcast player type, the playlist's
                // current index is the displayed episode and the sender is that same item;
                // otherwise the screen is reset to not playing.
                if ((playerType == 2)
                    && (playlist != null) && (sender != null)
                    && (playlist.getCurrentIndex() == trackIndex)
                    && sender.isSameItem(playlist.getCurrentItem()))
                {
                    // The state name must match an AudioService.PlayerState constant, because
                    // Enum.valueOf throws for any other name.
                    updatePlayerState(AudioService.PlayerState.valueOf(stateName));
                    if (AudioService.PlayerState.valueOf(stateName) == AudioService.PlayerState.Playing) {
                        // Update menu items
                        updateMenuVisibility();
                    }
                } else {
                    resetProgress();
                    setPlayingControls(false);
                    stopBlink();
                }
            } else if ("briverel.quran.misharialbaghli.broadcast.POSITION_CHANGED".equals(action)) {
                // Positions arrive in milliseconds for a named file. The bar, the time and the
                // stored cache progress are updated only when it is the displayed file.
                String filePath = in.getStringExtra("briverel.quran.misharialbaghli.extra.FILE");

                if (isCurrentFile(filePath)) {
                    int seekPosition = in.getIntExtra("briverel.quran.misharialbaghli.extra.SEEK_POSITION", 0);
                    if (getSeekBar() != null) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText(Util.formatMillis(seekPosition));
                    }
                    if (audioCacheService != null) {
                        audioCacheService.setProgress(filePath, seekPosition);
                    }
                }
            } else if ("briverel.quran.misharialbaghli.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Nothing to update here
            } else if ("briverel.quran.misharialbaghli.broadcast.TRACK_CHANGED".equals(action)) {
                // Follows the service when it moves to another track, so the screen shows what is
                // playing.
                int trackIdx = in.getIntExtra("briverel.quran.misharialbaghli.extra.TRACK_INDEX", -1);
                if (trackIdx != trackIndex) {
                    loadTrack(trackIdx);
                }
            } else if ("briverel.quran.misharialbaghli.broadcast.ERROR".equals(action)) {
                // Playback errors show the generic ERROR status, but only while the service is
                // bound.
                if (audioService != null) {
                    showCacheStatus(CacheItem.CacheState.ERROR);
                }
            }
        }
    }

    /**
     * Mirrors cache service broadcasts: menu refreshes on load, on download start and on
     * completion, plus status text for deletion, cancel, error and status changes.
     */
    public class AudioCacheServiceReceiver
        extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context ctx, Intent in) {
            String action = in.getAction();

            if ("briverel.quran.misharialbaghli.AudioCache.broadcast.LOADED".equals(action)) {
                String name = in.getStringExtra("briverel.quran.misharialbaghli.extra.FILENAME");

                // Only the two cache files this screen selects trigger a refresh.
                if ((name != null)
                        && (name.equals("audio_cache.dat")
                        || name.equals("Podcast_1579352017_56e1f3a31d_cache.dat"))) {
                    updateMenuItems();
                }
            } else if ("briverel.quran.misharialbaghli.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                // A download starting for the displayed file changes which menu items apply.
                String filePath = in.getStringExtra("briverel.quran.misharialbaghli.extra.FROM_URI");
                if ((filePath != null) && (filePath.length() > 0)) {
                    if (filePath.equals(getCurrentFileUrl())) {
                        updateMenuItems();
                    }
                }
            } else if ("briverel.quran.misharialbaghli.AudioCache.broadcast.DOWNLOADED".equals(action)
                       || "briverel.quran.misharialbaghli.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String filePath = in.getStringExtra("briverel.quran.misharialbaghli.extra.FROM_URI");
                if ((filePath != null) && (filePath.length() > 0)) {
                    if (filePath.equals(getCurrentFileUrl())) {
                        // Completion and already-cached broadcasts both end the download UI and
                        // mark the file DOWNLOADED.
                        hideDownloadProgress();
                        updateMenuItems();
                        showCacheStatus(CacheItem.CacheState.DOWNLOADED);
                        if ((audioCacheService != null) && (playlist != null)) {
                            // -1 marks the playback position as unknown. With the service bound,
                            // its current position is stored together with the new status.
                            int progress = -1;
                            if (audioService != null) {
                                progress = audioService.getPosition();
                            }
                            if (progress != -1) {
                                audioCacheService.setProgressAndStatus(filePath, progress, CacheItem.CacheState.DOWNLOADED);
                            } else {
                                audioCacheService.setStatus(filePath, CacheItem.CacheState.DOWNLOADED);
                            }
                        }
                    }
                }
            } else if ("briverel.quran.misharialbaghli.AudioCache.broadcast.DELETED".equals(action)) {
                String filePath = in.getStringExtra("briverel.quran.misharialbaghli.extra.FROM_URI");
                if ((filePath != null) && (filePath.length() > 0)) {
                    if (filePath.equals(getCurrentFileUrl())) {
                        setStatusText(ctx.getString(R.string.status_deleted));
                        if (handler != null) {
                            // The deleted notice stays for 4500 ms. Then the status is recomputed
                            // from the player when it is playing or paused, or else from the
                            // cache.
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    if (audioService != null) {
                                        if (audioService.isPlaying()) {
                                            showCacheStatus(CacheItem.CacheState.PLAYING);
                                        } else if (audioService.isPaused()) {
                                            showCacheStatus(CacheItem.CacheState.PAUSED);
                                        } else if (audioCacheService != null) {
                                            showCacheStatus(audioCacheService.getStatus(getCurrentFileUrl()));
                                        }
                                    } else if (audioCacheService != null) {
                                        showCacheStatus(audioCacheService.getStatus(getCurrentFileUrl()));
                                    }
                                    updateMenuItems();
                                }
                            }, 4500);
                        }
                        // A toast also confirms the deletion, since the status text changes back
                        // later.
                        Toast.makeText(
                            Podcast_1579352017_56e1f3a31d_Episode.this,
                            ctx.getString(R.string.downloaded_file_deleted),
                            Toast.LENGTH_LONG).show();
                    }
                }
            } else if ("briverel.quran.misharialbaghli.AudioCache.broadcast.CANCELLED".equals(action)) {
                String filePath = in.getStringExtra("briverel.quran.misharialbaghli.extra.FROM_URI");
                if ((filePath != null) && (filePath.length() > 0)) {
                    if (filePath.equals(getCurrentFileUrl())) {
                        showCacheStatus(CacheItem.CacheState.CANCELLED);
                        updateMenuItems();
                    }
                }
            } else if ("briverel.quran.misharialbaghli.AudioCache.broadcast.ERROR".equals(action)) {
                // Cache errors follow the downloader rule: a message when present, otherwise the
                // ERROR state.
                String filePath = in.getStringExtra("briverel.quran.misharialbaghli.extra.FROM_URI");
                if ((filePath != null) && (filePath.length() > 0)) {
                    if (filePath.equals(getCurrentFileUrl())) {
                        String error = in.getStringExtra("briverel.quran.misharialbaghli.extra.ERROR_MESSAGE");
                        if ((error != null) && (error.length() > 0)) {
                            setStatusText(ctx.getString(R.string.error_message, error));
                        } else {
                            showCacheStatus(CacheItem.CacheState.ERROR);
                        }
                        updateMenuItems();
                    }
                }
            } else if ("briverel.quran.misharialbaghli.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                String filePath = in.getStringExtra("briverel.quran.misharialbaghli.extra.FILE");
                if ((filePath != null) && (filePath.length() > 0)) {
                    if (filePath.equals(getCurrentFileUrl())) {
                        String statusName = in.getStringExtra("briverel.quran.misharialbaghli.extra.STATUS");
                        if (statusName != null) {
                            // The status name must match a CacheItem.CacheState constant for
                            // valueOf to succeed.
                            CacheItem.CacheState status = CacheItem.CacheState.valueOf(statusName);
                            showCacheStatus(status);
                            updateMenuItems();
                        }
                    }
                }
            }
        }
    }

    /**
     * Starts the blink runnable; it is paired with stopBlink on the playing, stopped and preparing
     * states.
     */
    private void startBlink() {
        if (blinkScheduler != null) {
            blinkScheduler.start();
        }
    }

    /**
     * Refreshes the bar and time from the service once per second while it plays. It stops
     * rescheduling once playback pauses or stops, the service is gone, or onStop has nulled
     * seekBar.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (seekBar != null && audioService != null &&
                    (audioService.isPlaying() || audioService.isPaused())) {
                // A paused service still updates the bar once, but only when it is on the
                // displayed track.
                boolean currentFile = (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist())
                        && (audioService.currentTrackIndex == trackIndex);
                if (currentFile) {
                    // Update seek progress
                    int seekPos = audioService.getPosition();
                    String seekPosStr;
                    if (seekPos > 0) {
                        seekBar.setProgress(seekPos);
                        seekPosStr = Util.formatMillis(seekPos);
                    } else {
                        seekBar.setProgress(0);
                        seekPosStr = "0:00";
                    }
                    setCurrentTimeText(seekPosStr);
                }
                // Only a playing service reposts the updater, 1000 ms later on the seek bar's
                // queue.
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * Stops blinking and forces the time visible so it is not left hidden mid-blink. Nothing
     * happens if the time view has never been looked up.
     */
    private void stopBlink() {
        if (blinkScheduler != null) {
            if (currentTimeView != null) {
                blinkScheduler.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Resyncs the seek bar. When the service is ready on the displayed track, it uses the
     * service's duration and position and starts the periodic updater. Otherwise it shows the
     * cache's stored position. It then reattaches the drag listener and sets the play/pause
     * buttons.
     */
    private void updateSeekBar() {
        // The bar is always looked up again rather than reused, so the field matches the current
        // layout.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar == null) {
            return;
        }

        if (audioService == null) {
            return;
        }

        // The current file means this playlist is the service's and its track is the displayed
        // one.
        boolean currentFile = (this.playlist != null) && this.playlist.isSamePlaylist(audioService.getPlaylist())
                && (audioService.currentTrackIndex == this.trackIndex);

        if (audioService.isReady() && currentFile) {
            // The service's duration is in milliseconds, the same unit as the positions placed on
            // the bar.
            seekBar.setMax(audioService.getDuration());

            // Update seek progress
            int seekPos = audioService.getPosition();
            String seekPosStr;
            if (seekPos > 0) {
                seekBar.setProgress(seekPos);
                seekPosStr = Util.formatMillis(seekPos);
            } else {
                seekBar.setProgress(0);
                seekPosStr = "0:00";
            }
            setCurrentTimeText(seekPosStr);

            int duration = audioService.getDuration();
            if (duration > 0) {
                setTotalTimeText(Util.formatMillis(duration));
            } else {
                setTotalTimeText("0:00");
            }

            if (audioService.isPlaying()) {
                seekBar.postDelayed(progressUpdater, 1000);
            }
        } else {
            // When the service is not on this track, the last position stored for the file in the
            // cache is shown instead.
            AudioItem currentItem = null;
            if (playlist != null) {
                currentItem = playlist.getItem(trackIndex);
            }

            int seekPos = 0;
            if ((audioCacheService != null) && (currentItem != null)) {
                seekPos = audioCacheService.getProgress(currentItem.uri);
                String seekPosStr;
                if (seekPos > 0) {
                    seekBar.setProgress(seekPos);
                    seekPosStr = Util.formatMillis(seekPos);
                } else {
                    seekBar.setProgress(0);
                    seekPosStr = "0:00";
                }
                setCurrentTimeText(seekPosStr);
            } else {
                seekBar.setProgress(0);
            }
        }

        // The listener is replaced on every call. It always refers to the fields at the time of
        // the drag.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStopTrackingTouch(SeekBar bar) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar bar) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only user drags act. They seek the service only on the displayed track, but
                // always update the time text and the stored progress while a service is bound.
                if (fromUser) {
                    if (audioService != null) {
                        boolean currentFile = (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist())
                                && (audioService.currentTrackIndex == trackIndex);
                        if (currentFile) {
                            audioService.seekTo(progress);
                        }
                        setCurrentTimeText(Util.formatMillis(progress));
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(getCurrentFileUrl(), progress);
                        }
                    }
                }
            }
        });

        // The pause button shows only when the service is playing the displayed track.
        setPlayingControls((audioService.isPlaying() && currentFile));
    }

    /**
     * Resets play progress.
     */
    private void resetProgress() {
        // Puts the bar and the time text back at zero; it is used for the stopped state and for
        // tracks with no stored progress.
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }
}

/*
 * An Android activity that shows a podcast playlist in a RecyclerView, plays it through a bound
 * AudioService and downloads tracks through a bound AudioCacheService. The playlist comes from a
 * playlist manager service, which loads a saved JSON file or expands the track resource arrays and
 * reports back by local broadcast; PlaylistManagerReceiver then adopts the new playlist,
 * reconciles it with the service's playlist and refreshes the adapter. onStart binds both services
 * and registers four receivers, and onStop saves, cancels the sync task, unbinds and unregisters,
 * so every callback that touches audioService or cacheService must tolerate null. Track actions
 * run from the context menu built in populateContextMenu through onContextItemSelected, and
 * setting a sound first chains the write-settings and storage permission steps. CacheSyncTask
 * walks the playlist off the main thread to match cache entries with files on storage and with
 * what the service is playing.
 */
package briverel.quran.misharialbaghli;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.Date;

/**
 * The activity is its own click listener for the transport buttons and the listener for episode
 * opening, context menu filling and adapter events, which is why updateListAdapter passes this
 * three times into the PlaylistAdapter constructor.
 */
public class Podcast_1579352017_56e1f3a31d extends AndromoActivity implements View.OnClickListener, TrackRow.OnEpisodeOpenListener,
  TrackRow.ContextMenuPopulator, PlaylistAdapter.AdapterItemListener, PlaylistAdapter.AdapterPlaybackListener {

    /**
     * Dialog ids for the managed showDialog, onCreateDialog and onPrepareDialog calls. The
     * progress dialog with DIALOG_GETTING_TRACK_INFO stays up while a MetadataTask runs, and
     * showTrackInfoDialog then replaces it with DIALOG_SHOW_TRACK_INFO.
     */
    private static final int DIALOG_SHOW_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * These serve both as request codes and as the type passed to requestStorageThenSave, whose
     * switch picks the sound by them.
     */
    private static final int REQUEST_CODE_RINGTONE_PERMISSIONS = 1;
    /**
     * Shares the value 2 with DIALOG_SHOW_TRACK_INFO without a clash, because dialog ids and
     * permission request codes are separate number spaces.
     */
    private static final int REQUEST_CODE_NOTIFICATION_PERMISSIONS = 2;
    private static final int REQUEST_CODE_ALARM_PERMISSIONS = 3;

    /**
     * Context menu group ids. populateContextMenu adds each entry with one of these as its group
     * and the track index as its item id, and onContextItemSelected switches on the group and
     * reads the track back from the item id, so the values must stay distinct from one another.
     */
    private static final int MENU_GROUP_SET_RINGTONE = 1;
    private static final int MENU_GROUP_SET_NOTIFICATION = 2;
    private static final int MENU_GROUP_SET_ALARM = 3;
    private static final int MENU_GROUP_SHARE = 4;
    private static final int MENU_GROUP_VIEW_METADATA = 6;
    private static final int MENU_GROUP_DOWNLOAD_AND_PLAY = 11;
    private static final int MENU_GROUP_DOWNLOAD = 12;
    private static final int MENU_GROUP_CANCEL_DOWNLOAD = 13;
    private static final int MENU_GROUP_STREAM = 14;
    private static final int MENU_GROUP_PLAY = 15;
    private static final int MENU_GROUP_PAUSE = 16;
    private static final int MENU_GROUP_STOP = 17;
    private static final int MENU_GROUP_REWIND = 18;
    private static final int MENU_GROUP_DELETE = 19;

    /**
     * How old the cached playlist file may be, passed as MAX_AGE_MILLISECS: one day. onCreate
     * passes 0 instead while track info is being restored.
     */
    private static final long CACHED_PLAYLIST_MAX_AGE = DateUtils.DAY_IN_MILLIS;

    /**
     * Keys in the activity's own preference file from getPreferences(MODE_PRIVATE), written by
     * saveListState and read by restoreListScroll; PREF_REPEATMODE is the exception and goes to a
     * separately named file in setRepeatMode.
     */
    private static final String PREF_LIST_INDEX = "listIndex";
    private static final String PREF_PLAYER_STATE = "playerState";
    private static final String PREF_CURRENT_TRACK = "currentTrack";
    private static final String PREF_REPEATMODE = "REPEAT_MODE";

    /**
     * Gates the download and download-and-play entries in populateContextMenu; being static, it
     * holds one value shared by every instance of this screen.
     */
    private static boolean downloadEnabled;
    /**
     * Static helper shared by all instances; isParentReachable asks it whether the parent screen
     * can be reached.
     */
    private static AndromoActivity.ParentChecker activityHelper = new AndromoActivity.ParentChecker();
    /**
     * Set from the binder in audioConnection and set to null only in onDestroy, so after onStop
     * unbinds it can still point at the service until the activity is destroyed.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    /**
     * cacheConnected becomes true when the connection callback arrives, while cacheStarted is set
     * as soon as the bind is requested; onStart checks both so it never starts and binds twice
     * while a connection is pending, and onStop unbinds when either is set.
     */
    private boolean cacheConnected;
    private boolean cacheStarted;
    private AudioCacheService cacheService;
    private AudioCacheServiceReceiver cacheReceiver;
    /**
     * Each receiver field is non-null exactly while that receiver is registered: onStart registers
     * only when the field is null, and onStop unregisters it and sets it back to null.
     */
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * The most recently started CacheSyncTask; onStop cancels it and drops the reference.
     */
    private CacheSyncTask syncTask;
    /**
     * Inflated in onCreateDialog for the track info dialog, then read by onPrepareDialog to fill
     * its fields and by onSaveInstanceState to capture the scroll offset.
     */
    private View trackInfoView;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private Playlist playlist;
    private AudioCacheApi cacheHolder;
    /**
     * seekBar is looked up in onStart and cleared in onStop; the two text views are found lazily
     * by their setters, and trackTitleView is reset to null in playTrack and onStop so the next
     * setStatusText looks it up again.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    /**
     * Kept even when no view exists yet, so onSaveInstanceState can store it and onCreate can
     * reapply it after recreation.
     */
    private String statusText;
    /**
     * The value -1 means not read yet; onCreate then fills it from AppInfo, and the share fallback
     * passes it to AppInfo.getAppName.
     */
    int themeColor = -1;
    /**
     * The sound type and track index carried across the rationale dialog, the write-settings
     * screen and the system permission prompt; -1 means nothing is pending, and every exit path of
     * that chain sets both back to -1.
     */
    private int pendingPermissionRequest = -1;
    private int pendingPermissionIndex = -1;
    /**
     * Re-read from PodcastPreferences in every onStart, so a change made on the preferences screen
     * applies on return.
     */
    private PlayerMode streamMode = PlayerMode.STREAM;
    /**
     * A single Toast reused by setRepeatMode, so quick repeat-mode taps replace the message shown
     * instead of queueing several toasts.
     */
    private Toast toast = null;
    private int unsetValueA = -1 ^ (1 << 29);
    private int unsetValueB = -1 ^ (1 << 29);
    /**
     * serviceBinding is true from the bindService call onward and serviceBound once the connection
     * arrives; onStop unbinds when either is set, because the connection is registered as soon as
     * bindService is called, even before the callback.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Permission flags for the sound, share and toolbar actions: onContextItemSelected checks the
     * first four before acting, and shareVisible decides in onCreateOptionsMenu whether the share
     * item is pinned to the toolbar or removed.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = false;
    private boolean shareVisible = false;
    /**
     * Flipped by blinkTimer on each run to alternate the visibility of the current-time label.
     */
    private boolean blinkVisible = false;
    /**
     * Created when the activity is constructed, which is on the main thread, so every runnable
     * posted to it runs on the UI thread; it defers dialog changes out of onPrepareDialog and out
     * of the metadata callbacks.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation captured at the end of onCreate, or -1 if no display was returned.
     */
    private int initialRotation = -1;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, -1 for none; whichever of
     * onServiceConnected or updateListAdapter first has both a playlist and a service consumes it
     * and resets it to -1, so the track starts only once.
     */
    private int autoPlayTrack = -1;

    /** ServiceConnection used to monitor the AudioService. */
    private ServiceConnection audioConnection = new ServiceConnection() {

        // Steps: if the service already holds a non-empty playlist that is the same as this one,
        // adopt the service's instance so the current index and state match what is playing; if
        // the service's playlist is null or empty, hand it this one. A different non-empty
        // playlist in the service is left alone, and then the sync and any pending autoplay run.
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            audioService = (AudioService) ((ServiceBinder) service).service.get();
            serviceBound = true;
            if ( (playlist != null) && (audioService != null) ) {
                Playlist audioPlaylist = audioService.getPlaylist();
                if ( (audioPlaylist != null) && (audioPlaylist.size() != 0) ) {
                    if (playlist.isSamePlaylist(audioPlaylist)) {
                        // The service already holds this playlist, use its copy
                        playlist = audioPlaylist;
                        // The same player type value 2 that buildPlayIntent puts in the
                        // PLAYER_TYPE extra; every path that hands this playlist to the service
                        // sets it as well.
                        audioService.playerType = 2;
                        // Turns on progress broadcasts from the service; the seek bar itself moves
                        // in the POSITION_CHANGED branch of AudioServiceReceiver.
                        audioService.setBroadcastProgress(true);
                        PlaylistAdapter audioAdapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (audioAdapter != null) {
                            audioAdapter.setPlaylist(audioPlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setBroadcastProgress(true);
                }
                // Run now because the sync needs the service to find which item is current and to
                // mark it PLAYING, STREAMING or PAUSED.
                startSyncTask();
                // Start any playback requested when the activity was launched
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    startPlaybackPending = false;
                } else if (startPlaybackPending) {
                    playTrack(0);
                    startPlaybackPending = false;
                }
            }
            // Makes onPrepareOptionsMenu run again, since the visibility of goto_current_track
            // depends on audioService, which was null until now.
            supportInvalidateOptionsMenu();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; audioService keeps its reference, so the null checks
            // elsewhere do not notice the disconnect.
            serviceBound = false;
        }

    };

    /** ServiceConnection used to monitor the AudioCacheService. */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // Selects the shared audio_cache.dat and preloads this screen's own cache file; a
            // LOADED broadcast for either name makes AudioCacheServiceReceiver start a sync and
            // redraw the list.
            cacheService = (AudioCacheService) ((ServiceBinder) service).service.get();
            cacheConnected = true;
            cacheService.selectCache("audio_cache.dat");
            cacheService.preloadCache("Podcast_1579352017_56e1f3a31d_cache.dat");
            // Progress broadcasts are turned back on only when the service is already playing this
            // screen's playlist.
            if ( (audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist()) ) {
                audioService.setBroadcastProgress(true);
            }
            // The adapter gets the cache so its rows can show download and progress state; onStop
            // and onServiceDisconnected set it back to null.
            PlaylistAdapter audioAdapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (audioAdapter != null) {
                audioAdapter.setCache(cacheService);
            }
            // Syncs now that the cache exists; CacheSyncTask skips all work while cacheService is
            // null.
            startSyncTask();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheConnected = false;
            cacheHolder = null;
            // Rows stop reading from the lost cache; cacheService itself keeps its reference until
            // onStop sets it to null.
            PlaylistAdapter audioAdapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (audioAdapter != null) {
                audioAdapter.setCache(null);
            }
        }

    };

    /**
     * Each run applies the current blinkVisible and then flips it, so the time label shows on one
     * run and hides on the next; when there is no label nothing flips.
     */
    private BlinkScheduler blinkTimer = new BlinkScheduler(new Runnable() {

        @Override
        public final void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility((blinkVisible) ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }

    });

    /**
     * The Runnable that periodically updates the displayed playback progress.
     */
    private Runnable progressUpdater = new Runnable() {
        // Reads the service position; -1 means playback is still preparing, so the time reads
        // 0:00. It posts itself again after 1000 ms only while the service is playing, so the loop
        // ends on its own once playback pauses or stops.
        @Override
        public final void run() {
            if (audioService == null) {
                return;
            }
            if (seekBar == null) {
                return;
            }
            int position = audioService.getPosition();
            if (position != -1) { // Should have a position if not preparing playback
                seekBar.setProgress(position);
                setCurrentTimeText(Util.formatMillis(position));
            } else { // Playback is still starting up
                seekBar.setProgress(position);
                setCurrentTimeText("0:00");
            }
            if (audioService.isPlaying()) {
                seekBar.postDelayed(progressUpdater, 1000);
            }
        }
    };

    /**
     * Wraps buildPlayIntent in a service PendingIntent. The system matches PendingIntents by
     * intent and request code while ignoring extras, so callers pass a fresh request code, as the
     * download-and-play case does with RequestCodes.next(), to keep one track's extras from being
     * replaced by another's.
     */
    static PendingIntent createPlayPendingIntent(Context context, Playlist playlist,
            int trackIndex, String title, int requestCode) {
        Intent serviceIntent = buildPlayIntent(context, playlist, trackIndex, title);
        return PendingIntent.getService(context, requestCode, serviceIntent, 0);
    }

    /**
     * Builds a PLAY intent for AudioService with the track index and player type, the playlist id
     * when there is a playlist, the playlist manager's action prefix, and the title only when it
     * is non-empty. It also carries a PendingIntent that starts the playlist manager's load of the
     * same JSON file.
     */
    private static Intent buildPlayIntent(Context context, Playlist playlist, int trackIndex, String title) {
        String action = "briverel.quran.misharialbaghli.audio.action.PLAY";
        Intent serviceIntent = new Intent(action, null, context, AudioService.class);
        serviceIntent.putExtra("briverel.quran.misharialbaghli.extra.TRACK_INDEX", trackIndex);
        serviceIntent.putExtra("briverel.quran.misharialbaghli.extra.PLAYER_TYPE", 2);
        if (playlist != null) {
            serviceIntent.putExtra("briverel.quran.misharialbaghli.extra.PLAYLIST_ID", playlist.id);
        }
        serviceIntent.putExtra("briverel.quran.misharialbaghli.extra.PLAYLIST_MANAGER_PREFIX", Podcast_1579352017_56e1f3a31d_PlaylistManager.getActionPrefix());
        if ( (title != null) && (title.isEmpty() == false) ) {
            serviceIntent.putExtra("briverel.quran.misharialbaghli.extra.TITLE", title);
        }
        Intent managerIntent = Podcast_1579352017_56e1f3a31d_PlaylistManager.createLoadIntent(context, "Podcast_1579352017_56e1f3a31d_playlist.json");
        // A fresh request code keeps this load PendingIntent from being merged with one created
        // for an earlier play intent.
        PendingIntent loadIntent = PendingIntent.getService(context, RequestCodes.next(), managerIntent, 0);
        serviceIntent.putExtra("briverel.quran.misharialbaghli.extra.PLAYLIST_LOAD_INTENT", loadIntent);
        return serviceIntent;
    }

    /*
     * Get the description of an AudioItem.
     */
    private String buildTrackDescription(AudioItem audioItem) {
        // Builds the text from the title, a parenthesised list of whichever of album, artist and
        // date are present, and the URI, then wraps it in the listening_to string; without a title
        // only the URI is used, and with a null item only the empty string is wrapped.
        String text = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if ( (title != null) && (title.length() > 0) ) {
                String album = audioItem.album;
                String artist = audioItem.artist;
                String year = audioItem.date;
                boolean hasAlbum = ( (album != null) && (album.length() > 0) );
                boolean hasArtist = ( (artist != null) && (artist.length() > 0) );
                boolean hasYear = ( (year != null) && (year.length() > 0) );
                // Worked example: title "T", album "A", artist "B" and no date give "T (A, B) "
                // followed by the URI; with only a date the parentheses hold just the formatted
                // date.
                if (hasAlbum || hasArtist || hasYear) {
                    title += " (";
                    if (hasAlbum) {
                        title += album;
                        if (hasArtist) {
                            title += ", " + artist;
                        }
                        if (hasYear) {
                            // The date string is parsed and then shown as an abbreviated date in
                            // the device's locale by DateUtils, not as the raw stored text.
                            Date date = DateParser.parse(year);
                            title += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    } else if (hasArtist) {
                        title += artist;
                        if (hasYear) {
                            Date date = DateParser.parse(year);
                            title += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    } else if (hasYear) {
                    	Date date = DateParser.parse(year);
                        title += DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                    }
                    title += ")";
                }
                if (title.length() > 0) {
                    text += title + " ";
                }
                text += audioItem.uri;
            } else {
                String url = audioItem.uri;
                if ( (url != null) && (url.length() > 0) ) {
                    text += audioItem.uri;
                }
            }
        }
        // Every result is wrapped in listening_to, so even an item without a title or URI produces
        // that string's fixed text.
        text = getString(R.string.listening_to, text);
        return text;
    }

    /**
     * Sets a track as ringtone, notification or alarm sound once WRITE_EXTERNAL_STORAGE is
     * granted. type is one of the REQUEST_CODE_* values and also serves as the permission request
     * code, which is how onRequestPermissionsResult knows which sound to set. With the permission
     * granted, any other type sets nothing.
     */
    private void requestStorageThenSave(int type, int position) {
        // Stored before any branch because the rationale dialog, onRequestPermissionsResult and
        // this method's own granted branch all read these fields instead of the parameters.
        pendingPermissionRequest = type;
        pendingPermissionIndex = position;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
          != PackageManager.PERMISSION_GRANTED) {
            // When the platform says a rationale should be shown, the dialog explains first; OK
            // requests the permission with pendingPermissionRequest as the request code, and
            // Cancel, any other button or a dismissal clears the pending values.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogInterface.OnClickListener buttonListener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Podcast_1579352017_56e1f3a31d.this,
                                  new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionRequest);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionRequest = -1;
                                pendingPermissionIndex = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        pendingPermissionRequest = -1;
                        pendingPermissionIndex = -1;
                    }
                };
                String message = getString(R.string.file_save_permission_request);
                showPermissionDialog(message, buttonListener, cancelListener);
            } else {
                // The type doubles as the request code, and onRequestPermissionsResult switches on
                // it to choose which sound to set.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
        } else {
            // The permission is already granted, so the sound is set immediately and the pending
            // values are cleared at once.
            switch (type) {
                case REQUEST_CODE_RINGTONE_PERMISSIONS:
                    setRingtone(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQUEST_CODE_NOTIFICATION_PERMISSIONS:
                    setRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQUEST_CODE_ALARM_PERMISSIONS:
                    setRingtone(position, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingPermissionRequest = -1;
            pendingPermissionIndex = -1;
        }
    }

    private void loadPlaylist(long maxAgeMillis) {
        // Asks the playlist manager service to load the saved JSON playlist, accepting a cached
        // file no older than maxAgeMillis. The answer arrives in PlaylistManagerReceiver as
        // PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which starts expandPlaylist.
        Intent managerIntent = new Intent(
          "briverel.quran.misharialbaghli.Podcast_1579352017_56e1f3a31d.PlaylistManager.action.LOAD", null, Podcast_1579352017_56e1f3a31d.this, Podcast_1579352017_56e1f3a31d_PlaylistManager.class);
        managerIntent.putExtra("briverel.quran.misharialbaghli.PlaylistManager.extra.FILENAME", "Podcast_1579352017_56e1f3a31d_playlist.json");
        managerIntent.putExtra("briverel.quran.misharialbaghli.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(managerIntent);
    }

    /**
     * Both buttons share one listener that tells them apart by the which argument, while a back
     * press or outside tap goes to cancelListener, so every way of closing the dialog reaches code
     * that either proceeds or clears the pending request.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener buttonListener, DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder =
          new AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, buttonListener)
            .setNegativeButton(android.R.string.cancel, buttonListener)
            .setOnCancelListener(cancelListener);
        AlertDialog permissionDialog = builder.create();
        permissionDialog.show();
    }

    /**
     * When true, the first track is played once a playlist and a service are both available;
     * onCreate sets it false, and onServiceConnected and updateListAdapter clear it after acting
     * on it.
     */
    private boolean startPlaybackPending;
    /**
     * Set true in onRetainCustomNonConfigurationInstance and back to false in onPause.
     */
    private boolean retainingConfig;

    private void setStatusText(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /** Returns the item to display track metadata for, null if none was requested */
    AudioItem trackInfoItem;
    /**
     * The running metadata fetch; cancelling the progress dialog or destroying the activity
     * cancels it, so its callback does not show a dialog afterwards.
     */
    MetadataTask metadataTask;
    /**
     * Saved and restored across recreation under the LastBad7Html key, and compared against live
     * stream URIs by hasChangedBadHtml.
     */
    volatile String lastBadHtml;

    /** Determine whether the given URI differs from the one that last returned bad html */
    private boolean hasChangedBadHtml(String html) {
        return (html != null) && !html.equals(lastBadHtml);
    }

    /** True if the track info dialog was showing, used to redisplay it after configuration change */
    boolean showingTrackInfo;
    /** Remember track info across configuration changes */
    String trackInfoTitle;
    /**
     * All of these are written to the saved instance state and read back in onCreate, so the
     * dialog can be rebuilt after rotation without fetching again.
     */
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Taken from the dialog's ScrollView in onSaveInstanceState, applied by a posted scrollTo in
     * onPrepareDialog, and reset to 0 whenever showTrackInfoDialog opens a new dialog.
     */
    int trackInfoScrollY;

    /**
     * First link of the sound chain when settings cannot be written: after explaining, OK opens
     * the system write-settings screen for this package, and onActivityResult checks
     * canWriteSettings again and goes on to requestStorageThenSave with the stored type and index.
     */
    private void requestWriteSettingsThenSave(int type, int position) {
        pendingPermissionRequest = type;
        pendingPermissionIndex = position;
        DialogInterface.OnClickListener buttonListener = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialogInterface, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent permissionIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        permissionIntent.setData(Uri.parse("package:briverel.quran.misharialbaghli"));
                        // The request code 50 must match the check in onActivityResult, or the
                        // chain stops after the settings screen.
                        startActivityForResult(permissionIntent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingPermissionRequest = -1;
                        pendingPermissionIndex = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialogInterface) {
                pendingPermissionRequest = -1;
                pendingPermissionIndex = -1;
            }
        };
        String message = getString(R.string.write_settings_permission_request);
        showPermissionDialog(message, buttonListener, cancelListener);
    }

    /** Set the repeat mode and store it to preferences */
	private void setRepeatMode(Playlist.RepeatMode newMode, String message) {
        // The mode goes to the service and to the playlist. It is also stored under REPEAT_MODE as
        // the enum constant name in the "briverel.quran.misharialbaghli.SoundBoardActivity"
        // preference file, so renaming a RepeatMode constant changes what is stored.
        if (audioService != null) {
            audioService.setRepeatMode(newMode);
        }
        if (playlist != null) {
            playlist.repeatMode = newMode;
        }
        SharedPreferences preferences = getSharedPreferences("briverel.quran.misharialbaghli.SoundBoardActivity", Context.MODE_PRIVATE);
        if (preferences != null) {
            Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(PREF_REPEATMODE, newMode.name());
                editor.commit();
            }
        }
        if ( (message != null) && (message.length() > 0) ) {
            if ( (message != null) && (message.length() > 0) ) {
                // Created once with empty text and then reused, so setText replaces the message of
                // a toast that may still be on screen.
                if (toast == null) {
                    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }
                if (toast != null) {
                    toast.setText(message);
                    toast.show();
                }
            }
        }
    }

    /** Fill the track info fields shown by the track info dialog */
    private void fillTrackInfo(AudioItem trackInfo, ListenerStats listenerStats) {
        // With real listener stats the item is a stream: the stream title follows the track title
        // after a blank line, and the stats become five lines of status, listeners, peak, maximum
        // and bitrate. Artist, album and year are always set empty, so onPrepareDialog hides those
        // three sections.
        String shoutcast;
        if ( (listenerStats != null) && (listenerStats != ListenerStats.empty()) ) {
            // This is a shoutcast stream
            String lineSeparator = System.getProperty("line.separator");
            // Example: title "Radio" with stream title "Surah 1" becomes "Radio", a blank line,
            // then "Surah 1"; an empty stream title leaves the title as it was.
            trackInfoTitle = (listenerStats.getStreamTitle().length() > 0) ?
              trackInfo.title + lineSeparator + lineSeparator + listenerStats.getStreamTitle() : trackInfo.title;
            shoutcast =
              getString((listenerStats.online != 0) ?
            		  	R.string.metadata_status_online :
            		  	R.string.metadata_status_offline) + lineSeparator +
              getString(R.string.metadata_current_listeners, listenerStats.currentListeners, listenerStats.uniqueListeners) + lineSeparator +
              getString(R.string.metadata_peak_listeners, listenerStats.peakListeners) + lineSeparator +
              getString(R.string.metadata_max_listeners, listenerStats.maxListeners) + lineSeparator +
              getString(R.string.metadata_bitrate, listenerStats.bitrate);
        } else {
            trackInfoTitle = trackInfo.title;
            shoutcast = "";
        }
        trackInfoShoutcast = shoutcast;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = trackInfo.description;
    }

    /** True if the cached file exists on storage */
    private boolean isCachedFileValid(String fileName) {
        // Only checks that the file exists in the cache directory; false without a bound cache
        // service or with a null or empty file name. CacheSyncTask calls it from its background
        // thread.
        return (cacheService != null) && (fileName != null) && (fileName.length() > 0)
          && new File(cacheService.getCacheDirectory(), fileName).exists();
    }

    /**
     * Hand a newly loaded playlist to the audio service, keeping the track the service is on.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        // When the service's playlist is neither the screen's current one nor the same playlist as
        // newPlaylist, the service keeps its own and nothing is handed over. When it matches the
        // current one, no index is carried over; only the player state is copied. A service with
        // no playlist simply receives the new one.
        if ( (audioService != null) && (newPlaylist != null) ) {
            Playlist audioPlaylist = audioService.getPlaylist();
            if (audioPlaylist != null) {
                Playlist.getGlobalKey();
                if (!audioPlaylist.matches(playlist)) {
                    if (!audioPlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // Find the service's current track in the new playlist
                    int currentTrack = audioPlaylist.getCurrentIndex();
                    // Keeps the service's index only while its playlist item there is still the
                    // item playing; otherwise the playing item is looked up in the new playlist,
                    // first as an item and then by URI. Example: the service is on index 3 but the
                    // item now at 3 differs, and the item is found at 5, so the new playlist's
                    // index becomes 5.
                    if ( (currentTrack == -1) || !AudioItem.areEqual(audioPlaylist.getItem(currentTrack),
                      audioService.getCurrentItem()) ) {
                        AudioItem serviceAudioItem = audioService.getCurrentItem();
                        if (serviceAudioItem != null) {
                            currentTrack = newPlaylist.indexOf(serviceAudioItem);
                            if (currentTrack == -1) {
                                currentTrack = newPlaylist.indexOfUri(serviceAudioItem.uri);
                            }
                        } else {
                            currentTrack = -1;
                        }
                    }
                    // isValidIndex filters out -1, so a track that was not found leaves the new
                    // playlist's own index unchanged.
                    if (newPlaylist.isValidIndex(currentTrack)) {
                        newPlaylist.setCurrentIndex(currentTrack);
                    }
                }
                // Copying the state lets populateContextMenu, which reads playlist.playerState,
                // show the right entries for the new instance.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 2;
        }
    }

    /** Start playing the given track of the playlist */
    private void playTrack(int index) {
        // The index is set even when nothing can start, so the list still marks the chosen track.
        // Playback starts only when the adapter returns an item and the service is known; the
        // playlist is handed over again first so TRACK_INDEX refers to this list.
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem;
        if (adapter != null) {
            audioItem = adapter.getItem(index);
        } else {
            audioItem = null;
        }
        if ( (audioItem != null) && (audioService != null) ) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setBroadcastProgress(true);
            Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            serviceIntent.putExtra("briverel.quran.misharialbaghli.extra.TRACK_INDEX", index);
            if (cacheService != null) {
                // Any saved progress of at least 0 from the cache is sent as SEEK_TO, so the track
                // resumes where it was left; -1 or less sends no seek.
                int seekTo = cacheService.getProgress(audioItem.uri);
                if (seekTo >= 0) {
                    serviceIntent.putExtra("briverel.quran.misharialbaghli.extra.SEEK_TO", seekTo);
                }
            }
            startService(serviceIntent);
            // Forces setStatusText to look the title view up again.
            trackTitleView = null;
            // Binding with the same intent covers the case where the service had been started but
            // this activity was not yet connected.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(serviceIntent, audioConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Sets the given track as ringtone, notification or alarm sound.
     */
    private void setRingtone(int index, int type) {
        // Checks in order: external storage mounted, playlist present, valid index, not a live
        // stream, then the telephony check, which applies only to TYPE_RINGTONE. The item, folder
        // and type go to SetRingtoneService, whose result broadcasts reach SetRingtoneReceiver.
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem audioItem = null;
                if (playlist.isValidIndex(index)) {
                    audioItem = playlist.getItem(index);
                }
                if (audioItem != null) {
                	if (audioItem.type.isLiveStream()) {
                		Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeLabel(type)), Toast.LENGTH_LONG).show();
                	} else if (isTelephonyDisabled() || (type != RingtoneManager.TYPE_RINGTONE)) {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("briverel.quran.misharialbaghli.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("briverel.quran.misharialbaghli.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("briverel.quran.misharialbaghli.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    } else {
                        // A ringtone can't be set on a device without telephony
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String message = getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeLabel(type));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Only the three RingtoneManager types used by setRingtone are accepted; any other value
     * throws IllegalArgumentException.
     */
    private String getRingtoneTypeLabel(int type) {
        int resId;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(resId);
    }

    /**
     * Yields "podcast_event".
     */
    private static String getAnalyticsEventName() {
        return "Podcast".toLowerCase() + "_event";
    }

    /**
     * Expand the playlist from the track resources and save it.
     */
    private void expandPlaylist() {
        // Builds the base playlist with the same settings onCreate uses and stores it as the
        // manager's current playlist before starting EXPAND with the four resource arrays and
        // SAVE_AFTER_EXPANDING. The local playlist shadows the field, which changes only when
        // PLAYLIST_EXPANDED arrives; completion or an ERROR_EXPANDING status hides the progress
        // shown here.
        Intent managerIntent = new Intent("briverel.quran.misharialbaghli.Podcast_1579352017_56e1f3a31d.PlaylistManager.action.EXPAND", null, getApplicationContext(), Podcast_1579352017_56e1f3a31d_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Podcast_1579352017_56e1f3a31d/podcast_playlist_1";
        expander.sortOrder = Playlist.SortOrder.MANUAL;
        expander.shuffleMode = resolveShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.episodeActivityClass = "briverel.quran.misharialbaghli.Podcast_1579352017_56e1f3a31d_Episode";
        Playlist playlist = expander.build();
        Podcast_1579352017_56e1f3a31d_PlaylistManager.setCurrentPlaylist(playlist);
        managerIntent.putExtra("briverel.quran.misharialbaghli.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast_1579352017_56e1f3a31d_track_files);
        managerIntent.putExtra("briverel.quran.misharialbaghli.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast_1579352017_56e1f3a31d_track_titles);
        managerIntent.putExtra("briverel.quran.misharialbaghli.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast_1579352017_56e1f3a31d_track_descriptions);
        managerIntent.putExtra("briverel.quran.misharialbaghli.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast_1579352017_56e1f3a31d_track_types);
        managerIntent.putExtra("briverel.quran.misharialbaghli.PlaylistManager.extra.FILENAME", "Podcast_1579352017_56e1f3a31d_playlist.json");
        managerIntent.putExtra("briverel.quran.misharialbaghli.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(managerIntent);
        showRefreshProgress();
    }

    private void updateListAdapter() {
        // The first call creates the adapter with the playlist and the cache, if any; later calls
        // only swap in the playlist and the cache. The scroll position from preferences is
        // restored each time.
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter playlistAdapter = new PlaylistAdapter(this, this, this, playlist, cacheService);
            recyclerView.setAdapter(playlistAdapter);
        } else {
            PlaylistAdapter audioAdapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (audioAdapter != null) {
                audioAdapter.setPlaylist(playlist);
                if (cacheService != null) {
                    audioAdapter.setCache(cacheService);
                }
            }
        }
        restoreListScroll();
        if (playlist != null) {
            if (audioService != null) {
                // Starts a pending track only when the service is stopped, or paused on a
                // different playlist, so it never interrupts what is playing. Example: paused on
                // this playlist, nothing starts but autoPlayTrack is still cleared. Without a
                // service the request stays pending for onServiceConnected.
                if (autoPlayTrack >= 0) {
                    // Start playing the specified track
                    boolean playingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !playingThisPlaylist)) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                } else if (startPlaybackPending) {
                    // Start playing the first track in the playlist
                    boolean playingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !playingThisPlaylist)) {
                        playTrack(0);
                    }
                } else {
                    // Nothing was pending, so startPlaybackPending is left as it is.
                    return;
                }
                startPlaybackPending = false;
            }
        }
    }

    /*
     * Shuffle mode for the playlist; the configured mode is always sequential.
     */
    private Playlist.ShuffleMode resolveShuffleMode() {
        Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /** Restore the last scroll position in the list */
    private void restoreListScroll() {
        // Reads the index stored by saveListState, 0 if none was saved.
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            int firstItem = preferences.getInt(PREF_LIST_INDEX, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(firstItem);
            }
        }
    }

    /** Save the current list view position and player state as preferences */
    private void saveListState() {
        // findFirstCompletelyVisibleItemPosition gives -1 when no row is fully visible, which is
        // stored as 0. The player state name and current index are stored too; this runs from
        // onPause and before a refresh.
        if (layoutManager != null) {
            int firstItem = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstItem == -1) {
                firstItem = 0;
            }
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt(PREF_LIST_INDEX, firstItem);
                    if (playlist != null) {
                        editor.putString(PREF_PLAYER_STATE, playlist.playerState.name());
                        editor.putInt(PREF_CURRENT_TRACK, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /*
     * Determine whether we are playing the playlist displayed in the list.
     */
    private boolean isPlayingThisPlaylist() {
        // False whenever the service or the playlist is missing; used to route prev, next and
        // broadcasts either through the service or to the local playlist.
        return (audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    private boolean canWriteSettings() {
        // The runtime check exists only from Android 6.0 (M); on earlier versions this returns
        // true.
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    private boolean isTelephonyDisabled() {
        // Returns true when there is no TelephonyManager, or when its phone type is anything other
        // than PHONE_TYPE_NONE.
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return (telephonyManager == null) || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    private static boolean isExternalStorageMounted() {
        // Only the MEDIA_MOUNTED state counts; storage mounted read-only gives false.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    private void startSyncTask() {
        // A new task on each call; AsyncTask.execute uses a single serial background executor on
        // current Android, so calls from the service, cache and LOADED callbacks queue one after
        // another.
        syncTask = new CacheSyncTask();
        if (syncTask != null) {
            syncTask.execute();
        }
    }

    /** True if the refresh progress should be shown once the refresh item exists */
    private boolean progressActive;
    /**
     * The refresh item of the current menu, or null when there is no menu yet or refreshNeeded
     * removed it.
     */
    private MenuItem refreshItem;
    /** True if the refresh menu action is shown */
    private boolean refreshNeeded;

    /*
     * Show infinite progress indicator, used when the playlist is being expanded.
     */
    private void showRefreshProgress() {
        // Expands the refresh item's action view when it exists and clears the pending flag;
        // otherwise it only records that progress should be shown later.
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            progressActive = false;
        } else {
            progressActive = true;
        }
    }

    private void hideRefreshProgress() {
        // progressActive is cleared even without a menu item, so a later menu creation does not
        // show progress again.
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        progressActive = false;
    }

    /**
     * True if we expand the playlist at startup, enables the refresh menu action,
     * and saves the playlist.
     */
    private boolean playlistExpandable;

    private void savePlaylist() {
        // The intent carries only the file name; the playlist itself is handed over through
        // setCurrentPlaylist, the same static slot openEpisode and expandPlaylist also write.
        Intent managerIntent = new Intent("briverel.quran.misharialbaghli.Podcast_1579352017_56e1f3a31d.PlaylistManager.action.SAVE", null, Podcast_1579352017_56e1f3a31d.this, Podcast_1579352017_56e1f3a31d_PlaylistManager.class);
        managerIntent.putExtra("briverel.quran.misharialbaghli.PlaylistManager.extra.FILENAME", "Podcast_1579352017_56e1f3a31d_playlist.json");
        Podcast_1579352017_56e1f3a31d_PlaylistManager.setCurrentPlaylist(playlist);
        startService(managerIntent);
    }

    /** Open the episode activity for the given track */
    @Override
    public final void openEpisode(int trackIndex) {
        // Negative indexes are ignored. The episode screen gets the index as TRACK_INDEX and the
        // playlist through setCurrentPlaylist, and the launch runs through
        // AdHelper.showInterstitial with an ActivityLauncher instead of a direct startActivity;
        // CLEAR_TOP makes an episode screen already on the stack come to the front.
        if (trackIndex < 0) {
            return;
        }
        Intent intent = new Intent(this, Podcast_1579352017_56e1f3a31d_Episode.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("TRACK_INDEX", trackIndex);
        Podcast_1579352017_56e1f3a31d_PlaylistManager.setCurrentPlaylist(playlist);
		AdHelper.showInterstitial(this, new ActivityLauncher(this, intent));
    }

	/** Fill the context menu for a track */
    @Override
    public final void populateContextMenu(ContextMenu menu, int index) {
        // Entries use the action as group and the track index as item id. A remote, not cached
        // item gets the download, stream, pause, stop and rewind set; a local or cached one gets
        // play, pause, stop, rewind and delete. All of these need a bound cache service, while
        // share depends only on shareAllowed.
        if ( (playlist == null) || !playlist.isValidIndex(index) ) {
            return;
        }
        AudioItem audioItem = playlist.getItem(index);
        if (audioItem != null) {
            menu.setHeaderTitle(audioItem.title);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        if (cacheService != null) {
            // Can download or stream item if it is a remote file and not already in the cache
	        boolean canDownloadItem = (audioItem != null) && audioItem.isRemote() && !audioItem.isLocalFile()
	          && !cacheService.isCached(audioItem.uri);
	        if (canDownloadItem) {
		        if (downloadEnabled) {
	                String url = audioItem.uri;
	                boolean canDownload = false;
	                if (cacheService != null) {
	                    CacheItem.CacheState cacheState = cacheService.getStatus(url);
	                    // Download is offered unless the item is QUEUED, DOWNLOADING, DOWNLOADED
	                    // or PLAYING; for example NONE or STOPPED allow it. While STREAMING, plain
	                    // download is offered but download-and-play is not.
	                    canDownload = ((cacheState != CacheItem.CacheState.QUEUED) && (cacheState != CacheItem.CacheState.DOWNLOADING)
	                      && (cacheState != CacheItem.CacheState.DOWNLOADED) && (cacheState != CacheItem.CacheState.PLAYING));
	                }
	                if (canDownload) {
		                if (cacheService.getStatus(audioItem.uri) != CacheItem.CacheState.STREAMING) {
		                    menu.add(MENU_GROUP_DOWNLOAD_AND_PLAY, index, 0, R.string.audio_context_menu_download_and_play);
		                }
		                menu.add(MENU_GROUP_DOWNLOAD, index, 0, R.string.audio_context_menu_download);
	                }
		        }
	            // audioItem is non-null here because canDownloadItem required it.
	            boolean isDownloading = (cacheService != null) && (cacheService.getStatus(audioItem.uri) == CacheItem.CacheState.DOWNLOADING);
	            if (isDownloading) {
	                menu.add(MENU_GROUP_CANCEL_DOWNLOAD, index, 0, R.string.audio_context_menu_cancel_download);
	            }
	            boolean canStream = false;
                if (cacheService != null) {
                    CacheItem.CacheState cacheState = cacheService.getStatus(audioItem.uri);
                    // Stream is offered unless the item is already STREAMING, DOWNLOADING,
                    // DOWNLOADED or PLAYING.
                    canStream = ((cacheState != CacheItem.CacheState.STREAMING) && (cacheState != CacheItem.CacheState.DOWNLOADING)
                      && (cacheState != CacheItem.CacheState.DOWNLOADED) && (cacheState != CacheItem.CacheState.PLAYING));
                }
	            if (canStream) {
	                menu.add(MENU_GROUP_STREAM, index, 0, R.string.audio_context_menu_stream);
	            }
                boolean isCurrentTrack = (audioService != null) && playlist.isSamePlaylist(audioService.getPlaylist())
                  && playlist.isCurrentIndex(index);
                if (isCurrentTrack && audioService.isPlaying()) {
                    menu.add(MENU_GROUP_PAUSE, index, 0, R.string.audio_context_menu_pause);
                }
                // Stop and rewind need the item to be the playing or paused current track, and
                // rewind also needs a position above 0; any other track gets rewind when the cache
                // holds saved progress above 0.
                if (isCurrentTrack && (audioService.isPlaying() || audioService.isPaused())) {
                    menu.add(MENU_GROUP_STOP, index, 0, R.string.audio_context_menu_stop);
                    if ( (audioService != null) && (audioService.getPosition() > 0) ) {
                        menu.add(MENU_GROUP_REWIND, index, 0, R.string.audio_context_menu_rewind);
                    }
                } else if (cacheService.getProgress(audioItem.uri) > 0) {
                    menu.add(MENU_GROUP_REWIND, index, 0, R.string.audio_context_menu_rewind);
                }
            } else {
                boolean isCurrentTrack = (audioService != null) && playlist.isSamePlaylist(audioService.getPlaylist())
                  && playlist.isCurrentIndex(index);
                // Uses the state stored on the playlist, which syncServicePlaylist copies from the
                // service, rather than asking the service.
                AudioService.PlayerState currentState = playlist.playerState;
                // Play is offered for every track except the current one while it is playing.
                if ( !isCurrentTrack || (currentState != AudioService.PlayerState.Playing) ) {
                    menu.add(MENU_GROUP_PLAY, index, 0, R.string.audio_context_menu_play);
                }
                if (isCurrentTrack) {
                    // Pause also covers Preparing, so a track that is still starting can be held.
                    if ( (currentState == AudioService.PlayerState.Playing) || (currentState == AudioService.PlayerState.Preparing) ) {
                	    menu.add(MENU_GROUP_PAUSE, index, 0, R.string.audio_context_menu_pause);
                    }
                    if (currentState != AudioService.PlayerState.Stopped) {
                	    menu.add(MENU_GROUP_STOP, index, 0, R.string.audio_context_menu_stop);
                    }
                    if ( (audioService != null) && (audioService.getPosition() > 0) ) {
                        menu.add(MENU_GROUP_REWIND, index, 0, R.string.audio_context_menu_rewind);
                    }
                } else if (cacheService.getProgress(audioItem.uri) > 0) {
                    menu.add(MENU_GROUP_REWIND, index, 0, R.string.audio_context_menu_rewind);
                }
                // Delete appears only for items present in the cache.
                if ( (audioItem != null) && cacheService.isCached(audioItem.uri) ) {
                    menu.add(MENU_GROUP_DELETE, index, 0, R.string.audio_context_menu_delete);
                }
            }
        }
        if (shareAllowed) {
            menu.add(MENU_GROUP_SHARE, index, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * Handle the actions of the track context menu.
     */
	@Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        boolean consumed = true;
        // The item id is the track index; -1 marks an item that does not belong to a track, which
        // the superclass handles. Index 0 is a valid track.
        int position = menuItem.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(menuItem);
        }
        Intent intent;
        AudioItem audioItem;
        int groupId = menuItem.getGroupId();
        switch (groupId) {
            case MENU_GROUP_PLAY:
                playTrack(position);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;
            case MENU_GROUP_PAUSE:
                // The menu may be stale by the time an entry is chosen, so pause and stop act only
                // when the chosen index is still the current track of the playlist the service is
                // playing.
                boolean canPause = (audioService != null) && (playlist != null) &&
                  playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
                if (canPause) {
	                audioService.playerType = 2;
	                audioService.setBroadcastProgress(true);
	                Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
	                startService(serviceIntent);
                }
                break;
            case MENU_GROUP_STOP:
            	boolean canStop = (audioService != null) && (playlist != null) &&
            	  playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
            	if (canStop) {
	            	audioService.playerType = 2;
	                audioService.setBroadcastProgress(true);
	                Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
	                startService(serviceIntent);
            	}
                break;
            case MENU_GROUP_REWIND:
                // The current track seeks to 0 and its saved progress resets; any other track only
                // has its saved progress reset. The adapter is redrawn so the rows show the
                // change.
                if ( (audioService != null) && (playlist != null) ) {
                    boolean rewound = false;
            	    if ( playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position) ) {
	            	    audioService.playerType = 2;
	                    audioService.setBroadcastProgress(true);
	                    audioService.seekTo(0);
	                    if (cacheService != null) {
	                        cacheService.setProgress(playlist.getUri(position), 0);
	                    }
            	        rewound = true;
            	    } else if (cacheService != null) {
                        cacheService.setProgress(playlist.getUri(position), 0);
            	        rewound = true;
            	    }
                    if (rewound) {
	                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
	                    if (adapter != null) {
	                        adapter.notifyDataSetChanged();
	                    }
                    }
                }
            	break;
            case MENU_GROUP_DELETE:
                if (playlist != null) {
                    audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                    	// With no bound cache, the deletion goes to AudioCacheService as a DELETE
                    	// intent started with the application context, so it still happens before
                    	// binding completes.
                    	if (cacheService != null) {
                    	    cacheService.deleteCachedFile(audioItem.uri);
                    	} else {
		                    Intent serviceIntent = new Intent(
		                      "briverel.quran.misharialbaghli.AudioCache.action.DELETE",
		                      null, getApplicationContext(), AudioCacheService.class);
		                    serviceIntent.putExtra("briverel.quran.misharialbaghli.extra.FROM_URI", audioItem.uri);
		                    startService(serviceIntent);
                    	}
                    }
                }
                break;
            case MENU_GROUP_DOWNLOAD:
                if (playlist != null) {
                    audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        // Only remote, non-live items are downloaded, with AUTOPLAY false.
                        if (audioItem.isRemote() && !audioItem.type.isLiveStream()) {
	                        if (cacheService == null) {
			                    Intent serviceIntent = new Intent(
			                      "briverel.quran.misharialbaghli.AudioCache.action.DOWNLOAD",
			                      null, getApplicationContext(), AudioCacheService.class);
			                    serviceIntent.putExtra("briverel.quran.misharialbaghli.extra.FROM_URI", audioItem.uri);
			                    serviceIntent.putExtra("briverel.quran.misharialbaghli.extra.AUTOPLAY", false);
			                    startService(serviceIntent);
	                        } else {
	                            cacheService.download(audioItem.uri, false);
	                        }
                        }
                    }
                }
                break;
            case MENU_GROUP_DOWNLOAD_AND_PLAY:
                if (playlist != null) {
                    AudioItem item = playlist.getItem(position);
                    if (item != null) {
                        if (item.isRemote() && !item.type.isLiveStream()) {
		                    // A fresh request code keeps each track's autoplay PendingIntent
		                    // separate, so finished downloads do not all start the same track.
		                    int itemRequestId = RequestCodes.next();
		                    PendingIntent itemAutoplayIntent = createPlayPendingIntent(this, playlist,
		                      position, item.title, itemRequestId);
		                    if (itemAutoplayIntent != null) {
			                    if (cacheService != null) {
			                        cacheService.startDownload(item.uri, false, true, itemAutoplayIntent);
			                    } else {
				                    Intent serviceIntent = new Intent(
				                      "briverel.quran.misharialbaghli.AudioCache.action.DOWNLOAD",
				                      null, getApplicationContext(), AudioCacheService.class);
				                    serviceIntent.putExtra("briverel.quran.misharialbaghli.extra.FROM_URI", item.uri);
				                    serviceIntent.putExtra("briverel.quran.misharialbaghli.extra.AUTOPLAY", true);
				                    serviceIntent.putExtra("briverel.quran.misharialbaghli.extra.AUTOPLAY_INTENT",
				                      itemAutoplayIntent);
				                    startService(serviceIntent);
			                    }
			                    getAnalyticsEventName();
			                    getActivityTitleForAnalytics();
		                    } else {
		                        String errorMessage = getString(R.string.error_unable_to_start_audio_service);
		                        Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
		                    }
                        }
                    }
                }
                break;
            case MENU_GROUP_CANCEL_DOWNLOAD:
                if ( (playlist != null) && (cacheService != null) ) {
                    audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                	    cacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            case MENU_GROUP_STREAM:
	            playTrack(position);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;
            case MENU_GROUP_VIEW_METADATA:
                if (playlist != null) {
                    audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        // Only the item is stored here; onPrepareDialog for
                        // DIALOG_GETTING_TRACK_INFO starts the fetch that replaces the progress
                        // dialog.
                        trackInfoItem = audioItem;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;
            case MENU_GROUP_SET_RINGTONE:
                if (ringtoneAllowed) {
                    // The sound chain asks for the write-settings permission first, then for
                    // storage, and setRingtone runs only after both.
                    if (canWriteSettings()) {
                        requestStorageThenSave(REQUEST_CODE_RINGTONE_PERMISSIONS, position);
                    } else {
                        requestWriteSettingsThenSave(REQUEST_CODE_RINGTONE_PERMISSIONS, position);
                    }
                }
                break;
            case MENU_GROUP_SET_NOTIFICATION:
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        requestStorageThenSave(REQUEST_CODE_NOTIFICATION_PERMISSIONS, position);
                    } else {
                        requestWriteSettingsThenSave(REQUEST_CODE_NOTIFICATION_PERMISSIONS, position);
                    }
                }
            	break;
            case MENU_GROUP_SET_ALARM:
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        requestStorageThenSave(REQUEST_CODE_ALARM_PERMISSIONS, position);
                    } else {
                        requestWriteSettingsThenSave(REQUEST_CODE_ALARM_PERMISSIONS, position);
                    }
                }
                break;
            case MENU_GROUP_SHARE:
                if (shareAllowed) {
                    intent = null;
                    if (playlist != null) {
                        audioItem = playlist.getItem(position);
                        if (audioItem != null) {

                            String text = buildTrackDescription(audioItem);

                            // Falls back to listening_to with the app name when the description
                            // text is empty.
                            if (text.length() == 0) {
                                String appName = AppInfo.getAppName(this, themeColor);
                                text = getString(R.string.listening_to, appName);
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, text);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            default:
                consumed = super.onContextItemSelected(menuItem);
        }
        return consumed;
    }

    /**
     * Set up the list, restore the saved state and load the playlist.
     */
	@Override
    public void onCreate(Bundle savedInstanceState) {
        // Sets up the list, restores the saved state and reads AutoPlayTrack, then picks the
        // playlist source: when the manager is not loading, an expandable playlist is loaded from
        // its saved file and a fixed one is built from resources at once. When a load is already
        // running, as after rotation, no second one starts.
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Podcast_1579352017_56e1f3a31d_activity_title);
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (themeColor == -1) {
            themeColor = AppInfo.getThemeColor(this);
        }
        boolean restoredPlaylist = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // Recreation while the info dialog was open, or while its data was being fetched,
            // counts as a restored playlist.
            restoredPlaylist = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
                restoredPlaylist = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setStatusText(statusText);
            }
            progressActive = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        // Cleared before any load can finish, so only autoPlayTrack can start playback when the
        // playlist arrives.
        startPlaybackPending = false;
        if (Podcast_1579352017_56e1f3a31d_PlaylistManager.isLoading(this) == false) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Podcast_1579352017_56e1f3a31d_track_types, R.array.Podcast_1579352017_56e1f3a31d_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;
                // Example: after rotation with the info dialog open the maximum age is 0; on a
                // normal start it is DAY_IN_MILLIS, 86,400,000 ms.
                long maxCacheAgeMillis = (showingTrackInfo || restoredPlaylist) ? 0
                  : CACHED_PLAYLIST_MAX_AGE;
                loadPlaylist(maxCacheAgeMillis);
            } else {
		        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.path = "Podcast_1579352017_56e1f3a31d/podcast_playlist_1";
				expander = expander.fromResources(this, R.array.Podcast_1579352017_56e1f3a31d_track_files, R.array.Podcast_1579352017_56e1f3a31d_track_titles, R.array.Podcast_1579352017_56e1f3a31d_track_descriptions,
                  R.array.Podcast_1579352017_56e1f3a31d_track_types);
				expander.sortOrder = Playlist.SortOrder.MANUAL;
	            expander.shuffleMode = resolveShuffleMode();
	            expander.repeatMode = Playlist.RepeatMode.OFF;
	            expander.episodeActivityClass = "briverel.quran.misharialbaghli.Podcast_1579352017_56e1f3a31d_Episode";
                playlist = expander.build();
                updateListAdapter();
            }
        } else {
            // With saved state these flags were already restored above, so they are computed only
            // on a fresh start.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Podcast_1579352017_56e1f3a31d_track_types, R.array.Podcast_1579352017_56e1f3a31d_track_files);
                refreshNeeded = playlistExpandable;
            }
            // Rebuilds the progress indicator for an expansion still running in the manager, for
            // example after rotation.
            if ( Podcast_1579352017_56e1f3a31d_PlaylistManager.isExpanding(this) ) {
                showRefreshProgress();
            }
        }
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdHelper.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            initialRotation = display.getRotation();
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // The info dialog inflates a new view each time it is created, and both OK and cancel
        // clear showingTrackInfo so it is not reopened after rotation. Cancelling the progress
        // dialog cancels the fetch and removes the dialog, so it is not restored.
        Dialog dialog = null;
        switch (id) {
            case DIALOG_SHOW_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder builder =
                  new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialogInterface, int which) {
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(DialogInterface dialogInterface) {
                            showingTrackInfo = false;
                        }
                    });
                dialog = builder.create();
                break;
            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            trackInfoItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The share item is pinned to the toolbar when shareVisible is set and removed otherwise.
        // The refresh item is kept only when refreshNeeded is set; its reference is captured here,
        // and any progress that was requested earlier is shown on it.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, menu);
        if (shareVisible) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                    int menuIcon = R.drawable.ic_share_black_24dp;
                    shareItem.setIcon(menuIcon);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (refreshNeeded) {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressActive) {
                showRefreshProgress();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast_1579352017_56e1f3a31d_activity_title);
    }

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Podcast";
	}

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return activityHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if ( (pendingPermissionRequest != -1) && (pendingPermissionIndex != -1) ) {
                    requestStorageThenSave(pendingPermissionRequest, pendingPermissionIndex);
                }
            } else {
                pendingPermissionRequest = -1;
                pendingPermissionIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        int id = view.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
                audioService.setBroadcastProgress(true);
                Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                serviceIntent.putExtra("briverel.quran.misharialbaghli.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
                serviceIntent.putExtra("briverel.quran.misharialbaghli.extra.PLAYER_TYPE", 2);
                startService(serviceIntent);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
        } else if (id == R.id.prev) {
            if (isPlayingThisPlaylist()) {
                startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if (isPlayingThisPlaylist()) {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
            } else if (playlist != null) {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            if (resolveShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                getString(R.string.audio_shuffle_is_on);
            } else {
                getString(R.string.audio_shuffle_is_off);
            }
        } else if (id == R.id.indicator_repeat) {
            // Each tap cycles OFF, then ONE_TRACK, then ALL_TRACKS, then OFF again; without a
            // playlist the cycle starts from OFF.
            Playlist.RepeatMode repeatMode = (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
            switch (repeatMode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

	@Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
	public boolean onOptionsItemSelected(MenuItem menuItem) {
    	boolean consumed = true;
        Intent intent;
        switch (menuItem.getItemId()) {
            case R.id.preferences:
                intent = new Intent(this, PodcastPreferences.class);
                startActivity(intent);
                break;
            case R.id.goto_current_track:
                // Opens the episode screen only when the service plays this playlist and it has a
                // current index, the same condition onPrepareOptionsMenu uses to show the item;
                // otherwise a toast explains.
                boolean track_visible = false;
                if (playlist != null) {
                    if (audioService != null) {
                        boolean playingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                        int currentTrack = playlist.getCurrentIndex();
                        if (playingThisPlaylist && (currentTrack != -1)) {
                            track_visible = true;
                            intent = new Intent(this, Podcast_1579352017_56e1f3a31d_Episode.class);
                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            intent.putExtra("TRACK_INDEX", currentTrack);
                            Podcast_1579352017_56e1f3a31d_PlaylistManager.setCurrentPlaylist(playlist);
                            startActivity(intent);
                        }
                    }
                }
                if (track_visible == false) {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.refresh:
                // The scroll position is saved first so updateListAdapter can restore it when the
                // expanded playlist arrives.
                saveListState();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;
            case R.id.share:
                String text = "";
                // While the service is active, the text is its now-playing line, unless empty or
                // the no_track text, followed by the current item's URI; otherwise it is built
                // from the playlist's current item.
                if ( (audioService != null) && audioService.isActive() ) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if ( (nowPlaying != null) && (nowPlaying.length() > 0) && !nowPlaying.equals(getString(R.string.no_track) ) ) {
                        text = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += audioItem.uri;
                    }
                } else if ( (playlist != null) && (playlist.getCurrentIndex() != -1) ) {
                    AudioItem audioItem = playlist.getCurrentItem();
                    text = buildTrackDescription(audioItem);
                }
                if (text.length() == 0) {
                    String appName = AppInfo.getAppName(this, themeColor);
                    text = getString(R.string.listening_to, appName);
                }
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(intent);
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                }
                break;
            case R.id.shuffle_mode_off:
            case R.id.shuffle_mode_on:
                consumed = false;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    consumed = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    consumed = false;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    consumed = false;
                }
                break;
            default:
        	    consumed = false;
        }
        return consumed || super.onOptionsItemSelected(menuItem);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saved on every pause, so the scroll position and player state persist even if the
        // process ends while in the background.
        saveListState();
        retainingConfig = false;
    }

    @Override
    protected void onPrepareDialog(final int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_SHOW_TRACK_INFO) {
            // Skips filling when the dialog is prepared without open info, or before its view
            // exists.
            if ( !showingTrackInfo || (trackInfoView == null) ) {
                return;
            }
            TextView textView;
            textView = (TextView) trackInfoView.findViewById(R.id.title_text);
            if (textView != null) {
                String trackTitle = (trackInfoTitle != null) && (trackInfoTitle.length() > 0) ?
                  trackInfoTitle : getString(R.string.track_has_no_title);
                textView.setText(trackTitle);
            }
            View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
            View artistLine = trackInfoView.findViewById(R.id.artist_line);
            textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
            if ( (trackInfoArtist != null) && (trackInfoArtist.length() > 0) ) {
                if (artistHeading != null) {
                    artistHeading.setVisibility(View.VISIBLE);
                }
                if (artistLine != null) {
                    artistLine.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(trackInfoArtist);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (artistHeading != null) {
                    artistHeading.setVisibility(View.GONE);
                }
                if (artistLine != null) {
                    artistLine.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }
            View albumHeading = trackInfoView.findViewById(R.id.album_heading);
            View albumLine = trackInfoView.findViewById(R.id.album_line);
            textView = (TextView) trackInfoView.findViewById(R.id.album_text);
            if ( (trackInfoAlbum != null) && (trackInfoAlbum.length() > 0) ) {
                if (albumHeading != null) {
                    albumHeading.setVisibility(View.VISIBLE);
                }
                if (albumLine != null) {
                    albumLine.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(trackInfoAlbum);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (albumHeading != null) {
                    albumHeading.setVisibility(View.GONE);
                }
                if (albumLine != null) {
                    albumLine.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }
            View yearHeading = trackInfoView.findViewById(R.id.year_heading);
            View yearLine = trackInfoView.findViewById(R.id.year_line);
            textView = (TextView) trackInfoView.findViewById(R.id.year_text);
            if ( (trackInfoYear != null) && (trackInfoYear.length() > 0) ) {
                if (yearHeading != null) {
                    yearHeading.setVisibility(View.VISIBLE);
                }
                if (yearLine != null) {
                    yearLine.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(trackInfoYear);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (yearHeading != null) {
                    yearHeading.setVisibility(View.GONE);
                }
                if (yearLine != null) {
                    yearLine.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }
            View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
            View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
            textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
            if ( (trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0) ) {
                if (shoutcastHeading != null) {
                    shoutcastHeading.setVisibility(View.VISIBLE);
                }
                if (shoutcastLine != null) {
                    shoutcastLine.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(trackInfoShoutcast);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (shoutcastHeading != null) {
                    shoutcastHeading.setVisibility(View.GONE);
                }
                if (shoutcastLine != null) {
                    shoutcastLine.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }
            View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
            View descriptionLine = trackInfoView.findViewById(R.id.description_line);
            textView = (TextView) trackInfoView.findViewById(R.id.description_text);
            if ( (trackInfoDescription != null) && (trackInfoDescription.length() > 0) ) {
                if (descriptionHeading != null) {
                    descriptionHeading.setVisibility(View.VISIBLE);
                }
                if (descriptionLine != null) {
                    descriptionLine.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(trackInfoDescription);
                    textView.setVisibility(View.VISIBLE);
                    // The scroll is posted so it runs after the newly set text has been laid out;
                    // scrolling at once would be limited by the old content height.
                    final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        scrollView.post(new Runnable() {
                            @Override
                            public void run() {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            } else {
                if (descriptionHeading != null) {
                    descriptionHeading.setVisibility(View.GONE);
                }
                if (descriptionLine != null) {
                    descriptionLine.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            // A local copy so the listeners and posted runnables below keep the item after the
            // field is set to null.
            final AudioItem trackInfoItem = this.trackInfoItem;
            if (trackInfoItem != null) {
                if (trackInfoItem.type.isLiveStream()) {
                    // Start a shoutcast metadata task
    	            if (hasChangedBadHtml(trackInfoItem.uri)) {
    	                this.trackInfoItem = trackInfoItem;
    	                MetadataTask.Listener metadataInfoListener = new MetadataTask.Listener() {
    	                    @Override
    	                    public void onMetadataLoaded(ListenerStats listenerStats) {
    	                        showTrackInfoDialog(trackInfoItem, listenerStats);
    	                    }
    	                };
                        StreamInfoTask streamInfoTask = new StreamInfoTask(metadataInfoListener);
                        metadataTask = streamInfoTask;
                        streamInfoTask.execute(new String[] {trackInfoItem.uri});
                        return;
    	            }
    	            showTrackInfoDialog(trackInfoItem, ListenerStats.empty());
    	            return;
                }
                // Get metadata for an audio file
                this.trackInfoItem = trackInfoItem;
                MetadataTask.Listener metadataInfoListener = new MetadataTask.Listener() {
                    @Override
                    public void onMetadataLoaded(ListenerStats listenerStats) {
                        showTrackInfoDialog(trackInfoItem, listenerStats);
                    }
                };
                boolean isPackaged = trackInfoItem.isAsset();
                if (isPackaged) {
                    AssetInfoTask assetInfoTask = new AssetInfoTask(metadataInfoListener);
                    metadataTask = assetInfoTask;
                    try {
                        String uri = trackInfoItem.uri;
                        String folder = playlist.folder;
                        // Assets sit under the playlist folder, so the URI gets that prefix.
                        // Example: folder "f" and URI "a.mp3" open "f/a.mp3"; a null or empty
                        // folder opens the URI as it stands.
                        if ( (folder != null) && !"".equals(folder) ) {
                            uri = folder + "/" + uri;
                        }
                        // AssetManager.openFd throws IOException for a missing or compressed
                        // asset; the catch below then shows the dialog with empty stats.
                        assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(uri)});
                    } catch (IOException e) {
                        e.printStackTrace();
                        metadataTask = null;
                        this.trackInfoItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    showTrackInfoDialog(trackInfoItem, ListenerStats.empty());
                                }
                            });
                        }
                    }
                    return;
                }
                UrlInfoTask urlInfoTask = new UrlInfoTask(metadataInfoListener);
                metadataTask = urlInfoTask;
                urlInfoTask.execute(new String[] {trackInfoItem.uri});
                return;
            }
            // Removal is posted instead of done here because the dialog is still being prepared
            // inside the current showDialog call.
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                });
            }
        }
    }

    private void showTrackInfoDialog(final AudioItem trackInfo, final ListenerStats listenerStats) {
        // Called from the metadata listeners. The task and item fields are cleared right away, and
        // the switch from the progress dialog to the info dialog is posted to the main-thread
        // handler, with the scroll reset so a new dialog starts at the top.
        metadataTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    fillTrackInfo(trackInfo, listenerStats);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_SHOW_TRACK_INFO);
                    hasChangedBadHtml(trackInfo.uri);
                }
            });
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Shows goto_current_track only when the service plays this playlist and the playlist has
        // a current index.
        MenuItem goto_current_item = menu.findItem(R.id.goto_current_track);
        if (goto_current_item != null) {
            boolean track_visible = false;
            if (playlist != null) {
                if (audioService != null) {
                    boolean playingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    int currentTrack = playlist.getCurrentIndex();
                    if ( playingThisPlaylist && (currentTrack != -1) ) {
                        track_visible = true;
                    }
                }
            }
            goto_current_item.setVisible(track_visible);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_CODE_RINGTONE_PERMISSIONS:
                if ( (grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED) ) {
                    setRingtone(pendingPermissionIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case REQUEST_CODE_NOTIFICATION_PERMISSIONS:
                if ( (grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED) ) {
                    setRingtone(pendingPermissionIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case REQUEST_CODE_ALARM_PERMISSIONS:
                if ( (grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED) ) {
                    setRingtone(pendingPermissionIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionRequest = -1;
        pendingPermissionIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdHelper.resetInterstitial();
            PlaylistStatus status = Podcast_1579352017_56e1f3a31d_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(CACHED_PLAYLIST_MAX_AGE);
            }
        }
    }

	/**
	 * For each item with a cache entry: an entry marked available whose file is missing, or
	 * unreadable, is unpinned; a DOWNLOADED entry not marked available is pinned when its file
	 * exists and reset to NONE otherwise. QUEUED remote items restart their download when online,
	 * and PLAYING or STREAMING entries that are not the service's current item become STOPPED.
	 */
	class CacheSyncTask extends AsyncTask<Void,Object,Object> {

		@Override
		protected Object doInBackground(Void... params) {
            // onStop and onDestroy drop the screen's services on the main thread while this runs.
            final AudioCacheService cacheService = Podcast_1579352017_56e1f3a31d.this.cacheService;
            final AudioService audioService = Podcast_1579352017_56e1f3a31d.this.audioService;
            boolean changed = false;
            if ( (playlist != null) && (cacheService != null) ) {
                boolean cacheReadable = NetworkChecker.canReadCache();
                boolean networkConnected = NetworkChecker.isConnected();
                if (audioService != null) {
		            boolean playingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
		            AudioItem currentAudio =
		              playingThisPlaylist ? audioService.getCurrentItem() : AudioItem.empty();
			        int size = playlist.size();
			        int i;
		            for (i = 0; i < size; ++i) {
		                // Checked once per item, so cancel(true) from onStop ends the walk between
		                // items.
		                if (isCancelled()) {
		                    break;
		                }
		                AudioItem item = playlist.getItem(i);
		                if (item != null) {
			                String url = item.uri;
		                    boolean isCurrent = item.isSameItem(currentAudio);
			                if (cacheService.isInCacheMap(url)) {
			                    CacheItem cacheItem = cacheService.getCacheItem(url);
			                    if (cacheItem.available) {
			                        if (!cacheReadable ||
			                          !isCachedFileValid(cacheItem.fileName) ) {
			                            cacheService.setPinned(url, false);
			                            changed = true;
			                        }
			                    } else {
			                        if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
			                            if (cacheReadable && isCachedFileValid(cacheItem.fileName)) {
			                                cacheService.setPinned(url, true);
			                            } else {
			                                cacheService.setStatus(url, CacheItem.CacheState.NONE);
			                            }
			                            changed = true;
			                        }
			                    }
			                    CacheItem.CacheState cacheState = cacheItem.state;
			                    if (networkConnected && (cacheState == CacheItem.CacheState.QUEUED)) {
				                    if (item.isRemote() && !item.type.isLiveStream()) {
				                        cacheService.download(item.uri, false);
				                    }
			                    } else if ( (cacheState == CacheItem.CacheState.PLAYING) || (cacheState == CacheItem.CacheState.STREAMING) ) {
			                        if (!playingThisPlaylist || !isCurrent) {
			                            cacheService.setStatus(url, CacheItem.CacheState.STOPPED);
			                            changed = true;
			                        }
			                    }
			                }
			                // The current item's cache state follows the service: STREAMING or
			                // PLAYING while playing, PAUSED while paused, and unchanged otherwise.
			                if (playingThisPlaylist && isCurrent) {
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        cacheService.setStatus(url, CacheItem.CacheState.STREAMING);
                                    } else {
                                        cacheService.setStatus(url, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                } else if (audioService.isPaused()) {
			                        cacheService.setStatus(url, CacheItem.CacheState.PAUSED);
			                        changed = true;
			                    }
			                }
		                }
		            }
                } else {
			        // Without a service only the file checks run; queued downloads and play states
			        // are left for a later sync.
			        int size = playlist.size();
			        int i;
		            for (i = 0; i < size; ++i) {
		                if (isCancelled()) {
		                    break;
		                }
		                AudioItem item = playlist.getItem(i);
		                if (item != null) {
			                String url = item.uri;
			                if (cacheService.isInCacheMap(url)) {
			                    CacheItem cacheItem = cacheService.getCacheItem(url);
			                    if (cacheItem.available) {
			                        if (!cacheReadable ||
			                          !isCachedFileValid(cacheItem.fileName)) {
			                            cacheService.setPinned(url, false);
			                            changed = true;
			                        }
			                    } else {
			                        if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
			                            if (cacheReadable && isCachedFileValid(cacheItem.fileName)) {
			                                cacheService.setPinned(url, true);
			                            } else {
			                                cacheService.setStatus(url, CacheItem.CacheState.NONE);
			                            }
			                            changed = true;
			                        }
			                    }
			                }
		                }
		            }
                }
            }
            // True when any cache state changed, telling onPostExecute whether to redraw.
            return changed;
		}

        @Override
        protected void onPostExecute(Object result) {
            // The result is the Boolean from doInBackground. A cancelled task does not redraw,
            // because onStop may have already detached the adapter's cache.
            boolean changed = (Boolean) result;
            if ( !isCancelled() ) {
                if (changed && (recyclerView != null) ) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

		@Override
		protected void onCancelled() {
		}
	}

    /**
     * Bind to the audio services and register the broadcast receivers.
     */
    @Override
    public void onStart() {
        super.onStart();
        // Binds with the START action only when neither bound nor binding. The cache service is
        // both started and bound on the first start; when it is already connected, its cache files
        // are selected again. Each receiver is registered only when its field is null.
        streamMode = PodcastPreferences.getPlayerMode(this);
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (serviceBound == false) {
            if (serviceBinding == false) {
                serviceBinding = true;
                Intent intent = new Intent(
                	"briverel.quran.misharialbaghli.audio.action.START", null, this, AudioService.class);
                intent.putExtra("briverel.quran.misharialbaghli.extra.PLAYER_TYPE", 2);
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            }
        }
        if ( (cacheConnected == false) && (cacheStarted == false) ) {
            cacheStarted = true;
            // The cache service is started as well as bound so that it keeps
            // downloading when the activity goes away.
            Intent intent = new Intent(
              "briverel.quran.misharialbaghli.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            startService(intent);
            // BIND_IMPORTANT raises the cache service's priority to that of this activity while it
            // is bound.
            bindService(intent, cacheConnection, Context.BIND_IMPORTANT | Context.BIND_AUTO_CREATE);
        } else if ( (cacheConnected == true) && (cacheService != null) ) {
            cacheService.selectCache("audio_cache.dat");
            cacheService.preloadCache("Podcast_1579352017_56e1f3a31d_cache.dat");
        }
        if (cacheReceiver == null) {
            // Cache events handled by AudioCacheServiceReceiver; CATEGORY_DEFAULT is added to each
            // filter here, so an intent that carries that category still matches.
            IntentFilter intentFilter = new IntentFilter("briverel.quran.misharialbaghli.AudioCache.broadcast.DOWNLOADED");
            intentFilter.addAction("briverel.quran.misharialbaghli.AudioCache.broadcast.STATUS_CHANGE");
            intentFilter.addAction("briverel.quran.misharialbaghli.AudioCache.broadcast.ALREADY_IN_CACHE");
            intentFilter.addAction("briverel.quran.misharialbaghli.AudioCache.broadcast.DELETED");
            intentFilter.addAction("briverel.quran.misharialbaghli.AudioCache.broadcast.LOADED");
            intentFilter.addAction("briverel.quran.misharialbaghli.AudioCache.broadcast.CANCELLED");
            intentFilter.addAction("briverel.quran.misharialbaghli.AudioCache.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            if (cacheReceiver != null) {
                localBroadcastManager.registerReceiver(cacheReceiver, intentFilter);
            }
        }
        if (audioReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("briverel.quran.misharialbaghli.broadcast.STATE_CHANGED");
            intentFilter.addAction("briverel.quran.misharialbaghli.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("briverel.quran.misharialbaghli.broadcast.POSITION_CHANGED");
            intentFilter.addAction("briverel.quran.misharialbaghli.broadcast.TRACK_CHANGED");
            intentFilter.addAction("briverel.quran.misharialbaghli.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                localBroadcastManager.registerReceiver(audioReceiver, intentFilter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("briverel.quran.misharialbaghli.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("briverel.quran.misharialbaghli.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("briverel.quran.misharialbaghli.Podcast_1579352017_56e1f3a31d.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("briverel.quran.misharialbaghli.Podcast_1579352017_56e1f3a31d.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("briverel.quran.misharialbaghli.Podcast_1579352017_56e1f3a31d.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("briverel.quran.misharialbaghli.Podcast_1579352017_56e1f3a31d.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("briverel.quran.misharialbaghli.Podcast_1579352017_56e1f3a31d.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }
    }

    /**
     * Save the playlist, unbind from the services and unregister the receivers.
     */
    @Override
    public void onStop() {
        // Saves the playlist unless a save is already running, cancels the sync, unbinds both
        // services and unregisters all receivers. The cache save is requested before the unbind,
        // while cacheService still refers to the bound service.
        super.onStop();
        if (playlistExpandable && !Podcast_1579352017_56e1f3a31d_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }
        if (syncTask != null) {
            syncTask.cancel(true);
            syncTask = null;
        }
        if (serviceBound || serviceBinding) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        PlaylistAdapter audioAdapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (audioAdapter != null) {
            // The adapter drops the cache before unbinding, so rows cannot query a service this
            // screen no longer holds.
            audioAdapter.setCache(null);
        }
        AudioCacheService.requestSaveCache(this, cacheService);
        if (cacheConnected || cacheStarted) {
            unbindService(cacheConnection);
            cacheConnected = false;
            cacheStarted = false;
            cacheService = null;
        }
        if (cacheReceiver != null) {
            localBroadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }
        if (audioReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        trackTitleView = null;
        seekBar = null;
        // Also clears progressActive, so the next menu creation does not restore a progress
        // indicator that onStop dismissed.
        hideRefreshProgress();
    }

    private int toolbarSwatchColor;

    /**
     * Remember the toolbar swatch color.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int titleColor) {
        // -1 is ignored, so a missing swatch never overwrites a stored color.
        if (swatchColor != -1) {
            this.toolbarSwatchColor = swatchColor;
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Every broadcast is ignored unless the service plays this playlist, which also keeps
            // audioService non-null in the branches below.
            String action = intent.getAction();
            if (isPlayingThisPlaylist() == false) {
                return;
            }
            if ("briverel.quran.misharialbaghli.broadcast.STATE_CHANGED".equals(action)) {
                intent.getStringExtra("briverel.quran.misharialbaghli.extra.STATE");
                intent.getIntExtra("briverel.quran.misharialbaghli.extra.PLAYER_TYPE", 0);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("briverel.quran.misharialbaghli.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("briverel.quran.misharialbaghli.extra.SEEK_POSITION", 0);
                    // The maximum is set from the service's duration before the progress, so the
                    // new position is not clamped to an earlier track's length.
                    seekBar.setMax(audioService.getDuration());
                    seekBar.setProgress(position);
                    setCurrentTimeText(Util.formatMillis(position));
                }
            } else if ("briverel.quran.misharialbaghli.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            } else if ("briverel.quran.misharialbaghli.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("briverel.quran.misharialbaghli.broadcast.ERROR".equals(action)) {
                // Errors replace the status text in the title view and are kept for instance
                // state.
                String message = intent.getStringExtra("briverel.quran.misharialbaghli.extra.ERROR_MESSAGE");
                if (message != null) {
                    setStatusText(message);
                }
            }
        }

    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // A status change redraws the list, and a deletion shows a toast only for a URI in
            // this playlist. A LOADED broadcast for either of this screen's cache files starts a
            // sync and redraws, and errors with non-empty text show as toasts.
            String action = intent.getAction();
            if ("briverel.quran.misharialbaghli.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ( "briverel.quran.misharialbaghli.AudioCache.broadcast.DOWNLOADED".equals(action) ||
              "briverel.quran.misharialbaghli.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action) ) {
            	String url = intent.getStringExtra("briverel.quran.misharialbaghli.extra.FROM_URI");
                if ( (url != null) && (url.length() > 0) && (playlist != null) ) {
	                playlist.indexOfUri(url);
                }
            } else if ( "briverel.quran.misharialbaghli.AudioCache.broadcast.DELETED".equals(action) ) {
            	String url = intent.getStringExtra("briverel.quran.misharialbaghli.extra.FROM_URI");
                if ( (url != null) && (url.length() > 0) &&
                  (playlist != null) && (playlist.indexOfUri(url) != -1) ) {
	                String toastMessage = getString(R.string.downloaded_file_deleted);
	                Toast.makeText(Podcast_1579352017_56e1f3a31d.this, toastMessage, Toast.LENGTH_LONG).show();
                }
            } else if ( "briverel.quran.misharialbaghli.AudioCache.broadcast.LOADED".equals(action) ) {
                String filename = intent.getStringExtra("briverel.quran.misharialbaghli.extra.FILENAME");
                if ( (filename != null) && (filename.equals("audio_cache.dat") || filename.equals("Podcast_1579352017_56e1f3a31d_cache.dat") ) ) {
                    startSyncTask();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            } else if ("briverel.quran.misharialbaghli.AudioCache.broadcast.CANCELLED".equals(action)) {
            } else if ("briverel.quran.misharialbaghli.AudioCache.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("briverel.quran.misharialbaghli.extra.ERROR_MESSAGE");
                if ( (message != null) && (message.length() > 0) ) {
                    Toast.makeText(Podcast_1579352017_56e1f3a31d.this, message, Toast.LENGTH_LONG).show();
                }
          }
        }

    }

	public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("briverel.quran.misharialbaghli.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("briverel.quran.misharialbaghli.SetRingtoneService.ERROR".equals(action)) {
            }
        }

    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // LOADED and EXPANDED both adopt the manager's current playlist with repeat OFF and
            // the resolved shuffle mode, then sync the service, refresh the list and menu, and
            // only LOADED saves again. NOT_LOADED falls back to expanding from resources, and an
            // ERROR_EXPANDING status hides the progress.
            String action = intent.getAction();
            if ("briverel.quran.misharialbaghli.Podcast_1579352017_56e1f3a31d.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the field is replaced, so it compares against the previous
                // playlist: true when the service has no playlist or already plays this one.
                boolean playerActive = (audioService != null) &&
                  ( (audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist) );
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = resolveShuffleMode();
                Playlist newPlaylist = Podcast_1579352017_56e1f3a31d_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    updateListAdapter();
                    // Saved after loading; after expansion no save is needed, since the expansion
                    // was requested with SAVE_AFTER_EXPANDING.
                    savePlaylist();
                    if (playerActive) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
            } else if ("briverel.quran.misharialbaghli.Podcast_1579352017_56e1f3a31d.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("briverel.quran.misharialbaghli.Podcast_1579352017_56e1f3a31d.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean playerActive = (audioService != null) &&
                  ( (audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist) );
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = resolveShuffleMode();
                Playlist newPlaylist = Podcast_1579352017_56e1f3a31d_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    updateListAdapter();
                    if (playerActive) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
                hideRefreshProgress();
            } else if ("briverel.quran.misharialbaghli.Podcast_1579352017_56e1f3a31d.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("briverel.quran.misharialbaghli.Podcast_1579352017_56e1f3a31d.PlaylistManager.broadcast.ERROR".equals(action)) {
                PlaylistStatus status;
                String statusString = intent.getStringExtra("briverel.quran.misharialbaghli.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // PlaylistStatus.valueOf throws IllegalArgumentException for a name that is
                    // not one of its constants.
                    status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is retaining an instance across a configuration change; onPause
        // sets it back to false.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The item is saved only while a fetch is pending, and the scroll offset is read from the
        // live dialog only while it is open. Every key must match what onCreate reads, including
        // LastBad7Html and StartProgressWhenActionReady.
        super.onSaveInstanceState(outState);
        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && (trackInfoView != null) ) {
            ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressActive);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
    }

}

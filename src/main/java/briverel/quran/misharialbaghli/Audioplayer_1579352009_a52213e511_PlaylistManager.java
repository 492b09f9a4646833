package briverel.quran.misharialbaghli;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Handles load, expand and save requests one at a time on a worker thread. Cancel requests are
 * acted on in onStartCommand, so they reach the task that is already running.
 */
public class Audioplayer_1579352009_a52213e511_PlaylistManager extends IntentService
{
	/**
	 * Static, so the current playlist outlives this service instance and is shared with other
	 * classes through getLoadedPlaylist and setLoadedPlaylist.
	 */
	private static Playlist loadedPlaylist;

	private volatile Playlist.PlaylistFile loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Volatile because onStartCommand writes these on the main thread while onHandleIntent reads
	 * them on the worker thread.
	 */
	private volatile boolean cancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	// used to send the results as local broadcasts
	private LocalBroadcastManager broadcastManager;

	private final static String prefix = "briverel.quran.misharialbaghli.Audioplayer_1579352009_a52213e511.PlaylistManager.";
	/**
	 * Extra keys use a different prefix from actions and broadcasts, so senders and receivers must
	 * use these exact keys.
	 */
	private final static String extraPrefix = "briverel.quran.misharialbaghli.PlaylistManager.extra.";
	private final static String prefsName = "briverel.quran.misharialbaghli.Audioplayer_1579352009_a52213e511.PlaylistManager";

	/* actions for PlaylistManager service */
	private final static String ACTION_LOAD = prefix + "action.LOAD";
	private final static String ACTION_EXPAND = prefix + "action.EXPAND";
	private final static String ACTION_SAVE = prefix + "action.SAVE";
	private final static String ACTION_CANCEL = prefix + "action.CANCEL";

	private final static String  EXTRA_FILENAME = extraPrefix + "FILENAME";
	private final static String  EXTRA_DESCRIPTIONS_RES_ID = extraPrefix + "DESCRIPTIONS_RES_ID";
	private final static String  EXTRA_TRACK_TYPES_RES_ID = extraPrefix + "TRACK_TYPES_RES_ID";
	private final static String  EXTRA_FILES_RES_ID = extraPrefix + "FILES_RES_ID";
	private final static String  EXTRA_TITLES_RES_ID = extraPrefix + "TITLES_RES_ID";
	private final static String  EXTRA_PLAYLIST_ID = extraPrefix + "PLAYLIST_ID";
	private final static String  EXTRA_MAX_AGE_MILLISECS = extraPrefix + "MAX_AGE_MILLISECS";

	private final static String  EXTRA_STATUS = extraPrefix + "STATUS";
	/**
	 * If true will save the Playlist to the file after it has been expanded
	 */
	private final static String  EXTRA_SAVE_AFTER_EXPANDING = extraPrefix + "SAVE_AFTER_EXPANDING";

	/* actions for PlaylistManager broadcasts */
	private final static String BROADCAST_ERROR = prefix + "broadcast.ERROR";
	private final static String BROADCAST_PLAYLIST_SAVED = prefix + "broadcast.PLAYLIST_SAVED";
	private final static String BROADCAST_PLAYLIST_LOADED = prefix + "broadcast.PLAYLIST_LOADED";
	private final static String BROADCAST_PLAYLIST_EXPANDED = prefix + "broadcast.PLAYLIST_EXPANDED";
	private final static String BROADCAST_PLAYLIST_NOT_LOADED = prefix + "broadcast.PLAYLIST_NOT_LOADED";

	public Audioplayer_1579352009_a52213e511_PlaylistManager()
	{
		super("Audioplayer_1579352009_a52213e511_PlaylistManager");
	}

	/**************************************************************************
	 *              METHODS THAT CREATE INTENTS TO START THE SERVICE
	 **************************************************************************/

	static Intent createLoadIntent(final Context c, String filename)
	{
		final Intent i = new Intent(ACTION_LOAD, null, c, Audioplayer_1579352009_a52213e511_PlaylistManager.class);
		i.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 turns off the age check, so this load accepts a file saved at any time.
		i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return i;
	}

	public static String getPrefix()
	{
		return prefix;
	}

	/**************************************************************************
	 *                   METHODS THAT PERFORM THE WORK
	 **************************************************************************/

	/**
	 * Tries to load the playlist from filename if it was saved within the given tolerance
	 */
	private Playlist loadPlaylist(String filename, long toleranceMillisecs)
	{
		Playlist p = null;
		loader = new Playlist.PlaylistFile();

		if(loader != null)
		{
			try
			{
				/* load the file */
				long now = System.currentTimeMillis();
				loader.read(this, filename);

				/* nothing more to do if the load was cancelled or failed */
				if(loader.isCancelled() || loader.hasFailed())
					return p;

				/* if loaded, check the time of saving it so that we can determine whether to continue */
				long then = loader.timestamp;
				long diff = now - then;
				long tolerance = toleranceMillisecs;
				// With a tolerance of 86400000 ms (one day), a file saved 90000000 ms ago is
				// STALE. A negative diff, where the saved time is after now, is also STALE.
				if(tolerance > 0 && (diff < 0 || diff > tolerance))
				{
					setStatus(PlaylistStatus.STALE);
					return p;
				}

				/* build the playlist */
				p = loader.toPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				AudioService.playlistLoaded(p);
			}
			catch(FileNotFoundException fnf)
			{
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch(IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return p;
	}

	private void broadcastSaved(String filename)
	{
		Intent i = new Intent();
		i.setAction(BROADCAST_PLAYLIST_SAVED);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(i);
	}

	private void broadcastError(String filename, String playlistId)
	{
		Intent i = new Intent();
		i.setAction(BROADCAST_ERROR);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		// The status is read at send time, so callers must call setStatus before broadcastError.
		i.putExtra(EXTRA_STATUS, status.name());
		if(filename != null)
			i.putExtra(EXTRA_FILENAME, filename);
		if(playlistId != null)
			i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(i);
	}

	private void putStatus(String name, PlaylistStatus status)
	{
		SharedPreferences p = getSharedPreferences(prefsName, MODE_PRIVATE);

		if(p != null)
		{
			SharedPreferences.Editor e = p.edit();
			if(e != null)
			{
				e.putString(name, status.name());
				// commit writes synchronously, so getStatus from another component sees the new
				// value as soon as setStatus returns.
				e.commit();
			}
		}
	}

	/**
	 * Saves the given Playlist to filename.  A null Playlist or an empty or null filename
	 * is reported as an error.
	 */
	private void savePlaylist(Playlist p, String filename)
	{
		if((p == null) || (filename == null) || "".equals(filename))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

		setStatus(PlaylistStatus.SAVING);
		// Replaces the loader, so a later cancel or onDestroy acts on this save rather than on an
		// earlier load.
		loader = new Playlist.PlaylistFile(p);
		if(loader == null)
			return;

		try
		{
			loader.write(this, filename);
			setStatus(PlaylistStatus.SAVED);
			broadcastSaved(filename);
		}
		catch(IOException e)
		{
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * Saves status to instance and to persistent storage
	 */
	private void setStatus(PlaylistStatus newStatus)
	{
		// Status is also persisted because the static isLoading, isSaving and isExpanding read it
		// from preferences, not from this instance. The value stays after the service stops, so
		// those checks report the state of the last operation.
		status = newStatus;
		putStatus("STATUS", status);
	}

	/**************************************************************************
	 *                 METHODS FOR ANYONE WHO WANTS TO USE THIS SERVICE
	 **************************************************************************/

	static Playlist getLoadedPlaylist()
	{
		return loadedPlaylist;
	}

	static void setLoadedPlaylist(Playlist p)
	{
		loadedPlaylist = p;
	}

	/**
	 * Returns whether the PlaylistManager service is running (by checking the state of the last operation it did) and
	 * if it is expanding.
	 */
	static boolean isExpanding(final ContextWrapper c)
	{
		return (getStatus(c) == PlaylistStatus.EXPANDING);
	}

	/**
	 * Returns whether the PlaylistManager service is running (by checking the state of the last operation it did) and
	 * if it is loading or expanding.
	 */
	static boolean isLoading(final ContextWrapper c)
	{
		PlaylistStatus status = getStatus(c);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Returns whether the PlaylistManager service is running (by checking the state of the last operation it did) and
	 * if it is saving or expanding.
	 */
	static boolean isSaving(final ContextWrapper c)
	{
		PlaylistStatus status = getStatus(c);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	static PlaylistStatus getStatus(final ContextWrapper c)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences p = c.getSharedPreferences(prefsName, MODE_PRIVATE);
		if((p != null) && (p.contains("STATUS")))
		{
			// The stored string must be a PlaylistStatus name. Renaming a constant makes valueOf
			// throw for values already stored.
			status = PlaylistStatus.valueOf(p.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	/**************************************************************************
	 *                       OVERRIDE INTENTSERVICE METHODS
	 **************************************************************************/

	@Override
	public void onCreate()
	{
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// While SAVING, the file is not marked CANCELLED; only other reads or writes are cut off
		// here.
		if(status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning()))
			loader.state = Playlist.PlaylistFile.State.CANCELLED;
		if(expander != null && (expander.isPending() || expander.isRunning()))
			expander.cancel();
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if(intent == null)
			return;

		final String action = intent.getAction();
		if(ACTION_LOAD.equals(action))
		{
			/* load the playlist given by EXTRA_FILENAME */
			Playlist p = null;
			setStatus(PlaylistStatus.LOADING);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// Without the extra, the age limit is one day. createLoadIntent always sets it to 0.
			final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
			if( (filename != null) && (!"".equals(filename)) )
			{
				// Checked after loading because a cancel can arrive through onStartCommand while
				// the file is being read.
				p = loadPlaylist(filename, maxAgeMillisecs);

				// stop here if loading or expanding was cancelled
				if( cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()) )
				{
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
			}
			else
			{
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}

			// no playlist loaded, tell the listeners
			if(p == null)
			{
				// The status extra carries the reason set by loadPlaylist (NOT_FOUND, STALE or
				// ERROR_LOADING). It is still LOADING if the file failed without an exception.
				Intent i = new Intent();
				i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
				i.addCategory(Intent.CATEGORY_DEFAULT);
				i.putExtra(EXTRA_STATUS, status.name());
				i.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(i);
				return;
			}

			/* load was a success, broadcast result to listeners */
			if(p != null)
			{
				Intent i = new Intent();
				i.setAction(BROADCAST_PLAYLIST_LOADED);
				i.addCategory(Intent.CATEGORY_DEFAULT);
				// Set before sending, so receivers that call getLoadedPlaylist see the new
				// playlist.
				loadedPlaylist = p;
				i.putExtra(EXTRA_FILENAME, filename);
				i.putExtra(EXTRA_PLAYLIST_ID, p.id);
				broadcastManager.sendBroadcast(i);
			}
		}
		else if(ACTION_EXPAND.equals(action))
		{
			/* expand the loaded playlist, optionally saving it also */
			Playlist p = null;
			setStatus(PlaylistStatus.EXPANDING);
			Playlist origPlaylist = loadedPlaylist;
			/* nothing to expand without a loaded playlist */
			if(origPlaylist == null)
			{
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			// Kept so error broadcasts can name the playlist, even though loadedPlaylist is
			// replaced on success.
			String origPlaylistId = origPlaylist.id;

			// Resource ids default to 0, which names no resource, so callers must supply all four
			// arrays.
			final int descriptions_res_id = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			final int track_types_res_id = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			final int files_res_id = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			final int titles_res_id = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// A null filename passes this test; savePlaylist then reports it as ERROR_SAVING.
			final boolean saveAfterExpanding = !"".equals(filename) &&
					intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

			/* expand the playlist */
			if(cancelled)
			{
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, origPlaylistId);
				return;
			}
			else if(origPlaylist != null)
			{
				Resources r = getResources();
				if(r != null)
				{
					// The expander starts from the original playlist's id and title.
					expander = new Playlist.PlaylistExpander(origPlaylist.id, origPlaylist.title);
					if(expander != null)
					{
						final String[] descriptions = r.getStringArray(descriptions_res_id);
						final String[] trackTypes = r.getStringArray(track_types_res_id);
						final String[] trackFiles = r.getStringArray(files_res_id);
						final String[] trackTitles = r.getStringArray(titles_res_id);

						/* set the preserved playlist level fields in the new Playlist */
						expander.description = origPlaylist.description;
						expander.category = origPlaylist.category;
						expander.author = origPlaylist.author;
						expander.language = origPlaylist.language;

						// expand takes files, titles, descriptions and types in that order, not
						// the order the arrays are read above.
						p = expander
								.addTracks(trackFiles, trackTitles, descriptions, trackTypes)
								.build();
					}
				}
			}

			/* stop here if expanding was cancelled */
			if(expander != null && expander.isCancelled())
			{
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, origPlaylistId);
				return;
			}

			/* if expand was successful, set it as the loaded playlist, broadcast it and optionally save it */
			if(p != null)
			{
				setStatus(PlaylistStatus.EXPANDED);
				AudioService.playlistExpanded(p);
				Intent i;
				if(p != null)
				{
					i = new Intent();
					i.setAction(BROADCAST_PLAYLIST_EXPANDED);
					i.addCategory(Intent.CATEGORY_DEFAULT);
					loadedPlaylist = p;
					i.putExtra(EXTRA_PLAYLIST_ID, p.id);
					broadcastManager.sendBroadcast(i);
				}

				/* only save if expand was successful and filename has a valid string */
				if(saveAfterExpanding)
					savePlaylist(p, filename);
			}
			else
			{
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, origPlaylistId);
			}
		}
		else if(ACTION_SAVE.equals(action))
		{
			/* save the loaded playlist to filename */
			setStatus(PlaylistStatus.SAVING);
			// Saves the static loaded playlist. A null one is reported as ERROR_SAVING.
			savePlaylist(loadedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
		}
		else if(ACTION_CANCEL.equals(action))
		{
			/* ignore for now as it is handled by onStartCommand */
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if(intent != null)
		{
			final String action = intent.getAction();
			if(ACTION_CANCEL.equals(action))
			{
				/* stop current task, time consuming tasks must check cancelled periodically */
				cancelled = true;
				if(loader != null)
					loader.state = Playlist.PlaylistFile.State.CANCELLED;
				if(expander != null)
					expander.cancel();

				// Stops the service after cancelling; onDestroy then cancels any loader or
				// expander that is still active.
				stopSelf();
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}
}

/*
 * Loads a saved playlist from app-private storage, expands the current playlist with tracks taken
 * from string-array resources, and saves playlists back to storage, reporting each outcome through
 * local broadcasts. Load, expand and save requests run one at a time on the IntentService worker
 * thread in onHandleIntent. A cancel request is acted on in onStartCommand on the main thread by
 * setting flags that the worker checks after each long step. The static currentPlaylist is shared
 * across requests: a successful load or expand replaces it, expand reads it, and save writes it.
 * Every step records a PlaylistStatus in shared preferences, which other components read through
 * getStatus and the is... helpers.
 */
package com.galribex.completequranmp3offline;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.galribex.completequranmp3offline.Playlist.PlaylistExpander;
import com.galribex.completequranmp3offline.Playlist.PlaylistFile;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio76018_PlaylistManager extends IntentService
{
	/**
	 * Actions are built from the static getActionPrefix method so they can be computed in static
	 * field initializers.
	 */
	private		static		final		String				ACTION_LOAD =	getActionPrefix() +
																			"action.LOAD";
	private		static		final		String				ACTION_EXPAND =	getActionPrefix() +
																			"action.EXPAND";
	private		static		final		String				ACTION_SAVE =	getActionPrefix() +
																			"action.SAVE";
	private		static		final		String				ACTION_CANCEL =	getActionPrefix() +
																			"action.CANCEL";

	/**
	 * Results go out through LocalBroadcastManager, so only receivers registered inside this app's
	 * process get them.
	 */
	private		static		final		String				BROADCAST_ERROR = 	getActionPrefix() +
																				"broadcast.ERROR";
	private		static		final		String				BROADCAST_PLAYLIST_LOADED =
																				getActionPrefix() +
																				"broadcast.PLAYLIST_LOADED";
	private		static		final		String				BROADCAST_PLAYLIST_NOT_LOADED =
																				getActionPrefix() +
																				"broadcast.PLAYLIST_NOT_LOADED";
	private		static		final		String				BROADCAST_PLAYLIST_EXPANDED =
																				getActionPrefix() +
																				"broadcast.PLAYLIST_EXPANDED";
	private		static		final		String				BROADCAST_PLAYLIST_SAVED =
																				getActionPrefix() +
																				"broadcast.PLAYLIST_SAVED";

	/**
	 * These extra keys are used both on request intents and on result broadcasts; EXTRA_FILENAME
	 * and EXTRA_PLAYLIST_ID appear in both.
	 */
	public		static 		final 		String				EXTRA_PLAYLIST_ID = 
																				"com.galribex.completequranmp3offline." +
																				"PlaylistManager.extra.PLAYLIST_ID";
	public		static 		final 		String				EXTRA_FILENAME = 
																				"com.galribex.completequranmp3offline." +
																				"PlaylistManager.extra.FILENAME";
	public		static		final		String				EXTRA_SAVE_AFTER_EXPANDING =
																				"com.galribex.completequranmp3offline." +
																				"PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public		static		final		String				EXTRA_STATUS = 
																				"com.galribex.completequranmp3offline." +
																				"PlaylistManager.extra.STATUS";
	public		static		final		String				EXTRA_MAX_AGE_MILLISECS = 
																				"com.galribex.completequranmp3offline." +
																				"PlaylistManager.extra.MAX_AGE_MILLISECS";
	/**
	 * Ids of the string-array resources read during expand; each defaults to 0 when the request
	 * omits it.
	 */
	public		static		final		String				EXTRA_FILES_RES_ID = 
																				"com.galribex.completequranmp3offline." +
																				"PlaylistManager.extra.FILES_RES_ID";
	public		static		final		String				EXTRA_DESCRIPTIONS_RES_ID = 
																				"com.galribex.completequranmp3offline." +
																				"PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public		static		final		String				EXTRA_TITLES_RES_ID = 
																				"com.galribex.completequranmp3offline." +
																				"PlaylistManager.extra.TITLES_RES_ID";
	public		static		final		String				EXTRA_TRACK_TYPES_RES_ID = 
																				"com.galribex.completequranmp3offline." +
																				"PlaylistManager.extra.TRACK_TYPES_RES_ID";

	/**
	 * Preferences file where setStatus persists the latest status, so other components can query
	 * it without binding to the service.
	 */
	private		static		final		String				SHARED_PREFERENCES_NAME =		"com.galribex." +
																							"completequranmp3offline." +
																							"Audio76018" +
																							".PlaylistManager";
	private		static		final		String				KEY_STATUS =					"STATUS";
	/**
	 * 24 * 60 * 60 * 1000 = 86,400,000 ms, applied only when a load request carries no
	 * EXTRA_MAX_AGE_MILLISECS.
	 */
	private		static		final		long				MAX_AGE_MILLISECS_DEFAULT =		24 * 60 * 60 * 1000;
																// 24 hours
	private		volatile		PlaylistFile				playlistFile;
	private		volatile		PlaylistExpander			playlistExpander;
	private		volatile		PlaylistStatus				status =				PlaylistStatus.UNKNOWN;
	/**
	 * Only a cancel request sets this, and nothing here clears it, so it stays set for the rest of
	 * this service instance.
	 */
	private		volatile		boolean						cancelled;
	private							LocalBroadcastManager	broadcastManager;
	/**
	 * Static so the playlist outlives each short-lived service instance and can be shared with
	 * other classes in the package.
	 */
	private static				Playlist					currentPlaylist;

	public Audio76018_PlaylistManager()
	{
		super("Audio76018_PlaylistManager");
	}
	
	static void setPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}

	static Playlist getPlaylist()
	{
		return currentPlaylist;
	}
	
	@Override
	public void onCreate()
	{
		super.onCreate();

		this.broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// The playlist file is left alone while a save is under way, so shutdown does not mark an
		// in-progress write as cancelled.
		if (this.status != PlaylistStatus.SAVING)
		{
			if (playlistFile != null)
			{
				if (playlistFile.state == PlaylistFile.FileState.LOADING ||
					playlistFile.state == PlaylistFile.FileState.SAVING)
				{
					playlistFile.state = PlaylistFile.FileState.CANCELLED;
				}
			}
		}

		if (playlistExpander != null)
		{
			if (playlistExpander.state ==
					PlaylistExpander.ExpanderState.PENDING ||
				playlistExpander.state ==
					PlaylistExpander.ExpanderState.RUNNING)
			{
				playlistExpander.cancel();
			}
		}
		
		super.onDestroy();
	}

	/**
	 * Runs on the main thread before the intent is queued, so a cancel takes effect even while
	 * onHandleIntent is busy with earlier work; the cancel intent still reaches the queue and is
	 * ignored there.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		String action;

		if (intent != null)
		{
			action = intent.getAction();
			if (ACTION_CANCEL.equals(action))
			{
				this.cancelled = true;
				if (playlistFile != null)
					playlistFile.state = PlaylistFile.FileState.CANCELLED;
				if (playlistExpander != null)
					playlistExpander.cancel();
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		Playlist						playlist;
		Playlist						playlistToExpand;
		String							action;
		String							playlistId;
		String							filename;
		long							maxAgeMillisecs;
		Resources						resources;
		String[]						fileNames;
		String[]						descriptions;
		String[]						trackTypes;
		String[]						titles;
		int								filesResId;
		int								descriptionsResId;
		int								titlesResId;
		int								trackTypesResId;
		boolean							saveAfterExpanding;

		if (intent != null)
		{
			action = intent.getAction();
			if (ACTION_LOAD.equals(action))
			{
				playlist = null;
				
				setStatus(PlaylistStatus.LOADING);

				filename = intent.getStringExtra(EXTRA_FILENAME);
				
				maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
					MAX_AGE_MILLISECS_DEFAULT);
				// A missing or empty filename fails at once with ERROR_LOADING, and nothing is
				// read.
				if (filename == null || "".equals(filename))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else
				{
					playlist = loadPlaylist(filename, maxAgeMillisecs);
					// Cancellation is checked after the load returns, so a playlist read during a
					// cancel is discarded and currentPlaylist is left unchanged, although
					// loadPlaylist may already have passed it to AudioService.
					if (this.cancelled ||
						(this.playlistFile != null &&
						 this.playlistFile.isCancelled()) ||
						(this.playlistExpander != null &&
						 this.playlistExpander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else
					{
						if (playlist != null)
						{
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							this.broadcastManager.sendBroadcast(broadcastIntent);
						}
						else
						{
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The status shows why no playlist came back: STALE, NOT_FOUND or
							// ERROR_LOADING, or still LOADING when the file ended in an error
							// state without throwing.
							broadcastIntent.putExtra(EXTRA_STATUS, this.status.name());
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							this.broadcastManager.sendBroadcast(broadcastIntent);
						}
					}
				}
			}
			else if (ACTION_EXPAND.equals(action))
			{
				playlist = null;

				setStatus(PlaylistStatus.EXPANDING);

				// Expanding always starts from the shared playlist, so a load or setPlaylist must
				// come first.
				playlistToExpand = currentPlaylist;
				if (playlistToExpand == null)
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
				else
				{
					// The id is captured here so the error broadcasts further down can name the
					// playlist.
					playlistId = playlistToExpand.id;
					filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					filename = intent.getStringExtra(EXTRA_FILENAME);
					// An empty filename disables the follow-up save; a null filename passes this
					// test, and savePlaylist then reports ERROR_SAVING.
					saveAfterExpanding = (!"".equals(filename) &&
							intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,
								false));
					if (this.cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistToExpand.id);
					}
					else if (playlistToExpand != null)
					{
						resources = getResources();
						if (resources != null)
						{
							// The expander is kept in a field so a cancel request or onDestroy can
							// stop it while addTracks is running.
							this.playlistExpander = new PlaylistExpander(
								playlistToExpand.id,
								playlistToExpand.name);
							
							if (this.playlistExpander != null)
							{
								fileNames = resources.getStringArray(filesResId);
								descriptions = resources.getStringArray(descriptionsResId);
								titles = resources.getStringArray(titlesResId);
								trackTypes = resources.getStringArray(trackTypesResId);
								// Copying the track index, play mode, position and play state lets
								// the expanded playlist resume where the old one was.
								this.playlistExpander.trackIndex = playlistToExpand.trackIndex;
								this.playlistExpander.playMode = playlistToExpand.playMode;
								this.playlistExpander.trackPosition = playlistToExpand.trackPosition;
								this.playlistExpander.playState = playlistToExpand.playState;
								playlist = playlistExpander.addTracks(fileNames,
									titles,
									descriptions,
									trackTypes)
								.build();
							}
						}
					}
					// Checked again after building, because a cancel can arrive while tracks are
					// being added.
					if ((this.playlistExpander != null && 
							this.playlistExpander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if (!this.cancelled)
					{
						if (playlist != null)
						{
							setStatus(PlaylistStatus.EXPANDED);
							// The player gets the expanded playlist before the static playlist is
							// replaced with it.
							AudioService.onPlaylistExpanded(playlist);
							if (playlist != null)
							{
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								currentPlaylist = playlist;
								broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								this.broadcastManager.sendBroadcast(broadcastIntent);
							}
							// The save runs synchronously on this worker thread, so the status
							// moves from EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
							if (saveAfterExpanding)
							{
								savePlaylist(playlist, filename);
							}
						}
						else
						{
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistId);
						}
					}
				}
			}
			else if (ACTION_SAVE.equals(action))
			{
				// SAVING is recorded before the write starts, so onDestroy leaves the file state
				// alone.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist,
						intent.getStringExtra(EXTRA_FILENAME));
			}
			else if (ACTION_CANCEL.equals(action))
			{
				// Handled in onStartCommand
			}
		}
	}

	/**
	 * Returns a playlist only when the file loads without cancel or error and passes the age test;
	 * otherwise it returns null and leaves the reason in status.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs)
	{
		Playlist						playlist = null;
		long							currentTime, oldTime;

		this.playlistFile = new PlaylistFile();

		if (this.playlistFile != null)
		{
			try
			{
				// The time is taken before reading, so the file's age is measured from when the
				// request began.
				currentTime = System.currentTimeMillis();
				this.playlistFile.load(this, filename);
				if (!playlistFile.isCancelled() &&
					playlistFile.state != PlaylistFile.FileState.ERROR)
				{
					// Example: timestamp 1,000,000 and current time 1,500,000 give an age of
					// 500,000, within the default 86,400,000, so the result is FRESH. A timestamp
					// later than the current time gives a negative age, which is STALE unless the
					// age check is disabled.
					oldTime = this.playlistFile.timestamp;
					// A max age of zero or less accepts any age
					if (maxAgeMillisecs <= 0 || 
							(currentTime - oldTime >= 0 &&
							currentTime - oldTime <= maxAgeMillisecs))
					{
						playlist = new Playlist(this.playlistFile, this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
					else
					{
						setStatus(PlaylistStatus.STALE);
					}
				}
			}
			catch (FileNotFoundException e)
			{
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	/**
	 * Writes the playlist to an app-private file and broadcasts SAVED, or ERROR_SAVING when the
	 * input is missing or the write fails.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		DataOutputStream				outputStream = null;

		if (playlist == null || filename == null || "".equals(filename))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
		else
		{
			setStatus(PlaylistStatus.SAVING);
			// Replacing the field lets a cancel request or onDestroy see the state of this write.
			this.playlistFile = new PlaylistFile(playlist);
			if (this.playlistFile != null)
			{
				try
				{
					// The inner try marks the file state ERROR and rethrows so the outer catch can
					// report it; the finally block closes the stream even if flush throws.
					try
					{
						playlistFile.state = PlaylistFile.FileState.SAVING;
						outputStream = new DataOutputStream(
								new BufferedOutputStream(
								openFileOutput(filename, MODE_PRIVATE)));
						playlistFile.write(outputStream);
						playlistFile.state = PlaylistFile.FileState.DONE;
					}
					catch (IOException e)
					{
						playlistFile.state = PlaylistFile.FileState.ERROR;
						throw e;
					}
					finally
					{
						if (outputStream != null)
						{
							try
							{
								outputStream.flush();
							}
							finally
							{
								outputStream.close();
							}
						}
					}
					setStatus(PlaylistStatus.SAVED);
					{
						Intent intent = new Intent();
						intent.setAction(BROADCAST_PLAYLIST_SAVED);
						intent.addCategory(Intent.CATEGORY_DEFAULT);
						intent.putExtra(EXTRA_FILENAME, filename);
						this.broadcastManager.sendBroadcast(intent);
					}
				}
				catch (IOException e)
				{
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}

	/**
	 * The field is set first, then persisted with commit, which writes synchronously, so a later
	 * getStatus from any component sees the new value.
	 */
	private void setStatus(PlaylistStatus status)
	{
		SharedPreferences			prefs;
		SharedPreferences.Editor	editor;
		
		this.status = status;
		prefs = getSharedPreferences(SHARED_PREFERENCES_NAME,
				Context.MODE_PRIVATE);
		if (prefs != null)
		{
			editor = prefs.edit();
			if (editor != null)
			{
				editor.putString(KEY_STATUS, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Returns UNKNOWN when no status has ever been stored.
	 */
	static PlaylistStatus getStatus(ContextWrapper context)
	{
		SharedPreferences		prefs;
		PlaylistStatus			status;
		String					valueString;
		
		status = PlaylistStatus.UNKNOWN;
		prefs = context.getSharedPreferences(
				SHARED_PREFERENCES_NAME,
				Context.MODE_PRIVATE);
		if (prefs != null)
		{
			if (prefs.contains(KEY_STATUS))
			{
				valueString = prefs.getString(KEY_STATUS,
						PlaylistStatus.UNKNOWN.name());
				status = PlaylistStatus.valueOf(valueString);
			}
		}

		return status;
	}

	/**
	 * True only while an expand is recorded as the latest step.
	 */
	static boolean isExpanding(ContextWrapper context)
	{
		boolean					isExpanding = false;
		PlaylistStatus			status;

		status = getStatus(context);
		if (status == PlaylistStatus.EXPANDING)
			isExpanding = true;
		return isExpanding;
	}

	/**
	 * True while a load or an expand is the latest recorded step.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		boolean					result = false;
		PlaylistStatus			status;
		status = getStatus(context);
		if (status == PlaylistStatus.LOADING ||
			status == PlaylistStatus.EXPANDING)
		{
			result = true;
		}
		return result;
	}

	/**
	 * True while a save or an expand is the latest recorded step.
	 */
	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		boolean					result = false;
		PlaylistStatus			status;

		status = getStatus(context);
		if (status == PlaylistStatus.SAVING ||
			status == PlaylistStatus.EXPANDING)
		{
			result = true;
		}
		return result;
	}

	/**
	 * Builds an explicit intent addressed to this service class for a load request.
	 */
	static Intent createLoadIntent(Context context, String filename)
	{
		Intent					intent;
		intent = new Intent(ACTION_LOAD,
			null, context, Audio76018_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME,
			filename);

		// A max age of zero disables the age check
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

		return intent;
	}

	/**
	 * Every error broadcast carries the current status name, so receivers can tell which step
	 * failed; filename and id are added only when known.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent intent;

		intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			intent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(intent);
	}
	
	/**
	 * Public so receivers outside this class can build the same action strings when filtering
	 * broadcasts.
	 */
	public static String getActionPrefix()
	{
		return "com.galribex.completequranmp3offline.Audio76018.PlaylistManager.";
	}
}

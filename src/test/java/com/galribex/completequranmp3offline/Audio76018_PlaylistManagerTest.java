/*
 * Robolectric tests that drive the playlist manager service by calling onHandleIntent directly and
 * collecting its local broadcasts. Each test sets or clears the shared static playlist, runs an
 * action, then drains the main looper so queued broadcasts arrive. It then checks the last
 * matching broadcast, the status the manager reports, and the playlist held by both the manager
 * and AudioService. Files go to the Robolectric application's private storage.
 */
package com.galribex.completequranmp3offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.galribex.completequranmp3offline.Playlist.PlaylistExpander;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class Audio76018_PlaylistManagerTest
{
	/**
	 * Every action and broadcast name is built from this prefix, e.g. PREFIX + "action.SAVE" and
	 * PREFIX + "broadcast.PLAYLIST_SAVED".
	 */
	private		static		final		String				PREFIX =	Audio76018_PlaylistManager.getActionPrefix();

	private							Application				application;
	private		final				List<Intent>			broadcasts =	new ArrayList<>();
	/**
	 * Collects every broadcast the filter lets through. handle clears it first, so each check sees
	 * only the latest call's broadcasts.
	 */
	private		final				BroadcastReceiver		receiver =		new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			broadcasts.add(intent);
		}
	};

	@Before
	public void setUp()
	{
		IntentFilter				filter;

		application = RuntimeEnvironment.getApplication();
		// The playlist is static and outlives a test, so it is cleared before each one.
		Audio76018_PlaylistManager.setPlaylist(null);
		filter = new IntentFilter();
		for (String name : new String[] {"ERROR", "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED",
			"PLAYLIST_EXPANDED", "PLAYLIST_SAVED"})
		{
			filter.addAction(PREFIX + "broadcast." + name);
		}
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(application).registerReceiver(receiver, filter);
	}

	@After
	public void tearDown()
	{
		LocalBroadcastManager.getInstance(application).unregisterReceiver(receiver);
	}

	private Audio76018_PlaylistManager createManager()
	{
		// create() runs onCreate, so the service is set up before it handles any intent.
		return Robolectric.buildIntentService(Audio76018_PlaylistManager.class).create().get();
	}

	private void handle(Audio76018_PlaylistManager manager, Intent intent)
	{
		broadcasts.clear();
		// Calling onHandleIntent directly runs the work on the test thread, so it has finished
		// before idle. Idling the main looper then delivers the broadcasts LocalBroadcastManager
		// queued.
		manager.onHandleIntent(intent);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private Intent action(String name, String filename)
	{
		return new Intent(PREFIX + "action." + name, null, application, Audio76018_PlaylistManager.class)
			.putExtra(Audio76018_PlaylistManager.EXTRA_FILENAME, filename);
	}

	private Intent lastBroadcast(String name)
	{
		Intent						found = null;

		for (Intent intent : broadcasts)
		{
			// Keeps the last match, so a repeated broadcast is checked by its final copy. It fails
			// if none was sent.
			if ((PREFIX + "broadcast." + name).equals(intent.getAction()))
				found = intent;
		}
		assertNotNull("no broadcast " + name + " in " + broadcasts, found);
		return found;
	}

	private void assertError(String broadcast, PlaylistStatus status)
	{
		// Checks both the broadcast's EXTRA_STATUS and the status the manager reports afterwards.
		assertEquals(status.name(), lastBroadcast(broadcast).getStringExtra(Audio76018_PlaylistManager.EXTRA_STATUS));
		assertEquals(status, Audio76018_PlaylistManager.getStatus(application));
	}

	private static Playlist twoTracks()
	{
		PlaylistExpander			expander;

		expander = new PlaylistExpander("favourites", "Favourites");
		expander.trackIndex = 1;
		expander.playMode = 2;
		// Each playback field gets a distinct non-default value, so the round trip shows that each
		// one is kept.
		expander.trackPosition = 61000L;
		expander.playState = 3;
		return expander.addTracks(new String[] {"001.mp3", "036.mp3"},
			new String[] {"Al-Fatihah", "Ya-Sin"},
			new String[] {"The Opening", "Ya Sin"},
			new String[] {"surah", "surah"}).build();
	}

	@Test
	public void savedPlaylistLoadsBack()
	{
		Audio76018_PlaylistManager	manager = createManager();
		Playlist					loaded;

		Audio76018_PlaylistManager.setPlaylist(twoTracks());
		handle(manager, action("SAVE", "favourites.playlist"));
		assertEquals("favourites.playlist", lastBroadcast("PLAYLIST_SAVED").getStringExtra(Audio76018_PlaylistManager.EXTRA_FILENAME));
		assertEquals(PlaylistStatus.SAVED, Audio76018_PlaylistManager.getStatus(application));

		Audio76018_PlaylistManager.setPlaylist(null);
		handle(manager, Audio76018_PlaylistManager.createLoadIntent(application, "favourites.playlist"));
		assertEquals("favourites", lastBroadcast("PLAYLIST_LOADED").getStringExtra(Audio76018_PlaylistManager.EXTRA_PLAYLIST_ID));
		// After a load the status is expected to be FRESH, not SAVED.
		assertEquals(PlaylistStatus.FRESH, Audio76018_PlaylistManager.getStatus(application));
		loaded = Audio76018_PlaylistManager.getPlaylist();
		// The manager is expected to hand the very same loaded playlist object to AudioService.
		assertSame(loaded, AudioService.playlist);
		assertEquals("Favourites", loaded.name);
		assertEquals(1, loaded.trackIndex);
		assertEquals(2, loaded.playMode);
		assertEquals(61000L, loaded.trackPosition);
		assertEquals(3, loaded.playState);
		assertEquals(2, loaded.tracks.size());
		assertEquals("036.mp3", loaded.tracks.get(1).file);
		assertEquals("Ya-Sin", loaded.tracks.get(1).title);
		assertEquals("Ya Sin", loaded.tracks.get(1).description);
		assertEquals("surah", loaded.tracks.get(1).type);
	}

	@Test
	public void expansionFillsTracksFromArraysAndSaves()
	{
		Audio76018_PlaylistManager	manager = createManager();
		Playlist					expanded;

		Audio76018_PlaylistManager.setPlaylist(twoTracks());
		// The test expects the arrays' 114 tracks in place of the two, while id and trackPosition
		// stay those of the current playlist.
		handle(manager, action("EXPAND", "expanded.playlist")
			.putExtra(Audio76018_PlaylistManager.EXTRA_FILES_RES_ID, R.array.track_files)
			.putExtra(Audio76018_PlaylistManager.EXTRA_TITLES_RES_ID, R.array.track_titles)
			.putExtra(Audio76018_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, R.array.track_descriptions)
			.putExtra(Audio76018_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, R.array.track_types)
			.putExtra(Audio76018_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, true));

		assertEquals("favourites", lastBroadcast("PLAYLIST_EXPANDED").getStringExtra(Audio76018_PlaylistManager.EXTRA_PLAYLIST_ID));
		lastBroadcast("PLAYLIST_SAVED");
		assertEquals(PlaylistStatus.SAVED, Audio76018_PlaylistManager.getStatus(application));
		expanded = Audio76018_PlaylistManager.getPlaylist();
		assertSame(expanded, AudioService.playlist);
		assertEquals("favourites", expanded.id);
		assertEquals(61000L, expanded.trackPosition);
		assertEquals(114, expanded.tracks.size());
		assertEquals("114.mp3", expanded.tracks.get(113).file);
		assertEquals("An-Nas", expanded.tracks.get(113).title);
		assertEquals("Mankind", expanded.tracks.get(113).description);
		// SAVE_AFTER_EXPANDING is expected to also write the expanded playlist under the given
		// file name.
		assertTrue(application.getFileStreamPath("expanded.playlist").exists());
	}

	@Test
	public void cancelTurnsLoadAndExpansionIntoCancelled()
	{
		Audio76018_PlaylistManager	manager = createManager();

		Audio76018_PlaylistManager.setPlaylist(twoTracks());
		handle(manager, action("SAVE", "cancelled.playlist"));
		// CANCEL is sent through onStartCommand rather than handled like the other actions. The
		// following load and expansion are both expected to report cancellation.
		manager.onStartCommand(action("CANCEL", null), 0, 1);

		handle(manager, Audio76018_PlaylistManager.createLoadIntent(application, "cancelled.playlist"));
		assertError("ERROR", PlaylistStatus.CANCELLED_LOADING);
		handle(manager, action("EXPAND", null));
		assertError("ERROR", PlaylistStatus.CANCELLED_EXPANDING);
	}

	@Test
	public void loadReportsEmptyNameMissingBadAndStaleFiles() throws Exception
	{
		Audio76018_PlaylistManager	manager = createManager();

		// An empty name is expected to be an error rather than NOT_FOUND, and it is sent as ERROR,
		// not PLAYLIST_NOT_LOADED.
		handle(manager, Audio76018_PlaylistManager.createLoadIntent(application, ""));
		assertError("ERROR", PlaylistStatus.ERROR_LOADING);

		handle(manager, Audio76018_PlaylistManager.createLoadIntent(application, "absent.playlist"));
		assertError("PLAYLIST_NOT_LOADED", PlaylistStatus.NOT_FOUND);

		try (FileOutputStream outputStream = application.openFileOutput("bad.playlist", Context.MODE_PRIVATE))
		{
			// Three bytes are too few for the leading timestamp, which needs eight, so reading
			// fails.
			outputStream.write(new byte[] {1, 2, 3});
		}
		handle(manager, Audio76018_PlaylistManager.createLoadIntent(application, "bad.playlist"));
		assertError("PLAYLIST_NOT_LOADED", PlaylistStatus.ERROR_LOADING);

		Audio76018_PlaylistManager.setPlaylist(twoTracks());
		handle(manager, action("SAVE", "old.playlist"));
		// Sleeping 20 ms makes the saved file older than the 10 ms EXTRA_MAX_AGE_MILLISECS given
		// to LOAD.
		Thread.sleep(20);
		handle(manager, action("LOAD", "old.playlist")
			.putExtra(Audio76018_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 10L));
		assertError("PLAYLIST_NOT_LOADED", PlaylistStatus.STALE);
	}

	@Test
	public void expandAndSaveNeedAPlaylist()
	{
		Audio76018_PlaylistManager	manager = createManager();

		// With no playlist set, EXPAND and SAVE each fail with their own status.
		handle(manager, action("EXPAND", null));
		assertError("ERROR", PlaylistStatus.ERROR_EXPANDING);
		handle(manager, action("SAVE", "none.playlist"));
		assertError("ERROR", PlaylistStatus.ERROR_SAVING);

		Audio76018_PlaylistManager.setPlaylist(twoTracks());
		// An empty file name fails saving even when there is a playlist.
		handle(manager, action("SAVE", ""));
		assertError("ERROR", PlaylistStatus.ERROR_SAVING);
	}
}

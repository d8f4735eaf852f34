/*
 * Holds the player's playlist in one static field. Both hooks simply replace it, and volatile
 * makes the new value visible to other threads.
 */
package com.galribex.completequranmp3offline;

/**
 * The player's hooks that the playlist manager calls. Each keeps the playlist handed to it as the
 * one the player plays.
 */
public class AudioService
{
	static volatile			Playlist					playlist;

	static void onPlaylistLoaded(Playlist playlist)
	{
		AudioService.playlist = playlist;
	}

	static void onPlaylistExpanded(Playlist playlist)
	{
		AudioService.playlist = playlist;
	}
}

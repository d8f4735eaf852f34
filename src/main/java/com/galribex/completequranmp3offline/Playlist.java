/*
 * An immutable playlist value and the two ways to build one. PlaylistFile writes a playlist in a
 * fixed binary order and reads it back, ending in DONE or ERROR, or staying CANCELLED when another
 * thread cancels mid-read. PlaylistExpander collects tracks from parallel arrays and turns them
 * into a playlist with build, which returns null once cancelled. Both copy the playback fields
 * unchanged, so a loaded or expanded playlist keeps the same track index and position.
 */
package com.galribex.completequranmp3offline;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class Playlist
{
	final					String						id;
	final					String						name;
	final					int							trackIndex;
	final					int							playMode;
	final					long						trackPosition;
	final					int							playState;
	final					List<Track>					tracks;

	static class Track
	{
		final				String						file;
		final				String						title;
		final				String						description;
		final				String						type;

		Track(String file, String title, String description, String type)
		{
			this.file = file;
			this.title = title;
			this.description = description;
			this.type = type;
		}
	}

	private Playlist(String id, String name, int trackIndex, int playMode, long trackPosition,
		int playState, List<Track> tracks)
	{
		this.id = id;
		this.name = name;
		this.trackIndex = trackIndex;
		this.playMode = playMode;
		this.trackPosition = trackPosition;
		this.playState = playState;
		this.tracks = tracks;
	}

	/**
	 * Needs a PlaylistFile built from a playlist or loaded to DONE. Otherwise
	 * playlistFile.playlist is null and this throws NullPointerException.
	 */
	Playlist(PlaylistFile playlistFile, Context context)
	{
		this(playlistFile.playlist.id,
			playlistFile.playlist.name,
			playlistFile.playlist.trackIndex,
			playlistFile.playlist.playMode,
			playlistFile.playlist.trackPosition,
			playlistFile.playlist.playState,
			playlistFile.playlist.tracks);
	}

	/**
	 * The file holds the time of writing, the playlist's fields and its tracks, in that order.
	 */
	static class PlaylistFile
	{
		enum FileState
		{
			LOADING,
			SAVING,
			DONE,
			ERROR,
			CANCELLED
		}

		/**
		 * Another thread sets CANCELLED while load runs, and load checks it between tracks.
		 */
		volatile			FileState					state;
							/**
							 * The milliseconds-since-epoch time that write stored, read back first
							 * by load.
							 */
							long						timestamp;
		private				Playlist					playlist;

		PlaylistFile()
		{
		}

		PlaylistFile(Playlist playlist)
		{
			this.playlist = playlist;
		}

		boolean isCancelled()
		{
			return this.state == FileState.CANCELLED;
		}

		void load(Context context, String filename) throws IOException
		{
			DataInputStream				inputStream = null;
			String						id;
			String						name;
			int							trackIndex;
			int							playMode;
			long						trackPosition;
			int							playState;
			int							trackCount;
			List<Track>					tracks;

			this.state = FileState.LOADING;
			try
			{
				inputStream = new DataInputStream(
						new BufferedInputStream(
						context.openFileInput(filename)));
				this.timestamp = inputStream.readLong();
				id = inputStream.readUTF();
				name = inputStream.readUTF();
				trackIndex = inputStream.readInt();
				playMode = inputStream.readInt();
				trackPosition = inputStream.readLong();
				playState = inputStream.readInt();
				trackCount = inputStream.readInt();
				// A negative count is rejected here, before the ArrayList constructor would throw
				// IllegalArgumentException for it.
				if (trackCount < 0)
					throw new IOException("Bad track count " + trackCount + " in " + filename);
				tracks = new ArrayList<>(trackCount);
				// Cancelling stops between tracks. The remaining bytes are left unread and no
				// playlist is built.
				for (int i = 0; i < trackCount && !isCancelled(); i++)
				{
					tracks.add(new Track(inputStream.readUTF(),
						inputStream.readUTF(),
						inputStream.readUTF(),
						inputStream.readUTF()));
				}
				// When cancelled, state stays CANCELLED, playlist keeps its earlier value, and
				// load returns without an exception.
				if (!isCancelled())
				{
					this.playlist = new Playlist(id, name, trackIndex, playMode, trackPosition,
						playState, tracks);
					this.state = FileState.DONE;
				}
			}
			catch (IOException e)
			{
				// An IOException after cancellation keeps CANCELLED rather than ERROR but is still
				// rethrown. A file too short for its fields ends here with an EOFException.
				if (!isCancelled())
					this.state = FileState.ERROR;
				throw e;
			}
			finally
			{
				// The stream is opened inside the try, so a missing file still sets ERROR, and
				// closing here covers both normal and exception paths.
				if (inputStream != null)
					inputStream.close();
			}
		}

		void write(DataOutputStream outputStream) throws IOException
		{
			// Refreshed on every write, so it records the time of the latest write.
			this.timestamp = System.currentTimeMillis();
			outputStream.writeLong(this.timestamp);
			outputStream.writeUTF(this.playlist.id);
			outputStream.writeUTF(this.playlist.name);
			outputStream.writeInt(this.playlist.trackIndex);
			outputStream.writeInt(this.playlist.playMode);
			outputStream.writeLong(this.playlist.trackPosition);
			outputStream.writeInt(this.playlist.playState);
			// writeUTF throws NullPointerException on a null string, so the id, name and every
			// track field must be non-null to be written.
			outputStream.writeInt(this.playlist.tracks.size());
			for (Track track : this.playlist.tracks)
			{
				outputStream.writeUTF(track.file);
				outputStream.writeUTF(track.title);
				outputStream.writeUTF(track.description);
				outputStream.writeUTF(track.type);
			}
		}
	}

	static class PlaylistExpander
	{
		enum ExpanderState
		{
			PENDING,
			RUNNING,
			DONE,
			CANCELLED
		}

		/**
		 * Volatile so that a cancel on one thread is seen by the addTracks loop on another.
		 */
		volatile			ExpanderState				state =				ExpanderState.PENDING;
							int							trackIndex;
							int							playMode;
							long						trackPosition;
							int							playState;
		private final		String						id;
		private final		String						name;
		private final		List<Track>					tracks =			new ArrayList<>();

		PlaylistExpander(String id, String name)
		{
			this.id = id;
			this.name = name;
		}

		synchronized void cancel()
		{
			this.state = ExpanderState.CANCELLED;
		}

		boolean isCancelled()
		{
			return this.state == ExpanderState.CANCELLED;
		}

		/**
		 * The arrays are read in parallel up to fileNames.length, so each of the others must be at
		 * least that long, and any extra items in them are ignored. Tracks accumulate across
		 * calls.
		 */
		PlaylistExpander addTracks(String[] fileNames, String[] titles, String[] descriptions,
			String[] trackTypes)
		{
			synchronized (this)
			{
				// Only PENDING moves to RUNNING, so a cancelled expander stays cancelled and a
				// built one stays DONE.
				if (this.state == ExpanderState.PENDING)
					this.state = ExpanderState.RUNNING;
			}
			for (int i = 0; i < fileNames.length && !isCancelled(); i++)
				this.tracks.add(new Track(fileNames[i], titles[i], descriptions[i], trackTypes[i]));
			return this;
		}

		synchronized Playlist build()
		{
			if (isCancelled())
				return null;
			this.state = ExpanderState.DONE;
			// The list is copied so later addTracks calls stay out of the returned playlist.
			return new Playlist(this.id, this.name, this.trackIndex, this.playMode,
				this.trackPosition, this.playState, new ArrayList<>(this.tracks));
		}
	}
}

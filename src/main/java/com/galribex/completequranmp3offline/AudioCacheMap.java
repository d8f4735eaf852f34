/*
 * Keeps the per-URI download state of the audio cache in a concurrent map and persists it. Callers
 * change entries through the set methods, which create a default item on first use; only setStatus
 * notifies the status listener, and only on a real change. mergeFrom folds one map into another
 * and deletes files that an incoming item no longer points at. write/read and writeFile/readFile
 * use one fixed binary layout, so a map can round-trip through an app-private file.
 */
package com.galribex.completequranmp3offline;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The cache's items, keyed by the URI each was downloaded from.
 */
public class AudioCacheMap {

	public interface FileDeleteListener {
		void onFileDeleted(String quranURI, String localPath, boolean deleted);
	}

	/**
	 * A single shared instance with no delete listener.
	 */
	static final AudioCacheMap EMPTY = new AudioCacheMap(null);

	/**
	 * ConcurrentHashMap lets the worker services and other threads read and update items at once.
	 * It rejects null keys, so a null URI throws NullPointerException.
	 */
	private final Map<String, CacheItem> items = new ConcurrentHashMap<>();

	CacheStatusCallback.StatusListener statusListener = null;
	FileDeleteListener fileDeleteListener;

	AudioCacheMap(FileDeleteListener fileDeleteListener) {
		this.fileDeleteListener = fileDeleteListener;
	}

	boolean isTracked(String theURI) {
		return this.items.containsKey(theURI);
	}

	/**
	 * Unlike isTracked, this is true only once the item is marked downloaded, so a tracked item
	 * that is still queued or downloading gives false.
	 */
	boolean hasEntry(String theURI) {
		CacheItem item = this.items.get(theURI);
		return item != null && item.downloaded;
	}

	CacheItem getItem(String theURI) {
		CacheItem item = this.items.get(theURI);
		// Never returns null. An untracked URI gets a fresh default item that is not stored, so
		// changes made to it are not kept in the map.
		return item != null ? item : CacheItem.empty();
	}

	private CacheItem makeItem(String theURI) {
		// computeIfAbsent makes create-if-missing atomic, so two threads setting fields on a new
		// URI share one item.
		return this.items.computeIfAbsent(theURI, (key) -> CacheItem.empty());
	}

	void setStatus(String theURI, CacheItem.CacheItemStatus status) {
		CacheItem item = makeItem(theURI);
		// The listener hears only real changes: setting the same status twice fires once.
		if (item.status != status) {
			item.status = status;
			if (this.statusListener != null)
				this.statusListener.onStatusChanged(theURI, status);
		}
	}

	void setDownloaded(String theURI, boolean downloaded) {
		makeItem(theURI).downloaded = downloaded;
	}

	void setProgress(String theURI, int progress) {
		makeItem(theURI).progress = progress;
	}

	void setFilePath(String theURI, String thePath) {
		makeItem(theURI).filePath = thePath;
	}

	String getFilePath(String theURI) {
		CacheItem item = this.items.get(theURI);
		return item != null && item.filePath != null ? item.filePath : "";
	}

	String getDirectory() {
		return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC),
				"audio_cache").getAbsolutePath();
	}

	String createFilePath(String theURI) {
		// The file name is the URI's last path segment, so a URI whose path ends in /001.mp3 gives
		// .../audio_cache/001.mp3. Two URIs that end in the same segment map to the same path.
		return getDirectory() + File.separator + Uri.parse(theURI).getLastPathSegment();
	}

	/**
	 * The other map's items replace this map's items for the same URI. A replaced item's file that
	 * is not the new item's file is deleted, and the delete listener is told.
	 */
	void mergeFrom(AudioCacheMap other) {
		for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
			// put returns the item it replaced, and that is the only handle left on the old file
			// path.
			CacheItem replaced = this.items.put(entry.getKey(), entry.getValue());
			// An empty old path, or one equal to the incoming path, keeps its file, because
			// deleting it would remove the file the new item uses.
			if (replaced != null && replaced.filePath != null && replaced.filePath.length() > 0
					&& !replaced.filePath.equals(entry.getValue().filePath)) {
				File theFile = new File(replaced.filePath);
				if (theFile.exists()) {
					boolean deleted = theFile.delete();
					if (this.fileDeleteListener != null)
						this.fileDeleteListener.onFileDeleted(entry.getKey(), replaced.filePath, deleted);
				}
			}
		}
	}

	void write(DataOutputStream outputStream) throws IOException {
		// The entries are copied first so the count written matches the entries written even if
		// the map changes meanwhile.
		List<Map.Entry<String, CacheItem>> entries = new ArrayList<>(this.items.entrySet());
		outputStream.writeInt(entries.size());
		for (Map.Entry<String, CacheItem> entry : entries) {
			CacheItem item = entry.getValue();
			outputStream.writeUTF(entry.getKey());
			outputStream.writeUTF(item.status.name());
			outputStream.writeBoolean(item.downloaded);
			// writeUTF cannot take null, so a null path is stored as empty and read gives it back
			// as empty.
			outputStream.writeUTF(item.filePath != null ? item.filePath : "");
			outputStream.writeInt(item.progress);
		}
	}

	/**
	 * Reads the items that write wrote. A status name that CacheItemStatus lacks throws
	 * IllegalArgumentException.
	 */
	void read(DataInputStream inputStream) throws IOException {
		int count = inputStream.readInt();
		for (int i = 0; i < count; i++) {
			String theURI = inputStream.readUTF();
			CacheItem item = CacheItem.empty();
			item.status = CacheItem.CacheItemStatus.valueOf(inputStream.readUTF());
			item.downloaded = inputStream.readBoolean();
			item.filePath = inputStream.readUTF();
			item.progress = inputStream.readInt();
			this.items.put(theURI, item);
		}
	}

	/**
	 * Reads the app-private file that writeFile wrote into a new map.
	 */
	static AudioCacheMap readFile(Context context, String theFileName) throws IOException {
		AudioCacheMap theMap = new AudioCacheMap(null);
		try (DataInputStream inputStream = new DataInputStream(new BufferedInputStream(context.openFileInput(theFileName)))) {
			theMap.read(inputStream);
		}
		return theMap;
	}

	void writeFile(Context context, String theFileName) throws IOException {
		try (DataOutputStream outputStream = new DataOutputStream(new BufferedOutputStream(context.openFileOutput(theFileName, Context.MODE_PRIVATE)))) {
			write(outputStream);
		}
	}
}

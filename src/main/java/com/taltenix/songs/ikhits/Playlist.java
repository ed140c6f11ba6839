package com.taltenix.songs.ikhits;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * A playlist: its tracks and the fields carried with it.
 */
public class Playlist {

	public static class Track {
		/** What the track plays: a URL or a file name. */
		public final String file;
		public final String title;
		public final String description;
		public final String type;

		Track(String file, String title, String description, String type) {
			this.file = file;
			this.title = title;
			this.description = description;
			this.type = type;
		}
	}

	public final String id;
	public final String title;
	public String settings;
	public String metadata;
	public String style;
	public String extras;
	/**
	 * The reference is final, but the list can be changed.
	 */
	public final List<Track> tracks = new ArrayList<>();

	/**
	 * Used only by PlaylistExpander.toPlaylist.
	 */
	private Playlist(String id, String title) {
		this.id = id;
		this.title = title;
	}

	/**
	 * Builds the playlist that a loaded store holds.
	 */
	Playlist(PlaylistStore store, Context context, byte flags) throws IOException {
		try {
			// The store must have been loaded. Otherwise json is null and this throws
			// NullPointerException.
			JSONObject json = store.json;
			// "id" and "tracks" are required: a missing one ends in IOException. The other fields
			// are null when absent.
			id = json.getString("id");
			title = json.optString("title", null);
			settings = json.optString("settings", null);
			metadata = json.optString("metadata", null);
			style = json.optString("style", null);
			extras = json.optString("extras", null);
			JSONArray array = json.getJSONArray("tracks");
			for (int i = 0; i < array.length(); i++) {
				JSONObject track = array.getJSONObject(i);
				tracks.add(new Track(track.optString("file", null), track.optString("title", null),
						track.optString("description", null), track.optString("type", null)));
			}
		} catch (JSONException e) {
			throw new IOException("The playlist file holds no playlist", e);
		}
	}

	/**
	 * A playlist's file, in the app's private files.
	 */
	public static class PlaylistStore {
		public enum StoreState { PENDING, RUNNING, CANCELLED, FAILED, DONE }

		/** Set to CANCELLED from another thread to stop a load. */
		volatile StoreState state = StoreState.PENDING;
		/** When the file was saved, in milliseconds since the epoch. */
		long timestamp;
		private JSONObject json;

		/** A store to load. */
		PlaylistStore() {
		}

		/** A store to save playlist. */
		PlaylistStore(Playlist playlist) {
			try {
				JSONArray tracks = new JSONArray();
				for (Track track : playlist.tracks) {
					tracks.put(new JSONObject().put("file", track.file).put("title", track.title)
							.put("description", track.description).put("type", track.type));
				}
				// A null value removes the key in org.json, so null fields are left out of the
				// file and read back as null.
				json = new JSONObject().put("id", playlist.id).put("title", playlist.title)
						.put("settings", playlist.settings).put("metadata", playlist.metadata)
						.put("style", playlist.style).put("extras", playlist.extras).put("tracks", tracks);
			} catch (JSONException e) {
				// Unchecked, since this constructor declares no IOException.
				throw new IllegalArgumentException(e);
			}
		}

		boolean isCancelled() {
			return state == StoreState.CANCELLED;
		}

		/**
		 * Reads the file filename; stops when the state is set to CANCELLED.
		 * @throws java.io.FileNotFoundException when there is no such file.
		 * @throws IOException when it cannot be read.
		 */
		void load(Context context, String filename) throws IOException {
			// A store cancelled before loading stays CANCELLED.
			if (!isCancelled()) state = StoreState.RUNNING;
			BufferedReader reader = new BufferedReader(new InputStreamReader(context.openFileInput(filename), "UTF-8"));
			try {
				StringBuilder text = new StringBuilder();
				String line;
				while ((line = reader.readLine()) != null) {
					// Returns with json not set and no exception, so the caller has to check
					// isCancelled. The finally still closes the reader.
					if (isCancelled()) return;
					// Newlines are kept, so the text reads as the file was written.
					text.append(line).append('\n');
				}
				json = new JSONObject(text.toString());
				// A file without a timestamp fails as a JSONException.
				timestamp = json.getLong("timestamp");
				// A cancel that came while parsing is kept, though json is set.
				if (!isCancelled()) state = StoreState.DONE;
			} catch (JSONException e) {
				// Only JSON errors set FAILED. A missing file or read error leaves the state
				// RUNNING.
				state = StoreState.FAILED;
				throw new IOException("The playlist file " + filename + " cannot be read", e);
			} finally {
				reader.close();
			}
		}

		/**
		 * Writes the playlist to the file filename, stamped with the time.
		 */
		void save(Context context, String filename) throws IOException {
			// json must be set, by the saving constructor or a load.
			state = StoreState.RUNNING;
			try {
				timestamp = System.currentTimeMillis();
				// The stamp goes into json itself, which load later requires.
				json.put("timestamp", timestamp);
			} catch (JSONException e) {
				throw new IOException(e);
			}
			OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
			try {
				out.write(json.toString().getBytes("UTF-8"));
				// DONE only once the bytes are written. A failed write leaves RUNNING.
				state = StoreState.DONE;
			} finally {
				out.close();
			}
		}
	}

	/**
	 * Builds the expansion of a playlist from resource arrays.
	 */
	public static class PlaylistExpander {
		public enum ExpanderState { PENDING, RUNNING, CANCELLED, DONE }

		volatile ExpanderState state = ExpanderState.PENDING;
		String settings;
		String metadata;
		String style;
		String extras;
		private final String id;
		private final String title;
		private final List<Track> tracks = new ArrayList<>();

		PlaylistExpander(String id, String title) {
			this.id = id;
			this.title = title;
		}

		void cancel() {
			state = ExpanderState.CANCELLED;
		}

		boolean isCancelled() {
			return state == ExpanderState.CANCELLED;
		}

		/**
		 * Adds one track from each index of the four arrays; stops when cancelled.
		 */
		PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
			// A cancel before expanding is kept.
			if (!isCancelled()) state = ExpanderState.RUNNING;
			// The other three arrays must be at least as long as files, or this throws
			// ArrayIndexOutOfBoundsException.
			for (int i = 0; i < files.length; i++) {
				// Tracks added so far are kept. toPlaylist then gives a partial list.
				if (isCancelled()) return this;
				tracks.add(new Track(files[i], titles[i], descriptions[i], trackTypes[i]));
			}
			if (!isCancelled()) state = ExpanderState.DONE;
			return this;
		}

		Playlist toPlaylist() {
			Playlist playlist = new Playlist(id, title);
			playlist.settings = settings;
			playlist.metadata = metadata;
			playlist.style = style;
			playlist.extras = extras;
			// Copies the list, so the playlist and the expander do not share it. Track fields are
			// final.
			playlist.tracks.addAll(tracks);
			return playlist;
		}
	}
}

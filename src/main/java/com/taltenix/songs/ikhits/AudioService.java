package com.taltenix.songs.ikhits;

/**
 * Stand-in for the app's player, which is not part of this code: it keeps only the playlist that
 * playback uses, as PlaylistManager tells it of loads and expansions.
 */
public class AudioService {

	/**
	 * Null until a playlist is loaded, and again once the one in use is expanded.
	 */
	private static Playlist playlist;

	/** The loaded playlist becomes the one that playback uses. */
	static synchronized void onPlaylistLoaded(Playlist loaded) {
		playlist = loaded;
	}

	/**
	 * The playlist that was expanded is let go, so that playback next takes
	 * {@link PlaylistManager#getCurrentPlaylist()}, the expanded one.
	 */
	static synchronized void onPlaylistExpanded(Playlist original) {
		// By identity: only the very object in use is let go, not a newer one loaded since.
		if (playlist == original) {
			playlist = null;
		}
	}
}

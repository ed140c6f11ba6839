package com.taltenix.songs.ikhits;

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
 * An {@link IntentService} subclass for handling asynchronous requests to load,
 * expand or save a playlist.
 * @see IntentService
 * 
 * An IntentService handles asynchronous requests (expressed as
 * {@link Intent}s) on demand. Clients send requests through
 * {@link android.content.Context#startService(Intent)} calls; the service is
 * started as needed, handles each Intent in turn using a worker thread, and
 * stops itself when it runs out of work.
 */
public class PlaylistManager extends IntentService {

    private static final String ACTION_LOAD = "com.exampledev.songs.ikhits.Audioplayer_1578766067_73d019f582.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.exampledev.songs.ikhits.Audioplayer_1578766067_73d019f582.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.exampledev.songs.ikhits.Audioplayer_1578766067_73d019f582.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.exampledev.songs.ikhits.Audioplayer_1578766067_73d019f582.PlaylistManager.action.CANCEL";

    private static final String BROADCAST_PLAYLIST_LOADED = "com.exampledev.songs.ikhits.Audioplayer_1578766067_73d019f582.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.exampledev.songs.ikhits.Audioplayer_1578766067_73d019f582.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.exampledev.songs.ikhits.Audioplayer_1578766067_73d019f582.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.exampledev.songs.ikhits.Audioplayer_1578766067_73d019f582.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = "com.exampledev.songs.ikhits.Audioplayer_1578766067_73d019f582.PlaylistManager.broadcast.ERROR";

    private static final String EXTRA_FILENAME = "com.exampledev.songs.ikhits.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE = "com.exampledev.songs.ikhits.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = "com.exampledev.songs.ikhits.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.exampledev.songs.ikhits.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = "com.exampledev.songs.ikhits.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.exampledev.songs.ikhits.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.exampledev.songs.ikhits.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.exampledev.songs.ikhits.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.exampledev.songs.ikhits.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    private static final String PREFS_NAME = "com.exampledev.songs.ikhits.Audioplayer_1578766067_73d019f582.PlaylistManager";

    private volatile boolean cancelled;
    private volatile Playlist.PlaylistStore store;
    private volatile Playlist.PlaylistExpander expander;
    private static Playlist currentPlaylist;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager broadcaster;
	
    /**
     * Creates an intent to load the playlist from the file specified in
     * filename, without any limit on the age of the file.
     *
     * @param context
     * @param filename
     * @return
     */
	static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE, 0L);
		return intent;
	}    

    /**
     * Reads the last status stored by a PlaylistManager
     * 
     * @param context
     * @return the last PlaylistStatus read or {@link PlaylistStatus#UNKNOWN} if this cannot be determined. 
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
    	// Stored under the key "STATUS" by setStatus, so any process sharing these preferences
    	// sees the last status even after the service has stopped.
    	PlaylistStatus ps = PlaylistStatus.UNKNOWN;
    	SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    	if(settings != null && settings.contains("STATUS"))
    		ps = PlaylistStatus.valueOf(settings.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
       	return ps;
    }
    
    /**
     * Tests if the playlist is being expanded
     * @param context
     * @return true if the status of the manager is {@link PlaylistStatus#EXPANDING}, false otherwise
     */
    static boolean isExpanding(ContextWrapper context) {
    	return readStatus(context) == PlaylistStatus.EXPANDING;
    }
    
    /**
     * Tests if the playlist is being loaded 
     * @param context
     * @return true if the status of the manager is {@link PlaylistStatus#LOADING} or {@link PlaylistStatus#EXPANDING}, false otherwise
     */
    static boolean isLoading(ContextWrapper context) {
    	PlaylistStatus ps = readStatus(context);
    	return ps == PlaylistStatus.LOADING || ps == PlaylistStatus.EXPANDING;
    }
    
    /**
     * Tests if the playlist manager is busy (saving or expanding).
     * 
     * @param context
     * @return true if the status of the manager is {@link PlaylistStatus#EXPANDING} or {@link PlaylistStatus#SAVING}, false otherwise
     */
    static boolean isBusy(ContextWrapper context) {
    	PlaylistStatus ps = readStatus(context);
    	return ps == PlaylistStatus.SAVING || ps == PlaylistStatus.EXPANDING;
    }
    
// helpers ******************************************************************

    public static String getPrefix() {
		return "com.exampledev.songs.ikhits.Audioplayer_1578766067_73d019f582.PlaylistManager.";
	}

	/**
     * Creates a Playlist Manager that handles loading, expanding and saving of 
     * playlists on a worker thread.
	 */
    public PlaylistManager() {
        super("Audioplayer_1578766067_73d019f582_PlaylistManager");
    }
        
    @Override
    public void onCreate() {
    	super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }
    
    @Override
    public void onDestroy() {
    	// Only the live store is cancelled on destroy, and not during SAVING, so a save already in
    	// progress is allowed to finish writing.
    	if(status != PlaylistStatus.SAVING && store != null
    			&& (store.state == Playlist.PlaylistStore.StoreState.PENDING || store.state == Playlist.PlaylistStore.StoreState.RUNNING))
    		store.state = Playlist.PlaylistStore.StoreState.CANCELLED;
    	// A pending or running expansion is cancelled so its result is not reported after the
    	// service is gone.
    	if(expander != null && (expander.state == Playlist.PlaylistExpander.ExpanderState.PENDING || expander.state == Playlist.PlaylistExpander.ExpanderState.RUNNING)) 
    		expander.cancel();
        super.onDestroy();
    }
    
    /**
    * This method is invoked on the worker thread with a request to process.
    * Only one Intent is processed at a time, but the processing happens on a
    * worker thread that runs independently from other application logic.
    * So, if this code takes a long time, it will hold up other requests to
    * the same IntentService.
    * 
    * @param intent (e.g. which contains command info) that specifies the filename to load.
    * @see IntentService#onHandleIntent(Intent)
    */
    @Override
	protected void onHandleIntent(Intent intent) {
    	if(intent != null) {
	        final String action = intent.getAction();
	        Playlist playlist = null;
	
	        if (ACTION_LOAD.equals(action)) {
	            setStatus(PlaylistStatus.LOADING);
	            final String filename = intent.getStringExtra(EXTRA_FILENAME);
	            // default maximum age is one day
	            final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE, DateUtils.DAY_IN_MILLIS);
	            
	            // A null or empty filename is reported as ERROR_LOADING, and the error broadcast
	            // then carries no filename extra.
	            if (filename == null || "".equals(filename)) {
	                // missing file to load, give up
	            	setStatus(PlaylistStatus.ERROR_LOADING);
	            	broadcastError(filename, null);
	                return;
	            }
	
	            playlist = loadPlaylist(filename, maxAge);
		        // Cancellation is checked after loading because a cancel request may arrive
		        // through onStartCommand while load() is running on the worker thread.
		        if(cancelled || (store != null && store.isCancelled()) || (expander != null && expander.isCancelled())) {	
		        	setStatus(PlaylistStatus.CANCELLED_LOADING);
		        	broadcastError(filename, null);
		            return;
		        }
                else if(playlist != null) {
					// broadcast results of loading
        			Intent broadcastIntent = new Intent();
        			broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
        			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        			// The loaded playlist becomes current before the broadcast, so receivers
        			// that call getCurrentPlaylist() see it.
        			currentPlaylist = playlist;
        			broadcastIntent.putExtra(EXTRA_FILENAME, filename);        			
    				broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        			broadcaster.sendBroadcast(broadcastIntent);
	            }
	            else {
	    			Intent broadcastIntent = new Intent();
	    			broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
	    			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	    			// The status set by loadPlaylist (STALE, NOT_FOUND, ERROR_LOADING) is sent
	    			// along so receivers can tell why nothing was loaded.
	    			broadcastIntent.putExtra(EXTRA_STATUS, status.name());
	    			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
	    			broadcaster.sendBroadcast(broadcastIntent);
	            }            
            } else if (ACTION_EXPAND.equals(action)) {
	            setStatus(PlaylistStatus.EXPANDING);
	            // Expansion works from the current playlist, which is static and shared with
	            // setCurrentPlaylist callers; without a prior load or set, this fails at once.
	            final Playlist orig = currentPlaylist;
	            if(orig == null) {
		            setStatus(PlaylistStatus.ERROR_EXPANDING);
		            broadcastError(null, null);
		            return;
	            }
	            String originalId = orig.id;
				// Each resource id defaults to 0 when missing, and getStringArray then throws, so
				// callers must supply all four ids.
				final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A null filename still passes this check, but savePlaylist rejects it later and
				// reports ERROR_SAVING.
				boolean shouldSave = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
	            
	        	if(cancelled) {
		            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
		            broadcastError(null, orig.id);
		            return;
	            } else {
				    // fetch expand parameters
				    Resources resources = getResources();
				    if(resources != null) {
					    // expand playlist
			            expander = new Playlist.PlaylistExpander(orig.id, orig.title);
	                    String[] resIds = resources.getStringArray(filesResId);
	                    String[] titles = resources.getStringArray(titlesResId);
	                    String[] descriptions = resources.getStringArray(descriptionsResId);
	                    String[] trackTypes = resources.getStringArray(trackTypesResId);
					    // Settings, metadata, style and extras are carried over from the
					    // original so the expanded playlist keeps them.
					    expander.settings = orig.settings;
						expander.metadata = orig.metadata;
						expander.style = orig.style;
					    expander.extras = orig.extras;
				    	playlist = expander.expand(resIds, titles, descriptions, trackTypes).toPlaylist();	    	
				    }
	            }
			    
			    if(expander != null && expander.isCancelled()) {
		            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
		            // originalId is used because expander may already hold the expanded state when
		            // cancelled.
		            broadcastError(null, originalId);
		        	return;
				}
			    
			    if(playlist != null) {
		            setStatus(PlaylistStatus.EXPANDED);
			    	// AudioService is notified with the original playlist, before the expanded one
			    	// replaces it as current.
			    	AudioService.onPlaylistExpanded(orig);
				// broadcast results of expanding
        			Intent broadcastIntent = new Intent();
        			broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
        			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        			currentPlaylist = playlist;
        			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        			broadcaster.sendBroadcast(broadcastIntent);
				    // Saving happens after the EXPANDED broadcast, so receivers may see EXPANDED
				    // and then SAVED or an error.
				    if(shouldSave) savePlaylist(playlist, filename);
			    } else {
		            setStatus(PlaylistStatus.ERROR_EXPANDING);
		            broadcastError(null, originalId);
			    }
			} else if (ACTION_SAVE.equals(action)) {
	            setStatus(PlaylistStatus.SAVING);
	            // Saves whatever playlist is current at the time this request runs, which may be
	            // newer than when the intent was sent.
	            savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
	        } else if (ACTION_CANCEL.equals(action)) {
		        // cancelling is handled in onStartCommand()
	        }
    	}
	}
    
    // called befor onHandleintent()
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
    	// Cancel runs on the calling thread before the intent is queued, so it can stop work that
    	// the worker thread is doing now; waiting for onHandleIntent would only act after that
    	// work finished.
    	if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
	    	// The cancelled flag is never reset, so once set it applies to all later load and
	    	// expand requests in this service instance.
	    	cancelled = true;
            if (store != null) store.state = Playlist.PlaylistStore.StoreState.CANCELLED;
            if (expander != null) expander.cancel();
            stopSelf();
    	}
    	 
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Loads the playlist specified by the filename. 
     * 
     * @param filename
     * @param maxAge in milliseconds
     * @return the loaded Playlist or null if filename cannot be loaded
     */
	private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;
        store = new Playlist.PlaylistStore();
        try {
        	// The time is taken before loading, so a slow load does not make the file look
        	// older than it was.
        	long now = System.currentTimeMillis();
        	store.load(this, filename);
        	if(store.state == Playlist.PlaylistStore.StoreState.FAILED) setStatus(PlaylistStatus.ERROR_LOADING);
        	if((store.isCancelled()) ||  (store.state == Playlist.PlaylistStore.StoreState.FAILED)) 
        		playlist = null;
            else {
            	long age = now - store.timestamp; 
            	// maxAge of 0 or less disables the age check; otherwise a timestamp in the
            	// future (negative age) or older than maxAge counts as stale. For example,
            	// with maxAge 86400000 and age 90000000, the result is null.
            	playlist = (maxAge > 0 && (age < 0 || age > maxAge))?null:new Playlist(store, this, (byte) 0); 
                setStatus(playlist==null? PlaylistStatus.STALE:PlaylistStatus.FRESH);
                if(playlist != null) AudioService.onPlaylistLoaded(playlist);
            }
        } catch (FileNotFoundException e) {
            playlist = null;
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            playlist = null;
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
	}

    /**
     * Saves the playlist p as filename and broadcasts the result.
     * 
     * @param p
     * @param filename
     */
	private void savePlaylist(Playlist p, String filename) {
        // A null playlist or an empty filename skips saving and falls through to ERROR_SAVING
        // below.
        if(p != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
    		store = new Playlist.PlaylistStore(p);
            try {
                store.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(filename);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
    	broadcastError(filename, null);
	}


    /**
     * Update the playlist manager's status
     * @param ps new status
     */
	private void setStatus(PlaylistStatus ps) {
		status = ps;
		// Every status change is written synchronously with commit(), so the static is* checks see
		// it at once.
		saveStatus("STATUS", ps);
	}

	private void broadcastSaved(String filename) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(broadcastIntent);
	}

	private void saveStatus(String key, PlaylistStatus ps) {
    	SharedPreferences settings = this.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    	if(settings != null) {
    		SharedPreferences.Editor e = settings.edit();
    		if(e != null) {
    			e.putString(key, ps.name());
	    		e.commit();
    		}
    	}
    }

	private void broadcastError(String filename, String playlistID) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		if (playlistID != null) broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistID);
		broadcaster.sendBroadcast(broadcastIntent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist p) {
		currentPlaylist = p;
	}
}

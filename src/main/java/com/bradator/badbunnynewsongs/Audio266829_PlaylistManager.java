/*
 * Runs playlist work for the app on an IntentService worker thread: LOAD reads a playlist file and
 * checks its age, EXPAND builds a larger playlist from the current one plus string-array
 * resources, and SAVE writes the current playlist to a private file. Each step records a
 * PlaylistLoadStatus both in a volatile field and in SharedPreferences, so other components can
 * poll it through the static helpers. Results go out as local broadcasts for loaded, not loaded,
 * expanded, saved or error, carrying the status name, file name or playlist ID as extras. The
 * static currentPlaylist links the actions, since LOAD sets it, EXPAND reads and replaces it and
 * SAVE writes it. CANCEL is handled in onStartCommand on the main thread by setting a flag and
 * cancelling the loader or expander in flight.
 */
package com.bradator.badbunnynewsongs;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio266829_PlaylistManager extends IntentService {
	
	public static final String ACTION_LOAD = "com.bradator.badbunnynewsongs.Audio266829.PlaylistManager.action.LOAD";
	public static final String EXTRA_FILENAME = "com.bradator.badbunnynewsongs.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.bradator.badbunnynewsongs.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String ACTION_BROADCAST_PLAYLIST_LOADED = "com.bradator.badbunnynewsongs.Audio266829.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String ACTION_BROADCAST_PLAYLIST_NOT_LOADED = "com.bradator.badbunnynewsongs.Audio266829.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String ACTION_EXPAND = "com.bradator.badbunnynewsongs.Audio266829.PlaylistManager.action.EXPAND";
	public static final String EXTRA_FILES_RES_ID = "com.bradator.badbunnynewsongs.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.bradator.badbunnynewsongs.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.bradator.badbunnynewsongs.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.bradator.badbunnynewsongs.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.bradator.badbunnynewsongs.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String ACTION_BROADCAST_PLAYLIST_EXPANDED = "com.bradator.badbunnynewsongs.Audio266829.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String ACTION_CANCEL = "com.bradator.badbunnynewsongs.Audio266829.PlaylistManager.action.CANCEL";
	public static final String ACTION_SAVE = "com.bradator.badbunnynewsongs.Audio266829.PlaylistManager.action.SAVE";
	public static final String ACTION_BROADCAST_PLAYLIST_SAVED = "com.bradator.badbunnynewsongs.Audio266829.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String ACTION_BROADCAST_ERROR = "com.bradator.badbunnynewsongs.Audio266829.PlaylistManager.broadcast.ERROR";
	public static final String EXTRA_STATUS = "com.bradator.badbunnynewsongs.PlaylistManager.extra.STATUS";
	public static final String EXTRA_PLAYLIST_ID = "com.bradator.badbunnynewsongs.PlaylistManager.extra.PLAYLIST_ID";
	
	/**
	 * Equals 86,400,000 ms; used only when a LOAD intent carries no max age extra, since a value
	 * of 0 or less turns the age check off.
	 */
	private static final long DEFAULT_MAX_AGE_MILLISECS = 1000 * 60 * 60 * 24; // 24 hours (ie once per day)
	
    /**
     * Static, so it outlives a single service instance and is shared with callers of
     * getCurrentPlaylist and setCurrentPlaylist.
     */
    private static Playlist currentPlaylist = null;
    /**
     * These four are volatile because onStartCommand and onDestroy run on the main thread while
     * onHandleIntent runs on the worker thread, and both sides touch them.
     */
    private volatile PlaylistLoadStatus status = PlaylistLoadStatus.UNKNOWN;
    private volatile boolean cancelled = false;
    private volatile Playlist.PlaylistFile playlistLoader = null;
    private volatile Playlist.PlaylistExpander playlistExpander = null;
    /**
     * Set in onCreate; every broadcast in this class goes through it.
     */
    private LocalBroadcastManager localBroadcastManager = null;
    
    static Intent createLoadIntent(Context context, String playlistFileName) {
    	Intent loadIntent = new Intent(Audio266829_PlaylistManager.ACTION_LOAD,
    										null,
    										context,
    										Audio266829_PlaylistManager.class);
    	loadIntent.putExtra(Audio266829_PlaylistManager.EXTRA_FILENAME, playlistFileName);
    	// A max age of 0 switches off the staleness check in loadPlaylist, so a file loaded
    	// through this intent is accepted however old it is.
    	loadIntent.putExtra(Audio266829_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
    	return loadIntent;
    }
    
    public Audio266829_PlaylistManager() {
        super("Audio266829_PlaylistManager");
    }

    /**
     * Keeps the in-memory copy used by this instance's broadcasts and stores the same value, by
     * enum name under key STATUS, in the preferences file named from getActionPrefix() plus
     * PlaylistManager, which readStatus opens by the same name.
     */
    private void setStatus(PlaylistLoadStatus newStatus) {
    	status = newStatus;
    	// Store the status so that other components can read it.
    	SharedPreferences statusStore = getSharedPreferences(	getActionPrefix() + "PlaylistManager", 
																Context.MODE_PRIVATE);
		if (statusStore != null) {
			SharedPreferences.Editor edit = statusStore.edit();
	        if (edit != null) {
				edit.putString("STATUS", newStatus.name());
				// commit is synchronous, so a readStatus call made after setStatus returns sees
				// the new value.
				edit.commit();
			}
		} 
    }

    /**
     * Returns the loaded playlist, or null when the file is missing, unreadable, cancelled, failed
     * or too old; the missing, unreadable and too-old cases also record why in the status.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMilliseconds) {
    	Playlist playlist = null;
    	playlistLoader = new Playlist.PlaylistFile();
    
    	if (null != playlistLoader) {
			try {
		        // Taken before the load so the time spent reading is not counted in the file's
		        // age.
		        long currentTimeStamp = System.currentTimeMillis();
	    		playlistLoader.load(this, fileName);
		
	    		if ((!playlistLoader.isCancelled()) &&
	    			(playlistLoader.state != Playlist.PlaylistFile.FileState.FAILED)) {

	        		// With the default maximum of 86,400,000 ms, a file stamped 25 hours ago has
	        		// age 90,000,000 and is stale; a stamp later than now gives a negative age,
	        		// which is also treated as stale.
	        		long fileAgeMilliseconds = (currentTimeStamp - playlistLoader.timestampMillis);
				
	        		if (maxAgeMilliseconds > 0) {
	        			// Check that the file's age does not exceed the maximum age
	        			// allowed.
	        			if ((fileAgeMilliseconds < 0) || (fileAgeMilliseconds > maxAgeMilliseconds)) {
	        				setStatus(PlaylistLoadStatus.STALE);
	        				return null;
	        			}
	        		}
	    			
	    			// If there aren't any problems loading the playlist then hand
	    			// it to the media playback service.
	        		playlist = new Playlist(playlistLoader, this);
	        	}

	    		// Only a successful load sets FRESH and passes the playlist to AudioService before
	    		// it is returned.
	    		if (playlist != null) {
	    			setStatus(PlaylistLoadStatus.FRESH);
	    			AudioService.onPlaylistLoaded(playlist);
	    		}
		    } catch (FileNotFoundException fnfe) {
		    	setStatus(PlaylistLoadStatus.NOT_FOUND);
	        } catch (IOException ioe) {
		        ioe.printStackTrace();
		    	setStatus(PlaylistLoadStatus.ERROR_LOADING);
	        }
    	}
    	
    	return playlist;
    }
    
    /**
     * Every caller sets the error status first, since the broadcast carries the current status
     * name; a null file name or playlist ID leaves that extra out.
     */
    private void broadcastError(String fileName, String playlistId) {
		final Intent errorMessage = new Intent();
		errorMessage.setAction(Audio266829_PlaylistManager.ACTION_BROADCAST_ERROR);
		errorMessage.addCategory(Intent.CATEGORY_DEFAULT);
		errorMessage.putExtra(Audio266829_PlaylistManager.EXTRA_STATUS, status.name());
		if (fileName != null) {
			errorMessage.putExtra(Audio266829_PlaylistManager.EXTRA_FILENAME, fileName);
		}
		if (playlistId != null) {
			errorMessage.putExtra(Audio266829_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
		}
		localBroadcastManager.sendBroadcast(errorMessage);
    }
    
    /**
     * Returns UNKNOWN when no status has been stored; a stored name is turned back with valueOf,
     * so it must match a PlaylistLoadStatus constant.
     */
    static PlaylistLoadStatus readStatus(ContextWrapper context) {
		PlaylistLoadStatus status = PlaylistLoadStatus.UNKNOWN;
		final SharedPreferences statusStore = context.getSharedPreferences(	getActionPrefix() + "PlaylistManager", 
																			Context.MODE_PRIVATE);
		if ((statusStore != null) && statusStore.contains("STATUS")) {
			final String statusName = statusStore.getString("STATUS", PlaylistLoadStatus.UNKNOWN.name());
			status = PlaylistLoadStatus.valueOf(statusName);
		}
		return status;
    }
    
    public static String getActionPrefix() {
    	return "com.bradator.badbunnynewsongs.Audio266829.";
    }
    
    static Playlist getCurrentPlaylist() {
    	return currentPlaylist;
    }
    
    static void setCurrentPlaylist(Playlist newPlaylist) {
    	currentPlaylist = newPlaylist;
    }
    
    /**
     * These helpers read the persisted status rather than the field, so they work from any
     * component without a reference to the running service.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
    	PlaylistLoadStatus status = readStatus(context);
    	return (status == PlaylistLoadStatus.LOADING) ||
    			(status == PlaylistLoadStatus.EXPANDING);
    }
    
    static boolean isSavingOrExpanding(ContextWrapper context) {
    	PlaylistLoadStatus status = readStatus(context);
    	return (status == PlaylistLoadStatus.SAVING) ||
    			(status == PlaylistLoadStatus.EXPANDING);
    }
    
    static boolean isExpanding(ContextWrapper context) {
    	PlaylistLoadStatus status = readStatus(context);
    	return (status == PlaylistLoadStatus.EXPANDING);
    }
    
    @Override
    public void onCreate() {
    	super.onCreate();
    	localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Runs on the main thread while the worker may still be inside loadPlaylist, savePlaylist or
     * expand; the volatile loader and expander fields let it reach the objects that worker
     * created.
     */
    @Override
    public void onDestroy() {
    	// Stop any loading, saving or expanding still in progress.
    	//
    	// A playlist that is being saved is left to finish.
    	if ((status != PlaylistLoadStatus.SAVING) &&
    		(playlistLoader != null) &&
    		((playlistLoader.state == Playlist.PlaylistFile.FileState.LOADING) ||
    		 (playlistLoader.state == Playlist.PlaylistFile.FileState.SAVING))) {
    		// If we were in the middle of loading or saving a playlist 
    		// then mark it as cancelled.
    		playlistLoader.state = Playlist.PlaylistFile.FileState.CANCELLED;
    	}
    	if ((playlistExpander != null) &&
    		((playlistExpander.state == Playlist.PlaylistExpander.ExpandState.PENDING) ||
    		 (playlistExpander.state == Playlist.PlaylistExpander.ExpandState.EXPANDING))) {
    		// If we were in the middle of expanding a playlist then cancel it.
    		playlistExpander.cancel();
    	}
    	super.onDestroy();
    }
	
	/**
	 * This method is invoked on the worker thread with a request to process.
	 * Only one Intent is processed at a time, but the processing happens on a
	 * worker thread that runs independently from other application logic.
	 * 
	 * @param intent
	 *            The value passed to startService(Intent).
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
	    if (intent != null) {
	    	final String action = intent.getAction();
	        if (Audio266829_PlaylistManager.ACTION_LOAD.equals(action)) {
	        	// LOADING is recorded first so isLoadingOrExpanding reports true while the file is
	        	// read.
	        	setStatus(PlaylistLoadStatus.LOADING);

	        	final String fileName = intent.getStringExtra(Audio266829_PlaylistManager.EXTRA_FILENAME);
	        	// An intent without this extra gets the 24 hour default.
	        	final long maxAgeMilliseconds = intent.getLongExtra(Audio266829_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, Audio266829_PlaylistManager.DEFAULT_MAX_AGE_MILLISECS);
	        	
	        	if ((fileName == null) || ("".equals(fileName))) {
	        		// If no filename was specified then the load was unsuccessful
	        		// because of bad input data.
	        		setStatus(PlaylistLoadStatus.ERROR_LOADING);
	        		broadcastError(fileName, null);
	        	} else {
	        		final Playlist playlist = loadPlaylist(fileName, maxAgeMilliseconds);
	        		
	        		// Cancellation is checked before the result, so a CANCEL that arrived during
	        		// the load reports CANCELLED_LOADING even if a playlist came back.
	        		if (cancelled || 
	        			(playlistLoader != null && playlistLoader.isCancelled()) || 
	        			(playlistExpander != null && playlistExpander.isCancelled())) {
		        		setStatus(PlaylistLoadStatus.CANCELLED_LOADING);
		        		broadcastError(fileName, null);
	        		} else if (playlist == null){
	        			// The status extra carries the reason set in loadPlaylist, such as STALE,
	        			// NOT_FOUND or ERROR_LOADING.
	        			final Intent playlistNotLoaded = new Intent();
	        			playlistNotLoaded.setAction(Audio266829_PlaylistManager.ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
	        			playlistNotLoaded.addCategory(Intent.CATEGORY_DEFAULT);
        				playlistNotLoaded.putExtra(Audio266829_PlaylistManager.EXTRA_STATUS, status.name());
        				playlistNotLoaded.putExtra(Audio266829_PlaylistManager.EXTRA_FILENAME, fileName);
    					localBroadcastManager.sendBroadcast(playlistNotLoaded);
	        		} else if (playlist != null) {
	        			// Put the playlist ID in the intent so it can be passed to 
	        			// an expand intent.
	            		final Intent loaded = new Intent();
	            		loaded.setAction(Audio266829_PlaylistManager.ACTION_BROADCAST_PLAYLIST_LOADED);
	            		loaded.addCategory(Intent.CATEGORY_DEFAULT);

	            		// Stored before broadcasting so a receiver that at once starts EXPAND or
	            		// SAVE finds this playlist.
	            		currentPlaylist = playlist;
	        			loaded.putExtra(Audio266829_PlaylistManager.EXTRA_FILENAME, fileName);
	        			loaded.putExtra(Audio266829_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.playlistId);
	        			localBroadcastManager.sendBroadcast(loaded);
	        		}
	        	}
	        } else if (Audio266829_PlaylistManager.ACTION_EXPAND.equals(action)) {
	    		setStatus(PlaylistLoadStatus.EXPANDING);

	    		// Only expand the current playlist.
	    		Playlist playlist = currentPlaylist;
	    		// Kept outside the branches so the cancellation and error broadcasts below can
	    		// name the playlist.
	    		String playlistId = null;
	    		if (playlist != null) {
	    			playlistId = playlist.playlistId;
	    		} else {
	    			setStatus(PlaylistLoadStatus.ERROR_EXPANDING);
	        		broadcastError(null, null);
	        		return;
	    		}
	        	// All four resource IDs default to 0 when absent; they must name string-array
	        	// resources for the getStringArray calls below.
	        	int filesResourceId = intent.getIntExtra(Audio266829_PlaylistManager.EXTRA_FILES_RES_ID, 0);
	        	int titlesResourceId = intent.getIntExtra(Audio266829_PlaylistManager.EXTRA_TITLES_RES_ID, 0);
	        	int descriptionsResourceId = intent.getIntExtra(Audio266829_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, 0);
	        	int trackTypesResourceId = intent.getIntExtra(Audio266829_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, 0);
	        	String fileName = intent.getStringExtra(Audio266829_PlaylistManager.EXTRA_FILENAME);
	        	// An empty file name turns saving off whatever the flag says, while a null name
	        	// with the flag set gives true, and savePlaylist then reports ERROR_SAVING.
	        	boolean saveAfterExpanding = !("".equals(fileName)) && intent.getBooleanExtra(Audio266829_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, false);

	        	Playlist addedToPlaylist = null;
	    		// A CANCEL seen by onStartCommand earlier stops the expansion before any resources
	    		// are read.
	    		if (cancelled) {
	        		setStatus(PlaylistLoadStatus.CANCELLED_EXPANDING);
	        		broadcastError(null, playlist.playlistId);
	        		return;
	    		} else if (playlist != null) {
			        Resources resources = getResources(); 	// needs context
			        if (resources != null) {
			    		// The expander starts from the current playlist's own arrays, takes the
			    		// four resource arrays through expand, and build returns the new playlist.
			    		playlistExpander = new Playlist.PlaylistExpander(playlist.playlistId, playlist.name);
			    		if (playlistExpander != null) {
				        	String[] fileNames = resources.getStringArray(filesResourceId);
				        	String[] titles = resources.getStringArray(titlesResourceId);
				        	String[] descriptions = resources.getStringArray(descriptionsResourceId);
				        	String[] trackTypes = resources.getStringArray(trackTypesResourceId);
		            		playlistExpander.files = playlist.files;
		            		playlistExpander.descriptions = playlist.descriptions;
		            		playlistExpander.titles = playlist.titles;
		            		playlistExpander.trackTypes = playlist.trackTypes;
		    	        	addedToPlaylist = playlistExpander.expand(fileNames, titles, descriptions, trackTypes).build();
			    		}
			        }
		        }
	        	// Checked before the result, so a cancel during expand wins over a built playlist.
	        	if (playlistExpander != null && playlistExpander.isCancelled()) {
	        		setStatus(PlaylistLoadStatus.CANCELLED_EXPANDING);
	        		broadcastError(null, playlistId);
	        	} else {
		        	if (addedToPlaylist != null) {
		        		setStatus(PlaylistLoadStatus.EXPANDED);
		        		AudioService.onPlaylistExpanded(playlist);
		        		if (addedToPlaylist != null) {
		        			final Intent expanded = new Intent();
		        			expanded.setAction(Audio266829_PlaylistManager.ACTION_BROADCAST_PLAYLIST_EXPANDED);
		        			expanded.addCategory(Intent.CATEGORY_DEFAULT);
		
			        		// The expanded playlist becomes current, so a later SAVE or EXPAND
			        		// works on it, and its ID goes in the broadcast.
			        		currentPlaylist = addedToPlaylist;
		        			expanded.putExtra(Audio266829_PlaylistManager.EXTRA_PLAYLIST_ID, addedToPlaylist.playlistId);
		            		localBroadcastManager.sendBroadcast(expanded);
		        		}
		        		// Runs after the expanded broadcast on the same worker thread, so a save
		        		// failure still leaves the expanded playlist current.
		        		if (saveAfterExpanding) {
		        			savePlaylist(addedToPlaylist, fileName);
		        		}
		        	} else {
		        		setStatus(PlaylistLoadStatus.ERROR_EXPANDING);
		        		broadcastError(null, playlistId);
		        	}
			    }
	        } else if (Audio266829_PlaylistManager.ACTION_SAVE.equals(action)) {
	    		// SAVE always writes currentPlaylist, so with none loaded it ends as ERROR_SAVING.
	    		setStatus(PlaylistLoadStatus.SAVING);

	    		String fileName = intent.getStringExtra(Audio266829_PlaylistManager.EXTRA_FILENAME);
	        	savePlaylist(currentPlaylist, fileName);
	        } else if (Audio266829_PlaylistManager.ACTION_CANCEL.equals(action)) {
	        	// Needs to do nothing as the flag will have been set by
	        	// onStartCommand().
	        }
    	}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Cancel must act here on the main thread: onHandleIntent runs queued intents one at a
		// time, so a CANCEL handled there would only run after the work it is meant to stop.
		if ((intent != null) && Audio266829_PlaylistManager.ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (playlistLoader != null) {
				playlistLoader.state = Playlist.PlaylistFile.FileState.CANCELLED;
			}
			if (playlistExpander != null) {
				playlistExpander.cancel();
			}
			stopSelf();
		}
		// The super call still queues the intent, which is why onHandleIntent keeps an empty
		// CANCEL branch.
		return super.onStartCommand(intent, flags, startId);
	}

    /**
     * A null playlist or a null or empty file name fails before any file is opened, so an existing
     * file of that name is left as it was.
     */
    private void savePlaylist(Playlist playlist, String playlistFileName) {
		if ((playlist == null) ||
			(playlistFileName == null) ||
			("".equals(playlistFileName))) {
    		setStatus(PlaylistLoadStatus.ERROR_SAVING);
    		broadcastError(playlistFileName, null);
		} else {
			// Set again because the expand path arrives here with status EXPANDED.
			setStatus(PlaylistLoadStatus.SAVING);
			// Replacing playlistLoader lets onStartCommand reach this save and mark it cancelled.
			playlistLoader = new Playlist.PlaylistFile(playlist);
			if (null != playlistLoader) {
			
				try {
					playlistLoader.state = Playlist.PlaylistFile.FileState.SAVING;
					DataOutputStream out = null;
					try {
						// openFileOutput in MODE_PRIVATE writes to the app's private files and
						// replaces any existing file of that name.
						out = new DataOutputStream(new BufferedOutputStream(openFileOutput(playlistFileName, MODE_PRIVATE)));
						playlistLoader.write(out);
						playlistLoader.state = Playlist.PlaylistFile.FileState.COMPLETED;
					} catch (IOException ioe) {
						playlistLoader.state = Playlist.PlaylistFile.FileState.FAILED;
						// Rethrown so the outer catch records ERROR_SAVING and broadcasts it; the
						// loader's state is set to FAILED first.
						throw ioe;
					} finally {
						if (out != null) {
							// flush sits in its own try so close runs even if flush throws; an
							// IOException from either also reaches the outer catch.
							try { out.flush(); }
							finally { out.close(); }
						}
					}
					// Reached only when writing, flushing and closing all succeeded.
					setStatus(PlaylistLoadStatus.SAVED);

	        		final Intent saved = new Intent();
	        		saved.setAction(Audio266829_PlaylistManager.ACTION_BROADCAST_PLAYLIST_SAVED);
		    		saved.addCategory(Intent.CATEGORY_DEFAULT);
					saved.putExtra(Audio266829_PlaylistManager.EXTRA_FILENAME, playlistFileName);
					localBroadcastManager.sendBroadcast(saved);
				} catch (IOException ioe) {
					ioe.printStackTrace();
		    		setStatus(PlaylistLoadStatus.ERROR_SAVING);
		    		broadcastError(playlistFileName, null);
				}
			}
		}
    }
}

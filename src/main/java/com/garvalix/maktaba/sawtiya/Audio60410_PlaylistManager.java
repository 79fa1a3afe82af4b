package com.garvalix.maktaba.sawtiya;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Runs LOAD, EXPAND and SAVE requests one at a time on a single worker thread. CANCEL is acted on
 * in onStartCommand instead, so it can reach a request that is already running.
 */
public class Audio60410_PlaylistManager extends IntentService {

	// the current playlist
	private static Playlist currentPlaylist;
	
	/**
	 * The playlist is static, so it outlives this service instance and is shared within the
	 * process. A successful LOAD or EXPAND replaces it, and SAVE writes it.
	 */
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	// the status of this service instance
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	// the file store
	private volatile PlaylistFileStore fileStore;

	// the expander
	private volatile PlaylistBuilder expander;
	
	// whether the current operation/operations has/have been cancelled
	private volatile boolean cancelled;

	/**
	 * constructor: set the name of the work thread
	 */
	public Audio60410_PlaylistManager() 
	{
		// The name labels the worker thread that runs onHandleIntent.
		super("Audio60410_PlaylistManager");
	}

	/**
	 * load the playlist from the given file
	 * @param maxAge (in millisecs, 0 means don't test for staleness)
	 */
	private Playlist loadPlaylist(String filename, long maxAge)
	{
		// Returns null when the file is missing, unreadable, stale, cancelled or failed. Only a
		// fresh read yields a playlist.
		Playlist result = null;

		// load from the given file

		this.fileStore = new PlaylistFileStore();
		if (this.fileStore != null) 
		{
			try 
			{
				// Taken before opening, so the time spent opening does not count toward the file's
				// age.
				long now = System.currentTimeMillis();
				this.fileStore.load(this, filename);

				//after opening the file for reading, check if the
				// action has been cancelled, if not then perform it

				if (!this.fileStore.isCancelled() && 
					!this.fileStore.isFailed()) 
				{
					// check if there is a maximum file age,
					// and if so, check if file is older than that age

					long fileAge = now - this.fileStore.timestamp;
					// A maxAge of zero or less skips the age test. A timestamp later than now
					// gives a negative age and counts as stale. Example: maxAge 86400000 and a
					// file written 25 hours ago gives fileAge 90000000, so the status is STALE and
					// nothing is read.
					if ((maxAge > 0) && ((fileAge < 0) || (fileAge > maxAge))) 
					{
						setStatus(PlaylistStatus.STALE);
					} 
					else 
					{
						result = this.fileStore.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					} // if
				} // if not cancelled
			} 
			catch (FileNotFoundException ex) 
			{
				// FileNotFoundException is an IOException, so it must be caught first to keep
				// NOT_FOUND apart from ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException ex) 
			{
				ex.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			} // try
		} // if

		return result;
	}

	/**
	 * read the current status of the playlist manager (from shared preferences)
	 * -> returns UNKNOWN if status has not been set yet
	 */
	static PlaylistStatus readStatus(ContextWrapper context) 
	{
		//get current status of the playlist manager

		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		// Status lives in a private preferences file named for this class, so each manager class
		// keeps its own status and it outlives the process.
		SharedPreferences pref = 
			context.getSharedPreferences("com.garvalix.maktaba.sawtiya.Audio60410.PlaylistManager", Context.MODE_PRIVATE);
		if ((pref != null) && pref.contains("STATUS")) 
		{
			// valueOf throws IllegalArgumentException if the stored text is not a PlaylistStatus
			// name.
			result = PlaylistStatus.valueOf(pref.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		} // if

		return result;
	}
	
	static void setCurrentPlaylist(Playlist pl)
	{
		currentPlaylist = pl;
	}
	
	private void savePlaylist(Playlist pl, String filename)
	{
		// Set only after writePlaylist returns. A null playlist, a null or empty filename, or an
		// IOException leaves it false and ends in ERROR_SAVING.
		boolean didSave = false;

		//save the given playlist to the given file

		if ((pl != null) && (filename != null) && (!"".equals(filename))) 
		{
			//create file store

			setStatus(PlaylistStatus.SAVING);
			fileStore = new PlaylistFileStore(pl);
			if (fileStore != null) 
			{
				try 
				{
					//write the playlist to the file

					fileStore.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					didSave = true;

					//send broadcast

					Intent i = new Intent();
					i.setAction("com.garvalix.maktaba.sawtiya.Audio60410.PlaylistManager.broadcast.PLAYLIST_SAVED");
					i.addCategory(Intent.CATEGORY_DEFAULT);
					i.putExtra("com.garvalix.maktaba.sawtiya.PlaylistManager.extra.FILENAME", filename);
					sendBroadcast(i);
				} catch (IOException ex) 
				{
					ex.printStackTrace();
				}
			} // if
		} // if

		if (!didSave)
		{
			//send broadcast to notify listeners that there was an error and saving did not happen

			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * set the current status of the playlist manager (in shared preferences)
	 */
	private void setStatus(PlaylistStatus status) 
	{
		//remember current status (in shared preferences)

		this.status = status;
		SharedPreferences pref = 
			getSharedPreferences("com.garvalix.maktaba.sawtiya.Audio60410.PlaylistManager", Context.MODE_PRIVATE);
		if (pref != null) 
		{
			SharedPreferences.Editor edit = pref.edit();
			if (edit != null) 
			{
				edit.putString("STATUS", status.name());
				// commit writes synchronously before returning, so a readStatus called right after
				// sees this value.
				edit.commit();
			} // if
		} // if
	}

	/**
	 * Sends the status last passed to setStatus, so callers set the error status first.
	 */
	private void broadcastError(String filename, String playlistId) 
	{
		//broadcast the current status as an error 
		// and include the filename (if any)
		// and include the playlist id (if any)

		Intent i = new Intent();
		i.setAction("com.garvalix.maktaba.sawtiya.Audio60410.PlaylistManager.broadcast.ERROR");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra("com.garvalix.maktaba.sawtiya.PlaylistManager.extra.STATUS", this.status.name());
		if (filename != null) 
		{
			i.putExtra("com.garvalix.maktaba.sawtiya.PlaylistManager.extra.FILENAME", filename);
		} // if
		if (playlistId != null) 
		{
			i.putExtra("com.garvalix.maktaba.sawtiya.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		} // if
		sendBroadcast(i);
	}

	/**
	 * is the playlist manager currently expanding?
	 */
	static boolean isExpanding(ContextWrapper context) 
	{
		// These read the stored status, not this instance's field, so any component can ask. A
		// value left by an earlier run stays until the next setStatus.
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}

	/**
	 * is the playlist manager currently loading or already expanding?
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) 
	{
		//a playlist is loading or expanding
		// if the playlist manager status is LOADING or EXPANDING

		PlaylistStatus status = readStatus(context);
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) 
	{
		//a playlist is saving or expanding
		// if the playlist manager status is SAVING or EXPANDING

		PlaylistStatus status = readStatus(context);
		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}

	/**
	 * initialisation
	 */
	@Override
	public void onCreate() 
	{
		super.onCreate();
	}

	/**
	 * final cleanup
	 */
	@Override
	public void onDestroy() 
	{
		//destroy 
		// need to cancel the current file store, when the service is
		// destroyed. if the file store is currently doing anything.

		if (this.status != PlaylistStatus.SAVING) 
		{
			// Only reached when not SAVING, so a write in progress is left to finish while a read
			// is cancelled.
			if (this.fileStore != null) 
			{
				if (this.fileStore.isRunning() || this.fileStore.isPending()) 
				{
					this.fileStore.state = TaskState.CANCELLED;
				} //if
			} // if
		} // if
		
		// The builder is cancelled whatever the status.
		if (this.expander != null)
		{
			if (this.expander.isRunning() || this.expander.isPending())
			{
				this.expander.cancel();
			}
		}

		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null) 
		{
			String action = intent.getAction();
			// This runs on the main thread while onHandleIntent runs on the worker, which is why
			// the fields touched here are volatile.
			if ("com.garvalix.maktaba.sawtiya.Audio60410.PlaylistManager.action.CANCEL".equals(action))
			{
				//cancel all processing, as quickly as possible, and 
				//shut down the service
				
				this.cancelled = true;
				if (this.fileStore != null) 
				{
					this.fileStore.state = TaskState.CANCELLED;
				}
				if (this.expander != null)
				{
					this.expander.cancel();
				}
				stopSelf();
			}
		}
		
		// The CANCEL intent is still queued here. onHandleIntent matches no action for it and does
		// nothing.
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * performs all intents which expand, load or save a playlist 
	 */
	@Override
	protected void onHandleIntent(Intent intent) 
	{
		if (intent != null) 
		{
			String action = intent.getAction();

			//load playlist from file

			if ("com.garvalix.maktaba.sawtiya.Audio60410.PlaylistManager.action.LOAD".equals(action)) 
			{
				// Stored first, so isLoadingOrExpanding reports true for the whole request.
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra
					("com.garvalix.maktaba.sawtiya.PlaylistManager.extra.FILENAME");
				// The default max age is one day. Passing 0 loads the file
				// regardless of age.
				long maxAge = intent.getLongExtra
					("com.garvalix.maktaba.sawtiya.PlaylistManager.extra.MAX_AGE_MILLISECS", 
						DateUtils.DAY_IN_MILLIS);

				if ((filename != null) && (!"".equals(filename))) 
				{
					//load playlist from file

					Playlist playlist = loadPlaylist(filename, maxAge);

					//after loading the playlist from file, check if the
					// action has been cancelled, if not then perform it

					if (this.cancelled || 
						(this.fileStore != null && this.fileStore.isCancelled()) || 
						(this.expander != null && this.expander.isCancelled()))
					{
						// The expander field may still hold the builder of an earlier EXPAND on
						// this instance, and its cancelled state also counts here.
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (playlist != null) 
					{
						// send broadcast to notify listeners that a playlist
						// has been loaded

						if (playlist != null) 
						{
							// The current playlist changes only on a successful, uncancelled load.
							Intent i = new Intent();
							i.setAction("com.garvalix.maktaba.sawtiya.Audio60410.PlaylistManager.broadcast.PLAYLIST_LOADED");
							i.addCategory(Intent.CATEGORY_DEFAULT);

							//remember the current playlist
							
							currentPlaylist = playlist;

							//include the filename

							i.putExtra
								("com.garvalix.maktaba.sawtiya.PlaylistManager.extra.FILENAME", filename);
							sendBroadcast(i);

						} // if					
					} 
					else 
					{
						// send broadcast with the current status
						Intent i = new Intent();
						i.setAction("com.garvalix.maktaba.sawtiya.Audio60410.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						i.addCategory(Intent.CATEGORY_DEFAULT);
						// Carries the status left by loadPlaylist, such as STALE, NOT_FOUND or
						// ERROR_LOADING.
						i.putExtra("com.garvalix.maktaba.sawtiya.PlaylistManager.extra.STATUS", this.status.name());
						i.putExtra
							("com.garvalix.maktaba.sawtiya.PlaylistManager.extra.FILENAME", filename);
						sendBroadcast(i);
					} // if
				} 
				else 
				{
					//set error and send broadcast
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} // if
			}

			//expand playlist

			else if ("com.garvalix.maktaba.sawtiya.Audio60410.PlaylistManager.action.EXPAND".equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);

				//get the playlist to expand from the current playlist
				
				Playlist playlist = null;
				// Read once into a local, so a later setCurrentPlaylist cannot swap the source
				// mid-expansion.
				Playlist temp = currentPlaylist;
				
				if (temp != null) {//there's a current playlist

					//get the playlist id before expanding, so that it can be 
					// included in broadcast

					String playlistId = temp.getId();
					// A missing resource id stays 0, and getStringArray throws
					// Resources.NotFoundException for id 0.
					int filesResId = 
						intent.getIntExtra
							("com.garvalix.maktaba.sawtiya.PlaylistManager.extra.FILES_RES_ID", 
								0);
					int titlesResId =
						intent.getIntExtra
							("com.garvalix.maktaba.sawtiya.PlaylistManager.extra.TITLES_RES_ID", 
								0);
					int descriptionsResId =
						intent.getIntExtra
							("com.garvalix.maktaba.sawtiya.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 
								0);
					int trackTypesResId =
						intent.getIntExtra
							("com.garvalix.maktaba.sawtiya.PlaylistManager.extra.TRACK_TYPES_RES_ID", 
								0);

					//get the filename to save to (may be null)
					//-> the playlist will be saved after expanding only if
					// this was requested and the filename is not empty

					String savedFilename = 
						intent.getStringExtra
							("com.garvalix.maktaba.sawtiya.PlaylistManager.extra.FILENAME");
					// A missing filename passes the empty test. savePlaylist then rejects it and
					// reports ERROR_SAVING.
					boolean saveAfterExpanding = 
						(!"".equals(savedFilename)) && 
						intent.getBooleanExtra
							("com.garvalix.maktaba.sawtiya.PlaylistManager.extra.SAVE_AFTER_EXPANDING", 
								false);

					//before expanding the playlist, check if the action
					// has been cancelled, if not then perform it

					if (this.cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, temp.getId());
					}
					else if (temp != null) 
					{
						Resources resources = this.getResources();
						if (resources != null) 
						{
							// Kept in a field so CANCEL and onDestroy can cancel this build from
							// the main thread.
							this.expander = 
								new PlaylistBuilder(temp.getId(), temp.getTitle());
							if (this.expander != null) 
							{
								// read resources

								String[] audioFiles = 
									resources.getStringArray(filesResId);
								String[] titles = 
									resources.getStringArray(titlesResId);
								String[] descriptions = 
									resources.getStringArray(descriptionsResId);
								String[] trackTypes = 
									resources.getStringArray(trackTypesResId);

								// expand
								playlist = this.expander
									.setDescription(temp.getDescription()).artist(temp.getArtist())
									.album(temp.getAlbum()).genre(temp.getGenre())
									.addTracks(audioFiles, titles, 
										descriptions, trackTypes)
									.build();
							} // if
						} // if
					} // if

					//after creating the playlist, check if the
					// action has been cancelled, if not then perform it

					if ((this.expander != null) && this.expander.isCancelled())
					{
						// playlistId comes from the source playlist, so the error still names it
						// when no new playlist exists.
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if (playlist != null) 
					{
						setStatus(PlaylistStatus.EXPANDED);

						// send broadcast to notify listeners an expanded 
						// playlist has been created

						if (playlist != null) 
						{
							Intent i = new Intent();
							i.setAction("com.garvalix.maktaba.sawtiya.Audio60410.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							i.addCategory(Intent.CATEGORY_DEFAULT);
							
							//remember the current playlist
							
							currentPlaylist = playlist;
							
							//include the playlist id in broadcast
							
							i.putExtra
								("com.garvalix.maktaba.sawtiya.PlaylistManager.extra.PLAYLIST_ID", 
									playlist.getId());
							// Saving happens after this broadcast, so listeners see
							// PLAYLIST_EXPANDED before PLAYLIST_SAVED or ERROR.
							sendBroadcast(i);

							// save the playlist if this has been requested
							
							if (saveAfterExpanding) 
							{
								savePlaylist(playlist, savedFilename);
							} // if					
						} // if
					} 
					else if (!this.cancelled) 
					{
						// set error and send broadcast; a cancel before the build was reported above
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					} // if
				} 
				else 
				{
					// set error and send broadcast

					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				} // if
			}
			
			// save the current playlist
			
			else if ("com.garvalix.maktaba.sawtiya.Audio60410.PlaylistManager.action.SAVE".equals(action))
			{
				// savePlaylist sets SAVING again, then SAVED or ERROR_SAVING. A null current
				// playlist ends in ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);

				// save the playlist if a filename has been given 
				// and the current playlist has been loaded successfully

				//get filename
				
				String filename = 
					intent.getStringExtra
						("com.garvalix.maktaba.sawtiya.PlaylistManager.extra.FILENAME");

				//save the current playlist only if it is loaded successfully
				
				savePlaylist(currentPlaylist, filename);
			}
		} // if
	}
}

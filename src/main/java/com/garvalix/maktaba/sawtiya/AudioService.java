/*
 * Plays a playlist's tracks through one MediaPlayer that is rebuilt for every track: prepare
 * releases the old player, sets the data source and calls prepareAsync, and onPrepared starts
 * playback. Commands arrive as intent actions in onStartCommand; a finished track advances the
 * playlist and plays its new current item, and an error stops playback and broadcasts a message.
 * Every state change goes through setState, which copies the state into the playlist and
 * broadcasts it. currentFolder records the folder of the list the current item came from, and
 * isOfPlaylist compares it with the folder of the list now set.
 */
package com.garvalix.maktaba.sawtiya;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.IBinder;

/**
 * Plays the playlist a screen hands it with one MediaPlayer. Screens bind to it and send it the
 * PLAY, PAUSE, STOP, PREVIOUS and NEXT actions; it reports through broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
	MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener
{

	private static final String ACTION = "com.garvalix.maktaba.sawtiya.audio.action.";
	private static final String BROADCAST = "com.garvalix.maktaba.sawtiya.broadcast.";
	private static final String EXTRA = "com.garvalix.maktaba.sawtiya.extra.";

	private Playlist playlist;
	private MediaPlayer player;
	// the item in the player; null while stopped
	private AudioItem currentItem;
	// the folder of the list the current item came from: sections share file names
	private String currentFolder;
	private PlayerState state = PlayerState.Stopped;
	private boolean autoResume;

	@Override
	public IBinder onBind(Intent intent)
	{
		return new ServiceBinder(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		String action = intent.getAction();
		// With no index: a paused track from this list resumes; a track from another list, or
		// none, gives way to the list's current index, or 0 when that index is negative; a track
		// of this list that is playing or preparing is left alone.
		if (getPlayAction().equals(action))
		{
			// a list with no current track sends index -1: that plays as no index
			int index = intent.getIntExtra(EXTRA + "TRACK_INDEX", -1);
			if (index != -1)
			{
				play(index);
			}
			else if ((state == PlayerState.Paused) && isOfPlaylist())
			{
				resume();
			}
			else if ((playlist != null) && !isOfPlaylist())
			{
				play(Math.max(playlist.getCurrentIndex(), 0));
			}
		}
		else if (getPauseAction().equals(action))
		{
			// Pause is taken only while Playing; during Preparing it is ignored and the track
			// still starts once prepared.
			if (state == PlayerState.Playing)
			{
				player.pause();
				setState(PlayerState.Paused);
			}
		}
		else if (getStopAction().equals(action))
		{
			stop();
		}
		else if (getPreviousAction().equals(action))
		{
			if (playlist != null)
			{
				playlist.previous();
			}
			// Prepares the new current item afresh even when it is the same track; with no
			// playlist or no current item this stops instead.
			playCurrent();
		}
		else if (getNextAction().equals(action))
		{
			if (playlist != null)
			{
				playlist.advance(TrackAdvance.MANUAL);
			}
			playCurrent();
		}
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy()
	{
		release();
		super.onDestroy();
	}

	public String getPlayAction()
	{
		return ACTION + "PLAY";
	}

	public String getPauseAction()
	{
		return ACTION + "PAUSE";
	}

	public String getStopAction()
	{
		return ACTION + "STOP";
	}

	public String getPreviousAction()
	{
		return ACTION + "PREVIOUS";
	}

	public String getNextAction()
	{
		return ACTION + "NEXT";
	}

	public Playlist getPlaylist()
	{
		return playlist;
	}

	public void setPlaylist(Playlist playlist)
	{
		this.playlist = playlist;
	}

	/**
	 * Points the playlist's current index at the item playing, or with auto resume starts the
	 * list's current item when the list lacks it.
	 */
	public void refresh()
	{
		if ((playlist == null) || (currentItem == null))
		{
			return;
		}
		// Stays -1 when the item came from another folder, even if that list holds an entry with
		// the same uri.
		int index = isOfPlaylist() ? playlist.indexOf(currentItem) : -1;
		if (index != -1)
		{
			playlist.setCurrentIndex(index);
			playlist.setPlayerState(state);
		}
		else if (autoResume && (playlist.getCurrentItem() != null))
		{
			prepare(playlist.getCurrentItem());
		}
	}

	public void setAutoResume(boolean autoResume)
	{
		this.autoResume = autoResume;
	}

	public AudioItem getCurrentItem()
	{
		return currentItem;
	}

	public PlayerState getState()
	{
		return state;
	}

	public String getNowPlayingText()
	{
		return (currentItem == null) ? "" : currentItem.getTitle();
	}

	public int getDuration()
	{
		// Both report -1 unless Playing or Paused, so callers see -1 while Preparing or Stopped.
		return isPrepared() ? player.getDuration() : -1;
	}

	public int getPosition()
	{
		return isPrepared() ? player.getCurrentPosition() : -1;
	}

	public void seekTo(int msec)
	{
		if (isPrepared())
		{
			player.seekTo(msec);
			// The broadcast carries the requested position, not one read back from the player.
			Intent intent = new Intent(BROADCAST + "POSITION_CHANGED");
			intent.putExtra(EXTRA + "SEEK_POSITION", msec);
			broadcast(intent);
		}
	}

	public boolean isPlaying()
	{
		return state == PlayerState.Playing;
	}

	public boolean isPaused()
	{
		return state == PlayerState.Paused;
	}

	public boolean isIdle()
	{
		return state == PlayerState.Stopped;
	}

	public boolean isStreaming()
	{
		return (currentItem != null) && currentItem.isRemote();
	}

	public boolean hasTrack()
	{
		return currentItem != null;
	}

	public void setRepeatMode(RepeatMode mode)
	{
		if (playlist != null)
		{
			playlist.setRepeatMode(mode);
		}
	}

	public RepeatMode getRepeatMode()
	{
		// With no playlist the modes are read from the preferences file named after the activity,
		// defaulting to OFF and SEQUENTIAL; valueOf throws if the stored name is not a constant.
		return (playlist != null) ? playlist.getRepeatMode()
			: RepeatMode.valueOf(getPrefs().getString("REPEAT_MODE", RepeatMode.OFF.name()));
	}

	public PlaylistMode getPlaylistMode()
	{
		return (playlist != null) ? playlist.getPlaylistMode()
			: PlaylistMode.valueOf(getPrefs().getString("PLAYLIST_MODE", PlaylistMode.SEQUENTIAL.name()));
	}

	private SharedPreferences getPrefs()
	{
		return getSharedPreferences("com.garvalix.maktaba.sawtiya.AudioActivity", MODE_PRIVATE);
	}

	public void onPrepared(MediaPlayer mp)
	{
		// Called once prepareAsync finishes; playback starts here, not in prepare.
		mp.start();
		setState(PlayerState.Playing);
	}

	public void onCompletion(MediaPlayer mp)
	{
		// past the end with repeat OFF the playlist has no current item, and playback stops
		if (playlist != null)
		{
			playlist.advance(TrackAdvance.AUTOMATIC);
		}
		playCurrent();
	}

	public boolean onError(MediaPlayer mp, int what, int extra)
	{
		// Returning true marks the error handled, so MediaPlayer does not call onCompletion for it
		// as well.
		fail();
		return true;
	}

	// the current item is one of the playlist's tracks
	private boolean isOfPlaylist()
	{
		// Folders are compared, not uris, because different sections can use the same file names.
		return (currentItem != null) && (playlist != null) && playlist.getFolder().equals(currentFolder);
	}

	private boolean isPrepared()
	{
		return (state == PlayerState.Playing) || (state == PlayerState.Paused);
	}

	private void play(int index)
	{
		if ((playlist == null) || !playlist.isValidIndex(index))
		{
			return;
		}
		playlist.setCurrentIndex(index);
		// The player is rebuilt only when the track differs or came from another list; the same
		// track resumes if paused and otherwise keeps playing or preparing untouched.
		if (!isOfPlaylist() || !AudioItem.isSameTrack(playlist.getItem(index), currentItem))
		{
			prepare(playlist.getItem(index));
		}
		else if (state == PlayerState.Paused)
		{
			resume();
		}
	}

	// a screen may have handed over no playlist
	private void playCurrent()
	{
		AudioItem item = (playlist == null) ? null : playlist.getCurrentItem();
		if (item == null)
		{
			stop();
		}
		else
		{
			prepare(item);
		}
	}

	private void resume()
	{
		player.start();
		setState(PlayerState.Playing);
	}

	/** asset, file path or URL into a new player, prepared in the background */
	private void prepare(AudioItem item)
	{
		// The previous player is released before the new one is made, so at most one exists.
		release();
		currentItem = item;
		currentFolder = playlist.getFolder();
		player = new MediaPlayer();
		player.setOnPreparedListener(this);
		player.setOnCompletionListener(this);
		player.setOnErrorListener(this);
		broadcast(new Intent(BROADCAST + "TRACK_CHANGED"));
		try
		{
			if (item.isAsset())
			{
				// Asset names are relative to the playlist's folder: folder "a" and uri "01.mp3"
				// open "a/01.mp3".
				AssetFileDescriptor afd = getAssets().openFd(playlist.getFolder() + "/" + item.getUri());
				player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
				afd.close();
			}
			else
			{
				player.setDataSource(item.getUri());
			}
			// Returns at once; onPrepared or onError follows when preparation ends.
			player.prepareAsync();
		}
		catch (Exception e)
		{
			// TRACK_CHANGED has already gone out, so a failed open is followed by a Stopped state
			// and an ERROR broadcast.
			fail();
			return;
		}
		setState(PlayerState.Preparing);
		Intent intent = new Intent(BROADCAST + "NOW_PLAYING_TEXT_CHANGED");
		intent.putExtra(EXTRA + "NOW_PLAYING_TEXT", getNowPlayingText());
		broadcast(intent);
	}

	private void fail()
	{
		// The title is read before stop, which sets currentItem to null.
		String title = (currentItem == null) ? "" : currentItem.getTitle();
		stop();
		Intent intent = new Intent(BROADCAST + "ERROR");
		intent.putExtra(EXTRA + "ERROR_MESSAGE", getString(R.string.unable_to_play_track, title));
		broadcast(intent);
	}

	private void stop()
	{
		release();
		currentItem = null;
		setState(PlayerState.Stopped);
		// ends the service once no screen is bound
		stopSelf();
	}

	private void release()
	{
		if (player != null)
		{
			player.release();
			// Nulling the field makes a second release, such as in onDestroy after stop, do
			// nothing.
			player = null;
		}
	}

	private void setState(PlayerState state)
	{
		this.state = state;
		// The playlist's copy of the state is kept in step before listeners hear of the change.
		if (playlist != null)
		{
			playlist.setPlayerState(state);
		}
		Intent intent = new Intent(BROADCAST + "STATE_CHANGED");
		intent.putExtra(EXTRA + "STATE", state.name());
		intent.putExtra(EXTRA + "PLAYER_TYPE", 0);
		broadcast(intent);
	}

	private void broadcast(Intent intent)
	{
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		sendBroadcast(intent);
	}
}

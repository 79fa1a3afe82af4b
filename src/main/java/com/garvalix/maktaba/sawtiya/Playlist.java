package com.garvalix.maktaba.sawtiya;

import android.content.Context;
import android.content.res.Resources;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The tracks of one screen, their play order and the current track. Built by PlaylistBuilder,
 * saved and read as JSON by PlaylistFileStore.
 */
class Playlist {

	// the setPath value, which is also the asset folder
	final String id;
	final List<AudioItem> items;
	String title = "";
	String description = "";
	String category = "";
	String artist = "";
	String album = "";
	String genre = "";
	String image = "";
	String tags = "";
	String author = "";
	String language = "";
	String activityClass = "";
	// play order: order[i] is the index of the i-th track to play
	int[] order;
	int currentIndex = -1;
	private PlaylistMode playlistMode = PlaylistMode.SEQUENTIAL;
	private RepeatMode repeatMode = RepeatMode.OFF;
	private PlayerState playerState = PlayerState.Stopped;

	Playlist(String id, List<AudioItem> items)
	{
		this.id = id;
		this.items = items;
		resetOrder();
	}

	/**
	 * true if a type is playlist or feed, or a file is an m3u or pls playlist
	 */
	static boolean isExpandable(Context context, int typesRes, int filesRes)
	{
		Resources res = context.getResources();
		for (String type : res.getStringArray(typesRes))
		{
			if ("playlist".equals(type) || "feed".equals(type))
			{
				return true;
			}
		}
		for (String file : res.getStringArray(filesRes))
		{
			String f = file.toLowerCase();
			if (f.endsWith(".m3u") || f.endsWith(".pls"))
			{
				return true;
			}
		}
		return false;
	}

	static void beginCompare()
	{
	}

	int size()
	{
		return items.size();
	}

	AudioItem getItem(int index)
	{
		return isValidIndex(index) ? items.get(index) : null;
	}

	boolean isValidIndex(int index)
	{
		return (index >= 0) && (index < items.size());
	}

	int getCurrentIndex()
	{
		return currentIndex;
	}

	void setCurrentIndex(int index)
	{
		currentIndex = index;
	}

	AudioItem getCurrentItem()
	{
		return getItem(currentIndex);
	}

	boolean isCurrentIndex(int index)
	{
		return (index != -1) && (index == currentIndex);
	}

	int indexOf(AudioItem item)
	{
		for (int i = 0; i < items.size(); i++)
		{
			if (AudioItem.isSameTrack(items.get(i), item))
			{
				return i;
			}
		}
		return -1;
	}

	int indexOfUri(String uri)
	{
		for (int i = 0; i < items.size(); i++)
		{
			if (items.get(i).getUri().equals(uri))
			{
				return i;
			}
		}
		return -1;
	}

	String getTrackUri(int index)
	{
		AudioItem item = getItem(index);
		return (item == null) ? null : item.getUri();
	}

	String getFolder()
	{
		return id;
	}

	PlayerState getPlayerState()
	{
		return playerState;
	}

	void setPlayerState(PlayerState state)
	{
		playerState = state;
	}

	PlaylistMode getPlaylistMode()
	{
		return playlistMode;
	}

	void setPlaylistMode(PlaylistMode mode)
	{
		playlistMode = mode;
		if (mode == PlaylistMode.SEQUENTIAL)
		{
			resetOrder();
		}
	}

	RepeatMode getRepeatMode()
	{
		return repeatMode;
	}

	void setRepeatMode(RepeatMode mode)
	{
		repeatMode = mode;
	}

	private void resetOrder()
	{
		order = new int[items.size()];
		for (int i = 0; i < order.length; i++)
		{
			order[i] = i;
		}
	}

	/** a new random play order */
	void shuffle()
	{
		List<Integer> list = new ArrayList<Integer>();
		for (int i = 0; i < items.size(); i++)
		{
			list.add(i);
		}
		Collections.shuffle(list);
		for (int i = 0; i < order.length; i++)
		{
			order[i] = list.get(i);
		}
	}

	// position of the current track in the play order, -1 if none
	private int orderPosition()
	{
		for (int i = 0; i < order.length; i++)
		{
			if (order[i] == currentIndex)
			{
				return i;
			}
		}
		return -1;
	}

	// past either end there is no current track, unless ALL_TRACKS wraps round
	private void moveTo(int position)
	{
		int n = order.length;
		if ((position < 0) || (position >= n))
		{
			if ((repeatMode != RepeatMode.ALL_TRACKS) || (n == 0))
			{
				currentIndex = -1;
				return;
			}
			position = (position + n) % n;
		}
		currentIndex = order[position];
	}

	void previous()
	{
		int position = orderPosition();
		moveTo((position < 0) ? -1 : position - 1);
	}

	/** ONE_TRACK keeps the current track when a track ends, not when the user skips */
	void advance(TrackAdvance how)
	{
		if ((repeatMode == RepeatMode.ONE_TRACK) && (how == TrackAdvance.AUTOMATIC) && (currentIndex != -1))
		{
			return;
		}
		moveTo(orderPosition() + 1);
	}

	/** same id and same track URIs, in any order */
	boolean matches(Playlist p)
	{
		if ((p == null) || !id.equals(p.id) || (p.size() != size()))
		{
			return false;
		}
		String[] mine = new String[size()];
		String[] theirs = new String[size()];
		for (int i = 0; i < mine.length; i++)
		{
			mine[i] = getTrackUri(i);
			theirs[i] = p.getTrackUri(i);
		}
		Arrays.sort(mine);
		Arrays.sort(theirs);
		return Arrays.equals(mine, theirs);
	}

	boolean isSameInstance(Playlist p)
	{
		return this == p;
	}

	/** matches, and plays the tracks in the same order */
	boolean isSameOrder(Playlist p)
	{
		if (!matches(p))
		{
			return false;
		}
		for (int i = 0; i < order.length; i++)
		{
			if (!getTrackUri(order[i]).equals(p.getTrackUri(p.order[i])))
			{
				return false;
			}
		}
		return true;
	}

	String getId()
	{
		return id;
	}

	String getTitle()
	{
		return title;
	}

	String getDescription()
	{
		return description;
	}

	String getCategory()
	{
		return category;
	}

	String getArtist()
	{
		return artist;
	}

	String getAlbum()
	{
		return album;
	}

	String getGenre()
	{
		return genre;
	}

	String getImage()
	{
		return image;
	}

	String getTags()
	{
		return tags;
	}

	String getAuthor()
	{
		return author;
	}

	String getLanguage()
	{
		return language;
	}
}

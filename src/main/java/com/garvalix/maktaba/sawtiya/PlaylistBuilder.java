/*
 * Collects playlist metadata and audio items through chained setters, then build turns them into a
 * Playlist. Track arrays go through add, which sorts each entry by its type string and file
 * extension: plain entries become items directly. Playlist and feed entries are either skipped or
 * downloaded by expand, which parses them as m3u, pls or RSS into url items. A volatile state
 * moves from PENDING to RUNNING to FINISHED around add, and cancel, which may come from another
 * thread, stops the loop before its next entry. build returns null when tracks were given but none
 * were kept.
 */
package com.garvalix.maktaba.sawtiya;

import android.content.Context;
import android.content.res.Resources;
import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Builds a Playlist: the screens build one from the track arrays (or an empty template for the
 * manager), the managers expand the arrays, downloading playlist (m3u, pls) and feed (RSS)
 * entries into url items; a playlist entry of length -1 is a live stream.
 */
class PlaylistBuilder {

	// FileN=, TitleN= or LengthN= of a pls playlist
	private static final Pattern PLS_LINE = Pattern.compile("(?i)(File|Title|Length)(\\d+)=(.*)");

	private String id = "";
	private String title = "";
	private String description = "";
	private String category = "";
	private String image = "";
	private String tags = "";
	private String author = "";
	private String language = "";
	private String artist = "";
	private String album = "";
	private String genre = "";
	private String activityClass = "";
	/**
	 * AUTOMATIC makes addTracks download list entries unless setExpandMode is called before it.
	 */
	private ExpandMode expandMode = ExpandMode.AUTOMATIC;
	private PlaylistMode playlistMode = PlaylistMode.SEQUENTIAL;
	private RepeatMode repeatMode = RepeatMode.OFF;
	// null until tracks are given: a template playlist has none
	private List<AudioItem> items;
	/**
	 * Volatile because add and cancel may run on different threads; add only moves PENDING and
	 * RUNNING onward, so CANCELLED is never overwritten.
	 */
	private volatile TaskState state = TaskState.PENDING;

	/**
	 * Leaves id and title empty; the context is not used.
	 */
	PlaylistBuilder(Context context)
	{
	}

	PlaylistBuilder(String id, String title)
	{
		this.id = id;
		this.title = title;
	}

	/** the id, which is also the asset folder */
	PlaylistBuilder setPath(String path)
	{
		id = path;
		return this;
	}

	/** items from the resource arrays, without expanding */
	PlaylistBuilder setTracks(Context context, int filesRes, int titlesRes, int descriptionsRes, int typesRes)
	{
		// Passes false, so list entries are skipped here whatever expandMode says.
		Resources res = context.getResources();
		add(res.getStringArray(filesRes), res.getStringArray(titlesRes),
			res.getStringArray(descriptionsRes), res.getStringArray(typesRes), false);
		return this;
	}

	/** items from the arrays; with ExpandMode AUTOMATIC, playlist and feed entries are downloaded */
	PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] types)
	{
		// The mode is read at call time, so a later setExpandMode does not affect entries already
		// added.
		add(files, titles, descriptions, types, expandMode == ExpandMode.AUTOMATIC);
		return this;
	}

	private void add(String[] files, String[] titles, String[] descriptions, String[] types, boolean expand)
	{
		// Created lazily so build can tell a template (null) from tracks that were given but all
		// dropped (empty).
		if (items == null)
		{
			items = new ArrayList<AudioItem>();
		}
		// A cancel before the first add keeps CANCELLED, so the loop below then runs zero times.
		if (state == TaskState.PENDING)
		{
			state = TaskState.RUNNING;
		}
		// Indexes all four arrays by the position in files, so the other arrays must be at least
		// as long as files.
		for (int i = 0; (i < files.length) && !isCancelled(); i++)
		{
			String type = types[i];
			String lower = files[i].toLowerCase();
			boolean feed = "feed".equals(type);
			// The extension wins over the type: an entry typed "stream" whose file is "radio.pls"
			// is still treated as a playlist.
			if (feed || "playlist".equals(type) || lower.endsWith(".m3u") || lower.endsWith(".pls"))
			{
				if (expand)
				{
					try
					{
						expand(files[i], titles[i], descriptions[i], feed);
					}
					catch (IOException e)
					{
						// an entry that cannot be fetched is left out
					}
				}
				// A list entry never becomes an item itself, whether or not it was expanded.
				continue;
			}
			// Any type not matched below, including an empty one, stays URL.
			AudioItem.SourceType source = AudioItem.SourceType.URL;
			if ("asset".equals(type))
			{
				source = AudioItem.SourceType.ASSET;
			}
			else if ("file".equals(type))
			{
				source = AudioItem.SourceType.FILE;
			}
			else if ("stream".equals(type))
			{
				source = AudioItem.SourceType.LIVE_STREAM;
			}
			items.add(new AudioItem(files[i], titles[i], descriptions[i], source));
		}
		// After a cancel the state stays CANCELLED, not FINISHED.
		if (state == TaskState.RUNNING)
		{
			state = TaskState.FINISHED;
		}
	}

	private void expand(String address, String title, String description, boolean feed) throws IOException
	{
		// A malformed address throws MalformedURLException, an IOException, so add drops that
		// entry like a failed download.
		URL url = new URL(address);
		String text = download(url);
		if (feed)
		{
			readFeed(text, description);
			return;
		}
		Map<Integer, String> plsFiles = new TreeMap<Integer, String>();
		Map<Integer, String> plsTitles = new TreeMap<Integer, String>();
		Map<Integer, String> plsLengths = new TreeMap<Integer, String>();
		// Only text whose first non-blank characters are "[playlist]" is read as pls; everything
		// else is read as m3u lines.
		boolean pls = text.trim().toLowerCase().startsWith("[playlist]");
		// Carries the last #EXTINF title and kind to the next url line, after which both reset to
		// the entry's own title and URL.
		String entryTitle = title;
		AudioItem.SourceType entrySource = AudioItem.SourceType.URL;
		// Splitting on an optional CR handles both LF and CRLF files.
		for (String line : text.split("\r?\n"))
		{
			line = line.trim();
			Matcher m = PLS_LINE.matcher(line);
			if (pls)
			{
				if (m.matches())
				{
					// Groups pls lines by their number, so File3, Title3 and Length3 meet under
					// key 3 whatever order they appear in.
					String key = m.group(1).toLowerCase();
					("file".equals(key) ? plsFiles : "title".equals(key) ? plsTitles : plsLengths).put(Integer.valueOf(m.group(2)), m.group(3).trim());
				}
			}
			else if (line.startsWith("#EXTINF:") && (line.indexOf(',') > 0))
			{
				entryTitle = line.substring(line.indexOf(',') + 1).trim();
				// "#EXTINF:-1,Radio" is live because -1 is followed by a non-digit;
				// "#EXTINF:-10,x" and "#EXTINF:120,x" stay URL.
				entrySource = line.matches("#EXTINF:\\s*-1\\D.*") ? AudioItem.SourceType.LIVE_STREAM : AudioItem.SourceType.URL;
			}
			else if ((line.length() > 0) && !line.startsWith("#"))
			{
				items.add(new AudioItem(new URL(url, line).toString(), entryTitle, description, entrySource));
				entryTitle = title;
				entrySource = AudioItem.SourceType.URL;
			}
		}
		// TreeMap keys come out in numeric order, so File2 precedes File10; a Title or Length
		// without a matching File adds nothing.
		for (Map.Entry<Integer, String> e : plsFiles.entrySet())
		{
			// A pls entry without its own TitleN falls back to the title of the list entry.
			String t = plsTitles.containsKey(e.getKey()) ? plsTitles.get(e.getKey()) : title;
			items.add(new AudioItem(new URL(url, e.getValue()).toString(), t, description,
				"-1".equals(plsLengths.get(e.getKey())) ? AudioItem.SourceType.LIVE_STREAM : AudioItem.SourceType.URL));
		}
	}

	// RSS: one url item per item enclosure
	private void readFeed(String text, String description) throws IOException
	{
		try
		{
			XmlPullParser parser = Xml.newPullParser();
			parser.setInput(new StringReader(text));
			// These three hold one RSS item's data and are reset at each item start tag.
			String itemTitle = "";
			String itemDetails = description;
			String enclosure = null;
			// Remembers the open element so TEXT events go to title or description; clearing it at
			// every end tag ignores text after a closing tag.
			String tag = "";
			for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next())
			{
				if (event == XmlPullParser.START_TAG)
				{
					tag = parser.getName();
					if ("item".equals(tag))
					{
						itemTitle = "";
						itemDetails = description;
						enclosure = null;
					}
					else if ("enclosure".equals(tag))
					{
						// Null when the enclosure has no url attribute, which keeps the item from
						// being added.
						enclosure = parser.getAttributeValue(null, "url");
					}
				}
				else if (event == XmlPullParser.TEXT)
				{
					if ("title".equals(tag))
					{
						itemTitle = parser.getText().trim();
					}
					else if ("description".equals(tag))
					{
						itemDetails = parser.getText().trim();
					}
				}
				else if (event == XmlPullParser.END_TAG)
				{
					tag = "";
					// An item is added only at its closing tag and only if it had an enclosure.
					if ("item".equals(parser.getName()) && (enclosure != null))
					{
						items.add(new AudioItem(enclosure, itemTitle, itemDetails, AudioItem.SourceType.URL));
					}
				}
			}
		}
		catch (XmlPullParserException e)
		{
			// A parse error becomes an IOException, so add drops the feed like a failed download.
			throw new IOException(e);
		}
	}

	private static String download(URL url) throws IOException
	{
		HttpURLConnection connection = (HttpURLConnection) url.openConnection();
		// Connect and read each time out after 15 seconds, throwing an IOException that add
		// catches.
		connection.setConnectTimeout(15000);
		connection.setReadTimeout(15000);
		try
		{
			// The whole body is buffered in memory and decoded as UTF-8, whatever charset the
			// server declares.
			InputStream in = connection.getInputStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			for (int n; (n = in.read(buffer)) != -1; )
			{
				out.write(buffer, 0, n);
			}
			in.close();
			return out.toString("UTF-8");
		}
		finally
		{
			connection.disconnect();
		}
	}

	PlaylistBuilder setExpandMode(ExpandMode mode)
	{
		expandMode = mode;
		return this;
	}

	PlaylistBuilder setPlaylistMode(PlaylistMode mode)
	{
		playlistMode = mode;
		return this;
	}

	PlaylistBuilder setRepeatMode(RepeatMode mode)
	{
		repeatMode = mode;
		return this;
	}

	PlaylistBuilder setActivityClass(String name)
	{
		activityClass = name;
		return this;
	}

	PlaylistBuilder setDescription(String value)
	{
		description = value;
		return this;
	}

	PlaylistBuilder setCategory(String value)
	{
		category = value;
		return this;
	}

	PlaylistBuilder setImage(String value)
	{
		image = value;
		return this;
	}

	PlaylistBuilder setTags(String value)
	{
		tags = value;
		return this;
	}

	PlaylistBuilder setAuthor(String value)
	{
		author = value;
		return this;
	}

	PlaylistBuilder setLanguage(String value)
	{
		language = value;
		return this;
	}

	PlaylistBuilder artist(String value)
	{
		artist = value;
		return this;
	}

	PlaylistBuilder album(String value)
	{
		album = value;
		return this;
	}

	PlaylistBuilder genre(String value)
	{
		genre = value;
		return this;
	}

	/**
	 * null if tracks were given but none could be made; a template without tracks is built empty
	 */
	Playlist build()
	{
		// A null list means a template and builds empty; an empty list means every track was
		// dropped, cancelled or absent.
		if ((items != null) && items.isEmpty())
		{
			return null;
		}
		Playlist p = new Playlist(id, (items == null) ? new ArrayList<AudioItem>() : items);
		p.title = title;
		p.description = description;
		p.category = category;
		p.image = image;
		p.tags = tags;
		p.author = author;
		p.language = language;
		p.artist = artist;
		p.album = album;
		p.genre = genre;
		p.activityClass = activityClass;
		// Modes are set before the shuffle, and only SHUFFLE triggers one.
		p.setRepeatMode(repeatMode);
		p.setPlaylistMode(playlistMode);
		if (playlistMode == PlaylistMode.SHUFFLE)
		{
			p.shuffle();
		}
		return p;
	}

	boolean isRunning()
	{
		return state == TaskState.RUNNING;
	}

	boolean isPending()
	{
		return state == TaskState.PENDING;
	}

	boolean isCancelled()
	{
		return state == TaskState.CANCELLED;
	}

	/** stops addTracks before its next entry */
	void cancel()
	{
		// add checks this before each entry, so a download already under way still finishes.
		state = TaskState.CANCELLED;
	}
}

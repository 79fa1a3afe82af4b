/*
 * Saves a Playlist as one JSON object in an app-private file and reads it back. toJson and
 * fromJson mirror each other key for key, including mode names, the current index and the order
 * array, with each item stored as uri, title, details and source name. load and save set a
 * volatile state to RUNNING and to FINISHED only on success. A CANCELLED state set while load
 * reads makes it return before parsing.
 */
package com.garvalix.maktaba.sawtiya;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads and writes a Playlist as JSON in a private file of the app.
 */
class PlaylistFileStore {

	// the file's time, set by load
	long timestamp;
	/**
	 * Stays RUNNING when load or save throws, so isFailed then reports true.
	 */
	volatile TaskState state = TaskState.PENDING;
	private Playlist playlist;

	PlaylistFileStore()
	{
	}

	PlaylistFileStore(Playlist playlist)
	{
		this.playlist = playlist;
	}

	/** @throws java.io.FileNotFoundException if there is no such file */
	void load(Context context, String filename) throws IOException
	{
		state = TaskState.RUNNING;
		FileInputStream in = context.openFileInput(filename);
		// Taken only after openFileInput succeeds, so a missing file throws before timestamp
		// changes.
		timestamp = context.getFileStreamPath(filename).lastModified();
		ByteArrayOutputStream text = new ByteArrayOutputStream();
		try
		{
			byte[] buffer = new byte[4096];
			for (int n; (n = in.read(buffer)) != -1; )
			{
				text.write(buffer, 0, n);
			}
		}
		finally
		{
			in.close();
		}
		// Checked once, after the whole file has been read; a cancel is not noticed during the
		// read.
		if (state == TaskState.CANCELLED)
		{
			return;
		}
		try
		{
			playlist = fromJson(new JSONObject(text.toString("UTF-8")));
		}
		catch (JSONException e)
		{
			// Malformed JSON or a missing key surfaces as IOException, leaving state RUNNING.
			throw new IOException(e);
		}
		state = TaskState.FINISHED;
	}

	/**
	 * Null until a load finishes or the constructor is given a playlist.
	 */
	Playlist getPlaylist(Context context)
	{
		return playlist;
	}

	void save(Context context, String filename) throws IOException
	{
		state = TaskState.RUNNING;
		byte[] data;
		try
		{
			data = toJson(playlist).toString().getBytes("UTF-8");
		}
		catch (JSONException e)
		{
			throw new IOException(e);
		}
		FileOutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
		try
		{
			out.write(data);
		}
		finally
		{
			out.close();
		}
		state = TaskState.FINISHED;
	}

	boolean isCancelled()
	{
		return state == TaskState.CANCELLED;
	}

	/** the load did not complete */
	boolean isFailed()
	{
		// Also true before any load and while one is running or cancelled.
		return state != TaskState.FINISHED;
	}

	boolean isRunning()
	{
		return state == TaskState.RUNNING;
	}

	boolean isPending()
	{
		return state == TaskState.PENDING;
	}

	private static JSONObject toJson(Playlist p) throws JSONException
	{
		JSONObject o = new JSONObject();
		o.put("id", p.id);
		o.put("title", p.title);
		o.put("description", p.description);
		o.put("category", p.category);
		o.put("artist", p.artist);
		o.put("album", p.album);
		o.put("genre", p.genre);
		o.put("image", p.image);
		o.put("tags", p.tags);
		o.put("author", p.author);
		o.put("language", p.language);
		o.put("activityClass", p.activityClass);
		// Stored by enum name, so fromJson's valueOf throws for a name no longer in the enum.
		o.put("playlistMode", p.getPlaylistMode().name());
		o.put("repeatMode", p.getRepeatMode().name());
		o.put("currentIndex", p.currentIndex);
		JSONArray order = new JSONArray();
		for (int i : p.order)
		{
			order.put(i);
		}
		o.put("order", order);
		JSONArray items = new JSONArray();
		for (AudioItem item : p.items)
		{
			JSONObject j = new JSONObject();
			j.put("uri", item.getUri());
			j.put("title", item.getTitle());
			j.put("details", item.getDetails());
			j.put("source", item.getSource().name());
			items.put(j);
		}
		o.put("items", items);
		return o;
	}

	private static Playlist fromJson(JSONObject o) throws JSONException
	{
		JSONArray a = o.getJSONArray("items");
		List<AudioItem> items = new ArrayList<AudioItem>();
		for (int i = 0; i < a.length(); i++)
		{
			JSONObject j = a.getJSONObject(i);
			items.add(new AudioItem(j.getString("uri"), j.getString("title"), j.getString("details"),
				AudioItem.SourceType.valueOf(j.getString("source"))));
		}
		Playlist p = new Playlist(o.getString("id"), items);
		p.title = o.getString("title");
		p.description = o.getString("description");
		p.category = o.getString("category");
		p.artist = o.getString("artist");
		p.album = o.getString("album");
		p.genre = o.getString("genre");
		p.image = o.getString("image");
		p.tags = o.getString("tags");
		p.author = o.getString("author");
		p.language = o.getString("language");
		p.activityClass = o.getString("activityClass");
		p.setPlaylistMode(PlaylistMode.valueOf(o.getString("playlistMode")));
		p.setRepeatMode(RepeatMode.valueOf(o.getString("repeatMode")));
		p.currentIndex = o.getInt("currentIndex");
		JSONArray order = o.getJSONArray("order");
		for (int i = 0; i < order.length(); i++)
		{
			// Values go by index into the new Playlist's order array, so the saved array must fit
			// in it.
			p.order[i] = order.getInt(i);
		}
		return p;
	}
}

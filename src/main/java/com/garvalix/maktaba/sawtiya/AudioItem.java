/*
 * Holds one track's uri, title, details and source type, fixed at construction, with null strings
 * stored as empty. isSameTrack compares uris, and an empty uri matches nothing, which is what
 * empty() relies on. writeToParcel writes the four values as strings in a fixed order, and CREATOR
 * reads them back in that order, turning the last one into the enum by name.
 */
package com.garvalix.maktaba.sawtiya;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.File;

/**
 * One track of a playlist, made from one entry of each AudioNNNNN_track_* array.
 */
public class AudioItem implements Parcelable {

	enum SourceType {
		ASSET, FILE, URL, LIVE_STREAM;

		boolean isLiveStream()
		{
			return this == LIVE_STREAM;
		}
	}

	public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
		public AudioItem createFromParcel(Parcel in)
		{
			// The reads must follow writeToParcel's order: uri, title, details, then the source's
			// enum name, which valueOf turns back into the constant.
			return new AudioItem(in.readString(), in.readString(), in.readString(),
				SourceType.valueOf(in.readString()));
		}

		public AudioItem[] newArray(int size)
		{
			return new AudioItem[size];
		}
	};

	private final String uri;
	private final String title;
	private final String details;
	private final SourceType source;

	AudioItem(String uri, String title, String details, SourceType source)
	{
		this.uri = (uri == null) ? "" : uri;
		this.title = (title == null) ? "" : title;
		this.details = (details == null) ? "" : details;
		this.source = source;
	}

	/** an item that is the same track as no other */
	static AudioItem empty()
	{
		return new AudioItem("", "", "", SourceType.FILE);
	}

	/**
	 * Two nulls count as the same track, but null and non-null do not. An empty uri never matches,
	 * not even another empty one, so isSameTrack(empty(), empty()) is false.
	 */
	static boolean isSameTrack(AudioItem a, AudioItem b)
	{
		if (a == null || b == null)
		{
			return a == b;
		}
		return !"".equals(a.uri) && a.uri.equals(b.uri);
	}

	SourceType getSource()
	{
		return source;
	}

	/** file, asset name or URL; also the cache key */
	String getUri()
	{
		return uri;
	}

	String getTitle()
	{
		return title;
	}

	// no track source carries artist, album or year
	String getArtist()
	{
		return "";
	}

	String getAlbum()
	{
		return "";
	}

	String getYear()
	{
		return "";
	}

	String getDetails()
	{
		return details;
	}

	boolean isRemote()
	{
		return uri.startsWith("http://") || uri.startsWith("https://");
	}

	boolean isAsset()
	{
		return source == SourceType.ASSET;
	}

	boolean isDownloadable()
	{
		return source == SourceType.URL;
	}

	File getLocalFile()
	{
		// The uri is used as a path as it stands, so for an asset name this is a path relative to
		// the working directory.
		return new File(uri);
	}

	public int describeContents()
	{
		return 0;
	}

	public void writeToParcel(Parcel out, int flags)
	{
		out.writeString(uri);
		out.writeString(title);
		out.writeString(details);
		out.writeString(source.name());
	}
}

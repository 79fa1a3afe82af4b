/*
 * Holds one CacheItem per uri in a HashMap and serves as the AudioCacheStore. AudioCacheLoader
 * builds it with fromJson and sends it in a broadcast as a Parcel, and AudioCacheSaver writes it
 * back with toJson. Only setStatus notifies the listener.
 */
package com.garvalix.maktaba.sawtiya;

import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;
import android.webkit.MimeTypeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;

/**
 * The cache index as a map uri → CacheItem. Setters create a missing item; getters of a missing
 * item give "", CacheItem.empty(), false or NONE. The listener is not parcelled.
 */
public class AudioCacheMap implements AudioCacheStore, Parcelable {

	static final AudioCacheMap EMPTY = new AudioCacheMap();

	/**
	 * Keyed by uri; each item's own uri equals its key because item() creates it with that id.
	 */
	private final HashMap<String, CacheItem> items = new HashMap<String, CacheItem>();
	private CacheListener listener;

	/**
	 * Lookup-or-create: every setter, fromJson and createFromParcel go through here, so writing
	 * any field of an unknown uri adds an entry and makes hasItem true for it.
	 */
	private CacheItem item(String id) {
		CacheItem item = items.get(id);
		if(item == null) {
			item = new CacheItem(id);
			items.put(id, item);
		}
		return item;
	}

	@Override
	public String getFilePath(String id) {
		return getItem(id).path;
	}

	@Override
	public void setFilePath(String id, String path) {
		item(id).path = path;
	}

	@Override
	public String getTempPath(String id) {
		return getCachePath() + "/" + getLocalName(id);
	}

	/**
	 * Unlike item(), a miss returns CacheItem.empty() without storing anything, so reads never
	 * grow the map.
	 */
	@Override
	public CacheItem getItem(String id) {
		CacheItem item = items.get(id);
		return item != null ? item : CacheItem.empty();
	}

	@Override
	public boolean hasItem(String id) {
		return items.containsKey(id);
	}

	@Override
	public void setProgress(String id, int progress) {
		item(id).progress = progress;
	}

	@Override
	public void setCompleted(String id, boolean completed) {
		item(id).completed = completed;
	}

	@Override
	public boolean isCached(String id) {
		return getItem(id).isCached();
	}

	@Override
	public CacheState getStatus(String id) {
		return getItem(id).status;
	}

	@Override
	public void setStatus(String id, CacheState status) {
		CacheItem item = item(id);
		// The listener is called only on a real change; setting the same state twice notifies
		// once.
		if(item.status != status) {
			item.status = status;
			if(listener != null) {
				listener.onStatusChanged(id, status);
			}
		}
	}

	/**
	 * A hex hash of the uri plus the extension of its path.
	 */
	@Override
	public String getLocalName(String id) {
		// A uri ending in .mp3 gives the hex of its hashCode plus ".mp3"; with no extension the
		// dot is left out. Because toHexString is unsigned, a negative hash gives eight hex digits
		// and no minus sign.
		String extension = MimeTypeMap.getFileExtensionFromUrl(id);
		return Integer.toHexString(id.hashCode()) + (extension.length() > 0 ? "." + extension : "");
	}

	/**
	 * There is no Context here; AudioCacheService creates the directory.
	 */
	@Override
	public String getCachePath() {
		return Environment.getExternalStorageDirectory() + "/Android/data/com.garvalix.maktaba.sawtiya/cache/audio";
	}

	@Override
	public void setProgressStatus(String id, int progress, CacheState status) {
		// Progress is stored first, so a listener called from setStatus already finds the new
		// progress in the map.
		setProgress(id, progress);
		setStatus(id, status);
	}

	@Override
	public void setListener(CacheListener listener) {
		this.listener = listener;
	}

	/**
	 * Each item becomes an object with uri, path, progress, completed and the status name; the
	 * array follows HashMap order, which is not stable.
	 */
	String toJson() throws JSONException {
		JSONArray array = new JSONArray();
		for(CacheItem item : items.values()) {
			array.put(new JSONObject().put("uri", item.uri).put("path", item.path).put("progress", item.progress)
					.put("completed", item.completed).put("status", item.status.name()));
		}
		return array.toString();
	}

	/**
	 * Entries pass through item(), so a uri that repeats in the array merges into one entry and
	 * its last values win. A missing key throws JSONException, and an unknown status name throws
	 * from valueOf.
	 */
	static AudioCacheMap fromJson(String json) throws JSONException {
		JSONArray array = new JSONArray(json);
		AudioCacheMap map = new AudioCacheMap();
		for(int i = 0; i < array.length(); i++) {
			JSONObject object = array.getJSONObject(i);
			CacheItem item = map.item(object.getString("uri"));
			item.path = object.getString("path");
			item.progress = object.getInt("progress");
			item.completed = object.getBoolean("completed");
			item.status = CacheState.valueOf(object.getString("status"));
		}
		return map;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		// The count comes first, then five fields per item in exactly the order createFromParcel
		// reads them, so both sides must change together.
		out.writeInt(items.size());
		for(CacheItem item : items.values()) {
			out.writeString(item.uri);
			out.writeString(item.path);
			out.writeInt(item.progress);
			out.writeInt(item.completed ? 1 : 0);
			out.writeString(item.status.name());
		}
	}

	public static final Parcelable.Creator<AudioCacheMap> CREATOR = new Parcelable.Creator<AudioCacheMap>() {

		@Override
		public AudioCacheMap createFromParcel(Parcel in) {
			AudioCacheMap map = new AudioCacheMap();
			// Reads as many items as the leading count says; a count of 0 gives an empty map with
			// no listener.
			for(int n = in.readInt(); n > 0; n--) {
				CacheItem item = map.item(in.readString());
				item.path = in.readString();
				item.progress = in.readInt();
				item.completed = in.readInt() != 0;
				item.status = CacheState.valueOf(in.readString());
			}
			return map;
		}

		@Override
		public AudioCacheMap[] newArray(int size) {
			return new AudioCacheMap[size];
		}
	};
}

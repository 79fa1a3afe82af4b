package com.garvalix.maktaba.sawtiya;

/**
 * The cache index: one item per uri, with its local path, progress, completed flag and status.
 */
interface AudioCacheStore {

	String getFilePath(String id);

	void setFilePath(String id, String path);

	String getTempPath(String id);

	CacheItem getItem(String id);

	boolean hasItem(String id);

	void setProgress(String id, int progress);

	void setCompleted(String id, boolean completed);

	boolean isCached(String id);

	CacheState getStatus(String id);

	void setStatus(String id, CacheState status);

	String getLocalName(String id);

	String getCachePath();

	void setProgressStatus(String id, int progress, CacheState status);

	void setListener(CacheListener listener);
}

package com.garvalix.maktaba.sawtiya;

/**
 * One entry of the cache index. Only AudioCacheMap changes it.
 */
class CacheItem {

	private static final CacheItem EMPTY = new CacheItem("");

	final String uri;
	String path = "";
	int progress;
	boolean completed;
	CacheState status = CacheState.NONE;

	CacheItem(String uri) {
		this.uri = uri;
	}

	/**
	 * The shared item returned for a uri that has no entry.
	 */
	static CacheItem empty() {
		return EMPTY;
	}

	boolean isCached() {
		return completed;
	}

	CacheState getState() {
		return status;
	}
}

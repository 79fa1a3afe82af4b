/*
 * Applies a deletion result to one uri's cache entry: on success the entry is marked uncompleted
 * and READY and the deleted path is broadcast; otherwise an error naming the path is broadcast.
 */
package com.garvalix.maktaba.sawtiya;

/**
 * Receives FileDeleteTask's result for the cached file of one uri.
 */
class CachedFileCallback {

	private final AudioCacheService service;
	private final String uri;
	private final String path;

	CachedFileCallback(AudioCacheService service, String uri, String path) {
		this.service = service;
		this.uri = uri;
		this.path = path;
	}

	void onResult(boolean deleted) {
		if(deleted) {
			service.setCompleted(uri, false);
			service.setStatus(uri, CacheState.READY);
			service.broadcastDeleted(uri, path);
		}
		else {
			service.broadcastErrorMessage(uri, "Unable to delete " + path);
		}
	}
}

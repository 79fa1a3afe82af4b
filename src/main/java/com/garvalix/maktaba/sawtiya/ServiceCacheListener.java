package com.garvalix.maktaba.sawtiya;

/**
 * Sends a cache item's status change on as a broadcast, then to the service's own listener.
 */
class ServiceCacheListener implements CacheListener {

	private final AudioCacheService service;

	ServiceCacheListener(AudioCacheService service) {
		this.service = service;
	}

	@Override
	public void onStatusChanged(String id, CacheState status) {
		service.broadcastStatusChange(id, status);
		if(service.listener != null) {
			service.listener.onStatusChanged(id, status);
		}
	}
}

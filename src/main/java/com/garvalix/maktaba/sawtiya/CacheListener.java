/*
 * Receives an item's id with its new cache status.
 */
package com.garvalix.maktaba.sawtiya;

interface CacheListener {

	void onStatusChanged(String id, CacheState status);
}

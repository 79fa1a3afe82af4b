package com.garvalix.maktaba.sawtiya;

/**
 * The listener of a map that a LOADED result swapped in.
 */
class LoadedCacheListener extends ServiceCacheListener {

	LoadedCacheListener(AudioCacheLoaderReceiver receiver) {
		super(receiver.service);
	}
}

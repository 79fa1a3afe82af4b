package com.garvalix.maktaba.sawtiya;

import android.app.Service;
import android.os.Binder;

/**
 * Hands a bound client the service itself.
 */
class ServiceBinder extends Binder {

	private final Service service;

	ServiceBinder(Service service) {
		this.service = service;
	}

	Service getService() {
		return service;
	}
}

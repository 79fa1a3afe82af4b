package com.garvalix.maktaba.sawtiya;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives cache service broadcasts but acts on none of them. The activity field is not assigned
 * in this class.
 */
public class Audio60410AudioCacheServiceReceiver extends BroadcastReceiver {
	// a reference to the containing activity for callbacks
			Audio60410 activity;

			@Override
			public void onReceive(Context context, Intent data) {
				// do nothing: if you need to respond to a message from
				// the activity here, then implement an action value
				// and call it similarly to the way AudioService uses
				// broadcasts to notify the playback activity of state
				// changes
			}

		}

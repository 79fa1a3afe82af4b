package com.garvalix.maktaba.sawtiya;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

	/**
	 * Receives SetRingtoneService results. Both actions are accepted and ignored, so nothing is
	 * shown from here.
	 */
	public class Audio60410SetRingtoneReceiver extends BroadcastReceiver
		{
			
			// a reference to the containing activity for callbacks
			final Audio60410 activity;
			
			public Audio60410SetRingtoneReceiver(Audio60410 activity)
			{
				super();
				this.activity = activity;
			}
			
			@Override
			public void onReceive(Context context, Intent intent)
			{
				String action = intent.getAction();
				if ("com.garvalix.maktaba.sawtiya.SetRingtoneService.RINGTONE_SET".equals(action))
				{
					// nothing to do once the ringtone is set
				}
				else if ("com.garvalix.maktaba.sawtiya.SetRingtoneService.ERROR".equals(action))
				{
					// errors are not reported here
				}
			}
			
		}

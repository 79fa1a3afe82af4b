/*
 * Passes the given activity's application context, rather than the activity itself, to
 * NetworkState.init.
 */
package com.garvalix.maktaba.sawtiya;

import android.app.Activity;

final class ActivityUtil
{
	static void init(Activity a)
	{
		NetworkState.init(a.getApplicationContext());
	}
}

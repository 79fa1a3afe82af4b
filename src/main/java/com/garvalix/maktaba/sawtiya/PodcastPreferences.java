/*
 * Always reports the STREAM player type; the context is not read.
 */
package com.garvalix.maktaba.sawtiya;

import android.content.Context;

final class PodcastPreferences
{
	static PlayerType getPlayerType(Context context)
	{
		return PlayerType.STREAM;
	}
}

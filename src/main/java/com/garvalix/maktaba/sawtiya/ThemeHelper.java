package com.garvalix.maktaba.sawtiya;

import android.content.Context;

/**
 * Action-bar colours of the named themes. The app has only "classic", which keeps the theme's own
 * colour (0).
 */
class ThemeHelper
{
	int getThemeStyle(Context context, String name)
	{
		return 0;
	}
}

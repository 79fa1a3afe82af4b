package com.garvalix.maktaba.sawtiya;

import android.app.Activity;
import android.graphics.Color;
import android.widget.LinearLayout;
import android.widget.ListView;

/**
 * Lifecycle hooks of the screens. onCreate lets the background image show through the list; the
 * other hooks are a plain stand-in for ad and analytics hooks, which this app does not have, and
 * do nothing.
 */
final class ActivityHooks
{
	static void onCreate(Activity a, LinearLayout contentLayout)
	{
		contentLayout.setBackgroundColor(Color.TRANSPARENT);
		ListView list = (ListView) a.findViewById(android.R.id.list);
		list.setBackgroundColor(Color.TRANSPARENT);
		list.setCacheColorHint(Color.TRANSPARENT);
	}

	static void onStart(Activity a)
	{
	}

	static void onResume(Activity a)
	{
	}

	static void onPause(Activity a)
	{
	}

	static void onStop(Activity a)
	{
	}

	static void onDestroy(Activity a)
	{
	}

	static void onBackPressed(Activity a)
	{
	}

	static void onRestart()
	{
	}
}

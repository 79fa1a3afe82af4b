/*
 * Builds the action bar's shared list navigation. Each screen finds its position by class in
 * ENTRIES and selects it. A pick either starts the class at that position or, for the two market
 * positions, runs the market class's intent and puts the selection back. getThemeId and
 * getAppTitle turn a screen into its list index and title, falling back to 0 and the app name.
 */
package com.garvalix.maktaba.sawtiya;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.widget.ArrayAdapter;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.MenuItem;

import java.util.Arrays;

/**
 * The action bar's navigation list over R.array.navigation_titles, and the default options menu.
 * A screen's index in this list is its theme id.
 */
final class MenuHelper
{
	// the entries of R.array.navigation_titles, in order; 5 and 6 are the market links
	private static final Class<?>[] ENTRIES = {
		Audio60410.class, Audio60893.class, Audio60910.class, Audio60911.class, Audio60912.class,
		Market64403.class, Market64404.class, Audio76418.class, Audio76572.class
	};

	static int getThemeId(Context context)
	{
		// A class not in ENTRIES, a subclass included, maps to index 0.
		int index = Arrays.asList(ENTRIES).indexOf(context.getClass());
		return (index < 0) ? 0 : index;
	}

	static String getAppTitle(Context context, int index)
	{
		String[] titles = context.getResources().getStringArray(R.array.navigation_titles);
		// An index outside the titles array gives the app name.
		return (index >= 0 && index < titles.length) ? titles[index] : context.getString(R.string.app_name);
	}

	static void setupActionBar(ActionBar bar, boolean homeAsUp, int style)
	{
		bar.setDisplayHomeAsUpEnabled(homeAsUp);
		bar.setDisplayShowTitleEnabled(false);
		// A style of 0 keeps the theme's bar background.
		if (style != 0)
		{
			bar.setBackgroundDrawable(new ColorDrawable(style));
		}
	}

	static void applyTheme(final Activity a, final ActionBar bar, final int index)
	{
		ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(bar.getThemedContext(),
				R.array.navigation_titles, R.layout.sherlock_spinner_item);
		adapter.setDropDownViewResource(R.layout.sherlock_spinner_dropdown_item);
		bar.setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);
		bar.setListNavigationCallbacks(adapter, new ActionBar.OnNavigationListener()
		{
			public boolean onNavigationItemSelected(int position, long id)
			{
				// Reselecting the current screen does nothing.
				if (position == index)
				{
					return true;
				}
				if (position == 5)
				{
					new Market64403().runIntent(a);
					// The selection returns to this screen so the list still shows it after the
					// market link opens.
					bar.setSelectedNavigationItem(index);
				}
				else if (position == 6)
				{
					new Market64404().runIntent(a);
					bar.setSelectedNavigationItem(index);
				}
				else
				{
					Intent intent = new Intent(a, ENTRIES[position]);
					// REORDER_TO_FRONT brings an existing instance of the screen forward instead
					// of stacking a new one.
					intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
					a.startActivity(intent);
				}
				return true;
			}
		});
		bar.setSelectedNavigationItem(index);
	}

	static void updateActionBar(ActionBar bar, int index)
	{
		if (bar != null)
		{
			bar.setSelectedNavigationItem(index);
		}
	}

	static boolean handleOptionsItem(Activity a, MenuItem item)
	{
		if (item.getItemId() == R.id.about)
		{
			a.showDialog(0);
			return true;
		}
		return false;
	}
}

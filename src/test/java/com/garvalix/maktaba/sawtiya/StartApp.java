/*
 * Launches whatever activity the manifest lists for the launcher, together with the service class
 * named after it plus _PlaylistManager, through ScreenTestSupport. It then prints the screen as a
 * user would read it: the selected navigation title, each row's title and details, the current
 * track title, the elapsed and total time, and the shuffle and repeat icons. It makes no
 * assertions, so it fails only when something throws.
 */
package com.garvalix.maktaba.sawtiya;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.widget.ImageView;
import android.widget.ListView;

import com.actionbarsherlock.app.SherlockListActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app in its host, Robolectric: the manifest's launcher activity with the real services
 * and its playlist manager, lets it load, and prints what the screen shows.
 * Run with: mvn test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

	@Test
	@SuppressWarnings("unchecked")
	public void start() throws Exception {
		Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(RuntimeEnvironment.getApplication().getPackageName());
		// Takes the first match; get(0) throws if the manifest declares no launcher activity.
		ResolveInfo launcher = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(main, 0).get(0);
		String name = launcher.activityInfo.name;
		ScreenTestSupport<Activity> s = ScreenTestSupport.start((Class<Activity>) Class.forName(name),
				(Class<? extends Service>) Class.forName(name + "_PlaylistManager"));
		SherlockListActivity screen = (SherlockListActivity) s.activity;
		String[] sections = screen.getResources().getStringArray(R.array.navigation_titles);
		System.out.println("Screen: " + name);
		// The selected navigation index picks the entry's name from navigation_titles.
		System.out.println("Navigation entry: " + sections[screen.getSupportActionBar().getSelectedNavigationIndex()]);
		ListView list = screen.getListView();
		for (int i = 0; i < list.getCount(); i++) {
			AudioItem item = (AudioItem) list.getItemAtPosition(i);
			System.out.println("Row " + (i + 1) + ": " + item.getTitle() + " | " + item.getDetails());
		}
		System.out.println("Track title: " + s.text(R.id.track_title));
		System.out.println("Time: " + s.text(R.id.time_current) + " / " + s.text(R.id.time_total));
		System.out.println("Shuffle: " + icon(screen, R.id.indicator_shuffle) + ", repeat: " + icon(screen, R.id.indicator_repeat));
	}

	private static String icon(Activity a, int id) {
		// Names the icon after the drawable resource it was created from, with the ic_indicator_
		// prefix removed.
		int res = shadowOf(((ImageView) a.findViewById(id)).getDrawable()).getCreatedFromResId();
		return a.getResources().getResourceEntryName(res).replace("ic_indicator_", "");
	}
}

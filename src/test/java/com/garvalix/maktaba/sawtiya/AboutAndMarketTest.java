/*
 * Robolectric tests, run on the test application, for the about dialog and two link entries. The
 * dialog test builds the dialog with AboutDialogFactory and shows it so its views exist. It then
 * reads the title and three text views through text(). The entry tests call runIntent and read the
 * next activity the application was asked to start. That is a VIEW intent with the market link or,
 * when that link cannot be resolved, a web link instead.
 */
package com.garvalix.maktaba.sawtiya;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class AboutAndMarketTest {

	private final Application app = RuntimeEnvironment.getApplication();

	@Test
	public void aboutDialogShowsNameVersionBuildAndCopyright() {
		AlertDialog dialog = AboutDialogFactory.createAboutDialog(app);
		dialog.show();
		ShadowAlertDialog shadow = shadowOf(dialog);
		assertEquals("About Maktaba Sawtiya", shadow.getTitle().toString());
		assertEquals("Version 4.6.1", text(dialog, R.id.app_version));
		assertEquals("Build 4.6.1/334", text(dialog, R.id.build_version));
		assertEquals("Copyright 2016", text(dialog, R.id.copyright));
	}

	@Test
	public void marketEntryViewsItsMarketLink() {
		new Market64403().runIntent(app);
		Intent intent = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals("market://details?id=com.garvalix.maktaba.sawtiya", intent.getDataString());
	}

	@Test
	public void developerEntryFallsBackToTheWebWhenNoMarketAppTakesTheLink() {
		// checkActivities(true) makes a start fail unless some activity resolves the intent, and
		// only the web URL is given a ResolveInfo, so the developer entry must fall back to it.
		shadowOf(app).checkActivities(true);
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(
				new Intent(Intent.ACTION_VIEW, android.net.Uri.parse("http://play.google.com/store/apps/developer?id=Example+Developer")),
				new android.content.pm.ResolveInfo());
		new Market64404().runIntent(app);
		Intent intent = shadowOf(app).getNextStartedActivity();
		assertTrue(intent.getDataString(), intent.getDataString().startsWith("http://play.google.com/store/apps/developer?"));
	}

	private static String text(AlertDialog dialog, int id) {
		return ((TextView)dialog.findViewById(id)).getText().toString();
	}
}

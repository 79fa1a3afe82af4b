package com.garvalix.maktaba.sawtiya;

import android.app.AlertDialog;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.Html;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.TextView;

final class AboutDialogFactory {
	
	/**
	 * Returns a new dialog that has not been shown; the caller decides when to show it.
	 */
	static AlertDialog createAboutDialog(Context context) {
		// The inflated views and the dialog use the themed context so they pick up the AboutDialog
		// style, while strings still come from the plain context.
		final Context themedContext = new ContextThemeWrapper(context, R.style.AboutDialog);
		String title = context.getString(R.string.about_dialog_title, context.getString(R.string.app_name));
		View aboutView = View.inflate(themedContext, R.layout.about_dialog, null);
		TextView appVersion = (TextView)aboutView.findViewById(R.id.app_version);
		if(appVersion != null) {
			// The formatted string is parsed as HTML, so markup in the resource renders as
			// styling.
			appVersion.setText(Html.fromHtml(context.getString(R.string.about_dialog_app_version, getAppVersion(context))));
		}
		TextView appDeveloper = (TextView)aboutView.findViewById(R.id.app_developer);
		if(appDeveloper != null) {
			appDeveloper.setText(Html.fromHtml(context.getString(R.string.about_dialog_developed_by, "<b>Example Developer</b>")));
			appDeveloper.setVisibility(View.VISIBLE);
		}
		TextView appBuild = (TextView)aboutView.findViewById(R.id.build_version);
		if(appBuild != null) {
			appBuild.setText(context.getString(R.string.about_dialog_build_version, "4.6.1/334"));
		}
		TextView copyright = (TextView)aboutView.findViewById(R.id.copyright);
		if(copyright != null) {
			copyright.setText(context.getString(R.string.about_dialog_copyright, "2016"));
		}
		View separator = aboutView.findViewById(R.id.about_separator);
		if(separator != null) {
			separator.setVisibility(View.VISIBLE);
		}
		View andromo = aboutView.findViewById(R.id.about_andromo);
		if(andromo != null) {
			andromo.setVisibility(View.GONE);
		}
		View andromoLogo = aboutView.findViewById(R.id.andromo_logo);
		if(andromoLogo != null) {
			andromoLogo.setVisibility(View.GONE);
		}
		View andromoBanner = aboutView.findViewById(R.id.andromo_banner);
		if(andromoBanner != null) {
			andromoBanner.setVisibility(View.GONE);
		}
		TextView customText = (TextView)aboutView.findViewById(R.id.custom_text);
		if(customText != null) {
			customText.setVisibility(View.GONE);
		}
		Analytics.isEnabled();
		View analyticsNotice = aboutView.findViewById(R.id.analytics_notice);
		if(analyticsNotice != null) {
			analyticsNotice.setVisibility(View.GONE);
		}
		return new AlertDialog.Builder(themedContext).setTitle(title).setView(aboutView).setPositiveButton(android.R.string.ok, null).setIcon(R.drawable.ic_launcher_icon).create();
	}
	
	/**
	 * Returns the package's versionName, or an empty string when the package manager cannot find
	 * this package.
	 */
	private static String getAppVersion(Context context) {
        String appVersion = "";
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            appVersion = info.versionName;
        } catch (PackageManager.NameNotFoundException e) {
        }
        return appVersion;
    }
}

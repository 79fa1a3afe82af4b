package com.garvalix.maktaba.sawtiya;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

/**
 * Opens store links for the market navigation entries. This build targets the Play store.
 */
final class MarketLinks {

	static boolean isAmazon() {
		return false;
	}

	static boolean usesCustomMarketLink() {
		return false;
	}

	/**
	 * Returns the id= value of a details?id=... sublink, else "".
	 */
	static String extractPackageName(String sublink) {
		if (sublink.startsWith("details?")) {
			Uri uri = Uri.parse("http://x/" + sublink);
			String id = uri.getQueryParameter("id");
			if (id != null) {
				return id;
			}
		}
		return "";
	}

	static String resolveMarketLink(Context context, String sublink) {
		return null;
	}

	/**
	 * Views the market URI; when no app takes it, the fallback URL; when that fails too, a toast.
	 */
	static void openMarketLink(Context context, String marketUri, String fallbackUrl) {
		if (!view(context, marketUri) && !view(context, fallbackUrl)) {
			Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
		}
	}

	private static boolean view(Context context, String uri) {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
		if (!(context instanceof Activity)) {
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		try {
			context.startActivity(intent);
			return true;
		} catch (ActivityNotFoundException e) {
			return false;
		}
	}
}

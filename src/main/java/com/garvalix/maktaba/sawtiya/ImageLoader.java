/*
 * Sets an ImageView's drawable straight from a resource id, with no caching or background loading.
 */
package com.garvalix.maktaba.sawtiya;

import android.content.res.Resources;
import android.widget.ImageView;

final class ImageLoader
{
	static void loadImage(ImageView view, Resources resources, int id)
	{
		view.setImageDrawable(resources.getDrawable(id));
	}
}

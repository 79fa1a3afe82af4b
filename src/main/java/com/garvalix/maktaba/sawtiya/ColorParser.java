package com.garvalix.maktaba.sawtiya;

import android.graphics.Color;

final class ColorParser
{
	/** throws IllegalArgumentException for a string that is not a colour */
	static int parse(String colour)
	{
		return Color.parseColor(colour);
	}
}

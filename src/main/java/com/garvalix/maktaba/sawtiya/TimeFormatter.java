package com.garvalix.maktaba.sawtiya;

import java.util.Locale;

final class TimeFormatter
{
	/** m:ss, or h:mm:ss from one hour; a negative time gives 0:00 */
	static String format(int ms)
	{
		if (ms < 0)
		{
			return "0:00";
		}
		int s = ms / 1000;
		int h = s / 3600;
		int m = (s / 60) % 60;
		s = s % 60;
		if (h > 0)
		{
			return String.format(Locale.US, "%d:%02d:%02d", h, m, s);
		}
		return String.format(Locale.US, "%d:%02d", m, s);
	}
}

package com.garvalix.maktaba.sawtiya;

import android.os.Handler;
import android.os.Looper;

/**
 * Blinks the time: start() runs the blink now and then every 500 ms on the main thread (service
 * Paused); stop() ends it, and the caller then makes the view visible (Preparing, Playing, Stopped).
 */
class Blinker
{
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Runnable blink;
	private boolean running;

	private final Runnable tick = new Runnable()
	{
		public void run()
		{
			blink.run();
			handler.postDelayed(this, 500);
		}
	};

	Blinker(Runnable blink)
	{
		this.blink = blink;
	}

	void start()
	{
		if (!running)
		{
			running = true;
			tick.run();
		}
	}

	void stop()
	{
		running = false;
		handler.removeCallbacks(tick);
	}
}

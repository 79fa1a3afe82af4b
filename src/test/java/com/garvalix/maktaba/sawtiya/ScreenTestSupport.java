package com.garvalix.maktaba.sawtiya;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * Runs one player screen in Robolectric joined to the real services: the screen binds a real
 * AudioService, its startService intents are run through the real services, and their broadcasts
 * reach the screen's receivers. Every track plays as a {@link #DURATION} ms media file.
 */
public final class ScreenTestSupport<A extends Activity>
{
	public static final int DURATION = 60000;

	public final Application app = RuntimeEnvironment.getApplication();
	/** The instance the screen is bound to; AudioService intents run on it. */
	public final AudioService audio;
	public final ActivityController<A> controller;
	public final A activity;
	/** Started intents of services this support does not run, in order. */
	public final List<Intent> started = new ArrayList<>();
	private final List<Class<?>> runs;
	private int startId;

	/**
	 * Creates the screen with setup() and settles it. Intents for AudioService run on {@link #audio};
	 * intents for the classes in {@code run} (e.g. the screen's playlist manager) run on a new instance
	 * each; any other started intent is only kept in {@link #started}.
	 */
	@SafeVarargs
	public static <A extends Activity> ScreenTestSupport<A> start(Class<A> screen, Class<? extends Service>... run)
	{
		return new ScreenTestSupport<>(screen, run, null);
	}

	/** Opens another section of the running app, bound to the same AudioService as this one. */
	@SafeVarargs
	public final <B extends Activity> ScreenTestSupport<B> open(Class<B> screen, Class<? extends Service>... run)
	{
		return new ScreenTestSupport<>(screen, run, audio);
	}

	private ScreenTestSupport(Class<A> screen, Class<?>[] run, AudioService running)
	{
		runs = Arrays.asList(run);
		ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(DURATION, 0));
		audio = (running != null) ? running : Robolectric.buildService(AudioService.class).create().get();
		Intent bind = new Intent(app, AudioService.class);
		shadowOf(app).setComponentNameAndServiceForBindService(
				new ComponentName(app, AudioService.class), audio.onBind(bind));
		shadowOf(app).clearBroadcastIntents();
		controller = Robolectric.buildActivity(screen).setup();
		activity = controller.get();
		settle();
	}

	/** Runs the main looper and every started service until nothing is left to do. */
	public void settle()
	{
		idle();
		Intent intent;
		while ((intent = shadowOf(app).getNextStartedService()) != null)
		{
			run(intent);
			idle();
		}
	}

	private void run(Intent intent)
	{
		String name = intent.getComponent().getClassName();
		if (name.equals(AudioService.class.getName()))
		{
			audio.onStartCommand(intent, 0, ++startId);
			return;
		}
		for (Class<?> c : runs)
		{
			if (name.equals(c.getName()))
			{
				if (IntentService.class.isAssignableFrom(c))
				{
					Robolectric.buildIntentService(c.asSubclass(IntentService.class), intent).create().handleIntent();
				}
				else
				{
					Robolectric.buildService(c.asSubclass(Service.class), intent).create().startCommand(0, ++startId);
				}
				return;
			}
		}
		started.add(intent);
	}

	public void idle()
	{
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Moves the clock on, running what falls due (blinking, seek bar updates, playback). */
	public void idleFor(long ms)
	{
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
		settle();
	}

	/** Settles until the condition holds, for work on background threads (AsyncTask); fails after 10 s. */
	public void settleUntil(BooleanSupplier condition) throws InterruptedException
	{
		for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++)
		{
			Thread.sleep(10);
			settle();
		}
		if (!condition.getAsBoolean()) throw new AssertionError("condition not met");
	}

	public void click(int viewId)
	{
		activity.findViewById(viewId).performClick();
		settle();
	}

	/** Selects an options menu item as the action bar does. */
	public void menu(int itemId)
	{
		shadowOf(activity).clickMenuItem(itemId);
		settle();
	}

	/** Selects a context menu entry: the screens use the group as the action and the row as item id. */
	public boolean contextItem(int group, int row)
	{
		boolean result = activity.onContextItemSelected(contextMenuItem(group, row));
		settle();
		return result;
	}

	private static RoboMenuItem contextMenuItem(int group, int row)
	{
		RoboMenuItem item = new RoboMenuItem(row);
		item.setGroupId(group);
		return item;
	}

	/**
	 * Asks for a row's track info and turns the device while its progress dialog (3) shows: the screen
	 * is made anew from its saved state and shows the dialog again before its playlist manager has
	 * run. Android restores managed dialogs this way; Robolectric's activity shadow does not.
	 */
	public A turnWhileTrackInfoLoads(int row)
	{
		activity.onContextItemSelected(contextMenuItem(6, row));
		controller.recreate();
		A turned = controller.get();
		turned.showDialog(3);
		return turned;
	}

	/** The playlist manager's answers since the screen opened: each broadcast's name and the status it carries. */
	public List<String> managerAnswers()
	{
		List<String> answers = new ArrayList<>();
		for (Intent intent : shadowOf(app).getBroadcastIntents())
		{
			String action = intent.getAction();
			if (action.contains(".PlaylistManager.broadcast."))
			{
				String status = intent.getStringExtra("com.garvalix.maktaba.sawtiya.PlaylistManager.extra.STATUS");
				answers.add(action.substring(action.lastIndexOf('.') + 1) + ((status == null) ? "" : " " + status));
			}
		}
		return answers;
	}

	public String text(int viewId)
	{
		return ((TextView) activity.findViewById(viewId)).getText().toString();
	}

	/** The next activity intent the screen started, or null. */
	public Intent nextActivity()
	{
		return shadowOf(app).getNextStartedActivity();
	}

	/** Stops and destroys the screen, then settles (so what it sends on stop is run). */
	public void finish()
	{
		controller.pause().stop().destroy();
		settle();
	}
}

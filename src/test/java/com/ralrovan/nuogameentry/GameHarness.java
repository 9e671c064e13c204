package com.ralrovan.nuogameentry;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;
import java.util.stream.Collectors;

/** Test helpers: starts the game as the launcher would and reads what reached the engine stand-in. */
public final class GameHarness
{
	private GameHarness() { }

	/** Puts one file in the data folder, so the game finds its data. */
	public static void installData()
	{
		Context context = RuntimeEnvironment.getApplication();
		File data = new File(FileSystem.getDataPath(context));
		data.mkdirs();
		try
		{
			new File(data, "game.dat").createNewFile();
		}
		catch (IOException e)
		{
			throw new AssertionError(e);
		}
	}

	/** Starts NuoActivityGame with data in place and waits until the engine has started. */
	public static ActivityController<NuoActivityGame> startGame(Intent intent)
	{
		installData();
		ActivityController<NuoActivityGame> game = Robolectric.buildActivity(NuoActivityGame.class, intent).setup();
		waitForEngine("startup(");
		return game;
	}

	public static ActivityController<NuoActivityGame> startGame()
	{
		return startGame(new Intent(RuntimeEnvironment.getApplication(), NuoActivityGame.class));
	}

	/** Every call that reached the engine stand-in so far, in order. */
	public static List<String> engine()
	{
		List<String> calls = new ArrayList<>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("NuoEngine"))
			calls.add(item.msg);
		return calls;
	}

	/** The messages logged under the tag so far (the stand-in SDKs log under "Stub.*"), in order. */
	public static List<String> log(String tag)
	{
		List<String> messages = new ArrayList<>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag))
			messages.add(item.msg);
		return messages;
	}

	/** Runs the main looper until the engine got a call starting with the given text. */
	public static String waitForEngine(String prefix)
	{
		final String[] found = new String[1];
		waitFor(() -> {
			for (String call : engine())
				if (call.startsWith(prefix))
				{
					found[0] = call;
					return true;
				}
			return false;
		}, "engine call " + prefix);
		return found[0];
	}

	/** Runs the main looper, in real time, until the condition holds (5 s at most). */
	public static void waitFor(BooleanSupplier condition, String what)
	{
		long end = System.currentTimeMillis() + 5000;
		while (!condition.getAsBoolean())
		{
			assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
			shadowOf(Looper.getMainLooper()).idle();
			try { Thread.sleep(10); } catch (InterruptedException e) { throw new AssertionError(e); }
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The engine calls from index `from` on, without the per-frame ones. */
	public static List<String> callsSince(int from)
	{
		List<String> all = engine();
		return all.subList(from, all.size()).stream().filter(call -> !call.equals("step()") && !call.equals("shouldExitMainLoop()")).collect(Collectors.toList());
	}

	/** Runs the main looper until the engine got the call after index `from`. */
	public static void awaitCall(int from, String call)
	{
		waitFor(() -> callsSince(from).contains(call), call);
	}

	/** Runs the main looper until the engine stepped `frames` more frames. */
	public static void awaitFrames(int frames)
	{
		int from = engine().size();
		waitFor(() -> {
			List<String> all = engine();
			return all.subList(from, all.size()).stream().filter("step()"::equals).count() >= frames;
		}, frames + " frames");
	}

	/** The first view, depth first, that passes the test. */
	public static View find(View view, Predicate<View> test)
	{
		if (test.test(view))
			return view;
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++)
		{
			View found = find(((ViewGroup) view).getChildAt(i), test);
			if (found != null)
				return found;
		}
		return null;
	}

	/** Runs the main looper in real time for the given time (to see that nothing comes). */
	public static void runFor(long millis)
	{
		long end = System.currentTimeMillis() + millis;
		waitFor(() -> System.currentTimeMillis() >= end, "time");
	}
}

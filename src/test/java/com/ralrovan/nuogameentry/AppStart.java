package com.ralrovan.nuogameentry;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;

/**
 * The start under Robolectric, as Android does it: NuoApplication from the manifest, then
 * NuoActivityLauncher from the package's launcher intent, the main looper run on past 2 s. Prints
 * what the user sees and what reached the engine stand-in. Run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart
{
	@Test
	public void start()
	{
		Application app = RuntimeEnvironment.getApplication();
		System.out.println("application: " + app.getClass().getName() + ", engine library loaded: " + NuoApplication.LoadedLibraries());

		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		System.out.println("launcher intent: " + launch);
		NuoActivityLauncher launcher = Robolectric.buildActivity(NuoActivityLauncher.class, launch).setup().get();
		System.out.println("screen:");
		print(launcher.getWindow().getDecorView().findViewById(android.R.id.content), "  ");

		System.out.println("main looper runs 2.1 s on: the licence is asked");
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
		System.out.println("launcher finishing: " + launcher.isFinishing());

		System.out.println("log:");
		for (ShadowLog.LogItem item : ShadowLog.getLogs())
			System.out.println("  " + item.tag + ": " + item.msg);
	}

	private static void print(View view, String indent)
	{
		String text = (view instanceof TextView) ? " \"" + ((TextView) view).getText() + "\"" : "";
		System.out.println(indent + view.getClass().getSimpleName() + " " + view.getWidth() + "x" + view.getHeight() + text);
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				print(((ViewGroup) view).getChildAt(i), indent + "  ");
	}
}

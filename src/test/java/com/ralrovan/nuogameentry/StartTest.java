/*
 * Robolectric tests of the app's start, reached through the manifest's application class and the
 * launcher intent. One test checks that the libraries load and that the launcher shows one content
 * view and no dialog. It then checks that the launcher finishes only once about 2 s of main-looper
 * time have passed and the licence check is refused. The other test swaps the library list for a
 * name that fails to load and reruns onCreate, then expects only a message dialog whose positive
 * button closes the launcher.
 */
package com.ralrovan.nuogameentry;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;

/** The start, from the manifest's application and the launcher intent. */
@RunWith(RobolectricTestRunner.class)
public class StartTest
{
	private static NuoActivityLauncher launch()
	{
		Application app = RuntimeEnvironment.getApplication();
		Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		// setup() takes the activity through create, start and resume, so the content view and any
		// dialog made there can be checked as soon as this returns.
		return Robolectric.buildActivity(NuoActivityLauncher.class, intent).setup().get();
	}

	/**
	 * JUnit runs this after every test, whether it passed or failed, so the second test's change
	 * to the library list is followed by this call too.
	 */
	@After
	public void rebuildConfiguration()
	{
		NuoBuildConfiguration.shutdown();
	}

	@Test
	public void startLoadsTheEngineShowsTheSplashAndClosesWhenTheLicenceIsRefused()
	{
		assertTrue(RuntimeEnvironment.getApplication() instanceof NuoApplication);
		assertTrue(NuoApplication.LoadedLibraries());

		NuoActivityLauncher launcher = launch();
		ViewGroup content = launcher.findViewById(android.R.id.content);
		assertEquals(1, content.getChildCount());
		assertNull(ShadowAlertDialog.getLatestAlertDialog());

		// The licence is asked 2 s after the start; the stand-in server refuses it.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1900));
		// 1900 ms is just short of the 2 s mark and 1900 + 200 = 2100 ms is past it, so the finish
		// is pinned between the two checks.
		assertFalse(launcher.isFinishing());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
		assertTrue(launcher.isFinishing());
	}

	@Test
	public void withoutTheEngineLibraryTheLauncherOnlyOffersQuit()
	{
		NuoApplication.Configuration().SHARED_LIBRARY_RESOURCES = new String[] { "missing_engine" };
		// onCreate is called by hand so the application's start runs again with the changed list,
		// and the next line checks that the load failed.
		RuntimeEnvironment.getApplication().onCreate();
		assertFalse(NuoApplication.LoadedLibraries());

		NuoActivityLauncher launcher = launch();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(launcher.getString(R.string.launcher_game_data_not_found), shadowOf(dialog).getMessage().toString());
		assertEquals(0, ((ViewGroup) launcher.findViewById(android.R.id.content)).getChildCount());

		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The click's handling may be posted to the main looper, so the looper is drained before
		// the finish is checked.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(launcher.isFinishing());
	}
}

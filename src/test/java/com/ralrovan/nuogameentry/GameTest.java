package com.ralrovan.nuogameentry;

import static com.ralrovan.nuogameentry.GameHarness.awaitCall;
import static com.ralrovan.nuogameentry.GameHarness.awaitFrames;
import static com.ralrovan.nuogameentry.GameHarness.callsSince;
import static com.ralrovan.nuogameentry.GameHarness.find;
import static com.ralrovan.nuogameentry.GameHarness.runFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;
import android.widget.VideoView;

import com.ralrovan.nuogameentry.PushNotifications.NotificationService;
import com.ralrovan.nuogameentry.PushNotifications.NotificationService.NotificationSignal;
import com.ralrovan.nuogameentry.robolectric.ShadowGameSurfaceView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.stream.Collectors;

/** The game over the engine; engine signals; audio routes. */
@RunWith(RobolectricTestRunner.class)
public class GameTest
{
	@After
	public void restore()
	{
		System.clearProperty("nuo.engine.contentScale");
		if (NuoHeadsetManager.isHeadsetConnected())
			headset(0, 0);
	}

	@Test
	public void gameRunsBehindTheSplashUntilTheEngineStartsThenStepsEachFrame()
	{
		Application app = RuntimeEnvironment.getApplication();
		GameHarness.installData();
		ActivityController<NuoActivityGame> controller = Robolectric.buildActivity(NuoActivityGame.class, new Intent(app, NuoActivityGame.class)).create().start();
		NuoActivityGame game = controller.get();
		// The licence stand-in refuses: the game finishes as it starts (its view still comes up here).
		assertTrue(game.isFinishing());

		// Started through NuoServices: the video player joined the game's content.
		assertNotNull(find(game.findViewById(android.R.id.content), view -> view instanceof VideoView));
		// Splash on top of the view; the engine has no surface yet and takes no touch.
		assertEquals(2, game.mFrameLayout.getChildCount());
		game.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 20, 0));
		assertFalse(GameHarness.engine().stream().anyMatch(call -> call.startsWith("startup(") || call.startsWith("touchEvent(")));

		// Resumed, the display gives the surface: the engine starts with its size, the splash goes.
		controller.postCreate(null).resume().visible();
		DisplayMetrics metrics = app.getResources().getDisplayMetrics();
		assertEquals("startup(" + metrics.widthPixels + ", " + metrics.heightPixels + ")", GameHarness.waitForEngine("startup("));
		GameHarness.waitFor(() -> game.mFrameLayout.getChildCount() == 1, "splash removed");
		assertSame(game.getNuoView(), game.mFrameLayout.getChildAt(0));
		awaitFrames(3);

		// The engine ends the game with a result, from its thread.
		game.getNuoView().queueEvent(() -> game.Finish(7));
		GameHarness.waitFor(() -> shadowOf(game).getResultCode() == 7, "result 7");
		assertTrue(game.hasFinished());
	}

	@Test
	public void pauseMutesAndSuspendsTheEngineAndResumeResumesIt()
	{
		ActivityController<NuoActivityGame> controller = GameHarness.startGame();
		NuoView view = controller.get().getNuoView();

		int from = GameHarness.engine().size();
		controller.pause();
		awaitCall(from, "suspend()");
		List<String> calls = callsSince(from);
		assertTrue(calls.indexOf("muteAudio(true)") < calls.indexOf("suspend()"));
		assertTrue(view.isSuspended());
		// No frame while paused; back is ignored while suspended.
		int suspended = GameHarness.engine().size();
		controller.get().onBackPressed();
		runFor(100);
		assertEquals(suspended, GameHarness.engine().size());

		from = GameHarness.engine().size();
		controller.resume();
		awaitCall(from, "resume()");
		awaitFrames(2);
		assertFalse(callsSince(from).contains("backEvent()"));

		// A suspend to skip once (the share chooser's) mutes only, and its resume only unmutes.
		view.setIgnoreSuspendOnce();
		from = GameHarness.engine().size();
		controller.pause();
		GameHarness.waitFor(view::isSuspended, "suspended");
		controller.resume();
		awaitCall(from, "muteAudio(false)");
		awaitFrames(1);
		calls = callsSince(from);
		assertTrue(calls.contains("muteAudio(true)"));
		assertFalse(calls.contains("suspend()") || calls.contains("resume()"));

		// Paused and resumed before the engine's thread took the suspend: it suspends, then resumes.
		from = GameHarness.engine().size();
		CountDownLatch held = hold(view);
		controller.pause().resume();
		held.countDown();
		awaitCall(from, "resume()");
		awaitFrames(2);

		// Resumed after the suspend ran there, but before that thread took the resume.
		from = GameHarness.engine().size();
		controller.pause();
		for (long end = System.currentTimeMillis() + 5000; !view.isSuspended(); )
			assertTrue(System.currentTimeMillis() < end);
		held = hold(view);
		controller.resume();
		shadowOf(Looper.getMainLooper()).idle();
		held.countDown();
		awaitCall(from, "resume()");
		awaitFrames(2);
	}

	/** Holds the engine's thread until the latch is counted down. */
	private static CountDownLatch hold(NuoView view)
	{
		CountDownLatch latch = new CountDownLatch(1);
		view.queueEvent(() -> {
			try { latch.await(); } catch (InterruptedException e) { throw new AssertionError(e); }
		});
		return latch;
	}

	@Test
	public void aLaterSurfaceChangeResizesAndTheContentScaleShrinksTheFirstSize()
	{
		NuoView view = GameHarness.startGame().get().getNuoView();
		ShadowGameSurfaceView display = Shadow.extract(view);
		assertEquals(1.0f, view.mContentScale, 0);

		int from = GameHarness.engine().size();
		display.changeSurface(640, 360);
		awaitCall(from, "resize(640, 360)");

		// The engine now draws at half scale: the surface is fixed at half the first size.
		System.setProperty("nuo.engine.contentScale", "0.5");
		from = GameHarness.engine().size();
		display.changeSurface(640, 360);
		String half = "resize(" + view.mDisplayWidth / 2 + ", " + view.mDisplayHeight / 2 + ")";
		awaitCall(from, half);
		awaitFrames(3);
		assertEquals(Arrays.asList("resize(640, 360)", half), callsSince(from).stream().filter(call -> call.startsWith("resize(")).collect(Collectors.toList()));
		assertEquals(0.5f, view.mContentScale, 0);
	}

	@Test
	public void anEmptyOrMissingDataFolderOffersOnlyQuit()
	{
		File data = new File(FileSystem.getDataPath(RuntimeEnvironment.getApplication()));
		data.mkdirs();
		for (boolean missing : new boolean[] { false, true })
		{
			if (missing)
				data.delete();
			NuoActivityGame game = Robolectric.buildActivity(NuoActivityGame.class).setup().get();
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			assertEquals(game.getString(R.string.launcher_game_data_not_found), shadowOf(dialog).getMessage().toString());
			assertFalse(shadowOf(dialog).isCancelable());
			assertFalse(game.getNuoView().isInitialized());

			// Behind the licence check (its refusal already finished the game): Quit finishes it.
			ReflectionHelpers.setField(android.app.Activity.class, game, "mFinished", false);
			dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			shadowOf(Looper.getMainLooper()).idle();
			assertTrue(game.isFinishing());
		}
		assertFalse(GameHarness.engine().stream().anyMatch(call -> call.startsWith("startup(")));
	}

	@Test
	public void applyInTheSettingsRecreatesTheGameOnANewEngineStart()
	{
		// As in a new process, where no game has made the signal service yet.
		ReflectionHelpers.setStaticField(NotificationService.class, "mSingleton", null);
		ActivityController<NuoActivityGame> controller = GameHarness.startGame();
		NuoActivityGame game = controller.get();
		NuoUserDefaults.show();
		GameHarness.waitFor(NuoUserDefaults::isPreferenceShown, "settings");

		int from = GameHarness.engine().size();
		String apply = game.getString(R.string.settings_button_apply);
		find(game.findViewById(android.R.id.content), view -> view instanceof TextView && apply.contentEquals(((TextView) view).getText())).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// The old game shut the engine down (no process exit: it was recreating), the new one started it.
		assertTrue(game.isRecreating());
		NuoActivityGame recreated = controller.get();
		assertNotSame(game, recreated);
		awaitCall(from, "shutdown()");
		GameHarness.waitFor(() -> recreated.getNuoView().isInitialized(), "new engine start");

		// Signals now reach the engine through the new game's view.
		from = GameHarness.engine().size();
		NotificationService.queueNotification(new NotificationSignal(
				NotificationSignal.NOTIFY_TYPE_ANDROID_NOTIFICATION_MSG, "alert", "message", "user"));
		awaitCall(from, "signalNative(6, alert, message, user)");
	}

	@Test
	public void deeplinkAndQueuedSignalsReachTheEngineInOrderOnceTheViewRuns() throws InterruptedException
	{
		Application app = RuntimeEnvironment.getApplication();
		NotificationManager notifications = app.getSystemService(NotificationManager.class);
		notifications.createNotificationChannel(new NotificationChannel("vg_channel", "old", NotificationManager.IMPORTANCE_LOW));
		GameHarness.installData();
		Intent intent = new Intent(app, NuoActivityGame.class).putExtra("deeplink", "game://level/3");
		ActivityController<NuoActivityGame> controller = Robolectric.buildActivity(NuoActivityGame.class, intent).create().start();
		NotificationService.queueNotification(new NotificationSignal(NotificationSignal.NOTIFY_TYPE_ANDROID_LOCAL_NOTIFICATION_MSG, "alert", "message", "user"));
		assertFalse(GameHarness.engine().stream().anyMatch(call -> call.startsWith("signalNative(")));

		// Paused before the surface came: the pause doesn't wait for the view to take the signals.
		CountDownLatch held = hold(controller.get().getNuoView());
		controller.postCreate(null).resume().visible();
		Thread pause = new Thread(NotificationService::suspend);
		pause.setDaemon(true);
		pause.start();
		pause.join(1000);
		assertFalse(pause.isAlive());
		controller.pause();
		held.countDown();
		GameHarness.waitFor(() -> controller.get().getNuoView().isInitialized(), "the surface");
		controller.resume();
		awaitCall(0, "signalNative(7, alert, message, user)");
		List<String> calls = callsSince(0);
		int startup = calls.indexOf(GameHarness.waitForEngine("startup("));
		int deeplink = calls.indexOf("signalNative(8, game://level/3, null, null)");
		assertTrue(startup >= 0 && startup < deeplink && deeplink < calls.indexOf("signalNative(7, alert, message, user)"));

		// The game's channel is made and an old one pruned.
		NotificationChannel channel = notifications.getNotificationChannel(NotificationService.CHANNEL_ID);
		assertEquals(app.getString(R.string.notification_channel_name), channel.getName().toString());
		assertNull(notifications.getNotificationChannel("vg_channel"));
	}

	private static void headset(int state, int microphone)
	{
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", state).putExtra("microphone", microphone));
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void assertRoutes(int input, int output, boolean highLatency)
	{
		assertEquals(input, NuoSound.getCurrentInput());
		assertEquals(output, NuoSound.getCurrentOutput());
		assertEquals(highLatency, NuoSound.isHighLatency());
	}

	@Test
	public void routesFollowTheDeviceAndHeadsetChangesReachTheEngine()
	{
		ActivityController<NuoActivityGame> controller = GameHarness.startGame();
		AudioManager audio = RuntimeEnvironment.getApplication().getSystemService(AudioManager.class);
		// Device microphone, default output.
		assertRoutes(1, 2, false);

		int from = GameHarness.engine().size();
		headset(1, 0);
		assertRoutes(1, 3, false);
		headset(1, 1);
		awaitCall(from, "notifyHeadsetState(true)");
		assertRoutes(2, 3, false);

		// Bluetooth beats the headset and is the high-latency route, its microphone only over SCO
		// (media audio carries none); the speaker beats Bluetooth as output; a muted microphone
		// beats everything.
		audio.setBluetoothA2dpOn(true);
		assertRoutes(2, 4, true);
		audio.setBluetoothScoOn(true);
		assertRoutes(3, 4, true);
		audio.setSpeakerphoneOn(true);
		assertRoutes(3, 1, false);
		audio.setMicrophoneMute(true);
		assertEquals(0, NuoSound.getCurrentInput());

		from = GameHarness.engine().size();
		headset(0, 0);
		awaitCall(from, "notifyHeadsetState(false)");

		// Paused, the game no longer follows the headset.
		controller.pause();
		from = GameHarness.engine().size();
		headset(1, 1);
		runFor(100);
		assertFalse(callsSince(from).stream().anyMatch(call -> call.startsWith("notifyHeadsetState(")));
		assertFalse(NuoHeadsetManager.isHeadsetConnected());
	}
}

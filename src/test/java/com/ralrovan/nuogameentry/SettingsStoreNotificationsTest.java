/*
 * Tests, under Robolectric, the settings screen and user defaults, the secure store and local
 * notifications, each called from the engine's GL thread through ServicesTest.onEngineThread, as
 * the engine calls them. Each test starts a game with GameHarness. It reads the engine's side from
 * the recorded engine calls, counted from an index taken just before the step under test. Settings
 * are shown and then waited for before their views are searched or clicked. Steps that recreate
 * the game wait until the controller holds a new activity whose engine has called startup again.
 */
package com.ralrovan.nuogameentry;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.widget.Button;
import android.widget.ListAdapter;
import android.widget.ListView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

import java.util.ArrayList;
import java.util.List;

/** Settings and user defaults, the secure store, local notifications. */
@RunWith(RobolectricTestRunner.class)
public class SettingsStoreNotificationsTest
{
	/**
	 * Runs after every test, including the one that changes the storefront in
	 * NuoApplication.Configuration().
	 */
	@After
	public void rebuildConfiguration()
	{
		NuoBuildConfiguration.shutdown();
	}

	private static void showSettings(NuoActivityGame game)
	{
		// show is made on the engine thread, and the wait on isPreferenceShown lets later view
		// searches find the screen.
		ServicesTest.onEngineThread(game, NuoUserDefaults::show);
		GameHarness.waitFor(NuoUserDefaults::isPreferenceShown, "settings shown");
	}

	/** The keys of the preferences the settings screen lists. */
	private static List<String> listed(NuoActivityGame game)
	{
		// Takes the first ListView under the content view. Its adapter items are cast to
		// Preference, so categories appear in the key list alongside plain preferences.
		ListAdapter items = ((ListView) GameHarness.find(game.findViewById(android.R.id.content), view -> view instanceof ListView)).getAdapter();
		List<String> keys = new ArrayList<>();
		for (int i = 0; i < items.getCount(); i++)
			keys.add(((Preference) items.getItem(i)).getKey());
		return keys;
	}

	private static void click(NuoActivityGame game, int text)
	{
		String label = game.getString(text);
		// Clicks the first Button whose text matches the string resource. Idling the main looper
		// then runs what the click posted before the caller asserts.
		GameHarness.find(game.findViewById(android.R.id.content), view -> view instanceof Button && label.contentEquals(((Button) view).getText())).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs until the controller holds a new game whose engine started after the call at index `from`. */
	private static void restarted(ActivityController<NuoActivityGame> controller, NuoActivityGame old, int from)
	{
		// Both conditions are needed. A new activity may be checked before its engine starts, and
		// only startup calls after index from count.
		GameHarness.waitFor(() -> controller.get() != old && GameHarness.callsSince(from).stream().anyMatch(call -> call.startsWith("startup(")), "game restarted");
	}

	@Test
	public void settingsShowTheGamePreferencesBackClosesThemApplyRestartsTheGameAndTheEngineReadsTheDefaults()
	{
		ActivityController<NuoActivityGame> controller = GameHarness.startGame();
		NuoActivityGame game = controller.get();
		PreferenceManager.getDefaultSharedPreferences(game).edit().putInt("music_volume", 75).putString("name", "Al").putBoolean("hints", true).putFloat("gamma", 1.25f).commit();
		// The int 75 stored under music_volume reads back as a float of 75 / 100 = 0.75, while
		// gamma, stored as a float, reads back unchanged as 1.25.
		assertEquals(0.75f, NuoUserDefaults.getFloat("music_volume", 1f), 0f);
		assertEquals(1.25f, NuoUserDefaults.getFloat("gamma", 1f), 0f);
		assertEquals(75, NuoUserDefaults.getInt("music_volume", 0));
		assertEquals(0.5f, NuoUserDefaults.getFloat("missing", 0.5f), 0f);
		assertEquals("Al", NuoUserDefaults.getString("name", ""));
		assertTrue(NuoUserDefaults.getBoolean("hints", false));

		showSettings(game);
		// Keys come in list order. With the storefront as the harness leaves it, google_play is
		// listed; the next test shows it missing on SAMSUNG.
		assertEquals(List.of("general_category", "google_play"), listed(game));
		// The screen wrote its defaults.
		assertTrue(NuoUserDefaults.getBoolean("google_play", false));

		// Back closes the settings; the engine gets back only once they are closed.
		int from = GameHarness.engine().size();
		game.onBackPressed();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(NuoUserDefaults.isPreferenceShown());
		assertFalse(GameHarness.callsSince(from).contains("backEvent()"));
		// Settings are now closed, so this press reaches the engine as backEvent().
		game.onBackPressed();
		assertTrue(GameHarness.callsSince(from).contains("backEvent()"));

		// Apply closes them and recreates the game: the engine shuts down and starts again.
		showSettings(game);
		click(game, R.string.settings_button_apply);
		restarted(controller, game, from);
		// The old activity was destroyed and the engine got shutdown() before the new game's
		// startup.
		assertTrue(game.isDestroyed());
		assertTrue(GameHarness.callsSince(from).contains("shutdown()"));
		assertFalse(NuoUserDefaults.isPreferenceShown());
	}

	@Test
	public void settingsListGooglePlayOnlyOnGoogleAndCancelClosesWithoutRestart()
	{
		ActivityController<NuoActivityGame> controller = GameHarness.startGame();
		NuoActivityGame game = controller.get();
		// Set before show, so the screen is built from the changed storefront.
		NuoApplication.Configuration().STOREFRONT = NuoBuildConfiguration.Storefront.SAMSUNG;
		showSettings(game);
		assertEquals(List.of("general_category"), listed(game));

		int from = GameHarness.engine().size();
		click(game, R.string.settings_button_cancel);
		assertFalse(NuoUserDefaults.isPreferenceShown());
		// Three frames pass so that a restart, had cancel started one, would have had time to
		// replace the game.
		GameHarness.awaitFrames(3);
		assertSame(game, controller.get());
		assertFalse(GameHarness.callsSince(from).contains("shutdown()"));
	}

	@Test
	public void secureStoreKeepsValuesEncryptedAcrossAGameRestartAndDeletesThem()
	{
		ActivityController<NuoActivityGame> controller = GameHarness.startGame();
		boolean[] done = new boolean[2];
		String[] read = new String[4];
		ServicesTest.onEngineThread(controller.get(), () -> {
			// set reports success with true, and a key never set reads as "" rather than null.
			done[0] = NuoSecureStorePassword.set("token", "vault", "s3cret-Value");
			read[0] = NuoSecureStorePassword.get("token", "vault");
			read[1] = NuoSecureStorePassword.get("unknown", "vault");
		});
		assertTrue(done[0]);
		assertEquals("s3cret-Value", read[0]);
		assertEquals("", read[1]);
		String stored = controller.get().getSharedPreferences("vault", Context.MODE_PRIVATE).getString("token_value", "");
		// The raw preference under token_value, written for the key token in file vault, is
		// neither empty nor holds the plain text.
		assertFalse(stored.isEmpty() || stored.contains("s3cret"));

		NuoActivityGame old = controller.get();
		int from = GameHarness.engine().size();
		// After recreation the value still decrypts, so what get needs to read it outlives the
		// activity.
		old.runOnUiThread(old::postRecreate);
		restarted(controller, old, from);
		ServicesTest.onEngineThread(controller.get(), () -> {
			read[2] = NuoSecureStorePassword.get("token", "vault");
			done[1] = NuoSecureStorePassword.delete("token", "vault");
			read[3] = NuoSecureStorePassword.get("token", "vault");
		});
		assertEquals("s3cret-Value", read[2]);
		assertTrue(done[1]);
		assertEquals("", read[3]);

		// A value that no longer decrypts reads as "".
		controller.get().getSharedPreferences("vault", Context.MODE_PRIVATE).edit().putString("token_value", stored.substring(0, stored.length() - 4) + "AAAA").commit();
		// Changing the last four characters of the stored text breaks it; this read runs on the
		// test thread, outside the engine thread.
		assertEquals("", NuoSecureStorePassword.get("token", "vault"));
	}

	@Test
	public void localNotificationIsPostedWhenItsAlarmFiresAndTheEngineIsSignalled()
	{
		NuoActivityGame game = GameHarness.startGame().get();
		AlarmManager alarms = (AlarmManager) game.getSystemService(Context.ALARM_SERVICE);
		NotificationManager notifications = (NotificationManager) game.getSystemService(Context.NOTIFICATION_SERVICE);

		ServicesTest.onEngineThread(game, () -> NuoLocalNotification.scheduleNotification(60, "daily_reward", "Your reward is ready"));
		ScheduledAlarm alarm = shadowOf(alarms).peekNextScheduledAlarm();
		assertEquals(AlarmManager.ELAPSED_REALTIME, alarm.getType());
		// Sixty seconds become 60 × 1000 = 60000 ms added to elapsed realtime, on the
		// ELAPSED_REALTIME clock.
		assertEquals(SystemClock.elapsedRealtime() + 60000, alarm.getTriggerAtMs());

		shadowOf(alarms).fireAlarm(alarm);
		shadowOf(Looper.getMainLooper()).idle();
		// 64568 is the same number the first alarm's request code takes after a clear.
		Notification posted = shadowOf(notifications).getNotification(64568);
		assertEquals("Your reward is ready", posted.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		assertEquals("SEMC_default", posted.getChannelId());
		assertTrue((posted.flags & Notification.FLAG_AUTO_CANCEL) != 0);
		assertEquals(new ComponentName(game, NuoActivityLauncher.class), shadowOf(posted.contentIntent).getSavedIntent().getComponent());
		// The engine is signalled with 7 and the name given at scheduling. waitForEngine polls
		// because the signal can arrive after the notification is posted.
		assertEquals("signalNative(7, null, null, daily_reward)", GameHarness.waitForEngine("signalNative("));
	}

	@Test
	public void clearingNotificationsCancelsTheirAlarmsAndRestartsTheIds()
	{
		NuoActivityGame game = GameHarness.startGame().get();
		AlarmManager alarms = (AlarmManager) game.getSystemService(Context.ALARM_SERVICE);
		NotificationManager notifications = (NotificationManager) game.getSystemService(Context.NOTIFICATION_SERVICE);
		ServicesTest.onEngineThread(game, () -> {
			NuoLocalNotification.scheduleNotification(5, "a", "First");
			NuoLocalNotification.scheduleNotification(3600, "b", "Second");
		});
		List<ScheduledAlarm> scheduled = shadowOf(alarms).getScheduledAlarms();
		assertEquals(2, scheduled.size());
		// Firing only the first of the two alarms posts exactly one notification.
		shadowOf(alarms).fireAlarm(scheduled.get(0));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, shadowOf(notifications).size());

		ServicesTest.onEngineThread(game, NuoLocalNotification::clearNotifications);
		// Clearing removes both the pending alarm and the posted notification.
		assertEquals(0, shadowOf(alarms).getScheduledAlarms().size());
		assertEquals(0, shadowOf(notifications).size());
		ServicesTest.onEngineThread(game, () -> NuoLocalNotification.scheduleNotification(5, "c", "Third"));
		// After the clear, the next alarm's request code starts again at 64568.
		assertEquals(64568, shadowOf(shadowOf(alarms).getNextScheduledAlarm().operation).getRequestCode());
	}
}

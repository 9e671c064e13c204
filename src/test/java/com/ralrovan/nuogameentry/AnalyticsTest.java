/*
 * Drives the analytics and in-app message wrappers on a running game under Robolectric, and checks
 * what reached each service by reading the lines logged under that service's tag. Each test starts
 * the game, clears ShadowLog just before the calls it checks, and compares log(tag) with exact
 * expected lines, so both the order and the wording of every message matter. The first test checks
 * the values each enabled wrapper forwards. The second checks opt-out, the game's lifecycle and
 * disabling. The third checks how in-app messages are held while paused.
 */
package com.ralrovan.nuogameentry;

import static com.ralrovan.nuogameentry.GameHarness.log;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;

/** Analytics events and in-app messages, called on the running game as the engine calls them. */
@RunWith(RobolectricTestRunner.class)
public class AnalyticsTest
{
	/**
	 * Text of the slideup that testMessage queues; every in-app message line below ends with it.
	 */
	private static final String SLIDEUP = "Welcome to Braze! This is a slideup in-app message.";
	private static final String APP = "com.ralrovan.nuogameentry";
	/**
	 * Braze session and registration lines name the activity class, so the expected lines end with
	 * this name.
	 */
	private static final String GAME = NuoActivityGame.class.getName();

	/** Starts the game behind the launcher, which configures Adjust. */
	private static ActivityController<NuoActivityGame> startGame()
	{
		Application app = RuntimeEnvironment.getApplication();
		// The launcher is built from the package's own launch intent and run through setup, so its
		// start-up work has run before the game's activities start.
		Robolectric.buildActivity(NuoActivityLauncher.class, app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup();
		return GameHarness.startGame();
	}

	@Test
	public void eachEnabledServiceReceivesTheValuesGiven() throws Exception
	{
		startGame();
		JSONObject props = new JSONObject("{\"level\":3,\"mode\":\"hard\"}");

		// Not enabled yet: the wrappers that guard send nothing.
		ShadowLog.clear();
		NuoAnalytics.mixpanelCustomEvent("early");
		NuoAnalytics.appboyCustomEvent("early", props);
		NuoAnalytics.leanplumCustomEvent("early", props);
		// One assertion covers all three tags, so a failure here does not say which service sent
		// something.
		assertTrue(log("Stub.Mixpanel").isEmpty() && log("Stub.Braze").isEmpty() && log("Stub.Leanplum").isEmpty());

		// The enable calls come before the clear below, so their own log lines drop out of every
		// later expected list.
		NuoAnalytics.enableSingular("singular-key", "secret", "user-7");
		NuoAnalytics.enableMixpanel("mp-token", "user-7");
		NuoAnalytics.enableAmplitude("amp-key", "user-7");
		NuoAnalytics.enableAppboy();
		NuoAnalytics.enableLeanplum("lp-app", "lp-key", true);
		ShadowLog.clear();

		// No enable call is needed for Adjust: it uses the configuration from the launcher's
		// start. Purchase revenue is 2.5 × 2 = 5.0.
		NuoAnalytics.trackCustomEventAdjust("tok1");
		NuoAnalytics.trackPurchaseEventAdjust("tok2", 2.5f, 2);
		assertEquals(Arrays.asList(
				"send event token=tok1 appToken=nuoadjustapp environment=sandbox",
				"send event token=tok2 revenue=5.0 USD appToken=nuoadjustapp environment=sandbox"), log("Stub.Adjust"));

		NuoAnalytics.singularSetUserID("u8");
		NuoAnalytics.singularCustomEvent("ev", props);
		// The expected revenue is the given price 9.99f widened to double (9.989999771118164), not
		// price × quantity. The expected price field equals that revenue divided by the quantity
		// 3.
		NuoAnalytics.singularPurchaseEvent("order", 9.99f, 3);
		assertEquals(Arrays.asList("setCustomUserId u8",
				"send event name=ev values={\"level\":3,\"mode\":\"hard\"} customUserId=u8",
				"send purchase revenue=9.989999771118164 USD sku=order name=order category= quantity=3 price=3.3299999237060547 customUserId=u8"),
				log("Stub.AttributionTracker"));

		NuoAnalytics.mixpanelSetUserID("u8");
		NuoAnalytics.mixpanelSetSuperProperty("build", "beta");
		// Expected track properties hold the token, the distinct_id from identify, the super
		// property, and then the event's own props.
		NuoAnalytics.mixpanelCustomEvent("ev", props);
		NuoAnalytics.mixpanelSetUserProperty("coins", 10);
		// An increment is expected as a people $add of 1.5.
		NuoAnalytics.mixpanelIncrementUserProperty("wins", 1.5);
		NuoAnalytics.mixpanelFlushEvents();
		assertEquals(Arrays.asList("identify u8", "people identify u8", "registerSuperProperties {\"build\":\"beta\"}",
				"send track event=ev properties={\"token\":\"mp-token\",\"distinct_id\":\"u8\",\"build\":\"beta\",\"level\":3,\"mode\":\"hard\"}",
				"send people $set coins=10 distinct_id=u8",
				"send people $add wins=1.5 distinct_id=u8", "flush"), log("Stub.Mixpanel"));
		ShadowLog.clear();
		NuoAnalytics.mixpanelSetOptInTracking(false);
		NuoAnalytics.mixpanelCustomEvent("hidden");
		NuoAnalytics.mixpanelSetOptInTracking(true);
		// Index 1 skips the line logged before the dropped event.
		assertTrue(log("Stub.Mixpanel").get(1).startsWith("dropped (opted out): track event=hidden"));

		// Amplitude's wrapper is empty as coded: it takes the calls and sends nothing.
		NuoAnalytics.amplitudeSetUserID("u8");
		NuoAnalytics.amplitudeCustomEvent("ev", props);
		NuoAnalytics.amplitudePurchaseEvent("gem", 0.99f, 1);

		NuoAnalytics.appboySetUserID("u8");
		NuoAnalytics.appboySetUserProperty("level", 3);
		// A long value is expected as a date in seconds, not as a number.
		NuoAnalytics.appboySetUserProperty("joined", 1700000000L);
		NuoAnalytics.appboyIncrementUserProperty("level", 2);
		NuoAnalytics.appboyCustomEvent("ev", props);
		// 0.9900000095367431640625 is the exact binary value of 0.99f, so the expected price
		// carries the float's full value with no rounding.
		NuoAnalytics.appboyPurchaseEvent("gem", 0.99f, 2);
		assertEquals(Arrays.asList("send changeUser u8", "send user u8 set level=3", "send user u8 set joined=date(1700000000s)",
				"send user u8 increment level by 2",
				"send customEvent ev properties={\"level\":3,\"mode\":\"hard\"} user=u8",
				"send purchase gem price=0.9900000095367431640625 USD quantity=2 user=u8"), log("Stub.Braze"));

		NuoAnalytics.leanplumSetUserID("u8");
		NuoAnalytics.leanplumSetUserProperty("level", 3);
		NuoAnalytics.leanplumCustomEvent("ev", new JSONObject("{\"level\":3}"));
		// Value is 1.5 × 2 = 3.0, and the quantity is sent as a parameter.
		NuoAnalytics.leanplumPurchaseEvent("gem", 1.5f, 2);
		assertEquals(Arrays.asList("send setUserId u8", "send setUserAttributes {level=3}", "send track ev params={level=3}",
				"send trackPurchase gem value=3.0 USD params={quantity=2}"), log("Stub.Leanplum"));

		NuoAnalytics.firebaseSetUserID("u8");
		NuoAnalytics.firebaseSetUserProperty("level", 3);
		NuoAnalytics.firebaseCustomEvent("ev", props);
		assertEquals(Arrays.asList("send userId u8", "send userProperty level=3", "send event ev level=3 mode=hard"), log("Stub.FirebaseAnalytics"));

		NuoAnalytics.customEventFacebook("ev", props);
		// The Facebook price is expected as given (0.99), with the quantity sent as fb_num_items.
		NuoAnalytics.trackPurchaseEventFacebook(0.99f, 3);
		assertEquals(Arrays.asList("send event ev level=3 mode=hard app=" + APP,
				"send purchase 0.99 USD fb_num_items=3 app=" + APP), log("Stub.FacebookAppEvents"));
	}

	@Test
	public void optOutDisableAndTheGamesLifecycleReachTheServices() throws Exception
	{
		ActivityController<NuoActivityGame> game = startGame();
		// Singular is enabled here with an empty user id.
		NuoAnalytics.enableSingular("singular-key", "secret", "");
		NuoAnalytics.enableAppboy();
		NuoAnalytics.enableLeanplum("lp-app", "lp-key", false);
		ShadowLog.clear();

		NuoAnalytics.singularSetOptInTracking(false);
		NuoAnalytics.singularCustomEvent("hidden");
		NuoAnalytics.singularSetOptInTracking(true);
		NuoAnalytics.singularCustomEvent("shown");
		// The indexes 1 and 3 assume one logged line for each opt-in change before each event.
		assertTrue(log("Stub.AttributionTracker").get(1).startsWith("dropped (tracking stopped): event name=hidden"));
		assertTrue(log("Stub.AttributionTracker").get(3).startsWith("send event name=shown"));

		// Leaving and coming back: Adjust pauses and resumes, Braze closes and opens its session.
		ShadowLog.clear();
		game.pause().stop();
		// Stop and restart log nothing on these tags; only the pause and resume steps show up.
		game.restart().resume();
		assertEquals(Arrays.asList("onPause", "onResume"), log("Stub.Adjust"));
		assertEquals(Arrays.asList("send closeSession activity=" + GAME,
				"send openSession activity=" + GAME), log("Stub.Braze"));

		// Disabled: Braze's SDK is switched off and Leanplum stops; their calls send nothing.
		ShadowLog.clear();
		NuoAnalytics.disableAppboy();
		NuoAnalytics.disableLeanplum();
		NuoAnalytics.appboyCustomEvent("late", null);
		NuoAnalytics.leanplumSetUserID("late");
		// Only disableSdk appears, so the event sent to Braze after it is dropped without a line.
		assertEquals(Arrays.asList("disableSdk"), log("Stub.Braze"));
		assertTrue(log("Stub.Leanplum").isEmpty());
		NuoAnalytics.appboySetOptInTracking(true); // opting in switches the SDK on again
		// Index 1, because disableSdk is still in the log at index 0.
		assertEquals("enableSdk", log("Stub.Braze").get(1));
	}

	@Test
	public void inAppMessagesAreKeptWhilePausedAndShownAfterResume()
	{
		// The game is started without the launcher; the in-app message path does not need it.
		ActivityController<NuoActivityGame> game = GameHarness.startGame();
		ShadowLog.clear();
		NuoAppboyInAppMessages.testMessage(); // not enabled: nothing queued
		// Messages start out paused, before enable has run.
		assertTrue(NuoAppboyInAppMessages.isInAppMessagesPaused());

		NuoAppboyInAppMessages.enable();
		// Enable sets the log level, subscribes to message events, then registers the current game
		// activity.
		assertEquals(Arrays.asList("setLogLevel 2", "subscribed to in-app message events", "registered " + GAME), log("Stub.Braze"));
		assertTrue(NuoAppboyInAppMessages.isInAppMessagesPaused());

		ShadowLog.clear();
		NuoAppboyInAppMessages.testMessage();
		// While paused, a message is queued and kept, not displayed.
		assertEquals(Arrays.asList("queued in-app message: " + SLIDEUP, "in-app message kept for later: " + SLIDEUP), log("Stub.Braze"));
		NuoAppboyInAppMessages.resumeInAppMessages();
		assertFalse(NuoAppboyInAppMessages.isInAppMessagesPaused());
		// The message is shown in landscape for 20000 ms on the game activity.
		assertEquals("in-app message displayed: " + SLIDEUP + " orientation=LANDSCAPE duration=20000ms activity=" + GAME, log("Stub.Braze").get(2));

		// The game pauses: the message is hidden and the manager let go; a message waits for later.
		ShadowLog.clear();
		game.pause();
		NuoAppboyInAppMessages.pauseInAppMessages();
		NuoAppboyInAppMessages.testMessage();
		game.resume();
		// Pausing hides the showing message without dismissing it and unregisters the manager. The
		// message sent while paused is queued, and on resume the activity registers again and the
		// message is kept until messages are resumed.
		assertEquals(Arrays.asList("in-app message hidden (dismissed=false): " + SLIDEUP, "unregistered", "queued in-app message: " + SLIDEUP,
				"registered " + GAME, "in-app message kept for later: " + SLIDEUP), log("Stub.Braze"));
		NuoAppboyInAppMessages.resumeInAppMessages();
		// Index 5 follows the five lines checked above.
		assertTrue(log("Stub.Braze").get(5).startsWith("in-app message displayed: " + SLIDEUP));
		// The slideup stays 20 s.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
		// After 20 s of main-looper time the slideup is dismissed (dismissed=true), unlike the
		// hide on pause.
		assertEquals("in-app message hidden (dismissed=true): " + SLIDEUP, log("Stub.Braze").get(6));

		ShadowLog.clear();
		NuoAppboyInAppMessages.disable();
		NuoAppboyInAppMessages.testMessage();
		game.pause().resume();
		// After disable, testMessage queues nothing and resume does not register again; only the
		// unregister on pause is logged.
		assertEquals(Arrays.asList("unregistered"), log("Stub.Braze"));
		assertTrue(NuoAppboyInAppMessages.isInAppMessagesPaused());
	}
}

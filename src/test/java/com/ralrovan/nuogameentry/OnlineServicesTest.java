/*
 * Exercises remote config, Agora voice chat and third-party auth on a game started by GameHarness,
 * calling them as the engine would. GameHarness records the engine calls and the stub SDK's log
 * lines, and engineSince cuts the engine list from a saved index so each step's calls can be
 * checked alone. Remote config reads its values from a JSON file named by a system property, which
 * reset clears. The voice tests track the join, leave, mute and error callbacks sent to the engine
 * and the SDK calls made on pause and resume.
 */
package com.ralrovan.nuogameentry;

import static com.ralrovan.nuogameentry.GameHarness.log;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;

import com.ralrovan.nuogameentry.Auth.NuoAuthApi;

import io.agora.rtc.IRtcEngineEventHandler;
import io.agora.rtc.RtcEngine;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Remote config, voice chat and third-party auth, called on the running game as the engine calls them. */
@RunWith(RobolectricTestRunner.class)
public class OnlineServicesTest
{
	@After
	public void reset()
	{
		// Cleared so a later fetch cannot read this test's file.
		System.clearProperty("nuo.remoteconfig.file");
	}

	private static List<String> engineSince(int from, String prefix)
	{
		// Keeps the engine calls from index from onwards that start with prefix, so assertions see
		// only what one step produced.
		List<String> calls = new ArrayList<>();
		List<String> engine = GameHarness.engine();
		for (String call : engine.subList(from, engine.size()))
			if (call.startsWith(prefix))
				calls.add(call);
		return calls;
	}

	@Test
	public void remoteConfigFetchesTellsTheEngineAndServesRemoteValues() throws Exception
	{
		GameHarness.startGame();
		File config = File.createTempFile("remote", ".json");
		Files.write(config.toPath(), "{\"speed\":1.5,\"lives\":4294967297,\"tutorial\":\"yes\",\"title\":\"Spring\",\"broken\":\"zz\"}".getBytes(StandardCharsets.UTF_8));
		// The fetch reads the JSON named by this property.
		System.setProperty("nuo.remoteconfig.file", config.getPath());

		NuoRemoteConfig.startupRemoteConfig();
		assertTrue(NuoRemoteConfig.isInitialized());
		// A successful fetch signals the engine with true.
		assertEquals("signalNative(true)", GameHarness.waitForEngine("signalNative("));
		assertEquals(1.5f, NuoRemoteConfig.getFloat("speed", 9f), 0f);
		// 4294967297 is 2^32 + 1, so keeping the low 32 bits gives 1.
		assertEquals(1, NuoRemoteConfig.getInt("lives", 9)); // the long wraps into an int
		// The string "yes" reads as true.
		assertTrue(NuoRemoteConfig.getBool("tutorial", false));
		assertEquals("Spring", NuoRemoteConfig.getString("title", "Winter"));
		// Not fetched, or not convertible: the default.
		assertEquals("Winter", NuoRemoteConfig.getString("missing", "Winter"));
		assertEquals(7, NuoRemoteConfig.getInt("missing", 7));
		assertTrue(NuoRemoteConfig.getBool("missing", true));
		assertEquals(7, NuoRemoteConfig.getInt("broken", 7));
		assertEquals(2.5f, NuoRemoteConfig.getFloat("title", 2.5f), 0f);
		assertFalse(NuoRemoteConfig.getBool("broken", false));
		List<String> keys = new ArrayList<>(Arrays.asList("local"));
		// getKeys appends the fetched keys after what the list already holds, so "local" stays
		// first.
		NuoRemoteConfig.getKeys(keys);
		assertEquals("local", keys.get(0));
		assertEquals(Arrays.asList("broken", "lives", "local", "speed", "title", "tutorial"), keys.stream().sorted().toList());

		// A failed fetch tells the engine so; the values fetched before stay.
		System.clearProperty("nuo.remoteconfig.file");
		int from = GameHarness.engine().size();
		// Without the property the fetch fails.
		NuoRemoteConfig.startupRemoteConfig();
		GameHarness.waitFor(() -> !engineSince(from, "signalNative(").isEmpty(), "second fetch");
		assertEquals(Arrays.asList("signalNative(false)"), engineSince(from, "signalNative("));
		assertEquals("Spring", NuoRemoteConfig.getString("title", "Winter"));
	}

	@Test
	public void voiceChatJoinsTalksAndLeavesWithTheEngineTold()
	{
		Application app = RuntimeEnvironment.getApplication();
		Robolectric.buildActivity(NuoActivityLauncher.class, app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup();
		ActivityController<NuoActivityGame> game = GameHarness.startGame();
		// hasPermissions follows the RECORD_AUDIO grant.
		assertFalse(NuoVoIPClientAgora.hasPermissions());
		shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO); // the user allows the microphone
		assertTrue(NuoVoIPClientAgora.hasPermissions());

		assertFalse(NuoVoIPClientAgora.isAvailable());
		// isAvailable stays true from startup until shutdown.
		NuoVoIPClientAgora.startup("agora-app");
		assertTrue(NuoVoIPClientAgora.isAvailable());
		int from = GameHarness.engine().size();
		NuoVoIPClientAgora.joinChannel("room", 42, "token-1");
		assertTrue(NuoVoIPClientAgora.isInChannel());
		assertEquals("room", NuoVoIPClientAgora.getChannelName());

		// Another player joins the same channel, then leaves it.
		RtcEngine other = RtcEngine.create(app, "agora-app", new IRtcEngineEventHandler() { });
		// Joining the same channel with uid 77 reaches the game as a remote join, then a remote
		// leave.
		other.joinChannel("token-2", "room", null, 77);
		NuoVoIPClientAgora.muteUser(77, true);
		other.leaveChannel();
		NuoVoIPClientAgora.leaveChannel();
		assertFalse(NuoVoIPClientAgora.isInChannel());
		assertNull(NuoVoIPClientAgora.getChannelName());
		// The local join and leave come first and last, around the other player's.
		assertEquals(Arrays.asList("jni_OnJoinChannel(42)", "jni_OnJoinChannel(77)", "jni_OnLeaveChannel(77)", "jni_OnLeaveChannel(42)"),
				engineSince(from, "jni_"));
		List<String> agora = log("Stub.Agora");
		assertTrue(agora.contains("joinChannel(token-1, room, null, 42) -> uid 42"));
		assertTrue(agora.contains("muteRemoteAudioStream(77, true)"));

		NuoVoIPClientAgora.shutdown();
		assertFalse(NuoVoIPClientAgora.isAvailable());
		assertEquals("destroy()", log("Stub.Agora").get(log("Stub.Agora").size() - 1));
		game.pause(); // no engine: nothing to silence
		game.resume();
		assertEquals("destroy()", log("Stub.Agora").get(log("Stub.Agora").size() - 1));
	}

	@Test
	public void voiceVolumeIsClampedFailedMutesAreReportedAndPauseSilencesUntilResume()
	{
		ActivityController<NuoActivityGame> game = GameHarness.startGame();
		NuoVoIPClientAgora.startup("agora-app");
		NuoVoIPClientAgora.joinChannel("room", 42, "token-1");
		ShadowLog.clear();

		NuoVoIPClientAgora.setVolume(2.5f);
		NuoVoIPClientAgora.setVolume(0.999f);
		NuoVoIPClientAgora.setVolume(5f);
		NuoVoIPClientAgora.setVolume(-1f);
		// Volume is multiplied by 100 and truncated: 2.5 gives 250 and 0.999 gives 99; 5 is
		// clamped to 400 and -1 to 0.
		assertEquals(Arrays.asList("adjustPlaybackSignalVolume(250)", "adjustPlaybackSignalVolume(99)",
				"adjustPlaybackSignalVolume(400)", "adjustPlaybackSignalVolume(0)"), log("Stub.Agora"));

		// Nobody with uid 99 in the channel: the mute fails and the engine gets the error with the uid.
		int from = GameHarness.engine().size();
		NuoVoIPClientAgora.muteUser(99, true);
		assertEquals(Arrays.asList("jni_OnErrorWithInt(" + VoipEventRelay.ErrorCode.VOIP_ERROR_FAILED_ACTION_MUTE_USER.ordinal() + ", 99)"),
				engineSince(from, "jni_"));
		// The engine receives the ordinal, so pinning it at 5 makes a reordered enum fail here.
		assertEquals(5, VoipEventRelay.ErrorCode.VOIP_ERROR_FAILED_ACTION_MUTE_USER.ordinal());

		// The game deafens but keeps its microphone; pausing silences both, resuming restores that.
		NuoVoIPClientAgora.deafen(true);
		NuoVoIPClientAgora.mute(false);
		ShadowLog.clear();
		game.pause();
		// Pause mutes remote streams first, then the microphone.
		assertEquals(Arrays.asList("muteAllRemoteAudioStreams(true)", "muteLocalAudioStream(true)"), log("Stub.Agora"));
		ShadowLog.clear();
		game.resume();
		// Resume restores the game's own state: remote audio still muted because deafened,
		// microphone open.
		assertEquals(Arrays.asList("muteAllRemoteAudioStreams(true)", "muteLocalAudioStream(false)"), log("Stub.Agora"));

		NuoVoIPClientAgora.leaveChannel();
		NuoVoIPClientAgora.shutdown();
	}

	@Test
	public void onTheGoogleBuildThirdPartyAuthIsUnavailableAndDoesNothing()
	{
		GameHarness.startGame();
		int from = GameHarness.engine().size();
		// Every call returns without reaching the engine: nothing starting with native is
		// recorded.
		assertFalse(NuoAuthApi.isThirdPartyAuthAvailable());
		NuoAuthApi.login();
		NuoAuthApi.setRoleData("r1", "Hero", "10", "s1", "Server");
		NuoAuthApi.logout();
		assertTrue(engineSince(from, "native").isEmpty());
	}
}

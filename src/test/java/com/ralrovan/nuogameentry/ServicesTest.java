package com.ralrovan.nuogameentry;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Looper;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.VideoView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.shadows.ShadowVideoView;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CountDownLatch;

/** Text entry, web views, video, screenshot share and URLs, called as the engine calls them. */
@RunWith(RobolectricTestRunner.class)
public class ServicesTest
{
	/** Runs the call on the game's GL thread, where the engine makes it. */
	static void onEngineThread(NuoActivityGame game, Runnable call)
	{
		CountDownLatch done = new CountDownLatch(1);
		game.getNuoView().queueEvent(() -> { call.run(); done.countDown(); });
		GameHarness.waitFor(() -> done.getCount() == 0, "engine thread");
	}

	static <T extends View> T child(NuoActivityGame game, Class<T> type)
	{
		return type.cast(GameHarness.find(game.findViewById(android.R.id.content), type::isInstance));
	}

	// ---- Text entry

	/**
	 * Display frames. The open field's layout listener asks for a new layout on every layout, so
	 * frames run only as the clock moves (else idling never ends), and what is posted to the UI
	 * thread waits for the next frame.
	 */
	private static void frames()
	{
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
	}

	private static void open(NuoActivityGame game, String text, int type, boolean password, int maxLength)
	{
		onEngineThread(game, () -> TextField.open(text, 10, 20, 300, 50, type, password, maxLength));
		frames();
	}

	/** Types one character at a time, as a keyboard does. */
	private static String type(EditText field, String keys)
	{
		field.setText("");
		for (char key : keys.toCharArray())
			field.append(String.valueOf(key));
		return field.getText().toString();
	}

	/** The keyboard covers the bottom of the window: the window's visible frame ends above it. */
	private static void keyboard(NuoActivityGame game, int displayHeight)
	{
		shadowOf(ShadowDisplay.getDefaultDisplay()).setHeight(displayHeight);
		game.getWindow().getDecorView().requestLayout();
		frames();
	}

	@Test
	public void textFieldOpensWithItsTextAndSendsTypingActionBackAndKeyboardHeightToTheEngine()
	{
		NuoActivityGame game = GameHarness.startGame().get();
		ShadowChoreographer.setPaused(true);
		EditText field = child(game, EditText.class);
		assertEquals(View.INVISIBLE, field.getVisibility());
		int from = GameHarness.engine().size();

		open(game, "Al", 0, false, 0);
		assertEquals(View.VISIBLE, field.getVisibility());
		assertTrue(field.hasFocus());
		assertEquals("Al", field.getText().toString());
		field.append("i");
		field.onEditorAction(EditorInfo.IME_ACTION_DONE);
		// One back press is one event 3.
		field.dispatchKeyEventPreIme(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		field.dispatchKeyEventPreIme(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));

		// The keyboard takes 188 of the window's 470 px, twice the same, then goes.
		int height = game.getWindow().getDecorView().getHeight();
		keyboard(game, height - 188);
		keyboard(game, height - 188);
		keyboard(game, height);
		onEngineThread(game, () -> TextField.setText("Bo"));
		onEngineThread(game, () -> TextField.setPosition(5, 300, 200, 40));
		frames();
		assertEquals("Bo", field.getText().toString());
		assertEquals(5f, field.getX(), 0f);
		assertEquals(300f - field.getBottom(), field.getY(), 0f);

		onEngineThread(game, TextField::close);
		frames();
		assertEquals(View.INVISIBLE, field.getVisibility());
		assertFalse(field.isEnabled());
		// Closed: typing and back reach the engine no more.
		field.append("x");
		field.dispatchKeyEventPreIme(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(List.of("keyboardTextEvent(0, Al)", "keyboardTextEvent(1, Ali)", "keyboardTextEvent(2, Ali)", "keyboardTextEvent(3, Ali)",
				"keyboardHeight(0.4)", "keyboardHeight(0)", "keyboardTextEvent(1, Bo)", "keyboardTextEvent(1, )"),
				GameHarness.callsSince(from).stream().filter(call -> call.startsWith("keyboard")).toList());
	}

	@Test
	public void textFieldTypesFilterTheCharactersAndLimitTheLength()
	{
		NuoActivityGame game = GameHarness.startGame().get();
		ShadowChoreographer.setPaused(true);
		EditText field = child(game, EditText.class);
		String keys = "aB3 _.@-+?!,'#$%";
		// A theme without a window background: the side panel takes none.
		game.getApplication().setTheme(android.R.style.Theme_NoDisplay);
		int text = InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS | InputType.TYPE_CLASS_TEXT;

		open(game, "", 0, false, 0);
		assertEquals(text, field.getInputType());
		assertEquals("aB3 .?!,'#", type(field, keys));
		assertEquals("7x", type(field, "7x"));
		// A chunk is dropped only when none of it is allowed.
		field.append("$a%");
		assertEquals("7x$a%", field.getText().toString());

		open(game, "", 1, false, 0);
		assertEquals(text | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS, field.getInputType());
		assertEquals("aB3_.@-+", type(field, keys));

		open(game, "", 2, false, 0);
		assertEquals(text | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD, field.getInputType());
		assertEquals("aB3", type(field, keys));
		// Letters and digits, but no digit first.
		assertEquals("x7", type(field, "7x7"));

		open(game, "hello", 0, true, 8);
		assertEquals(text | InputType.TYPE_TEXT_VARIATION_PASSWORD, field.getInputType());
		field.append(" world");
		assertEquals("hello wo", field.getText().toString());

		// The next open's text passes that open's filters, not the last open's length limit.
		onEngineThread(game, TextField::close);
		open(game, "Hunter2024!", 2, false, 0);
		assertEquals("Hunter2024!", field.getText().toString());
	}

	// ---- Web views

	@Test
	public void webViewIsCreatedInTheGameFrameLoadsItsUrlTakesItsLookAndReportsThePageState()
	{
		NuoActivityGame game = GameHarness.startGame().get();
		int[] id = new int[1];
		onEngineThread(game, () -> {
			id[0] = NuoWebViewManager.createWebView();
			NuoWebViewManager.setURL(id[0], "https://example.com/news");
			NuoWebViewManager.setSize(id[0], 800, 600);
			NuoWebViewManager.setAlpha(id[0], 0.5f);
			NuoWebViewManager.setTranslation(id[0], 10, 20);
			NuoWebViewManager.setVisible(id[0], false);
		});
		WebView web = (WebView) game.mFrameLayout.getChildAt(game.mFrameLayout.getChildCount() - 1);
		assertEquals("https://example.com/news", shadowOf(web).getLastLoadedUrl());
		assertTrue(web.getSettings().getJavaScriptEnabled());
		assertEquals("800x600 0.5 (10.0, 20.0) " + View.INVISIBLE, web.getLayoutParams().width + "x" + web.getLayoutParams().height
				+ " " + web.getAlpha() + " (" + web.getTranslationX() + ", " + web.getTranslationY() + ") " + web.getVisibility());

		// The page loads: the state is read back once it has finished.
		assertNull(NuoWebViewManager.getURL(id[0]));
		shadowOf(web).pushEntryToHistory("https://example.com/");
		shadowOf(web).pushEntryToHistory("https://example.com/news");
		shadowOf(web).getWebViewClient().onPageStarted(web, "https://example.com/news", null);
		assertEquals("https://example.com/news", NuoWebViewManager.getURL(id[0]));
		assertTrue(NuoWebViewManager.isLoading(id[0]));
		assertFalse(NuoWebViewManager.canBack(id[0]));
		shadowOf(web).getWebViewClient().onPageFinished(web, "https://example.com/news");
		assertFalse(NuoWebViewManager.isLoading(id[0]));
		assertEquals(web.getTitle(), NuoWebViewManager.getTitle(id[0]));
		assertTrue(NuoWebViewManager.canBack(id[0]));
		assertFalse(NuoWebViewManager.canForward(id[0]));

		onEngineThread(game, () -> {
			NuoWebViewManager.goBack(id[0]);
			NuoWebViewManager.refresh(id[0]);
			NuoWebViewManager.stop(id[0]);
		});
		assertEquals(1, shadowOf(web).getGoBackInvocations());
		assertEquals(1, shadowOf(web).getReloadInvocations());

		onEngineThread(game, () -> NuoWebViewManager.destroyWebView(id[0]));
		assertTrue(shadowOf(web).wasDestroyCalled());
		assertNull(web.getParent());
		assertNull(NuoWebViewManager.getURL(id[0]));
	}

	@Test
	public void webViewCallsOnUnknownIdsOrAfterShutdownDoNothing()
	{
		NuoActivityGame game = GameHarness.startGame().get();
		int children = game.mFrameLayout.getChildCount();
		int[] id = new int[1];
		onEngineThread(game, () -> {
			NuoWebViewManager.setURL(999, "https://example.com/");
			id[0] = NuoWebViewManager.createWebView();
			// As the game's destruction does: the views go, nothing is made or found any more.
			NuoWebViewManager.shutdown();
			NuoWebViewManager.setURL(id[0], "https://example.com/");
		});
		assertEquals(children, game.mFrameLayout.getChildCount());
		assertNull(NuoWebViewManager.getURL(id[0]));
		assertEquals(-1, NuoWebViewManager.createWebView());
	}

	// ---- Video

	@Test
	public void videoPlaysOverTheGameAndTheEngineIsToldWhenItFinishesAnErrorIsRetriedThreeTimes()
	{
		NuoActivityGame game = GameHarness.startGame().get();
		// Made once the game's content was set: a hidden frame over it.
		VideoView video = child(game, VideoView.class);
		View frame = (View) video.getParent();
		assertSame(game.findViewById(android.R.id.content), frame.getParent());
		assertEquals(View.INVISIBLE, frame.getVisibility());
		assertFalse(VideoPlayer.isVisible());

		int from = GameHarness.engine().size();
		onEngineThread(game, () -> VideoPlayer.play("https://example.com/intro.mp4", true, true));
		assertTrue(VideoPlayer.isVisible() && VideoPlayer.isPlaying());
		assertEquals("https://example.com/intro.mp4", shadowOf(video).getVideoURIString());
		Dialog buffering = ShadowDialog.getLatestDialog();
		assertTrue(buffering.isShowing());
		shadowOf(video).getOnPreparedListener().onPrepared(null);
		assertFalse(buffering.isShowing());
		assertFalse(GameHarness.callsSince(from).contains("onPlaybackFinished()"));
		shadowOf(video).getOnCompletionListener().onCompletion(null);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(View.INVISIBLE, frame.getVisibility());
		assertTrue(GameHarness.callsSince(from).contains("onPlaybackFinished()"));

		// Errors: three retries of the same video, then it stops.
		onEngineThread(game, () -> VideoPlayer.play("https://example.com/intro.mp4", false, true));
		from = GameHarness.engine().size();
		for (int attempt = 1; attempt <= 3; attempt++)
		{
			// The device's player halts at the error; the retry plays on.
			video.pause();
			assertTrue(shadowOf(video).getOnErrorListener().onError(null, 1, -1004));
			shadowOf(Looper.getMainLooper()).idle();
			assertEquals(View.VISIBLE, frame.getVisibility());
			assertEquals(ShadowVideoView.START, shadowOf(video).getCurrentVideoState());
		}
		assertFalse(GameHarness.callsSince(from).contains("onPlaybackFinished()"));
		assertFalse(shadowOf(video).getOnErrorListener().onError(null, 1, -1004));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(View.INVISIBLE, frame.getVisibility());
		assertEquals(ShadowVideoView.STOP, shadowOf(video).getCurrentVideoState());
		assertTrue(GameHarness.callsSince(from).contains("onPlaybackFinished()"));
	}

	@Test
	public void videoPrepareStopSuspendAndResume()
	{
		NuoActivityGame game = GameHarness.startGame().get();
		VideoView video = child(game, VideoView.class);
		View frame = (View) video.getParent();

		// Prepared from the engine's thread: loading, still hidden.
		onEngineThread(game, () -> VideoPlayer.prepare("https://example.com/outro.mp4", false));
		assertEquals("https://example.com/outro.mp4", shadowOf(video).getVideoURIString());
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		assertEquals(View.INVISIBLE, frame.getVisibility());

		onEngineThread(game, () -> VideoPlayer.play("https://example.com/outro.mp4", true, true));
		onEngineThread(game, VideoPlayer::stop);
		assertEquals(View.INVISIBLE, frame.getVisibility());
		assertFalse(VideoPlayer.isPlaying());

		onEngineThread(game, () -> VideoPlayer.play("https://example.com/outro.mp4", true, true));
		int from = GameHarness.engine().size();
		onEngineThread(game, VideoPlayer::suspend);
		assertEquals(View.INVISIBLE, frame.getVisibility());
		// Suspended, and stopped from the UI thread (in either order).
		assertTrue(shadowOf(video).getCurrentVideoState() == ShadowVideoView.SUSPEND || shadowOf(video).getPrevVideoState() == ShadowVideoView.SUSPEND);
		assertTrue(GameHarness.callsSince(from).contains("onPlaybackFinished()"));

		// Resumed with the game: a new player takes the place of the old one.
		game.runOnUiThread(VideoPlayer::resume);
		VideoView resumed = child(game, VideoView.class);
		assertNull(frame.getParent());
		assertNotSame(video, resumed);
		assertEquals(View.INVISIBLE, ((View) resumed.getParent()).getVisibility());

		// Resumed by the engine from its thread: the same, done on the UI thread.
		onEngineThread(game, VideoPlayer::resume);
		assertNull(resumed.getParent().getParent());
		assertNotSame(resumed, child(game, VideoView.class));
	}

	// ---- Screenshot share

	@Test
	public void shareScreenshotSharesTheNextFrameAsAJpegThroughTheChooser() throws Exception
	{
		NuoActivityGame game = GameHarness.startGame().get();
		// A screenshot that can't be saved, or no app to share to: nothing is shared, and the next
		// request is taken.
		File imageFolder = new File(game.getCacheDir(), "images");
		assertTrue(imageFolder.createNewFile());
		onEngineThread(game, () -> NuoShare.shareScreenshotAndroid("Lost"));
		GameHarness.awaitFrames(3);
		assertTrue(imageFolder.isFile() && imageFolder.delete());
		onEngineThread(game, () -> NuoShare.shareScreenshotAndroid("Nobody"));
		GameHarness.waitFor(() -> imageFolder.isDirectory() && imageFolder.list().length == 1, "the screenshot");
		assertNull(shadowOf(game).peekNextStartedActivityForResult());

		ComponentName sharer = new ComponentName("com.example.share", "com.example.share.ShareActivity");
		IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		filter.addDataType("image/*");
		shadowOf(game.getPackageManager()).addActivityIfNotPresent(sharer);
		shadowOf(game.getPackageManager()).addIntentFilterForActivity(sharer, filter);

		// The next frame is read back from the GPU, saved as a JPEG and shared through the chooser.
		onEngineThread(game, () -> NuoShare.shareScreenshotAndroid("My score"));
		GameHarness.waitFor(() -> shadowOf(game).peekNextStartedActivityForResult() != null, "chooser");

		IntentForResult chooser = shadowOf(game).getNextStartedActivityForResult();
		assertEquals(10, chooser.requestCode);
		assertEquals(Intent.ACTION_CHOOSER, chooser.intent.getAction());
		assertEquals(game.getString(R.string.service_share_screenshot_intent_title), chooser.intent.getCharSequenceExtra(Intent.EXTRA_TITLE).toString());
		Intent share = chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals("image/jpeg", share.getType());
		assertEquals("My score", share.getStringExtra(Intent.EXTRA_TEXT));
		assertTrue((share.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
		File[] images = new File(game.getCacheDir(), "images").listFiles();
		assertEquals(1, images.length);
		File saved = images[0];
		assertEquals("content://com.ralrovan.nuogameentry.fileprovider/cache/images/" + saved.getName(), share.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class).toString());
		byte[] bytes = Files.readAllBytes(saved.toPath());
		assertTrue(bytes[0] == (byte) 0xFF && bytes[1] == (byte) 0xD8);
		// The whole surface the engine started on.
		Bitmap shot = BitmapFactory.decodeFile(saved.getPath());
		assertTrue(GameHarness.engine().contains("startup(" + shot.getWidth() + ", " + shot.getHeight() + ")"));
		assertNull(game.getNuoView().getCurrentBitmap());

		// A second request while the chooser is open is ignored.
		onEngineThread(game, () -> NuoShare.shareScreenshotAndroid("Other text"));
		GameHarness.awaitFrames(3);
		assertNull(shadowOf(game).peekNextStartedActivityForResult());

		// The chooser's result ends the share: the next request is shared again.
		shadowOf(game).receiveResult(chooser.intent, Activity.RESULT_OK, null);
		onEngineThread(game, () -> NuoShare.shareScreenshotAndroid("Again"));
		GameHarness.waitFor(() -> shadowOf(game).peekNextStartedActivityForResult() != null, "second chooser");
		Intent again = shadowOf(game).getNextStartedActivityForResult().intent.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
		assertEquals("Again", again.getStringExtra(Intent.EXTRA_TEXT));
	}

	// ---- URLs

	@Test
	public void openUrlStartsAViewIntentWithASchemeOrAMailIntent()
	{
		NuoActivityGame game = GameHarness.startGame().get();
		String[][] cases = {
			{ "example.com/help", "http://example.com/help" },
			{ "market://details?id=com.example", "market://details?id=com.example" },
		};
		for (String[] c : cases)
		{
			onEngineThread(game, () -> OpenURL.open(c[0]));
			Intent view = shadowOf(game).getNextStartedActivity();
			assertEquals(Intent.ACTION_VIEW, view.getAction());
			assertEquals(c[1], view.getDataString());
			assertTrue((view.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
		}

		onEngineThread(game, () -> OpenURL.open("mailto:team@example.com?subject=Bug"));
		Intent mail = shadowOf(game).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertEquals("plain/text", mail.getType());
		assertEquals("team@example.com", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
		assertEquals("Bug", mail.getStringExtra(Intent.EXTRA_SUBJECT));
		onEngineThread(game, () -> OpenURL.open("mailto:?subject=Hi"));
		assertEquals("support@studio.example", shadowOf(game).getNextStartedActivity().getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
		assertNull(shadowOf(game).getNextStartedActivity());
	}
}

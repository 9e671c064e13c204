/*
 * Sends synthetic touch, mouse, key, configuration and gamepad input to a started NuoActivityGame
 * and checks which engine calls it produced. Each test records the engine log size first and then
 * compares callsSince from that index, which drops the per-frame calls. The motion, axes, key and
 * press helpers build the events, and every helper reads the shared clock sTime.
 */
package com.ralrovan.nuogameentry;

import static com.ralrovan.nuogameentry.GameHarness.callsSince;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.res.Configuration;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.Arrays;

/** Touch, mouse, keys and gamepad on the running game reach the engine. */
@RunWith(RobolectricTestRunner.class)
public class GameInputTest
{
	/**
	 * Shared event clock: motion adds 100 ms per event, while axes and key reuse the current
	 * value, so successive motion events are 100 ms apart and later than the fixed down time of
	 * 1000.
	 */
	private static long sTime = 1000;

	/** A motion event at a later time; pointers as id, x, y triples. */
	private static MotionEvent motion(int action, int source, int buttons, float... p)
	{
		// Integer division ignores a trailing partial triple; six values give two pointers.
		int count = p.length / 3;
		MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
		for (int i = 0; i < count; i++)
		{
			properties[i] = new MotionEvent.PointerProperties();
			properties[i].id = (int) p[3 * i];
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = p[3 * i + 1];
			coords[i].y = p[3 * i + 2];
		}
		sTime += 100;
		// Arguments after coords: meta state 0, button state, x and y precision 1, device 0, edge
		// flags 0, the source, then flags 0.
		return MotionEvent.obtain(1000, sTime, action, count, properties, coords, 0, buttons, 1, 1, 0, 0, source, 0);
	}

	/** A one-pointer motion event with the given axis, value pairs. */
	private static MotionEvent axes(int action, int source, float... axisValues)
	{
		MotionEvent.PointerCoords[] coords = { new MotionEvent.PointerCoords() };
		// Values must come in pairs; an odd count reads past the end of the array and throws.
		for (int i = 0; i < axisValues.length; i += 2)
			coords[0].setAxisValue((int) axisValues[i], axisValues[i + 1]);
		return MotionEvent.obtain(1000, sTime, action, 1, new MotionEvent.PointerProperties[] { new MotionEvent.PointerProperties() }, coords, 0, 0, 1, 1, 0, 0, source, 0);
	}

	private static void key(NuoActivityGame game, int action, int keyCode, int scanCode, int repeat, int source)
	{
		// The repeat count is passed through, so a repeat of 1 marks an auto-repeated down.
		game.dispatchKeyEvent(new KeyEvent(1000, sTime, action, keyCode, repeat, 0, 0, scanCode, 0, source));
	}

	private static void press(NuoActivityGame game, int keyCode, int scanCode, int source)
	{
		key(game, KeyEvent.ACTION_DOWN, keyCode, scanCode, 0, source);
		key(game, KeyEvent.ACTION_UP, keyCode, scanCode, 0, source);
	}

	private static int pointer(int action, int index)
	{
		// Packs the pointer index above the action; for example ACTION_POINTER_DOWN (5) with index
		// 1 gives 5 | (1 << 8) = 261.
		return action | (index << MotionEvent.ACTION_POINTER_INDEX_SHIFT);
	}

	@Test
	public void touchPhasesGoPerPointerWithTheDoubleTapFlag()
	{
		NuoActivityGame game = GameHarness.startGame().get();
		int from = GameHarness.engine().size();
		int touch = InputDevice.SOURCE_TOUCHSCREEN;
		game.dispatchTouchEvent(motion(MotionEvent.ACTION_DOWN, touch, 0, 0, 10, 20));
		// Only the pointer at the action index is reported, so pointer 1 goes down with phase 0
		// and pointer 0 is not repeated.
		game.dispatchTouchEvent(motion(pointer(MotionEvent.ACTION_POINTER_DOWN, 1), touch, 0, 0, 10, 20, 1, 30, 40));
		// A move reports every pointer with phase 1.
		game.dispatchTouchEvent(motion(MotionEvent.ACTION_MOVE, touch, 0, 0, 11, 21, 1, 31, 41));
		game.dispatchTouchEvent(motion(pointer(MotionEvent.ACTION_POINTER_UP, 0), touch, 0, 0, 11, 21, 1, 31, 41));
		game.dispatchTouchEvent(motion(pointer(MotionEvent.ACTION_POINTER_DOWN, 0), touch, 0, 0, 12, 22, 1, 31, 41));
		// A cancel reports each pointer with phase 3.
		game.dispatchTouchEvent(motion(MotionEvent.ACTION_CANCEL, touch, 0, 0, 12, 22, 1, 32, 42));
		// A second tap close after a first: only its down carries the double-tap flag.
		for (int tap = 0; tap < 2; tap++)
		{
			game.dispatchTouchEvent(motion(MotionEvent.ACTION_DOWN, touch, 0, 0, 50, 60));
			game.dispatchTouchEvent(motion(MotionEvent.ACTION_UP, touch, 0, 0, 50, 60));
		}
		assertEquals(Arrays.asList(
				"touchEvent(0, 0, false, 10, 20)", "touchEvent(1, 0, false, 30, 40)",
				"touchEvent(0, 1, false, 11, 21)", "touchEvent(1, 1, false, 31, 41)",
				"touchEvent(0, 2, false, 11, 21)", "touchEvent(0, 0, false, 12, 22)",
				"touchEvent(0, 3, false, 12, 22)", "touchEvent(1, 3, false, 32, 42)",
				"touchEvent(0, 0, false, 50, 60)", "touchEvent(0, 2, false, 50, 60)",
				"touchEvent(0, 0, true, 50, 60)", "touchEvent(0, 2, false, 50, 60)"), callsSince(from));
	}

	@Test
	public void mouseButtonsDragHoverAndWheelGoToTheMouseCalls()
	{
		NuoActivityGame game = GameHarness.startGame().get();
		int from = GameHarness.engine().size();
		int mouse = InputDevice.SOURCE_MOUSE;
		game.dispatchTouchEvent(motion(MotionEvent.ACTION_DOWN, mouse, MotionEvent.BUTTON_SECONDARY, 0, 10, 20));
		game.dispatchTouchEvent(motion(MotionEvent.ACTION_MOVE, mouse, MotionEvent.BUTTON_SECONDARY, 0, 10, 120));
		// Buttons are 0 here, so the up carries phase 2 and all three trailing flags are false,
		// while BUTTON_SECONDARY set the middle one on the down and the drag.
		game.dispatchTouchEvent(motion(MotionEvent.ACTION_UP, mouse, 0, 0, 10, 120));
		game.dispatchGenericMotionEvent(motion(MotionEvent.ACTION_HOVER_MOVE, mouse, 0, 0, 50, 60));
		game.dispatchGenericMotionEvent(axes(MotionEvent.ACTION_SCROLL, mouse, MotionEvent.AXIS_HSCROLL, 0.5f, MotionEvent.AXIS_VSCROLL, -1));
		// The x distance of 0 divided by -50 gives negative zero, which prints as "-0".
		assertEquals(Arrays.asList(
				"mouseEvent(0, 0, false, 10, 20, false, true, false)",
				// A drag scrolls by the distance / -50 (100 px down: 2), besides moving the pointer.
				"scrollWheelEvent(-0, 2)", "mouseEvent(0, 1, false, 10, 120, false, true, false)",
				"mouseEvent(0, 2, false, 10, 120, false, false, false)",
				"mouseEvent(0, 1, false, 50, 60, false, false, false)",
				"scrollWheelEvent(0.5, -1)"), callsSince(from));
	}

	@Test
	public void keysGoByScanCodeEscapeIsBackBackClosesTheSettingsAndVolumeKeysHideTheBars()
	{
		ActivityController<NuoActivityGame> controller = GameHarness.startGame();
		NuoActivityGame game = controller.get();
		int from = GameHarness.engine().size();
		int keyboard = InputDevice.SOURCE_KEYBOARD;
		press(game, KeyEvent.KEYCODE_A, 30, keyboard);
		press(game, KeyEvent.KEYCODE_ESCAPE, 1, keyboard);
		// Escape sends only its down and then backEvent, while the back key sends both down and up
		// before backEvent.
		press(game, KeyEvent.KEYCODE_BACK, 158, keyboard);
		View decor = game.getWindow().getDecorView();
		// Making the bars visible first shows that the volume key itself put FLAGS_DEFAULT back.
		decor.setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
		key(game, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP, 115, 0, keyboard);
		assertEquals(ListenerSystemUI.FLAGS_DEFAULT, decor.getSystemUiVisibility());

		// A hardware keyboard coming and going (the game handles the change itself).
		Configuration config = new Configuration(game.getResources().getConfiguration());
		config.hardKeyboardHidden = Configuration.HARDKEYBOARDHIDDEN_NO;
		controller.configurationChange(config);
		// Each configuration change gets its own copy, so the object handed in earlier is not
		// altered by the next change.
		config = new Configuration(config);
		config.hardKeyboardHidden = Configuration.HARDKEYBOARDHIDDEN_YES;
		controller.configurationChange(config);
		assertEquals(Arrays.asList("keyDownEvent(30)", "keyUpEvent(30)", "keyDownEvent(1)", "backEvent()", "keyDownEvent(158)",
				"keyUpEvent(158)", "backEvent()", "keyDownEvent(115)", "keyboardChanged(true)", "keyboardChanged(false)"), callsSince(from));

		// Back with the settings open closes them instead.
		NuoUserDefaults.show();
		GameHarness.waitFor(NuoUserDefaults::isPreferenceShown, "settings");
		from = GameHarness.engine().size();
		// With the settings shown, this press only closes them, and the assertion below checks
		// that backEvent never reached the engine.
		press(game, KeyEvent.KEYCODE_BACK, 158, keyboard);
		GameHarness.waitFor(() -> !NuoUserDefaults.isPreferenceShown(), "settings closed");
		assertFalse(callsSince(from).contains("backEvent()"));
	}

	@Test
	public void gamepadButtonsHatAndAxesGoToTheGamepadCalls()
	{
		NuoActivityGame game = GameHarness.startGame().get();
		int from = GameHarness.engine().size();
		int gamepad = InputDevice.SOURCE_GAMEPAD;
		key(game, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_A, 304, 0, gamepad);
		// The auto-repeated down (repeat 1) is not forwarded, so the expected calls show a single
		// down for button A.
		key(game, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_A, 304, 1, gamepad);
		key(game, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BUTTON_A, 304, 0, gamepad);
		// Scan code 305 is B, whatever key the system made of it.
		press(game, KeyEvent.KEYCODE_BUTTON_C, 305, gamepad);
		// Hat X of -1 presses left (21) and releases right (22); hat Y of 1 releases up (19) and
		// presses down (20), matching the Android d-pad key codes.
		game.dispatchGenericMotionEvent(axes(MotionEvent.ACTION_MOVE, InputDevice.SOURCE_JOYSTICK,
				MotionEvent.AXIS_HAT_X, -1, MotionEvent.AXIS_HAT_Y, 1, MotionEvent.AXIS_X, 0.25f, MotionEvent.AXIS_RTRIGGER, 0.75f));
		// The analog indices are the Android axis ids (0 X, 1 Y, 11 Z, 14 RZ, 18 right trigger, 17
		// left trigger), and unset axes are reported as 0.
		assertEquals(Arrays.asList(
				"gamepadButtonDownEvent(0, 96)", "gamepadButtonUpEvent(0, 96)",
				"gamepadButtonDownEvent(0, 97)", "gamepadButtonUpEvent(0, 97)",
				"gamepadButtonDownEvent(0, 21)", "gamepadButtonUpEvent(0, 22)", "gamepadButtonUpEvent(0, 19)", "gamepadButtonDownEvent(0, 20)",
				"gamepadAnalogChanged(0, 0, 0.25)", "gamepadAnalogChanged(0, 1, 0)", "gamepadAnalogChanged(0, 11, 0)",
				"gamepadAnalogChanged(0, 14, 0)", "gamepadAnalogChanged(0, 18, 0.75)", "gamepadAnalogChanged(0, 17, 0)"), callsSince(from));
	}
}

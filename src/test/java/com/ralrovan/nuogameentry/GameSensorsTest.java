package com.ralrovan.nuogameentry;

import static com.ralrovan.nuogameentry.GameHarness.awaitFrames;
import static com.ralrovan.nuogameentry.GameHarness.callsSince;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.view.Surface;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

import java.util.Arrays;

/** The motion sensors, started and stopped by the engine, feed it each frame. */
@RunWith(RobolectricTestRunner.class)
public class GameSensorsTest
{
	@After
	public void stopSensors()
	{
		NuoAccelerometerManager.stop();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static boolean sent(int from)
	{
		return callsSince(from).stream().anyMatch(call -> call.startsWith("setAccelerometerData("));
	}

	/** Runs the main looper until the engine got this acceleration and orientation. */
	private static void awaitData(float... expected)
	{
		GameHarness.waitFor(() -> {
			String last = null;
			for (String call : GameHarness.engine())
				if (call.startsWith("setAccelerometerData("))
					last = call;
			if (last == null)
				return false;
			String[] values = last.substring(last.indexOf('(') + 1, last.length() - 1).split(", ");
			for (int i = 0; i < expected.length; i++)
				if (Math.abs(Float.parseFloat(values[i]) - expected[i]) > 1e-4)
					return false;
			return true;
		}, "data " + Arrays.toString(expected));
	}

	@Test
	public void startedSensorsFeedAccelerationAndOrientationEachFrameUntilStopped()
	{
		ActivityController<NuoActivityGame> controller = GameHarness.startGame();
		NuoActivityGame game = controller.get();
		SensorManager manager = game.getSystemService(SensorManager.class);
		ShadowSensorManager sensors = shadowOf(manager);
		Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		Sensor rotation = ShadowSensor.newInstance(Sensor.TYPE_ROTATION_VECTOR);
		sensors.addSensor(accelerometer);
		sensors.addSensor(rotation);

		// Not started: nothing registered, nothing sent.
		int from = GameHarness.engine().size();
		awaitFrames(2);
		assertTrue(sensors.getListeners().isEmpty());
		assertFalse(sent(from));

		// The engine starts them from its thread.
		game.getNuoView().queueEvent(NuoAccelerometerManager::start);
		GameHarness.waitFor(() -> sensors.getListeners().size() == 1, "listener");
		assertTrue(sensors.hasListener(sensors.getListeners().get(0), accelerometer));
		assertTrue(sensors.hasListener(sensors.getListeners().get(0), rotation));
		sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accelerometer).setValues(new float[] { 1, 2, 3 }).build());
		// The device tilted 30 degrees about its X axis (a fifth value past the four used). In
		// portrait the axes are swapped: a roll of -150 degrees, azimuth 90.
		float[] tilt = { 0.258819f, 0, 0, 0.965926f, 0.5f };
		sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(rotation).setValues(tilt).build());
		awaitData(1, 2, 3, 0, -2.61799f, 1.5708f);
		// In landscape they are kept: a pitch of -30 degrees.
		shadowOf(game.getWindowManager().getDefaultDisplay()).setRotation(Surface.ROTATION_90);
		sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(rotation).setValues(tilt).build());
		awaitData(1, 2, 3, -0.523599f, 0, 0);

		// Pause drops the listeners, resume registers them again.
		controller.pause();
		assertTrue(sensors.getListeners().isEmpty());
		controller.resume();
		assertEquals(1, sensors.getListeners().size());

		game.getNuoView().queueEvent(NuoAccelerometerManager::stop);
		GameHarness.waitFor(() -> sensors.getListeners().isEmpty(), "listeners dropped");
		from = GameHarness.engine().size();
		awaitFrames(3);
		assertFalse(sent(from));
	}
}

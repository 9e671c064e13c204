/*
 * Checks that NuoApplication passes onTrimMemory to its registered delegates only at
 * TRIM_MEMORY_RUNNING_CRITICAL, calling each once however often it was added, and never calling
 * one removed before.
 */
package com.ralrovan.nuogameentry;

import static org.junit.Assert.assertEquals;

import android.content.ComponentCallbacks2;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Low memory reaches the registered listeners only when it is critical. */
@RunWith(RobolectricTestRunner.class)
public class LowMemoryTest
{
	/**
	 * Counters live in an array so the lambdas can increment them: index 0 for kept, 1 for
	 * removed.
	 */
	private final int[] told = new int[2];
	private final NuoApplication.MemoryNotificationDelegate kept = () -> told[0]++;
	private final NuoApplication.MemoryNotificationDelegate removed = () -> told[1]++;

	@After
	public void unregister()
	{
		// The registry is static, so both are removed to keep them from reaching later tests.
		NuoApplication.RemoveMemoryListener(kept);
		NuoApplication.RemoveMemoryListener(removed);
	}

	@Test
	public void onlyRunningCriticalTellsEachRegisteredListenerOnce()
	{
		NuoApplication app = (NuoApplication) RuntimeEnvironment.getApplication();
		NuoApplication.AddMemoryListener(kept);
		// Added twice yet counted once below, so a duplicate add yields one call.
		NuoApplication.AddMemoryListener(kept);
		NuoApplication.AddMemoryListener(removed);
		NuoApplication.RemoveMemoryListener(removed);

		// Every other trim level, COMPLETE included, reaches no listener.
		for (int level : new int[] { ComponentCallbacks2.TRIM_MEMORY_RUNNING_MODERATE, ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW,
			ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN, ComponentCallbacks2.TRIM_MEMORY_BACKGROUND,
			ComponentCallbacks2.TRIM_MEMORY_MODERATE, ComponentCallbacks2.TRIM_MEMORY_COMPLETE })
			app.onTrimMemory(level);
		assertEquals(0, told[0]);

		app.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_RUNNING_CRITICAL);
		assertEquals(1, told[0]);
		assertEquals(0, told[1]);
	}
}

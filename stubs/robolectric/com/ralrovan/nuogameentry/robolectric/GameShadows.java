// Hands ShadowGameSurfaceView's resetter to Robolectric, which runs the resetters of the shadows a
// ShadowProvider names after each test, not those of shadows registered in robolectric.properties
// alone: so no GL thread of one test runs frames in the next.
package com.ralrovan.nuogameentry.robolectric;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;

import org.robolectric.internal.ClassTracker;
import org.robolectric.internal.ShadowProvider;

public class GameShadows implements ShadowProvider
{
	@Override
	public void reset(ClassTracker classTracker)
	{
		ShadowGameSurfaceView.reset();
	}

	@Override
	public String[] getProvidedPackageNames()
	{
		return new String[0];
	}

	@Override
	public Collection<Map.Entry<String, String>> getShadows()
	{
		return Collections.emptyList();
	}
}

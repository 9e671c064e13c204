/*
 * Gives static access to resources by name through one shared ResourceLookup, which startup
 * creates and shutdown drops. startup keeps the first instance and ignores any later context.
 * Before startup or after shutdown, the getters return defaults instead: false, 0 or null.
 */
package com.ralrovan.nuogameentry;

import android.content.Context;

public class NuoActivityResources
{
	private static ResourceLookup singleton = null;

	public static final boolean getBoolean(String id)
	{
		// Copying the field first means the null check and the call use the same instance, even if
		// shutdown runs in between.
		ResourceLookup lookup = singleton;
		if(lookup == null)
			return false;
		return lookup.getBooleanResource(id);
	}

	public static final int getIdentifier(String id, String defType)
	{
		ResourceLookup lookup = singleton;
		if(lookup == null)
			return 0;
		return lookup.findResourceId(id, defType);
	}

	public static final String getString(String id)
	{
		ResourceLookup lookup = singleton;
		if(lookup == null)
			return null;
		return lookup.getStringResource(id);
	}

	public static final String[] getStringArray(String id)
	{
		ResourceLookup lookup = singleton;
		if(lookup == null)
			return null;
		return lookup.getStringArrayResource(id);
	}

	public static final boolean hasIdentifier(String id, String defType)
	{
		ResourceLookup lookup = singleton;
		if(lookup == null)
			return false;
		return lookup.hasResource(id, defType);
	}

	public static void startup(Context ctx)
	{
		if(singleton == null)
			singleton = new ResourceLookup(ctx);
	}

	public static void shutdown()
	{
		singleton = null;
	}
}

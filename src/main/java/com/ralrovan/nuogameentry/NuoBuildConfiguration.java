/*
 * A lazily built, process-wide settings object. getInstance starts NuoActivityResources on the
 * application context before the constructor reads from it. shutdown drops the instance and stops
 * the resources, so the next getInstance reads every value again.
 */
package com.ralrovan.nuogameentry;

import android.content.Context;

/**
 * The build's settings, read once by name from the app's resources: each field from the resource
 * of its own name, SHARED_LIBRARY_RESOURCES from the 'shared_libraries' array. Fields stay public
 * and writable so a build variant can change them.
 */
public class NuoBuildConfiguration
{
	public enum Storefront { GOOGLE, SAMSUNG, NEUNION }

	public String[] SHARED_LIBRARY_RESOURCES;
	public boolean INSTALL_ASSETS;
	public boolean IS_DISTRIBUTION;
	public boolean ENABLE_GOOGLE_DOWNLOAD;
	public String[] REQUIRED_PERMISSIONS;
	public Storefront STOREFRONT;
	public String TRUE_STOREFRONT;
	public String adjust_app_id;
	public int app_icon;
	public int system_icon;
	public int splash_background;

	private static NuoBuildConfiguration mInstance = null;

	private NuoBuildConfiguration()
	{
		SHARED_LIBRARY_RESOURCES = NuoActivityResources.getStringArray("shared_libraries");
		INSTALL_ASSETS = NuoActivityResources.getBoolean("INSTALL_ASSETS");
		IS_DISTRIBUTION = NuoActivityResources.getBoolean("IS_DISTRIBUTION");
		ENABLE_GOOGLE_DOWNLOAD = NuoActivityResources.getBoolean("ENABLE_GOOGLE_DOWNLOAD");
		REQUIRED_PERMISSIONS = NuoActivityResources.getStringArray("REQUIRED_PERMISSIONS");
		// valueOf accepts only a string that matches a constant name exactly, such as "GOOGLE";
		// any other text throws IllegalArgumentException.
		STOREFRONT = Storefront.valueOf(NuoActivityResources.getString("STOREFRONT"));
		TRUE_STOREFRONT = NuoActivityResources.getString("TRUE_STOREFRONT");
		adjust_app_id = NuoActivityResources.getString("adjust_app_id");
		app_icon = NuoActivityResources.getIdentifier("app_icon", "drawable");
		system_icon = NuoActivityResources.getIdentifier("system_icon", "drawable");
		splash_background = NuoActivityResources.getIdentifier("splash_background", "layout");
	}

	/**
	 * synchronized stops two threads from each building an instance and starting the resources
	 * twice.
	 */
	public static synchronized NuoBuildConfiguration getInstance(Context context)
	{
		if (mInstance == null)
		{
			// The resources must be started before the constructor runs, because every field is
			// read through NuoActivityResources.
			NuoActivityResources.startup(context.getApplicationContext());
			mInstance = new NuoBuildConfiguration();
		}
		return mInstance;
	}

	public static synchronized void shutdown()
	{
		mInstance = null;
		NuoActivityResources.shutdown();
	}
}

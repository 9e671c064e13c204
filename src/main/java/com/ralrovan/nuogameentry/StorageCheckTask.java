/*
 * Runs off the UI thread to decide where the assets can be installed. It asks the installer for
 * the required megabytes and falls back to a download when that is 0. It then wipes and recreates
 * the current data path and every candidate folder, and rates each candidate. The ratings lead to
 * one outcome: a no-access dialog, an insufficient-space dialog, direct unpacking into the only
 * candidate, or a choice dialog.
 */
package com.ralrovan.nuogameentry;

import android.app.Activity;

import java.io.File;

class StorageCheckTask extends Thread
{
	final NuoActivityInstallAssets installer;
	final Activity activity;

	StorageCheckTask(NuoActivityInstallAssets installer, Activity activity)
	{
		super();
		this.installer = installer;
		this.activity = activity;
	}

	@Override
	public void run()
	{
		long requiredSpace = installer.SizeOfAssetsMB(); 
		if (requiredSpace == 0L) {
			installer.tryDownloadAssets();
			return;
		}
		
		if (FileSystem.getDataPath(installer.mContext) != null) {
			File d = new File(FileSystem.getDataPath(installer.mContext));
			// Because the folders are wiped first, the free-space figures leave out an earlier
			// install's files, and unpacking starts from an empty folder.
			FileSystem.deleteFileRecursive(d);
			d.mkdirs();
		}
		
  	File[] dataPathCandidates = FileSystem.getDataPathCandidates(activity);
  	for (File dir : dataPathCandidates) {
  		FileSystem.deleteFileRecursive(dir);
			dir.mkdirs();
  	}
  	NuoActivityInstallAssets.InstallLocation[] locations = new NuoActivityInstallAssets.InstallLocation[dataPathCandidates.length];

  	boolean atLeastOneHasSpace = false;
  	boolean atLeastOneExternalLocationNotAccessible = false;
  	for (int i = 0; i < dataPathCandidates.length; i++)
  	{
  		locations[i] = installer.new InstallLocation(dataPathCandidates[i], activity, requiredSpace);
  		atLeastOneHasSpace |= locations[i].hasEnoughSpace();
  		atLeastOneExternalLocationNotAccessible |= (locations[i].external && !locations[i].isAccessible());
  	}
  	installer.mProgressBar.hide();
  	if (atLeastOneExternalLocationNotAccessible) {
  		activity.runOnUiThread(new NoAccessDialog(this, locations));
  	} else if (!atLeastOneHasSpace) {
  		activity.runOnUiThread(new InsufficientSpaceDialog(this, locations, requiredSpace));
  	} else if (dataPathCandidates.length == 1) {
  		installer.mDataDir = dataPathCandidates[0];
  		installer.unpackAssets();
  	} else {
  		activity.runOnUiThread(new LocationChoiceDialog(this, locations, requiredSpace));
  	}
  	return;	
	}	
}

/*
 * Shows, on the UI thread, the candidate install locations with their free space when none of them
 * has room for the assets. The title gives the required megabytes. Rows can be checked, but the
 * selection is never read. The only button goes to InsufficientSpaceQuitListener, which ends the
 * install with RESULT_CANCELED. The dialog cannot be dismissed any other way.
 */
package com.ralrovan.nuogameentry;

import android.app.AlertDialog;

import com.ralrovan.nuogameentry.NuoActivityInstallAssets.InstallLocation;
import com.ralrovan.nuogameentry.NuoActivityInstallAssets.LocationAdapter;

class InsufficientSpaceDialog implements Runnable
{
	final StorageCheckTask task;
	final InstallLocation[] locations;
	final long requiredSpace;

	InsufficientSpaceDialog(StorageCheckTask task, InstallLocation[] locations, long requiredSpace)
	{
		this.task = task;
		this.locations = locations;
		this.requiredSpace = requiredSpace;
	}

	@Override
	public void run()
	{
		LocationAdapter adapter = task.installer.new LocationAdapter(task.activity, android.R.layout.select_dialog_singlechoice,
				locations);

		AlertDialog.Builder builder = new AlertDialog.Builder(task.activity);
		builder.setIcon(NuoApplication.Configuration().app_icon);
		// requiredSpace already includes the 10 MB margin that SizeOfAssetsMB adds, so it can
		// exceed the raw archive size.
		builder.setTitle(String.format("%s: %d %s", task.installer.getString(R.string.installer_dialog_insufficient_storage_space),
				requiredSpace, task.installer.getString(R.string.installer_mb_required)));
		builder.setSingleChoiceItems(adapter, -1, null);
		builder.setPositiveButton(task.installer.getString(R.string.dialog_quit),
				new InsufficientSpaceQuitListener(this));

		builder.setCancelable(false);
		AlertDialog dialog = builder.create();
		dialog.show();
	}
}

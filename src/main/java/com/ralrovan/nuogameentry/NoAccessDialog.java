package com.ralrovan.nuogameentry;

import android.app.AlertDialog;

import com.ralrovan.nuogameentry.NuoActivityInstallAssets.InstallLocation;
import com.ralrovan.nuogameentry.NuoActivityInstallAssets.LocationAdapter;

/**
 * Shown when an external candidate location is not readable and writable. The list is for display
 * only, and the only button quits with RESULT_CANCELED.
 */
class NoAccessDialog implements Runnable
{
	final StorageCheckTask task;
	final InstallLocation[] locations;

	NoAccessDialog(StorageCheckTask task, InstallLocation[] locations)
	{
		this.task = task;
		this.locations = locations;
	}

	@Override
	public void run()
	{
		LocationAdapter adapter = task.installer.new LocationAdapter(task.activity, android.R.layout.select_dialog_singlechoice,
				locations);

		AlertDialog.Builder builder = new AlertDialog.Builder(task.activity);
		builder.setIcon(NuoApplication.Configuration().app_icon);
				builder.setTitle(task.installer.getString(R.string.installer_no_access_title));
		// -1 means no item is checked, and the null listener makes taps do nothing.
		builder.setSingleChoiceItems(adapter, -1, null);
		builder.setPositiveButton(task.installer.getString(R.string.dialog_quit),
				new NoAccessQuitListener(this));

		builder.setCancelable(false);
		AlertDialog dialog = builder.create();
		dialog.show();
	}
}

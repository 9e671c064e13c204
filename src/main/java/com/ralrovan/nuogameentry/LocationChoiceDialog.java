/*
 * Lets the user pick one of several install locations once at least one has enough space. The list
 * uses LocationAdapter, so rows that lack space or access cannot be checked.
 * ChoiceSelectionListener enables OK once a row is checked. LocationConfirmListener then stores
 * that folder and starts unpacking, while LocationCancelListener quits instead. The dialog is not
 * cancelable, so it ends only through one of its two buttons.
 */
package com.ralrovan.nuogameentry;

import android.app.AlertDialog;
import android.content.DialogInterface;

import com.ralrovan.nuogameentry.NuoActivityInstallAssets.InstallLocation;
import com.ralrovan.nuogameentry.NuoActivityInstallAssets.LocationAdapter;

class LocationChoiceDialog implements Runnable
{
	final StorageCheckTask task;
	final InstallLocation[] locations;
	final long requiredSpace;

	LocationChoiceDialog(StorageCheckTask task, InstallLocation[] locations, long requiredSpace)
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
		builder.setTitle(String.format("%s: %d %s", task.installer.getString(R.string.installer_dialog_select_install_location),
				requiredSpace, task.installer.getString(R.string.installer_mb_required)));
		// The -1 starts the list with no row checked, which is why OK must begin disabled.
		builder.setSingleChoiceItems(adapter, -1, new ChoiceSelectionListener(this));
		builder.setPositiveButton(android.R.string.ok, new LocationConfirmListener(this, adapter));
		builder.setNegativeButton(android.R.string.cancel, new LocationCancelListener(this));

		builder.setCancelable(false);
		AlertDialog dialog = builder.create();
		dialog.show();
		// OK stays disabled until a location is picked
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
	}
}

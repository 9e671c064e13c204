/*
 * Reads the checked row, stores its folder as the installer's mDataDir and starts unpacking. A row
 * is always checked here, because OK becomes enabled only through ChoiceSelectionListener.
 */
package com.ralrovan.nuogameentry;

import android.app.AlertDialog;
import android.content.DialogInterface;

import com.ralrovan.nuogameentry.NuoActivityInstallAssets.LocationAdapter;

class LocationConfirmListener implements DialogInterface.OnClickListener
{
	final LocationChoiceDialog dialog;
	final LocationAdapter adapter;

	LocationConfirmListener(LocationChoiceDialog dialog, LocationAdapter adapter)
	{
		this.dialog = dialog;
		this.adapter = adapter;
	}

	@Override
	public void onClick(DialogInterface dialog, int which)
	{
		AlertDialog ad = (AlertDialog) dialog;
		int choice = ad.getListView().getCheckedItemPosition();
		this.dialog.task.installer.mDataDir = adapter.getItem(choice).getDir();
		this.dialog.task.installer.unpackAssets();
	}
}

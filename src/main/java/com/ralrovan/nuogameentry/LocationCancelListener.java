/*
 * Handles the cancel button of LocationChoiceDialog. It abandons the install by finishing the
 * installer activity with RESULT_CANCELED through Finish.
 */
package com.ralrovan.nuogameentry;

import android.app.Activity;
import android.content.DialogInterface;

class LocationCancelListener implements DialogInterface.OnClickListener
{
	final LocationChoiceDialog dialog;

	LocationCancelListener(LocationChoiceDialog dialog)
	{
		this.dialog = dialog;
	}

	@Override
	public void onClick(DialogInterface dialog, int which)
	{
		this.dialog.task.installer.Finish(Activity.RESULT_CANCELED);
	}	
}

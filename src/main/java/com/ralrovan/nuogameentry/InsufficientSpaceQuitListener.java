/*
 * Handles the quit button of InsufficientSpaceDialog by ending the installer activity with
 * RESULT_CANCELED through Finish, which posts the work to the UI thread.
 */
package com.ralrovan.nuogameentry;

import android.app.Activity;
import android.content.DialogInterface;

class InsufficientSpaceQuitListener implements DialogInterface.OnClickListener
{
	final InsufficientSpaceDialog dialog;

	InsufficientSpaceQuitListener(InsufficientSpaceDialog dialog)
	{
		this.dialog = dialog;
	}

	@Override
	public void onClick(DialogInterface dialog, int which)
	{
		this.dialog.task.installer.Finish(Activity.RESULT_CANCELED);
	}
}

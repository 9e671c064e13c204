/*
 * Re-enables the location dialog's OK button, which LocationChoiceDialog disables after showing,
 * as soon as the user checks any row.
 */
package com.ralrovan.nuogameentry;

import android.app.AlertDialog;
import android.content.DialogInterface;

class ChoiceSelectionListener implements DialogInterface.OnClickListener
{
	ChoiceSelectionListener(LocationChoiceDialog dialog)
	{
	}

	@Override
	public void onClick(DialogInterface dialog, int which)
	{
		AlertDialog ad = (AlertDialog) dialog;
		ad.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(true);
	}
}

/*
 * Shows a message dialog with only an OK button that the back key cannot dismiss; for a critical
 * error, OK terminates the application, otherwise it just closes the dialog.
 */
package com.welvenex.allpinball;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;

public class AllPinballAlertDialog extends AlertDialog
{
	public String mErrorMessage;
	private boolean mCritical;

	public AllPinballAlertDialog(Context context, String message, boolean critical_error)
	{
		// A null context falls back to the current activity, else the application; a dialog needs
		// an activity's window to show.
		super((context != null) ? context
			: (AllPinballApplication.sActivity != null) ? AllPinballApplication.sActivity : AllPinballApplication.sApp);
		mCritical = critical_error;
		mErrorMessage = message;
		setMessage(message);
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// Without cancel, the OK button is the only way to close the dialog, so a critical error
		// always reaches terminate.
		setCancelable(false);

		DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{
				if (mCritical)
				{
					AllPinballApplication.sApp.terminate();
				}
			}
		};
		
		// Set before super.onCreate, which builds the dialog's content from the buttons set so
		// far.
		setButton(DialogInterface.BUTTON_POSITIVE, "OK", okListener);
		super.onCreate(savedInstanceState);
	}
	
}

package net.teldevio.documentsmanager.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import net.teldevio.documentsmanager.R;

public class Utils {

	/**
	 * Shows a confirmation dialog with a positive and a negative button.
	 */
	public static AlertDialog createConfirmDialog(Context context, String message, String title,
			String positive, DialogInterface.OnClickListener positiveListener,
			String negative, DialogInterface.OnClickListener negativeListener) {
		AlertDialog dialog = new AlertDialog.Builder(context)
				.setTitle(title)
				.setMessage(message)
				.setIcon(R.drawable.ic_dialog_alert)
				.setPositiveButton(positive, positiveListener)
				.setNegativeButton(negative, negativeListener)
				.create();
		dialog.show();
		return dialog;
	}
}

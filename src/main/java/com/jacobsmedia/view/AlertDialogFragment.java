/*
 * Shows an alert built from string resource ids. newInstance stores the ids in the fragment
 * arguments, and onCreateDialog reads them back each time the dialog is built, so a recreated
 * fragment shows the same text.
 */
package com.jacobsmedia.view;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

/**
 * An alert with an OK button. A title id of 0 shows no title.
 */
public class AlertDialogFragment extends DialogFragment {

	public static AlertDialogFragment newInstance(int titleId, int messageId, boolean cancelable) {
		AlertDialogFragment fragment = new AlertDialogFragment();
		Bundle arguments = new Bundle(2);
		arguments.putInt("titleId", titleId);
		arguments.putInt("messageId", messageId);
		fragment.setArguments(arguments);
		// Set on the fragment rather than on the dialog, because a DialogFragment applies its own
		// cancelable flag to every dialog it shows.
		fragment.setCancelable(cancelable);
		return fragment;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		final Bundle arguments = requireArguments();
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
				.setMessage(arguments.getInt("messageId"))
				.setPositiveButton(android.R.string.ok, null);
		final int titleId = arguments.getInt("titleId");
		if (titleId != 0) {
			builder.setTitle(titleId);
		}
		return builder.create();
	}
}

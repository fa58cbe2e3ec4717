/*
 * Shows a date picker whose start date is kept in the fragment arguments. The chosen date goes to
 * the public _listener, which the caller must set before the dialog is built.
 */
package com.jacobsmedia.view;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

/**
 * A date picker that opens on the given date (month 0-based) and hands the chosen one to _listener.
 */
public class DatePickerFragment extends DialogFragment {

	/**
	 * This field is not part of the arguments, so a recreated fragment starts with it null.
	 */
	public DatePickerDialog.OnDateSetListener _listener;

	public static DatePickerFragment newInstance(int year, int month, int day) {
		DatePickerFragment fragment = new DatePickerFragment();
		Bundle arguments = new Bundle(3);
		arguments.putInt("year", year);
		arguments.putInt("month", month);
		arguments.putInt("day", day);
		fragment.setArguments(arguments);
		return fragment;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		final Bundle arguments = requireArguments();
		return new DatePickerDialog(getActivity(), _listener, arguments.getInt("year"),
				arguments.getInt("month"), arguments.getInt("day"));
	}
}

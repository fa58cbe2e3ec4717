/*
 * Runs a multi-page login and registration flow inside a `ViewFlipper`. Named pages are the
 * landing page (0), the email login page (1) and the email sign-up page (2); there is also a form
 * for completing a profile after social login. `newInstance` stores the starting page, `onAttach`
 * reads it back, and `onCreateView` shows it, looks up every field and wires all ids in `BUTTONS`
 * to `onClick`. `onClick` validates form input locally and shows an alert for the first failure,
 * or else hands the data to `_tritonClient` to log in, reset a password, create or update a
 * member, defer, or close. `_tritonClient`, and for the social form `_facebookId` and
 * `_facebookEmail`, must be set by the host before use.
 */
package com.quavaren.registration;

import android.annotation.SuppressLint;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import androidx.annotation.ColorInt;
import androidx.fragment.app.Fragment;

import com.quavaren.wallaby.EventTrackerInterface;
import com.quavaren.wallaby.feature.FeatureColors;
import com.quavaren.wallaby.feature.Registration;
import com.jacobsmedia.view.AlertDialogFragment;
import com.jacobsmedia.view.DatePickerFragment;

import java.util.Calendar;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TritonLoginFragment extends Fragment implements View.OnClickListener {

	/**
	 * Read in `onCreateView` for the site name and feature colors. `onClick` dereferences it
	 * without a null check, so it must be set before any button is tapped.
	 */
	public TritonClient _tritonClient;
	/**
	 * Used both as the first displayed page and to decide where the sign-up page's back action
	 * goes.
	 */
	public int _initialFlip;
	public EventTrackerInterface _eventTracker;

	public ViewFlipper _view;
	public EditText _loginEmail;
	public EditText _loginPassword;
	public EditText _emailEmail;
	public EditText _emailPassword;
	public EditText _emailConfirmPassword;
	public EditText _emailZipcode;
	public Button _emailFemaleButton;
	public Button _emailMaleButton;
	public Button _emailSetBirthdayButton;
	public CheckBox _emailReceiveNewsBox;
	public EditText _facebookZipcode;
	public Button _facebookFemaleButton;
	public Button _facebookMaleButton;
	public Button _facebookSetBirthdayButton;
	public CheckBox _facebookReceiveNewsBox;

	/**
	 * Read only by the social-profile save, which sends them with a generated password.
	 */
	public String _facebookId;
	public String _facebookEmail;

	/**
	 * `startWith` is a flipper child index, stored under the same key that `onAttach` reads back.
	 */
	public static TritonLoginFragment newInstance(int startWith) {
		TritonLoginFragment fragment = new TritonLoginFragment();
		Bundle arguments = new Bundle(1);
		arguments.putInt("com.quavaren.registration.START_WITH", startWith);
		fragment.setArguments(arguments);
		return fragment;
	}

	@Override
	public final void onAttach(Context context) {
		super.onAttach(context);
		_eventTracker = (EventTrackerInterface) context;
		final Bundle arguments = getArguments();
		// A fragment built without `newInstance` has no arguments bundle, so `getArguments()`
		// returns null and this line throws. Creating the fragment through `newInstance` is
		// therefore required.
		_initialFlip = arguments.getInt("com.quavaren.registration.START_WITH", 0);
	}

	@SuppressLint("ClickableViewAccessibility")
	@SuppressWarnings("deprecation")
	@Override
	public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		_view = (ViewFlipper) inflater.inflate(R.layout.fragment_triton_login, container, false);

		// prevent clicks from falling through to fragment underneath
		_view.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return true;
			}
		});

		_view.setDisplayedChild(_initialFlip);

		final String siteName = (_tritonClient != null) ? _tritonClient._siteName : null;
		final TextView title = _view.findViewById(R.id.triton_login_title);
		final TextView reasonText = _view.findViewById(R.id.triton_login_reason);
		// The site-name title format is used only for a non-empty name; otherwise the layout's own
		// title stays.
		if (!TextUtils.isEmpty(siteName)) {
			title.setText(getString(R.string.gigya_login_to_title, siteName));
		}

		_loginEmail = _view.findViewById(R.id.triton_login_email);
		_loginPassword = _view.findViewById(R.id.triton_login_password);
		final TextView forgotPassword = _view.findViewById(R.id.triton_login_forgot_password);
		forgotPassword.setOnClickListener(this);

		_emailEmail = _view.findViewById(R.id.triton_set_email_email);
		_emailPassword = _view.findViewById(R.id.triton_set_email_password);
		_emailConfirmPassword = _view.findViewById(R.id.triton_set_email_confirm);
		_emailZipcode = _view.findViewById(R.id.triton_set_email_zipcode);
		_emailFemaleButton = _view.findViewById(R.id.triton_set_email_gender_female);
		// Female starts selected in both forms, so "F" is sent unless the male button is tapped.
		_emailFemaleButton.setSelected(true);
		_emailMaleButton = _view.findViewById(R.id.triton_set_email_gender_male);
		// Makes the two gender buttons act as a radio pair: the tapped one is selected and the
		// other is cleared.
		final View.OnClickListener emailGenderListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				v.setSelected(true);
				if (v == _emailFemaleButton) {
					_emailMaleButton.setSelected(false);
				} else {
					_emailFemaleButton.setSelected(false);
				}
			}
		};
		_emailFemaleButton.setOnClickListener(emailGenderListener);
		_emailMaleButton.setOnClickListener(emailGenderListener);
		_emailReceiveNewsBox = _view.findViewById(R.id.triton_set_email_opt_in);
		// Falls back to an empty string when there is no client, so the format always gets a
		// non-null argument.
		_emailReceiveNewsBox.setText(getString(R.string.triton_set_email_opt_in, siteName != null ? siteName : ""));
		_emailSetBirthdayButton = _view.findViewById(R.id.triton_set_email_birthday);

		_facebookZipcode = _view.findViewById(R.id.triton_set_facebook_zipcode);
		_facebookFemaleButton = _view.findViewById(R.id.triton_set_facebook_gender_female);
		_facebookFemaleButton.setSelected(true);
		_facebookMaleButton = _view.findViewById(R.id.triton_set_facebook_gender_male);
		final View.OnClickListener facebookGenderListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				v.setSelected(true);
				if (v == _facebookFemaleButton) {
					_facebookMaleButton.setSelected(false);
				} else {
					_facebookFemaleButton.setSelected(false);
				}
			}
		};
		_facebookFemaleButton.setOnClickListener(facebookGenderListener);
		_facebookMaleButton.setOnClickListener(facebookGenderListener);
		_facebookReceiveNewsBox = _view.findViewById(R.id.triton_set_facebook_opt_in);
		_facebookReceiveNewsBox.setText(getString(R.string.triton_set_email_opt_in, siteName != null ? siteName : ""));
		_facebookSetBirthdayButton = _view.findViewById(R.id.triton_set_facebook_birthday);



		String reason = null;
		FeatureColors colors = null;
		if (_tritonClient != null) {
			final Registration feature = _tritonClient.feature;
			colors = feature._colors;
			reason = feature._reasonText;
		}
		if (reason == null) {
			reasonText.setVisibility(View.GONE);
		} else {
			reasonText.setText(reason);
		}

		// Every id in `BUTTONS`, including both birthday buttons, gets this fragment as its click
		// listener; styling is added only when colors exist. The forgot-password link is wired
		// separately above, and the gender buttons keep their own listeners.
		if (colors == null) {
			for (int id : BUTTONS) {
				_view.findViewById(id).setOnClickListener(this);
			}
		} else {
			_view.setBackgroundColor(colors._background);
			for (int id : BUTTONS) {
				final Button button = _view.findViewById(id);
				button.setTextColor(colors._buttonText);
				button.setBackground(colors.getButtonBackgroundDrawable());
				button.setOnClickListener(this);
			}
			final int foreground = colors._foreground;
			for (int id : TEXT_VIEWS) {
				((TextView) _view.findViewById(id)).setTextColor(foreground);
			}
			// `MULTIPLY` tints each icon by the foreground color rather than replacing its pixels.
			for (int id : IMAGE_VIEWS) {
				((ImageView) _view.findViewById(id)).setColorFilter(foreground, PorterDuff.Mode.MULTIPLY);
			}
		}

		final TextView[] textViews = { title, reasonText, _loginEmail, _loginPassword, forgotPassword,
				_emailEmail, _emailPassword, _emailConfirmPassword, _emailZipcode, _emailReceiveNewsBox,
				_facebookZipcode, _facebookReceiveNewsBox };

		if (colors != null) {
			final int foreground = colors._foreground;
			@ColorInt final int hint = FeatureColors.createHintColor(foreground);
			for (TextView txt : textViews) {
				txt.setTextColor(foreground);
				txt.setHintTextColor(hint);
			}
		}

		final Button[] selectables = {_emailFemaleButton, _emailMaleButton,
				_facebookFemaleButton, _facebookMaleButton};

		if (colors != null) {
			// Android matches a `ColorStateList`'s state sets in order. Selected and pressed
			// buttons therefore get the button text color, and the empty set gives every other
			// state `_buttonNormal`. An unselected gender button shows `_buttonNormal` text over a
			// background multiplied by the same color; selecting it switches its text to the
			// button text color.
			final int[] colorArray = new int[3];
			final int lightBg = colors._buttonNormal;
			colorArray[0] = colorArray[1] = colors._buttonText.getDefaultColor();
			colorArray[2] = lightBg;
			final int[][] states = new int[][]{new int[]{android.R.attr.state_selected}, new int[]{android.R.attr.state_pressed}, new int[0]};
			final ColorStateList textDesired = new ColorStateList(states, colorArray);
			for (Button selectable : selectables) {
				selectable.setTextColor(textDesired);
				selectable.getBackground().setColorFilter(lightBg, PorterDuff.Mode.MULTIPLY);
			}
		}

		return _view;
	}

	/**
	 * The whole text must be "DOB: " followed by 4-2-2 digits; groups 1 to 3 are year, month and
	 * day.
	 */
	public static final Pattern BIRTHDAY_PATTERN = Pattern.compile("^DOB: (\\d{4})-(\\d{2})-(\\d{2})$");

	/**
	 * Opens a date picker preset to today. If the button's text matches `BIRTHDAY_PATTERN`, the
	 * picker is preset to that date instead. The chosen date is written back to the same button
	 * through a string resource.
	 */
	public final void doSetBirthday(final Button birthdayButton) {
		final Calendar calendar = Calendar.getInstance();
		int year = calendar.get(Calendar.YEAR);
		int month = calendar.get(Calendar.MONTH);
		int day = calendar.get(Calendar.DAY_OF_MONTH);
		final String dob = birthdayButton.getText().toString();
		Matcher matcher = BIRTHDAY_PATTERN.matcher(dob);
		if (matcher.matches()) {
			try {
				year = Integer.parseInt(matcher.group(1));
				// Calendar months are zero-based, so "DOB: 1990-07-15" presets year 1990, month 6
				// and day 15; `onDateSet` adds 1 back when writing the text.
				month = Integer.parseInt(matcher.group(2)) - 1;
				day = Integer.parseInt(matcher.group(3));
			} catch (NumberFormatException e) {
				Log.w("TritonLoginFragment", "NumberFormatException parsing DOB: " + e.getMessage(), e);
			}
		}

		DatePickerFragment datePicker = DatePickerFragment.newInstance(year, month, day);

		datePicker._listener = new DatePickerDialog.OnDateSetListener() {

			@Override
			public void onDateSet(DatePicker view, int year, int month, int day) {
				birthdayButton.setText(getString(R.string.gigya_set_password_birthday_format, year, month + 1, day));
			}
		};
		datePicker.show(getChildFragmentManager(), "dialog");
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();

		if (id == R.id.triton_login_landing_email) {
			_eventTracker.logEvent(EventTrackerInterface.EventType.REGISTRATION_LOG_IN_EMAIL);
			_view.setDisplayedChild(FLIP_LOGIN);
		} else if (id == R.id.triton_login_landing_facebook) {
			_eventTracker.logEvent(EventTrackerInterface.EventType.REGISTRATION_LOG_IN_FACEBOOK);
			_tritonClient.facebookStartLogin();
		} else if (id == R.id.triton_login_landing_remind_me) {
			// Both remind and skip defer the login through `remindLater`, differing only in the
			// argument passed.
			_eventTracker.logEvent(EventTrackerInterface.EventType.REGISTRATION_REMIND);
			_tritonClient.remindLater(30);
		} else if (id == R.id.triton_login_landing_skip) {
			_eventTracker.logEvent(EventTrackerInterface.EventType.REGISTRATION_SKIP);
			_tritonClient.remindLater(60);
		} else if (id == R.id.triton_login_login_button) {
			// Hides the soft keyboard before validating, so an alert or page change is not covered
			// by it.
			setImeVisibility(_loginEmail);
			final String loginEmail = _loginEmail.getText().toString();
			final String loginPassword = _loginPassword.getText().toString();
			final int error;
			// The first failing check picks the message. Android resource ids are never 0, so
			// `error` 0 means valid.
			if (!Patterns.EMAIL_ADDRESS.matcher(loginEmail).matches()) {
				error = R.string.gigya_login_email_invalid;
			} else if (TextUtils.isEmpty(loginPassword)) {
				error = R.string.gigya_login_password_invalid;
			} else {
				error = 0;
			}
			if (error != 0) {
				AlertDialogFragment.newInstance(0, error, false).show(getChildFragmentManager(), "alert");
			} else {
				_tritonClient.login(loginEmail, loginPassword);
			}
		} else if (id == R.id.triton_login_forgot_password) {
			setImeVisibility(_loginEmail);
			// Receives the email field itself rather than its text; this fragment does no
			// validation for the reset.
			_tritonClient.resetPassword(_loginEmail);
		} else if (id == R.id.triton_login_set_email_button) {
			setImeVisibility(_loginEmail);
			_view.setDisplayedChild(FLIP_SET_EMAIL);
		} else if (id == R.id.triton_set_email_birthday) {
			doSetBirthday(_emailSetBirthdayButton);
		} else if (id == R.id.triton_set_email_save) {
			setImeVisibility(_loginEmail);
			final String emailEmail = _emailEmail.getText().toString();
			final String emailPassword = _emailPassword.getText().toString();
			final String emailConfirm = _emailConfirmPassword.getText().toString();
			final String zipcode = _emailZipcode.getText().toString();
			String birthday = _emailSetBirthdayButton.getText().toString();
			final Matcher matcher = BIRTHDAY_PATTERN.matcher(birthday);
			final int error;
			// Checks run in order: email format, non-empty password, matching confirmation, a
			// five-digit zipcode, then a birthday text matching the pattern. For example, "1234"
			// fails at the zipcode check. A valid "DOB: 1990-07-15" is reduced to "1990-07-15"
			// before sending.
			if (!Patterns.EMAIL_ADDRESS.matcher(emailEmail).matches()) {
				error = R.string.gigya_login_email_invalid;
			} else if (TextUtils.isEmpty(emailPassword)) {
				error = R.string.gigya_login_password_invalid;
			} else if (!emailPassword.equals(emailConfirm)) {
				error = R.string.gigya_set_email_confirm_error;
			} else if (!Pattern.matches("^\\d{5}$", zipcode)) {
				error = R.string.gigya_set_email_error_enter_zipcode;
			} else if (!matcher.matches()) {
				error = R.string.gigya_set_email_error_enter_birthday;
			} else {
				error = 0;
				birthday = matcher.group(1) + "-" + matcher.group(2) + "-" + matcher.group(3);
			}
			if (error != 0) {
				AlertDialogFragment.newInstance(0, error, false).show(getChildFragmentManager(), "alert");
			} else {
				// A null first argument marks the email sign-up, while the social save passes the
				// stored id. Gender is sent as "F" or "M" and the opt-in as the strings "true" or
				// "false".
				_tritonClient.callCreateUpdateMember(null, emailEmail, emailPassword,
						_emailFemaleButton.isSelected() ? "F" : "M", zipcode,
						_emailReceiveNewsBox.isChecked() ? "true" : "false", birthday);
			}
		} else if (id == R.id.triton_set_facebook_birthday) {
			doSetBirthday(_facebookSetBirthdayButton);
		} else if (id == R.id.triton_set_facebook_save) {
			setImeVisibility(_loginEmail);
			final String zipcode = _facebookZipcode.getText().toString();
			String birthday = _facebookSetBirthdayButton.getText().toString();
			final Matcher matcher = BIRTHDAY_PATTERN.matcher(birthday);
			final int error;
			// The social form checks only zipcode and birthday; email and id come from fields set
			// by the host.
			if (!Pattern.matches("^\\d{5}$", zipcode)) {
				error = R.string.gigya_set_email_error_enter_zipcode;
			} else if (!matcher.matches()) {
				error = R.string.gigya_set_email_error_enter_birthday;
			} else {
				error = 0;
				birthday = matcher.group(1) + "-" + matcher.group(2) + "-" + matcher.group(3);
			}
			if (error != 0) {
				AlertDialogFragment.newInstance(0, error, false).show(getChildFragmentManager(), "alert");
			} else {
				_tritonClient.callCreateUpdateMember(_facebookId, _facebookEmail,
						_tritonClient.generateRandomPassword(),
						_facebookFemaleButton.isSelected() ? "F" : "M", zipcode,
						_facebookReceiveNewsBox.isChecked() ? "true" : "false", birthday);
			}
		} else if (id == R.id.triton_set_email_login) {
			setImeVisibility(_loginEmail);
			// Returns to the landing page only when the flow started there; if it opened directly
			// on an inner page, the whole login is closed instead.
			if (_initialFlip == FLIP_MAIN) {
				_view.setDisplayedChild(FLIP_MAIN);
			} else {
				_tritonClient.closeLogin();
			}
		}
	}

	/**
	 * Only hides the keyboard. Any view in the window supplies a usable token, which is why
	 * callers pass `_loginEmail` from every page.
	 */
	public final void setImeVisibility(EditText view) {
		final InputMethodManager ime = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		if (ime != null) {
			ime.hideSoftInputFromWindow(view.getWindowToken(), 0);
		}
	}

	/**
	 * Indices passed to `setDisplayedChild`, so they must follow the order of the flipper's
	 * children in the layout.
	 */
	private static final int FLIP_MAIN = 0;
	private static final int FLIP_LOGIN = 1;
	private static final int FLIP_SET_EMAIL = 2;

	/**
	 * Each id is looked up and cast to `Button` in `onCreateView`, then styled and wired to
	 * `onClick`.
	 */
	public static final int[] BUTTONS = {
			R.id.triton_login_landing_email, R.id.triton_login_landing_facebook,
			R.id.triton_login_landing_remind_me, R.id.triton_login_landing_skip,
			R.id.triton_login_login_button, R.id.triton_login_set_email_button,
			R.id.triton_set_email_birthday, R.id.triton_set_email_save,
			R.id.triton_set_facebook_birthday, R.id.triton_set_facebook_save,
			R.id.triton_set_email_login

	};

	/**
	 * Recolored to the foreground only when feature colors exist.
	 */
	public static final int[] TEXT_VIEWS = {
			R.id.triton_login_landing_common_text, R.id.triton_login_login_label,
			R.id.triton_login_login_or, R.id.triton_login_login_info,
			R.id.triton_login_facebook_info, R.id.triton_set_email_title,
			R.id.triton_set_facebook_title, R.id.triton_set_facebook_legal

	};

	/**
	 * Tinted with the foreground using `MULTIPLY`, only when feature colors exist.
	 */
	public static final int[] IMAGE_VIEWS = {
			R.id.triton_login_landing_logo, R.id.triton_login_landing_icon,
			R.id.triton_login_login_email, R.id.triton_login_login_password,
			R.id.triton_set_email_lock, R.id.triton_set_facebook_title_icon

	};
}

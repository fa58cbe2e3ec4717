/*
 * Drives the Triton login fragment of a freshly set-up MainActivity under Robolectric by clicking
 * its views, then reads the alert shown, the displayed child of its _view and the activity's
 * shared preferences. start() builds a new activity before each test. click() and the birthday
 * helpers drain the main looper after every action, so dialogs and fragment changes have happened
 * before anything is asserted. Member data comes from the in-memory TritonMemberService and
 * FacebookLogin stubs, which the tests seed directly through their static methods and fields.
 */
package com.quavaren.registration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.Button;

import com.jacobsmedia.view.DatePickerFragment;
import com.quavaren.stubs.FacebookLogin;
import com.quavaren.stubs.TritonMemberService;
import com.quavaren.wallaby.MainActivity;

import java.util.Calendar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class TritonLoginFragmentTest {

	/**
	 * Replaced by start(), which facebookNewIdSignsUpThenJoinedIdLogsIn also calls a second time
	 * to begin again with a new activity.
	 */
	private MainActivity _activity;
	/**
	 * Held by the test itself, so assertClosed can still ask it isAdded() after the client has
	 * dropped its own reference.
	 */
	private TritonLoginFragment _login;

	@Before
	public void start() {
		// setup() takes the activity through create, start and resume, and idle() runs the work
		// this posted, so the client's login fragment is in place before it is read.
		_activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		idle();
		_login = _activity._tritonClient._loginFragment;
	}

	/**
	 * Runs every task queued on the main looper. Without it, work a click posts, such as a
	 * fragment transaction or a dialog, would not have happened when the test checks for it.
	 */
	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void click(int id) {
		// The id is looked up only inside the login fragment's own view tree.
		_login.getView().findViewById(id).performClick();
		idle();
	}

	private void assertAlert(int messageId) {
		// Only the most recently shown AlertDialog is checked, so an earlier alert that is still
		// open does not affect the result.
		assertEquals(_activity.getString(messageId), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
	}

	/**
	 * Closed means both conditions: the client has cleared its field, and the fragment instance
	 * captured in start() is no longer attached.
	 */
	private void assertClosed() {
		assertNull(_activity._tritonClient._loginFragment);
		assertTrue(!_login.isAdded());
	}

	private DatePickerDialog openBirthday(int buttonId) {
		click(buttonId);
		// This lookup relies on click() having idled first. Otherwise the picker fragment's commit
		// may still be pending and findFragmentByTag returns null.
		DatePickerFragment picker = (DatePickerFragment) _login.getChildFragmentManager().findFragmentByTag("dialog");
		return (DatePickerDialog) picker.getDialog();
	}

	private void pickBirthday(int buttonId, int year, int month, int day) {
		DatePickerDialog dialog = openBirthday(buttonId);
		// The month is zero-based, as in Calendar: (1990, 6, 4) is 4 July 1990, which the button
		// later shows as 1990-07-04.
		dialog.updateDate(year, month, day);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
	}

	@Test
	public void remindMeClosesLoginForThirtyDays() {
		click(R.id.triton_login_landing_remind_me);
		assertClosed();
		assertTrue(ShadowLog.getLogsForTag("MainActivity").stream().anyMatch(item -> item.msg.equals("event REGISTRATION_REMIND")));
		long remindAt = _activity._tritonClient._sharedPreferences.getLong("RemindMe", 0);
		// "RemindMe" must lie thirty days ahead (30 × 86,400,000 = 2,592,000,000 ms). The 60,000
		// ms tolerance allows for the time that passes between the click and this check.
		assertTrue(Math.abs(remindAt - System.currentTimeMillis() - 30 * 86400000L) < 60000);
		// The second activity reads the same stored reminder time, which is still in the future,
		// so it must not show the login fragment.
		MainActivity restarted = Robolectric.buildActivity(MainActivity.class).setup().get();
		idle();
		assertNull(restarted._tritonClient._loginFragment);
	}

	@Test
	public void loginChecksEmailThenLogsInKnownMember() {
		TritonMemberService.createUpdateMember(null, "dee@example.com", "secret", "F", "12345", "true", "1990-07-04");
		click(R.id.triton_login_landing_email);
		// Child 0 is the landing page, 1 the email login, 2 the email sign-up and 3 the Facebook
		// sign-up, as the tests below assert.
		assertEquals(1, _login._view.getDisplayedChild());
		// An address without a domain must be rejected with the invalid-email alert.
		_login._loginEmail.setText("dee");
		click(R.id.triton_login_login_button);
		assertAlert(R.string.gigya_login_email_invalid);
		_login._loginEmail.setText("dee@example.com");
		// A known email with the wrong password makes the stub's login return null, which must
		// show the login-failed alert.
		_login._loginPassword.setText("wrong");
		click(R.id.triton_login_login_button);
		assertAlert(R.string.triton_login_failed);
		_login._loginPassword.setText("secret");
		click(R.id.triton_login_login_button);
		assertClosed();
		// Only the presence of a stored UID is checked here, not its value.
		assertNotNull(_activity._tritonClient._sharedPreferences.getString("UID", null));
	}

	@Test
	public void forgotPasswordAsksForTheLoginEmail() {
		TritonMemberService.createUpdateMember(null, "eve@example.com", "secret", "F", "12345", "true", "1990-07-04");
		// The stub's resetPassword is true only for a known email. This address must therefore
		// give the sent alert, and the unknown address below must give the failed alert.
		_login._loginEmail.setText("eve@example.com");
		click(R.id.triton_login_forgot_password);
		assertAlert(R.string.triton_reset_password_sent);
		_login._loginEmail.setText("nobody@example.com");
		click(R.id.triton_login_forgot_password);
		assertAlert(R.string.triton_reset_password_failed);
	}

	@Test
	public void signUpWithEmailCreatesMember() {
		click(R.id.triton_login_landing_email);
		click(R.id.triton_login_set_email_button);
		assertEquals(2, _login._view.getDisplayedChild());
		_login._emailEmail.setText("fay@example.com");
		_login._emailPassword.setText("secret");
		_login._emailConfirmPassword.setText("secret");
		// Four digits must be refused with the enter-zipcode alert, while "12345" below is
		// accepted.
		_login._emailZipcode.setText("1234");
		pickBirthday(R.id.triton_set_email_birthday, 1990, 6, 4);
		click(R.id.triton_set_email_save);
		assertAlert(R.string.gigya_set_email_error_enter_zipcode);
		_login._emailZipcode.setText("12345");
		click(R.id.triton_set_email_save);
		assertClosed();
		// The stored UID must match the id the stub returns for these credentials, which proves
		// the member was created with this email and password.
		assertEquals(_activity._tritonClient._sharedPreferences.getString("UID", null), TritonMemberService.login("fay@example.com", "secret"));
	}

	@Test
	public void birthdayPickerOpensOnStoredDateOrToday() {
		Calendar today = Calendar.getInstance();
		DatePickerDialog dialog = openBirthday(R.id.triton_set_email_birthday);
		// With no birthday chosen yet, the picker must open on today's year and day; the month is
		// not compared.
		assertEquals(today.get(Calendar.YEAR), dialog.getDatePicker().getYear());
		assertEquals(today.get(Calendar.DAY_OF_MONTH), dialog.getDatePicker().getDayOfMonth());
		dialog.dismiss();
		pickBirthday(R.id.triton_set_email_birthday, 1990, 6, 4);
		// Month index 6 appears as "07": the label uses a one-based, zero-padded month after the
		// prefix "DOB: ".
		assertEquals("DOB: 1990-07-04", _login._emailSetBirthdayButton.getText().toString());
		dialog = openBirthday(R.id.triton_set_email_birthday);
		// After a date has been chosen, the picker must reopen on it: year 1990 and zero-based
		// month 6.
		assertEquals(1990, dialog.getDatePicker().getYear());
		assertEquals(6, dialog.getDatePicker().getMonth());
	}

	@Test
	public void facebookNewIdSignsUpThenJoinedIdLogsIn() {
		// No member is linked to "fb-new" yet, so this Facebook account counts as new.
		FacebookLogin._userId = "fb-new";
		FacebookLogin._email = "gus@example.com";
		click(R.id.triton_login_landing_facebook);
		// An unknown Facebook id leads to page 3, where a zip code and birthday must still be
		// given.
		assertEquals(3, _login._view.getDisplayedChild());
		_login._facebookZipcode.setText("54321");
		// (1985, 0, 31) is 31 January 1985, because the month is zero-based.
		pickBirthday(R.id.triton_set_facebook_birthday, 1985, 0, 31);
		click(R.id.triton_set_facebook_save);
		assertClosed();
		assertEquals(_activity._tritonClient._sharedPreferences.getString("UID", null), TritonMemberService.loginFacebook("fb-new"));

		// commit() writes synchronously. start() then replaces _activity and _login with a new
		// activity that reads these preferences.
		_activity._tritonClient._sharedPreferences.edit().putString("UID", "").commit();
		start();
		click(R.id.triton_login_landing_facebook);
		// "fb-new" now has a member, so the Facebook login must close without showing page 3.
		assertClosed();
	}

	@Test
	public void backFromSetEmailReturnsToLandingAndGenderToggles() {
		click(R.id.triton_login_landing_email);
		click(R.id.triton_login_set_email_button);
		Button male = _login._emailMaleButton;
		// No idle() follows this click, so the selection change must happen inside performClick
		// itself.
		male.performClick();
		assertTrue(male.isSelected() && !_login._emailFemaleButton.isSelected());
		// This button on the sign-up page must lead back to child 0, the landing page, not to the
		// email login page 1.
		click(R.id.triton_set_email_login);
		assertEquals(0, _login._view.getDisplayedChild());
	}
}

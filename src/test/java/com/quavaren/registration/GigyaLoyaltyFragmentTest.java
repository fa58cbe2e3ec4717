/*
 * Runs MainActivity under Robolectric and drives the loyalty screen by clicking its views. It then
 * checks visibility, MainActivity's log lines, the shared preferences and which fragments are
 * present. Fragment commits and dialogs are posted to the main looper, so each action is followed
 * by idle before anything is checked.
 */
package com.quavaren.registration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import com.quavaren.stubs.GigyaSignInActivity;
import com.quavaren.wallaby.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class GigyaLoyaltyFragmentTest {

	private MainActivity _activity;
	private GigyaLoyaltyFragment _loyalty;

	@Before
	public void start() {
		_activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		idle();
		// This is the same fragment instance that onCreate added, reached through the client.
		_loyalty = _activity._gigyaClient._loyaltyFragment;
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void click(int id) {
		_loyalty.getView().findViewById(id).performClick();
		idle();
	}

	private boolean shown(int id) {
		return _loyalty.getView().findViewById(id).getVisibility() == View.VISIBLE;
	}

	private boolean logged(String message) {
		// MainActivity logs with this tag, so events and provider calls show up here.
		return ShadowLog.getLogsForTag("MainActivity").stream().anyMatch(item -> item.msg.equals(message));
	}

	@Test
	public void loggedOutShowsLoginButtonsAndReason() {
		assertTrue(shown(R.id.login_email) && shown(R.id.login_facebook) && shown(R.id.login_twitter) && shown(R.id.login_google));
		assertTrue(shown(R.id.gigya_loyalty_reason));
		assertTrue(!shown(R.id.gigya_common_logout) && !shown(R.id.gigya_loyalty_email) && !shown(R.id.gigya_common_disclaimer));
	}

	@Test
	public void emailLoginOpensLoginOnceThenShowsEmail() {
		click(R.id.login_email);
		// The second click must not add a second login fragment, as the count below checks.
		click(R.id.login_email);
		assertTrue(logged("event REGISTRATION_LOG_IN_EMAIL") && logged("login started"));
		assertEquals(1, _activity.getSupportFragmentManager().getFragments().stream().filter(f -> f instanceof GigyaLoginFragment).count());
		GigyaLoginFragment login = _activity._gigyaClient._loginFragment;
		View button = login.getView().findViewById(R.id.gigya_login_button);
		login._email.setText("not an email");
		// An invalid email stops before any login is tried and raises the alert.
		button.performClick();
		idle();
		assertEquals(_activity.getString(R.string.gigya_login_email_invalid), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());

		login._email.setText("ann@example.com");
		login._password.setText("secret");
		button.performClick();
		idle();
		// The removal may still be pending, so either state passes.
		assertTrue(login.isRemoving() || !login.isAdded());
		assertTrue(shown(R.id.gigya_loyalty_email) && shown(R.id.gigya_common_logout) && shown(R.id.gigya_common_disclaimer));
		assertTrue(!shown(R.id.login_email) && !shown(R.id.gigya_loyalty_reason));
		assertEquals("ann@example.com", ((EditText) _loyalty.getView().findViewById(R.id.gigya_loyalty_email)).getText().toString());
	}

	private void answerSignIn(int resultCode) {
		ShadowActivity.IntentForResult started = shadowOf(_activity).getNextStartedActivityForResult();
		assertEquals(GigyaSignInActivity.class.getName(), started.intent.getComponent().getClassName());
		// The stub sign-in activity runs with the intent that was actually started, so its result
		// intent is the answer it would give.
		Activity signIn = Robolectric.buildActivity(GigyaSignInActivity.class, started.intent).setup().get();
		Intent answer = resultCode == Activity.RESULT_OK ? shadowOf(signIn).getResultIntent() : null;
		// The activity passes the result on to the loyalty fragment that started the request.
		shadowOf(_activity).receiveResult(started.intent, resultCode, answer);
		idle();
	}

	@Test
	public void facebookLoginLogsInWithTheSignInAnswer() {
		click(R.id.login_facebook);
		// A cancelled answer has no data, so nobody is logged in.
		answerSignIn(Activity.RESULT_CANCELED);
		assertTrue(!_activity._gigyaClient.isLoggedIn() && shown(R.id.login_facebook));

		click(R.id.login_facebook);
		assertTrue(logged("event REGISTRATION_LOG_IN_FACEBOOK"));
		answerSignIn(Activity.RESULT_OK);
		assertTrue(_activity._gigyaClient.isLoggedIn() && shown(R.id.gigya_common_logout));
		assertEquals("listener@facebook.example", _activity._gigyaClient._sharedPreferences.getString("Email", null));
	}

	@Test
	public void logoutStoresEmptyUidAndShowsTritonLoginAgain() {
		// Defers the Triton login for 30 days and closes it, so that only the logout can bring it
		// back.
		_activity._tritonClient.remindLater(30);
		_activity._gigyaClient.login("bob@example.com", "secret");
		idle();
		assertNull(_activity._tritonClient._loginFragment);
		click(R.id.gigya_common_logout);
		// The asserts expect the logout to store an empty uid rather than remove it, and to reset
		// RemindMe to 0, which makes the Triton login due at once.
		assertEquals("", _activity._gigyaClient._sharedPreferences.getString("UID", null));
		assertEquals(0, _activity._gigyaClient._sharedPreferences.getLong("RemindMe", -1));
		assertTrue(shown(R.id.login_email) && !shown(R.id.gigya_common_logout));
		// showLoginIfDue treats an empty UID as no member, so the login is shown again.
		assertTrue(_activity._tritonClient._loginFragment.isAdded());
	}

	@Test
	public void legalButtonOpensItsLink() {
		// The legal button only appears once logged in, as the logged-out test shows it hidden.
		_activity._gigyaClient.login("cy@example.com", "secret");
		click(R.id.gigya_common_disclaimer);
		Intent view = shadowOf(_activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals(_activity.getString(R.string.registration_legal_link), view.getDataString());
	}
}

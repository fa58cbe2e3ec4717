/*
 * Drives the Triton login fragment. showLoginIfDue adds the fragment to the container. Login,
 * member creation and the Facebook sign-in all end in loggedIn, which either stores the member id
 * and closes the fragment or shows an alert. _loginFragment is the shared state: it keeps the
 * login from being added twice, and alerts are shown in its child fragment manager, so they need
 * it to be present.
 */
package com.quavaren.registration;

import android.content.SharedPreferences;
import android.text.TextUtils;
import android.widget.EditText;

import androidx.fragment.app.FragmentActivity;

import com.jacobsmedia.view.AlertDialogFragment;
import com.quavaren.stubs.FacebookLogin;
import com.quavaren.stubs.TritonMemberService;
import com.quavaren.wallaby.feature.Registration;

import java.math.BigInteger;
import java.security.SecureRandom;

/**
 * Signs the member in with Triton. The member id is kept under "UID", and "RemindMe" holds the time
 * in milliseconds before which the login is not shown again.
 */
public class TritonClient {

	public final FragmentActivity activity;
	public final Registration feature;
	public final String _siteName;
	public final SharedPreferences _sharedPreferences;
	public final int _containerId;
	public TritonLoginFragment _loginFragment;

	public TritonClient(FragmentActivity activity, Registration feature, String siteName, SharedPreferences preferences, int containerId) {
		this.activity = activity;
		this.feature = feature;
		_siteName = siteName;
		_sharedPreferences = preferences;
		_containerId = containerId;
	}

	/**
	 * Shows the login while nobody is logged in and the RemindMe time has passed.
	 */
	public void showLoginIfDue() {
		// RemindMe defaults to 0, so a device that never deferred the login is always due.
		if (_loginFragment == null && TextUtils.isEmpty(_sharedPreferences.getString("UID", null))
				&& System.currentTimeMillis() >= _sharedPreferences.getLong("RemindMe", 0)) {
			_loginFragment = TritonLoginFragment.newInstance(0);
			_loginFragment._tritonClient = this;
			activity.getSupportFragmentManager().beginTransaction().add(_containerId, _loginFragment).commit();
		}
	}

	public void closeLogin() {
		if (_loginFragment != null) {
			activity.getSupportFragmentManager().beginTransaction().remove(_loginFragment).commit();
			_loginFragment = null;
		}
	}

	public void remindLater(int days) {
		// The L literal keeps the product in long. For example, 30 days is 2,592,000,000 ms, which
		// is past the int maximum of 2,147,483,647.
		_sharedPreferences.edit().putLong("RemindMe", System.currentTimeMillis() + days * 86400000L).apply();
		closeLogin();
	}

	public void login(String email, String password) {
		loggedIn(TritonMemberService.login(email, password), R.string.triton_login_failed);
	}

	public void resetPassword(EditText email) {
		alert(TritonMemberService.resetPassword(email.getText().toString())
				? R.string.triton_reset_password_sent : R.string.triton_reset_password_failed);
	}

	public void callCreateUpdateMember(String facebookId, String email, String password, String gender,
			String zipcode, String optIn, String birthday) {
		loggedIn(TritonMemberService.createUpdateMember(facebookId, email, password, gender, zipcode, optIn, birthday),
				R.string.triton_create_member_failed);
	}

	/**
	 * A member joined to the Facebook account is logged in; otherwise the login asks for the rest
	 * of the new member's details on its set-facebook page.
	 */
	public void facebookStartLogin() {
		final String[] user = FacebookLogin.logIn();
		final String memberId = TritonMemberService.loginFacebook(user[0]);
		if (memberId != null) {
			// The error id is unused here, because the member id is non-null.
			loggedIn(memberId, 0);
		} else {
			// There is no member yet, so the Facebook id and email are kept on the fragment for
			// its set-facebook page to use.
			_loginFragment._facebookId = user[0];
			_loginFragment._facebookEmail = user[1];
			_loginFragment._view.setDisplayedChild(3);
		}
	}

	public String generateRandomPassword() {
		// Produces 130 random bits in base 32: at most 26 characters, and fewer when the top bits
		// are zero.
		return new BigInteger(130, new SecureRandom()).toString(32);
	}

	private void loggedIn(String memberId, int error) {
		if (memberId == null) {
			alert(error);
		} else {
			// This is the same "UID" key that showLoginIfDue tests, so the login stays hidden
			// afterwards.
			_sharedPreferences.edit().putString("UID", memberId).apply();
			closeLogin();
		}
	}

	private void alert(int messageId) {
		AlertDialogFragment.newInstance(0, messageId, false).show(_loginFragment.getChildFragmentManager(), "alert");
	}
}

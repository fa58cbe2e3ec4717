/*
 * Keeps the sign-in state. The constructor loads uid and email from the preferences, and both
 * sign-in paths end in loggedIn, which updates the fields, writes the preferences and refreshes
 * the loyalty fragment. _loyaltyFragment must be set before startSocialLogin, since the sign-in
 * screen is started from it. TritonClient reads the same "UID" key, so a stored uid here also
 * keeps the Triton login from showing.
 */
package com.quavaren.registration;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.TextUtils;

import androidx.fragment.app.FragmentActivity;

import com.quavaren.stubs.GigyaSignInActivity;
import com.quavaren.wallaby.feature.Registration;

/**
 * Signs the user in with Gigya, by email or a social network, and keeps the uid and email under
 * "UID" and "Email" in the preferences it is given.
 */
public class GigyaClient {

    /**
     * Implemented by the host.
     */
    public interface Provider {
        void loginStarted();

        void showWebsite(int foreground, int background, String url);

        void userLevelChanged();
    }

    public final FragmentActivity activity;
    public final Provider provider;
    public final Registration feature;
    public final SharedPreferences _sharedPreferences;
    /**
     * Null or empty means logged out, and isLoggedIn treats both the same way.
     */
    public String _uid;
    public String _displayEmail;
    public GigyaLoyaltyFragment _loyaltyFragment;
    public GigyaLoginFragment _loginFragment;
    public int _loginFragmentContainerId;

    public GigyaClient(FragmentActivity activity, Provider provider, Registration feature, SharedPreferences preferences) {
        this.activity = activity;
        this.provider = provider;
        this.feature = feature;
        _sharedPreferences = preferences;
        _uid = preferences.getString("UID", null);
        _displayEmail = preferences.getString("Email", null);
    }

    public boolean isLoggedIn() {
        return !TextUtils.isEmpty(_uid);
    }

    /**
     * Opens the sign-in screen for 1 Facebook, 2 Twitter or 3 Google; its answer comes back
     * through the loyalty fragment's onActivityResult.
     */
    public void startSocialLogin(int provider) {
        final Intent intent = new Intent(activity, GigyaSignInActivity.class).putExtra("provider", provider);
        // Started from the fragment so that the result reaches that fragment. Request code 7474
        // tells this request apart from others.
        _loyaltyFragment.startActivityForResult(intent, 7474);
    }

    public void onSocialLoginResult(int resultCode, Intent data) {
        // A cancelled answer, or one without data, leaves the state as it was.
        if (resultCode == Activity.RESULT_OK && data != null) {
            loggedIn(data.getStringExtra("UID"), data.getStringExtra("email"));
        }
    }

    /**
     * Email login; false when the service refuses it.
     */
    public boolean login(String email, String password) {
        // A null uid means the service refused the login, and the email is then not stored.
        final String uid = GigyaSignInActivity.login(email, password);
        if (uid != null) {
            loggedIn(uid, email);
        }
        return uid != null;
    }

    public void onUserLevelChanged() {
        provider.userLevelChanged();
    }

    private void loggedIn(String uid, String email) {
        _uid = uid;
        _displayEmail = email;
        // apply updates the in-memory preferences at once and writes to disk later, so a read
        // right after this call already sees the new uid.
        _sharedPreferences.edit().putString("UID", uid).putString("Email", email).apply();
        if (_loyaltyFragment != null) {
            _loyaltyFragment._email.setText(email);
            _loyaltyFragment.showLoggedIn(true);
        }
    }
}

/*
 * Wires up the registration screens. onCreate builds the colors, the texts and one "registration"
 * preferences file, and hands them to a GigyaClient and a TritonClient. It then adds the loyalty
 * fragment and asks the TritonClient to show its login. Both clients read and write "UID" in that
 * same file, so a sign-in through either one keeps the Triton login hidden. As
 * GigyaClient.Provider, this class answers with log lines, an external browser and a fresh due
 * check.
 */
package com.quavaren.wallaby;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import androidx.fragment.app.FragmentActivity;

import com.quavaren.registration.GigyaClient;
import com.quavaren.registration.GigyaLoyaltyFragment;
import com.quavaren.registration.TritonClient;
import com.quavaren.wallaby.feature.FeatureColors;
import com.quavaren.wallaby.feature.Registration;

/**
 * The start: shows the loyalty screen and, while it is due, the Triton login over it.
 */
public class MainActivity extends FragmentActivity implements EventTrackerInterface, GigyaClient.Provider {

	private static final String TAG = "MainActivity";

	public GigyaClient _gigyaClient;
	public TritonClient _tritonClient;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The clients are made anew, so no fragment is restored without one.
		super.onCreate(null);
		setContentView(R.layout.activity_main);

		final FeatureColors colors = new FeatureColors(getColor(R.color.feature_foreground),
				getColor(R.color.feature_background), getColor(R.color.feature_button_normal),
				getColorStateList(R.color.feature_button_text));
		final Registration feature = new Registration(colors, getString(R.string.registration_reason),
				getString(R.string.registration_legal_text), getString(R.string.registration_legal_link));
		final SharedPreferences preferences = getSharedPreferences("registration", MODE_PRIVATE);

		_gigyaClient = new GigyaClient(this, this, feature, preferences);
		final GigyaLoyaltyFragment loyaltyFragment = new GigyaLoyaltyFragment();
		loyaltyFragment._gigyaClient = _gigyaClient;
		// Set before the fragment is added, since startSocialLogin and loggedIn reach the screen
		// through this field.
		_gigyaClient._loyaltyFragment = loyaltyFragment;
		_gigyaClient._loginFragmentContainerId = R.id.main_container;
		getSupportFragmentManager().beginTransaction().add(R.id.main_container, loyaltyFragment).commit();

		_tritonClient = new TritonClient(this, feature, getString(R.string.site_name), preferences, R.id.main_container);
		// Runs after the loyalty transaction is queued, so the login is added to the same
		// container after it and sits on top.
		_tritonClient.showLoginIfDue();
	}

	@Override
	public void logEvent(EventType type) {
		Log.i(TAG, "event " + type);
	}

	@Override
	public void loginStarted() {
		Log.i(TAG, "login started");
	}

	@Override
	public void showWebsite(int foreground, int background, String url) {
		// The colors are not used here. The link opens in whatever app handles ACTION_VIEW.
		startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
	}

	@Override
	public void userLevelChanged() {
		_tritonClient.showLoginIfDue();
	}
}

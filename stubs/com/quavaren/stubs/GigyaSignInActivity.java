package com.quavaren.stubs;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for Gigya's sign-in service and its sign-in screen, which are not reachable here. Accounts
 * live in memory. The screen signs in with the provider in the "provider" extra (1 Facebook,
 * 2 Twitter, 3 Google) and answers RESULT_OK with the account's "UID" and "email".
 */
public class GigyaSignInActivity extends Activity {

	private static final String[] PROVIDERS = { "", "facebook", "twitter", "google" };
	/** email to { uid, password } */
	private static final Map<String, String[]> ACCOUNTS = new HashMap<>();

	private static synchronized String[] account(String email, String password) {
		String[] account = ACCOUNTS.get(email);
		if (account == null) {
			account = new String[] { "gigya-" + (ACCOUNTS.size() + 1), password };
			ACCOUNTS.put(email, account);
		}
		return account;
	}

	/**
	 * Email login: an unknown email is registered with this password, a known one must give it.
	 * Returns the account's uid, or null.
	 */
	public static String login(String email, String password) {
		final String[] account = account(email, password);
		return account[1].equals(password) ? account[0] : null;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		final String email = "listener@" + PROVIDERS[getIntent().getIntExtra("provider", 1)] + ".example";
		setResult(RESULT_OK, new Intent().putExtra("UID", account(email, "")[0]).putExtra("email", email));
		finish();
	}
}

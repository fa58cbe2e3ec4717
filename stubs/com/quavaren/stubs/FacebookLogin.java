package com.quavaren.stubs;

/**
 * Stand-in for Facebook's login, which is not reachable here: it answers the Facebook account
 * signed in on this device, { id, email }.
 */
public final class FacebookLogin {

	public static String _userId = "100001";
	public static String _email = "listener@facebook.example";

	public static String[] logIn() {
		return new String[] { _userId, _email };
	}
}

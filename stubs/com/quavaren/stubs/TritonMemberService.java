package com.quavaren.stubs;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for Triton's member service, which is not reachable here. Members live in memory, keyed
 * by email; each answer is the member's id, or null.
 */
public final class TritonMemberService {

	private static final class Member {
		String id, facebookId, password, gender, zipcode, optIn, birthday;
	}

	private static final Map<String, Member> MEMBERS = new HashMap<>();

	public static synchronized String login(String email, String password) {
		final Member member = MEMBERS.get(email);
		return member != null && member.password.equals(password) ? member.id : null;
	}

	public static synchronized String loginFacebook(String facebookId) {
		for (Member member : MEMBERS.values()) {
			if (facebookId.equals(member.facebookId)) {
				return member.id;
			}
		}
		return null;
	}

	/**
	 * Creates the member, or updates it when the email's member has this password or Facebook id.
	 * Another's email gives null.
	 */
	public static synchronized String createUpdateMember(String facebookId, String email, String password,
			String gender, String zipcode, String optIn, String birthday) {
		Member member = MEMBERS.get(email);
		if (member == null) {
			member = new Member();
			member.id = "triton-" + (MEMBERS.size() + 1);
			MEMBERS.put(email, member);
		} else if (!member.password.equals(password) && (facebookId == null || !facebookId.equals(member.facebookId))) {
			return null;
		}
		member.facebookId = facebookId;
		member.password = password;
		member.gender = gender;
		member.zipcode = zipcode;
		member.optIn = optIn;
		member.birthday = birthday;
		return member.id;
	}

	/**
	 * Sends a reset mail to a known member; false for an unknown email.
	 */
	public static synchronized boolean resetPassword(String email) {
		return MEMBERS.containsKey(email);
	}
}

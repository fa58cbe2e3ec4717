/*
 * Lists the registration events the host can log. MainActivity writes each one to the log as
 * "event " followed by its name.
 */
package com.quavaren.wallaby;

/**
 * Implemented by the host activity; the registration fragments log their events through it.
 */
public interface EventTrackerInterface {

	enum EventType {
		REGISTRATION_LOG_IN_EMAIL, REGISTRATION_LOG_IN_FACEBOOK, REGISTRATION_LOG_IN_TWITTER,
		REGISTRATION_LOG_IN_GOOGLE, REGISTRATION_REMIND, REGISTRATION_SKIP
	}

	void logEvent(EventType type);
}

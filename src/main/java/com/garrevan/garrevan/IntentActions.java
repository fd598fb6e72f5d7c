package com.garrevan.garrevan;

/**
 * Holds action strings only. Receivers must match SEND_MSG's value exactly.
 */
public final class IntentActions {

	/**
	 * Broadcast actions.
	 */
	public static final class MessageActions {
		/**
		 * Action for sending a message.
		 */
		public static final String SEND_MSG = "com.garrevan.SEND_MSG";
	}
}

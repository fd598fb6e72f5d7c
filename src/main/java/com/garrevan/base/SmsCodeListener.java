package com.garrevan.base;

/**
 * Receives the text of a newly arrived SMS.
 */
public interface SmsCodeListener {
	void onSmsCodeReceived(String text);
}

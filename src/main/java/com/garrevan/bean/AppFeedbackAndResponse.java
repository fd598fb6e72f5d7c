package com.garrevan.bean;

/**
 * A feedback on the app and its answer.
 */
public class AppFeedbackAndResponse {
}

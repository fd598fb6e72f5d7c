package com.garrevan.bean;

/**
 * A feedback on a device and its answer.
 */
public class DeviceFeedbackAndResponse {
}

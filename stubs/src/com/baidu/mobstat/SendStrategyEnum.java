/*
 * Stand-in for Baidu Mobile Statistics (com.baidu.mobstat), which Maven Central does not serve:
 * when the statistics log is sent.
 */
package com.baidu.mobstat;

public enum SendStrategyEnum {
    APP_START, ONCE_A_DAY, SET_TIME_INTERVAL
}

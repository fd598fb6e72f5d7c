package com.garrevan.base.util;

/**
 * The app's log: the SDK's Logger (d/debug/log, i/info, w, e/error), under the app's package.
 */
public class Logger extends com.ixritec.machtalk.util.Logger {
}

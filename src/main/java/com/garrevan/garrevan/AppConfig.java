/*
 * Holds compile-time constants that describe this release build, such as its application ID and
 * version, with debugging switched off.
 */
package com.garrevan.garrevan;

/**
 * Build configuration constants.
 */
public final class AppConfig {

	 public static final String FLAVOR = "";
	 public static final String APPLICATION_ID = "com.garrevan.garrevan";;
	 public static final String BUILD_TYPE = "release";
	 public static final boolean DEBUG = false;
	 public static final String VERSION_NAME = "3.1.4.1";
	 public static final int VERSION_CODE = 3048;
}

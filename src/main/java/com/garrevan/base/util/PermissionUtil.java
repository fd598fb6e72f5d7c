package com.garrevan.base.util;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

/**
 * Runtime permissions. The request codes are those the pages' onRequestPermissionsResult handle:
 * 1 storage (read and write), 4 location, 2 any other single permission.
 */
public class PermissionUtil {

	public static final int REQUEST_STORAGE = 1;
	public static final int REQUEST_SINGLE = 2;
	public static final int REQUEST_LOCATION = 4;

	public static boolean hasPermission(Context context, String permission) {
		return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
	}

	public static boolean isPermissionDenied(Context context, String permission) {
		return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_DENIED;
	}

	public static void requestPermission(Activity activity, String permission) {
		ActivityCompat.requestPermissions(activity, new String[] {permission}, REQUEST_SINGLE);
	}

	/** Asks for the location permission. */
	public static void requestPermission(Activity activity) {
		requestLocationPermission(activity);
	}

	public static void requestLocationPermission(Activity activity) {
		ActivityCompat.requestPermissions(activity, new String[] {Manifest.permission.ACCESS_COARSE_LOCATION}, REQUEST_LOCATION);
	}

	/** Asks for reading and writing the external storage. */
	public static void requestPermissions(Activity activity) {
		ActivityCompat.requestPermissions(activity, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE,
				Manifest.permission.READ_EXTERNAL_STORAGE}, REQUEST_STORAGE);
	}
}

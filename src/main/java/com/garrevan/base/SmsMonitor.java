/*
 * Observes the whole SMS provider between start and stop. Each change notice re-reads the newest
 * inbox row and passes its body on only when its _id differs from the last one reported, so
 * several notices for one message report it once.
 */
package com.garrevan.base;

import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

/**
 * Watches the SMS inbox while started and hands the text of each new message to its listener, on
 * the main thread.
 */
public class SmsMonitor {

	private static final Uri SMS_URI = Uri.parse("content://sms/");
	private static final Uri INBOX_URI = Uri.parse("content://sms/inbox");

	private final Context context;
	private SmsCodeListener listener;
	/**
	 * -1 until the first report, and kept across stop and start. The inbox is read only on a
	 * change notice, so the first notice reports whichever row is newest, even one that arrived
	 * before start.
	 */
	private long lastId = -1;
	private final ContentObserver observer = new ContentObserver(new Handler(Looper.getMainLooper())) {
		@Override
		public void onChange(boolean selfChange) {
			readLatest();
		}
	};

	public SmsMonitor(Context context) {
		this.context = context.getApplicationContext();
	}

	public void setSmsCodeListener(SmsCodeListener listener) {
		this.listener = listener;
	}

	public void start() {
		context.getContentResolver().registerContentObserver(SMS_URI, true, observer);
	}

	public void stop() {
		context.getContentResolver().unregisterContentObserver(observer);
	}

	private void readLatest() {
		Cursor cursor = context.getContentResolver().query(INBOX_URI, new String[] {"_id", "body"}, null, null, "date desc");
		if (cursor == null) {
			return;
		}
		try {
			if (cursor.moveToFirst()) {
				long id = cursor.getLong(0);
				if (id != lastId) {
					lastId = id;
					if (listener != null) {
						listener.onSmsCodeReceived(cursor.getString(1));
					}
				}
			}
		} finally {
			cursor.close();
		}
	}
}

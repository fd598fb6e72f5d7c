package com.garrevan.base.core;

import com.garrevan.base.define.Constant;
import com.garrevan.base.domain.MailConfig;
import com.garrevan.base.util.Logger;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;

/**
 * Catches the crashes of the app: each crash report (subject of the mail settings, then the stack
 * trace) is written to crash-&lt;time&gt;.txt in the log folder, then the crash goes on to the handler
 * that was in place before.
 */
public class CrashReporter implements Thread.UncaughtExceptionHandler {

	private static CrashReporter instance;

	private final Thread.UncaughtExceptionHandler previous;
	private MailConfig mailConfig;

	private CrashReporter() {
		previous = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler(this);
	}

	public static synchronized CrashReporter getInstance() {
		if (instance == null) {
			instance = new CrashReporter();
		}
		return instance;
	}

	public void setMailConfig(MailConfig mailConfig) {
		this.mailConfig = mailConfig;
	}

	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		File dir = new File(Constant.cloudWindowUrl, "log");
		dir.mkdirs();
		try {
			PrintWriter out = new PrintWriter(new FileWriter(new File(dir, "crash-" + System.currentTimeMillis() + ".txt")));
			if (mailConfig != null && mailConfig.getSubject() != null) {
				out.println(mailConfig.getSubject());
			}
			out.println("thread: " + thread.getName());
			ex.printStackTrace(out);
			out.close();
		} catch (IOException e) {
			Logger.e("CrashReporter", "cannot write the crash report: " + e.getMessage());
		}
		if (previous != null) {
			previous.uncaughtException(thread, ex);
		}
	}
}

/*
 * Installs itself as the process-wide default uncaught-exception handler. On a crash it saves the
 * stack trace to a time-stamped log file, then passes the exception on to the handler that was in
 * place before.
 */
package com.melnevik.handler;

import android.content.Context;
import android.util.Log;

import com.melnevik.smart.activitys.Constant;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Catches an uncaught exception, writes its stack trace to a file under Constant.LOG_PATH, then
 * hands it on to the handler that was in place before.
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {
	private static final CrashHandler INSTANCE = new CrashHandler();
	private Thread.UncaughtExceptionHandler defaultHandler;

	private CrashHandler() {
	}

	public static CrashHandler getInstance() {
		return INSTANCE;
	}

	public void init(Context context) {
		// The earlier handler has to be read before this object replaces it; read afterwards, it
		// would point back to this object and the hand-on would call itself.
		defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler(this);
	}

	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		try {
			File dir = new File(Constant.LOG_PATH);
			dir.mkdirs();
			// Names have one-second resolution, so a second crash within the same second gets the
			// same name and overwrites the first log.
			String name = new SimpleDateFormat("yyyyMMdd-HHmmss", Locale.US).format(new Date());
			PrintWriter out = new PrintWriter(new FileWriter(new File(dir, "crash-" + name + ".log")));
			ex.printStackTrace(out);
			out.close();
		} catch (Exception e) {
			Log.e("CrashHandler", "cannot write the crash log", e);
		}
		if (defaultHandler != null)
			defaultHandler.uncaughtException(thread, ex);
	}
}

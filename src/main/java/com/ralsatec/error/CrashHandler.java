/*
 * Installs a process-wide uncaught-exception handler once, through a lazily created singleton. On
 * a crash the handler logs it and appends a time-stamped stack trace to ralsatec_crash.log in the
 * app's files directory. It then hands the same exception to whatever handler was the default
 * before init. Repeated init calls only refresh the stored context. A failure while writing is
 * caught and logged, so the forward to the earlier handler still runs.
 */
package com.ralsatec.error;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 崩溃记录：把未捕获的异常写入应用 files 目录下的日志文件，再交给原来的处理器
 */
public class CrashHandler {

    private static final String TAG = "frameLib.crash";

    private static final String CRASH_FILE = "ralsatec_crash.log";

    private volatile static CrashHandler instance;

    private volatile Context context;

    private volatile boolean installed = false;

    private Thread.UncaughtExceptionHandler previousHandler;

    public static CrashHandler getInstance() {
        if (instance == null) {
            synchronized (CrashHandler.class) {
                if (instance == null) {
                    instance = new CrashHandler();
                }
            }
        }
        return instance;
    }

    private CrashHandler() {
    }

    public synchronized void init(Context context) {
        // The application context is kept when there is one, so the handler does not hold on to an
        // activity; the passed context is the fallback.
        Context app = context.getApplicationContext();
        this.context = app != null ? app : context;
        if (installed) {
            return;
        }
        // Saved before replacing it, so handleCrash can forward each crash to it afterwards.
        previousHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread thread, Throwable throwable) {
                handleCrash(thread, throwable);
            }
        });
        installed = true;
        Log.d(TAG, "installed");
    }

    private void handleCrash(Thread thread, Throwable throwable) {
        try {
            Log.e(TAG, "crash in thread " + thread.getName(), throwable);
            writeCrash(thread, throwable);
        } catch (Throwable t) {
            Log.e(TAG, "write crash failed: " + t);
        }
        if (previousHandler != null) {
            previousHandler.uncaughtException(thread, throwable);
        }
    }

    private void writeCrash(Thread thread, Throwable throwable) throws Exception {
        Context c = context;
        if (c == null) {
            return;
        }
        File dir = c.getFilesDir();
        if (dir == null) {
            return;
        }
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        pw.println("time: " + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(new Date()));
        pw.println("thread: " + thread.getName());
        throwable.printStackTrace(pw);
        pw.println();
        pw.flush();
        // Opened in append mode, so each crash is added after earlier ones and the file grows
        // across runs.
        FileOutputStream out = new FileOutputStream(new File(dir, CRASH_FILE), true);
        try {
            out.write(sw.toString().getBytes(StandardCharsets.UTF_8));
        } finally {
            out.close();
        }
    }
}

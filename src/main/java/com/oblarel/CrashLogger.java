/*
 * Records every uncaught exception in the process once install has run: the handler writes the
 * thread name, the device string from CrashApplication and the stack trace to a new text file
 * under the app's files folder, then passes the same exception to the handler that was the default
 * before. The static flag ties the two halves together: install wraps the current default only the
 * first time. A failed write is logged and does not stop the hand-on.
 */
package com.oblarel;

import android.content.Context;

import com.oblarel.utility.Logger;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Records uncaught exceptions: each crash is written to a file in the app's "crash" folder and
 * then handed on to the handler that was installed before.
 */
public class CrashLogger implements Thread.UncaughtExceptionHandler {

    /**
     * Written only inside the synchronized install; isEnabled reads it without taking the lock.
     */
    private static boolean enabled;

    private final File crashDir;
    /**
     * The default handler found at install time, which may be null; when it is null nothing runs
     * after the file is written.
     */
    private final Thread.UncaughtExceptionHandler previous;

    private CrashLogger(Context context, Thread.UncaughtExceptionHandler previous) {
        this.crashDir = new File(context.getFilesDir(), "crash");
        this.previous = previous;
    }

    /**
     * Installs the crash recorder for the whole process.
     */
    public static synchronized void install(Context context) {
        // Without this guard a second install would capture this CrashLogger as previous, and
        // every crash would be written twice.
        if (!enabled) {
            Thread.setDefaultUncaughtExceptionHandler(
                    new CrashLogger(context, Thread.getDefaultUncaughtExceptionHandler()));
            enabled = true;
        }
    }

    /**
     * True once crashes are being recorded.
     */
    public static boolean isEnabled() {
        return enabled;
    }

    @Override
    public void uncaughtException(Thread thread, Throwable throwable) {
        try {
            write(thread, throwable);
        } catch (IOException e) {
            Logger.e(e);
        }
        if (previous != null) {
            previous.uncaughtException(thread, throwable);
        }
    }

    private void write(Thread thread, Throwable throwable) throws IOException {
        // Failing early here turns a missing folder into an IOException, which uncaughtException
        // logs before still calling previous.
        if (!crashDir.exists() && !crashDir.mkdirs()) {
            throw new IOException("cannot create " + crashDir);
        }
        // Millisecond precision with Locale.US digits gives file names of the form
        // crash_yyyyMMdd_HHmmss_SSS.txt.
        String time = new SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.US).format(new Date());
        PrintWriter writer = new PrintWriter(new FileWriter(new File(crashDir, "crash_" + time + ".txt")));
        try {
            writer.println("thread: " + thread.getName());
            writer.println("device: " + CrashApplication.deviceInfo);
            throwable.printStackTrace(writer);
        } finally {
            // Closing in finally releases the file even if printing the stack trace throws.
            writer.close();
        }
    }
}

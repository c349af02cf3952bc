/*
 * Exception reporter that hands crash reports to a mail sender built from the context and installs
 * itself as the process-wide default uncaught-exception handler.
 */
package com.norvator.tools.wifiautologin;

import android.content.Context;

import com.norvator.common.util.ExceptionReporter;

public class CrashHandler extends ExceptionReporter {
    public CrashHandler(Context context) {
        this(null, context);
    }

    public CrashHandler(String prefix, Context context) {
        super(prefix, new CrashMailSender (context));
        // The instanceof check keeps a second instance from replacing one that is already
        // installed.
        if (!(Thread.getDefaultUncaughtExceptionHandler() instanceof CrashHandler)) {
            Thread.setDefaultUncaughtExceptionHandler(this);
        }
    }
}

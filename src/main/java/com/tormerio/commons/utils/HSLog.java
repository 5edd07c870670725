/*
 * Wraps android.util.Log and drops every message unless the app's signing certificate has an
 * issuer name containing "Android Debug". init stores the Context that isDebugging reads on its
 * first call, and the answer is then cached in static fields. Each level method funnels into log,
 * which takes the tag from the caller's simple class name and prefixes the caller's method and
 * line. pt logs a message and then the whole call stack.
 */
package com.tormerio.commons.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

// A custom Logger for guarantee the logs are only printed in debugging build
public class HSLog {
    /**
     * Only isDebugging reads this. It must be set through init before the first log call, or the
     * certificate check cannot run.
     */
    private static Context context;
    /**
     * Becomes true after the first isDebugging attempt, whether or not that attempt succeeded.
     * Later calls then return the cached isDebug without checking again, and a later init does not
     * change the result.
     */
    private static boolean hasInit = false;
    private static boolean isDebug = false;

    /**
     * The class must be initialized with Context. This helps the logger to know
     * if it is in debugging build.
     */
    public static void init(Context ctx) {
        context = ctx;
    }

    // Prepare log methods with tag
    public static void v(String tag, String msg) {
        log(Log.VERBOSE, tag, msg);
    }

    public static void d(String tag, String msg) {
        log(Log.DEBUG, tag, msg);
    }

    public static void i(String tag, String msg) {
        log(Log.INFO, tag, msg);
    }

    public static void w(String tag, String msg) {
        log(Log.WARN, tag, msg);
    }

    public static void e(String tag, String msg) {
        log(Log.ERROR, tag, msg);
    }

    // Prepare log methods without tag
    public static void v(String msg) {
        log(Log.VERBOSE, null, msg);
    }

    public static void d(String msg) {
        log(Log.DEBUG, null, msg);
    }

    public static void i(String msg) {
        log(Log.INFO, null, msg);
    }

    public static void w(String msg) {
        log(Log.WARN, null, msg);
    }

    public static void e(String msg) {
        log(Log.ERROR, null, msg);
    }

    // Check if it is a debug build
    public static boolean isDebugging() {
        if (hasInit) {
            return isDebug;
        }

        // Parses the first signature of the app's own package as an X.509 certificate. If init was
        // never called, the null context throws a NullPointerException, which is caught as a
        // RuntimeException and leaves isDebug false for the rest of the process.
        try {
            PackageInfo appInfo = null;
            appInfo = context.getPackageManager().getPackageInfo(context.getPackageName(),
                    PackageManager.GET_SIGNATURES);
            byte[] signinfos = appInfo.signatures[0].toByteArray();
            CertificateFactory certFactory = CertificateFactory.getInstance("X.509");
            X509Certificate cert = (X509Certificate) certFactory
                    .generateCertificate(new ByteArrayInputStream(signinfos));
            isDebug = cert.getIssuerDN().toString().contains("Android Debug");
        } catch (RuntimeException e) {
            e.printStackTrace();
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        } catch (CertificateException e) {
            e.printStackTrace();
        } finally {
            hasInit = true;
        }
        return isDebug;
    }

    // A convenient method to print the message and the current call stack
    // (class, method and line of each frame)
    public static void pt(String msg) {
        if (!isDebugging()) {
            return;
        }
        StackTraceElement stack[] = new Throwable().getStackTrace();

        // stack[0] is pt itself, so stack[1] is the caller. Its simple class name, the text after
        // the last dot (e.g. "Foo" for com.app.Foo), becomes the tag.
        StackTraceElement ste = stack[1];
        String classNames[] = ste.getClassName().split("\\.");
        String tag = classNames[classNames.length - 1];
        Log.println(Log.DEBUG, tag, msg);

        msg = "";
        // Lists each frame from the caller outward, one per line, in the form Foo.bar() : 42. The
        // line part is left out when a frame reports no positive line number.
        for (int i = 1; i < stack.length; i++) {
            ste = stack[i];
            classNames = ste.getClassName().split("\\.");
            String className = classNames[classNames.length - 1];
            int lineNumber = ste.getLineNumber();
            msg += "\n" + String.format("%s.%s()%s", className, ste.getMethodName(),
                    lineNumber > 0 ? " : " + lineNumber : "");
        }

        Log.println(Log.DEBUG, "print_stack", msg);
    }

    private static void log(int priority, String tag, String msg) {
        if (!isDebugging()) {
            return;
        }

        StackTraceElement stack[] = new Throwable().getStackTrace();

        // Index 2 skips log (0) and the public v/d/i/w/e wrapper (1) that called it. Log therefore
        // has to be reached through exactly one wrapper level for this frame to be the real
        // caller.
        StackTraceElement ste = stack[2];
        String[] className = ste.getClassName().split("\\.");
        if (tag == null) {
            tag = className[className.length - 1];
        } else {
            tag = tag + "-" + className[className.length - 1];
        }
        if (ste.getLineNumber() > 0) {
            msg = String.format("%s() %s : %s", ste.getMethodName(), ste.getLineNumber(), msg);
        } else {
            msg = String.format("%s() : %s", ste.getMethodName(), msg);
        }

        Log.println(priority, tag, msg);
    }
}

/*
 * Reports exceptions and failed null checks to Crashlytics, trimming the stack trace so the report
 * starts at the code that made the check.
 */
package com.albelia;

import com.crashlytics.android.Crashlytics;

import io.fabric.sdk.android.Fabric;

import java.util.Arrays;

public class Logger {
  public static final String TAG = "mycheck";

  public static void l(String text) {
  }

  public static void d(String tag, String text) {
  }

  public static void l(Exception e) {
    Crashlytics.getInstance().core.logException(e);
  }

  /**
   * Returns true for null after printing an exception, which is also reported once Fabric is
   * initialized.
   */
  public static boolean isNull(Object o) {
    if (o == null) {
      Exception e = wtfInternal("Null check failed", null, 1);
      if (Fabric.isInitialized()) Crashlytics.getInstance().core.logException(e);
      return true;
    }
    return false;
  }

  private static Exception wtfInternal(String message, Exception e, int depth) {
    // Alter the stack trace so that when it gets logged the method which called
    // this one does not appear.
    int depthToSkip = depth + 1;
    if (e == null) {
      e = new Exception(message);
      StackTraceElement[] stack = e.getStackTrace();
      // With depth 1 the skip is 2: index 0 is wtfInternal and index 1 is isNull, so the copy
      // starts at isNull's caller.
      StackTraceElement[] stackFromWtfCall =
              Arrays.copyOfRange(stack, depthToSkip, stack.length);
      e.setStackTrace(stackFromWtfCall);
    }

    e.printStackTrace();

    return e;
  }
}

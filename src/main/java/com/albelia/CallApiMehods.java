package com.albelia;

import android.content.Context;

public class CallApiMehods {

  public static void callAllMethod(Context context, boolean calledFromOrderingCompletion) {
  }

  /**
   * Clears the stored visit progress so the progress bar starts again from zero.
   */
  public static void onLogout() {
    Pref.setPrefFloat("nikoovim_count", 0);
  }
}

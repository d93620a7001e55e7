package com.albelia;

import android.content.Context;

public class CallApiMehods {

  /**
   * Reloads the visit progress, the reward status and the home benefit on threads of their own
   * (the loaders block, and after an order they poll until the server counts it).
   */
  public static void callAllMethod(Context context, final boolean calledFromOrderingCompletion) {
    final MCApp app = (MCApp) context.getApplicationContext();
    new Thread(new Runnable() {
      public void run() {
        app.loadNikoovimAsync(calledFromOrderingCompletion);
      }
    }).start();
    new Thread(new Runnable() {
      public void run() {
        app.loadRewardStatus(calledFromOrderingCompletion);
      }
    }).start();
    new Thread(new Runnable() {
      public void run() {
        app.loadOrderAheadAsync(calledFromOrderingCompletion);
      }
    }).start();
  }

  /**
   * Clears the stored visit progress so the progress bar starts again from zero.
   */
  public static void onLogout() {
    Pref.setPrefFloat("nikoovim_count", 0);
  }
}

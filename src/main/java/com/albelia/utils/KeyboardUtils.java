/*
 * Static helpers that show or hide the soft keyboard through InputMethodManager, plus one that
 * pads a dialog layout down from the top of the screen so it sits clear of the keyboard.
 */
package com.albelia.utils;

import android.app.Activity;
import android.content.Context;
import android.view.Display;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.albelia.R;

/**
 * Keyboard helper class
 */
public class KeyboardUtils {

    /**
     * The activity's layout must contain a view with id dialog. Its top padding is 12% of the
     * display height, or 18% above 900 px: 800 px gives 96, 1280 px gives 230.
     */
    public static void fitDialogToKeyboard(Activity activity){
        // fit for different screen sizes
        Display d = activity.getWindowManager().getDefaultDisplay();
        float screenHeight = d.getHeight();

        int topPadding = (int)(screenHeight * 0.12f);
        if (screenHeight > 900) {
            topPadding = (int)(screenHeight *0.18f);
        }
        View dialog = activity.findViewById(R.id.dialog);
        dialog.setPadding(dialog.getPaddingLeft(), topPadding
                , dialog.getPaddingRight(), dialog.getPaddingBottom());

    }

    public static void hideKeyboard(EditText edit) {
        InputMethodManager imm = (InputMethodManager) edit.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(edit.getWindowToken(), 0);
    }

    /**
     * An EditText argument picks the EditText overload at compile time; both hide the keyboard
     * attached to the view's window.
     */
    public static void hideKeyboard(TextView edit) {
        InputMethodManager imm = (InputMethodManager) edit.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(edit.getWindowToken(), 0);
    }

    public static void showKeyboard(EditText edit) {
        InputMethodManager imm = (InputMethodManager) edit.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        // Toggles the keyboard globally; edit only supplies the context, not a window or focus.
        imm.toggleSoftInput(0, InputMethodManager.HIDE_IMPLICIT_ONLY);
    }

    public static void hideKeyboard(Activity context) {
        Window window = null;
        if (context != null) {
            window = context.getWindow();
        }
        if (window != null) {
            // Changes the window's soft input mode instead of calling InputMethodManager; a null
            // activity or window is ignored.
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        }
    }

    public static void hideKeyboardWitoutView(Activity context){
        // Without a focused view there is no window token, so nothing is hidden.
        if (context.getCurrentFocus() != null) {
            InputMethodManager inputMethodManager = (InputMethodManager) context.getSystemService(Activity.INPUT_METHOD_SERVICE);
            inputMethodManager.hideSoftInputFromWindow(context.getCurrentFocus().getWindowToken(), 0);
        }
    }

    public static void showKeyboardWitoutView(Activity context) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        // SHOW_FORCED keeps the keyboard up until it is hidden explicitly.
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
    }

}

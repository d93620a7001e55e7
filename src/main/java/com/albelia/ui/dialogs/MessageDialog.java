/*
 * Shows a one-button message dialog in one of two ways: through MaterialDialogBuilder when the
 * use_material_dialogs resource flag is set, or as this activity, which reads the title, message
 * and button label from intent extras. The static helpers choose the path. onCreate fills the
 * layout, clears titles that contain "error" or "notice", and replaces an empty or generic error
 * message with a no-connection message when the device is offline. The button finishes with the
 * RESULT_OK set at the end of onCreate, while the close view and back press set RESULT_CANCELED
 * first.
 */
package com.albelia.ui.dialogs;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import com.albelia.R;
import com.albelia.utils.FontUtils;

public class MessageDialog extends DialogActivity {

    public static final String EXTRA_TITLE = "title";
    public static final String EXTRA_MESSAGE = "message";
    public static final String EXTRA_BUTTON = "button";

    /**
     * With the material flag set, clickListener goes to the builder. On the activity path it is
     * dropped, and a plain startActivity means no result reaches the caller.
     */
    public static void showMessageDialog(Context context, String title,
                                         String msg, String buttonText, OnDialogClickListener clickListener) {
        if (context.getResources().getBoolean(R.bool.use_material_dialogs)) {
            MaterialDialogBuilder.showMessageDialog(context, title, msg, buttonText, clickListener);
        } else {
            Intent intent = new Intent(context, MessageDialog.class);
            intent.putExtra(EXTRA_TITLE, title);
            intent.putExtra(EXTRA_MESSAGE, msg);
            intent.putExtra(EXTRA_BUTTON, buttonText);
            context.startActivity(intent);
        }
    }

    /**
     * Always opens this activity, whatever the material flag says, so the caller gets RESULT_OK or
     * RESULT_CANCELED under requestCode.
     */
    public static void showMessageDialog(Activity activity, int requestCode,
                                         String title, String msg, String buttonText) {
        Intent intent = new Intent(activity, MessageDialog.class);
        intent.putExtra(EXTRA_TITLE, title);
        intent.putExtra(EXTRA_MESSAGE, msg);
        intent.putExtra(EXTRA_BUTTON, buttonText);
        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * On the material path requestCode is unused and no activity result comes back; only
     * clickListener sees the outcome.
     */
    public static void showMessageDialog(Activity activity, int requestCode,
                                         String title, String msg, String buttonText, OnDialogClickListener clickListener) {
        if (activity.getResources().getBoolean(R.bool.use_material_dialogs)) {
            MaterialDialogBuilder.showMessageDialog(activity, title, msg, buttonText, clickListener);
        } else {
            Intent intent = new Intent(activity, MessageDialog.class);
            intent.putExtra(EXTRA_TITLE, title);
            intent.putExtra(EXTRA_MESSAGE, msg);
            intent.putExtra(EXTRA_BUTTON, buttonText);
            activity.startActivityForResult(intent, requestCode);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The "is_home" flag is read, but getLayout returns the white message layout for both
        // values.
        setContentView(getLayout(getIntent().getBooleanExtra("is_home", false)));
        FontUtils.setFontForChilds((ViewGroup) findViewById(R.id.dialog), FontUtils.Font.PROXIMA_BOLD);
        TextView title = (TextView) findViewById(R.id.title);
        String titleText = getIntent().getStringExtra(EXTRA_TITLE);
        // The match is a case-insensitive substring test, so a title such as "Network Error"
        // becomes empty, and so does a null title.
        if (titleText == null || titleText.toLowerCase().contains("error") || titleText.toLowerCase().contains("notice"))
            titleText = "";
        title.setText(titleText);
        setTextFont(title, FontUtils.Font.PROXIMA_REGULAR);
        String messageText = getIntent().getStringExtra(EXTRA_MESSAGE);
        TextView message = (TextView) findViewById(R.id.message);
        // The message is replaced only when offline. Online, an empty message leaves the layout's
        // own text because the guard below skips setText.
        if (TextUtils.isEmpty(messageText) || messageText.equals(getString(R.string.unexpect_error))) {
            if (!isNetworkAvail())
                messageText = getString(R.string.no_connection_error);
        }
        if (!TextUtils.isEmpty(messageText)) {
            message.setTypeface(FontUtils.getFont(this, FontUtils.Font.PROXIMA_REGULAR));
            message.setText(messageText);
        }

        updateValueTextSize(message, 18f, 4);

        setTextFont((TextView) findViewById(R.id.button), FontUtils.Font.BUTTON_FONT);
        TextView button = (TextView) findViewById(R.id.button);
        button.setText(getIntent().getStringExtra(EXTRA_BUTTON));
        button.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Finishing here keeps the RESULT_OK set at the end of onCreate.
                finishMe();
            }
        });
        findViewById(R.id.close).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Overrides the default RESULT_OK before finishing, so the caller can tell close
                // apart from the button.
                setResult(Activity.RESULT_CANCELED);
                finishMe();
            }
        });
        // Set last as the default result for the button path; close and back replace it with
        // RESULT_CANCELED.
        setResult(Activity.RESULT_OK);
        View dialogBox = findViewById(R.id.dialog_box);
        // The layout may lack dialog_box, in which case no entry animation runs.
        if (dialogBox != null)
            dialogBox.startAnimation(AnimationUtils.loadAnimation(this, R.anim.abc_slide_in_bottom));
    }

    @Override
    public void finishMe() {
        View dialogBox = findViewById(R.id.dialog_box);
        if (dialogBox != null)
            dialogBox.startAnimation(AnimationUtils.loadAnimation(this, R.anim.abc_slide_out_bottom));
        // finish is called right after the slide-out starts, without waiting for the animation to
        // end.
        finish();
    }

    @Override
    public void onBackPressed() {
        setResult(Activity.RESULT_CANCELED);
        finishMe();
    }

    private int getLayout(boolean isHomeFragment) {
        return R.layout.dialog_message_white;
    }

    /**
     * Returns false when there is no active network or it is not connected, which triggers the
     * no-connection message.
     */
    private boolean isNetworkAvail() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo netInfo = cm.getActiveNetworkInfo();

        return (netInfo != null && netInfo.isConnected());
    }


}

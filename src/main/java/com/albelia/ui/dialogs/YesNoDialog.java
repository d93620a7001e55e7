/*
 * Asks a question with two buttons and reports the answer. When use_material_dialogs is set, show
 * builds a material dialog that reports through the listener. Otherwise it starts this activity
 * for result with the texts as extras, and the caller reads RESULT_OK, RESULT_NO or
 * RESULT_CANCELED in onActivityResult for requestCode. onCreate fills or hides the views from the
 * extras and slides the box in; the buttons and back press all close through finishMe, which
 * slides it out.
 */
package com.albelia.ui.dialogs;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import com.albelia.R;
import com.albelia.utils.FontUtils;
import com.albelia.utils.FontUtils.Font;

/**
 * Dialog with variable title / message / Yes / No buttons
 */
public class YesNoDialog extends DialogActivity {
	public static final String EXTRA_TITLE		= "title";
	public static final String EXTRA_MESSAGE	= "message";
	public static final String EXTRA_YES_BUTTON	= "yes_button";
	public static final String EXTRA_NO_BUTTON	= "no_button";

	/**
	 * Distinct from RESULT_OK (-1) and RESULT_CANCELED (0), so the caller can tell No apart from a
	 * dismissal.
	 */
	public static final int RESULT_NO			= -5;


	public static void show(final Context context, final int requestCode, final String title, final String msg,
							final String yesBtn, final String noBtn, final OnDialogClickListener listener) {
        if (context.getResources().getBoolean(R.bool.use_material_dialogs)) {
            MaterialDialogBuilder.showYesNoDialog(context, title, msg, yesBtn, noBtn, listener);
        } else {
            // This path casts context to Activity, so the caller must pass an Activity; the answer
            // comes back as a result code instead of through listener.
            Intent intent = new Intent(context, YesNoDialog.class);
            intent.putExtra(EXTRA_TITLE, title);
            intent.putExtra(EXTRA_MESSAGE, msg);
            intent.putExtra(EXTRA_YES_BUTTON, yesBtn);
            intent.putExtra(EXTRA_NO_BUTTON, noBtn);
            ((Activity) context).startActivityForResult(intent, requestCode);
        }
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(getLayout());

		// Bold is applied to every child first; the title, message and buttons are then given
		// their own fonts below.
		FontUtils.setFontForChilds((ViewGroup) findViewById(R.id.dialog), Font.PROXIMA_BOLD);

		TextView title = (TextView) findViewById(R.id.title);
		String titleText = getIntent().getStringExtra(EXTRA_TITLE);
		title.setText(titleText);
		setTextFont(title, Font.PROXIMA_REGULAR);

		// A null or empty title hides the view.
		if (TextUtils.isEmpty(titleText)) {
			title.setVisibility(View.GONE);
		}

		TextView message = (TextView) findViewById(R.id.message);

		// The message view is checked for null because a layout may lack it; an empty or null
		// message hides it.
		if (message != null) {
			String messageText = getIntent().getStringExtra(EXTRA_MESSAGE);
			if (!TextUtils.isEmpty(messageText)) {
				message.setTypeface(FontUtils.getFont(this, FontUtils.Font.PROXIMA_REGULAR));
				message.setText(messageText);
			} else {
				message.setVisibility(View.GONE);
			}
		}

		setTextFont(((TextView) findViewById(R.id.yes)), Font.BUTTON_FONT);
		TextView yes = ((TextView) findViewById(R.id.yes));
		yes.setText(getIntent().getStringExtra(EXTRA_YES_BUTTON));
		yes.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {
				setResult(RESULT_OK);
				finishMe();
			}
		});

		setTextFont(((TextView) findViewById(R.id.no)), Font.BUTTON_FONT);
		TextView no = ((TextView) findViewById(R.id.no));
		no.setText(getIntent().getStringExtra(EXTRA_NO_BUTTON));
		no.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {
				setResult(RESULT_NO);
				finishMe();
			}
		});
		// Default result, replaced only by a button click, so a back press or any other finish
		// reports RESULT_CANCELED.
		setResult(RESULT_CANCELED);

		View dialogBox = findViewById(R.id.dialog_box);
		if (dialogBox != null) {
			dialogBox.startAnimation(AnimationUtils.loadAnimation(this, R.anim.abc_slide_in_bottom));
		}
	}

	@Override
	public void finishMe() {
		View dialogBox = findViewById(R.id.dialog_box);
		if (dialogBox != null) {
			dialogBox.startAnimation(AnimationUtils.loadAnimation(this, R.anim.abc_slide_out_bottom));
		}
		finish();
	}

	/**
	 * Back goes through finishMe for the slide-out while keeping RESULT_CANCELED.
	 */
	@Override public void onBackPressed() {
		finishMe();
	}

	protected int getLayout() {
		// The "is_home" extra, false when absent, picks the white layout; show never sets it.
		return getIntent().getBooleanExtra("is_home", false) ? R.layout.dialog_yesno_white : R.layout.dialog_yesno;
	}
}

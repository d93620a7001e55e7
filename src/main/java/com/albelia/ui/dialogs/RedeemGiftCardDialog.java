/*
 * Collects a gift card code in mEdit. OK returns non-empty text under RESULT_CODE with RESULT_OK.
 * Empty input instead shakes the message label and turns it red for one second. Cancel and back
 * set RESULT_CANCELED. The keyboard is shown on create and hidden in onPause, and dialog_box
 * slides in on create and out in finishMe.
 */
package com.albelia.ui.dialogs;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.TextView;

import com.albelia.R;
import com.albelia.utils.FontUtils;
import com.albelia.utils.KeyboardUtils;

public class RedeemGiftCardDialog extends DialogActivity {

	public static final String RESULT_CODE = "code";
	/**
	 * Assigned in onCreate after the OK listener is created; the listener reads it only on click,
	 * by then it is set.
	 */
	private EditText mEdit;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_gift_card_redeem);
		FontUtils.setFontForChilds((ViewGroup) findViewById(R.id.dialog), FontUtils.Font.PROXIMA_REGULAR);
		TextView yes = (TextView) findViewById(R.id.ok_btn);
		yes.setTypeface(FontUtils.getFont(this, FontUtils.Font.BUTTON_FONT));
		yes.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				String text = mEdit.getText().toString();
				// Only zero-length text counts as empty, so whitespace-only input is returned as a
				// code.
				if (TextUtils.isEmpty(text)) {
					onInputError();
		        } else {
			        Intent intent = new Intent();
			        intent.putExtra(RESULT_CODE, mEdit.getText().toString());
		        	setResult(Activity.RESULT_OK, intent);
					finishMe();
		        }
			}
		});
		TextView no = (TextView) findViewById(R.id.cancel_btn);
		no.setTypeface(FontUtils.getFont(this, FontUtils.Font.BUTTON_FONT));
		no.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Set explicitly even though onCreate already defaults to RESULT_CANCELED.
				setResult(Activity.RESULT_CANCELED);
				finishMe();
			}
		});
		mEdit = (EditText) findViewById(R.id.edit_box);
		mEdit.addTextChangedListener(new TextWatcher() {

			// Any typing resets the message colour at once, ending the red error colour before its
			// one-second timer.
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				((TextView) findViewById(R.id.message)).setTextColor(
						getResources().getColor(R.color.dialog_edit_text_text_color));
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});
		// Default result for any exit that sets none, such as finishing without a click.
		setResult(RESULT_CANCELED);
		// Paired with the hide call in onPause so the keyboard does not outlive the dialog.
		KeyboardUtils.showKeyboardWitoutView(this);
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
		// finish follows the slide-out immediately, without waiting for it to complete.
		finish();
	}

	@Override
	public void onBackPressed() {
		setResult(Activity.RESULT_CANCELED);
		finishMe();
	}

	@Override
	protected void onPause() {
		// Hidden before super.onPause while the window is still in front.
		KeyboardUtils.hideKeyboardWitoutView(this);
		super.onPause();
	}

	/**
	 * Shakes and reddens the message label to flag empty input, leaving the dialog open.
	 */
	private void onInputError() {
		final TextView msg = ((TextView) findViewById(R.id.message));
		Animation shake = AnimationUtils.loadAnimation(this, R.anim.shake);
		msg.startAnimation(shake);
		msg.setTextColor(Color.RED);
		// Created in a click handler, so it posts to the main thread; after 1000 ms it restores
		// the label colour.
		Handler handler = new Handler();
		handler.postDelayed(new Runnable() {

			@Override
			public void run() {
				msg.setTextColor(getResources().getColor(R.color.dialog_edit_text_text_color));
				
			}
		}, 1000);
	}
}

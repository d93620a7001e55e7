/*
 * Collects a four-character code in an activity styled as a dialog and returns it to the caller.
 * Typing goes into one EditText, whose watcher mirrors the text length onto four placeholder
 * TextViews. Once the length reaches exactly four, the watcher calls onContinue, which hands the
 * text back as the RESULT_CODE extra with RESULT_OK. The forgot-password link returns
 * RESULT_FORGOT_PASSWORD, while the close button and the back key leave the RESULT_CANCELED that
 * onCreate sets. Every exit goes through finishMe, which starts a slide-out animation and then
 * finishes.
 */
package com.albelia.ui.dialogs;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.TextView;

import com.albelia.R;
import com.albelia.utils.FontUtils;
import com.albelia.utils.KeyboardUtils;

import java.util.ArrayList;
import java.util.List;

@SuppressLint("NewApi")
public class EnterPasswordDialog extends DialogActivity{
	
	public static final int RESULT_NOT_REGISTERED = -2;
	public static final int RESULT_WRONG_PASSWORD = -3;
	public static final int RESULT_FORGOT_PASSWORD = -4;
	public static final String EXTRA_TITLE = "title";
	
	public static final String RESULT_CODE = "code";

	private EditText mPassword;
	/**
	 * initNums fills this list in num0..num3 order. translateToNums indexes positions 0 to 3, so
	 * it needs all four entries present.
	 */
	private List<TextView> mNums = new ArrayList<TextView>(4);
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(getLayout(getIntent().getBooleanExtra("is_home", false)));
		FontUtils.setFontForChilds((ViewGroup)findViewById(R.id.dialog), FontUtils.Font.PROXIMA_BOLD);
		// Runs before the watcher is attached, so mNums is full before the first text change
		// reaches translateToNums.
		initNums();
		mPassword = (EditText)findViewById(R.id.password);
		mPassword.setTypeface(FontUtils.getFont(this, FontUtils.Font.PROXIMA_REGULAR));
		mPassword.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}
			
			@Override
			public void afterTextChanged(Editable s) {
				String numberAsString = s.toString();
				translateToNums(numberAsString);
				// Only a length of exactly four submits; shorter input just updates the
				// placeholders.
				if (numberAsString.length() == 4)
					onContinue();
			}
		});
		
		
	TextView title = (TextView)findViewById(R.id.title);
	
	if (getResources().getBoolean(R.bool.bold_title_password_dialog))
		title.setTypeface(FontUtils.getFont(this, FontUtils.Font.PROXIMA_BOLD));
	else
		setTextFont(title, FontUtils.Font.PROXIMA_REGULAR);
		if(getIntent().hasExtra(EXTRA_TITLE)){
			title.setText(getIntent().getStringExtra(EXTRA_TITLE));
		}
		((TextView)findViewById(R.id.text)).setVisibility(View.GONE);
		setTextFont((TextView)findViewById(R.id.forgot_password), FontUtils.Font.PROXIMA_REGULAR);
		FontUtils.setUnderlineText((TextView)findViewById(R.id.forgot_password), getString(R.string.forgot_password_check));
		findViewById(R.id.forgot_password).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				setResult(RESULT_FORGOT_PASSWORD);
				finishMe();
			}
		});
		findViewById(R.id.close_dialog).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				KeyboardUtils.hideKeyboard(mPassword);
				finishMe();
			}
		});
		// Default result, so closing through the X button or back reports RESULT_CANCELED, since
		// neither of those paths sets a result.
		setResult(RESULT_CANCELED);
		
		View dialogBox = findViewById(R.id.dialog_box);
        if (dialogBox != null)
            dialogBox.startAnimation(AnimationUtils.loadAnimation(this, R.anim.abc_slide_in_bottom));
	}
	
	@Override
	public void finishMe() {
        View dialogBox = findViewById(R.id.dialog_box);
        if (dialogBox != null)
            dialogBox.startAnimation(AnimationUtils.loadAnimation(this, R.anim.abc_slide_out_bottom));
		finish();
	}
	
	@Override
	public void onBackPressed() {
		finishMe();
	}
	
	private int getLayout(boolean isHomeFragment){
		return R.layout.dialog_enter_password;
	}
	
	/**
	 * Hides the keyboard first, then returns the typed text as RESULT_CODE with RESULT_OK. An
	 * empty field reports RESULT_CANCELED instead.
	 */
	private void onContinue(){
		KeyboardUtils.hideKeyboard(mPassword);
		if (!TextUtils.isEmpty(mPassword.getText().toString())) {
			Intent data = new Intent();
			data.putExtra(RESULT_CODE, mPassword.getText().toString());
			setResult(RESULT_OK,data);
			finishMe();
		} else {
			setResult(RESULT_CANCELED);
			finishMe();
		}
	}
	
	private void initNums(){
		
		TextView num0 = (TextView)findViewById(R.id.num0);
		TextView num1 = (TextView)findViewById(R.id.num1);
		TextView num2 = (TextView)findViewById(R.id.num2);
		TextView num3 = (TextView)findViewById(R.id.num3);
		mNums.add(num0);
		mNums.add(num1);
		mNums.add(num2);
		mNums.add(num3);
		for (int i=0; i<mNums.size(); i++)
			setTextFont(mNums.get(i), FontUtils.Font.MENLO_REGULAR);
	}

	/**
	 * Masks the input by position: for "12" the placeholders read "*", "*", "-", "-". Characters
	 * beyond the fourth are not shown.
	 */
	private void translateToNums(String number){
		
		for(int i = 0; i < 4; i++){
			
			TextView currChar = mNums.get(i);
			if(i < number.length()){
				currChar.setText("*");
			}else{
				currChar.setText("-");
			}
		}
	}
}

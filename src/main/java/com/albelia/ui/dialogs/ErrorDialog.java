/*
 * Shows an error or notice message with one button, either as a material dialog or by launching
 * this class as a dialog-styled activity; the use_material_dialogs resource picks which. The
 * static show overloads normalise the message, turning an empty one into a connectivity-dependent
 * error string. They then pack the title, message, button label and an optional enlarged-text
 * range into intent extras and start the activity, with or without a request code. onCreate
 * unpacks those extras, repeats the title and message normalisation, applies the size left in the
 * static messageTextSize, and reveals the box after a delay. The button answers RESULT_OK and the
 * close control answers RESULT_CANCELED.
 */
package com.albelia.ui.dialogs;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.RelativeSizeSpan;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import com.albelia.R;
import com.albelia.utils.FontUtils;

public class ErrorDialog extends DialogActivity {

	public static final String EXTRA_BUTTON = "button";
	public static final String EXTRA_TITLE = "title";
	public static final String EXTRA_MESSAGE_1 = "message_1";
	public static final String START_BIGGER_TEXT = "start_bigger_text";
    public static final String END_BIGGER_TEXT = "end_bigger_text";
    public static final String MULL_TEXT = "mull_text";
    
    /**
     * Sentinel meaning "no enlarged range". The span is applied only when start, end and
     * multiplier all differ from it.
     */
    public static final int NO_SPANNABLE_TEXT = -999;
	
	private static final int DEFULT_MESSAGE_TEXT_SIZE = 18;

	/**
	 * Static handoff from show to onCreate, because the size is not put in the intent. Each show
	 * call overwrites it, so the size in effect is whatever the most recent call set. The
	 * request-code overloads reset it to 18.
	 */
	private static int messageTextSize = 18;

	public static void show(Context context, String title, String message, String okText, String bellowOKText){
		show(context, title, message, okText, bellowOKText, DEFULT_MESSAGE_TEXT_SIZE);
	}

	/**
	 * Enlarges part of the message. For example, with start 0, end 5 and multiplier 1.5, the first
	 * five characters are drawn at one and a half times the message size.
	 */
	public static void show(Context context, String title, String message, String okText, int startBiggerText, int endBiggerText, float mullText){
		show(context, title, message, okText, null, DEFULT_MESSAGE_TEXT_SIZE, startBiggerText, endBiggerText, mullText);
	}
	
	public static void show(Context context, String title, String message, String okText, String bellowOKText, int textSize){
		show(context, title, message, okText, bellowOKText, textSize, NO_SPANNABLE_TEXT, NO_SPANNABLE_TEXT, NO_SPANNABLE_TEXT);
	}

	/**
	 * Titles containing "error" or "notice" in any letter case are blanked, which later hides the
	 * header. The three span values are forwarded only when all of them are set.
	 */
	public static void show(Context context, String title, String message, String okText, String bellowOKText, int textSize, int startBiggerText, int endBiggerText, float mullText){
		messageTextSize = textSize;
		if (context != null){

			String correctMessage = getCorrectMessage(context, message);
			if(title.toLowerCase().contains("error") || title.toLowerCase().contains("notice")){
				title = "";
			}

			if (context.getResources().getBoolean(R.bool.use_material_dialogs)){
				MaterialDialogBuilder.showErrorDialog(context, title, correctMessage, okText, null);
			} else {
				Intent intent = new Intent(context, ErrorDialog.class);
				intent.putExtra(EXTRA_TITLE, title); 
		    	intent.putExtra(EXTRA_MESSAGE_1, correctMessage);
				intent.putExtra(EXTRA_BUTTON, okText);
				if (((startBiggerText != NO_SPANNABLE_TEXT) && (endBiggerText != NO_SPANNABLE_TEXT) && (mullText != NO_SPANNABLE_TEXT))){
					intent.putExtra(START_BIGGER_TEXT, startBiggerText);
					intent.putExtra(END_BIGGER_TEXT, endBiggerText);
					intent.putExtra(MULL_TEXT, mullText);
				}
		    	context.startActivity(intent);
		    	// The fade transition can only be overridden when the context is an Activity;
		    	// other contexts get the default transition.
		    	if (context instanceof Activity)
		    		((Activity) context).overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
			}
		}
	}

	/**
	 * Launches for a result, so the caller gets RESULT_OK or RESULT_CANCELED under returnCode in
	 * onActivityResult. The listener is used only on the material path. Unlike the context-based
	 * overload, the title is passed unchanged and no enlarged range is sent, though onCreate still
	 * blanks "error" and "notice" titles.
	 */
	public static void show(Activity activity, int returnCode, String title, String message, String okText, String bellowOKText, final OnDialogClickListener listener){
		messageTextSize = DEFULT_MESSAGE_TEXT_SIZE;
		if (activity != null){

			String correctMessage = getCorrectMessage(activity, message);

			if (activity.getResources().getBoolean(R.bool.use_material_dialogs)){
				MaterialDialogBuilder.showErrorDialog(activity, title, correctMessage, okText, listener);
			} else {
	    		Intent intent = new Intent(activity, ErrorDialog.class);
	    		intent.putExtra(EXTRA_TITLE, title);
	    		intent.putExtra(EXTRA_MESSAGE_1, correctMessage);
	    		intent.putExtra(EXTRA_BUTTON, okText);
	    		activity.startActivityForResult(intent, returnCode);
	    		activity.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
			}
		}
	}
	
	/**
	 * Behaves like the previous overload, with the parameters reordered and no below-button text.
	 */
	public static void show(int returnCode, Activity activity, String title, String message, String okText, final OnDialogClickListener listener){
		messageTextSize = DEFULT_MESSAGE_TEXT_SIZE;
		if (activity != null){

			String correctMessage = getCorrectMessage(activity, message);
			
			if (activity.getResources().getBoolean(R.bool.use_material_dialogs)){
				MaterialDialogBuilder.showErrorDialog(activity, title, correctMessage, okText, listener);
			} else {
				Intent intent = new Intent(activity, ErrorDialog.class);
				intent.putExtra(EXTRA_TITLE, title);
				intent.putExtra(EXTRA_MESSAGE_1, correctMessage);
				intent.putExtra(EXTRA_BUTTON, okText);
				activity.startActivityForResult(intent, returnCode);
				activity.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
			}
		}
	}

	/**
	 * Returns msg unchanged unless it is null or empty. In that case it picks the unexpected-error
	 * text when an active network is connected, and the no-connection text otherwise.
	 */
	private static String getCorrectMessage(Context context, String msg){
		if (TextUtils.isEmpty(msg)) {
			ConnectivityManager cm = (ConnectivityManager) context
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo netInfo = cm.getActiveNetworkInfo();

			if (netInfo != null && netInfo.isConnected()) {
				msg = context.getResources().getString(R.string.unexpect_error);
			} else {
				msg = context.getResources().getString(
						R.string.no_connection_error);
			}
		}
		return msg;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_alert);
		FontUtils.setFontForChilds((ViewGroup)findViewById(R.id.dialog), 
				FontUtils.Font.PROXIMA_BOLD);
		TextView title = (TextView)findViewById(R.id.title);
		String titleText = getIntent().getStringExtra(EXTRA_TITLE);
		if (titleText.toLowerCase().contains("error") || titleText.toLowerCase().contains("notice"))
			titleText = "";
		title.setText(titleText);
		setTextFont(title, FontUtils.Font.PROXIMA_REGULAR);
		if (titleText.equals(""))
			findViewById(R.id.title_framelayout).setVisibility(View.GONE);
		
		TextView message1 = (TextView)findViewById(R.id.message_1);
		message1.setTypeface(FontUtils.getFont(this, FontUtils.Font.PROXIMA_REGULAR));
		message1.setTextSize(TypedValue.COMPLEX_UNIT_SP, messageTextSize);

		String msg = getIntent().getStringExtra(EXTRA_MESSAGE_1);

		// The unexpected-error text is re-evaluated here too, so a message chosen while online
		// becomes the no-connection text if the network dropped before the activity opened.
		if (TextUtils.isEmpty(msg)
				|| (msg.equals(getString(R.string.unexpect_error)))) {
			if (isNetworkAvail()) {
				msg = getString(R.string.unexpect_error);
			} else {
				msg = getString(R.string.no_connection_error);
			}
		}
        
        int startBiggerText = getIntent().getIntExtra(START_BIGGER_TEXT, NO_SPANNABLE_TEXT);
        int endBiggerText = getIntent().getIntExtra(END_BIGGER_TEXT, NO_SPANNABLE_TEXT);
        // Read as a float because MULL_TEXT was stored with a float value; the int sentinel widens
        // to -999.0 for the comparison below.
        float mullText = getIntent().getFloatExtra(MULL_TEXT, NO_SPANNABLE_TEXT);
        
        if ((startBiggerText != NO_SPANNABLE_TEXT) && (endBiggerText != NO_SPANNABLE_TEXT) && (mullText != NO_SPANNABLE_TEXT)){
        	Spannable span = new SpannableString(msg);
        	// The end index is exclusive, so characters from start to end-1 are enlarged.
        	// EXCLUSIVE_EXCLUSIVE keeps text inserted at either boundary out of the enlarged
        	// range.
        	span.setSpan(new RelativeSizeSpan(mullText), startBiggerText, endBiggerText, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            message1.setText(span);
        } else {
        	message1.setText(msg);	
        }

		setTextFont((TextView)findViewById(R.id.button), FontUtils.Font.BUTTON_FONT);
		TextView button = (TextView)findViewById(R.id.button);
		button.setText(getIntent().getStringExtra(EXTRA_BUTTON));
		button.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				setResult(RESULT_OK);
				finish();
				overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
			}
		});
		findViewById(R.id.close).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				setResult(RESULT_CANCELED);
				finishMe();
				overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
			}
		});
		
		// The box starts invisible and appears with the slide-up animation 500 ms after onCreate
		// posts the runnable.
		final View dialogBox = findViewById(R.id.dialog_box);
        if (dialogBox != null) {
        	dialogBox.setVisibility(View.INVISIBLE);
        	dialogBox.postDelayed(new Runnable() {
				
				@Override
				public void run() {
					View dialogBox = findViewById(R.id.dialog_box);
		            dialogBox.setVisibility(View.VISIBLE);
		            dialogBox.startAnimation(AnimationUtils.loadAnimation(ErrorDialog.this, R.anim.slide_up));
				}
			}, 500);
        }
	}
	
	@Override
	public void finishMe() {
        View dialogBox = findViewById(R.id.dialog_box);
        if (dialogBox != null)
            dialogBox.startAnimation(AnimationUtils.loadAnimation(this, R.anim.abc_slide_out_bottom));
		finish();
	}
	
	/**
	 * True only when there is an active network and it reports itself connected.
	 */
	private boolean isNetworkAvail() {
		ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = cm.getActiveNetworkInfo();
		return netInfo != null && netInfo.isConnected();
	}
	
}

/*
 * Shows a titled dialog with two messages and one button, either as a material dialog or by
 * launching this class as a dialog-styled activity, depending on use_material_dialogs. show packs
 * the title, both messages and the button label into intent extras. onCreate reads them back,
 * hides the first message when it is empty, and returns RESULT_OK when the button is tapped.
 */
package com.albelia.ui.dialogs;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.albelia.R;
import com.albelia.utils.FontUtils;

public class HeaderDialog extends DialogActivity{

	public static final String EXTRA_BUTTON = "button";
	public static final String EXTRA_TITLE = "title";
	public static final String EXTRA_MESSAGE_1 = "message_1";
	public static final String EXTRA_MESSAGE_2 = "message_2";
	
	
	/**
	 * The material path receives only msg2 and the button label; msg1 is not passed there. The
	 * activity is started without a request code, so the caller gets no result back from that
	 * path.
	 */
	public static void show(Context context, String title, String msg1, String msg2, String okText){
		if (context != null){

			if (context.getResources().getBoolean(R.bool.use_material_dialogs)){
				MaterialDialogBuilder.showMessageDialog(context, title, msg2, okText, null);
			} else {
				Intent intent = new Intent(context, HeaderDialog.class);
				intent.putExtra(EXTRA_TITLE, title); 
		    	intent.putExtra(EXTRA_MESSAGE_1, msg1);
		    	intent.putExtra(EXTRA_MESSAGE_2, msg2);
				intent.putExtra(EXTRA_BUTTON, okText);
		    	context.startActivity(intent);
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_header);
		FontUtils.setFontForChilds((ViewGroup)findViewById(R.id.dialog), 
				FontUtils.Font.PROXIMA_BOLD);
		TextView title = (TextView)findViewById(R.id.title);
		String titleText = getIntent().getStringExtra(EXTRA_TITLE);
		title.setText(titleText);
		setTextFont(title, FontUtils.Font.PROXIMA_REGULAR);
		
		TextView message1 = (TextView)findViewById(R.id.message_1);
		message1.setTypeface(FontUtils.getFont(this, FontUtils.Font.PROXIMA_REGULAR));
		String msg = getIntent().getStringExtra(EXTRA_MESSAGE_1);
		
		TextView message2 = (TextView)findViewById(R.id.message_2);
		message2.setTypeface(FontUtils.getFont(this, FontUtils.Font.PROXIMA_REGULAR));
		String msg2 = getIntent().getStringExtra(EXTRA_MESSAGE_2);
		message2.setText(msg2);

		// An empty first message is set to GONE so its view takes no space, while the second
		// message is always set.
		if(!msg.isEmpty()){
			message1.setText(msg);
		}else{
			message1.setVisibility(View.GONE);
		}
		setTextFont((TextView)findViewById(R.id.button), FontUtils.Font.BUTTON_FONT);
		TextView button = (TextView)findViewById(R.id.button);
		button.setText(getIntent().getStringExtra(EXTRA_BUTTON));
		button.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				setResult(RESULT_OK);
				finish();
			}
		});
	}
	
}

/*
 * Shows a full-screen block page that Back cannot dismiss. Its message comes from the database
 * under the key "blockAppMsg", the regular font is applied to the whole layout, and resource flags
 * can make the title and button bold. Its one button opens this app's listing on the Play Store.
 * The font pass runs before the button is set up, so the button's bold typeface is applied after
 * the layout-wide one.
 */
package com.albelia.ui;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.albelia.R;
import com.albelia.utils.FontUtils;
import com.albelia.utils.database.DatabaseHelper;

public class BlockActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.block_page);
		initFont();
		initText();
		initButton();
	}
	/**
	 * Back is swallowed, so the page stays up; the store button is the only action it offers.
	 */
	@Override
	  public void onBackPressed() {
	//      Do nothing
	  }
	
	private void initFont(){
		ViewGroup vg = (ViewGroup) findViewById(R.id.block_page);
		FontUtils.setFontForChilds(vg, FontUtils.Font.PROXIMA_REGULAR);
		
		if (getResources().getBoolean(R.bool.is_block_page_title_should_be_bold)) {
			TextView title = (TextView) findViewById(R.id.block_page_title);
			title.setTypeface(FontUtils.getFont(this, FontUtils.Font.PROXIMA_BOLD));
		}
	}
	private void initButton(){
		final TextView updateBtn = (TextView) findViewById(R.id.block_page_update_btn);
		if (getResources().getBoolean(R.bool.is_block_page_btn_should_be_bold)) {
		updateBtn.setTypeface(FontUtils.getFont(this, FontUtils.Font.PROXIMA_BOLD));
	}
		updateBtn.setText(getString(R.string.block_page_btn));
		 updateBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The link is built from the running app's own package name, so it always points
				// at the listing of the app that is installed.
				final String appPackageName = getApplicationContext().getPackageName();
		        Intent intent = new Intent(Intent.ACTION_VIEW);
		        intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName));
		        startActivity(intent);
			}
		});
	}
	private void initText(){
		String text = DatabaseHelper.getInstance(this).getAppStringRepo().getDataByAppStringKey("blockAppMsg");
	    TextView txtvieText = (TextView) findViewById(R.id.block_page_text_view);
	    txtvieText.setText(text);
		
	}
}

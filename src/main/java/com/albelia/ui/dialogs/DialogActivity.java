/*
 * Sets the "opened_dialog" boolean preference to true each time a subclass resumes.
 */
package com.albelia.ui.dialogs;

import com.albelia.Pref;
import com.albelia.ui.BaseActivity;

public class DialogActivity extends BaseActivity{
	
	public static final String EXTRA_ISHOME = "is_home";
	
	@Override
	protected void onResume() {

		super.onResume();
        
		Pref.setPrefBoolean("opened_dialog", true);
	}
	
}

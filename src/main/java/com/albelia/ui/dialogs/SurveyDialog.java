/*
 * Shows a rating dialog and posts the rating to the server through SendFeedback. getLayout uses a
 * resource flag to pick one of two layouts: a two-row stars layout, or one star row with optional
 * yes/no buttons, texts and a comment box. onCreate wires only the views of the chosen layout.
 * Clicks keep their state in mRating, mRatingSecondLine and comment. The done button runs
 * sendFeedback, which settles the final comment and shows SendFeedbackLoader; the request result
 * either closes the dialog or shows an error dialog.
 */
package com.albelia.ui.dialogs;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.albelia.Pref;
import com.albelia.R;
import com.albelia.api.methods.table.SendFeedback;
import com.albelia.ui.HomeActivity;
import com.albelia.ui.fragments.table.ConfirmationFragment;
import com.albelia.utils.FontUtils;
import com.albelia.utils.FontUtils.Font;

public class SurveyDialog extends DialogActivity {

	public static final String EXTRA_BID 						= "bid";

	/**
	 * Set by getLayout, so it is only valid after setContentView(getLayout()) in onCreate; true
	 * means the two-row stars layout.
	 */
	private boolean isStarsLayout;
	/**
	 * Rating of the main star row, 1 to 5 after a click; it starts from the
	 * survey_stars_default_location integer resource.
	 */
	private int mRating;
	/**
	 * Rating of the second star row in the stars layout; it is 0 until a star is clicked and is
	 * sent as the comment text.
	 */
	private int mRatingSecondLine;
	/**
	 * Text sent with the rating: "Yes" or "No" from the buttons, the typed comment, or, in the
	 * stars layout, the second-row rating.
	 */
	private String comment;
	private ImageView[] mStars;
	private ImageView[] mStarsSecondLine;

	private TextView yesBtn;
	private TextView noBtn;
	private final String YES_COMMENT 							= "Yes";
	private final String NO_COMMENT 							= "No";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// getLayout must run here first because it sets isStarsLayout, which the branch below
		// reads.
		setContentView(getLayout());

		FontUtils.setFontForChilds((ViewGroup) findViewById(R.id.dialog_survey), Font.PROXIMA_REGULAR);

		initSendBtn();

		// The yes/no views exist only in the non-stars layout, and the second star row and its
		// texts only in the stars layout, so each branch touches only its own ids.
		if(!isStarsLayout){
			initViews();
			setTextViews();
			initBtns();
			chooseIfViewShouldShow();
		}
		else{
			initTextViews();
			initSecondStars();
		}
		// Both layouts share the main star row with ids rating_1 to rating_5, so it is wired after
		// either branch.
		initStars();
	}

	private void initSendBtn(){
		TextView doneBtn = ((TextView) findViewById(R.id.payment_confirmed_done_btn));

		if (getResources().getBoolean(R.bool.bold_buttons)) {
			doneBtn.setTypeface(FontUtils.getFont(this,Font.PROXIMA_BOLD));
		} else {
			setTextFont(doneBtn, Font.PROXIMA_REGULAR);
		}

		doneBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					sendFeedback();
				}
			});
	}

	private void initTextViews(){
		String feedbackTxt1		= getAppStringValue("FeedbackText1");
		String feedbackTxt2 	= getAppStringValue("FeedbackText2");

		((TextView) findViewById(R.id.survey_dialog_rate_text_tv)).setText(feedbackTxt1);
		((TextView) findViewById(R.id.survey_dialog_rate_experience_text_tv)).setText(feedbackTxt2);
	}

	/**
	 * Each resource flag that is false hides its section with GONE, so the section takes no space;
	 * the text below the stars is filled only when it is shown.
	 */
	private void chooseIfViewShouldShow(){
		if(!getResources().getBoolean(R.bool.should_show_yes_no_quesion_survey_dialog))
			findViewById(R.id.survey_dialog_yes_no_question).setVisibility(View.GONE);

		if(!getResources().getBoolean(R.bool.should_show_text_below_stars))
			findViewById(R.id.survey_dialog_text_below_stars).setVisibility(View.GONE);
		else
			initTextBelowStars();

		if(!getResources().getBoolean(R.bool.should_show_edit_text_below_stars))
			findViewById(R.id.survey_dialog_edit_text_below_stars).setVisibility(View.GONE);
	}

	private void initTextBelowStars() {
		String msg = getAppStringValue("FeedbackText");
		((TextView) findViewById(R.id.survey_dialog_text_view_below_stars)).setText(msg);
	}

	/**
	 * With should_go_to_home_on_survey_end set, the home activity is brought up with CLEAR_TOP,
	 * which removes activities above an existing instance of it; otherwise the caller gets
	 * ConfirmationFragment.RESULT_CLOSE. The dialog finishes in both cases.
	 */
	private void close(){
		if (getResources().getBoolean(R.bool.should_go_to_home_on_survey_end)) {
			Intent intent = new Intent(this, HomeActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(intent);
			overridePendingTransition(R.anim.abc_slide_in_bottom, R.anim.hold);
		} else {
			setResult(ConfirmationFragment.RESULT_CLOSE);
		}
		finish();
	}

	/**
	 * Highlights the tapped button, dims the other, and sets comment by identity with yesBtn, so
	 * tapping yes gives "Yes" and tapping no gives "No".
	 */
	private void setChoiseBtn(TextView selectedBtn, TextView unselectedBtn){
		selectedBtn.setBackgroundResource(R.drawable.selected_circle);
		selectedBtn.setTextColor(getResources().getColor(R.color.white));
		unselectedBtn.setBackgroundResource(R.drawable.unselected_circle);
		unselectedBtn.setTextColor(getResources().getColor(R.color.survey_unselected_button_text_color));

		comment = NO_COMMENT;
		if (selectedBtn == yesBtn) {
			comment = YES_COMMENT;
		}
	}

	private void initBtns() {
		// Empty until a button is tapped, so sending without a choice sends an empty comment
		// unless the comment box replaces it.
		comment = "";
		yesBtn.setOnClickListener(new View.OnClickListener() {
			@Override
				public void onClick(View v) {
					setChoiseBtn(yesBtn, noBtn);
				}
			});

		noBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					setChoiseBtn(noBtn, yesBtn);
				}
			});
	}

	private void setTextViews(){
		String surveyDialogText = "";
		TextView tv = (TextView) findViewById(R.id.survey_dialog_rate_text_tv);

		setTextFont((TextView) findViewById(R.id.title), Font.PROXIMA_REGULAR);
		setTextFont(tv, Font.PROXIMA_REGULAR);

		TextView surveyDialogRateWithTv = (TextView) findViewById(R.id.survey_dialog_rate_using_tv);
		setTextFont(surveyDialogRateWithTv, Font.PROXIMA_REGULAR);

		if(getResources().getBoolean(R.bool.survey_bold_buttons)) {
			setTextFont(yesBtn, Font.PROXIMA_BOLD);
			setTextFont(noBtn, Font.PROXIMA_BOLD);
		} else {
			setTextFont(yesBtn, Font.PROXIMA_REGULAR);
			setTextFont(noBtn, Font.PROXIMA_REGULAR);
		}

		// Three texts are checked in order: the fixed string without the business name, then the
		// app's FeedbackText1 with FeedbackText on the second line, then rate_text_1, the app name
		// and rate_text_2 joined by single spaces.
		if (getResources().getBoolean(R.bool.show_show_name_of_business)) {
			surveyDialogText = getString(R.string.survey_dialog_without_business_name);
		} else if(getResources().getBoolean(R.bool.should_get_survey_text_from_feedback)){
			String feedbackTxt1		= getAppStringValue("FeedbackText1");
			String feedbackTxt 		= getAppStringValue("FeedbackText");

			surveyDialogText = feedbackTxt1;

			surveyDialogRateWithTv.setText(feedbackTxt);
		} else {
			surveyDialogText = getString(R.string.survey_dialog_rate_text_1) +" "+ getString(R.string.app_name) + " " + getString(R.string.survey_dialog_rate_text_2);
		}

		tv.setText(surveyDialogText);
	}

	private void initViews(){
		yesBtn = ((TextView) findViewById(R.id.yes_btn));
		noBtn = ((TextView) findViewById(R.id.no_btn));
	}

	private void initSecondStars(){
		// The second row starts with no star selected, unlike the main row, which has a default.
		mRatingSecondLine = 0;
		mStarsSecondLine = new ImageView[5];

		mStarsSecondLine[0] = ((ImageView) findViewById(R.id.rating_experience_1));
		mStarsSecondLine[1] = ((ImageView) findViewById(R.id.rating_experience_2));
		mStarsSecondLine[2] = ((ImageView) findViewById(R.id.rating_experience_3));
		mStarsSecondLine[3] = ((ImageView) findViewById(R.id.rating_experience_4));
		mStarsSecondLine[4] = ((ImageView) findViewById(R.id.rating_experience_5));

		for (int i = 0; i < mStarsSecondLine.length; i++) {
			// Each star's tag holds its 0-based index, so one listener body can tell which star
			// was clicked.
			mStarsSecondLine[i].setTag(Integer.valueOf(i));
			mStarsSecondLine[i].setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					selectStarSecondLine(((Integer) v.getTag()).intValue());
				}
			});
			mStarsSecondLine[i].setImageResource(R.drawable.star_unselected);
		}
	}

	private void initStars() {
		mRating = getResources().getInteger(R.integer.survey_stars_default_location);
		mStars = new ImageView[5];

		mStars[0] = ((ImageView) findViewById(R.id.rating_1));
		mStars[1] = ((ImageView) findViewById(R.id.rating_2));
		mStars[2] = ((ImageView) findViewById(R.id.rating_3));
		mStars[3] = ((ImageView) findViewById(R.id.rating_4));
		mStars[4] = ((ImageView) findViewById(R.id.rating_5));

		for (int i = 0; i < mStars.length; i++) {
			mStars[i].setTag(Integer.valueOf(i));
			mStars[i].setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					selectStar(((Integer) v.getTag()).intValue());
				}
			});

			// Stars below the default count are shown selected; for example, a default of 3 fills
			// indexes 0, 1 and 2 and leaves 3 and 4 empty.
			if (i < mRating) {
				mStars[i].setImageResource(R.drawable.star_selected);
			} else {
				mStars[i].setImageResource(R.drawable.star_unselected);
			}
		}
	}

	/**
	 * The index is 0-based and the rating 1-based: clicking the third star (index 2) sets mRating
	 * to 3, fills stars 0 to 2 and clears 3 and 4.
	 */
	private void selectStar(int index) {
		mRating = (index + 1);
		for (int i = 0; i <= index; i++) {
			mStars[i].setImageResource(R.drawable.star_selected);
		}
		for (int i = index + 1; i < mStars.length; i++) {
			mStars[i].setImageResource(R.drawable.star_unselected);
		}
	}

	/**
	 * Same fill rule as selectStar, applied to the second row; the resulting 1 to 5 ends up as the
	 * comment in sendFeedback.
	 */
	private void selectStarSecondLine(int index) {
		mRatingSecondLine = (index + 1);
		for (int i = 0; i <= index; i++) {
			mStarsSecondLine[i].setImageResource(R.drawable.star_selected);
		}
		for (int i = index + 1; i < mStars.length; i++) {
			mStarsSecondLine[i].setImageResource(R.drawable.star_unselected);
		}
	}

	private void onFeedbackSent() {
		close();
	}

	private void sendFeedback(){
		// Set before the request, so the flag stays true even when sending fails.
		Pref.setPrefBoolean("should_show_survey_thanks_popup", true);

		// With the comment box on, the typed text replaces any yes/no answer.
		if(getResources().getBoolean(R.bool.should_show_edit_text_below_stars)){
			comment = ((EditText) findViewById(R.id.survey_dialog_comment_edit_text)).getText().toString();
		}

		// In the stars layout this overwrites any earlier comment with the second-row rating as
		// text; for example, 4 becomes "4".
		if(isStarsLayout){
			comment = ""+mRatingSecondLine;
		}

		SendFeedbackLoader dialog = new SendFeedbackLoader(this);
		dialog.show();
	}

	/**
	 * Loader dialog whose doInBackground builds and calls SendFeedback with mRating and comment as
	 * they are at that moment.
	 */
	private class SendFeedbackLoader extends BaseLoader {
		private SendFeedback mMethod;
		private Context context;

		public SendFeedbackLoader(Context context) {
			super(context);
			this.context = context;
		}

		@Override
		protected void doInBackground() {
			mMethod = new SendFeedback(context, mRating, comment);
			mMethod.call();

			// The result is handled only while the loader is still showing. Error code 0 means
			// success and closes through onFeedbackSent; any other code shows ErrorDialog with the
			// method's return string. Both are posted with runOnUiThread so the view work runs on
			// the main thread.
			if (isShowing()) {
				if (mMethod.getErrorCode() == 0) {
					((Activity) context).runOnUiThread(new Runnable() {
							@Override
							public void run() {
								onFeedbackSent();
							}
						});
				}
				else {
					((Activity) context).runOnUiThread(new Runnable() {
							@Override
							public void run() {
								ErrorDialog.show(context, getString(R.string.error), mMethod.getReturnString(),
														 getString(R.string.ok), null);
							}
						});
				}
			}
		}
	}

	/**
	 * Also records the layout choice in isStarsLayout as a side effect, so it must be called
	 * before anything reads that field.
	 */
	public int getLayout() {
		isStarsLayout = getResources().getBoolean(R.bool.should_show_stars_layout);

		return (isStarsLayout) ? R.layout.dialog_rate_biz_stars : R.layout.dialog_rate_biz;
	}
}

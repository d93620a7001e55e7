/*
 * Extends the nearby-business search with a second stage. When the parent reports a business, this
 * class asks the server for a client code for it, then fetches that business's reward list. It
 * reports the outcome to OnDineInResultListener through post. Search failures and code-request
 * failures both arrive as onError, with NO_BUSINESS_FOUND_ERROR used for the first kind. cancel()
 * stops both the parent's business query and the pending code request.
 */
package com.albelia.ui.fragments.dinein;

import android.content.Context;
import android.support.annotation.NonNull;

import com.albelia.Pref;
import com.albelia.api.methods.reward.GetRewardList;
import com.albelia.api.methods.table.GetClientCode;
import com.albelia.data.Business;
import com.albelia.data.Reward;

import java.util.ArrayList;

public class HomeDineInLoader extends NearbyBusinessLoader
{
	private OnDineInResultListener mOnDineInResultListener;

	private GetClientCode mGetClientCode;
	private Business mBusiness;
	private String mCode;
	private GetRewardList mRewardsMethod;

	public static final int ACCOUNT_LOCKED = 1000;
	public static final int WRONG_4_DIGITS_PIN = 26;
	/**
	 * This is the error code passed to onError when the nearby search posts a not-found message.
	 */
	public static int NO_BUSINESS_FOUND_ERROR = -1;
	public static int NO_PAYMENT_METHODS_ERROR = 30;

	public HomeDineInLoader(Context context, String password)
	{
		super(context, password);

		setOnBusinessSearchResultListener(new OnBusinessSearchResultListener()
		{
			@Override
			public void onBusinessNotFound(final String errorMessage)
			{
				if (mOnDineInResultListener != null) {
					post(new Runnable()
					{
						@Override
						public void run()
						{
							mOnDineInResultListener.onError(NO_BUSINESS_FOUND_ERROR, errorMessage);
						}
					});
				}
			}

			@Override
			public void onBusinessFound(Business b, String code)
			{
				// The parent still calls onBusinessFound with a null business when the search is
				// empty or fails. It has already posted onBusinessNotFound in that case, so
				// skipping here avoids a second report.
				if (b != null)
					loadClientCode(b, code);
			}
		});
	}

	public void setOnDineInResultListener(OnDineInResultListener listener)
	{
		mOnDineInResultListener = listener;
	}

	public void cancel()
	{
		super.cancel();
		if (mGetClientCode != null) {
			mGetClientCode.cancel();
			mGetClientCode = null;
		}
	}

	/**
	 * The password argument is the code string the parent stored at construction and handed over
	 * with the business.
	 */
	private void loadClientCode(Business b, String password)
	{
		mBusiness = b;
		mGetClientCode = getGetClientCode(b, password);
		mGetClientCode.call();

		// An error code of 0 means the code request succeeded. Any other value goes to onError
		// together with the server's return string.
		if (mGetClientCode != null && mGetClientCode.getErrorCode() == 0) {
			
			// Each isShowing check stops the work once the loader is dismissed, so a closed dialog
			// gets no callback.
			if (!isShowing())
				return;

			mRewardsMethod = new GetRewardList(getContext(), "" + b.getId());
			mRewardsMethod.call();
			if (!isShowing())
				return;

			// The stored order id is reset to ORDER_CLOSED before the new code is reported.
			Pref.setPrefInt("order_id", Pref.ORDER_CLOSED);

			mCode = mGetClientCode.getReturnString();
			post(new Runnable()
			{
				@Override
				public void run()
				{
					// mGetClientCode is checked again because cancel() sets it to null. That way a
					// load cancelled before the Runnable runs reports nothing.
					if (mOnDineInResultListener != null && mGetClientCode != null)
						mOnDineInResultListener.onCodeRetrieved(mBusiness, mCode,
								mGetClientCode.isPayFull(), mRewardsMethod.getResult());
				}
			});

		} else {
			post(new Runnable()
			{
				@Override
				public void run()
				{
					if (mOnDineInResultListener != null && mGetClientCode != null)
						mOnDineInResultListener.onError(mGetClientCode.getErrorCode(),
								mGetClientCode.getReturnString());
				}
			});
		}
	}

	public interface OnDineInResultListener
	{

		public void onCodeRetrieved(Business b, String code, boolean isPayFull,
				ArrayList<Reward> rewards);

		public void onError(int errorCode, String errorMessage);
	}

	@NonNull
	protected GetClientCode getGetClientCode(Business b, String password)
	{
		// Subclasses can override this to build the request differently. The default passes an
		// empty string as the last argument.
		return new GetClientCode(getContext(), b.getId(), password, "");
	}

}

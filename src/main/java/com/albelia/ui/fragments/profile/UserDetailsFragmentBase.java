/*
 * Abstract base for a profile screen: subclasses supply the layout through getLayout, and the
 * protected entry points open the screens behind it. Each network-backed entry point first calls
 * APIMethod.showNetworkNotAvailError and continues only when it returns false. It then runs its
 * request off the main thread and switches to the result fragment inside runOnUiThread.
 * GetUserDetailsThread keeps the edit-account fragment it builds, so onActivityResult can later
 * pass the update-done result to it. The casts to MainActivity require that activity as host.
 */
package com.albelia.ui.fragments.profile;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.albelia.ObjectBuilder;
import com.albelia.R;
import com.albelia.api.APIMethod;
import com.albelia.api.methods.user.GetGiftCard;
import com.albelia.api.methods.user.GetPaymentMethods;
import com.albelia.api.methods.user.GetUserBalance;
import com.albelia.api.methods.user.GetUserDetails;
import com.albelia.api.utils.CustomAsyncTask;
import com.albelia.data.GiftCard;
import com.albelia.data.PaymentMethod;
import com.albelia.data.UserBalance;
import com.albelia.data.UserDetails;
import com.albelia.ui.FragmentStackActivity;
import com.albelia.ui.MainActivity;
import com.albelia.ui.fragments.BaseFragment;
import com.albelia.ui.fragments.WebViewFragment;
import com.albelia.utils.CancelableThread;

import java.util.ArrayList;

public abstract class UserDetailsFragmentBase extends BaseFragment {

	// ===========================================================
	// Constants
	// ===========================================================

    protected static final String ARG_USER_DETAILS = "user_details";

	// ===========================================================
	// Fields
	// ===========================================================

	private UserDetails mUserDetails;
	/**
	 * Returned by canGoBack. As a Java field it starts false, and in this class only the UI step
	 * of GetCouponsAndCreditsThread sets it to true.
	 */
	protected boolean mCanGoBack;
	/**
	 * Holds the last profile fetch that was started, so onProfileInfo can cancel it before it
	 * starts another.
	 */
	private GetUserDetailsThread mGetUserDetailsThread;

	// ===========================================================
	// Override
	// ===========================================================

	@Override
	public View handleCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflated with attachToRoot false because the fragment machinery attaches the returned
		// view to container itself.
		return inflater.inflate(getLayout(), container, false);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only this request code is forwarded, and only after GetUserDetailsThread has built the
		// edit-account screen. Before that, the result stops here.
		if(requestCode == EditAccountFragment.SHOW_UPDATE_DONE_DIALOG_REQUEST_CODE && editAccountFragment != null){
			editAccountFragment.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	public boolean shouldShowOpenTableBubble(){
		return true;
	}

	// ===========================================================
	// Getter & Setter
	// ===========================================================

	@Override
	protected boolean canGoBack() {
		return mCanGoBack;
	}

	// ===========================================================
	// Methods
	// ===========================================================

	protected abstract int getLayout();

	protected void onProfileInfo() {
		if (!APIMethod
				.showNetworkNotAvailError(getActivity())) {
            // Cancelling the earlier fetch makes its UI step return at the isCancelled check, so a
            // slow earlier response cannot replace the screen after a newer request.
            if (mGetUserDetailsThread != null) {
                mGetUserDetailsThread.cancel();
                mGetUserDetailsThread = null;
            }
            mGetUserDetailsThread = new GetUserDetailsThread(
                    getActivity());
            mGetUserDetailsThread.start();
        }
	}
    /**
     * Set only on the UI thread by GetUserDetailsThread. It stays null until the first successful
     * profile fetch, and the null check in onActivityResult relies on that.
     */
    private EditAccountFragment editAccountFragment;

    /**
     * Fetches the user details on its own thread. On error code 0 it builds the edit-account
     * fragment and switches to it on the UI thread; any other code shows nothing here.
     */
    private class GetUserDetailsThread extends CancelableThread {

            private GetUserDetails mMethod;

            public GetUserDetailsThread(Context context) {
                super(context);
            }

            @Override
            public void run() {
                // If the fragment is detached, this leaves without calling the API and without
                // reaching super.run().
                if(getActivity() == null){
                    return;
                }
                // The host must be a MainActivity; any other activity makes this cast throw.
                MainActivity activity = (MainActivity) getActivity();

                mMethod = new GetUserDetails(
                        activity);

                mMethod.call();
                if (mMethod.getErrorCode() == 0) {
                    final UserDetails ud = mMethod.getResult();
                    // Read again after the blocking call, because the fragment may have been
                    // detached while it ran.
                    final Activity currentActivity = getActivity();
                    if (currentActivity != null) {
                        currentActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Checked on the UI thread, so a cancel from onProfileInfo that
                                // lands between the API call and this point still stops the
                                // switch.
                                if (isCancelled()) {
                                    return;
                                }
                                editAccountFragment = ObjectBuilder.buildEditAccountFragment(ud);
                                switchFragment(editAccountFragment);
                            }
                        });
                    }
                }
                // Reached after both success and failure, but not after the early return above.
                super.run();
            }
        }

    protected void onPaymentMethods() {
		if (!APIMethod
				.showNetworkNotAvailError(getActivity())) {
			loadPaymentMethods();
		}
	}

    protected void onAccountBalance() {
        if (!APIMethod
                .showNetworkNotAvailError(getActivity())) {
            loadAccountBalance();
        }
    }

	int count = 0;

    protected void onHistory() {
        if (!APIMethod
                .showNetworkNotAvailError(getActivity())) {
            replaceFragment(ObjectBuilder.buildHistoryFragment());
        }
    }

	/**
	 * Looks up the page URL under the key "FAQ" and opens it through onContentPage with the FAQ
	 * title, so the detach and network checks there apply to it.
	 */
	protected void onFAQ() {
		String url = getPageContentValue("FAQ");

		onContentPage(getResources().getString(R.string.app_faq), url);
	}

	/**
	 * Both hooks do nothing in this class; a subclass overrides them to act.
	 */
	protected void onAbout(){}

    protected void onLogout(){}


    protected void onContentPage(String title, String url) {
		if (getActivity() == null
				|| APIMethod.showNetworkNotAvailError(getActivity())) {
			return;
		}
        // The only switchFragment call in this class that passes a transition, here the fade.
        switchFragment(WebViewFragment.newInstance(title, url), FragmentStackActivity.TRANS_FADE);
	}

    /**
     * Loads the balance and, when the should_load_gift_card flag is set, the gift cards too. On
     * the UI thread it then hides the loader, enables back navigation, unlocks the header and
     * opens CouponsAndBalanceFragment.
     */
    protected class GetCouponsAndCreditsThread extends CancelableThread {

		private UserBalance userBalance;
		private ArrayList<GiftCard> giftCards;

		public GetCouponsAndCreditsThread(Context context) {
			super(context, false);
		}

		@Override
		public void run() {

			GetUserBalance method = new GetUserBalance(getActivity());
			method.call();
			userBalance = method.getResult();
			// A cancel after the balance call skips the gift-card request, and the check below
			// then skips the UI update as well.
			if (!isCancelled() && getBooleanRes(R.bool.should_load_gift_card)) {
				GetGiftCard giftCardMethod = new GetGiftCard(
						getActivity());
				giftCardMethod.call();
				giftCards = giftCardMethod.getResult();
			}

			if (!isCancelled()) {
				final Activity activity = getActivity();
				if (activity != null) {
					activity
					.runOnUiThread(new Runnable() {

						@Override
						public void run() {
							((MainActivity) getActivity()).showLoader(false);
							mCanGoBack = true;
							if (getHeader() != null) {
								getHeader().lockHeader(false);
							}
							// Reads the same flag as the fetch step, so giftCards is passed only
							// on the branch where that step could have filled it.
							if (getBooleanRes(R.bool.should_load_gift_card)) {
								switchFragment(CouponsAndBalanceFragment
										.newInstance(userBalance,
												giftCards));
							} else {
								switchFragment(CouponsAndBalanceFragment
										.newInstance(userBalance));
							}
						}
					});
				}
			}

			super.run();
		}
	}


	/**
	 * Shows the loader and fetches payment methods through CustomAsyncTask. In onDone it hides the
	 * loader and picks the next screen.
	 */
	private void loadPaymentMethods() {
		if (getActivity() == null)
			return;
		showLoader(true);
		new CustomAsyncTask(new GetPaymentMethods(
				getActivity(), 0, false, 0), new CustomAsyncTask.DoneListener() {

			@Override
			public void onDone(APIMethod apiMethod) {
				ArrayList<PaymentMethod> paymentMethods = null;
				// Any nonzero error code leaves paymentMethods null, and that null goes on to the
				// branch below.
				if (apiMethod.getErrorCode() == 0) {
					paymentMethods = ((GetPaymentMethods) apiMethod)
							.getResult();
				}
				// Returns before showLoader(false) when the fragment is detached, since there is
				// no screen left to update.
				if (getActivity() == null) {
					return;
				}
				showLoader(false);
                // When is_portuguese is set, an error or an empty list opens AddCardFragment; for
                // example, error code 0 with zero methods goes there. Without the flag, the list,
                // which may be null, goes to EditPaymentFragment.
                if(getBooleanRes(R.bool.is_portuguese) && (paymentMethods == null || paymentMethods.size() == 0)){
                    switchFragment(AddCardFragment.newInstance());
                }else {
                    switchFragment(EditPaymentFragment.newInstance(
                            mUserDetails, paymentMethods));
                }
			}
		}).execute();
	}

    /**
     * Runs on a plain Thread, so nothing can cancel it. The only guard is the activity null check
     * after the call.
     */
    private void loadAccountBalance() {
        ((MainActivity)getActivity()).showLoader(true);
        new Thread(new Runnable() {
            private UserBalance mUserBalance;

            @Override
            public void run() {
                GetUserBalance method = new GetUserBalance(getActivity());
                method.call();
                mUserBalance = method.getResult();
                // Read again after the call; if the fragment was detached meanwhile, the loader
                // shown above is not hidden here.
                final Activity activity = getActivity();
                if (activity != null) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            ((MainActivity)getActivity()).showLoader(false);
                            switchFragment(AccountBalanceFragment.newInstance(mUserBalance));
                        }
                    });
                }
            }
        }).start();
    }

}

/*
 * Runs the check-in flow for a business. onCheckIn takes one of three paths. If a table is already
 * open, it loads the order details and opens the table screen. If the pickup shortcut applies, it
 * opens the pickup screen. Otherwise it verifies the PIN and starts dine-in through
 * BusinessDineInLoader. The PIN comes either from the cache or from EnterPasswordDialog through
 * onActivityResult. If dine-in reports no payment methods, PreparePaymentsFragmentLoader opens
 * payment editing, and after a card is added verification is retried on mHandler. mBusiness must
 * be set before any of these paths run, and mHandler exists only between onCreate and onDestroy.
 */
package com.albelia.ui.fragments.biz;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.albelia.Logger;
import com.albelia.MCApp;
import com.albelia.ObjectBuilder;
import com.albelia.Pref;
import com.albelia.R;
import com.albelia.api.methods.table.GetAddressForDeliveryValidation;
import com.albelia.api.methods.user.GetPaymentMethods;
import com.albelia.api.methods.user.GetUserDetails;
import com.albelia.data.Business;
import com.albelia.data.Location;
import com.albelia.data.PaymentMethod;
import com.albelia.data.Reward;
import com.albelia.data.TableController;
import com.albelia.ui.MainActivity;
import com.albelia.ui.dialogs.BaseLoader;
import com.albelia.ui.dialogs.EnterPasswordDialog;
import com.albelia.ui.dialogs.ErrorDialog;
import com.albelia.ui.fragments.BaseFragment;
import com.albelia.ui.fragments.TakeAwayFragment;
import com.albelia.ui.fragments.dinein.CodeFragment;
import com.albelia.ui.fragments.dinein.CodeScreenLauncher;
import com.albelia.ui.fragments.login.ForgotPasswordLoader;
import com.albelia.ui.fragments.profile.EditPaymentFragment;
import com.albelia.ui.fragments.table.OrderDetailsLoader;
import com.albelia.ui.gw.GoogleManager;
import com.albelia.utils.CancelableThread;

import java.util.ArrayList;

public abstract class BusinessCheckInFragment extends BaseFragment {
    /**
     * Request codes for the PIN dialog. onActivityResult treats REQUEST_PASSWORD and
     * REQUEST_CHANGE_TO_PIN the same way.
     */
    protected static final int REQUEST_PASSWORD = 0;
    private static final int REQEUST_ADD_PAYMENT = 2;
    private static final int REQUEST_CHANGE_TO_PIN = 3;
    protected static final String ARG_SKIP_TO_CODE = "arg_skip_to_code";
    protected static final String ARG_PLACE = "place";

    private VerifyPaymentMethodThread mVerifyPaymentMethodThread;
    ValidateAdressForDeliveryThread mValidateAddressThread;
    
    
    protected static final String ARG_GOTO_SELF_ORDER = "arg_goto_self_order";
    private CodeFragment mCodeFragmentToShow;
    /**
     * The PIN last obtained. It is handed to the dine-in loader and cached once a code is
     * retrieved.
     */
    private String mCode;
    protected Business mBusiness;
    /**
     * When true, onCheckIn skips the pickup shortcut. It is reset to false at the end of every
     * onCheckIn call.
     */
    protected boolean isInfoRequested;
    private boolean mIsPickup;
    private BaseLoader mDialog;
    /**
     * Cleared whenever the flow hands off to a dialog, screen or error, and exposed through
     * isItemListClicked.
     */
    private boolean isItemListClicked;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created here because continuePostVerfiedPayment posts its delayed retries on this
        // handler.
        mHandler = new Handler();
    }

    @Override
    public void onDestroy() {
        // Drops any pending continuePostVerfiedPayment retry, which would otherwise keep
        // re-posting itself while no activity is attached.
        mHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results are RESULT_OK with the PIN in the "code" extra, -3 for a wrong password, or -4
        // to resend it. Any other result only clears the click flag.
        if (REQUEST_PASSWORD == requestCode || REQUEST_CHANGE_TO_PIN == requestCode) {
            setItemListClicked(false);
            if (Activity.RESULT_OK == resultCode) {
                //jesli rezultat ok, to uzyskalismy kod
                onPasswordRetreived(data.getStringExtra("code"));
            } else if (-3 == resultCode) {
                //bad password
                ErrorDialog.show(getActivity(), getString(R.string.error), getString(R.string.wrong_password), getString(R.string.ok), null);
            } else if (-4 == resultCode) {
                //resend password
                String email = Pref.getPrefString("email");
                // The reset is requested for the email saved under the "email" preference, and the
                // loader instance is not kept.
                new ForgotPasswordLoader(getActivity(), email);
            }
        }
    }

    /**
     * Polls every 10 ms on a background thread for up to 10000 ms until an activity is attached,
     * then runs verifyPassword on the UI thread. If nothing attaches in time, it stops without any
     * feedback.
     */
    public void continueDineInAfterPaymentAdded(final boolean hasGoogleWallet) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                long startTime = System.currentTimeMillis();
                while (getActivity() == null && System.currentTimeMillis() - startTime < 10000) {
                    try {
                        Thread.sleep(10);
                    } catch (InterruptedException e) {
                        Logger.l(e);
                    }
                }
                final Activity activity = getActivity();
                if (activity != null) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            verifyPassword(hasGoogleWallet);
                        }
                    });
                }
            }
        }).start();
    }
    
    public boolean isItemListClicked() {
        return isItemListClicked;
    }
    
    public void setItemListClicked( boolean isItemListClicked ) {
        this.isItemListClicked = isItemListClicked ;        
    }
    
    protected void setBusiness(Business b) {
        mBusiness = b;
    }
    
    protected void onCheckIn(Business business) {
        mBusiness  = business;
        
        // An open table takes priority over both pickup and dine-in.
        if (Pref.getPrefBoolean("is_table_open")) {
            mDialog = new OrderDetailsLoader(getActivity());
            ((OrderDetailsLoader) mDialog).setOnOrderDetailsLoadedListener(new OrderDetailsLoader.OnOrderDetailsLoadedListener() {
                @Override
                public void onOrderDetailsLoaded() {
                    // The table screen opens only when the order details exist and hold at least
                    // one item. A null or empty order shows the "NullOrder" error instead.
                    if (TableController.getInstance().getOrderDetails() != null
                            && !TableController.getInstance().getOrderDetails().getItems().isEmpty()) {
                        Intent intent = ObjectBuilder.getMainActivityIntent(getActivity());
                        intent.putExtra("start_screen", MainActivity.SCREEN_TABLE);
                        startActivity(intent);
                        getActivity().overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
                    } else {
                        showOrderDetailsLoadError();
                    }
                }
            });
            setItemListClicked(false);
            mDialog.show();
            
        } else if (getBooleanRes(R.bool.should_load_pickup_on_item_clicked) && !isInfoRequested) {
            Intent intent = ObjectBuilder.getMainActivityIntent(getActivity());
            intent.putExtra("start_screen", MainActivity.SCREEN_PICKUP);
            intent.putExtra("params", mBusiness);
            startActivity(intent);
            getActivity().overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
            setItemListClicked(false);
        } else {
            // The normal dine-in path always starts without Google wallet. The wallet flag is only
            // set to true later, through the payment-method flows.
            verifyPassword(false);
        }
        isInfoRequested = false;                
    }

    protected void setPickup(boolean enabled) {
        mIsPickup = enabled;
    }

    private void showOrderDetailsLoadError() {
        // The message text comes from the app string value "NullOrder", and the dialog has an
        // empty title.
        String text = getAppStringValue("NullOrder");
        ErrorDialog.show(getActivity(), "", text, getString(R.string.ok), "");
    }
    
    /**
     * Builds the loader through the overridable factory using mBusiness and mCode. Error code
     * NO_PAYMENT_METHODS_ERROR opens payment setup, other errors show a dialog, and success
     * launches the code screen.
     */
    private void startDineIn() {
        Logger.l("startDineIn");
        mDialog = getBusinessDineInLoader(getActivity(), mBusiness, mCode);
        ((BusinessDineInLoader) mDialog).setOnDineInResultListener(new BusinessDineInLoader.OnDineInResultListener() {
            @Override
            public void onError(int errorCode, String errorMessage) {
                if (errorCode == BusinessDineInLoader.NO_PAYMENT_METHODS_ERROR) {
                    if (getActivity() != null) {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                            	PreparePaymentsFragmentLoader loader = new PreparePaymentsFragmentLoader(getActivity());
                                loader.show();
                            }
                        });
                    }
                } else {
                    ErrorDialog.show(getActivity(), getString(R.string.error), errorMessage, getString(R.string.ok), null);        
                }
            }

            @Override
            public void onCodeRetrieved(Business b, String code, boolean payFull, ArrayList<Reward> rewards) {
                // Caches the PIN so the next verifyPassword call can skip the dialog.
                Pref.cachedPin(mCode);
                CodeScreenLauncher launcher = ObjectBuilder.buildCodeScreenLauncher(b, code, rewards, false, mIsPickup, false, 0);
                launcher.launch(getActivity());        
            }
        });
        setItemListClicked(false);
        mDialog.show();
    }
    
    @NonNull
    protected BusinessDineInLoader getBusinessDineInLoader(final Activity activity, final Business b, final String code) {
        return new BusinessDineInLoader(activity, b, code);
    }

    /**
     * Remembered so that the delayed retry and onPasswordRetreived know whether the wallet must be
     * prepared.
     */
    private boolean mHasGoogleWallet;
	private Handler mHandler;

    /**
     * Does nothing when the business supports quick pay or shows a benefit. Otherwise a cached PIN
     * goes straight to onPasswordRetreived, while a missing one is requested and comes back
     * through onActivityResult.
     */
    private void verifyPassword(boolean hasGoogleWallet) {
    	mHasGoogleWallet = hasGoogleWallet;
    	if (!mBusiness.isQuickPaySupported() && !mBusiness.showBenefit()) {
            String password = Pref.getCachedPin();
        	// no cached PIN: ask the user for it first
        	if (TextUtils.isEmpty(password)){
        		Intent requestPin = new Intent(getActivity(), EnterPasswordDialog.class);
        		startActivityForResult(requestPin, REQUEST_PASSWORD);
        	}else{
        		onPasswordRetreived(password);
        	}
        }
    }

    /**
     * Re-posts itself every 1000 ms until an activity is attached, with no limit on retries, then
     * verifies with the remembered wallet flag. Only onDestroy stops the loop.
     */
    private void continuePostVerfiedPayment() {
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (getActivity() == null) {
                    continuePostVerfiedPayment();
                } else {
                    verifyPassword(mHasGoogleWallet);
                }
            }
        }, 1000);
    }

    /**
     * Stores the PIN in mCode and in the "login_password" preference. With the wallet flag set,
     * dine-in starts only if preparing the wallet reports true; otherwise the flow simply stops.
     */
    private void onPasswordRetreived(String password) {
        mCode = password;
        Pref.setPrefString("login_password", mCode);
        if (mHasGoogleWallet) {
            ((MCApp) getActivity().getApplication()).getGoogleManager().prepareWallet(new GoogleManager.OnWalletPreparedListener() {
                @Override
                public void onWalletPrepared(boolean prepared) {
                    if (prepared) {
                        startDineIn();
                    }
                }
            });
        } else {
            startDineIn();
        }
    }

    /**
     * Fetches payment methods. An empty list opens payment setup, a non-empty list verifies the
     * PIN with whether Google wallet is the default, and an error shows a dialog.
     */
    private class VerifyPaymentMethodThread extends CancelableThread {
        private GetPaymentMethods mGetPaymentMethods;

        public VerifyPaymentMethodThread(Context context) {
            super(context, false);
        }
        @Override
        public void run() {
            mGetPaymentMethods = new GetPaymentMethods(getActivity(), 0, false, 0);
            mGetPaymentMethods.call();
            // A cancelled thread skips all UI work after the call returns.
            if (!isCancelled()) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showLoader(false);
                        if (mGetPaymentMethods.getErrorCode() == 0) {
                            if (mGetPaymentMethods.getResult().isEmpty()) {
                            	PreparePaymentsFragmentLoader loader = new PreparePaymentsFragmentLoader(getActivity());
                                loader.show();
                            } else {
                                verifyPassword(mGetPaymentMethods.hasGoogleWalletAsDefault());
                            }
                        } else {
                        	ErrorDialog.show(getActivity(), getString(R.string.error), mGetPaymentMethods.getReturnString(), getString(R.string.ok), null);
                            setItemListClicked(false);
                        }
                    }
                });
            }
            super.run();
        }
    }
	/**
	 * Loads user details in the background and, on success, opens EditPaymentFragment with those
	 * details and an empty payment-method list.
	 */
	private class PreparePaymentsFragmentLoader extends BaseLoader{

		private GetUserDetails mMethod;

		public PreparePaymentsFragmentLoader(Context context) {
			super(context);
		}

		@Override
		protected void doInBackground() {
			mMethod = new GetUserDetails(getActivity());
			mMethod.call();
			// If the loader was dismissed while the request ran, the result is dropped.
			if(!isShowing()){
				return;
			}
			getActivity().runOnUiThread(new Runnable() {

				@Override
				public void run() {
					showLoader(false);
					if(mMethod.getErrorCode() == 0){
						EditPaymentFragment fragment = EditPaymentFragment.newInstance(mMethod.getResult(), new ArrayList<PaymentMethod>());
						fragment.setOnAddCardListener(new EditPaymentFragment.OnAddCardListener() {
							@Override
							public void onCardAdded(ArrayList<PaymentMethod> updatedPaymentMethods) {
								// Leaves the payment screen, then recomputes the wallet flag. It
								// is true only if a "Googlewallet" method is marked preferred, so
								// a list of a preferred card plus a non-preferred Googlewallet
								// yields false.
								getActivity().onBackPressed();
								mHasGoogleWallet = false;
								for (PaymentMethod pm : updatedPaymentMethods) {
									if ("Googlewallet".equals(pm.getType()) && pm.isPreffered()) {
										mHasGoogleWallet = true ;
									}
								}
								// Retried through the handler, which waits until an activity is
								// attached before verifying.
								continuePostVerfiedPayment();
							}
						});
						switchFragment(fragment);
						setItemListClicked(false);
					} else {
						ErrorDialog.show(getActivity(), getString(R.string.error), mMethod.getReturnString(), getString(R.string.ok), null);
						setItemListClicked(false);
					}
				}
			});

		}
	}

    /**
     * Copies the address and coordinates from the Location when built. run() validates them
     * against mBusiness's id; success opens TakeAwayFragment with the business name and returned
     * URL, and failure shows the server message.
     */
    public class ValidateAdressForDeliveryThread extends CancelableThread {
    	private String mAddress;
		private float mLat;
		private float mLng;
		private GetAddressForDeliveryValidation mGetAddressForDeliveryValidationMethod;
		private String mBizUrl;
		
        public ValidateAdressForDeliveryThread(Context context, Location loc) {
            super(context, true);
            mAddress = loc.getAddress();
            mLat = loc.getLat();
            mLng = loc.getLng();
        }
        @Override
        public void run() {
        	mGetAddressForDeliveryValidationMethod = new GetAddressForDeliveryValidation(getActivity(), mAddress, mLat, mLng, mBusiness.getId());
        	mGetAddressForDeliveryValidationMethod.call();
            // Nothing is shown if the thread was cancelled during the call.
            if (!isCancelled()) {
	            if(mGetAddressForDeliveryValidationMethod.getErrorCode()==0){
	            	getActivity().runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
			            	mBizUrl = mGetAddressForDeliveryValidationMethod.getBizUrl();
			            	switchFragment(TakeAwayFragment.newInstance(mBusiness.getName(), mBizUrl));
						}
					});
	            }else{
	            	getActivity().runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
			            	ErrorDialog.show(getActivity(), getString(R.string.error), mGetAddressForDeliveryValidationMethod.getReturnString(), getString(R.string.ok), null);                            
						}
					});
	            }
            }
            super.run();
        }
    }    
}

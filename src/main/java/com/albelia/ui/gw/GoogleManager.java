/*
 * Wraps a Google Play services client to sign a user in and to take them through a wallet payment
 * from the current activity. Sign-in connects the client, reads the account and profile names in
 * onConnected, and fetches an ID token on a background thread, which goes to the waiting
 * OnSignInDoneListener. A wallet payment rebuilds the client with wallet scopes and signs in
 * again. It then loads a masked wallet and a full wallet, and posts the card details to the server
 * on a worker thread, reporting through OnWalletPreparedListener. Each UI step is started for a
 * result, so the host activity must pass its results to onActivityResult, which routes them by
 * request code.
 */
package com.albelia.ui.gw;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.widget.Toast;

import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.auth.UserRecoverableAuthException;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.GoogleApiClient.Builder;
import com.google.android.gms.common.api.GoogleApiClient.ConnectionCallbacks;
import com.google.android.gms.common.api.GoogleApiClient.OnConnectionFailedListener;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.plus.Plus;
import com.google.android.gms.plus.model.people.Person;
import com.google.android.gms.wallet.FullWallet;
import com.google.android.gms.wallet.MaskedWallet;
import com.google.android.gms.wallet.MaskedWalletRequest;
import com.google.android.gms.wallet.NotifyTransactionStatusRequest;
import com.google.android.gms.wallet.Wallet;
import com.google.android.gms.wallet.fragment.SupportWalletFragment;
import com.google.android.gms.wallet.fragment.WalletFragmentInitParams;
import com.google.android.gms.wallet.fragment.WalletFragmentOptions;
import com.google.android.gms.wallet.fragment.WalletFragmentStyle;
import com.albelia.Logger;
import com.albelia.Pref;
import com.albelia.R;
import com.albelia.api.methods.user.AddGoogleWallet;
import com.albelia.data.OrderDetails;
import com.albelia.data.TableController;
import com.albelia.ui.FragmentStackActivity;
import com.albelia.ui.GoogleConfirmationActivity;
import com.albelia.ui.fragments.BaseFragment;
import com.albelia.utils.CancelableThread;
import com.albelia.utils.wallet.AppWalletConstants;
import com.albelia.utils.wallet.WalletItemInfo;
import com.albelia.utils.wallet.WalletUtil;

/**
 * onCreate must run before the other methods, since it sets the activity and builds the client
 * they use; updateActivity swaps the activity without rebuilding the client.
 */
public class GoogleManager implements ConnectionCallbacks,OnConnectionFailedListener {
	
	/**
	 * Request codes differ so onActivityResult can tell which flow a result belongs to. This one
	 * serves sign-in resolutions, from onConnectionFailed and from the token fetch's recoverable
	 * auth error alike.
	 */
	private static final int REQUEST_CODE_RESOLVE_ERR = 5000;
	
	/**
	 * Result of the masked wallet load started by prepareWallet.
	 */
	private static final int REQUEST_CODE_MASKED_WALLET = 5001;
	/**
	 * Used for the full-wallet load and for the confirmation screen, so an OK result from either
	 * takes the same branch that reads EXTRA_FULL_WALLET.
	 */
	private static final int REQUEST_CODE_RESOLVE_LOAD_FULL_WALLET = 5002;
	/**
	 * Masked wallet chosen through the buy button placed by initBuyButton.
	 */
	private static final int REQUEST_CODE_MASKED_WALLET_BUTTON = 6000;
	/**
	 * Change made in the details fragment of showWalletDetails.
	 */
	private static final int REQUEST_CODE_CHANGE_MASKED_WALLET = 7000;
	/**
	 * Change started by changeMaskedWallet; on success the flow goes straight on to the full
	 * wallet.
	 */
	private static final int REQUEST_CHANGE_WALLET = 8000;
	
	/**
	 * token is null when sign-in failed, and the callers here test it with TextUtils.isEmpty.
	 */
	public static interface OnSignInDoneListener{
		void onLoginGoogleDone(String token, String firstName, String lastName, String emails);
	}
	
	/**
	 * Gets false when a wallet step is cancelled or fails, and true when a kept full wallet is
	 * reused or the server call reports success.
	 */
	public static interface OnWalletPreparedListener{
		void onWalletPrepared(boolean isPrepared);
	}
	
	private Activity mActivity;
	/**
	 * Cached ID token that lets signIn answer at once while the client is connected. It is set to
	 * null whenever the client is rebuilt, so the next signIn goes through a full connect.
	 */
	private String mToken;
	private String mFirstName;
	private String mLastName;
	private String mAccountName;
	/**
	 * Stays null because initializeProgressDialog returns none, so the activity loader is the only
	 * visible indicator.
	 */
	private Dialog mProgressDialog;
	
	/**
	 * Scopes are fixed when the client is built, so prepareWallet, continuePaymentByButton and
	 * signOut each replace it with a new one rather than change it.
	 */
	private GoogleApiClient mGoogleApiClient;
	
	private OnWalletPreparedListener mOnWalletPreparedListener;
	/**
	 * Only one sign-in listener is held, so a later signIn replaces one that is still waiting.
	 */
	private OnSignInDoneListener mOnSignInDoneListener;

	
	/**
	 * 60000000 is what the amount*1000000 scaling gives for the default amount of 60.0, so
	 * requests made before prepareWallet or initBuyButton carry that sum.
	 */
	private WalletItemInfo mWalletItemInfo = new WalletItemInfo("CakePay", "", 60000000L, 
			0L, 0L, "USD", "seller data 0", R.drawable.ic_launcher);
	private MaskedWallet mMaskedWallet;
	private FullWallet mFullWallet;
	/**
	 * Read again on each prepareWallet. When it is present, the masked wallet goes through the
	 * confirmation screen before the full wallet is loaded.
	 */
	private OrderDetails mOrderDetails;
	/**
	 * Amount in currency units, later scaled by 1000000 and cast to long: 12.5 becomes 12500000,
	 * and any fraction below one millionth is dropped.
	 */
	private float mWalletAmount;
	
	protected GoogleApiClient getClient(){
		return mGoogleApiClient;
	}
	
	public GoogleManager(){}
	
	/**
	 * The client gets wallet scopes only if the wallet was approved before, and it connects only
	 * if sign-in was approved before; otherwise it waits for signIn. The sign-in listener is
	 * cleared on each call.
	 */
	public void onCreate(Activity activity){
		mActivity = activity;
		mOnSignInDoneListener = null;
		Builder builder = createDefaultApiClientBuilder();
		if(Pref.getPrefBoolean("google_wallet_approved")){
			addWalletScopes(builder);
		}
		mGoogleApiClient = builder.build();
		
		if(Pref.getPrefBoolean("google_approved")){
			Logger.l("connect GoogleApiClient");
			mGoogleApiClient.connect();
		}
		mProgressDialog = initializeProgressDialog();
	}
	
	public void updateActivity(Activity activity){
		mActivity = activity;
	}
	
	public void onPause(){
		dismissProgressDialog();
	}
	
	/**
	 * Unknown request codes only dismiss the loader.
	 */
	public void onActivityResult(int requestCode,int resultCode, Intent data){
		Logger.l("onActivityResult("+requestCode+","+resultCode+")");
		switch(requestCode){
		case REQUEST_CODE_CHANGE_MASKED_WALLET:
			if(resultCode == Activity.RESULT_OK){
				// This path only replaces the stored masked wallet and starts no further load.
				if (data.hasExtra("com.google.android.gms.wallet.EXTRA_MASKED_WALLET")) {
					mMaskedWallet = data.getParcelableExtra("com.google.android.gms.wallet.EXTRA_MASKED_WALLET");
                }
			}
			break;
		case REQUEST_CHANGE_WALLET:
			if (Activity.RESULT_OK == resultCode) {
                mMaskedWallet = data.getParcelableExtra("com.google.android.gms.wallet.EXTRA_MASKED_WALLET");
                requestFullWallet();
            } else {
                // -1 is kept as the error code when the result carries no data.
                int errorCode = -1;
                if (data != null) {
                    errorCode = data.getIntExtra("com.google.android.gms.wallet.EXTRA_ERROR_CODE", -1);
                }
                handleError(errorCode);
    			if(mOnWalletPreparedListener != null){
    				mOnWalletPreparedListener.onWalletPrepared(false);
    			}
            }
			break;
		case REQUEST_CODE_MASKED_WALLET_BUTTON:
			if (Activity.RESULT_OK == resultCode) {
                mMaskedWallet = data.getParcelableExtra("com.google.android.gms.wallet.EXTRA_MASKED_WALLET");
                continuePaymentByButton();
            }
			break;
		case REQUEST_CODE_MASKED_WALLET:
			if (Activity.RESULT_OK == resultCode) {
                mMaskedWallet = data.getParcelableExtra("com.google.android.gms.wallet.EXTRA_MASKED_WALLET");
                // Without order details the full wallet is loaded at once. With them the user
                // confirms first, and the confirmation screen's result comes back under the
                // full-wallet request code.
                if(mOrderDetails == null){
                		requestFullWallet();
                }else{
                	Intent intent = new Intent(mActivity, GoogleConfirmationActivity.class);
                	intent.putExtra("EXTRA_MASKED_WALLET", mMaskedWallet);
                	mActivity.startActivityForResult(intent, REQUEST_CODE_RESOLVE_LOAD_FULL_WALLET);
                }
            } else {
                int errorCode = -1;
                if (data != null) {
                    errorCode = data.getIntExtra("com.google.android.gms.wallet.EXTRA_ERROR_CODE", -1);
                }
                handleError(errorCode);
    			if(mOnWalletPreparedListener != null){
    				mOnWalletPreparedListener.onWalletPrepared(false);
    			}
            }
			break;
		case REQUEST_CODE_RESOLVE_LOAD_FULL_WALLET:
            if (Activity.RESULT_OK == resultCode) {
            		mFullWallet = data.getParcelableExtra("com.google.android.gms.wallet.EXTRA_FULL_WALLET");
                // The loader stays up until the worker thread started by sendFullWalletToServer
                // finishes.
                showProgressDialog();
                sendFullWalletToServer();
            } else {
    			if(mOnWalletPreparedListener != null){
    				mOnWalletPreparedListener.onWalletPrepared(false);
    			}
            }
			break;
		case REQUEST_CODE_RESOLVE_ERR:
			handleSignInResolveError(resultCode, data);
			break;
		default:
			dismissProgressDialog();
		}
		
	}

	/**
	 * Clears the default account only while connected, then disconnects and drops both approval
	 * flags so onCreate will not reconnect. It leaves a fresh client without wallet scopes that is
	 * not connected, and any exception is only logged.
	 */
	public void signOut(){
		try {
			if(mGoogleApiClient.isConnected()){
				Plus.AccountApi.clearDefaultAccount(mGoogleApiClient);
			}
			if(mGoogleApiClient.isConnected() || mGoogleApiClient.isConnecting()){
				mGoogleApiClient.disconnect();
			}
			Pref.setPrefBoolean("google_wallet_approved", false);
			Pref.setPrefBoolean("google_approved", false);
			Builder builder = createDefaultApiClientBuilder();
			mGoogleApiClient = builder.build();
		} catch (Exception e) {
			Logger.l(e);
		}
	}
	
	public void signIn(OnSignInDoneListener listener){
		Logger.l("signIn");
		// With a connected client and a cached token the listener is answered synchronously,
		// without showing the loader.
		if(mGoogleApiClient.isConnected() && !TextUtils.isEmpty(mToken)){
			Pref.setPrefBoolean("google_approved", true);
			if(listener != null){
				listener.onLoginGoogleDone(mToken, mFirstName, mLastName, mAccountName);
			}
		}else{
			showProgressDialog();
			mOnSignInDoneListener = listener;
			// A connected client without a token only needs the token; otherwise connect, and
			// onConnected fetches it.
			if(mGoogleApiClient.isConnected()){
				fetchToken();
			}else{
				mGoogleApiClient.connect();
			}
		}
	}
	
	public String getAccountName(){
		return mAccountName;
	}
	
	public String getFirstName(){
		return mFirstName;
	}
	
	public String getLastName(){
		return mLastName;
	}

	/**
	 * The default of 60.0 matches the initial item.
	 */
	public void prepareWallet(OnWalletPreparedListener listener){
		prepareWallet(60.0f, listener);
	}
	
	/**
	 * With no full wallet held, the next prepareWallet runs the whole flow again.
	 */
	public void clearWallet(){
		mFullWallet = null;
	}
	
	public void prepareWallet(float amount, OnWalletPreparedListener listener){
		// Order details are read before the reuse check, so a reused wallet still refreshes them.
		mOrderDetails = TableController.getInstance().getOrderDetails();
		// A held full wallet is reported ready at once, whatever amount is passed.
		if(mFullWallet != null){
			Logger.l("re-use created wallet");
			if(listener != null){
				listener.onWalletPrepared(true);
			}
			return;
		}
		Logger.l("prepareWallet for: "+amount+"$");
		mWalletAmount = amount;
		mOnWalletPreparedListener = listener;
		
		// The old client is torn down and rebuilt with wallet scopes. Clearing mToken keeps signIn
		// off its fast path, so the new client connects and a fresh token is fetched.
		if(null != mGoogleApiClient){
			mGoogleApiClient.disconnect();
			mGoogleApiClient = null;
		}
		Builder builder = createDefaultApiClientBuilder();
		addWalletScopes(builder);
		mGoogleApiClient = builder.build();
		mToken = null;
		
		signIn(new OnSignInDoneListener() {
			
			@Override
			public void onLoginGoogleDone(String token, String firstName, String lastName, String email) {
				// An empty token means sign-in failed, which is reported as not prepared.
				if(!TextUtils.isEmpty(token)){
					Pref.setPrefBoolean("google_wallet_approved", true);
					showProgressDialog();
					
					Logger.l("loadMaskedWallet: "+mWalletAmount+"$");
					// For example, an amount of 25.5 gives 25500000.
					mWalletItemInfo = new WalletItemInfo("CakePay", "", (long)(mWalletAmount*1000000), 
							0L, 0L, "USD", "seller data 0", R.drawable.ic_launcher);
					AppWalletConstants.item = mWalletItemInfo;
					// The result arrives in onActivityResult under REQUEST_CODE_MASKED_WALLET.
					Wallet.loadMaskedWallet(getClient(), WalletUtil.createMaskedWalletRequest(mWalletItemInfo), 
							REQUEST_CODE_MASKED_WALLET);
				}else{
					if(mOnWalletPreparedListener != null){
						mOnWalletPreparedListener.onWalletPrepared(false);
					}
				}
			}
		});
	}
	
	/**
	 * The buy-button fragment starts the masked wallet request itself, and its result comes back
	 * under REQUEST_CODE_MASKED_WALLET_BUTTON. No sign-in or client rebuild happens here;
	 * continuePaymentByButton does that once a masked wallet is chosen.
	 */
	public void initBuyButton(BaseFragment fragment, int containerLayout, float walletAmount, OnWalletPreparedListener listener){
		mWalletAmount = walletAmount;
		mOnWalletPreparedListener = listener;
		
		WalletFragmentStyle walletFragmentStyle = new WalletFragmentStyle()
			.setBuyButtonText(1)
			.setBuyButtonWidth(-1);
		
		WalletFragmentOptions walletFragmentOptions = WalletFragmentOptions.newBuilder()
				.setEnvironment(0)
				.setFragmentStyle(walletFragmentStyle)
				.setTheme(1)
				.setMode(1)
				.build();
		SupportWalletFragment walletFragment = SupportWalletFragment.newInstance(walletFragmentOptions);
		mWalletItemInfo = new WalletItemInfo("CakePay", "", (long)(mWalletAmount*1000000), 
				0L, 0L, "USD", "seller data 0", R.drawable.ic_launcher);
		MaskedWalletRequest maskedWalletRequest = WalletUtil.createMaskedWalletRequest(mWalletItemInfo);
		
		WalletFragmentInitParams.Builder startParamsBuilder = WalletFragmentInitParams.newBuilder()
				.setMaskedWalletRequest(maskedWalletRequest)
				.setMaskedWalletRequestCode(REQUEST_CODE_MASKED_WALLET_BUTTON)
				.setAccountName(mAccountName);
		walletFragment.initialize(startParamsBuilder.build());
		// The child fragment manager ties the wallet fragment to the given fragment.
		// commitAllowingStateLoss lets the commit go through even after state was saved, but the
		// change is then lost if that state is restored.
		FragmentTransaction transaction = fragment.getChildFragmentManager().beginTransaction();
		transaction.replace(containerLayout, walletFragment).commitAllowingStateLoss();
	}
	
	/**
	 * Shows the masked wallet held from an earlier step in a details fragment; edits made there
	 * come back under REQUEST_CODE_CHANGE_MASKED_WALLET.
	 */
	public void showWalletDetails(BaseFragment fragment, int containerLayout){
		WalletFragmentStyle walletFragmentStyle = new WalletFragmentStyle()
			.setMaskedWalletDetailsTextAppearance(R.style.BikestoreWalletFragmentDetailsTextAppearance)
			.setMaskedWalletDetailsHeaderTextAppearance(R.style.BikestoreWalletFragmentDetailsHeaderTextAppearance)
			.setMaskedWalletDetailsBackgroundColor(16777215);
		
		WalletFragmentOptions walletFragmentOptions = WalletFragmentOptions.newBuilder()
				.setEnvironment(0)
				.setFragmentStyle(walletFragmentStyle)
				.setTheme(1)
				.setMode(2)
				.build();
		SupportWalletFragment walletFragment = SupportWalletFragment.newInstance(walletFragmentOptions);
		
		WalletFragmentInitParams.Builder startParamsBuilder = WalletFragmentInitParams.newBuilder()
				.setMaskedWallet(mMaskedWallet)
				.setMaskedWalletRequestCode(REQUEST_CODE_CHANGE_MASKED_WALLET)
				.setAccountName(mAccountName);
		walletFragment.initialize(startParamsBuilder.build());
		FragmentTransaction transaction = fragment.getChildFragmentManager().beginTransaction();
		transaction.replace(containerLayout, walletFragment).commitAllowingStateLoss();
	}
	
	/**
	 * When no masked wallet is held, nothing is started and no listener is called.
	 */
	public void changeMaskedWallet(OnWalletPreparedListener listener){
		if(mMaskedWallet != null){
			mOnWalletPreparedListener = listener;
			Wallet.changeMaskedWallet(getClient(), mMaskedWallet.getGoogleTransactionId(),
					mMaskedWallet.getMerchantTransactionId(),REQUEST_CHANGE_WALLET);
		}
	}
	
	/**
	 * Needs mFullWallet from a completed full-wallet load; clearWallet drops it.
	 */
	public void notifyTransactionStatus(){
		Logger.l("notifyTransactionStatus");
		NotifyTransactionStatusRequest r = WalletUtil.createNotifyTransactionStatusRequest(mFullWallet.getGoogleTransactionId(), 
				1);
		Wallet.Payments.notifyTransactionStatus(getClient(), r);
	}

	/**
	 * The account name is read before fetchToken because GoogleAuthUtil.getToken needs it. The
	 * names keep their earlier values when the profile has no name, and any exception is only
	 * logged.
	 */
	@Override
	public void onConnected(Bundle connectedHint) {
		Logger.l("onConnected(connectionHint="+connectedHint+")");
		try{
			mAccountName = Plus.AccountApi.getAccountName(mGoogleApiClient);
			
			Person p = Plus.PeopleApi.getCurrentPerson(mGoogleApiClient);
			if(null != p && null != p.getName()){
				mFirstName = p.getName().getGivenName();
				mLastName = p.getName().getFamilyName();
			}
			fetchToken();
		}catch(Exception e){
			Logger.l(e);
		}
	}

	@Override
	public void onConnectionSuspended(int cause) {
		Logger.l("onConnectionSuspended: "+cause);
		
	}

	@Override
	public void onConnectionFailed(ConnectionResult result) {
		Logger.l("onConnectionFailed: "+result);
		
		if(null != result){
			try {
		          // Without a resolution the sign-in fails as when no token can be had: the loader
		          // goes and the waiting listener gets null.
		          if (result.hasResolution()) {
		            result.startResolutionForResult(mActivity, REQUEST_CODE_RESOLVE_ERR);
		          } else {
		            dismissProgressDialog();
		            if(mOnSignInDoneListener != null){
		              mOnSignInDoneListener.onLoginGoogleDone(null, mFirstName, mLastName, mAccountName);
		            }
		          }
		        } catch (IntentSender.SendIntentException e) {
		        	// If the resolution intent cannot be sent, the code simply tries to connect
		        	// again.
		        	mGoogleApiClient.connect();
		        }
		}
		
	}
	
	protected void onLogoutDone(){
		Toast.makeText(mActivity, "Logged out", Toast.LENGTH_LONG).show();
	}
	
	/**
	 * Runs on the UI thread. It caches the token, marks sign-in approved so onCreate will
	 * reconnect, and passes on the names read in onConnected.
	 */
	protected void onTokenRetrieved(String token){
		dismissProgressDialog();
		mToken = token;
		Pref.setPrefBoolean("google_approved", true);
		if(mOnSignInDoneListener != null){
			mOnSignInDoneListener.onLoginGoogleDone(token, mFirstName, mLastName, mAccountName);
		}
	}
	
	/**
	 * mActivity must be a FragmentStackActivity, as the cast requires. The dialog branch is
	 * skipped while mProgressDialog is null.
	 */
	protected void showProgressDialog(){
		if(mActivity != null){
			((FragmentStackActivity)mActivity).showLoader(true);
		}
		if (mProgressDialog != null && !mProgressDialog.isShowing()){
			mProgressDialog.show();
		}
	}
	
	protected void dismissProgressDialog(){
		if(mActivity != null){
			((FragmentStackActivity)mActivity).showLoader(false);
		}
		if (mProgressDialog != null && mProgressDialog.isShowing()){
			mProgressDialog.dismiss();
		}
	}
	
	void handleError(int errorCode) {
		Logger.l("handleError: "+errorCode);
	}

	/**
	 * Runs once the buy button has returned a masked wallet. It rebuilds the client with wallet
	 * scopes, signs in again, then loads the full wallet with the stored masked wallet's
	 * transaction id; an empty token ends the flow here.
	 */
	private void continuePaymentByButton() {
		if(null != mGoogleApiClient){
			mGoogleApiClient.disconnect();
			mGoogleApiClient = null;
		}
		Builder builder = createDefaultApiClientBuilder();
		addWalletScopes(builder);
		mGoogleApiClient = builder.build();
		mToken = null;
		
		signIn(new OnSignInDoneListener() {
			
			@Override
			public void onLoginGoogleDone(String token, String firstName, String lastName, String email) {
				if(!TextUtils.isEmpty(token)){
					Pref.setPrefBoolean("google_wallet_approved", true);
					showProgressDialog();
					
					requestFullWallet();
				}
			}
		});
	}

	/**
	 * Base client with the profile scope, and with this manager as both connection and failure
	 * callback, so every rebuilt client reports into onConnected and onConnectionFailed.
	 */
	private Builder createDefaultApiClientBuilder() {
		Builder builder = new GoogleApiClient.Builder(mActivity);
		builder.addApi(Plus.API);
		builder.addScope(Plus.SCOPE_PLUS_PROFILE);
		builder.addConnectionCallbacks(this);
		builder.addOnConnectionFailedListener(this);
		return builder;
	}
	
	/**
	 * Adds the wallet API and its payments scope to a client that is about to be built.
	 */
	private void addWalletScopes(Builder builder){
		Wallet.WalletOptions.Builder walletOptionsBuilder = new Wallet.WalletOptions.Builder();
		walletOptionsBuilder.setEnvironment(0);
		builder.addApi(Wallet.API,
	            walletOptionsBuilder.build());
		builder.addScope(new Scope("https://www.googleapis.com/auth/paymentssandbox.make_payments"));
	}

	/**
	 * OK means the user fixed the problem, so connect again and onConnected fetches the token; any
	 * other result just hides the loader.
	 */
	private void handleSignInResolveError(int resultCode,Intent data) {
		if(Activity.RESULT_OK == resultCode){
			showProgressDialog();
			mGoogleApiClient.connect();
		}else{
			dismissProgressDialog();
		}
	}

	private Dialog initializeProgressDialog(){
		return null;
	}

	/**
	 * GoogleAuthUtil.getToken blocks, so it runs on a new thread and results are handed back on
	 * the UI thread. The scope string asks for an ID token for the server client id read from
	 * resources.
	 */
	private void fetchToken() {
        new Thread(new Runnable() {
            // Shadows the manager's mToken; the value reaches the manager only through
            // onTokenRetrieved.
            private String mToken = null;
            public void run() {
                try {
                	String googlePlusToken = mActivity.getResources().getString(R.string.google_plus_token);
                    String scopes = "audience:server:client_id:" + googlePlusToken;
                    mToken =  GoogleAuthUtil.getToken(mActivity, mAccountName, scopes);
                    if(mActivity != null){
                    		mActivity.runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
							onTokenRetrieved(mToken);
						}
					});
                    }
                } catch (UserRecoverableAuthException userRecoverableException) {
                	Logger.l(userRecoverableException);
                	if(mActivity != null){
                		// User consent is needed. The consent screen's result returns under
                		// REQUEST_CODE_RESOLVE_ERR, whose OK path reconnects and so fetches the
                		// token again.
                		mActivity.startActivityForResult(userRecoverableException.getIntent(),
                            REQUEST_CODE_RESOLVE_ERR);
                	}
                } catch (Exception fatalException) {
                	Logger.l(fatalException);
                	// No token: the waiting listener gets null, which its callers read as a failed
                	// sign-in, and the loader goes.
                	if(mActivity != null){
                		mActivity.runOnUiThread(new Runnable() {
                			@Override
                			public void run() {
                				dismissProgressDialog();
                				if(mOnSignInDoneListener != null){
                					mOnSignInDoneListener.onLoginGoogleDone(null, mFirstName, mLastName, mAccountName);
                				}
                			}
                		});
                	}
                }

            }
        }).start();
    }
	
	/**
	 * Needs mMaskedWallet, and the result comes back under REQUEST_CODE_RESOLVE_LOAD_FULL_WALLET.
	 * The request uses mWalletItemInfo, so it carries the amount last set by prepareWallet or
	 * initBuyButton.
	 */
	private void requestFullWallet() {
		Logger.l("requestFullWallet");
		showProgressDialog();
		Wallet.Payments.loadFullWallet(
				getClient(),
				WalletUtil.createFullWalletRequest(mWalletItemInfo, mMaskedWallet.getGoogleTransactionId()),
				REQUEST_CODE_RESOLVE_LOAD_FULL_WALLET);
	}
	
	/**
	 * Only the newest send is kept, because sendFullWalletToServer cancels the previous one first.
	 */
	private AddGoogleWalletThread mAddGoogleWalletThread;

	private void sendFullWalletToServer() {
		Logger.l("sendFullWalletToServer");
		if(null != mAddGoogleWalletThread){
			mAddGoogleWalletThread.cancel();
			mAddGoogleWalletThread = null;
		}
		// Both stay empty when the description does not match the expected form.
		String orgCC = "";
		String originalCCType ="";
		String[] desc = mFullWallet.getPaymentDescriptions();
		// the first description is read as "<card type> xxx-<last digits> ..."
		if(null != desc && desc.length>0){
			// For example, "Debit xxx-1234 card" gives the type "Debit" and the number "1234".
			// Without a space after the digits, as in "Debit xxx-1234", the number stays empty.
			int startIndex = desc[0].indexOf("xxx-");
			if(-1 != startIndex){
				originalCCType = desc[0].substring(0, startIndex).trim();
				startIndex +=4;
				int endIndex = desc[0].indexOf(" ", startIndex);
				if(-1 != endIndex){
					String num = desc[0].substring(startIndex, endIndex);
					// Only all-digit text is kept as the card number.
					if(TextUtils.isDigitsOnly(num)){
						orgCC = num;
					}
				}
			}
		}
		// Sends the proxy card's number and expiry, the first instrument's type and the billing
		// postal code. The holder name is built from stored preferences, not from the wallet.
		mAddGoogleWalletThread = new AddGoogleWalletThread(mActivity, mFullWallet.getProxyCard().getPan()
				, Pref.getPrefString("mycheck_user_id"),String.valueOf(mFullWallet.getProxyCard().getExpirationMonth())
				, String.valueOf(mFullWallet.getProxyCard().getExpirationYear()),
				mFullWallet.getInstrumentInfos()[0].getInstrumentType(), Pref.getPrefString("first_name") + " " +
				Pref.getPrefString("last_name"), mFullWallet.getBillingAddress().getPostalCode(), orgCC, originalCCType);
		mAddGoogleWalletThread.start();
	}

	/**
	 * Worker that posts the wallet card to the server off the UI thread and then reports back on
	 * the UI thread.
	 */
	private class AddGoogleWalletThread extends CancelableThread{
		
		private String mPan;
		private String mUserId;
		private String mExpMonth;
		private String mExpYear;
		private String mType;
		private String mPostalCode;
		private String mName;
		private String mOriginalCC;
		private String mOriginalCCType;
		private AddGoogleWallet mAddGoogleWallet;

		public AddGoogleWalletThread(Context context,String pan ,String userId,String expMonth,
				String expYear,String type,String name,String postalCode, String orgCC , String orgCCType) {
			super(context, false);
			mPan = pan;
			mUserId = userId;
			mExpMonth = expMonth;
			mExpYear = expYear;
			mType = type;
			mPostalCode = postalCode;
			mName = name;
			mOriginalCC = orgCC;
			mOriginalCCType = orgCCType;
		}

		@Override
		public void run() {
			mAddGoogleWallet = new AddGoogleWallet(mActivity, mPan, mUserId, mExpMonth
					, mExpYear, mType ,mName, mPostalCode, mOriginalCC, mOriginalCCType);
			// Blocking call on this worker thread.
			mAddGoogleWallet.call();
    			// The loader is hidden whether or not this thread was cancelled.
    			mActivity.runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					dismissProgressDialog();
				}
			});
    			// A cancelled thread reports nothing, so a superseded send cannot overwrite the
    			// result of the newer one.
    			if(!isCancelled()){
    				mActivity.runOnUiThread(new Runnable() {
    					
    					@Override
    					public void run() {
    						if(mOnWalletPreparedListener != null){
    		    					
    		    					mOnWalletPreparedListener.onWalletPrepared(mAddGoogleWallet.isSuccessful());
    		    				}
    					}
    				});
    			}
			
			// The parent's run is left until after the results have been posted.
			super.run();
		}
		
		
		
	}
	
}

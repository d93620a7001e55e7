/*
 * Abstract login screen for subclasses that supply the layout and onLoginDone. Email login checks
 * the fields, then runs SignInThread in the background. That thread calls the matching login
 * request, loads follow-up data and any open order's business, and posts onSignInDone to the UI
 * thread. A finished Facebook, Google or PayPal authentication from BaseSocialFragment instead
 * runs RegisterThread, whose result reaches handleRegisterDone. Success in either path writes
 * login state to Pref and calls onLoginDone, and canGoBack is cleared while registration runs.
 */
package com.albelia.ui.fragments.login;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.albelia.CallApiMehods;
import com.albelia.Logger;
import com.albelia.ObjectBuilder;
import com.albelia.Pref;
import com.albelia.R;
import com.albelia.api.APIMethod;
import com.albelia.api.methods.biz.GetBusinessDetails;
import com.albelia.api.methods.login.Login;
import com.albelia.api.methods.login.LoginBaseCall;
import com.albelia.api.methods.login.LoginFacebook;
import com.albelia.api.methods.login.LoginGoogle;
import com.albelia.api.methods.login.LoginPaypal;
import com.albelia.api.methods.table.GetOrderDetails;
import com.albelia.data.Business;
import com.albelia.data.OrderDetails;
import com.albelia.stats.Analytics;
import com.albelia.ui.dialogs.ErrorDialog;
import com.albelia.utils.CancelableThread;
import com.albelia.utils.FontUtils;
import com.albelia.utils.KeyboardUtils;
import com.albelia.utils.SafeOnClickListener;
import com.albelia.utils.StringUtils;

import java.util.ArrayList;

public abstract class BaseLoginFragment extends BaseSocialFragment
{
   /**
    * Assigned in initEditors, so the click handlers and the done callbacks that read them only
    * work after handleCreateView.
    */
   protected EditText mEmail;
   protected EditText mPassword;

   // /////////////////////////////////////////////////////////////////////////
   // /////////////////////////////////////////////////////////////////////////
   // ///////////////////////////// Lifecycle /////////////////////////////////
   // /////////////////////////////////////////////////////////////////////////
   // /////////////////////////////////////////////////////////////////////////

   protected abstract void onLoginDone();

   @Override
   public View handleCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
   {
	  ViewGroup view = (ViewGroup) inflater.inflate(getLayoutId(), container, false);

	  // Back stays allowed until a registration starts; startRegister clears it, and
	  // handleRegisterDone and handleLoginError set it again.
	  canGoBack = true;

	  initEditors(view);
	  initSocialButtons(view);

	  setTextFont(view, R.id.login_btn, FontUtils.Font.BUTTON_FONT);
	  view.findViewById(R.id.login_btn).setOnClickListener(new SafeOnClickListener()
	  {
		 @Override
		 public void handleOnClick(View v)
		 {
			// Every network action here starts only when showNetworkNotAvailError returns false.
			if (!APIMethod.showNetworkNotAvailError(getActivity()))
			{
			   String email = mEmail.getText().toString();
			   String pass = mPassword.getText().toString();
			   // Because the type is AUTH_TYPE_NONE, the three-argument startLogin also caches the
			   // password through Pref.cachedPin.
			   startLogin(email, pass, AUTH_TYPE_NONE);
			}
		 }
	  });

	  setTextFont(view, R.id.forgot_password, FontUtils.Font.PROXIMA_REGULAR);
	  view.findViewById(R.id.forgot_password).setOnClickListener(new SafeOnClickListener()
	  {
		 @Override
		 public void handleOnClick(View v)
		 {
			onForgotPassword();
		 }
	  });

	  setTextFont(view, R.id.register, FontUtils.Font.PROXIMA_REGULAR);
	  TextView dontHaveAnAccount = (TextView) view.findViewById(R.id.register);
	  // The resource text holds HTML markup, so it goes through Html.fromHtml.
	  dontHaveAnAccount.setText(Html.fromHtml(getStringRes(R.string.dont_have_account)));
	  dontHaveAnAccount.setOnClickListener(new SafeOnClickListener()
	  {

		 @Override
		 public void handleOnClick(View v)
		 {
			Analytics.sendEvent("Go to register");
			gotoRegister();
		 }
	  });

	  return view;
   }

   // /////////////////////////////////////////////////////////////////////////
   // /////////////////////////////////////////////////////////////////////////
   // ///////////////////////////// Override /////////////////////////////////
   // /////////////////////////////////////////////////////////////////////////
   // /////////////////////////////////////////////////////////////////////////

   @Override
   protected void onFacebookCancel()
   {
	  // Hides the loader that the Facebook button showed before startFacebookAuth.
	  showLoader(false);
   }

   @Override
   protected void onFacebookAuthDone(String fName, String lName, String email, String token)
   {
	  // The activity check skips registration if the fragment was detached before the callback.
	  // startRegister reads the profile through the getters, not from these parameters.
	  if (getActivity() != null)
	  {
           Analytics.sendEvent("Facebook Sign In");
	   
		 startRegister();
	  }
   }

   @Override
   protected void onGoogleAuthDone(String fName, String lName, String email, String token)
   {
	  if (getActivity() != null)
	  {
           Analytics.sendEvent("Google+ Sign in");
	   
		 startRegister();
	  }
   }

   @Override
   protected void onPayPalAuthDone(String fName, String lName, String email, String token)
   {
	  if (getActivity() != null)
	  {
		 Analytics.sendEvent("PayPal Sign in");
	  
		 startRegister();
	  }
   }

   @Override
   protected void handleLoginError(String msg)
   {
	  // startLogin also calls this with null after validation fails. validateInput has already
	  // shown its dialog, so the empty message avoids a second one.
	  showLoader(false);
	  canGoBack = true;
	  if (!TextUtils.isEmpty(msg))
	  {
		 ErrorDialog.show(getActivity(), getString(R.string.error), msg, getString(R.string.ok), null);
	  }
   }
   
   @Override
   protected boolean canGoBack()
   {
         // The event is logged every time back is queried, whether or not back is allowed.
         Analytics.sendEvent("Back to Tutorial sign in");
	  return canGoBack;
   }

   // /////////////////////////////////////////////////////////////////////////
   // /////////////////////////////////////////////////////////////////////////
   // ///////////////////////////// UI /////////////////////////////////
   // /////////////////////////////////////////////////////////////////////////
   // /////////////////////////////////////////////////////////////////////////

   protected void gotoRegister()
   {
	  // Empty names, email and birthday open a blank form, unlike onSignInDone, which fills the
	  // form from the social profile.
	  BaseRegisterFragment register = ObjectBuilder.buildRegisterFragment("", "", "", "");
	  replaceFragment(register);
   }

   protected void onForgotPassword()
   {
	  if (!APIMethod.showNetworkNotAvailError(getActivity()))
	  {
		 String email = mEmail.getText().toString();
		 // An empty or invalid address shows the error dialog. Otherwise the loader is only
		 // constructed, and nothing else is called on it here.
		 if (!TextUtils.isEmpty(email) && StringUtils.isEmailValid(email))
		 {
			new ForgotPasswordLoader(getActivity(), email);
		 }
		 else
		 {
			ErrorDialog.show(getActivity(), getString(R.string.error),
				 getString(R.string.please_fill_in_valid_email_address), getString(R.string.ok), null);
		 }
	  }
   }

   /**
    * Runs before the password field's action handling. It is empty so subclasses can override it.
    */
   protected void onEditDone()
   {
   }

   /**
    * This thread will send the register method to the server.
    */
   private RegisterThread mRegisterThread;

   private void startRegister()
   {
	  // Cleared before the activity check, so with no activity back stays blocked and no thread
	  // starts.
	  canGoBack = false;
	  if (getActivity() != null)
	  {
		 showLoader(true);
		 // The previous thread is cancelled and dropped before a new one is stored, so at most one
		 // registration thread is held.
		 if (mRegisterThread != null)
		 {
			mRegisterThread.cancel();
			mRegisterThread = null;
		 }
		 // The password is empty; registration relies on the auth type and token from
		 // BaseSocialFragment.
		 mRegisterThread = new RegisterThread(getActivity(), getFirstName(), getLastName(), getEmail(), "",
			  getBirthday(), getAuthType(), getAuthToken());
		 mRegisterThread.setRegisterListener(new RegisterThread.RegisterListener()
		 {

			@Override
			public void onRegisterDone(int code, String error)
			{
			   handleRegisterDone(code, error);
			}
		 });
		 mRegisterThread.start();
	  }
   }

   private void handleRegisterDone(int errorCode, String error)
   {
	  // Code 108 saves its message under show_pop_up_on_login. Unlike in onSignInDone, it is not
	  // success here, so the error dialog below still shows it.
	  if (108 == errorCode)
	  {
		 Pref.setPrefString("show_pop_up_on_login", error);
	  }
	  showLoader(false);

	  if (errorCode == 0)
	  {
		 // The profile email is stored for social auth types and the field text for email, but the
		 // remembered login address only for email (type 0). That key must match the one read in initEditors.
		 Pref.setPrefString("email", getAuthType() == AUTH_TYPE_NONE ? mEmail.getText().toString() : getEmail());
		 if (getAuthType() == AUTH_TYPE_NONE)
		 {
			Pref.setPrefString("last_used_logCK_CAME_FROM_SELECT_ITEMS_TOTALin_email", mEmail.getText().toString());
		 }

		 // Marks registration finished and turns off should_show_insert_code_pin, as onSignInDone
		 // also does.
		 Pref.setPrefBoolean("finished_register", true);
		 Pref.setPrefBoolean("should_show_insert_code_pin", false);
		 // Here the follow-up loading runs on the UI thread, while SignInThread runs it on its
		 // background thread.
		 loadDetailsAfterAuthentication(getActivity());
		 onLoginDone();
	  }
	  else
	  {
		 ErrorDialog.show(getActivity(), "", error, getString(R.string.ok), null);
		 // Only AUTH_TYPE_NONE failures reach analytics, so errors from this social path are shown
		 // to the user but not reported.
		 sendRegisterErrorEvent(getAuthType(), errorCode, error);
	  }

	  // Set last so back is allowed again after both success and failure.
	  canGoBack = true;
   }

   private void sendRegisterErrorEvent(int aAuthType, int aErrorCode, String aError)
   {
	  // Only email authentication errors are reported
	  switch (aAuthType)
	  {
		 case AUTH_TYPE_NONE:
			Analytics.sendNormalErrorEvent(aErrorCode, aError);
			break;

		 default:
			break;
	  }

   }

   // /////////////////////////////////////////////////////////////////////////
   // /////////////////////////////////////////////////////////////////////////
   // ///////////////////////////// Login /////////////////////////////////
   // /////////////////////////////////////////////////////////////////////////
   // /////////////////////////////////////////////////////////////////////////

   private SignInThread mSignInThread;

   /**
    * The loader is shown before validation. On invalid input, handleLoginError(null) hides it
    * without a second dialog. On the email path, fName and lName are null.
    */
   private void startLogin(String fName, String lName, String email, String pass, int type)
   {
	  showLoader(true);
	  // Closes the keyboard whether or not validation passes, so the error dialog is not covered.
	  KeyboardUtils.hideKeyboard(mPassword);
	  if (validateInput(email, pass))
	  {
		 // A running sign-in is cancelled and dropped before the new thread is stored.
		 if (mSignInThread != null)
		 {
			mSignInThread.cancel();
			mSignInThread = null;
		 }
		 // The token is passed for every type, but among the requests built here only the Google
		 // and PayPal ones take it.
		 mSignInThread = new SignInThread(getActivity(), fName, lName, email, pass, type, getAuthToken());
		 mSignInThread.start();
	  }
	  else
	  {
		 handleLoginError(null);
	  }
   }

   private void startLogin(String email, String pass, int type)
   {
	  if (type == AUTH_TYPE_NONE)
	  {
		 // Runs before validation, so the password is cached even when the attempt is then
		 // rejected.
		 Pref.cachedPin(pass);
	  }

	  startLogin(null, null, email, pass, type);
   }

   // /////////////////////////////////////////////////////////////////////////
   // /////////////////////////////////////////////////////////////////////////
   // /////////////////////////////// Editors /////////////////////////////////
   // /////////////////////////////////////////////////////////////////////////
   // /////////////////////////////////////////////////////////////////////////

   private void initEditors(View view)
   {
	  mEmail = (EditText) view.findViewById(R.id.email);
	  mEmail.setTypeface(FontUtils.getFont(getActivity(), FontUtils.Font.PROXIMA_REGULAR));

	  mPassword = (EditText) view.findViewById(R.id.password);
	  mPassword.setTypeface(FontUtils.getFont(getActivity(), FontUtils.Font.PROXIMA_REGULAR));
	  // Any editor action on the password field logs in once both fields have text. Returning
	  // false otherwise leaves the action to the default handling.
	  mPassword.setOnEditorActionListener(new TextView.OnEditorActionListener()
	  {

		 @Override
		 public boolean onEditorAction(TextView textView, int actionId, KeyEvent event)
		 {
			onEditDone();
			if (!hasEmptyEditText())
			{
			   String email = mEmail.getText().toString();
			   String pass = mPassword.getText().toString();
			   startLogin(email, pass, AUTH_TYPE_NONE);
			   return true;
			}
			return false;
		 }
	  });

	  // Fills the field with the address stored after the last successful email sign-in or
	  // registration, using the key written there.
	  String email = Pref.getPrefString("last_used_logCK_CAME_FROM_SELECT_ITEMS_TOTALin_email");
	  mEmail.setText(email);
   }

   private void initSocialButtons(View view)
   {
	  view.findViewById(R.id.facebook_btn).setOnClickListener(new SafeOnClickListener()
	  {
		 @Override
		 public void handleOnClick(View v)
		 {
			if (!APIMethod.showNetworkNotAvailError(getActivity()))
			{
			   // Only the Facebook button shows the loader itself; onFacebookCancel hides it
			   // again.
			   showLoader(true);
			   startFacebookAuth();
			}
		 }
	  });

	  view.findViewById(R.id.paypal_btn).setOnClickListener(new SafeOnClickListener()
	  {
		 @Override
		 public void handleOnClick(View v)
		 {
			if (!APIMethod.showNetworkNotAvailError(getActivity()))
			{
			   startPayPalAuth();
			}
		 }
	  });

	  view.findViewById(R.id.google_btn).setOnClickListener(new SafeOnClickListener()
	  {
		 @Override
		 public void handleOnClick(View v)
		 {
			if (!APIMethod.showNetworkNotAvailError(getActivity()))
			{
			   startGoogleAuth();
			}
		 }
	  });
   }

   private boolean hasEmptyEditText()
   {
	  // Checks raw length only, so text made of spaces counts as filled; validateInput then judges
	  // the content.
	  return mEmail.getText().length() == 0 || mPassword.getText().length() == 0;
   }

   private boolean validateInput(String email, String pass)
   {
	  boolean isInputValid = false;
	  // Collects every problem so one dialog lists them all. With both fields empty, the message
	  // is plese_fill_in, then the email_address and enter_password texts, each followed by
	  // new_line.
	  ArrayList<String> errors = new ArrayList<>();
	  if (TextUtils.isEmpty(email))
	  {
		 errors.add(getString(R.string.email_address));
	  }
	  else if (!StringUtils.isEmailValid(email))
	  {
		 errors.add(getString(R.string.valid_email_address));
	  }
	  if (TextUtils.isEmpty(pass))
	  {
		 errors.add(getString(R.string.enter_password));
	  }

	  if (!errors.isEmpty())
	  {
		 StringBuilder builder = new StringBuilder();
		 builder.append(getString(R.string.plese_fill_in));

		 for (int i = 0; i < errors.size(); i++)
		 {
			builder.append(errors.get(i));
			builder.append(getString(R.string.new_line));
		 }

		 ErrorDialog.show(getActivity(), getString(R.string.error), builder.toString(), getString(R.string.ok), 0,
			  29, 1.2f);
	  }
	  else
	  {
		 isInputValid = true;
	  }

	  return isInputValid;
   }

   private void onSignInDone(int code, String error)
   {
	  showLoader(false);
	  boolean isOK = false;

	  if (getActivity() != null)
	  {
		 // Both 0 and 108 count as success. 108 also saves the returned text under
		 // show_pop_up_on_login.
		 if (code == 0)
		 {
			isOK = true;
		 }

		 if (108 == code)
		 {
			Pref.setPrefString("show_pop_up_on_login", error);
			isOK = true;
		 }

		 if (isOK)
		 {
            Analytics.sendEvent("Email Sign in confirm");
		 
			// The typed field text is stored as the email whatever the auth type, unlike
			// handleRegisterDone, which uses the profile email for social types.
			Pref.setPrefString("email", mEmail.getText().toString());
			Pref.setPrefBoolean("should_show_insert_code_pin", false);
			Pref.setPrefBoolean("should_init_mix_panel_notifications", true);
			if (getAuthType() == AUTH_TYPE_NONE)
			{
			   Pref.setPrefString("last_used_logCK_CAME_FROM_SELECT_ITEMS_TOTALin_email", mEmail.getText().toString());

			}
			onLoginDone();
		 }
		 else if (8532 == code || 18 == code)
		 {
			BaseRegisterFragment register = ObjectBuilder.buildRegisterFragment(getFirstName(), getLastName(),
				 getEmail(), getBirthday());
			switchFragment(register);
		 }
		 else
		 {
			ErrorDialog.show(getActivity(), getString(R.string.error), error, getString(R.string.ok), null);
		 }
		 // Reset after every outcome while the activity exists, so the next attempt starts as
		 // email login.
		 mAuthType = AUTH_TYPE_NONE;
	  }
   }

   // /////////////////////////////////////////////////////////////////////////
   // /////////////////////////////////////////////////////////////////////////
   // ///////////////////////////// Threads /////////////////////////////////
   // /////////////////////////////////////////////////////////////////////////
   // /////////////////////////////////////////////////////////////////////////

   /**
    * This thread will send the login method to the server AND the GetOrderDetails.
    */
   private class SignInThread extends CancelableThread
   {
	  /**
	   * Picked in the constructor from the auth type. run and the UI callback both read its error
	   * code and return string.
	   */
	  private LoginBaseCall mLoginMethod;
	  private Context context;
	  private GetOrderDetails mGetOrderDetailsMethod;
	  private int authType;

	  public SignInThread(Context context, String fName, String lName, String email, String pass, int type,
		                  String token)
	  {
		 super(context, false);
		 this.context = context;
		 this.authType = type;
		 // 0 = email, 1 = Facebook, 2 = Google, 3 = PayPal
		 switch (type)
		 {
			case AUTH_TYPE_NONE:
			   mLoginMethod = new Login(context, email, pass);
			   break;
			case AUTH_TYPE_FACEBOOK:
			   mLoginMethod = new LoginFacebook(context, email, pass);
			   break;
			case AUTH_TYPE_GOOGLE:
			   mLoginMethod = new LoginGoogle(context, token);
			   break;
			case AUTH_TYPE_PAYPAL:
			   mLoginMethod = new LoginPaypal(context, fName, lName, email, pass, token);
			   break;
			default:
			   break;
		 }

		 // Login is the cancelable request first; run switches to the order-details request only
		 // after login succeeds.
		 setCancelableMethod(mLoginMethod);
		 // Built up front but called only after a successful login.
		 mGetOrderDetailsMethod = new GetOrderDetails(context, 0, 0L);
	  }

	  @Override
	  public void run()
	  {
		 mLoginMethod.call();
		 // After a cancel nothing else runs here: no follow-up loading, no analytics and no UI
		 // callback. Only super.run is left.
		 if (!isCancelled())
		 {
			if (mLoginMethod.getErrorCode() == 0)
			{
			   // Runs on this background thread, so its preference writes and API calls happen off
			   // the UI thread.
			   BaseLoginFragment.this.loadDetailsAfterAuthentication(context);

			   // If success also get the details to check if the customer is started a transaction
			   try
			   {
				  // Errors in the order or business lookup are only logged. The login result sent
				  // to onSignInDone stays unchanged.
				  setCancelableMethod(mGetOrderDetailsMethod);
				  mGetOrderDetailsMethod.call();
				  OrderDetails details = mGetOrderDetailsMethod.getResult();
				  // A check-in business is stored only when order details exist and are open.
				  if (details != null && details.getStatus() == OrderDetails.STATUS_OPEN)
				  {
					 // A second blocking request on this same thread gets the business record that
					 // setCheckInBiz stores along with the order's fields.
					 GetBusinessDetails businessMethod = new GetBusinessDetails(context, details.getBizId());
					 businessMethod.call();
					 Business business = businessMethod.getResult();
	   
					 Pref.setCheckInBiz(business, details.getBizName(), details.getBizId(), details.isQuickPay(),
						  details.getClientCode(), details.getId());
				  }
			   }
			   catch (Exception ex)
			   {
				  Logger.l(ex);
			   }
			}
			else
			{
			   sendErrorLoginEvent(mLoginMethod.getErrorCode(), mLoginMethod.getReturnString());
			}

			// The activity is read after the network calls, because the fragment may have been
			// detached in the meantime; then onSignInDone is not called.
			final Activity activity = getActivity();
			if (activity != null)
			{
			   activity.runOnUiThread(new Runnable()
			   {
				  @Override
				  public void run()
				  {
					 // The code and message come from the login request, not from the order or
					 // business lookups.
					 onSignInDone(mLoginMethod.getErrorCode(), mLoginMethod.getReturnString());
				  }
			   });
			}
		 }
		 // Reached on every path, cancelled or not, after this class's own work.
		 super.run();
	  }

	  private void sendErrorLoginEvent(int aErrorCode, String aErrorDescription)
	  {
		 // Only email authentication errors are reported
		 switch (authType)
		 {
			case AUTH_TYPE_NONE:
			   Analytics.sendNormalErrorEvent(aErrorCode, aErrorDescription);
			   break;

			default:
			   break;
		 }
	  }
   }

   private void loadDetailsAfterAuthentication(Context context)
   {
	  // The three nikoovim preferences are reset to fixed starting values only when the
	  // should_load_nikoovim resource flag is true.
	  if (getBooleanRes(R.bool.should_load_nikoovim))
	  {
		 Pref.setPrefInt("nikoovim_quantity", 10);
		 Pref.setPrefInt("nikoovim_count", 0);
		 Pref.setPrefBoolean("is_nikoovim_load_after_payment", false);
	  }

	  // A null context skips callAllMethod, but the preference reset above has already happened.
	  if (context != null)
	  {
		 CallApiMehods.callAllMethod(context, false);
	  }
   }
}

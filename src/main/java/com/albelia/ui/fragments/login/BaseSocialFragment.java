/*
 * Runs the Facebook, Google and PayPal sign-in flows for login screens and passes each provider's
 * name, email and token to an abstract hook the subclass implements. Each successful flow records
 * which provider was used in mAuthType and stores the details through saveAuthDetails, so later
 * requests can read them with the getters. The public canGoBack flag, returned by canGoBack(), is
 * cleared when a Facebook flow starts and set again when that flow is cancelled or fails.
 */
package com.albelia.ui.fragments.login;

import android.os.Bundle;
import android.text.TextUtils;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookRequestError;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.albelia.Logger;
import com.albelia.MCApp;
import com.albelia.R;
import com.albelia.ui.LoginActivity;
import com.albelia.ui.dialogs.ErrorDialog;
import com.albelia.ui.fragments.BaseFragment;
import com.albelia.ui.gw.GoogleManager;

import java.util.Arrays;

import org.json.JSONObject;

public abstract class BaseSocialFragment extends BaseFragment {

    /**
     * Values for mAuthType, which stays AUTH_TYPE_NONE until a provider flow succeeds.
     */
    public static final int AUTH_TYPE_NONE = 0;
    public static final int AUTH_TYPE_FACEBOOK = 1;
    public static final int AUTH_TYPE_GOOGLE = 2;
    public static final int AUTH_TYPE_PAYPAL = 3;

    protected int mAuthType;

    /**
     * Public so that the register subclass can change it around its own requests; the Facebook
     * flow and its failure paths also write it here.
     */
    public boolean canGoBack;
    private String mAuthToken;
    private String mFirstName;
    private String mBirthday;
    private String mLastName;
    private String mEmail;

    @Override
    protected boolean canGoBack() {
        return canGoBack;
    }

    abstract protected int getLayoutId();

    abstract protected void onFacebookCancel();

    abstract protected void onFacebookAuthDone(String firstName, String lastName, String email, String token);

    abstract protected void onGoogleAuthDone(String firstName, String lastName, String email, String token);

    abstract protected void onPayPalAuthDone(String firstName, String lastName, String email, String token);

    abstract protected void handleLoginError(String error);

    protected int getAuthType() {
        return mAuthType;
    }

    protected String getAuthToken() {
        return mAuthToken;
    }

    protected String getFirstName() {
        return mFirstName;
    }

    protected String getBirthday() {
        return mBirthday;
    }

    protected String getLastName() {
        return mLastName;
    }

    protected String getEmail() {
        return mEmail;
    }

    /**
     * The callback manager is handed to the activity, so the host must be a LoginActivity that
     * forwards the login result. The cast fails otherwise. The email permission is requested so
     * that the follow-up profile request can read the address.
     */
    protected void startFacebookAuth() {
        canGoBack = false;

        CallbackManager callbackManager = CallbackManager.Factory.create();

        LoginManager.getInstance().registerCallback(callbackManager,
                new FacebookCallback<LoginResult>() {
                    @Override
                    public void onSuccess(LoginResult loginResult) {
                        if (getActivity() != null) {
                            // On success the token alone is not enough; the profile fields come
                            // from a separate Graph request.
                            fetchFacebookUserDetails(loginResult.getAccessToken());
                        }
                    }

                    @Override
                    public void onCancel() {
                        canGoBack = true;
                        onFacebookCancel();
                    }

                    @Override
                    public void onError(FacebookException exception) {
                        if (getActivity() != null) {
                            // A null error makes the register subclass reset its loader and back
                            // flag without showing a dialog.
                            handleLoginError(null);
                        }
                    }
                });

        ((LoginActivity) (getActivity())).setFacebookCallbackManager(callbackManager);
        LoginManager.getInstance().logInWithReadPermissions(getActivity(),
                Arrays.asList("public_profile", "email"));
    }

    protected void startGoogleAuth() {
        ((MCApp) (getActivity().getApplication())).getGoogleManager().signIn(new GoogleManager.OnSignInDoneListener() {
            @Override
            public void onLoginGoogleDone(String token, String firstName, String lastName, String email) {
                if (token != null) {
                    mAuthType = AUTH_TYPE_GOOGLE;
                    saveAuthDetails(firstName, lastName, email, token, "");
                    onGoogleAuthDone(firstName, lastName, email, token);
                }

            }
        });
    }

    protected void startPayPalAuth() {
        // The PayPal page opens with the fixed query string "paypalBilling"; subclasses can supply
        // a different fragment through getPayPalRegisterFragment.
        PayPalRegisterFragment fragment = getPayPalRegisterFragment("paypalBilling");
        fragment.setOnAddCardFinishedListener(new PayPalRegisterFragment.OnAddCardFinishedListener() {
            @Override
            public void onAddCardFinished(PayPalRegisterFragment fragment,
                                          String firstName, String lastName,
                                          String email,
                                          String token, String error) {
                mAuthType = AUTH_TYPE_PAYPAL;
                // Names can arrive with "%20" for spaces, so "Mary%20Ann" becomes "Mary Ann"
                // before it is stored or shown.
                String cleanFirstName = firstName.replace("%20", " ");
                String cleanLastName = lastName.replace("%20", " ");

                if (getActivity() != null) {
                    // Closes the PayPal page to return to this screen before the hook fills its
                    // fields.
                    getActivity().onBackPressed();
                }

                saveAuthDetails(cleanFirstName, cleanLastName, email, token, "");
                onPayPalAuthDone(cleanFirstName, cleanLastName, email, token);
            }
        });
        switchFragment(fragment);
    }

    /**
     * Overridable factory for the PayPal page used by startPayPalAuth.
     */
    protected PayPalRegisterFragment getPayPalRegisterFragment(String initialQueryString) {
        return PayPalRegisterFragment.newInstance(initialQueryString);
    }

    /**
     * Each caller passes an empty birthday, so getBirthday returns "" after any provider sign-in.
     */
    private void saveAuthDetails(String firstName, String lastName, String email, String token, String birthday) {
        mAuthToken = token;
        mFirstName = firstName;
        mLastName = lastName;
        mEmail = email;
        mBirthday = birthday;
    }

    private void fetchFacebookUserDetails(final AccessToken accessToken) {
        try {
            // The request runs asynchronously, and its callback checks for a live activity because
            // the fragment may have been detached by then.
            GraphRequest request = GraphRequest.newMeRequest(accessToken,
                    new GraphRequest.GraphJSONObjectCallback() {
                        @Override
                        public void onCompleted(JSONObject me, GraphResponse response) {
                            if (getActivity() != null) {

                                FacebookRequestError error = response.getError();
                                if (error == null) {
                                    try {
                                        // The type is set before the email check, so an account
                                        // with no email still leaves mAuthType as Facebook.
                                        mAuthType = AUTH_TYPE_FACEBOOK;
                                        // getString throws when a field is absent, so a missing
                                        // email or name goes to the catch, which shows
                                        // facebook_failed_error and re-enables back.
                                        String email = me.getString("email");
                                        if (TextUtils.isEmpty(email)) {
                                            canGoBack = true;
                                            getActivity().runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    ErrorDialog.show(getActivity(), getStringRes(R.string.error), getAppStringValue("Facebookloginerror"), getStringRes(R.string.ok), "");
                                                }
                                            });
                                        } else {
                                            String firstName = me.getString("first_name");
                                            String lastName = me.getString("last_name");
                                            saveAuthDetails(firstName, lastName, email, accessToken.getToken(), "");
                                            onFacebookAuthDone(firstName, lastName, email, accessToken.getToken());
                                        }
                                    } catch (Exception ex) {
                                        Logger.l(ex);
                                        canGoBack = true;
                                        ErrorDialog.show(getActivity(), "", getString(R.string.facebook_failed_error), getString(R.string.ok), null);
                                    }
                                } else {
                                    // A Graph error is reported through the subclass's error
                                    // handler rather than a dialog opened here.
                                    handleLoginError(getString(R.string.unexpect_error));
                                }
                            }
                        }
                    });
            Bundle parameters = new Bundle();
            // Only these three fields are requested, matching the keys read in the callback.
            parameters.putString("fields", "email,first_name,last_name");
            request.setParameters(parameters);
            request.executeAsync();
        } catch (Exception ex) {
            Logger.l(ex);
            // If building or starting the request throws, only the log entry and the back flag
            // change; no hook or dialog follows.
            canGoBack = true;
        }
    }
}

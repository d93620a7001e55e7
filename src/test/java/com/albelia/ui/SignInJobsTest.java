/*
 * Robolectric tests of sign-in and registration. They cover email and PIN, forgotten PIN, field
 * checks, Facebook, Google, PayPal, and setting a PIN that a social account still lacks. Each test
 * opens the login screen from a splash button, then drives the top fragment's views with type()
 * and click(), which idle the main looper so listeners and callbacks run. Outcomes are read from
 * the next started activity, the error dialog's message, preference flags and a GetUserDetails
 * call that asks the server who this session is. The test itself plays the third parties: a Google
 * account in AccountManager, a Facebook result and Graph reply injected by reflection, and a
 * PayPal result URL handed to the WebView client.
 */
package com.albelia.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.Parcelable;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.albelia.Pref;
import com.albelia.R;
import com.albelia.api.methods.login.Login;
import com.albelia.api.methods.login.RegisterFacebook;
import com.albelia.api.methods.user.GetUserDetails;
import com.albelia.host.AppHost;
import com.albelia.host.HostedAppTest;
import com.albelia.ui.dialogs.ErrorDialog;
import com.albelia.ui.dialogs.RegEnterPasswordDialogNew;
import com.albelia.ui.fragments.TOCTransHeaderFragment;
import com.albelia.ui.fragments.login.VerifyRegisterTransHeaderFragment;
import com.albelia.utils.SafeOnClickListener;

import com.facebook.AccessToken;
import com.facebook.AccessTokenSource;
import com.facebook.FacebookActivity;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphRequestAsyncTask;
import com.facebook.GraphRequestBatch;
import com.facebook.GraphResponse;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Executor;

/** Sign-in and registration from the splash screen's Sign in / Join now buttons. */
@RunWith(RobolectricTestRunner.class)
public class SignInJobsTest extends HostedAppTest {

    @Test
    public void emailSignInLandsOnHomeSignedIn() {
        AppHost.newUser("signin-email@example.com", false);
        LoginActivity login = openLogin(R.id.sign_in);
        type(login, R.id.email, "signin-email@example.com");
        type(login, R.id.password, "1234");
        click(login, R.id.login_btn);

        // Waits until the login screen starts HomeActivity.
        awaitIntent(login, HomeActivity.class);
        assertTrue(Pref.getPrefBoolean("is_looged_in"));
        // Asking the server checks that the server session belongs to this user, not only the
        // local preference set above.
        assertEquals("signin-email@example.com", serverUser());
    }

    @Test
    public void wrongPinShowsTheServersMessage() {
        AppHost.newUser("signin-wrong@example.com", false);
        LoginActivity login = openLogin(R.id.sign_in);
        type(login, R.id.email, "signin-wrong@example.com");
        type(login, R.id.password, "9999");
        click(login, R.id.login_btn);

        // A PIN the server rejects shows the server's own message in the error dialog.
        assertEquals("Wrong email or PIN.", dialogText(login));
        assertFalse(Pref.getPrefBoolean("is_looged_in"));
    }

    @Test
    public void forgottenPinIsAskedOfTheServer() {
        AppHost.newUser("signin-forgot@example.com", false);
        LoginActivity login = openLogin(R.id.sign_in);
        // "signin-forgot" has no domain, so the reply is the app's own string resource rather than
        // a server message.
        type(login, R.id.email, "signin-forgot");
        click(login, R.id.forgot_password);
        assertEquals(login.getString(R.string.please_fill_in_valid_email_address), dialogText(login));

        type(login, R.id.email, "signin-nobody@example.com");
        click(login, R.id.forgot_password);
        // A well-formed email the server does not know gets the server's reply text.
        assertEquals("No account uses this email.", dialogText(login));

        type(login, R.id.email, "signin-forgot@example.com");
        click(login, R.id.forgot_password);
        assertEquals("We sent a PIN reminder to signin-forgot@example.com.", dialogText(login));
    }

    @Test
    public void signInAsksForWhatIsMissingBeforeTheServer() {
        LoginActivity login = openLogin(R.id.sign_in);
        click(login, R.id.login_btn);
        // With both fields empty, the dialog lists each missing field on its own line, each
        // followed by a newline.
        assertEquals("Please fill in these fields:\nEmail address\nYour 4-digit PIN\n", dialogText(login));

        type(login, R.id.email, "signin-missing");
        type(login, R.id.password, "1234");
        click(login, R.id.login_btn);
        // A filled but malformed email is listed as "A valid email address", and sign-in stays
        // off.
        assertEquals("Please fill in these fields:\nA valid email address\n", dialogText(login));
        assertFalse(Pref.getPrefBoolean("is_looged_in"));
    }

    @Test
    public void emailRegistrationWithPinTwiceEndsSignedIn() {
        LoginActivity login = openLogin(R.id.join_now);
        type(login, R.id.first_name, "Rita");
        type(login, R.id.email, "signin-register@example.com");
        click(login, R.id.register_btn);
        // First name and email alone are refused until a last name is given.
        assertEquals("Please fill in these fields:\nLast name\n", dialogText(login));
        type(login, R.id.last_name, "Reg");
        click(login, R.id.register_btn);
        // A complete form moves on to the PIN screen.
        await(() -> login.getCurrFragment() instanceof VerifyRegisterTransHeaderFragment);

        // The PIN screen reads two entries through the same field: 4321, then 1111. The mismatch
        // shows password_match_error and keeps done hidden.
        type(login, R.id.password, "4321");
        type(login, R.id.password, "1111");
        assertEquals(login.getString(R.string.password_match_error), ((TextView) view(login, R.id.text)).getText().toString());
        assertFalse(view(login, R.id.done).isShown());
        // Two matching entries reveal the done button.
        type(login, R.id.password, "4321");
        type(login, R.id.password, "4321");
        assertTrue(view(login, R.id.done).isShown());
        // The terms link opens a terms fragment whose WebView loads the server's /pages/terms.
        // Back returns to the PIN screen before done is pressed.
        click(login, R.id.by_clicking_above);
        await(() -> login.getCurrFragment() instanceof TOCTransHeaderFragment);
        WebView terms = (WebView) view(login, R.id.webview);
        assertEquals(AppHost.server().baseUrl() + "/pages/terms", shadowOf(terms).getLastLoadedUrl());
        login.onBackPressed();
        idle();
        click(login, R.id.done);

        awaitIntent(login, HomeActivity.class);
        assertEquals("signin-register@example.com", serverUser());
        // A fresh Login with the chosen PIN returning error code 0 proves the server stored that
        // PIN.
        Login again = new Login(RuntimeEnvironment.getApplication(), "signin-register@example.com", "4321");
        again.call();
        assertEquals(0, again.getErrorCode());
    }

    @Test
    public void registeringATakenEmailIsRefused() {
        AppHost.newUser("signin-taken@example.com", false);
        LoginActivity login = openLogin(R.id.join_now);
        type(login, R.id.first_name, "Tom");
        type(login, R.id.last_name, "Taken");
        type(login, R.id.email, "signin-taken@example.com");
        click(login, R.id.register_btn);

        assertEquals("This email is already registered.", dialogText(login));
        // A refused email keeps the user off the PIN screen.
        assertFalse(login.getCurrFragment() instanceof VerifyRegisterTransHeaderFragment);
    }

    @Test
    public void facebookTokenSignsInThroughTheServer() throws Exception {
        LoginActivity login = openLogin(R.id.sign_in);
        // facebookAnswers plays both the Facebook login screen and its Graph server for this user.
        facebookAnswers(login, "fb-token-dana", "dana@example.com", "Dana", "Lee");

        awaitIntent(login, HomeActivity.class);
        assertEquals("dana@example.com", serverUser());
    }

    @Test
    public void googleTokenSignsInThroughTheServer() {
        // The Google button needs an account of type "com.google" on the device.
        googleAccountOnDevice("dana@example.com");
        LoginActivity login = openLogin(R.id.sign_in);
        click(login, R.id.google_btn);

        awaitIntent(login, HomeActivity.class);
        assertTrue(Pref.getPrefBoolean("google_approved"));
        assertEquals("dana@example.com", serverUser());
    }

    @Test
    public void googleSignInWithoutAGoogleAccountStaysOnTheScreen() {
        LoginActivity login = openLogin(R.id.sign_in);
        click(login, R.id.google_btn);

        // With no Google account, the test waits for the loader to hide. It then checks that
        // nothing was started and that google_approved stayed false.
        await(() -> login.findViewById(R.id.loader).getVisibility() == View.GONE);
        assertEquals(null, shadowOf(login).getNextStartedActivity());
        assertFalse(Pref.getPrefBoolean("google_approved"));
    }

    @Test
    public void payPalResultUrlSignsIn() {
        LoginActivity login = openLogin(R.id.sign_in);
        payPalAnswers(login, "paypal-token-dana", "dana@example.com", "Dana", "Lee");

        awaitIntent(login, HomeActivity.class);
        assertEquals("dana@example.com", serverUser());
    }

    @Test
    public void payPalFailureShowsThePagesError() {
        LoginActivity login = openLogin(R.id.sign_in);
        click(login, R.id.paypal_btn);
        WebView page = (WebView) view(login, R.id.webview);
        // A result other than 0 carries its text in the "error" parameter. The dialog shows it
        // URL-decoded, with %20 as a space and %21 as "!".
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "https://www.bogus.com/?result=5&error=Card%20was%20declined%21");

        assertEquals("Card was declined!", dialogText(login));
        assertFalse(Pref.getPrefBoolean("is_looged_in"));
    }

    /** A new PayPal user joins, and sets the PIN that the server then asks for. */
    @Test
    public void newSocialUserJoinsAndSetsThePinTheServerAsks() {
        LoginActivity login = openLogin(R.id.join_now);
        // A PayPal user the server does not know, entering from Join now, lands on the PIN screen
        // with pin_required set.
        payPalAnswers(login, "paypal-token-signin-new", "signin-paypal@example.com", "Pat", "Pal");
        await(() -> login.getCurrFragment() instanceof VerifyRegisterTransHeaderFragment);
        assertTrue(Pref.getPrefBoolean("pin_required"));

        type(login, R.id.password, "2468");
        type(login, R.id.password, "2468");
        click(login, R.id.done);

        awaitIntent(login, HomeActivity.class);
        // Setting the PIN clears pin_required, and the server then accepts that PIN.
        assertFalse(Pref.getPrefBoolean("pin_required"));
        Login withPin = new Login(RuntimeEnvironment.getApplication(), "signin-paypal@example.com", "2468");
        withPin.call();
        assertEquals(0, withPin.getErrorCode());
    }

    /** A new Google user joins from Join now, names themselves, and sets the PIN that the server then asks for. */
    @Test
    public void googleUserJoinsThroughJoinNow() {
        googleAccountOnDevice("signin-google@example.com");
        LoginActivity login = openLogin(R.id.join_now);
        click(login, R.id.google_btn);
        // From Join now, a Google account still needs first and last name before it can register.
        assertEquals("Please fill in these fields:\nFirst name\nLast name\n", dialogText(login));
        type(login, R.id.first_name, "Gus");
        type(login, R.id.last_name, "Google");
        click(login, R.id.register_btn);
        await(() -> login.getCurrFragment() instanceof VerifyRegisterTransHeaderFragment);
        assertTrue(Pref.getPrefBoolean("pin_required"));

        type(login, R.id.password, "8642");
        type(login, R.id.password, "8642");
        click(login, R.id.done);

        awaitIntent(login, HomeActivity.class);
        assertFalse(Pref.getPrefBoolean("pin_required"));
        GetUserDetails details = new GetUserDetails(RuntimeEnvironment.getApplication());
        details.call();
        // The server keeps the Google email as the username, together with the names typed here.
        assertEquals("signin-google@example.com Gus Google", details.getResult().getUsername() + " "
                + details.getResult().getFirstName() + " " + details.getResult().getLastName());
    }

    /** From Home: a social user who left before setting the PIN is asked for it at the next start. */
    @Test
    public void homeAsksForThePinTheServerWants() {
        // Registering through the API call alone leaves pin_required set, as if the user had left
        // before choosing a PIN.
        new RegisterFacebook(RuntimeEnvironment.getApplication(), "signin-later@example.com", "Lou", "Later", "fb-token-signin-later").call();
        assertTrue(Pref.getPrefBoolean("pin_required"));
        SplashActivity splash = startSplash();
        HomeActivity home = start(HomeActivity.class, shadowOf(splash).getNextStartedActivity());

        // On start, home opens the PIN dialog by itself because of that flag.
        RegEnterPasswordDialogNew dialog = awaitStarted(home, RegEnterPasswordDialogNew.class);
        type(dialog, R.id.password, "1357");
        type(dialog, R.id.password, "1357");
        click(dialog, R.id.done);

        // The dialog finishes once the PIN is accepted.
        await(dialog::isFinishing);
        assertFalse(Pref.getPrefBoolean("pin_required"));
        Login withPin = new Login(RuntimeEnvironment.getApplication(), "signin-later@example.com", "1357");
        withPin.call();
        assertEquals(0, withPin.getErrorCode());
    }

    // ------------------------------------------------------------------ helpers

    /** The device's part: a Google account in Android's AccountManager. */
    private static void googleAccountOnDevice(String email) {
        shadowOf(AccountManager.get(RuntimeEnvironment.getApplication())).addAccount(new Account(email, "com.google"));
    }

    private static LoginActivity openLogin(int splashButton) {
        SplashActivity splash = startSplash();
        splash.findViewById(splashButton).performClick();
        // follow() yields the LoginActivity that the splash button started.
        return follow(splash, LoginActivity.class);
    }

    /** A view of the screen on top (hidden screens below keep their views). */
    private static View view(FragmentStackActivity activity, int id) {
        // Views are looked up only in the current fragment, because fragments lower in the stack
        // keep views that may reuse the same ids.
        return activity.getCurrFragment().getView().findViewById(id);
    }

    private static void type(FragmentStackActivity activity, int id, String text) {
        ((EditText) view(activity, id)).setText(text);
        // Idling lets text-change listeners react before the next step.
        idle();
    }

    /**
     * Time of the last click(). It is static, so it carries over between tests in the same run;
     * its first value of 0 means the first click never waits.
     */
    private static long lastClick;

    private static void click(FragmentStackActivity activity, int id) {
        try {
            // the app's guard against double clicks counts real time
            Thread.sleep(Math.max(0, lastClick + SafeOnClickListener.TIME_BETWEEN_CLICKS + 50 - System.currentTimeMillis()));
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
        view(activity, id).performClick();
        lastClick = System.currentTimeMillis();
        // Advancing the looper clock by 300 ms runs tasks the click posted with short delays.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
    }

    /**
     * Facebook's part: its login screen (started by the SDK) answers with a token, as the SDK's
     * LoginFragment would; then its Graph server answers the app's "me" request.
     */
    private static void facebookAnswers(LoginActivity login, String token, String email, String first, String last) throws Exception {
        // The SDK's executor is swapped for a list, so Graph requests queue up instead of running.
        // The finally block restores the original even when an assertion fails.
        Executor sdkExecutor = FacebookSdk.getExecutor();
        List<Runnable> graphCalls = new ArrayList<>();
        FacebookSdk.setExecutor(graphCalls::add);
        try {
            click(login, R.id.facebook_btn);
            // The SDK starts FacebookActivity for a result; its intent carries the login request
            // that the result has to match.
            ShadowActivity.IntentForResult sdk = shadowOf(login).getNextStartedActivityForResult();
            assertEquals(FacebookActivity.class.getName(), sdk.intent.getComponent().getClassName());
            Parcelable request = sdk.intent.getBundleExtra("com.facebook.LoginFragment:Request").getParcelable("request");
            // The token's user id is "fb-" + email, the same id that the Graph reply below
            // reports.
            AccessToken accessToken = new AccessToken(token, FacebookSdk.getApplicationId(), "fb-" + email,
                    Arrays.asList("public_profile", "email"), null, AccessTokenSource.FACEBOOK_APPLICATION_WEB, null, null, null);
            // The success-result factory is not public, so it is reached by reflection and called
            // as a static method with the request and token.
            Method tokenResult = Class.forName("com.facebook.login.LoginClient$Result")
                    .getDeclaredMethod("createTokenResult", request.getClass(), AccessToken.class);
            tokenResult.setAccessible(true);
            // Delivering the result as FacebookActivity's answer makes the SDK hand the token to
            // the app, which then asks Graph for "me".
            shadowOf(login).receiveResult(sdk.intent, Activity.RESULT_OK,
                    new Intent().putExtra("com.facebook.LoginFragment:Result", (Parcelable) tokenResult.invoke(null, request, accessToken)));
            idle();

            // The Graph "me" reply with id, email and names, built as JSON.
            JSONObject me = new JSONObject().put("id", "fb-" + email).put("email", email).put("first_name", first).put("last_name", last);
            // GraphResponse's constructor is not public either, so it is opened by reflection to
            // build a reply for each queued request.
            Constructor<GraphResponse> response = GraphResponse.class.getDeclaredConstructor(
                    GraphRequest.class, HttpURLConnection.class, String.class, JSONObject.class);
            response.setAccessible(true);
            Method requests = GraphRequestAsyncTask.class.getDeclaredMethod("getRequests");
            requests.setAccessible(true);
            // Among the queued runnables, only those defined inside AsyncTask whose enclosing
            // instance (this$0) is a GraphRequestAsyncTask are answered. Each request in that
            // task's batch gets the fabricated reply; all other runnables are skipped.
            for (Runnable call : graphCalls) {
                if (call.getClass().getEnclosingClass() != AsyncTask.class) {
                    continue;
                }
                Field task = call.getClass().getDeclaredField("this$0");
                task.setAccessible(true);
                if (!(task.get(call) instanceof GraphRequestAsyncTask)) {
                    continue;
                }
                for (GraphRequest graph : (GraphRequestBatch) requests.invoke(task.get(call))) {
                    graph.getCallback().onCompleted(response.newInstance(graph, null, me.toString(), me));
                }
            }
        } finally {
            FacebookSdk.setExecutor(sdkExecutor);
        }
    }

    /** PayPal's web page ends by navigating to its result URL, which the WebView offers to its client. */
    private static void payPalAnswers(LoginActivity login, String token, String email, String first, String last) {
        click(login, R.id.paypal_btn);
        WebView page = (WebView) view(login, R.id.webview);
        // The PayPal button loads the server's /user/paypalBilling page in the screen's WebView.
        assertTrue(shadowOf(page).getLastLoadedUrl().contains("/user/paypalBilling?"));
        // Handing the client a result URL with result=0, names, email and token stands in for the
        // page navigating there itself.
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "https://www.bogus.com/?result=0&fname=" + first
                + "&lname=" + last + "&email=" + email + "&token=" + token);
        idle();
    }

    /** What the user the server has in this session is called (its email). */
    private static String serverUser() {
        // Runs on the app's own session, so the answer reflects whoever the app is signed in as.
        GetUserDetails details = new GetUserDetails(RuntimeEnvironment.getApplication());
        details.call();
        return details.getResult().getUsername();
    }

    /** The message of the error dialog that the activity opens. */
    private static String dialogText(Activity from) {
        // Waits for the activity to start ErrorDialog, then reads its message.
        return message(awaitStarted(from, ErrorDialog.class));
    }
}

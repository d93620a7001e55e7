/*
 * Builds the profile menu screen on top of UserDetailsFragmentBase, turning on each section only
 * when its boolean resource allows it. The header gets a title, a hidden version toast and, unless
 * the app came from browse mode, a logout button. Help and About are collapsible lists whose rows
 * come from parallel key and title lists in Constants. Each row stores its position as a tag and
 * uses it to find its content later. Most taps first send the user back to the splash screen in
 * browse mode, then check the network, then open a page through base class methods. Logout goes
 * through a yes/no dialog or its activity result, then LogoutThread.
 */
package com.albelia.ui.fragments.profile;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.AccessToken;
import com.facebook.login.LoginManager;
import com.albelia.Constants;
import com.albelia.Logger;
import com.albelia.Pref;
import com.albelia.R;
import com.albelia.api.APIMethod;
import com.albelia.api.methods.table.GetInviteFriendMessage;
import com.albelia.api.utils.CustomAsyncTask;
import com.albelia.stats.Analytics;
import com.albelia.ui.FragmentStackActivity;
import com.albelia.ui.SplashActivity;
import com.albelia.ui.dialogs.ErrorDialog;
import com.albelia.ui.dialogs.OnDialogClickListener;
import com.albelia.ui.dialogs.YesNoDialog;
import com.albelia.utils.FontUtils;
import com.albelia.utils.LogoutThread;
import com.albelia.utils.SafeOnClickListener;
import com.albelia.utils.ViewUtils;

public class UserDetailsExpandFragment extends UserDetailsFragmentBase
{

  
  /**
   * Help key that starts the tutorial on SplashActivity instead of opening a content page.
   */
  public static final String TUTORIAL_KEY      = "Tutorial";

  private ImageView          mAboutOpenIcon;

  /**
   * Containers start GONE and are filled only when the matching should_inflate flag is set; toogle
   * shows and hides them.
   */
  protected ViewGroup        mHelpItems;
  private ImageView          mHelpOpenIcon;
  private ViewGroup          mAboutItems;

  /**
   * Title tap count for the version toast. It is reset to 0 each time setDebug runs, so every
   * header rebuild starts the count again.
   */
  private int                mDebugCounter;

  /**
   * At most one coupons-and-credits fetch is kept here; a new tap cancels the previous one before
   * starting another.
   */
  private GetCouponsAndCreditsThread mGetCouponsAndCreditsThread;
  
  /**
   * Request code given to YesNoDialog and checked in onActivityResult, so a confirmed logout can
   * arrive by that path as well as through the dialog handler.
   */
  public static final int LOGOUT_CODE = 999;

  public static UserDetailsExpandFragment newInstance()
  {
    return new UserDetailsExpandFragment();
  }

  @Override
  public View handleCreateView(LayoutInflater inflater, ViewGroup container,
      Bundle savedInstanceState)
  {

    // The base class inflates the layout; fonts are applied to the whole tree before any section
    // is set up.
    ViewGroup view = (ViewGroup)super.handleCreateView(inflater, container, savedInstanceState);
    FontUtils.setFontForChilds(view, FontUtils.Font.PROXIMA_REGULAR);

    mCanGoBack = true;

    
    // Each block runs only when its resource flag is true, so a section left off has no click
    // listener and keeps its layout visibility.
    if(getResources().getBoolean(R.bool.should_show_my_information))
      initProfileInfoBtn(view);
    
    if(getResources().getBoolean(R.bool.should_show_my_payment_methods))
      initPaymentMethod(view);
    
    if(getResources().getBoolean(R.bool.should_show_coupons_and_credits))
      initCouponsAndCredits(view);
    
    if(getResources().getBoolean(R.bool.should_show_my_history_and_stats))
      initMyHistory(view);
    if(getResources().getBoolean(R.bool.should_show_help))
      initHelp(view, inflater);
    
    if(getResources().getBoolean(R.bool.should_show_about_us))
      initAboutUs(view, inflater);
    
    if(getResources().getBoolean(R.bool.should_show_contact_us))
      initContactUs(view);
    
    if(getResources().getBoolean(R.bool.should_show_invite_a_friend))
      initInviteAFriend(view);

    
    return view;
  }

  @Override
  protected void updateHeader()
  {
    if (getHeader() != null)
    {
      // Clearing first removes buttons and listeners from whatever screen used the header before.
      getHeader().clear();
      getHeader().setTitle(R.string.profile);
      setDebug();
      getHeader().showBackButton(false, null);
      getHeader().showHomeButton(true);
      
      // Browse-mode users have no session, so no logout button is added for them.
      if(!Pref.getPrefBoolean("came_from_browse_app"))
        getHeader().showActionImageButton(R.drawable.logout, new SafeOnClickListener()
        {

          @Override public void handleOnClick(View v)
          {
            showLogoutPopup();
          }
        });
    }
  }

  // Every sixth tap on the header title shows the app version
  private void setDebug()
  {
    mDebugCounter = 0;
    getHeader().findViewById(R.id.header_title).setOnClickListener(new View.OnClickListener()
    {

      @Override
      public void onClick(View v)
      {
        // The check comes before the increment. Taps 1 to 5 see counter values 0 to 4, and tap 6
        // sees 5, so the toast shows. The next toast comes on tap 12, when the counter is 11.
        if (mDebugCounter % 6 == 5)
        {
          try
          {
            
            if(getActivity() != null)
            {
              // A NameNotFoundException from looking up this app's own package is only logged.
              String version = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0).versionName;
              String env = "PROD";
              
              Toast.makeText(getActivity(),"Version Code: "+version+" ("+env+")", Toast.LENGTH_LONG).show();
            }
          }
          catch (PackageManager.NameNotFoundException e) 
          { 
            Logger.l(e); 
          }

        }
        mDebugCounter++;
      }
    });
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    // The logout runs only on RESULT_OK and only when the network check shows no error. Other
    // request codes go to the base class.
    if (requestCode == LOGOUT_CODE)
    {
      if (resultCode == Activity.RESULT_OK)
        if (!APIMethod.showNetworkNotAvailError(getActivity())) logOut();
    }
    else
      super.onActivityResult(requestCode, resultCode, data);
  }
  

  @Override
  protected int getLayout()
  {
    return R.layout.frag_user_details;
  }

  protected void showLogoutPopup()
  {
    OnDialogClickListener handler = new OnDialogClickListener()
    {

      @Override
      public void onYesDefaultClick()
      {
        if (!APIMethod.showNetworkNotAvailError(getActivity()))
        {
          logOut();
          // After the app logout, the Facebook SDK session is also ended, but only when a current
          // access token exists.
          if(AccessToken.getCurrentAccessToken() != null)
            LoginManager.getInstance().logOut();
        }
      }
    };
    
      YesNoDialog.show(getActivity(), LOGOUT_CODE, null,
          getAppStringValue("SignOut"), getString(R.string.yes),
          getString(R.string.logout_negative_button), handler);
  }

  /**
   * Returns true after starting the move to the splash screen, so callers skip their own action.
   * Returns false for normal users.
   */
  protected boolean shouldReturnToSplash()
  {
    if(Pref.getPrefBoolean("came_from_browse_app"))
    {
      moveToSplashActivity();
      return true;
    }
    
    return false;
  }

  private void initContactUs(ViewGroup view)
  {
    View contactUs = view.findViewById(R.id.contact_us);
    contactUs.setVisibility(View.VISIBLE);
    contactUs.setOnClickListener(new SafeOnClickListener()
    {

      @Override
      public void handleOnClick(View arg0)
      {
        if (!APIMethod.showNetworkNotAvailError(getActivity()))
        {
          // The page content is looked up by a key taken from string resources. It is passed with
          // the title to ContactUsFragment.
          String key = getString(R.string.profile_contuct_us_key);
          Analytics.sendEvent("Contact us");
          String value = getPageContentValue(key);
          switchFragment(ContactUsFragment.newInstance(getString(R.string.profile_contuct_us_title), value));
        }
      }
    });
  }


  private void initInviteAFriend(ViewGroup view)
  {
    // The view id is resolved at runtime from the name "invite_a_friend", not from a generated
    // R.id constant.
    View contactUs = view.findViewById(ViewUtils.findViewById(getActivity(), "invite_a_friend"));
    contactUs.setVisibility(View.VISIBLE);
    contactUs.setOnClickListener(new SafeOnClickListener()
    {

      @Override
      public void handleOnClick(View arg0)
      {
        if(!shouldReturnToSplash())
        {
          showLoader(true);
          
          // The loader stays up until onDone runs and is hidden there on both the success and the
          // error path.
          CustomAsyncTask task = new CustomAsyncTask(new GetInviteFriendMessage(getActivity()),new CustomAsyncTask.DoneListener()
          {

            @Override
            public void onDone(APIMethod result)
            {
              showLoader(false);
              
              // An error code of 0 means success, and the result can then be cast to
              // GetInviteFriendMessage to read its message and link. Any other code shows the
              // server's return string in an error dialog.
              if(result.getErrorCode() == 0)
              {
                // Share app
                GetInviteFriendMessage getInviteFriendMessage = (GetInviteFriendMessage)result;
                shareAppFiltered(getInviteFriendMessage.getReturnString(), getInviteFriendMessage.getLink());
              }
              else
              {
                ErrorDialog.show(getActivity(), "", result.getReturnString(), getString(R.string.ok), null);
              }
            }
          });
          task.execute(new String[0]);
        }
      }
    });
  }

  private void shareAppFiltered(String message, String link)
  {
    try
    {
      // Builds three share targets. SMS gets the app name and " App" on a line before the message
      // and link. Email and the fixed-package messaging intent send the message and link as text,
      // with the app name and " App" as subject.
      Intent intentSMS = new Intent(Intent.ACTION_VIEW);
      Intent intentEmail = new Intent(Intent.ACTION_SEND);
      Intent intentWhatsApp = new Intent(Intent.ACTION_SEND);

      intentSMS.setData(Uri.parse("sms:"));
      intentSMS.setType("vnd.android-dir/mms-sms");
      intentEmail.setType("message/rfc822");
      intentWhatsApp.setType("text/plain");
      intentWhatsApp.setPackage("com.whatsapp");

      intentSMS.putExtra("sms_body", getString(R.string.app_name) + " App" + "\n" + message + "\n" + link);

      intentEmail.putExtra(Intent.EXTRA_TEXT, message + "\n" + link);
      intentEmail.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name) + " App");

      intentWhatsApp.putExtra(Intent.EXTRA_TEXT, message + "\n" + link);
      intentWhatsApp.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name) + " App");

      // The email intent is the chooser's main target. The SMS and messaging intents are added as
      // extra entries at the top of the list.
      Intent chooser = Intent.createChooser(intentEmail, "Invite");

      Intent[] extraIntents = new Intent[]
      { intentSMS, intentWhatsApp };

      chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, extraIntents);
      startActivity(chooser);
    }
    catch (Exception e)
    {
      // Any failure while building or starting the chooser, such as no activity to handle it, is
      // logged and otherwise ignored.
      Logger.l(e);
    }
  }

  private void initProfileInfoBtn(ViewGroup view)
  {
    view.findViewById(R.id.profile_info).setOnClickListener(new SafeOnClickListener()
    {

      @Override
      public void handleOnClick(View arg0)
      {
        if(!shouldReturnToSplash())
          onProfileInfo();
      }
    });
  }

  private void initPaymentMethod(ViewGroup view)
  {
    view.findViewById(R.id.payment_methods).setOnClickListener(new SafeOnClickListener()
    {

      @Override
      public void handleOnClick(View arg0)
      {
        if(!shouldReturnToSplash())
        {
          Analytics.sendEvent("My Account Payment Method");
          onPaymentMethods();
        }
      }
    });
  }

  private void initMyHistory(ViewGroup view)
  {
    view.findViewById(R.id.history).setOnClickListener(new SafeOnClickListener()
    {

      @Override
      public void handleOnClick(View arg0)
      {
        if(!shouldReturnToSplash())
        {
          onHistory();
        }
      }
    });
  }

  private void initHelp(ViewGroup view, LayoutInflater inflater)
  {

    View help = view.findViewById(R.id.help);
    // toogle reads this tag as a Boolean to know the open state, so it must be set before the
    // first click.
    help.setTag(false);

    help.setOnClickListener(new View.OnClickListener()
    {

      @Override
      public void onClick(View arg0)
      {
        toogle(arg0, mHelpOpenIcon, mHelpItems);
        Analytics.sendEvent("Help");
      }
    });
    
    mHelpOpenIcon = (ImageView)help.findViewById(R.id.open);
    mHelpItems = (ViewGroup)view.findViewById(R.id.help_items);
    mHelpItems.setVisibility(View.GONE);
    
    // When this flag is false the list stays empty, and expanding it shows nothing.
    if(getResources().getBoolean(R.bool.should_inflate_help))
      inflateHelpItems(inflater);
  }

  private void initAboutUs(ViewGroup view, LayoutInflater inflater)
  {

    View about = view.findViewById(R.id.about);
    about.setTag(false);

    about.setOnClickListener(new View.OnClickListener()
    {

      @Override
      public void onClick(View arg0)
      {
        toogle(arg0, mAboutOpenIcon, mAboutItems);
      }
    });

    mAboutOpenIcon = (ImageView)about.findViewById(R.id.open);
    mAboutItems = (ViewGroup)view.findViewById(R.id.about_items);
    mAboutItems.setVisibility(View.GONE);
    
    if(getResources().getBoolean(R.bool.should_inflate_about))
      inflateAboutItems(inflater);
  }

  protected void initCouponsAndCredits(ViewGroup view)
  {
    View couponsAndCredits = view.findViewById(R.id.my_profile_coupons_and_credits);
    couponsAndCredits.setVisibility(View.VISIBLE);
    
    couponsAndCredits.setOnClickListener(new SafeOnClickListener()
    {

      @Override public void handleOnClick(View v)
      {
        if(!shouldReturnToSplash())
        {
          if (!APIMethod.showNetworkNotAvailError(getActivity()))
          {
            Analytics.sendEvent("Gift Cards");
            showLoader(true);
            // Back navigation and the header stay locked while the fetch runs. This fragment does
            // not undo that; other code must restore it.
            mCanGoBack = false;
            if (getHeader() != null) getHeader().lockHeader(true);
            if (mGetCouponsAndCreditsThread != null)
            {
              mGetCouponsAndCreditsThread.cancel();
              mGetCouponsAndCreditsThread = null;
            }
            mGetCouponsAndCreditsThread = new GetCouponsAndCreditsThread(getActivity());
            mGetCouponsAndCreditsThread.start();
            
          }
        }

      }
    });
  }

  private void toogle(View v, ImageView iconView, View items)
  {
    // Unboxing needs a non-null Boolean tag, which initHelp and initAboutUs set to false. Each
    // call flips the state and swaps the plus and minus icons to match.
    Boolean open = (Boolean)v.getTag();
    if (open)
    {
      v.setTag(false);
      iconView.setImageResource(R.drawable.plus_profile);
      items.setVisibility(View.GONE);
    }
    else
    {
      v.setTag(true);
      iconView.setImageResource(R.drawable.minus_profile);
      items.setVisibility(View.VISIBLE);
    }
  }

  private void inflateAboutItems(LayoutInflater inflater)
  {
    for (int i = 0; i < Constants.ABOUT_US_ORDER_KEYS.size(); i++)
    {
      String s = Constants.ABOUT_US_ORDER_KEYS.get(i);

      View view = inflater.inflate(R.layout.list_item_profile, null);
      // The row position is stored as the tag. The click handler reads it back to index the key
      // and title lists, so both lists must have the same order and length.
      view.setTag(i);
      view.setOnClickListener(new SafeOnClickListener()
      {

        @Override public void handleOnClick(View arg0)
        {
          if (!APIMethod.showNetworkNotAvailError(getActivity()))
          {
            String key = Constants.ABOUT_US_ORDER_KEYS.get((Integer)arg0.getTag());
            String value = getPageContentValue(key);
            String pageTitle = Constants.ABOUT_US_ORDER_TITLES.get((Integer)arg0.getTag());

            // Titles listed in HEADER_SHOULD_CHANGE_TO_ABOUT_US are replaced by the generic About
            // string. When lowercase_about_items is set, the lower-cased key is used as the title
            // instead.
            if (Constants.HEADER_SHOULD_CHANGE_TO_ABOUT_US.contains(pageTitle))
              pageTitle = getResources().getString(R.string.about);
            
            if(getBooleanRes(R.bool.lowercase_about_items))
              pageTitle = key.toLowerCase();
                
            onContentPage(pageTitle, value);
          }
        }
      });
      TextView text = (TextView)view.findViewById(R.id.text); 
      text.setTypeface(FontUtils.getFont(getActivity(), FontUtils.Font.PROXIMA_REGULAR));
      // The visible row label comes from the title list, not the key list, and is lower-cased
      // under the same flag.
      String key = Constants.ABOUT_US_ORDER_TITLES.get(i);
      
      if(getBooleanRes(R.bool.lowercase_about_items))
        key = key.toLowerCase();
      
      text.setText(key);
      mAboutItems.addView(view);
    }
  }
  
  protected void inflateHelpItems(LayoutInflater inflater)
  {
    for (int i = 0; i < Constants.HELP_ORDER_KEYS.size(); i++)
    {
      String s = Constants.HELP_ORDER_KEYS.get(i);

      View view = inflater.inflate(R.layout.list_item_profile, null);
      view.setTag(i);
      
      // Only the tutorial row skips the network check. It opens SplashActivity directly with flags
      // asking it to skip the splash and marking the launch as coming from help.
      if(s.equals(TUTORIAL_KEY))
      {
        view.setOnClickListener(new SafeOnClickListener()
        {

          @Override public void handleOnClick(View arg0)
          {
            Intent i = new Intent(getActivity(), SplashActivity.class);
            i.putExtra("skip_splash", true);
            i.putExtra("from_help", true);
            startActivity(i);
          }
        });
      }
      else
        
        view.setOnClickListener(new SafeOnClickListener()
        {

          @Override public void handleOnClick(View arg0)
          {
            if (!APIMethod.showNetworkNotAvailError(getActivity()))
            {
              String key = Constants.HELP_ORDER_KEYS.get((Integer)arg0.getTag());
              String value = getPageContentValue(key);
              String pageTitle = Constants.HELP_ORDER_TITLES.get((Integer)arg0.getTag());

              // The title goes through up to three rewrites in order: generic Help for listed
              // titles, then the lower-cased key under the flag, then the exact app_faq string
              // when the result matches it ignoring case.
              if (Constants.HEADER_SHOULD_CHANGE_TO_HELP.contains(pageTitle))
                pageTitle = getResources().getString(R.string.help);
              
              if(getBooleanRes(R.bool.lowercase_help_items))
                pageTitle = key.toLowerCase();
              
              if(pageTitle.equalsIgnoreCase(getResources().getString(R.string.app_faq)))
                pageTitle = getString(R.string.app_faq);
              
               onContentPage(pageTitle, value); 
            }

          }
        });
      TextView text = (TextView)view.findViewById(R.id.text);
      text.setTypeface(FontUtils.getFont(getActivity(), FontUtils.Font.PROXIMA_REGULAR));
      String key = Constants.HELP_ORDER_TITLES.get(i);
      if(getBooleanRes(R.bool.lowercase_help_items))
        key = key.toLowerCase();
      text.setText(key);
      mHelpItems.addView(view);
    }
  }

  private void logOut()
  {
    // Needs the host activity to be a FragmentStackActivity; the cast fails for any other host.
    new LogoutThread((FragmentStackActivity)getActivity()).doLogout();
  }

}

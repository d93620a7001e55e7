package com.albelia.ui.fragments.home;

import android.os.Bundle;

public class MenuBrowseAppFragment extends PageContentWebView
{
   public static MenuBrowseAppFragment newInstance()
   {
	  MenuBrowseAppFragment fragment = new MenuBrowseAppFragment();
	  Bundle args = new Bundle();
	  fragment.setArguments(args);
	  return fragment;
   }

   // /////////////////////////////////////////////////////////////////////////////
   // //////////////////// Handle Redirect //////////////////////////
   // /////////////////////////////////////////////////////////////////////////////

   @Override
   protected boolean handleRedirect(String url)
   {
	  boolean isHandle = false;
	  // Comparison is exact, so any extra query text or different case falls through to super,
	  // which keeps handling the coordinates link.
	  if (url.equals("app://gohome.takeaway"))
	  {
		 isHandle = true;
		 getActivity().onBackPressed();
	  }
	  else if (url.equals("app://openRegistration"))
	  {
		 isHandle = true;
		 moveToSplashActivity();
	  }
	  else
		 isHandle = super.handleRedirect(url);
	  return isHandle;
   }

   @Override
   protected String getURL()
   {
	  return getPageContentValue("logout_TA");
   }

}

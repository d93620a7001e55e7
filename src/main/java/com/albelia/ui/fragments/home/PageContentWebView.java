package com.albelia.ui.fragments.home;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.albelia.Logger;
import com.albelia.R;
import com.albelia.ui.fragments.WebViewFragment;
import com.albelia.utils.GPSUtil;
import com.albelia.utils.SafeOnClickListener;
import com.albelia.utils.ViewUtils;

public class PageContentWebView extends WebViewFragment
{
   private static final String URL_BID = "&BID=";
   private static final String URL_COORDS = "app://get.coordinates";
   protected static final String ARG_EXTRA_PARAM = "param";
   protected static final String ARG_SHOW_HEADER = "show_header";

   /**
    * Set to true only when the header with the back button is built.
    */
   private boolean mCanGoBack;

   public static PageContentWebView newInstance(String uri)
   {
	  return newInstance(uri, null, false);
   }

   public static PageContentWebView newInstance(String uri, String param, boolean showTheHeader)
   {
	  return newInstance(uri, param, showTheHeader, false);
   }

   /**
    * The shorter factories delegate here, defaulting param to null and both flags to false.
    */
   public static PageContentWebView newInstance(String uri, String param, boolean showTheHeader,
		 boolean isCameFromHome)
   {
	  PageContentWebView fragment = new PageContentWebView();
	  Bundle args = new Bundle();
	  args.putString("uri", uri);
	  args.putString(ARG_EXTRA_PARAM, param);
	  args.putBoolean(ARG_SHOW_HEADER, showTheHeader);
	  args.putBoolean("is_came_from_home", isCameFromHome);
	  fragment.setArguments(args);
	  return fragment;
   }

   // /////////////////////////////////////////////////////////////////////////////
   // //////////////////// Params //////////////////////////
   // /////////////////////////////////////////////////////////////////////////////

   @Override
   protected String getURL()
   {
	  // With uri U and param 7 the result is "U&BID=7". With a null param, U is returned
	  // unchanged.
	  String menuURL = getArguments().getString("uri");
	  String param = getArguments().getString(ARG_EXTRA_PARAM);
	  if (param != null)
	  {
		 menuURL = menuURL + URL_BID + param;
	  }
	  return menuURL;
   }

   // /////////////////////////////////////////////////////////////////////////////
   // //////////////////// View /////////////////////////////////
   // /////////////////////////////////////////////////////////////////////////////

   @Override
   public View handleCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
   {
	  View view = super.handleCreateView(inflater, container, savedInstanceState);

	  // When the activity gives no header, both header setup and hiding are skipped, but the
	  // status-bar and location steps below still run.
	  if (getHeader() != null)
	  {
		 if (getArguments().getBoolean(ARG_SHOW_HEADER))
		 {
			getHeader().clear();
			mCanGoBack = true;
			getHeader().showBackButton(true, new SafeOnClickListener()
			{

			   @Override
			   public void handleOnClick(View view)
			   {
				  getActivity().onBackPressed();
			   }
			});
		 }
		 else
		 {
			getHeader().hideHeader();
		 }
	  }

	  initTranslucentStatusBar();
	  GPSUtil.findMyLocation(getActivity());

	  return view;
   }

   @Override
   protected boolean handleRedirect(String url)
   {
	  Logger.d("webview", "handleRedirect: " + url);
	  boolean isHandle = false;
	  if (url.equals(URL_COORDS))
	  {
		 isHandle = true;
		 // Send the coordinates to the html, so it will load the locations
		 // around us
		 String nativeCoords = "javascript:getNativeCoordinates( 0 , 0 )";
		 // If checkGPS returns false, the page still gets its callback, with 0 and 0, so it is
		 // never left waiting.
		 if (GPSUtil.checkGPS(getActivity(), false))
		 {
			nativeCoords = "javascript:getNativeCoordinates( " + GPSUtil.mLat + " , " + GPSUtil.mLng + " )";
		 }
		 // Loading a "javascript:" URL runs the call inside the current page instead of navigating
		 // away.
		 mWebView.loadUrl(nativeCoords);
	  }
	  else
	  {
		 isHandle = super.handleRedirect(url);
	  }
	  return isHandle;
   }

   /**
    * Init the status bar, so we will have the webview on top of it
    */
   private void initTranslucentStatusBar()
   {
	  // Needs the hosting activity layout to contain activity_main_ll and a FrameLayout container
	  // whose params are RelativeLayout params.
	  View mainLayout = getActivity().findViewById(R.id.activity_main_ll);

	  int statusbarPadding = ViewUtils.getStatusBarHeight(getActivity());

	  mainLayout.setBackgroundColor(getResources().getColor(R.color.webview_status_bar));

	  FrameLayout container = (FrameLayout) getActivity().findViewById(R.id.container);
	  RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) container.getLayoutParams();
	  // The container is pushed down by the status-bar height, and the main layout's
	  // webview_status_bar colour fills the gap above it.
	  layoutParams.topMargin = statusbarPadding;
   }

}

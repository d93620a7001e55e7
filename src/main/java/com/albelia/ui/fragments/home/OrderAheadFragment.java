/*
 * Web page screen that loads the "pickup" page-content address. When the factory gets a business
 * id, it appends "&BID=" and the id. It also asks for the open-table bubble to be shown.
 */
package com.albelia.ui.fragments.home;

import android.os.Bundle;

public class OrderAheadFragment extends PageContentWebView
{
   private static final String URL_BID = "&BID=";
   private static final String ARG_BID = "arg_bid";
	

   public static OrderAheadFragment newInstance()
   {
	  return newInstance(null);
   }

   public static OrderAheadFragment newInstance(String bid)
   {
	  OrderAheadFragment fragment = new OrderAheadFragment();
	  Bundle args = new Bundle();
	  args.putString(ARG_BID, bid);
	  fragment.setArguments(args);
	  return fragment;
   }   

   // /////////////////////////////////////////////////////////////////////////////
   // //////////////////// Params //////////////////////////
   // /////////////////////////////////////////////////////////////////////////////

   @Override
   protected String getURL()
   {
	  String menuURL = getPageContentValue("pickup");
	  String bid = getArguments().getString(ARG_BID);	  
	  // The no-argument factory stores null, so the address stays as is. With bid "42", pickup
	  // value U becomes "U&BID=42".
	  if (bid != null)
	  {
		 menuURL = menuURL + URL_BID + bid;
	  }
	  return menuURL;
   }

   @Override
   public boolean shouldShowOpenTableBubble()
   {
	  return true;
   }



}

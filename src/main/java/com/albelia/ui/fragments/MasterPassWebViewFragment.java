/*
 * Hosts the MasterPass web flow and turns its bridge events into navigation. Success and failure
 * show the page's returnString, if there is one, in an error dialog whose request code is the
 * event code, and then go back. The listener is asked to reload payment methods only on success. A
 * cancel event, or an empty payload, goes straight back. Results for those two codes that arrive
 * through onActivityResult take the same closing path.
 */
package com.albelia.ui.fragments;

import android.content.Intent;
import android.os.Bundle;

import com.jockeyjs.JockeyHandler;
import com.albelia.Logger;
import com.albelia.R;
import com.albelia.stats.Analytics;
import com.albelia.ui.dialogs.ErrorDialog;
import com.albelia.ui.dialogs.OnDialogClickListener;

import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class MasterPassWebViewFragment extends WebViewFragment
{
	/**
	 * Used both as dialog request codes and to tell success from failure in
	 * onMasterPassDialogClosed.
	 */
	public static final int CODE_SUCCESS = 4235;
	public static final int CODE_FAILURE = 4521;
	
	public interface ReloadPaymentMethodsListener
	{
		void reloadMethods();
	}
	
	private ReloadPaymentMethodsListener mListener;
	
	/**
	 * The title argument is null on this path.
	 */
	public static WebViewFragment newInstance(String uri)
	{
		return newInstance(null, uri);
	}
	
	public static MasterPassWebViewFragment newInstance(String title, String uri)
	{
		MasterPassWebViewFragment retVal = new MasterPassWebViewFragment();
		Bundle args = new Bundle();
		args.putString("uri", uri);
		args.putString("title", title);
		retVal.setArguments(args);
		return retVal;
	}
	
	/**
	 * Calls super first, so the web view base class still sees every result.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		if(requestCode == CODE_SUCCESS || requestCode == CODE_FAILURE)
		{
			onMasterPassDialogClosed(requestCode);
		}
	}
	
	public void setReloadMethodsListener(ReloadPaymentMethodsListener listener)
	{
		mListener = listener;
	}
	
	@Override
	protected void setJockeyEvents()
	{
		// The base class handlers are registered first, then the three events below.
		super.setJockeyEvents();
		
		mJockey.on("MasterPassSuccess", new JockeyHandler()
		{
			@Override
			protected void doPerform(Map<Object, Object> payload)
			{
				Analytics.sendEvent("masterpass success");
				handleMasterPassEvent(payload, CODE_SUCCESS);
			}
		});
		
		mJockey.on("MasterPassFailed", new JockeyHandler()
		{
			@Override
			protected void doPerform(Map<Object, Object> payload)
			{
				Analytics.sendEvent("masterpass failed");
				handleMasterPassEvent(payload, CODE_FAILURE);
			}
		});
		
		mJockey.on("MasterPassCanceled", new JockeyHandler()
		{
			@Override
			protected void doPerform(Map<Object, Object> payload)
			{
				Analytics.sendEvent("masterpass canceled");
				goBackToPayment();
			}
		});
	}
	
	@SuppressWarnings("rawtypes")
	private void handleMasterPassEvent(Map<Object, Object> payload, final int code)
	{
		// A null or empty payload is treated like a cancel: the fragment goes back with no reload.
		if(payload != null && payload.size() > 0)
		{
			try
			{
				Set s = payload.entrySet();
				boolean shown = false;
				Iterator i = s.iterator();
				while(i.hasNext())
				{
					Map.Entry me = (Map.Entry)i.next();
					Object keyObject = me.getKey();
					// Only the first String key equal to "returnString" is used, and its value
					// becomes the message. A non-String value throws, and the exception is only
					// logged. Without that entry, no dialog appears and the flow closes at once.
					if(keyObject instanceof String)
					{
						String key = (String)me.getKey();
						if(key.equals("returnString"))
						{
							String msg = (String)me.getValue();
							ErrorDialog.show(getActivity(), code, "", msg, getStringRes(R.string.ok), "", new OnDialogClickListener()
							{
								@Override
								public void onYesDefaultClick()
								{
									onMasterPassDialogClosed(code);
								}
							});
							shown = true;
							break;
						}
					}
				}
				
				if(!shown)
				{
					onMasterPassDialogClosed(code);
				}
			}
			catch(Exception ex)
			{
				Logger.l(ex);
			}
		}
		else
		{
			goBackToPayment();
		}
	}

	/**
	 * Only CODE_SUCCESS can trigger a reload; every code ends by going back.
	 */
	private void onMasterPassDialogClosed(int code)
	{
		if(!Logger.isNull(mListener) && code == CODE_SUCCESS)
		{
			mListener.reloadMethods();
		}
		goBackToPayment();
	}
	
	/**
	 * Leaves the web flow through the activity's own back handling.
	 */
	private void goBackToPayment()
	{
		if(!Logger.isNull(getActivity()))
		{
			getActivity().onBackPressed();
		}
	}
}

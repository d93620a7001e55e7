/*
 * Lets the user add a guest to the current order's table by entering a join code, shows the
 * members already at that table, and offers to invite friends to the app. Typing four characters
 * or pressing the keyboard action sends the code through JoinCode. On success the member list is
 * reloaded with GetMemberList for the "order_id" preference and bound to the ListView through
 * GuestListAdapter. The add_friend_use_transparent_layout resource picks the layout and decides
 * header setup, back handling and whether the order status checker follows this fragment's pause
 * and resume. Invite text comes either from GetInviteFriendMessage on a worker thread or from app
 * string values, and is shared through a chooser intent.
 */
package com.albelia.ui.fragments.table;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.albelia.Logger;
import com.albelia.Pref;
import com.albelia.R;
import com.albelia.api.APIMethod;
import com.albelia.api.methods.biz.GetMemberList;
import com.albelia.api.methods.table.GetInviteFriendMessage;
import com.albelia.api.methods.table.JoinCode;
import com.albelia.api.utils.CustomAsyncTask;
import com.albelia.data.Member;
import com.albelia.stats.Analytics;
import com.albelia.ui.MainActivity;
import com.albelia.ui.dialogs.ErrorDialog;
import com.albelia.ui.fragments.BaseFragment;
import com.albelia.utils.FontUtils;
import com.albelia.utils.KeyboardUtils;
import com.albelia.utils.OrderStatusChecker;
import com.albelia.utils.SafeOnClickListener;
import com.albelia.utils.ViewUtils;

import java.util.ArrayList;

public class AddGuestFragment extends BaseFragment {

	/**
	 * Cleared after every join attempt, whether it succeeded or failed, so the user can type a
	 * fresh four-character code and trigger auto-submit again.
	 */
	private EditText mCodeText;
    private ListView mMembersList;
	/**
	 * Assigned on the worker thread in inviteToApp and then read on the UI thread by the posted
	 * runnable; each invite tap replaces it.
	 */
	private GetInviteFriendMessage method;
	
    public static AddGuestFragment newInstance() {
    AddGuestFragment fragment = new AddGuestFragment();
    // The bundle is empty, so the fragment reads no arguments.
    Bundle args = new Bundle();
    fragment.setArguments(args);
    return fragment;
    }
    
    @Override
	protected void updateHeader() {
		// The header is rebuilt only when the resource allows it, a header exists, and the
		// transparent overlay is not in use; the overlay closes through its own X button instead.
		if (!getResources().getBoolean(R.bool.should_change_header_on_add_a_friend_fragment) && getHeader() != null && !getBooleanRes(R.bool.add_friend_use_transparent_layout)) {
			getHeader().clear();
			getHeader().setTitle(R.string.add_guest_title);
			getHeader().showBackButton(true, new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					getActivity().onBackPressed();
				}
			});
		}
	}
	
	@Override
	public void onPause() {
		super.onPause();
		// The checker is paused only in the full-screen layout, matching onResume, which resumes
		// it only there.
		if (shouldStartChecker()) {
			OrderStatusChecker checker = ((MainActivity) getActivity()).getOrderStatusChecker();
			if (checker != null) {
				checker.onPause();
			}
		}
		// Clears any spinner left by a request that has not finished yet.
		showLoader(false);
	}
	
	@Override
	public View handleCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {		
		// getLayout chooses the transparent or full-screen layout from the same resource flag used
		// elsewhere.
		ViewGroup view = (ViewGroup) inflater.inflate(getLayout(), container, false);
		
		FontUtils.setFontForChilds(view, FontUtils.Font.PROXIMA_REGULAR);
		if (getResources().getBoolean(R.bool.should_show_loader_on_handle_create_add_a_friend)) {
			showLoader(true);
		}
		
		mCodeText =  ((EditText) view.findViewById(R.id.guest_code));
		mCodeText.requestFocus();
		mCodeText.addTextChangedListener(new TextWatcher() {
		
			@Override
			public void onTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {}

			@Override
			public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {}

			@Override
			public void afterTextChanged(Editable arg0) {
				// submit automatically once the code is 4 characters long
				if (mCodeText.getText().length() == 4) {
					// The check is for exactly four, so a fifth character gives length 5 and does
					// not resubmit, and the setText("") after each attempt passes through here
					// with length 0 without firing.
					addGuest();
				}
			}
		});
		mCodeText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			
			@Override
			public boolean onEditorAction(TextView arg0, int arg1, KeyEvent arg2) {
				// Any editor action with non-empty text submits, whatever the action id; returning
				// false leaves the default action handling in place.
				String text = arg0.getText().toString();
				if (!TextUtils.isEmpty(text)) {
					addGuest();
				}
				return false;
			}
		});
		if (getBooleanRes(R.bool.should_show_keyboard_on_handle_create_in_add_a_friend)) {
			KeyboardUtils.showKeyboard(mCodeText);
		}
		
		mMembersList = (ListView) view.findViewById(R.id.list);

		
		TextView doneBtn = (TextView) view.findViewById(R.id.btn_done);
		doneBtn.setOnClickListener(getDoneClickListener());
		
		// The invite button is made visible only here, and the bold typeface is applied only
		// inside this branch, so the done button stays regular when inviting is disabled.
		if (getBooleanRes(R.bool.should_show_invite_friend_to_download_the_app_button)) {
			TextView addToAppBtn = (TextView) view.findViewById(R.id.btn_add_to_app);
			addToAppBtn.setVisibility(View.VISIBLE);
			addToAppBtn.setOnClickListener(new SafeOnClickListener() {
				
				@Override
				public void handleOnClick(View v) {
					Analytics.sendEvent("Invite friend to the app selected");
					inviteToApp();
				}
			});
			if (getResources().getBoolean(R.bool.bold_buttons)) {
				doneBtn.setTypeface(FontUtils.getFont(getActivity(), FontUtils.Font.PROXIMA_BOLD));
				addToAppBtn.setTypeface(FontUtils.getFont(getActivity(), FontUtils.Font.PROXIMA_BOLD));
			}
		}
		
		initXButton(view);
		
		lockTransparentBackground(view);
		
		// The first member load is deferred by 500 ms after the view is created.
		view.postDelayed(new Runnable() {
			@Override
			public void run() {
				getMembers();
			}
		}, 500);
		
		KeyboardUtils.hideKeyboardWitoutView(getActivity());
		
		return view;
	}
	
	/*
	 * Makes the transparent background view clickable so that touches outside the box
	 * are consumed by it instead of reaching the views behind it.
	 */
	private void lockTransparentBackground(View view) {
		if (getBooleanRes(R.bool.add_friend_use_transparent_layout)) {
			// The view id is resolved by resource name because this view exists only in the
			// transparent layout; a layout without it gives null and is skipped. On Android,
			// setting even a null listener marks the view clickable.
			View addGuestTransparentParentLayout = view.findViewById(ViewUtils.findViewById(getActivity(), "add_guest_transparent_parent_layout"));
			if (addGuestTransparentParentLayout != null) {
				addGuestTransparentParentLayout.setOnClickListener(null);
			}
		}
	}
	
	private void initXButton(View view) {
		if (getBooleanRes(R.bool.add_friend_use_transparent_layout)) {
			// The X button goes through this fragment's onBackPressed, which dismisses the
			// floating overlay in transparent mode.
			View xBtn = view.findViewById(ViewUtils.findViewById(getActivity(), "add_guest_x_button"));
			if (xBtn != null) {
				xBtn.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						onBackPressed();
					}
				});
			}
		}
	}
	
	private int getLayout() {
		return getBooleanRes(R.bool.add_friend_use_transparent_layout) ? R.layout.frag_add_guest_transparent : R.layout.frag_add_guest;
	}
	
	@Override
	public boolean onBackPressed() {
		// In transparent mode MainActivity hides the floating fragment and true is returned
		// without calling super, so the default back handling does not run.
		if (!Logger.isNull(getActivity())) {
			KeyboardUtils.hideKeyboardWitoutView(getActivity());
			if (getBooleanRes(R.bool.add_friend_use_transparent_layout)) {
				((MainActivity) getActivity()).hideFloatingFragment();  
				return true;
			}
		}
		
		return super.onBackPressed();
	}
	
	@Override
	protected boolean canGoBack() {
		// The overlay never reports that it can go back, whatever the base class would say.
		return getBooleanRes(R.bool.add_friend_use_transparent_layout) ? false : super.canGoBack();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		if (shouldStartChecker()) {
			OrderStatusChecker checker = ((MainActivity) getActivity()).getOrderStatusChecker();
			if (checker != null) {
				checker.onResume();
			}
			((MainActivity) getActivity()).setOnItemsUpdateListener(new OrderStatusChecker.OnOrderItemsChangeListener() {
				@Override
				public void onOrderItemsChanged() {
					final Activity activity = getActivity();
					if (activity != null) {
						activity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								ErrorDialog.show(getActivity(), "", getAppStringValue("UpdateBill"), getResources().getString(R.string.ok), null);
							}
						});
					}
				}
				
				@Override
				public void enterReorderItemMode(boolean isLockMode) {}
			});
		}
	}
	
	protected SafeOnClickListener getDoneClickListener() {
		return new SafeOnClickListener() {
			@Override
			public void handleOnClick(View v) {
				// Navigates back first and then sends the analytics event.
				getActivity().onBackPressed();
				Analytics.sendEvent("Add a Friend Done button");
			}
		};
	}
	
	/**
	 * Ties the checker to the full-screen layout; both onPause and onResume consult it.
	 */
	protected boolean shouldStartChecker() {
		return !getBooleanRes(R.bool.add_friend_use_transparent_layout);
	}
	
	private void addGuest() {
		ViewUtils.hideKeyboard(mCodeText);
		showLoader(true);
        // The code is read when the task is built; an empty array is passed to execute.
        new CustomAsyncTask(new JoinCode(getActivity(), mCodeText.getText().toString()), new CustomAsyncTask.DoneListener() {
            @Override
            public void onDone(APIMethod result) {
            	showLoader(false);
            	if (getActivity() != null) {
	            	// An error code of 0 means the code was accepted; the member list is then
	            	// reloaded so the new guest appears.
	            	if (result.getErrorCode() == 0) { // code worked
	                    ErrorDialog.show(getActivity(), "", getString(R.string.friend_added_popup_msg), getString(R.string.ok), null); 
	                    mCodeText.setText("");
	                    Analytics.sendProfilePropertiesAddedFreindToTable();
	                    showLoader(true);
	                    getMembers();
	                    Analytics.sendEvent("Friend added to the table");
	                    
	                } else { // joining failed
	                    // On failure the dialog shows the server's return string as its message.
	                    mCodeText.setText("");
	                    ErrorDialog.show(getActivity(), 
	                    		getString(R.string.error), 
	                    		result.getReturnString(), 
	                    		getString(R.string.ok), 
	                    		null);
	                }
            	}
            }
        }).execute(new String[0]);
	}
	
	private void inviteToApp() {
		// The share text and link come either from the API call below or from locally stored app
		// strings.
		if (getResources().getBoolean(R.bool.is_sharing_text_come_from_api)) {
			showLoader(true);
			final Activity activity = getActivity();
			// The network call runs on a plain thread; the activity is captured first so the
			// result can be posted back, and getActivity() is checked again on the UI thread in
			// case the fragment detached meanwhile.
			Thread t = new Thread(new Runnable() {
				@Override
				public void run() {
					method = new GetInviteFriendMessage(activity);
					method.call();
					activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							if (getActivity() == null) {
								return;
							}
							showLoader(false);
							if (method.getErrorCode() == 0) {
								if (getResources().getBoolean(R.bool.should_filter_social_apps_invite_a_friend)) {
									shareAppFiltered(method.getReturnString(), method.getLink());
								} else {
									shareApp(method.getReturnString(), method.getLink());
								}
							} else {
								ErrorDialog.show(getActivity(), "", method.getReturnString(), getString(R.string.ok), null);
							}
						}
					});
				}
			});
			t.start();
		} else {
			// The key for the invite text is itself a string resource, looked up through
			// getAppStringValue; the link always uses the key "InviteFriendLink".
			String textKey = getString(R.string.key_invite_friend_text);
			String text = getAppStringValue(textKey);
			String url = getAppStringValue("InviteFriendLink");
			if (getResources().getBoolean(R.bool.should_filter_social_apps_invite_a_friend)) {
				shareAppFiltered(text, url);
			} else {
				shareApp(text, url);
			}
		}
	}
	
	/**
	 * Builds a chooser around an email intent and adds SMS and WhatsApp intents as extra initial
	 * choices; any exception while building or starting it is only logged, and nothing is shared.
	 */
	private void shareAppFiltered(String text, String url) {
		try {
			Intent view = new Intent(Intent.ACTION_VIEW);
			Intent email = new Intent(Intent.ACTION_SEND);
			Intent whatsapp = new Intent(Intent.ACTION_SEND);
			
			view.setData(Uri.parse("sms:"));
	    	view.setType("vnd.android-dir/mms-sms");
	    	
	    	email.setType("message/rfc822");
	    	whatsapp.setType("text/plain");
	    	whatsapp.setPackage("com.whatsapp");
	    	
	    	// The SMS body puts the app name first; for an app named "X" it reads "X App", then
	    	// the text, then the url, on separate lines.
	    	view.putExtra("sms_body", getString(R.string.app_name) + " App\n" + text + "\n" + url);
	        	    	
	    	email.putExtra(Intent.EXTRA_TEXT, text+"\n"+url);
	        email.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name) + " App");
	        
	        whatsapp.putExtra(Intent.EXTRA_TEXT, text+"\n"+url);
	        whatsapp.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name) + " App");
	    	
	        Intent chooserIntent = Intent.createChooser(email, "Invite");
	        chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[] { view, whatsapp });
	    	startActivity(chooserIntent);
    	} catch (Exception e) {
    		Logger.l(e);
    	}   	
	}
	
	/**
	 * A single plain-text share through a chooser with no filtering; unlike shareAppFiltered it
	 * has no try/catch.
	 */
	private void shareApp(String text, String url) {
		Intent emailIntent = new Intent(Intent.ACTION_SEND);
	    emailIntent.setType("text/plain");
	    emailIntent.putExtra(Intent.EXTRA_TEXT, text+"\n"+url);
	    emailIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name) + " App");
	    startActivity(Intent.createChooser(emailIntent, "Invite"));
	}
	
	private void getMembers() {
		showLoader(true);
        // The order id is read from preferences at call time, so it always follows the current
        // stored order.
        new CustomAsyncTask(new GetMemberList(getActivity(),Pref.getPrefInt("order_id")), new CustomAsyncTask.DoneListener() {
            @Override
            public void onDone(APIMethod result) {
            	showLoader(false);
            	if (getActivity() != null) {
	            	ArrayList<Member> items = ((GetMemberList) result).getResult();
	            	// An empty result leaves the current adapter untouched, so a list shown
	            	// earlier stays on screen.
	            	if (!items.isEmpty()) {
	            		updateMembersList(items);
	            	}
            	}
            }
        }).execute(new String[0]);
	}
	
	private void updateMembersList(ArrayList<Member> membersList) {
		showLoader(false);
		// Each refresh installs a new adapter over the list it receives, rather than updating the
		// old one.
		mMembersList.setAdapter(new GuestListAdapter(getActivity(), membersList));
		
	}
	
	/**
	 * Shows one row per member, numbered from one, with the member's code in the second text view.
	 */
	private class GuestListAdapter extends BaseAdapter {
		private ArrayList<Member> mMembers;
	    private LayoutInflater mInflater;
	    
	    public GuestListAdapter(Context context, ArrayList<Member> membersList) {
	        mInflater = LayoutInflater.from(context);
	        mMembers = membersList;
	    }

	    @Override
	    public int getCount() {
	        return mMembers.size();
	    }

	    @Override
	    public Object getItem(int position) {
	        return mMembers.get(position);
	    }

	    @Override
	    public long getItemId(int position) {
	        // The position is used as the id, so ids are not stable across refreshes.
	        return position;
	    }
	    
	    private class ViewHolder {
	        TextView mName;
	        TextView mPayment;
	    }

	    @Override
	    public View getView(int position, View convertView, ViewGroup parent) {
	        ViewHolder holder;
	      
	        // When convertView is not null, we can reuse it directly, there is no need
	        // to reinflate it. We only inflate a new View when the convertView supplied
	        // by ListView is null.
	        if (convertView == null) {
	            // Inflated without a parent, so the row's root layout parameters from the XML are
	            // not applied.
	            convertView = mInflater.inflate(R.layout.list_item_guests, null);
	            
	            FontUtils.setFontForChilds((ViewGroup)convertView, FontUtils.Font.PROXIMA_REGULAR);
	            
	            // Creates a ViewHolder and store references to the two children views
	            // we want to bind data to.
	            holder = new ViewHolder();
	            holder.mName = (TextView) convertView.findViewById(R.id.guest_name);
	            holder.mPayment = (TextView) convertView.findViewById(R.id.guest_paid);
	            
	            convertView.setTag(holder);
	        } else {
	            holder = (ViewHolder) convertView.getTag();
	        }
	        
	        Member m = mMembers.get(position);
	        // Numbering starts at one: position 0 shows as "1. " followed by the name.
	        holder.mName.setText((position + 1) + ". " + m.getName());
	        holder.mPayment.setText(m.getCode());
	        return convertView;
	    }
	}
}

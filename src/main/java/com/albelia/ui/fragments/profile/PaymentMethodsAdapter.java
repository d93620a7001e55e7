package com.albelia.ui.fragments.profile;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.albelia.R;
import com.albelia.data.PaymentMethod;

import java.util.ArrayList;

/**
 * List rows for payment methods. "Googlewallet" rows show the logo and hide the name text.
 */
public class PaymentMethodsAdapter extends BaseAdapter {

	private LayoutInflater mInflater;
	private ArrayList<PaymentMethod> mAdapterMethods;
	/**
	 * False with the two-argument constructor, so rows show the displayed name.
	 */
	private boolean mUseNormalName;
	
	public PaymentMethodsAdapter(Context context, ArrayList<PaymentMethod> methods) {
		mInflater = LayoutInflater.from(context);
		// Holds the caller's list itself, so changes to it show after the list is redrawn.
		mAdapterMethods = methods;
	}

	public PaymentMethodsAdapter(Context context, ArrayList<PaymentMethod> methods, boolean useNormalName) {
		mInflater = LayoutInflater.from(context);
		mAdapterMethods = methods;
		mUseNormalName = useNormalName;
	}
	
	/**
	 * The number of items in the list is the number of payment methods.
	 * 
	 * @see android.widget.ListAdapter#getCount()
	 */
	public int getCount() {
		return mAdapterMethods.size();
	}

	/**
	 * Returns the payment method at the given position.
	 * 
	 * @see android.widget.ListAdapter#getItem(int)
	 */
	public Object getItem(int position) {
		return mAdapterMethods.get(position);
	}

	/**
	 * Use the array index as a unique id.
	 * 
	 * @see android.widget.ListAdapter#getItemId(int)
	 */
	public long getItemId(int position) {
		// Ids are positions, so an id follows the slot, not the payment method.
		return position;
	}

	/**
	 * Make a view to hold each row.
	 * 
	 * @see android.widget.ListAdapter#getView(int, android.view.View,
	 * android.view.ViewGroup)
	 */
	public View getView(int position, View convertView, ViewGroup parent) {
		// A ViewHolder keeps references to children views to avoid unnecessary
		// calls to findViewById() on each row.
		ViewHolder holder;
		// When convertView is not null, we can reuse it directly, there is no
		// need to reinflate it.
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.list_item_mthod, null);
			// Creates a ViewHolder and store references to the two children
			// views
			// we want to bind data to.
			holder = new ViewHolder();
			holder.mLogo = (ImageView) convertView.findViewById(R.id.google_wallet);
			holder.mName = (TextView) convertView.findViewById(R.id.method_desc);
			convertView.setTag(holder);
		} else {
			// Get the ViewHolder back to get fast access to the TextView
			// and the ImageView.
			holder = (ViewHolder) convertView.getTag();
		}
		
		String name;
		// Bind the data efficiently with the holder.
		if (mUseNormalName) {
			name = mAdapterMethods.get(position).getName();
		}else {
			name = mAdapterMethods.get(position).getDisplayedName();
		}
		// PayPal rows always use "PayPal - " plus the displayed name, overriding mUseNormalName.
		// Example: displayed name "me" gives "PayPal - me".
		if (mAdapterMethods.get(position).getType().equalsIgnoreCase("paypal")) {
			name = "PayPal" + " - " + mAdapterMethods.get(position).getDisplayedName();
		}

		holder.mName.setText(name);

		// The type match ignores case, so "GOOGLEWALLET" also shows the logo.
		if (mAdapterMethods.get(position).getType().toLowerCase().equals("Googlewallet".toLowerCase())) {
			holder.mName.setVisibility(View.GONE);
			holder.mLogo.setVisibility(View.VISIBLE);
		}else {
			holder.mName.setVisibility(View.VISIBLE);
			holder.mLogo.setVisibility(View.GONE);
		}
		
		return convertView;
	}
	
	private class ViewHolder {
		TextView mName;
		ImageView mLogo;
	}
}

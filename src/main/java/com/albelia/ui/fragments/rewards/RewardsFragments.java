/*
 * Lists special offers passed in as a parcelable list argument. Each row shows the offer name and
 * a progress bar filled by count over quantity. Tapping a row takes the SpecialOffer from the
 * adapter and opens OfferDialog on a URL built from the offer id. The header shows the rewards
 * title and a back button that calls onBackPressed.
 */
package com.albelia.ui.fragments.rewards;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.albelia.R;
import com.albelia.api.APIMethod;
import com.albelia.data.SpecialOffer;
import com.albelia.ui.dialogs.OfferDialog;
import com.albelia.ui.fragments.BaseFragment;
import com.albelia.ui.views.LoyaltyProgressBar;
import com.albelia.utils.FontUtils;

import java.util.ArrayList;

/**
 * Shows the list of rewards
 *
 */
public class RewardsFragments extends BaseFragment {

	// ===========================================================
	// Constants
	// ===========================================================

	public static final String ARG_REWARDS_LIST = "rewards_list";

	// ===========================================================
	// Fields
	// ===========================================================

	/**
	 * Rewards ListView
	 */
	private ListView rewardsListView;

	// ===========================================================
	// Overriden
	// ===========================================================

	@Override
	protected void updateHeader() {
		getHeader().clear();
		getHeader().setTitle(R.string.rewards);
		getHeader().showBackButton(true, new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				getActivity().onBackPressed();
			}
		});
	}

	@Override
	public View handleCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Sets the button font on the children present now. Rows that the adapter creates later
		// are not covered; their names get the regular font in getView.
		ViewGroup view = (ViewGroup) inflater.inflate(R.layout.frag_rewards, container, false);
		FontUtils.setFontForChilds(view,FontUtils.Font.BUTTON_FONT);

		initList(view);

		return view;
	}

	// ===========================================================
	// Methods
	// ===========================================================

	/**
	 * Inits list
	 *
	 * @param view
	 *            view
	 */
	private void initList(ViewGroup view) {
		rewardsListView = (ListView) view.findViewById(R.id.rewards_list_view);

		// The list comes from the newInstance arguments, and the adapter keeps a reference to this
		// same list.
		ArrayList<SpecialOffer> rewardList = getArguments().getParcelableArrayList(ARG_REWARDS_LIST);
		RewardsListAdapter mAdapter = new RewardsListAdapter(getActivity(), rewardList);

		rewardsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// getItemAtPosition returns what the adapter's getItem returns, which is the
				// SpecialOffer itself, so the cast holds.
				SpecialOffer reward = (SpecialOffer) parent.getItemAtPosition(position);
				int rewardId = reward.getId();
				openRewardDialog(rewardId);
			}
		});
		rewardsListView.setAdapter(mAdapter);
	}

	// ===========================================================
	// Inner and Anonymous Classes
	// ===========================================================

	private class RewardsListAdapter extends BaseAdapter {

		private LayoutInflater mInflater;

		private ArrayList<SpecialOffer> mItems;

		public RewardsListAdapter(Context context, ArrayList<SpecialOffer> rewards) {
			mInflater = LayoutInflater.from(context);
			mItems = rewards;
		}

		@Override
		public int getCount() {
			return mItems.size();
		}

		@Override
		public Object getItem(int position) {
			return mItems.get(position);
		}

		@Override
		public long getItemId(int position) {
			// The row position serves as the item id; the click handler uses the offer's own id
			// instead.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// ListView passes back a row it used before when one is free. Only new rows are
			// inflated, given a holder and set to the regular name font.
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.list_item_offer, null);
				holder = new ViewHolder();
				holder.rewardName = (TextView) convertView.findViewById(R.id.name);
				holder.rewardProgress = (LoyaltyProgressBar) convertView.findViewById(R.id.value);
				holder.rewardName.setTypeface(FontUtils.getFont(RewardsFragments.this.getActivity(),FontUtils.Font.PROXIMA_REGULAR));
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			SpecialOffer r = mItems.get(position);

			holder.rewardName.setText(r.getName());
			float rewardProgressValue = 0;
			// A quantity of 0 leaves the value at 0 and avoids the Infinity or NaN that float
			// division by zero gives. For example, count 3 with quantity 10 gives 0.3. The value
			// is not clamped, so count 12 with quantity 10 passes 1.2.
			if(r.getQuantity() != 0){
				rewardProgressValue = (float) r.getCount() / r.getQuantity();
			}
			holder.rewardProgress.setValue(rewardProgressValue);

			return convertView;
		}

		private class ViewHolder {
			TextView rewardName;
			public LoyaltyProgressBar rewardProgress;
		}
	}

	@Override
	public boolean shouldShowOpenTableBubble(){
		return true;
	}

	// ===========================================================
	// Constructors
	// ===========================================================

	public static RewardsFragments newInstance(ArrayList<SpecialOffer> rewardsList) {
		RewardsFragments fragment = new RewardsFragments();

		Bundle args = new Bundle();
		// Stored in the arguments so that initList can read the list back when the view is
		// created.
		args.putParcelableArrayList(ARG_REWARDS_LIST, rewardsList);
		fragment.setArguments(args);

		return fragment;
	}

	private void openRewardDialog(int rewardId) {
		Intent intent = new Intent(getActivity(), OfferDialog.class);
		intent.putExtra("bizName", "");
		// The dialog URL is BENEFIT_URL, on the relevant server, with the id appended. For example,
		// id 42 gives BENEFIT_URL followed by "42".
		intent.putExtra("url", APIMethod.onRelevantServer(APIMethod.BENEFIT_URL) + rewardId);
		startActivity(intent);
	}

}

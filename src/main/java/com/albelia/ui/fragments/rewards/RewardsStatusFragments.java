/*
 * Shows a list of reward statuses passed in through the fragment arguments, a headline with the
 * count left until the next reward, and an OK button that acts as Back. newInstance stores the
 * list in the arguments bundle. handleCreateView sets one font on the inflated layout, then builds
 * the headline, the button and the RecyclerView, and the nested adapter reads that same list. Each
 * row loads its image with Glide, shows the name, and shows or hides two indicators based on the
 * status's past-use and allowed-use counts.
 */
package com.albelia.ui.fragments.rewards;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.albelia.Pref;
import com.albelia.R;
import com.albelia.data.RewardStatus;
import com.albelia.ui.fragments.BaseFragment;
import com.albelia.utils.FontUtils;
import com.albelia.utils.ViewUtils;

import java.util.ArrayList;
import java.util.List;

public class RewardsStatusFragments extends BaseFragment {

  public static final String ARG_REWARDS_STATUS_LIST = "rewards_list";

  private ListView rewardsListView;

  /**
   * The list goes into the arguments rather than a field, so the framework can hand it back when
   * it recreates the fragment; initRecycleList reads it under the same key.
   */
  public static RewardsStatusFragments newInstance(ArrayList<RewardStatus> rewardsStatusList) {
    RewardsStatusFragments fragment = new RewardsStatusFragments();

    Bundle args = new Bundle();
    args.putParcelableArrayList(ARG_REWARDS_STATUS_LIST, rewardsStatusList);
    fragment.setArguments(args);

    return fragment;
  }

  @Override protected void updateHeader() {
    getHeader().clear();
    getHeader().setTitle(R.string.frag_rewards_status_main_title);
    getHeader().showHomeButton(true);
  }

  @Override public boolean shouldShowOpenTableBubble() {
    return true;
  }

  @Override
  public View handleCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    ViewGroup view = (ViewGroup) inflater.inflate(R.layout.frag_rewards_status, container, false);
    FontUtils.setFontForChilds(view, FontUtils.Font.PROXIMA_REGULAR);

    initNextRewardsSteps(view);
    initBtn(view);
    initRecycleList(view);

    return view;
  }

  private void initRecycleList(ViewGroup view) {
    RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.recycler_view);

    // This tells the RecyclerView that changes to the adapter's content never change its own size,
    // so it can skip a full layout pass.
    recyclerView.setHasFixedSize(true);

    LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
    recyclerView.setLayoutManager(layoutManager);

    ArrayList<RewardStatus> rewardsStatusList = getArguments().getParcelableArrayList(ARG_REWARDS_STATUS_LIST);

    // If the arguments hold no list, no adapter is set and the list stays empty. The adapter keeps
    // this list by reference.
    if (rewardsStatusList != null) {
      RewardsStatusAdapter adapter =
          new RewardsStatusAdapter(getActivity(), rewardsStatusList);

      recyclerView.setAdapter(adapter);
    }
  }

  private void initBtn(ViewGroup view) {
    view.findViewById(R.id.ok_btn).setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        // OK leaves the screen through the activity's back handling, as the device Back button
        // would.
        getActivity().onBackPressed();
      }
    });
  }

  private void initNextRewardsSteps(ViewGroup view){
    String msg1 = getString(R.string.frag_rewards_status_next_rewards_first);
    String msg2 = getString(R.string.frag_rewards_status_next_rewards_second);
    // The int is turned into text here because its character length is needed for the span offsets
    // below.
    String xRewards = String.valueOf(Pref.getPrefInt("nikoovim_until_next"));

    Spannable msg = new SpannableString(msg1 + " " + xRewards + " " + msg2);
    int color = getResources().getColor(R.color.frag_rewards_status_next_reward_text_color);

    // The text is msg1, a space, the count, a space and msg2. The size span covers the count with
    // both spaces, and the two color spans cover msg1 and msg2, so the count keeps the default
    // color. With a 4-char msg1, a one-digit count and a 4-char msg2, the text is 11 chars: size
    // covers 4 to 7, and color covers 0 to 4 and 7 to 11.
    msg.setSpan(new AbsoluteSizeSpan(ViewUtils.dpToPixels(getActivity(), 30)), msg1.length(),
        msg.length() - msg2.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
    msg.setSpan(new ForegroundColorSpan(color), 0, msg1.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
    // The +2 skips the spaces on both sides of the count, so this span starts on msg2's first
    // character.
    msg.setSpan(new ForegroundColorSpan(color), msg1.length() + xRewards.length() + 2, msg.length(),
        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

    ((TextView) view.findViewById(R.id.frag_rewards_status_next_reward_title)).setText(msg);
  }

  /**
   * Builds one row for each RewardStatus in the list, and getItemCount is the list size.
   */
  private static class RewardsStatusAdapter extends RecyclerView.Adapter<RewardsStatusAdapter.ViewHolder> {
    private Context mContext;
    private List<RewardStatus> mRewardStatusList;

    public static class ViewHolder extends RecyclerView.ViewHolder {
      public ImageView mRewardStatusImage;
      public TextView mRewardStatusName;
      public TextView mRewardStatusReady;
      public ImageView mRewardStatusReadyImg;

      public ViewHolder(View view) {
        super(view);
        initVariable(view);
      }

      private void initVariable(View view) {
        mRewardStatusImage = (ImageView) view.findViewById(R.id.item_reward_status_img);
        mRewardStatusName = (TextView) view.findViewById(R.id.item_reward_status_name);
        mRewardStatusReady = (TextView) view.findViewById(R.id.item_reward_status_ready);
        mRewardStatusReadyImg = (ImageView) view.findViewById(R.id.item_reward_status_ready_img);
      }
    }

    public RewardsStatusAdapter(Context context, List<RewardStatus> rewardStatusList) {
      mContext = context;
      mRewardStatusList = rewardStatusList;
    }

    @Override
    public RewardsStatusAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

      View v = LayoutInflater.from(parent.getContext())
          .inflate(R.layout.list_item_reward_status, parent, false);

      FontUtils.setFontForChilds((ViewGroup) v.findViewById(R.id.item_list), FontUtils.Font.BUTTON_FONT);
      return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
      RewardStatus rewardStatus = mRewardStatusList.get(position);

      Glide.with(mContext).load(rewardStatus.getImage()).into(holder.mRewardStatusImage);
      holder.mRewardStatusName.setText(rewardStatus.getName());

      // Views are set visible or hidden on every bind, since holders are reused across rows.
      if (rewardStatus.getPastUses() > 0) {
        holder.mRewardStatusReadyImg.setVisibility(View.VISIBLE);
      } else {
        holder.mRewardStatusReadyImg.setVisibility(View.GONE);
      }
      // The ready text depends only on the allowed-use count, so a row can show either indicator,
      // both or neither.
      if (rewardStatus.getAllowedUses() > 0) {
        holder.mRewardStatusReady.setVisibility(View.VISIBLE);
      } else {
        holder.mRewardStatusReady.setVisibility(View.GONE);
      }
    }

    @Override
    public int getItemCount() {
      return mRewardStatusList.size();
    }
  }
}

/*
 * Builds a page from resource ids held in its arguments: an image, an optional title and subtitle,
 * and an optional number image. A title id of 0 hides both texts and centers the image. When the
 * debug flag is set, a hidden layout appears whose two tap targets track an alternating tap
 * sequence in two shared fields. Completing that sequence opens a dialog that writes server URL
 * overrides into static fields of APIMethod.
 */
package com.albelia.ui.fragments.splash;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.albelia.R;
import com.albelia.api.APIMethod;
import com.albelia.utils.FontUtils;
import com.albelia.utils.ViewUtils;

public class SplashPageFragment extends Fragment {

  private static final String ARG_IMAGE = "image";
  private static final String ARG_TITLE = "title";
  private static final String ARG_SUBTITLE = "subtitle";
  private static final String ARG_NUMBER_IMAGE = "number_image";
  private static final String ARG_DEBUG = "arg_debug";

  /**
   * Shared by both debug listeners: the length of the current correct sequence, and which target
   * was tapped last (1 or 2, or 0 for none).
   */
  private int mDebugCounter, mLastDebugClick;

  /**
   * This bundle has no ARG_DEBUG, so getBoolean later returns false and the debug layout stays
   * hidden.
   */
  public static SplashPageFragment newInstance(int imageResId, int titleResId, int subTitleResId,
      int numberImgId) {
    SplashPageFragment fragment = new SplashPageFragment();
    Bundle args = new Bundle();
    args.putInt(ARG_IMAGE, imageResId);
    args.putInt(ARG_TITLE, titleResId);
    args.putInt(ARG_SUBTITLE, subTitleResId);
    args.putInt(ARG_NUMBER_IMAGE, numberImgId);
    fragment.setArguments(args);
    return fragment;
  }

  public static SplashPageFragment newInstance(int imageResId, int titleResId, int subTitleResId,
      int numberImgId, boolean showDebug) {
    SplashPageFragment fragment = new SplashPageFragment();
    Bundle args = new Bundle();
    args.putInt(ARG_IMAGE, imageResId);
    args.putInt(ARG_TITLE, titleResId);
    args.putInt(ARG_SUBTITLE, subTitleResId);
    args.putInt(ARG_NUMBER_IMAGE, numberImgId);
    args.putBoolean(ARG_DEBUG, showDebug);
    fragment.setArguments(args);
    return fragment;
  }

  @Override public View onCreateView(LayoutInflater inflater, ViewGroup container,
      Bundle savedInstanceState) {

    ViewGroup view = (ViewGroup) inflater.inflate(R.layout.frag_splash_page, container, false);
    FontUtils.setFontForChilds(view, FontUtils.Font.PROXIMA_REGULAR);
    ImageView iv = (ImageView) view.findViewById(R.id.image);
    iv.setImageResource(getArguments().getInt(ARG_IMAGE));
    TextView title = (TextView) view.findViewById(R.id.title);
    TextView subTitle = (TextView) view.findViewById(R.id.subtitle);
    int titleResId = getArguments().getInt(ARG_TITLE);
    // A missing or 0 title id hides both texts, even if a subtitle id was given, and centers the
    // image. The cast requires the image's parent to be a LinearLayout.
    if (titleResId == 0) {
      title.setVisibility(View.GONE);
      subTitle.setVisibility(View.GONE);
      LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) iv.getLayoutParams();
      lp.gravity = Gravity.CENTER;
      iv.setLayoutParams(lp);
    } else {
      title.setTypeface(FontUtils.getFont(getActivity(), FontUtils.Font.PROXIMA_BOLD));
      title.setText(getArguments().getInt(ARG_TITLE));
      // This bool resource hides only the title; the subtitle below is still set and shown.
      if(getResources().getBoolean(R.bool.hide_step_title)){
        title.setVisibility(View.GONE);
      }

      if(getResources().getBoolean(R.bool.splash_tutorial_bold_subtitle)) {
          subTitle.setTypeface(FontUtils.getFont(getActivity(), FontUtils.Font.PROXIMA_BOLD));
      } else {
          subTitle.setTypeface(FontUtils.getFont(getActivity(), FontUtils.Font.PROXIMA_REGULAR));
      }

      subTitle.setText(getArguments().getInt(ARG_SUBTITLE));
    }

    int numberImgResId = getArguments().getInt(ARG_NUMBER_IMAGE);
    if (numberImgResId != 0) {
      // The view id is looked up by the name number_img through ViewUtils instead of an R.id
      // constant.
      ImageView imgNumber = (ImageView) view.findViewById(
          ViewUtils.findViewById(getActivity(), "number_img"));
      imgNumber.setImageResource(numberImgResId);
    }

    if (getArguments().getBoolean(ARG_DEBUG)) {
      view.findViewById(R.id.debug_layout).setVisibility(View.VISIBLE);
      initDebugServer(view);
    }

    return view;
  }

  private void initDebugServer(View view) {

    // Reset each time the view is built, so no partial sequence carries over from an earlier view.
    mDebugCounter = 0;
    mLastDebugClick = 0;

    View debug1 = view.findViewById(R.id.debug1);
    View debug2 = view.findViewById(R.id.debug2);

    debug1.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        boolean changeCounter = false;

        // When no sequence is running, a debug1 tap starts one at 1. It extends a sequence only
        // right after a debug2 tap; any other debug1 tap sets the count back to 0.
        if(mDebugCounter == 0){
          mDebugCounter++;
          changeCounter = true;
        } else if( mDebugCounter > 0 && mLastDebugClick == 2){
          mDebugCounter++;
          changeCounter = true;
        }

        if(changeCounter){
          mLastDebugClick = 1;
        } else {
          mDebugCounter = 0;
        }
      }
    });

    debug2.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        boolean changeCounter = false;

        // A debug2 tap extends the sequence only right after debug1; otherwise both fields reset.
        // Alternating debug1, debug2 taps reach 1, 2 and so on up to 8, so the fourth debug2 tap
        // opens the dialog. Tapping debug1 twice in a row resets on the second tap.
        if( mDebugCounter > 0 && mLastDebugClick == 1){
          mDebugCounter++;
          changeCounter = true;
        }
        if(!changeCounter){
          mDebugCounter = 0;
          mLastDebugClick = 0;
        }

        // Only a debug2 tap can reach 8, since even counts always land there. The counter is
        // cleared before the dialog opens so the next sequence starts from 0.
        if(mDebugCounter == 8){
          mDebugCounter = 0;
          showDebugDialog();
        }

        mLastDebugClick = 2;
      }
    });
  }

  private void showDebugDialog() {
    final Dialog dialog = new Dialog(getActivity());
    final Context ctx = getActivity();
    dialog.setContentView(R.layout.debug_server_url);

    dialog.findViewById(R.id.ok_btn).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {

        EditText serverET = (EditText) dialog.findViewById(R.id.server_et);
        String serverUrl = serverET.getText().toString();
        // An empty field leaves that override as it was. Each filled field sets its flag together
        // with its URL, and both can change in one OK.
        if(!serverUrl.isEmpty()) {
          APIMethod.CHANGE_SERVER_URL_MANUALLY = true;
          APIMethod.SERVER_URL_MANUALLY = serverUrl;
          Toast.makeText(ctx, "server url changed", Toast.LENGTH_LONG).show();
        }

        EditText pciET = (EditText) dialog.findViewById(R.id.pci_et);
        String pciUrl = pciET.getText().toString();
        if(!pciUrl.isEmpty()) {
          APIMethod.CHANGE_SERVER_PCI_URL_MANUALLY = true;
          APIMethod.PCI_SERVER_URL_MANUALLY = pciUrl;
          Toast.makeText(ctx, "server PCI url changed", Toast.LENGTH_LONG).show();
        }

        // The dialog closes whether or not either field was filled.
        dialog.dismiss();
      }
    });

    dialog.findViewById(R.id.cancel_btn).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        dialog.dismiss();
      }
    });

    dialog.show();

  }
}

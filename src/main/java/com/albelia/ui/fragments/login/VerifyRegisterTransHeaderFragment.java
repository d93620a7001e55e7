/*
 * Register-verification screen with its own transparent header. It uses a dedicated layout and
 * hides the shared header. It sets up its own title and back button, inset below the status bar,
 * and opens the matching TOC screen.
 */
package com.albelia.ui.fragments.login;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.albelia.R;
import com.albelia.ui.fragments.TOCTransHeaderFragment;
import com.albelia.utils.FontUtils;
import com.albelia.utils.ViewUtils;

public class VerifyRegisterTransHeaderFragment extends VerifyAccountRegisterFragment {

  /**
   * The bundle is rebuilt here because the parent's static factory always creates the parent
   * class.
   */
  public static VerifyAccountRegisterFragment newInstance(String username,
      boolean useExternalRegister) {
    VerifyAccountRegisterFragment fragment = new VerifyRegisterTransHeaderFragment();
    Bundle bundle = new Bundle();
    bundle.putBoolean("use_external_register", useExternalRegister);
    bundle.putString("username", username);
    fragment.setArguments(bundle);
    return fragment;
  }

  @Override protected int getLayoutId() {
    return R.layout.frag_verify_account_trans_header;
  }

  @Override
  public View handleCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    // The parent builds the view first, then the header inside it is set up. The layout must
    // contain transparent_header, header_title and header_back, or findViewById returns null.
    View view = super.handleCreateView(inflater, container, savedInstanceState);
    initHeader(view);
    return view;
  }

  /**
   * Update header stuff.
   */
  @Override
  protected void updateHeader() {
    super.updateHeader();
    // The shared header is hidden because this layout draws its own header.
    if (getHeader() != null) {
      getHeader().setVisibility(View.GONE);
    }
  }

  private void initHeader(View view) {
    RelativeLayout header = (RelativeLayout) view.findViewById(R.id.transparent_header);
    // Top padding equal to the status bar height keeps the header's content below the status bar.
    header.setPadding(0, ViewUtils.getStatusBarHeight(getActivity()), 0, 0);

    TextView title = (TextView) view.findViewById(R.id.header_title);
    title.setText(R.string.verify_account);
    if (getBooleanRes(R.bool.toupper_header)) {
      // Upper-casing is applied to the already resolved text, so it works for any locale's string.
      title.setText(title.getText().toString().toUpperCase());
    }

    if (getBooleanRes(R.bool.bold_header)) {
      title.setTypeface(FontUtils.getFont(getActivity(), FontUtils.Font.PROXIMA_BOLD));
    } else {
      title.setTypeface(FontUtils.getFont(getActivity(), FontUtils.Font.PROXIMA_REGULAR));
    }
    View backButton = view.findViewById(R.id.header_back);
    backButton.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        // Goes through the activity's back handling, the same path as the system Back key.
        getActivity().onBackPressed();
      }
    });
  }

  @Override protected void openTOCFragment() {
    switchFragment(TOCTransHeaderFragment.newInstance());
  }
}

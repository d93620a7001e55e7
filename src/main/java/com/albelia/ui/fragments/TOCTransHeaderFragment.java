/*
 * Shows the same terms page as TOCFragment, but hides the shared header and uses the header inside
 * its own layout. That header is padded at the top by the status bar height. Its title is the
 * terms string, upper-cased and set in bold or regular type depending on boolean resources. Its
 * back button forwards to the activity's back handling.
 */
package com.albelia.ui.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.albelia.R;
import com.albelia.utils.FontUtils;
import com.albelia.utils.ViewUtils;

public class TOCTransHeaderFragment extends TOCFragment {
    /**
     * This static method hides TOCFragment's version. Calling it on this class builds this
     * subclass, even though the declared return type is TOCFragment.
     */
    public static TOCFragment newInstance() {
        TOCFragment fragment = new TOCTransHeaderFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View handleCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // initHeader looks up its views in the view super builds, so it must run after this call.
        View view = super.handleCreateView(inflater, container, savedInstanceState);

        initHeader(view);
        return view;
    }

    @Override
    protected void updateHeader() {
        // The shared header is hidden rather than cleared, so only the layout's own header shows.
        if (getHeader() != null) {
            getHeader().setVisibility(View.GONE);
        }
    }

    @Override
    protected int getLayout() {
        return R.layout.frag_toc_trans_header_webview;
    }

    private void initHeader(View view) {
        RelativeLayout header = (RelativeLayout) view.findViewById(R.id.webview_header);
        header.setVisibility(View.VISIBLE);
        // The top padding equals the status bar height; for example, a 24 px status bar puts 24 px
        // above the header content.
        header.setPadding(0, ViewUtils.getStatusBarHeight(getActivity()), 0, 0);

        TextView title = (TextView) view.findViewById(R.id.header_title);
        title.setText(R.string.terms_title);
        if (getBooleanRes(R.bool.toupper_header)) {
            // Upper-casing reads back the text just set, so it applies to the localized title.
            title.setText(title.getText().toString().toUpperCase());
        }
        if (getBooleanRes(R.bool.bold_header)) {
            title.setTypeface(FontUtils.getFont(getActivity(), FontUtils.Font.PROXIMA_BOLD));
        } else {
            title.setTypeface(FontUtils.getFont(getActivity(), FontUtils.Font.PROXIMA_REGULAR));
        }

        View backButton = view.findViewById(R.id.header_back);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().onBackPressed();
            }
        });
    }
}

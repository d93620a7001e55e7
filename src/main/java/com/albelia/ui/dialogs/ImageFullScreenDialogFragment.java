/*
 * Displays one image from a URL full screen inside a DialogFragment. newInstance stores the URL in
 * the fragment arguments, and onCreate selects the full-screen style. onCreateView inflates the
 * layout, loads the image with Glide and wires the close button. onActivityCreated then sets the
 * window animation once the dialog exists.
 */
package com.albelia.ui.dialogs;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.albelia.R;

public class ImageFullScreenDialogFragment extends DialogFragment {

    private static final String ARG_IMAGE_URL = "arg_image_url";

    /**
     * The framework recreates fragments through this no-argument constructor, which is why the URL
     * travels in the arguments bundle.
     */
    public ImageFullScreenDialogFragment(){}

    public static ImageFullScreenDialogFragment newInstance(final String imageUrl){

        final ImageFullScreenDialogFragment dialog = new ImageFullScreenDialogFragment();
        final Bundle args = new Bundle();
        args.putString(ARG_IMAGE_URL, imageUrl);
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.image_dialog_fragment, container, false);
        initImage(view);
        initXButton(view);
        return view;
    }



    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NORMAL, R.style.full_screen_dialog);
    }

    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Set here rather than in onCreate, because the Dialog is created after onCreate and
        // before onActivityCreated.
        getDialog().getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
    }

    private void initXButton(final View view) {
        view.findViewById(R.id.x_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getDialog() != null){
                    // Sends the close through the dialog's back handling, so the X button closes
                    // it the same way the back key does. The null check covers a tap after the
                    // dialog is gone.
                    getDialog().onBackPressed();
                }
            }
        });
    }


    private void initImage(final View view) {
        final ImageView imageView = (ImageView) view.findViewById(R.id.image);
        final String imageUrl = getArguments().getString(ARG_IMAGE_URL);
        // Glide.with(getActivity()) ties the load request to the activity's lifecycle.
        Glide.with(getActivity()).load(imageUrl).into(imageView);
    }
}

package com.albelia.utils.wallet;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.wallet.MaskedWallet;
import com.google.android.gms.wallet.Wallet;
import com.albelia.R;

/**
 * The confirm button of GoogleConfirmationActivity. It requests the full wallet for the masked
 * wallet that the activity was started with (or the one changed since), for the item of the last
 * masked wallet request. The wallet's answer goes to the activity under
 * REQUEST_CODE_RESOLVE_LOAD_FULL_WALLET, which the activity hands back to its caller.
 */
public class FullWalletConfirmationButtonFragment extends Fragment implements View.OnClickListener {

	private static final int REQUEST_CODE_RESOLVE_LOAD_FULL_WALLET = 1004;

	private GoogleApiClient mGoogleApiClient;
	private MaskedWallet mMaskedWallet;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mMaskedWallet = getActivity().getIntent().getParcelableExtra("EXTRA_MASKED_WALLET");
		mGoogleApiClient = new GoogleApiClient.Builder(getActivity())
				.addApi(Wallet.API, new Wallet.WalletOptions.Builder().setEnvironment(0).build())
				.build();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Button button = new Button(getActivity());
		button.setText(R.string.confirm_order);
		button.setOnClickListener(this);
		return button;
	}

	@Override
	public void onStart() {
		super.onStart();
		mGoogleApiClient.connect();
	}

	@Override
	public void onStop() {
		super.onStop();
		mGoogleApiClient.disconnect();
	}

	@Override
	public void onClick(View v) {
		Wallet.Payments.loadFullWallet(mGoogleApiClient,
				WalletUtil.createFullWalletRequest(AppWalletConstants.item, mMaskedWallet.getGoogleTransactionId()),
				REQUEST_CODE_RESOLVE_LOAD_FULL_WALLET);
	}

	public void updateMaskedWallet(MaskedWallet maskedWallet) {
		mMaskedWallet = maskedWallet;
	}
}

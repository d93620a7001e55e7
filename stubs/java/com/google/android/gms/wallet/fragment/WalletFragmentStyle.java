// Stand-in for Google Play services' WalletFragmentStyle, written from this app's callers
// (GoogleManager, GoogleConfirmationActivity): it keeps the style it is given.
package com.google.android.gms.wallet.fragment;

import android.os.Bundle;

/**
 * Records each setting in a Bundle; unlike Play services, nothing here styles a buy button or
 * details view with them.
 */
public final class WalletFragmentStyle {
    private final Bundle mAttributes = new Bundle();

    public WalletFragmentStyle setBuyButtonText(int buyButtonText) {
        mAttributes.putInt("buyButtonText", buyButtonText);
        return this;
    }

    public WalletFragmentStyle setBuyButtonWidth(int width) {
        mAttributes.putInt("buyButtonWidth", width);
        return this;
    }

    public WalletFragmentStyle setMaskedWalletDetailsTextAppearance(int resourceId) {
        mAttributes.putInt("maskedWalletDetailsTextAppearance", resourceId);
        return this;
    }

    public WalletFragmentStyle setMaskedWalletDetailsHeaderTextAppearance(int resourceId) {
        mAttributes.putInt("maskedWalletDetailsHeaderTextAppearance", resourceId);
        return this;
    }

    public WalletFragmentStyle setMaskedWalletDetailsBackgroundColor(int color) {
        mAttributes.putInt("maskedWalletDetailsBackgroundColor", color);
        return this;
    }

    public WalletFragmentStyle setMaskedWalletDetailsLogoTextColor(int color) {
        mAttributes.putInt("maskedWalletDetailsLogoTextColor", color);
        return this;
    }
}

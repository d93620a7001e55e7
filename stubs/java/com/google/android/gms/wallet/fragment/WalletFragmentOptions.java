// Stand-in for Google Play services' WalletFragmentOptions, written from this app's callers
// (GoogleManager, GoogleConfirmationActivity): it keeps what it is built with.
package com.google.android.gms.wallet.fragment;

/**
 * Stores environment, style, theme and mode but, unlike Play services' WalletFragmentOptions, has
 * no getters for them.
 */
public final class WalletFragmentOptions {
    private int mEnvironment;
    private WalletFragmentStyle mFragmentStyle;
    private int mTheme;
    private int mMode;

    private WalletFragmentOptions() {
    }

    public static Builder newBuilder() {
        return new WalletFragmentOptions().new Builder();
    }

    public final class Builder {
        public Builder setEnvironment(int environment) {
            mEnvironment = environment;
            return this;
        }

        public Builder setFragmentStyle(WalletFragmentStyle fragmentStyle) {
            mFragmentStyle = fragmentStyle;
            return this;
        }

        public Builder setTheme(int theme) {
            mTheme = theme;
            return this;
        }

        public Builder setMode(int mode) {
            mMode = mode;
            return this;
        }

        public WalletFragmentOptions build() {
            return WalletFragmentOptions.this;
        }
    }
}

package com.albelia.utils.wallet;

/**
 * Wallet values shared between GoogleManager and the confirmation screen.
 */
public class AppWalletConstants {
	/** The item of the last masked wallet request; its full wallet is requested on confirmation. */
	public static WalletItemInfo item;
}

/*
 * Builds the wallet library's requests for one item: a masked request with the estimated total, a
 * full request whose cart holds that same total under the transaction id from the masked wallet,
 * and a transaction status notice. Both totals go through toPrice, so the two requests for one
 * item always agree.
 */
package com.albelia.utils.wallet;

import com.google.android.gms.wallet.Cart;
import com.google.android.gms.wallet.FullWalletRequest;
import com.google.android.gms.wallet.MaskedWalletRequest;
import com.google.android.gms.wallet.NotifyTransactionStatusRequest;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * Builds the wallet requests for an item. Prices go out as decimal strings: 60000000 micros is
 * "60.00".
 */
public class WalletUtil {

	public static MaskedWalletRequest createMaskedWalletRequest(WalletItemInfo item) {
		return MaskedWalletRequest.newBuilder()
				.setMerchantName(item.name)
				.setCurrencyCode(item.currencyCode)
				.setEstimatedTotalPrice(toPrice(item.getTotalPriceMicros()))
				.build();
	}

	/**
	 * The cart total is computed the same way as the masked request's estimate, so confirming
	 * charges what was shown.
	 */
	public static FullWalletRequest createFullWalletRequest(WalletItemInfo item, String googleTransactionId) {
		Cart cart = Cart.newBuilder()
				.setCurrencyCode(item.currencyCode)
				.setTotalPrice(toPrice(item.getTotalPriceMicros()))
				.build();
		return FullWalletRequest.newBuilder()
				.setGoogleTransactionId(googleTransactionId)
				.setCart(cart)
				.build();
	}

	public static NotifyTransactionStatusRequest createNotifyTransactionStatusRequest(String googleTransactionId,
			int status) {
		return NotifyTransactionStatusRequest.newBuilder()
				.setGoogleTransactionId(googleTransactionId)
				.setStatus(status)
				.build();
	}

	/**
	 * The micros are read as a decimal with six places and rounded to cents half up: 12345678
	 * becomes 12.345678, then "12.35". toPlainString keeps the result out of exponent form.
	 */
	private static String toPrice(long micros) {
		return BigDecimal.valueOf(micros, 6).setScale(2, RoundingMode.HALF_UP).toPlainString();
	}
}

/*
 * Holds one wallet item's name, description, seller data, image resource and three price parts in
 * micros. It sums those parts into the total that WalletUtil turns into each request's price
 * string.
 */
package com.albelia.utils.wallet;

/**
 * An item bought with the wallet. Prices are in micros, millionths of the currency unit, so 60
 * dollars is 60000000.
 */
public class WalletItemInfo {
	public final String name;
	public final String description;
	public final long priceMicros;
	public final long shippingPriceMicros;
	public final long taxMicros;
	public final String currencyCode;
	public final String sellerData;
	public final int imageResourceId;

	public WalletItemInfo(String name, String description, long priceMicros, long shippingPriceMicros,
			long taxMicros, String currencyCode, String sellerData, int imageResourceId) {
		this.name = name;
		this.description = description;
		this.priceMicros = priceMicros;
		this.shippingPriceMicros = shippingPriceMicros;
		this.taxMicros = taxMicros;
		this.currencyCode = currencyCode;
		this.sellerData = sellerData;
		this.imageResourceId = imageResourceId;
	}

	/**
	 * Plain long addition of item, shipping and tax, so 60000000 + 5000000 + 3000000 gives
	 * 68000000, which is 68.00 in the currency.
	 */
	public long getTotalPriceMicros() {
		return priceMicros + shippingPriceMicros + taxMicros;
	}
}

/*
 * Plain holder pairing a card type's id with its display name.
 */
package com.devmarvel.creditcardentry.internal;

public class CardTypePt {

	public String mId;
	public String mName;
	
	public CardTypePt(String id, String name) {
		mId = id;
		mName = name;
	}
}

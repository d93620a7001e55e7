/*
 * Lets the user pick a card type from a dialog list instead of typing it. Clicking the field opens
 * an AlertDialog built from the list given to setCardTypes. Tapping an entry stores it as the
 * chosen card and shows its name as the field's text. Cancelling keeps the earlier choice.
 */
package com.devmarvel.creditcardentry.fields;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.Editable;
import android.util.AttributeSet;
import android.view.View;

import com.devmarvel.creditcardentry.R;
import com.devmarvel.creditcardentry.internal.CardTypeAdapter;
import com.devmarvel.creditcardentry.internal.CardTypePt;

import java.util.List;

public class CreditCardPtType extends CreditEntryFieldBase {

	private List<CardTypePt> mCardTypes;
	private CardTypePt mChoosenCard;
	
	public CreditCardPtType(Context context) {
		super(context);
		init();
	}

	public CreditCardPtType(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public CreditCardPtType(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	@Override
	public void init() {
		// getChoosenCard returns null until the user taps a dialog entry.
		mChoosenCard = null;
		
		setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				openCardTypeChooser();
			}
		});
	}
	
	public CardTypePt getChoosenCard() {
		return mChoosenCard;
	}
	
	/**
	 * Call this before the chooser opens, because the tap handler indexes this list.
	 */
	public void setCardTypes(List<CardTypePt> cardTypes) {
		mCardTypes = cardTypes;
	}
	
	public void openCardTypeChooser() {
		 AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
	     builder.setTitle(R.string.choose_card_type);
	     //list of items
	     builder.setAdapter(new CardTypeAdapter(getContext(), mCardTypes),
	         new DialogInterface.OnClickListener() {
	             @Override
	             public void onClick(DialogInterface dialog,int which) {
	            	 // which is the tapped row's position, used as an index into the same list
	            	 // handed to the adapter.
	            	 mChoosenCard = mCardTypes.get(which);
	            	 hideAsteriks();
	            	 setText(mChoosenCard.mName);
	             }
	     });
	     builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

	    	 public void onClick(DialogInterface dialog,int which) {
	     
	    	 }
	     });

	     builder.show();
    }
	
	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
	}


	@Override
	public void afterTextChanged(Editable s) {
		hideAsteriks();
		// Any text change, including clearing the field, marks it valid.
		setValid(true);
	}

}

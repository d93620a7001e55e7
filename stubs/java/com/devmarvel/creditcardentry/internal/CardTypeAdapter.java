// Stand-in for the card-entry library's CardTypeAdapter (com.devmarvel.creditcardentry), written from this app's callers
// (CreditCardPtType): the rows of the card type chooser, one type name a row.
package com.devmarvel.creditcardentry.internal;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

public class CardTypeAdapter extends ArrayAdapter<CardTypePt> {
    public CardTypeAdapter(Context context, List<CardTypePt> cardTypes) {
        super(context, android.R.layout.simple_list_item_1, cardTypes);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView row = (TextView) super.getView(position, convertView, parent);
        row.setText(getItem(position).mName);
        return row;
    }
}

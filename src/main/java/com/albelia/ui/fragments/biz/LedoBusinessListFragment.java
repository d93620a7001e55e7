/*
 * Business list fragment that sorts the cities list and the single-city list by business name,
 * leaving every other list type in the order it is given.
 */
package com.albelia.ui.fragments.biz;

import android.os.Bundle;

import com.albelia.data.Business;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class LedoBusinessListFragment extends BusinessListFragment {

    /**
     * Same as newInstance(type), but also registers the listener that the list uses for header
     * resets.
     */
    public static BusinessListFragment newInstance(int type, ResetHeaderEmptySearch parentActivity) {
        BusinessListFragment f = newInstance(type);
        f.setResetHeaders(parentActivity);
        return f;
    }

    public static BusinessListFragment newInstance(int type) {
        BusinessListFragment f = new LedoBusinessListFragment();
        Bundle args = new Bundle();
        // The list type is stored in the arguments under "type".
        args.putInt("type", type);
        f.setArguments(args);
        return f;
    }


    @Override
    protected void sortPlaces(ArrayList<Business> places) {
        // For any other list type the list is left unsorted.
        if (mListType == TYPE_CITIES || mListType == TYPE_CITY) {
            Collections.sort(places, new Comparator<Business>() {

                @Override
                public int compare(Business o1, Business o2) {
                    String str1 = o1.getName();
                    String str2 = o2.getName();
                    // Names are compared ignoring case first, so "apple" comes before "Banana"; on
                    // a tie such as "Paris" and "paris", the case-sensitive compareTo puts "Paris"
                    // first because uppercase letters sort before lowercase ones. Both names must
                    // be non-null, or the comparison throws.
                    int res = String.CASE_INSENSITIVE_ORDER.compare(str1, str2);
                    if (res == 0) {
                        res = str1.compareTo(str2);
                    }
                    return res;
                }
            });
        }
    }

}

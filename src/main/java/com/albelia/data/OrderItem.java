/*
 * Wraps one order line as JSON, with name, price and quantity, plus a nested Modifiers array
 * returned as further OrderItem instances. Setters write the selection and reorder fields back
 * into that JSON. The paid flag can also be set from a parent item. Parcelling writes only the
 * JSON text, so JSON-backed fields survive it while mIsPaidFor does not.
 */
package com.albelia.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.albelia.Logger;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Tax Item is represented by OrderItem as well.
 */
public class OrderItem extends MCObject implements Parcelable {

    /**
     * Paid state set from outside, used by getModifiersList to mark the modifiers of a paid item;
     * it lives outside the JSON and so is not parcelled.
     */
    private boolean mIsPaidFor;
    /*********************** PARCELABLE *******************************
     *
     * Parcelable interface implementation.
     * Classes implementing the Parcelable interface must also have a static field called CREATOR
     *
     */
    public static final Creator<OrderItem> CREATOR = new Creator<OrderItem>() {

        @Override
        public OrderItem createFromParcel(Parcel in) {
            OrderItem orderItem = null;
            try {
                // A parse failure is logged and yields null.
                orderItem = new OrderItem(in);
            } catch (JSONException e) {
                Logger.l(e);
            }
            return orderItem;
        }

        @Override
        public OrderItem[] newArray(int size) {
            return new OrderItem[size];
        }
    };

    public OrderItem(JSONObject json) {
        super(json);
    }

    public void setIsPaidFor(boolean isPaidFor) {
        mIsPaidFor = isPaidFor;
    }

    public int getId() {
        return getInt("ID");
    }

    public String getName() {
        return getString("Name");
    }

    public int getQuantity() {
        return getInt("Quantity");
    }

    public void setQuantity(int qty) {
        setInt("Quantity", qty);
    }

    public float getPrice() {
        return getFloat("Price");
    }

    public boolean isSelected() {
        return getBoolean("selected");
    }

    public void setSelected(boolean selected) {
        setBoolean("selected", selected);
    }

    public boolean isPaidFor() {
        // Paid when the Paid field is non-zero or the local flag is set; a missing Paid reads as
        // 0.
        return getInt("Paid") != 0 || mIsPaidFor;
    }

    public boolean isTax() {
        // Tax lines are told apart only by the exact name "Tax".
        return getName().equals("Tax");
    }

    public String getDescription() {
        return getString("Description");
    }

    public List<OrderItem> getModifiersList() {
        final List<OrderItem> list = new ArrayList<OrderItem>();
        final JSONArray modifierArray = getArray("Modifiers");
        if (modifierArray != null) {
            for (int i=0; i<modifierArray.length(); i++) {
                try {
                    final OrderItem item = new OrderItem(modifierArray.getJSONObject(i));
                    // Modifiers inherit the parent's paid state, so a modifier of an item with
                    // Paid 1 reports paid even if its own Paid is 0; the flag is only ever set to
                    // true here.
                    if (isPaidFor()) {
                        item.setIsPaidFor(isPaidFor());
                    }
                    list.add(item);
                } catch (JSONException e) {
                    Logger.l(e);
                }
            }
        }
        return list;
    }
    
    public void setReorderQuantity(int quantity){
    	// This setter and getReorderQuantity must use the same key string; the value is stored in
    	// the item's JSON and so travels through parcelling.
    	setInt("reorderQuantitny",quantity);
    }
    
    public int getReorderQuantity(){
        // 0 until setReorderQuantity has been called or the key is present.
        return getInt("reorderQuantitny", 0);
    }

    public boolean getValidForReorder() {
        // An absent key counts as true, so items are reorderable and shown unless the JSON says
        // otherwise.
        return has("ValidForReorder") ? getBoolean("ValidForReorder") : true;
    }
    
    public boolean getShowInReorder() {
        return has("ShowInReorder") ? getBoolean("ShowInReorder") : true;
    }

    public boolean isEqual(OrderItem item) {
        // Matches on ID alone; name, quantity and modifiers are ignored.
        return (item.getId() == getId());
    }

    /*********************** PARCELABLE *******************************
     *
     * Parcelable interface implementation.
     * Classes implementing the Parcelable interface must also have a static field called CREATOR
     *
     */
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel p, int flags) {
        p.writeString(getJSON().toString());
    }

    protected OrderItem(Parcel p) throws JSONException {
        this(new JSONObject(p.readString()));
    }
}

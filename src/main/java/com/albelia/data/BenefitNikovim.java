/*
 * Read-only accessors for a benefit record's Count and Quantity integers and its VIP flag.
 */
package com.albelia.data;

import org.json.JSONObject;

public class BenefitNikovim extends MCObject {
    public BenefitNikovim(JSONObject json) {
        super(json);
    }

    public int getCount() {
        return getInt("Count");
    }

    public int getQuantity() {
        return getInt("Quantity");
    }

    public boolean isVip() {
        return getBoolean("VIP");
    }
}

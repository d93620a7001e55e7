/*
 * Wraps one tax line of JSON, giving its name plus its amount and tax_ttc values narrowed from
 * double to float.
 */
package com.albelia.data;

import org.json.JSONObject;

public class InclusiveTax extends  MCObject{
    public InclusiveTax(JSONObject json) {
        super(json);
    }

    public String getTaxName() {
        return getString("tax_name");
    }

    public float getTaxAmount() {
        return (float) getDouble("tax_amount");
    }

    public float getTaxTTC() {
        return (float) getDouble("tax_ttc");
    }
}

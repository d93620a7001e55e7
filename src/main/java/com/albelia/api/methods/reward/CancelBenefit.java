/*
 * Posts a cancel request for one benefit at one branch to the cancelBenefitQuick endpoint on the
 * relevant server, with caching turned off; parse reads nothing from the reply and reports
 * success.
 */
package com.albelia.api.methods.reward;

import android.content.Context;

import com.albelia.api.APIPostMethod;

import org.json.JSONException;
import org.json.JSONObject;

public class CancelBenefit extends APIPostMethod {

    public CancelBenefit(Context context, String benefit_id, String branch_id) {
        super(context);

        setCacheable(false);

        // String.valueOf turns a null branch_id into the text "null" instead of throwing.
        addParams("BID", String.valueOf(branch_id));
        addParams("BenefitID", benefit_id);
    }

    @Override
    protected String getURL() {
        return getRelevantServerURL() + "/cancelBenefitQuick";
    }

    @Override
    protected boolean parse(JSONObject json) throws JSONException {
        return true;
    }
}

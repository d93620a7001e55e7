package com.albelia.data;

import org.json.JSONObject;

/**
 * A guest at the open table, as /memberList lists them: name, the amount paid and the check-in code.
 */
public class Member extends MCObject {

    public Member(JSONObject json) {
        super(json);
    }

    public String getName() {
        return getString("Name");
    }

    public String getPaid() {
        return getString("Paid");
    }

    public String getCode() {
        return getString("Code");
    }
}

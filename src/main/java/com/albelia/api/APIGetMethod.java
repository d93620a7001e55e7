/*
 * Builds the GET request for an API call by appending the pairs from getData to the URL as a query
 * string, each value UTF-8 form-encoded, which call in APIMethod then executes.
 */
package com.albelia.api;

import android.content.Context;

import com.albelia.Logger;

import java.net.URLEncoder;
import java.util.ArrayList;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.message.BasicNameValuePair;

public abstract class APIGetMethod extends APIMethod {

    public APIGetMethod(Context pContext) {
        super(pContext);
    }

    @Override
    protected HttpRequestBase createRequest(String url) {
        StringBuilder request = new StringBuilder();
        request.append(url);

        try {
            ArrayList<BasicNameValuePair> nvps = getData();
            if (!nvps.isEmpty()) {
                // A URL that already carries ?cur_lng, as call adds in Portuguese builds, already
                // has a query, so the first pair joins with & rather than opening one with ?;
                // pairs a=1 and b="x y" then add &a=1&b=x+y.
                request.append(url.contains("?cur_lng") ? "&" : "?");
                request.append(nvps.get(0).getName());
                request.append("=");
                request.append(URLEncoder.encode(nvps.get(0).getValue(), "UTF-8"));

                for (int x = 1; x < nvps.size(); x++) {
                    BasicNameValuePair kv = nvps.get(x);
                    request.append("&");
                    request.append(kv.getName());
                    request.append("=");
                    request.append(URLEncoder.encode(kv.getValue(), "UTF-8"));
                }
            }

        } catch (Exception e) {
            Logger.l(e);
        }
        Logger.l("GET: " + request.toString());
        return new HttpGet(request.toString());
    }

}

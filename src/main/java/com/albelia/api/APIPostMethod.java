/*
 * Builds the POST request for an API call: the pairs from getData become a UTF-8 form-encoded body
 * and each getHeaders entry is set as a header.
 */
package com.albelia.api;

import android.content.Context;

import com.albelia.Logger;

import java.util.Map;

import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.protocol.HTTP;

public abstract class APIPostMethod extends APIMethod {

	public APIPostMethod(Context pContext) {
		super(pContext);
	}

	@Override
	protected HttpRequestBase createRequest(String url) {
		HttpPost retVal = new HttpPost(url);

		try {

            Logger.l("POST: " + url);
            Logger.l("params: " + getData().toString());

			// Encoding errors are logged and the POST is still returned; headers that requestData
			// sets afterwards replace any of these with the same name.
			retVal.setEntity(new UrlEncodedFormEntity(getData(), HTTP.UTF_8));
            Map<String,String> headers = getHeaders();
            if(!headers.isEmpty()){
                for (Map.Entry<String, String> entry : headers.entrySet()) {
                    Logger.l("header:: key: " + entry.getKey()+" ,value: "+entry.getValue());
                    retVal.setHeader(entry.getKey(), entry.getValue());
                }

            }

		} catch (Exception e) {
			Logger.l(e);
		}

		return retVal;
	}
	
	
    
  }

// Stand-in for xUtils 2 (com.lidroid.xutils): the form pairs of a POST body.
package com.lidroid.xutils.http;

import org.apache.http.NameValuePair;

import java.util.ArrayList;
import java.util.List;

public class RequestParams {

	private final List<NameValuePair> bodyParams = new ArrayList<NameValuePair>();

	public void addBodyParameter(List<NameValuePair> nameValuePairs) {
		bodyParams.addAll(nameValuePairs);
	}

	public List<NameValuePair> getBodyParams() {
		return bodyParams;
	}
}

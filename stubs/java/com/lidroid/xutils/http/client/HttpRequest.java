// Stand-in for xUtils 2 (com.lidroid.xutils): only holds the HttpMethod enum.
package com.lidroid.xutils.http.client;

public class HttpRequest {

	public static enum HttpMethod {
		GET, POST
	}
}

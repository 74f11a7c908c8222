/*
 * Fetches a URI's body as a string through HttpClient. A non-200 status, or any failure while
 * checking the status or reading the body, is logged and raised as NetworkException.
 * ParseException is the error used by API subclasses when a response cannot be parsed.
 */
package ru.cn.api;

import ru.cn.http.HttpClient;
import ru.cn.http.NetworkException;

public class BaseAPI {

	protected static String getContent(String requestUri) throws NetworkException{
		String xml;
		HttpClient httpClient = new HttpClient();
		httpClient.sendRequest(requestUri);
		try {
			if (httpClient.getStatusCode() != 200)
				throw new NetworkException("HTTP statis code is " + httpClient.getStatusCode());
		} catch (Exception e) {
			e.printStackTrace();
			throw new NetworkException("Unknown exception");
		}
		try {
			xml = httpClient.getContent();
		} catch (Exception e) {
			e.printStackTrace();
			throw new NetworkException("Unknown exception");
		}
		return xml;
	}

	public static class ParseException extends Exception {
		private static final long serialVersionUID = 1486136997669987392L;

		public ParseException(String message) {
			super(message);
		}
	}
}

/*
 * Performs one blocking HTTP GET or POST at a time and keeps the outcome on the instance for later
 * reading through the getters. sendRequest clears the previous result, builds the request with
 * stored cookies, Basic auth and a User-Agent, and runs it through a fresh AndroidHttpClient. It
 * then stores the status, body, headers and Set-Cookie values. A 301 or 302 is followed by calling
 * sendRequest again with the same method and body, so the stored fields describe the last hop.
 * Errors are printed rather than thrown; when no response arrives, response stays null and
 * getStatusCode and getContent throw.
 */
package ru.cn.http;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ParseException;
import android.net.Uri;
import android.net.http.AndroidHttpClient;
import android.util.Base64;
import android.util.Log;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.StringEntity;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;

import ru.cn.utils.Utils;

public class HttpClient {

	private static final String LOG_TAG = "HttpClient";
	private static HttpParams httpParams;
	private static final int CONNECT_TIMEOUT = 10000;
	private static final int SOCKET_TIMEOUT = 20000;
	private static final int MAX_REDIRECTS = 10;

	/**
	 * Set by sendRequest and used by the getters as the sign that a request has produced a
	 * response.
	 */
	private HttpResponse response;
	/**
	 * Each entry becomes its own Cookie header, and the array is reused for every later request on
	 * this instance, redirects included.
	 */
	private String[] sentCookies;
	/**
	 * Raw Set-Cookie values of the last response, in header order; they are not copied into
	 * sentCookies.
	 */
	private String[] receivedCookies;
	/**
	 * Maps header name to value; when a name repeats, the last value wins because put overwrites.
	 */
	private Map<String, String> receivedHeaders;
	private Account account;
	/**
	 * Null until setUserAgent is called or the first request runs, which fills it with
	 * defaultUserAgent.
	 */
	private String userAgent;
	private int statusCode;
	private String content;
	/**
	 * Redirects followed so far by the call in progress; past MAX_REDIRECTS the redirect response
	 * is kept as the result.
	 */
	private int redirects;

	/**
	 * Built once per process in the static block; it is "unknown" if the package lookup fails.
	 */
	static String defaultUserAgent;

	static {
		// Runs on first use of the class, so Utils must already return an application context at
		// that point.
		Context context = Utils.getApplicationContext();
		try {
			PackageInfo pi = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			StringBuilder b = new StringBuilder();
			// Gives the shape "label/versionName OS deviceType device".
			b.append(context.getString(pi.applicationInfo.labelRes)).append("/").append(pi.versionName);
			b.append(" ").append(Utils.getOSString());
			b.append(" ").append(Utils.getDeviceTypeString());
			b.append(" ");
			String device = Utils.getDeviceString();
			// getBytes uses the default charset, and any byte above 127 is negative in Java, so
			// the loop below drops it.
			byte bytes[] = device.getBytes();
			// keep only non-zero ASCII bytes of the device string
			for (byte c : bytes) {
				if (c > 0) {
					b.append((char) c);
				}
			}
			defaultUserAgent = b.toString();
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			defaultUserAgent = "unknown";
		}

		httpParams = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(httpParams, CONNECT_TIMEOUT);
		HttpConnectionParams.setSoTimeout(httpParams, SOCKET_TIMEOUT);
	}

	public enum Method {
		GET, POST
	}

	public HttpClient() {
		this(null);
	}

	public HttpClient(Account account) {
		this.account = account;
	}

	/**
	 * Returns this so the call can be chained after the constructor.
	 */
	public HttpClient setUserAgent(String userAgent) {
		this.userAgent = userAgent;
		return this;
	}

	public void sendRequest(String requestUrl) {
		sendRequest(requestUrl, Method.GET, null);
	}

	public void sendRequest(String requestUrl, String request) {
		sendRequest(requestUrl, Method.POST, request);
	}

	public void sendRequest(String requestUrl, Method method, String request) {
		// Clearing first means a failed call leaves response null, and the getters throw instead
		// of returning data from an earlier request.
		response = null;
		statusCode = 0;
		content = null;
		receivedHeaders = null;
		receivedCookies = null;

		AndroidHttpClient httpClient = null;

		try {
			// Going through URL and then toURI rejects malformed input with MalformedURLException
			// or URISyntaxException, both caught below.
			URI uri = new URL(requestUrl).toURI();

			HttpRequestBase httpRequest;

			if (method == Method.GET) {
				httpRequest = new HttpGet(uri);

			} else {
				httpRequest = new HttpPost(uri);
				// A null body sends a POST with no entity.
				if (request != null) {
					StringEntity httpRequestEntity = new StringEntity(request, HTTP.UTF_8);
					((HttpPost) httpRequest).setEntity(httpRequestEntity);
				}
			}

			httpRequest.setParams(httpParams);
			httpRequest.addHeader("Connection", "Keep-Alive");

			if (sentCookies != null) {
				for (String cookie : sentCookies) {
					httpRequest.addHeader("Cookie", cookie);
				}
			}

			// Example: login a and password b give "a:b", which encodes to YTpi and becomes "Basic
			// YTpi"; NO_WRAP keeps the value on one line with no trailing newline.
			if (account != null) {
				String authPair = account.getLogin() + ":" + account.getPassword();
				String encodedAuthPair = Base64.encodeToString(authPair.getBytes(), Base64.NO_WRAP);
				httpRequest.addHeader("Authorization", "Basic " + encodedAuthPair);
			}

			// The default is stored in the field, so later requests on this instance keep it.
			if (userAgent == null)
				userAgent = defaultUserAgent;
			httpRequest.addHeader("User-Agent", userAgent);
			
			// A new client is created for each call and closed in finally; its user agent matches
			// the explicit header.
			httpClient = AndroidHttpClient.newInstance(userAgent);

			String methodStr = " (" + (method == Method.POST ? "POST" : "GET") + ")";

			Log.d(LOG_TAG, "Begin recieve data from URL : " + uri.toString() + methodStr);

			// Blocks until the server answers or the client gives up, so on Android this must run
			// off the UI thread.
			response = httpClient.execute(httpRequest);
			statusCode = response.getStatusLine().getStatusCode();

			// The body, headers and cookies are all read before the client is closed, while the
			// response is still readable.
			content = loadContent(response);
			loadHeaders();
			loadCookies();

			httpClient.close();

			// Only 301 and 302 are followed; other 3xx codes are kept as the result, and so is a
			// redirect with no Location header or one past MAX_REDIRECTS.
			if (statusCode == HttpStatus.SC_MOVED_PERMANENTLY || statusCode == HttpStatus.SC_MOVED_TEMPORARILY) {
				Header[] locations = response.getHeaders("Location");

				if (locations.length > 0 && redirects < MAX_REDIRECTS) {
					String newUri = locations[0].getValue();
					// relative redirect: resolve against the request's address
					if (!Uri.parse(newUri).isAbsolute()) {
						newUri = uri.resolve(newUri).toString();
					}
					// The recursive call overwrites response, status, content, headers and cookies
					// with the values of the next hop.
					redirects++;
					sendRequest(newUri, method, request);
					redirects--;
				}
			} else
				Log.d(LOG_TAG, "Finish receive data from URL : " + uri.toString() + methodStr);
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (URISyntaxException e) {
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			// Any other failure is also swallowed, so callers see it only through a null response
			// or a null content.
			e.printStackTrace();
		} finally {
			if (httpClient != null)
				httpClient.close();
		}
	}

	/**
	 * Decodes the body as UTF-8 when the entity names no charset; returns null when there is no
	 * entity or reading fails.
	 */
	private String loadContent(HttpResponse response) {
		String content;
		HttpEntity httpEntity = response.getEntity();
		if (httpEntity == null)
			return null;

		try {
			content = EntityUtils.toString(httpEntity, HTTP.UTF_8);
			// Releases the entity's stream once it has been fully read into the string.
			httpEntity.consumeContent();
			return content;
		} catch (ParseException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

		return null;
	}

	private void loadCookies() {
		Header[] headers = response.getHeaders("Set-Cookie");
		// Zero Set-Cookie headers give an empty array, not null.
		receivedCookies = new String[headers.length];
		int i = 0;
		for (Header header : headers) {
			receivedCookies[i] = header.getValue();
			i++;
		}
	}

	private void loadHeaders() {
		Header[] headers = response.getAllHeaders();
		receivedHeaders = new HashMap<String, String>();
		for (Header header : headers) {
			receivedHeaders.put(header.getName(), header.getValue());
		}
	}

	/**
	 * Throws until a request has produced a response; returns null when the server sent no
	 * Content-Type.
	 */
	public String getContentType() throws RuntimeException {
		if (response == null)
			throw new RuntimeException("Unable to get contentType- perform request first");
		Header type = response.getFirstHeader("content-type");
		return (type == null) ? null : type.getValue();
	}

	/**
	 * Throws NetworkException when the last request produced no response instead of returning 0.
	 */
	public int getStatusCode() throws NetworkException {
		if (response != null)
			return statusCode;
		else
			throw new NetworkException("response is null");
	}

	/**
	 * Content can still be null after a response, when there was no entity or the body could not
	 * be read.
	 */
	public String getContent() throws Exception {
		if (response != null)
			return content;
		else
			throw new Exception("response is null");
	}

	/**
	 * Keeps the caller's array by reference, so later changes to it affect the next request.
	 */
	public void setRequestCookies(String[] cookies) {
		sentCookies = cookies;
	}

	public String[] getRequestCookies(String[] cookies) {
		return sentCookies;
	}

	public String[] getResponseCookies() {
		return receivedCookies;
	}
	
	/**
	 * Case-sensitive lookup among the last response's headers; returns null for a name that is
	 * absent.
	 */
	public String getHeader(String name) {
		return receivedHeaders.get(name);
	}
}

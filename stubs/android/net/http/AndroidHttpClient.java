/*
 * Stand-in for android.net.http.AndroidHttpClient, which the Android runtime no longer ships: the
 * three members the app calls, handing each request on to Apache httpclient. Only plain "http" is
 * registered, and the JVM's proxy settings (http.proxyHost, http.proxyPort) are honoured, as are
 * the timeouts in a request's params (httpclient reads them when the request sets no RequestConfig).
 * Redirects are handed back to the caller, not followed, as Android's client does.
 */
package android.net.http;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.config.Registry;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.conn.BasicHttpClientConnectionManager;

public final class AndroidHttpClient {

	private final CloseableHttpClient client;

	private AndroidHttpClient(String userAgent) {
		Registry<ConnectionSocketFactory> sockets = RegistryBuilder.<ConnectionSocketFactory>create()
				.register("http", PlainConnectionSocketFactory.getSocketFactory())
				.build();
		client = HttpClientBuilder.create()
				.useSystemProperties()
				.setUserAgent(userAgent)
				.disableRedirectHandling()
				.setConnectionManager(new BasicHttpClientConnectionManager(sockets))
				.build();
	}

	public static AndroidHttpClient newInstance(String userAgent) {
		return new AndroidHttpClient(userAgent);
	}

	public HttpResponse execute(HttpUriRequest request) throws IOException {
		return client.execute(request);
	}

	public void close() {
		try {
			client.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}

package ru.cn.registry;

import android.os.AsyncTask;

import ru.cn.http.HttpClient;
import ru.cn.peers.R;
import ru.cn.utils.Utils;

/**
 * Fetches the registry document from the address kept as a setting, off the UI thread; the result
 * is what it read, or null when the registry could not be read.
 */
public class RegistryInfoChecker extends AsyncTask<Void, Void, RegistryInfoChecker.RegistryInfo> {

	/** What the registry answered. */
	public static class RegistryInfo {
		public final String document;

		RegistryInfo(String document) {
			this.document = document;
		}
	}

	@Override
	protected RegistryInfo doInBackground(Void... params) {
		HttpClient httpClient = new HttpClient();
		httpClient.sendRequest(Utils.getApplicationContext().getString(R.string.registry_url));
		try {
			String content = httpClient.getContent();
			if (httpClient.getStatusCode() == 200 && content != null)
				return new RegistryInfo(content);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
}

package ru.cn.utils;

import android.app.Activity;
import android.content.Intent;

import ru.cn.peers.R;

/**
 * Offers a text and its link to whatever the device can send text with, through the system chooser.
 */
public class ShareDialog {

	public static void share(String text, String url, Activity activity) {
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_SUBJECT, text);
		intent.putExtra(Intent.EXTRA_TEXT, text + " " + url);
		activity.startActivity(Intent.createChooser(intent, activity.getString(R.string.share_title)));
	}
}

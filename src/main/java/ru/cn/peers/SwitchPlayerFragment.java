package ru.cn.peers;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import org.teleal.cling.model.ModelUtil;

import ru.cn.api.films.FilmInfo;
import ru.cn.dlna.TVDevice;
import ru.cn.utils.Utils;

/**
 * Asks where to play a file: on this device, through an outside video player, or on one of the
 * known TVs, which gets the stream, starts it and opens its remote control.
 */
public class SwitchPlayerFragment extends DialogFragment {

	private String file;
	private MainActivityBase activity;

	public void setQuery(String file) {
		this.file = file;
	}

	public void setActivity(MainActivityBase activity) {
		this.activity = activity;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		final List<TVDevice> devices = new ArrayList<TVDevice>(
				((PeersApplication) activity.getApplication()).upnpDevicesMaintainer.devicesCollection());
		String[] names = new String[devices.size() + 1];
		names[0] = getString(R.string.dlna_this_device);
		for (int i = 0; i < devices.size(); i++)
			names[i + 1] = devices.get(i).getName();

		return new AlertDialog.Builder(activity).setTitle(R.string.dlna_play_where)
				.setItems(names, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (which == 0)
							playHere();
						else
							playOn(devices.get(which - 1));
					}
				}).create();
	}

	private void playHere() {
		Intent viewMediaIntent = new Intent(Intent.ACTION_VIEW);
		viewMediaIntent.setDataAndType(Uri.parse(Utils.getPlayUri(file, true)), "video/*");
		viewMediaIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		activity.startActivity(viewMediaIntent);
	}

	private void playOn(final TVDevice device) {
		String uri = Utils.getPlayUri(file, false);
		// The file is one of the files of the film open in the film layer; the TV gets its title and
		// its length (in seconds) as the DIDL duration.
		FilmInfo film = ((FilmFragment) activity.getSupportFragmentManager().findFragmentById(R.id.filmFragment)).getFilm();
		FilmInfo.Series series = null;
		for (FilmInfo.Series s : film.series)
			if (s.magnet.equals(file))
				series = s;
		String didl = "<DIDL-Lite xmlns=\"urn:schemas-upnp-org:metadata-1-0/DIDL-Lite/\""
				+ " xmlns:dc=\"http://purl.org/dc/elements/1.1/\"><item id=\"0\" parentID=\"-1\" restricted=\"1\">"
				+ "<dc:title>" + TextUtils.htmlEncode(series.title) + "</dc:title>"
				+ "<res protocolInfo=\"http-get:*:video/*:*\" duration=\"" + ModelUtil.toTimeString(series.length) + "\">"
				+ TextUtils.htmlEncode(uri) + "</res></item></DIDL-Lite>";
		// The device runs this on its own thread once the TV has taken the stream.
		device.SetAVTransportURI(uri, didl, new Runnable() {
			@Override
			public void run() {
				device.Play();
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						activity.ShowPlayerActivity(device);
					}
				});
			}
		});
	}
}

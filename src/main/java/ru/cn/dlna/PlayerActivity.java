/*
 * Looks up the TVDevice by name in the application's maintainer and wires buttons and seek bars
 * straight to its commands. It fills the views from the device's current values, then registers
 * four change listeners that repost each update to the UI thread. onDestroy clears those listeners
 * so the device stops calling into a destroyed activity. Position and duration are whole seconds
 * throughout: the seek bar's max is the duration, its progress is the position, and a released
 * seek is sent back as a time string.
 */
package ru.cn.dlna;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.MenuItem;

import org.teleal.cling.model.ModelUtil;
import org.teleal.cling.support.model.TransportState;

import ru.cn.peers.PeersApplication;
import ru.cn.peers.R;

/**
 * Remote control for one TV on the network, named by the "deviceName" extra: shows its transport
 * state, position, duration and file, and sends play, pause, stop, seek and volume. Home answers
 * with the "action" extra "GoHome".
 */
public class PlayerActivity extends SherlockActivity {

	private TVDevice device;
	private TextView stateView;
	private TextView positionView;
	private TextView durationView;
	private TextView fileView;
	private SeekBar seekBar;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String name = getIntent().getStringExtra("deviceName");
		// The name must match what the maintainer registered. A null result means no such device
		// is known.
		device = ((PeersApplication) getApplication()).upnpDevicesMaintainer.getDevice(name);
		// The TV may have left the network before the remote opened.
		if (device == null) {
			finish();
			return;
		}
		setContentView(R.layout.dlna_player);
		setTitle(name);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		stateView = (TextView) findViewById(R.id.dlna_state);
		positionView = (TextView) findViewById(R.id.dlna_position);
		durationView = (TextView) findViewById(R.id.dlna_duration);
		fileView = (TextView) findViewById(R.id.dlna_file);
		seekBar = (SeekBar) findViewById(R.id.dlna_seek);

		findViewById(R.id.dlna_play).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				device.Play();
			}
		});
		findViewById(R.id.dlna_pause).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				device.Pause();
			}
		});
		findViewById(R.id.dlna_stop).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				device.Stop(new Runnable() {
					@Override
					public void run() {
					}
				});
			}
		});
		seekBar.setOnSeekBarChangeListener(new SeekBarListener() {
			@Override
			public void onStopTrackingTouch(SeekBar bar) {
				// Progress is in seconds because showDuration sets the bar's max to the duration.
				// Releasing at 90 seeks to one minute thirty.
				device.Seek(ModelUtil.toTimeString(bar.getProgress()));
			}
		});
		((SeekBar) findViewById(R.id.dlna_volume)).setOnSeekBarChangeListener(new SeekBarListener() {
			@Override
			public void onStopTrackingTouch(SeekBar bar) {
				// The raw progress is sent as the volume, within the range the layout gives the
				// bar.
				device.setVolume(bar.getProgress());
			}
		});

		// These show the state at open time; the listeners below carry later changes.
		showState(device.GetTransportState());
		showDuration(device.getCurrentMediaDuration());
		showPosition(device.getCurrentMediaPosition());
		fileView.setText(device.getCurrentMediaFileName());

		// The device calls these on its own threads.
		device.setTransportStateChangeListener(new TVDevice.TransportStateChangeListener() {
			@Override
			public void onTransportStateChanged(final TransportState state) {
				// Views may be touched only on the UI thread, so each callback posts its update.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						showState(state);
					}
				});
			}
		});
		device.setMediaDurationChangeListener(new TVDevice.MediaDurationChangeListener() {
			@Override
			public void onMediaDurationChanged(final int secondsTotal) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						showDuration(secondsTotal);
					}
				});
			}
		});
		device.setMediaPositionChangeListener(new TVDevice.MediaPositionChangeListener() {
			@Override
			public void onMediaPositionChanged(final int secondsNow) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						showPosition(secondsNow);
					}
				});
			}
		});
		device.setMediaFileNameChangeListener(new TVDevice.MediaFileNameChangeListener() {
			@Override
			public void onMediaFileNameChanged(final String fileName) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						fileView.setText(fileName);
					}
				});
			}
		});
	}

	private void showState(TransportState state) {
		// getValue gives the UPnP string of the state, e.g. "PLAYING".
		stateView.setText(state.getValue());
	}

	private void showDuration(int secondsTotal) {
		durationView.setText(ModelUtil.toTimeString(secondsTotal));
		// Keeps the bar's range equal to the media length in seconds, so seek progress maps
		// directly to time.
		seekBar.setMax(secondsTotal);
	}

	private void showPosition(int secondsNow) {
		positionView.setText(ModelUtil.toTimeString(secondsNow));
		seekBar.setProgress(secondsNow);
	}

	@Override
	protected void onDestroy() {
		// device is null when onCreate finished early, yet onDestroy still runs.
		if (device != null) {
			device.setTransportStateChangeListener(null);
			device.setMediaDurationChangeListener(null);
			device.setMediaPositionChangeListener(null);
			device.setMediaFileNameChangeListener(null);
		}
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			// Tells the caller to return to its home screen rather than just closing the remote.
			setResult(RESULT_OK, new Intent().putExtra("action", "GoHome"));
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/** Acts only when the user lets go of the bar. */
	private abstract static class SeekBarListener implements SeekBar.OnSeekBarChangeListener {
		/**
		 * Empty handlers let subclasses implement only onStopTrackingTouch.
		 */
		@Override
		public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
		}

		@Override
		public void onStartTrackingTouch(SeekBar bar) {
		}
	}
}

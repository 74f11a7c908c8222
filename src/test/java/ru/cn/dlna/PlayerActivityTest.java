/*
 * Exercises the remote-control activity against one network TV that is already playing a stream.
 * Each button or released seek bar must reach the TV's renderer, and the TV's new state must come
 * back on screen; both are polled with UpnpTest.settle because replies arrive on background
 * threads. Home must finish the activity with a GoHome result.
 */
package ru.cn.dlna;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.teleal.cling.controlpoint.ControlPoint;
import org.teleal.cling.standin.Renderer;
import org.teleal.cling.support.model.TransportState;

import ru.cn.peers.PeersApplication;
import ru.cn.peers.R;

/**
 * The TV's remote control: its buttons and bars reach the TV, the TV's state comes back on screen,
 * and Home answers GoHome.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayerActivityTest {

	/**
	 * Set in the test once the TV is playing; text and release read from it, so they can only be
	 * used after it is built.
	 */
	private PlayerActivity activity;

	private String text(int id) throws InterruptedException {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/**
	 * Polls for up to 250 settles until the view shows the text, then asserts so a timeout fails
	 * with the last text seen.
	 */
	private void waitText(int id, String text) throws InterruptedException {
		for (int i = 0; i < 250 && !text(id).equals(text); i++)
			UpnpTest.settle();
		assertEquals(text, text(id));
	}

	/**
	 * Setting the progress alone is not enough; the stop-tracking callback acts as the release
	 * that sends the value.
	 */
	private void release(int id, int progress) {
		SeekBar bar = (SeekBar) activity.findViewById(id);
		bar.setProgress(progress);
		shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
	}

	@After
	public void clearTVs() {
		System.clearProperty(ControlPoint.RENDERERS);
	}

	@Test
	public void remoteControlsTheTvAndShowsItsState() throws Exception {
		PeersApplication app = UpnpTest.startWith("Living room TV");
		final TVDevice tv = app.upnpDevicesMaintainer.getDevice("Living room TV");
		Renderer renderer = tv.avTransportService.getRenderer();
		// The DIDL metadata supplies the title, whose &amp; shows as "&", and the 1:00:00
		// duration; Play runs only after the URI has been set.
		tv.SetAVTransportURI("http://127.0.0.1:1/stream", "<DIDL-Lite><item><dc:title>Nosferatu &amp; co</dc:title>"
				+ "<res duration=\"1:00:00\">http://127.0.0.1:1/stream</res></item></DIDL-Lite>", new Runnable() {
			@Override
			public void run() {
				tv.Play();
			}
		});
		for (int i = 0; i < 250 && tv.GetTransportState() != TransportState.PLAYING; i++)
			UpnpTest.settle();

		activity = Robolectric.buildActivity(PlayerActivity.class,
				new Intent(app, PlayerActivity.class).putExtra("deviceName", "Living room TV")).setup().get();
		// The TV is already playing, so the state, title and duration are expected right after
		// setup without waiting.
		assertEquals("PLAYING", text(R.id.dlna_state));
		assertEquals("Nosferatu & co", text(R.id.dlna_file));
		assertEquals("1:00:00", text(R.id.dlna_duration));

		activity.findViewById(R.id.dlna_pause).performClick();
		waitText(R.id.dlna_state, "PAUSED_PLAYBACK");
		assertEquals(TransportState.PAUSED_PLAYBACK, renderer.getTransportState());

		// 600 s is the 0:10:00 the position check looks for after Play.
		release(R.id.dlna_seek, 600);
		for (int i = 0; i < 250 && renderer.getPosition() != 600; i++)
			UpnpTest.settle();
		assertEquals(600, renderer.getPosition());
		activity.findViewById(R.id.dlna_play).performClick();
		// Matching "0:10:0" lets up to 9 s of play pass before the position is read.
		for (int i = 0; i < 250 && !text(R.id.dlna_position).startsWith("0:10:0"); i++)
			UpnpTest.settle();
		assertTrue(text(R.id.dlna_position).startsWith("0:10:0"));

		release(R.id.dlna_volume, 30);
		activity.findViewById(R.id.dlna_stop).performClick();
		waitText(R.id.dlna_state, "STOPPED");
		// Stop must also reset the shown position to zero.
		waitText(R.id.dlna_position, "0:00:00");
		assertEquals(TransportState.STOPPED, renderer.getTransportState());
		// The volume set before Stop must still be on the TV afterwards.
		assertEquals(30, renderer.getVolume());

		shadowOf(activity).clickMenuItem(android.R.id.home);
		assertTrue(activity.isFinishing());
		assertEquals("GoHome", shadowOf(activity).getResultIntent().getStringExtra("action"));
	}
}

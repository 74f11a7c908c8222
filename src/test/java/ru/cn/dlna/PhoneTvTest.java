/*
 * Drives the phone screen against two network TVs named through the renderers setting, with the
 * film, Pikachu and Peers services bound first. It checks that a TV item appears in the action bar
 * for each TV and disappears when that TV leaves. It then picks a film's file, chooses the
 * remaining TV in the dialog, and follows the remote-control activity that starts for a result.
 * The test ends when the remote's Home result closes the film layer. Each wait is a bounded loop
 * of UpnpTest.settle calls, because discovery and the TV's replies arrive on background threads.
 */
package ru.cn.dlna;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.actionbarsherlock.view.Menu;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.teleal.cling.controlpoint.ControlPoint;
import org.teleal.cling.support.model.TransportState;

import ru.cn.api.films.FilmsAPI;
import ru.cn.peers.FilmFragment;
import ru.cn.peers.MainActivityBase;
import ru.cn.peers.MainActivityPhone;
import ru.cn.peers.PeersApplication;
import ru.cn.peers.PeersService;
import ru.cn.peers.R;
import ru.cn.peers.views.SlidingLayer;
import ru.cn.pikachu.PikachuService;
import ru.cn.start.Host;

/**
 * The phone screen with TVs on the network: action-bar items that come and go, and a file played on
 * a chosen TV, whose remote opens with the file's title and length, seeks, and whose Home answer
 * takes the screen home.
 */
@RunWith(RobolectricTestRunner.class)
public class PhoneTvTest {

	/**
	 * Reads the activity's private menu field by reflection because the test has no other handle
	 * on it; the result keeps only the TV items' titles.
	 */
	private static List<String> titles(MainActivityBase a) throws Exception {
		Field field = MainActivityBase.class.getDeclaredField("menu");
		field.setAccessible(true);
		Menu menu = (Menu) field.get(a);
		List<String> titles = new ArrayList<String>();
		// Search, Exit and Share are items 1 to 3; the TVs' ids are kept out of that range.
		for (int i = 0; i < menu.size(); i++)
			if (menu.getItem(i).getItemId() < 1 || menu.getItem(i).getItemId() > 3)
				titles.add(menu.getItem(i).getTitle().toString());
		return titles;
	}

	/**
	 * Sorts the list in place and returns that same list, so the TV titles can be compared without
	 * depending on the order they were added.
	 */
	private static List<String> sorted(List<String> list) {
		Collections.sort(list);
		return list;
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	@After
	public void clearTVs() {
		// Clears the renderers setting so TVs named here do not show up in later tests.
		System.clearProperty(ControlPoint.RENDERERS);
	}

	@Test
	public void tvItemsComeAndGoAndAFilePlaysOnTheChosenTv() throws Exception {
		// The TVs must be on the network and the services bound before the activity is set up, so
		// the screen finds them as it starts.
		PeersApplication app = UpnpTest.network("Living room TV, Kitchen TV");
		Host.filmServer();
		Host.bind(app, PikachuService.class);
		Host.bind(app, PeersService.class);
		MainActivityPhone activity = Robolectric.setupActivity(MainActivityPhone.class);
		// Up to 250 settles of about 20 ms each, stopping as soon as both TV items are present.
		for (int i = 0; i < 250 && titles(activity).size() < 2; i++)
			UpnpTest.settle();
		assertEquals(Arrays.asList("Kitchen TV", "Living room TV"), sorted(titles(activity)));
		UpnpTest.leave(app.upnpDevicesMaintainer.getDevice("Kitchen TV"));
		UpnpTest.settle();
		// With one TV left the list needs no sorting.
		assertEquals(Arrays.asList("Living room TV"), titles(activity));

		SlidingLayer filmLayer = (SlidingLayer) activity.findViewById(R.id.filmSlider);
		filmLayer.openLayer(false);
		assertTrue(filmLayer.isOpened());
		// The film layer shows the film as the service's answer would; the user picks its second file.
		((FilmFragment) activity.getSupportFragmentManager().findFragmentById(R.id.filmFragment)).setFilm(FilmsAPI.getFilm(102));
		((ListView) activity.findViewById(R.id.files)).performItemClick(null, 1, 1);
		UpnpTest.settle();
		ListView where = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
		// The dialog lists this device first, so position 1 is the Living room TV, the only TV
		// still on the network.
		assertEquals("This device", where.getItemAtPosition(0));
		where.performItemClick(null, 1, 1);
		// Waits until the remote control has been started for a result; the get call that follows
		// takes that intent off the queue.
		for (int i = 0; i < 250 && shadowOf(activity).peekNextStartedActivityForResult() == null; i++)
			UpnpTest.settle();
		Intent remote = shadowOf(activity).getNextStartedActivityForResult().intent;
		TVDevice tv = app.upnpDevicesMaintainer.getDevice("Living room TV");
		assertEquals(TransportState.PLAYING, tv.avTransportService.getRenderer().getTransportState());

		// Builds the remote from the very intent the main screen started, so its result can be
		// handed back below.
		PlayerActivity player = Robolectric.buildActivity(PlayerActivity.class, remote).setup().get();
		for (int i = 0; i < 250 && !text(player, R.id.dlna_state).equals("PLAYING"); i++)
			UpnpTest.settle();
		assertEquals("PLAYING", text(player, R.id.dlna_state));
		assertEquals("Metropolis, part 2", text(player, R.id.dlna_file));
		// "1:13:00" is 73 minutes, the 4380 s the seek below halves.
		assertEquals("1:13:00", text(player, R.id.dlna_duration));
		// Dragged to half of its 4380 s: the TV goes to 2190 s (0:36:30) and the remote shows it.
		SeekBar bar = (SeekBar) player.findViewById(R.id.dlna_seek);
		bar.setProgress(bar.getMax() / 2);
		// Calling onStopTrackingTouch acts as the user letting go of the bar at the position set
		// on the line above.
		shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
		for (int i = 0; i < 250 && !text(player, R.id.dlna_position).startsWith("0:36:"); i++)
			UpnpTest.settle();
		assertTrue(text(player, R.id.dlna_position).startsWith("0:36:"));
		// Integer division: 2190 s / 60 = 36 minutes, matching the "0:36:" shown on the remote.
		assertEquals(36, tv.avTransportService.getRenderer().getPosition() / 60);
		shadowOf(player).clickMenuItem(android.R.id.home);
		// Hands the remote's Home result back to the main screen, which closes the film layer in
		// response.
		shadowOf(activity).receiveResult(remote, Activity.RESULT_OK, shadowOf(player).getResultIntent());
		assertFalse(filmLayer.isOpened());
	}
}

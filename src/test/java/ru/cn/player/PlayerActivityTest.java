/*
 * Opens PlayerActivity on file position 1 of film 102, with PikachuService bound and started. It
 * waits until the video URI and both titles are set, then checks the stream URL, the overlays that
 * hide themselves, the D-pad and media keys, and the volume keys against AudioManager. Delays are
 * covered by idleFor on the main looper's clock, not by real waiting.
 */
package ru.cn.player;

import static android.media.AudioManager.STREAM_MUSIC;
import static android.os.Looper.getMainLooper;
import static android.view.KeyEvent.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;
import android.widget.VideoView;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ru.cn.peers.PeersApplication;
import ru.cn.peers.R;
import ru.cn.pikachu.PikachuService;
import ru.cn.start.Host;

/** The player on a film's file, its overlays and keys, and the volume keys. */
@RunWith(RobolectricTestRunner.class)
public class PlayerActivityTest {
	/**
	 * Kept so the video URI's port and token can be compared with the service's own.
	 */
	private PikachuService pikachu;
	private PlayerActivity activity;
	private VideoView video;
	private AudioManager audio;

	@Before
	public void open() throws Exception {
		Host.filmServer();
		PeersApplication app = (PeersApplication) RuntimeEnvironment.getApplication();
		pikachu = Host.bind(app, PikachuService.class);
		app.startPikachuService();
		// 102L stores a long extra, the type MainActivityTest reads back with getLongExtra.
		Intent i = new Intent(app, PlayerActivity.class).putExtra("filmId", 102L).putExtra("position", 1);
		activity = Robolectric.buildActivity(PlayerActivity.class, i).setup().get();
		video = (VideoView) activity.findViewById(R.id.video_view);
		audio = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
		// At most 200 passes of 50 ms, about ten seconds; unlike until, it does not fail on a
		// timeout, and the test's own assertions report what is missing.
		for (int n = 0; n < 200 && (shadowOf(video).getVideoURIString() == null || text(R.id.file_title).isEmpty()
				|| text(R.id.film_title).isEmpty()); n++) {
			Thread.sleep(50);
			shadowOf(getMainLooper()).idle();
		}
	}

	/**
	 * Unlike MainActivityTest.key, it does not idle, so timers start from this moment and each
	 * test idles as it needs.
	 */
	private void key(int code) {
		activity.dispatchKeyEvent(new KeyEvent(ACTION_DOWN, code));
		activity.dispatchKeyEvent(new KeyEvent(ACTION_UP, code));
	}

	private String text(int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private boolean shown(int id) {
		return activity.findViewById(id).getVisibility() == View.VISIBLE;
	}

	/**
	 * Moves the looper clock forward by ms and runs the delayed tasks that fall due, such as the
	 * timers that hide overlays.
	 */
	private void idle(int ms) {
		shadowOf(getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	@Test
	public void playsChosenFileWithOverlaysAndKeys() {
		// The video is streamed from the bound PikachuService on loopback, with its token and the
		// file's magnet link in the query.
		Uri uri = Uri.parse(shadowOf(video).getVideoURIString());
		assertEquals("127.0.0.1", uri.getHost());
		assertEquals((int) pikachu.getPort(), uri.getPort());
		assertEquals(pikachu.getAuthToken(), uri.getQueryParameter("token"));
		assertEquals("magnet:?xt=urn:btih:1020000000000000000000000000000000000102", uri.getQueryParameter("file"));
		assertTrue(video.isPlaying());
		assertEquals("Metropolis", text(R.id.film_title));
		assertEquals("Metropolis, part 2", text(R.id.file_title));
		assertTrue(shown(R.id.player_controller) && shown(R.id.player_info_fragment_wrapper));
		// After 10 s both overlays are hidden; each of Down, Center and Menu then brings them back
		// until the next 10 s pass.
		idle(10000);
		assertFalse(shown(R.id.player_controller) || shown(R.id.player_info_fragment_wrapper));
		for (int code : new int[] { KEYCODE_DPAD_DOWN, KEYCODE_DPAD_CENTER, KEYCODE_MENU }) {
			key(code);
			assertTrue(shown(R.id.player_controller) && shown(R.id.player_info_fragment_wrapper));
			idle(10000);
			assertFalse(shown(R.id.player_controller));
		}
		key(KEYCODE_MEDIA_FAST_FORWARD);
		key(KEYCODE_MEDIA_FAST_FORWARD);
		key(KEYCODE_MEDIA_REWIND);
		// Two fast-forwards and one rewind from the start must leave the position at 15000 ms.
		assertEquals(15000, video.getCurrentPosition());
		key(KEYCODE_MEDIA_PLAY_PAUSE);
		assertFalse(video.isPlaying());
		assertEquals("Play", text(R.id.play_pause));
		assertTrue(shown(R.id.player_controller));
	}

	@Test
	public void volumeKeysSetMusicStream() {
		// Starting at 5 gives 6 after Up and 4 after two Downs.
		audio.setStreamVolume(STREAM_MUSIC, 5, 0);
		key(KEYCODE_VOLUME_UP);
		assertEquals(6, audio.getStreamVolume(STREAM_MUSIC));
		assertTrue(shown(R.id.volume_control));
		assertEquals("6", text(R.id.volume_text));
		key(KEYCODE_VOLUME_DOWN);
		key(KEYCODE_VOLUME_DOWN);
		assertEquals(4, audio.getStreamVolume(STREAM_MUSIC));
		assertEquals("4", text(R.id.volume_text));
		key(KEYCODE_VOLUME_MUTE);
		assertTrue(audio.isStreamMute(STREAM_MUSIC));
		assertEquals(R.drawable.ic_volume_mute,
				shadowOf(activity.findViewById(R.id.volume_image).getBackground()).getCreatedFromResId());
		// 2 s without a volume key hides the volume panel.
		idle(2000);
		assertFalse(shown(R.id.volume_control));
	}

	@Test
	public void upOnlyHidesTheController() {
		// The first Up hides both overlays shown at start; the second must not show them again.
		key(KEYCODE_DPAD_UP);
		assertFalse(shown(R.id.player_controller) || shown(R.id.player_info_fragment_wrapper));
		key(KEYCODE_DPAD_UP);
		assertFalse(shown(R.id.player_controller));
	}

	@Test
	public void keysInsideTheController() {
		key(KEYCODE_DPAD_DOWN);
		assertTrue(activity.findViewById(R.id.play_pause).isFocused());
		// Center comes 9 s after Down, and at 18 s the controller is still shown, beyond the 10 s
		// that hid it in the first test.
		idle(9000);
		key(KEYCODE_DPAD_CENTER);
		assertFalse(video.isPlaying());
		idle(9000);
		assertTrue(shown(R.id.player_controller));
		key(KEYCODE_DPAD_UP);
		assertFalse(shown(R.id.player_controller) || shown(R.id.player_info_fragment_wrapper));
		key(KEYCODE_DPAD_DOWN);
		assertTrue(shown(R.id.player_controller));
	}

	@Test
	public void volumeAtItsEnds() {
		int max = audio.getStreamMaxVolume(STREAM_MUSIC);
		audio.setStreamVolume(STREAM_MUSIC, max, 0);
		// At maximum volume, muting and then pressing Up leaves the volume at maximum but unmutes
		// it and restores the normal icon.
		key(KEYCODE_VOLUME_MUTE);
		key(KEYCODE_VOLUME_UP);
		assertEquals(max, audio.getStreamVolume(STREAM_MUSIC));
		assertFalse(audio.isStreamMute(STREAM_MUSIC));
		assertEquals(R.drawable.ic_volume,
				shadowOf(activity.findViewById(R.id.volume_image).getBackground()).getCreatedFromResId());
		audio.setStreamVolume(STREAM_MUSIC, 0, 0);
		key(KEYCODE_VOLUME_DOWN);
		assertEquals("0", text(R.id.volume_text));
		// The panel is still shown 1.5 s after the second Down, 3 s after the first, so each key
		// press restarts its 2 s hide timer.
		idle(1500);
		key(KEYCODE_VOLUME_DOWN);
		idle(1500);
		assertTrue(shown(R.id.volume_control));
	}
}

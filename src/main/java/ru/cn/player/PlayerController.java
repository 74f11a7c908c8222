/*
 * Every control acts on the MediaPlayerControl handed in through setMediaPlayer, so that call has
 * to come before show, the button, Ffwd, Rew or doPauseResume. The inflated layout has to hold a
 * Button with id play_pause, which onFinishInflate looks up and wires to the pause toggle.
 * Key-down events are reported to the listener before normal dispatch, so the keys still reach the
 * controller's own views.
 */
package ru.cn.player;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.MediaController;

import ru.cn.peers.R;

/**
 * The player's on-screen controller: a play/pause button over the player it is handed. Keys
 * pressed inside it are reported so the activity can hide it (Up) or keep it shown (others).
 */
public class PlayerController extends FrameLayout {

	/**
	 * Seek step in milliseconds, the unit of MediaPlayerControl positions, so 15 seconds.
	 */
	private static final int SEEK_STEP = 15000;

	public interface PlayerControllerListener {
		void keyUpPressed();

		void keyPressed();
	}

	private MediaController.MediaPlayerControl player;
	private PlayerControllerListener listener;
	private Button playPause;

	public PlayerController(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		playPause = (Button) findViewById(R.id.play_pause);
		playPause.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				doPauseResume();
			}
		});
	}

	public void setMediaPlayer(MediaController.MediaPlayerControl player) {
		this.player = player;
	}

	public void setStbPlayerControllerListener(PlayerControllerListener listener) {
		this.listener = listener;
	}

	public void show() {
		updatePausePlay();
		setVisibility(View.VISIBLE);
	}

	public void hide() {
		setVisibility(View.GONE);
	}

	public boolean isShowing() {
		return getVisibility() == View.VISIBLE;
	}

	public void Ffwd() {
		// From a position of 60000 this seeks to 75000.
		player.seekTo(player.getCurrentPosition() + SEEK_STEP);
	}

	public void Rew() {
		// Clamped at zero: from 10000 a rewind goes to 0, not -5000.
		player.seekTo(Math.max(0, player.getCurrentPosition() - SEEK_STEP));
	}

	public void doPauseResume() {
		if (player.isPlaying())
			player.pause();
		else
			player.start();
		// The label is refreshed after the toggle so that it shows the state the player is now in.
		updatePausePlay();
	}

	/** The button's word says what pressing it does. */
	private void updatePausePlay() {
		playPause.setText(player.isPlaying() ? R.string.player_pause : R.string.player_play);
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// Only ACTION_DOWN is reported, so one press gives one callback, and the event is still
		// dispatched afterwards whether or not a listener is set.
		if (listener != null && event.getAction() == KeyEvent.ACTION_DOWN) {
			if (event.getKeyCode() == KeyEvent.KEYCODE_DPAD_UP)
				listener.keyUpPressed();
			else
				listener.keyPressed();
		}
		return super.dispatchKeyEvent(event);
	}
}

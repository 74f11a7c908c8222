/*
 * Runs a full-screen player for the film and start position given in the launching intent's filmId
 * and position extras. Remote and keyboard keys arrive through dispatchKeyEvent and the top view's
 * key listener, which drive the PlayerController overlay, playback commands and VolumeControl. The
 * overlay and its info panel hide 10 seconds after they were last shown, and the volume bar hides
 * after 2 seconds. Each show removes that element's pending hide message from MyHandler and posts
 * a new one, and MyHandler calls back into the activity when the message comes due.
 */
package ru.cn.player;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;

import ru.cn.activity.FullScreenActivity;
import ru.cn.peers.R;

public class PlayerActivity extends FullScreenActivity {
	/**
	 * Message codes for MyHandler; each identifies one pending auto-hide, so the two timers can be
	 * cancelled separately.
	 */
	private static final int HANDLER_MESSAGE_HIDE_PLAYER_CONTROLLER = 0;
	private static final int HANDLER_MESSAGE_HIDE_VOLUME = 1;
	/**
	 * MyHandler keeps a strong reference to this activity, so its pending delayed messages are
	 * removed in onDestroy.
	 */
	MyHandler handler;
	private SimplePlayerFragment simplePlayerFragment;
	private PlayerController playerController;
	private View playerInfoFragmentWrapper;
	private PlayerInfoFragment playerInfoFragment;
	
	/**
	 * Looked up by the same fragment id as simplePlayerFragment, so both fields refer to one
	 * fragment.
	 */
	SimplePlayerFragment player;
	VolumeControl volumeControl;
	View topView;
    
	/**
	 * Restarts the 10 s timer: with calls at 0 s and 7 s, the overlay hides at 17 s rather than 10
	 * s.
	 */
	private void showPlayerController() {
		playerController.show();
		playerInfoFragmentWrapper.setVisibility(View.VISIBLE);
		if (handler.hasMessages(HANDLER_MESSAGE_HIDE_PLAYER_CONTROLLER)) {
			handler.removeMessages(HANDLER_MESSAGE_HIDE_PLAYER_CONTROLLER);
		}
		handler.sendEmptyMessageDelayed(HANDLER_MESSAGE_HIDE_PLAYER_CONTROLLER, 10000);
	}
	
	/**
	 * Cancels the pending hide, since the overlay is already hidden.
	 */
	private void hidePlayerController() {
		playerController.hide();
		playerInfoFragmentWrapper.setVisibility(View.GONE);
		if (handler.hasMessages(HANDLER_MESSAGE_HIDE_PLAYER_CONTROLLER)) {
			handler.removeMessages(HANDLER_MESSAGE_HIDE_PLAYER_CONTROLLER);
		}
	}
	
	private void showVolumeControl() {
		volumeControl.setVisibility(View.VISIBLE);
		if (handler.hasMessages(HANDLER_MESSAGE_HIDE_VOLUME)) {
			handler.removeMessages(HANDLER_MESSAGE_HIDE_VOLUME);
		}
		// Same pattern as the overlay, with a 2 s timeout; holding a volume key keeps the bar up
		// because each repeated press posts the message again.
		handler.sendEmptyMessageDelayed(HANDLER_MESSAGE_HIDE_VOLUME, 2000);
	}
	
	private void hideVolumeControl() {
		volumeControl.setVisibility(View.GONE);
		if (handler.hasMessages(HANDLER_MESSAGE_HIDE_VOLUME)) {
			handler.removeMessages(HANDLER_MESSAGE_HIDE_VOLUME);
		}
	}
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.test_player_activity);

		// Created before the showPlayerController call at the end of onCreate, which posts to it.
		handler = new MyHandler(this);
		playerInfoFragment = (PlayerInfoFragment) getSupportFragmentManager().findFragmentById(R.id.player_info_fragment);
		playerInfoFragmentWrapper = findViewById(R.id.player_info_fragment_wrapper);
		playerController = (PlayerController) findViewById(R.id.player_controller);
		playerController.setStbPlayerControllerListener(playerControllerListener);
		simplePlayerFragment = (SimplePlayerFragment) getSupportFragmentManager().findFragmentById(R.id.player_fragment);
		simplePlayerFragment.setMediaController(playerController);
		// Each film change reported by the player fragment updates the info panel with that film
		// and position, and shows the overlay, restarting its timer.
		simplePlayerFragment.SetSimplePlayerFragmentListener(new SimplePlayerFragment.SimplePlayerFragmentListener() {

			@Override
			public void onFilmChanged(long filmId, int position) {
				playerInfoFragment.setFilm(filmId, position);
				showPlayerController();
			}
		});
		
		volumeControl = (VolumeControl) findViewById(R.id.volume_control);
		player = (SimplePlayerFragment) getSupportFragmentManager().findFragmentById(R.id.player_fragment);
		topView = findViewById(R.id.top_view);
		topView.setOnKeyListener(topViewKeyListener);
		
		Bundle extras = getIntent().getExtras();
	    long filmId = extras.getLong("filmId");
		int position = extras.getInt("position");
		// The film is set before play is called.
		player.setFilm(filmId, position);
		player.play();
		showPlayerController();
		toggleFullScreen();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Drops every pending hide, so none runs against this activity after it is destroyed.
		handler.removeCallbacksAndMessages(null);
	}
	
	PlayerController.PlayerControllerListener playerControllerListener = new PlayerController.PlayerControllerListener() {
		
		@Override
		public void keyUpPressed() {
			hidePlayerController();
		}
		
		@Override
		public void keyPressed() {
			showPlayerController();
		}
	};
		
	
	View.OnKeyListener topViewKeyListener = new View.OnKeyListener() {

		@Override
		public boolean onKey(View v, int keyCode, KeyEvent event) {
			
			boolean down = (event.getAction() == KeyEvent.ACTION_DOWN);
			// uniqueDown is true only for the first press, not for auto-repeats or the release, so
			// holding a key toggles the overlay once.
			boolean uniqueDown = down && event.getRepeatCount() == 0;
			boolean consumed;
			
			switch (keyCode) {
				case KeyEvent.KEYCODE_DPAD_UP:
				case KeyEvent.KEYCODE_DPAD_DOWN:
				case KeyEvent.KEYCODE_DPAD_CENTER:
				case KeyEvent.KEYCODE_ENTER:
				case KeyEvent.KEYCODE_MENU:
				case KeyEvent.KEYCODE_INFO:
				
					if (uniqueDown) {
						// With the overlay up, down moves focus to its play_pause button and the
						// other listed keys hide it; all six keys are consumed on press and
						// release alike.
						if (playerController.isShowing()) {
							if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
								playerController.findViewById(R.id.play_pause).requestFocus();
							} else {
								hidePlayerController();
							}
						} else {
							// Не показываем плеер, если нажата клавиша вверх
							if (keyCode != KeyEvent.KEYCODE_DPAD_UP) {
								showPlayerController();
							}
						}
					}
					consumed = true;
					break;
				default:
					consumed = false;
					break;
			}			
			return consumed;
		}
	};	
	
	@Override
	  public boolean dispatchKeyEvent(KeyEvent event)
	  {
		  int keyCode = event.getKeyCode();
		  boolean down = (event.getAction() == KeyEvent.ACTION_DOWN);
		  boolean uniqueDown = down && event.getRepeatCount() == 0;
		  
		  // Starts true, so cases that do not call super consume the event and no view or default
		  // handler sees it.
		  boolean consumed = true;
		  switch (keyCode) {
		  	case KeyEvent.KEYCODE_MEDIA_NEXT:
		  	// Next, previous and channel keys only show the overlay on their first press and are
		  	// not passed to super.
		  	case KeyEvent.KEYCODE_CHANNEL_UP: {
				if (uniqueDown) {
					showPlayerController();
				}
		  		break;
		  	}
		  	
		  	case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
		  	case KeyEvent.KEYCODE_CHANNEL_DOWN: {
		  		if (uniqueDown) {
					showPlayerController();
				}
		  		break;
		  	}
		  	
		  	case KeyEvent.KEYCODE_ZOOM_IN: {
		  		// swallowed without any action
		  		break;
		  	}
			
			case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD: {
				// Acts on every press, including auto-repeats, so holding the key calls Ffwd once
				// per repeat; the event is then still passed to super.
				if (down) {
					playerController.Ffwd();
					showPlayerController();
				}
				consumed = super.dispatchKeyEvent(event);
				break;
			}
			case KeyEvent.KEYCODE_MEDIA_REWIND: {
				if (down) {
					playerController.Rew();
					showPlayerController();
				}
				consumed = super.dispatchKeyEvent(event);
				break;
			}
			
			case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE: {
				if (down) {
					playerController.doPauseResume();
					showPlayerController();
				}
				consumed = super.dispatchKeyEvent(event);
				break;
			}

			case KeyEvent.KEYCODE_VOLUME_UP: {
				// Volume keys act on every press, including repeats, and never reach super, so the
				// default key dispatch does not see them.
				if (down) {
					volumeControl.volumeUp();
					showVolumeControl();
				}
				break;
			}
			
			case KeyEvent.KEYCODE_VOLUME_DOWN: {
				if (down) {
					volumeControl.volumeDown();
					showVolumeControl();
				}
				break;
			}
			
			case KeyEvent.KEYCODE_VOLUME_MUTE: {
				if (down) {
					volumeControl.volumeMute();
					showVolumeControl();
				}
				break;
			}
			
			default: {
				consumed = super.dispatchKeyEvent(event);
				break;
			}
			
		}
		  
		  return consumed;
	  }
	
	
	/**
	 * A static nested class, so it reaches the activity only through its field; being nested, it
	 * may call the activity's private hide methods.
	 */
	private static class MyHandler extends Handler {
		private PlayerActivity activity;
		MyHandler(PlayerActivity activity) {
			this.activity = activity;
		}
		
		@Override
		public void handleMessage(Message msg) {
			// Message codes other than the two hide codes are ignored.
			switch (msg.what) {
				case HANDLER_MESSAGE_HIDE_PLAYER_CONTROLLER: {
					activity.hidePlayerController();					
					break;
				}
				
				case HANDLER_MESSAGE_HIDE_VOLUME: {
					activity.hideVolumeControl();
					break;
				}
				
				default:
					break;
			}
		}
	}
}

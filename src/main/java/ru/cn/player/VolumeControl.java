/*
 * Shows and changes the music stream volume through the system AudioManager. The constructor
 * inflates the layout and gets the manager, and onFinishInflate finds the child views and caps the
 * seek bar at the stream maximum. Each public action changes the stream, then calls updateView to
 * redraw the number, bar and icon. The volumeMuted flag records the mute this view applied, and it
 * is cleared again on detach.
 */
package ru.cn.player;

import android.content.Context;
import android.media.AudioManager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import ru.cn.peers.R;

public class VolumeControl extends LinearLayout {
	
	private SeekBar seekBar;
	private TextView volumeText;
	private ImageView volumeImage;
	private boolean volumeMuted = false;
	private AudioManager audioManager;

	public VolumeControl(Context context, AttributeSet attrs) {
		super(context, attrs);

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.volume_control, this);
        
        audioManager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
	}
	
	@Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        seekBar = (SeekBar)findViewById(R.id.seek_bar);
        int maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC); 
        seekBar.setMax(maxVolume);
        volumeText = (TextView)findViewById(R.id.volume_text);
        volumeImage = (ImageView)findViewById(R.id.volume_image);
        
        updateView();
	}
	
	public void volumeUp() {
		int volume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
		
		volume ++;
		int maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		
		audioManager.setStreamMute(AudioManager.STREAM_MUSIC, false);
		// At a maximum of 15, a current volume of 15 becomes 16 and the set is skipped, but
		// unmuting and the redraw still happen.
		if(volume <= maxVolume) {
			audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volume, 0);
		}
		
		// Any step clears the local flag so the icon matches the unmute call above.
		if(volumeMuted)
			volumeMuted =! volumeMuted;
		
		updateView();
	}
	
	public void volumeDown() {
		int volume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
		
		volume --;
		
		audioManager.setStreamMute(AudioManager.STREAM_MUSIC, false);
		// At volume 0 the value becomes -1 and is not applied.
		if(volume >= 0) {
			audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volume, 0);			
		}
		
		if(volumeMuted)
			volumeMuted =! volumeMuted;
		
		updateView();
	}
	
	public void volumeMute() {
		volumeMuted =! volumeMuted;
		audioManager.setStreamMute(AudioManager.STREAM_MUSIC, volumeMuted);
		
		updateView();
	}
		
	private void updateView() {
		int volume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
		
		volumeText.setText(String.valueOf(volume));
		// Progress and max share stream units, so the bar position matches the shown number.
		seekBar.setProgress(volume);

		if(volumeMuted)
			volumeImage.setBackgroundResource(R.drawable.ic_volume_mute);
		else
			volumeImage.setBackgroundResource(R.drawable.ic_volume);
	}
	
	@Override
	protected void onDetachedFromWindow() {
		// Undoes a mute set here so the stream is not left silent once this view is gone.
		if(volumeMuted) {
			volumeMuted = false;
			audioManager.setStreamMute(AudioManager.STREAM_MUSIC, volumeMuted);
		}
		super.onDetachedFromWindow();
	}
}

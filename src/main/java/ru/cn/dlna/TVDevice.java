/*
 * Wraps one remote UPnP renderer so the app can send transport and volume actions to it and follow
 * its playback state. The constructor looks up the AVTransport and RenderingControl services and
 * starts a timer that executes an AVTransport event subscription at once and then periodically.
 * Package-private setters record transport state, duration, position and file name, and each
 * notifies its single registered listener only when the value changes. Entering PLAYING starts a
 * one-second position poll whose results come back through setMediaPosition, and other states or
 * Valid(false) stop it. The state setters and getters are synchronized on the instance, so
 * listener callbacks run while that lock is held.
 */
package ru.cn.dlna;

import android.util.Log;

import java.util.Timer;
import java.util.TimerTask;

import org.teleal.cling.controlpoint.ControlPoint;
import org.teleal.cling.controlpoint.SubscriptionCallback;
import org.teleal.cling.model.action.ActionInvocation;
import org.teleal.cling.model.message.UpnpResponse;
import org.teleal.cling.model.meta.RemoteDevice;
import org.teleal.cling.model.meta.RemoteService;
import org.teleal.cling.model.types.UDAServiceId;
import org.teleal.cling.support.avtransport.callback.GetPositionInfo;
import org.teleal.cling.support.avtransport.callback.Pause;
import org.teleal.cling.support.avtransport.callback.Play;
import org.teleal.cling.support.avtransport.callback.Seek;
import org.teleal.cling.support.avtransport.callback.SetAVTransportURI;
import org.teleal.cling.support.avtransport.callback.Stop;
import org.teleal.cling.support.model.PositionInfo;
import org.teleal.cling.support.model.TransportState;
import org.teleal.cling.support.renderingcontrol.callback.SetVolume;

public final class TVDevice {
    private final String LOG_TAG = "TVDevice";
    ControlPoint controlPoint;
    RemoteService avTransportService;
	RemoteService renderingControlService;
    private RemoteDevice device;
    /**
     * Starts as NO_MEDIA_PRESENT, so an incoming NO_MEDIA_PRESENT is not reported as a change
     * until some other state has been seen.
     */
    private TransportState currentTransportState = TransportState.NO_MEDIA_PRESENT;
    private int currentMediaDuration = 0;
    private int currentMediaPosition = 0;
    /**
     * null means no name has been recorded yet, and setMediaFileName treats a null current name as
     * always different.
     */
    private String currentMediaFileName = null;
    
    private SubscriptionCallback avTransportSubscriptionCallback;
    /**
     * Handed to the subscription callback; the renewal period in the constructor is not derived
     * from this value and is set separately in milliseconds.
     */
    private final int avTransportSubscriptionCallbackDuration = 1800;
    private Timer avTransportSubscriptionCallbackTimer = null;
    
    private TransportStateChangeListener transportStateChangeListener = null;
    private MediaDurationChangeListener mediaDurationChangeListener = null;
    private MediaPositionChangeListener mediaPositionChangeListener = null;
    private MediaFileNameChangeListener mediaFileNameChangeListener = null;
    
    /**
     * Cleared by Valid(false) when the device is dropped; in this class it is read only by
     * isValid, not checked before actions are sent.
     */
    private boolean valid = true;
    /**
     * Non-null exactly while position polling runs, which is how StartMonitoringCurrentPosition
     * avoids creating a second timer.
     */
    private Timer monitoringCurrentPositionTimer = null;
    
    public interface TransportStateChangeListener {
        void onTransportStateChanged(TransportState state);
    }
    
    public interface MediaDurationChangeListener {
    	void onMediaDurationChanged(int secondsTotal);
    }

    public interface MediaPositionChangeListener {
    	void onMediaPositionChanged(int secondsNow);
    }
    
    public interface MediaFileNameChangeListener {
    	void onMediaFileNameChanged(String fileName);
    }
    
    public TVDevice(ControlPoint controlPoint, RemoteDevice device) {
        this.controlPoint = controlPoint;
        this.device = device;
        
        // Every later action targets one of these two services, looked up by their standard UDA
        // service ids.
        avTransportService = device.findService(new UDAServiceId("AVTransport"));
        renderingControlService = device.findService(new UDAServiceId("RenderingControl"));
        
        avTransportSubscriptionCallback = new AVTransportSubscriptionCallback(this, avTransportSubscriptionCallbackDuration);
        
        avTransportSubscriptionCallbackTimer = new Timer();
        int delay = 0;
        // renew the subscription well before it expires
        int period = 890000;
        // With delay 0 the first run executes the subscription immediately, and every 890000 ms
        // (about 14.8 minutes) after that the same callback object is executed again.
        avTransportSubscriptionCallbackTimer.schedule(new TimerTask() {
			
        	@Override
			public void run() {
	        	controlPoint.execute(avTransportSubscriptionCallback);
			}
        }, delay, period);
        
    }
    
    /**
     * Only one listener of each kind is kept: setting a new one replaces the old, and passing null
     * stops those notifications.
     */
    public synchronized void setTransportStateChangeListener(TransportStateChangeListener listener) {
    	transportStateChangeListener = listener;
    }

    public synchronized void setMediaDurationChangeListener(MediaDurationChangeListener listener) {
    	mediaDurationChangeListener = listener;
    }

    public synchronized void setMediaPositionChangeListener(MediaPositionChangeListener listener) {
    	mediaPositionChangeListener = listener;
    }

    public synchronized void setMediaFileNameChangeListener(MediaFileNameChangeListener listener) {
    	mediaFileNameChangeListener = listener;
    }
    
    /**
     * Passing false ends the event subscription and position polling; passing true does not
     * restart them.
     */
    public synchronized void Valid(boolean newState) {
    	valid = newState;
    	if(valid == false) {
    		// Ends the subscription first, then cancels the timer that would otherwise execute it
    		// again on its next period.
    		avTransportSubscriptionCallback.end();
    		avTransportSubscriptionCallbackTimer.cancel();
    		StopMonitoringCurrentPosition();
    	}
    }

    public synchronized boolean isValid() {
    	return valid;
    }
    
    public synchronized String getName() {
    	return getName(device);
    }

    /**
     * Falls back to the display string when the device has no details or no friendly name; the
     * maintainer uses this value as its map key, so two renderers with the same friendly name
     * share one key.
     */
    public static String getName(RemoteDevice device) {
        if(device.getDetails() != null && device.getDetails().getFriendlyName() != null) {
        	return device.getDetails().getFriendlyName();
        } else {
        	return device.getDisplayString();
        }
    }
    
    /**
     * The ok runnable runs only after the action succeeds; a failure is only logged, so a caller
     * waiting on ok gets no signal that it failed.
     */
    public synchronized void SetAVTransportURI(String avtransportURI, String didl_xml, final Runnable ok) {
    	
    	controlPoint.execute(new SetAVTransportURI(avTransportService, avtransportURI, didl_xml) {
            @Override
            public void failure(ActionInvocation invocation, UpnpResponse operation, String defaultMsg) {
                Log.e(LOG_TAG, "SetAVTransportURI on " + device.getDisplayString() + " failed (" + defaultMsg + ")");
            }
            @Override
            public void success(ActionInvocation invocation) {
            	super.success(invocation);
            	ok.run();
            }
        });
    }

    public synchronized void Play() {
        controlPoint.execute(new Play(avTransportService) {
           
        	@Override
            public void failure(ActionInvocation invocation, UpnpResponse operation, String defaultMsg) {
                Log.e(LOG_TAG, "Play on " + device.getDisplayString() + " failed (" + defaultMsg + ")");
            }
        });
    }
    
    /**
     * Same contract as SetAVTransportURI: ok runs after a successful Stop and is never run on
     * failure.
     */
    public synchronized void Stop(final Runnable ok) {
        controlPoint.execute(new Stop(avTransportService) {
           
        	@Override
            public void failure(ActionInvocation invocation, UpnpResponse operation, String defaultMsg) {
                Log.e(LOG_TAG, "Stop on " + device.getDisplayString() + " failed (" + defaultMsg + ")");
            }
        	
            @Override
            public void success(ActionInvocation invocation) {
            	super.success(invocation);
            	ok.run();
            }
        });
    }

    public synchronized void Pause() {
    	controlPoint.execute(new Pause(avTransportService) {
           
        	@Override
            public void failure(ActionInvocation invocation, UpnpResponse operation, String defaultMsg) {
                Log.e(LOG_TAG, "Pause on " + device.getDisplayString() + " failed (" + defaultMsg + ")");
            }
        });
    }

    /**
     * The target string is passed unchanged to the AVTransport Seek action; the stored position is
     * not touched here.
     */
    public synchronized void Seek(String secondsOrFraction) {
    	controlPoint.execute(new Seek(avTransportService, secondsOrFraction) {
           
        	@Override
            public void failure(ActionInvocation invocation, UpnpResponse operation, String defaultMsg) {
                Log.e(LOG_TAG, "Seek on " + device.getDisplayString() + " failed (" + defaultMsg + ")");
            }
        	
        	@Override
        	public void success(ActionInvocation invocation) {
        		super.success(invocation);
        		Log.e(LOG_TAG, "Seek on " + device.getDisplayString() + " successed");
        	}
        });
    }

    /**
     * Repeats of the current state are ignored, so polling is not restarted and the listener fires
     * once per real change. Example: PLAYING then PAUSED_PLAYBACK starts and then cancels the poll
     * timer and notifies the listener twice.
     */
    synchronized void setTransportState(TransportState state) {
    	if(state != currentTransportState) {
	    	Log.i(LOG_TAG, "TVDevice " + this.getName() + " state changed to: " + state.getValue());
	        currentTransportState = state;
	        switch(currentTransportState) {
		        case NO_MEDIA_PRESENT:
		        	break;
		        case PLAYING:
		        	StartMonitoringCurrentPosition();
		        	break;
		        case STOPPED:
		        	StopMonitoringCurrentPosition();
		        	// Resets the position to 0, which notifies the position listener only if it
		        	// was not already 0.
		        	setMediaPosition(0);
		        	break;
		        case PAUSED_PLAYBACK:
		        	StopMonitoringCurrentPosition();
		        	break;
		        case TRANSITIONING:
		        	StopMonitoringCurrentPosition();
		        	break;
		        default:
		        	break;
	        }
	        // The listener sees the new state after the polling side effects above have already
	        // been applied.
	        if(transportStateChangeListener != null) {
	        	transportStateChangeListener.onTransportStateChanged(currentTransportState);
	        }
    	}
    }
    
    synchronized void setMediaDuration(int secondsTotal) {
    	// Notifies only on change: setting 120 twice in a row notifies once.
    	if(currentMediaDuration != secondsTotal) {
	    	Log.i(LOG_TAG, "TVDevice " + this.getName() + " MediaDuration changed to: " + String.valueOf(secondsTotal));
	        currentMediaDuration = secondsTotal;
	        if(mediaDurationChangeListener != null) {
	        	mediaDurationChangeListener.onMediaDurationChanged(currentMediaDuration);
	        }
    	}
    }

    synchronized void setMediaPosition(int secondsNow) {
    	if(currentMediaPosition != secondsNow) {
	    	Log.i(LOG_TAG, "TVDevice " + this.getName() + " MediaPosition changed to: " + String.valueOf(secondsNow));
	        currentMediaPosition = secondsNow;
	        if(mediaPositionChangeListener != null) {
	        	mediaPositionChangeListener.onMediaPositionChanged(currentMediaPosition);
	        }
    	}
    }
    
    synchronized void setMediaFileName(String fileName) {
    	// A null current name always counts as a change, so repeated calls with null while nothing
    	// is stored notify every time; once a name is stored, the same name again is ignored.
    	if(currentMediaFileName == null || !currentMediaFileName.equals(fileName)) {
	    	Log.i(LOG_TAG, "TVDevice " + this.getName() + " Media FileName changed to: " + fileName);
	        currentMediaFileName = fileName;
	        if(mediaFileNameChangeListener != null) {
	        	mediaFileNameChangeListener.onMediaFileNameChanged(currentMediaFileName);
	        }
    	}
    }
    
    public synchronized TransportState GetTransportState() {
        return currentTransportState;
    }

    public synchronized int getCurrentMediaDuration() {
        return currentMediaDuration;
    }
    
    public synchronized int getCurrentMediaPosition() {
        return currentMediaPosition;
    }

    public synchronized String getCurrentMediaFileName() {
        return currentMediaFileName;
    }
    
    private synchronized void StartMonitoringCurrentPosition() {
    	// Guard keeps a repeated start from creating another timer while one is already polling.
    	if(monitoringCurrentPositionTimer == null) {
    		monitoringCurrentPositionTimer = new Timer();
    		// Polls every 1000 ms starting at once; each tick sends a fresh GetPositionInfo
    		// request.
    		monitoringCurrentPositionTimer.schedule(new TimerTask() {
				@Override
				public void run() {
					controlPoint.execute(new GetPositionInfo(avTransportService) {
						
						// A failed poll is dropped silently, and the next tick simply tries again.
						@Override
						public void failure(ActionInvocation invocation, UpnpResponse operation, String defaultMsg) {
						}
						
						@Override
						public void received(ActionInvocation invocation, PositionInfo positionInfo) {
							try {
								// Elapsed track seconds are truncated to int and go through
								// setMediaPosition, which notifies only on change; a
								// NumberFormatException while reading the reported time leaves the
								// position as it was.
								int RelTimeSeconds = (int)positionInfo.getTrackElapsedSeconds();
			            		setMediaPosition(RelTimeSeconds);
			            	} catch (NumberFormatException ne) {
			            		
			            	}
					        
						}
					});
				}
			}, 0, 1000);	
    	}
    }
    
    private synchronized void StopMonitoringCurrentPosition() {
    	if(monitoringCurrentPositionTimer != null) {
    		// A cancelled Timer cannot be scheduled again, so the field is cleared and the next
    		// start builds a new one.
    		monitoringCurrentPositionTimer.cancel();
    		monitoringCurrentPositionTimer = null;
    	}
    }
    
    public synchronized void setVolume(long value) {
    	// The value goes unchanged to the RenderingControl SetVolume action; failures are ignored
    	// without logging.
    	controlPoint.execute(new SetVolume(renderingControlService, value) {
			
			@Override
			public void failure(ActionInvocation invocation, UpnpResponse operation, String defaultMsg) {
			}
		});
    }
}

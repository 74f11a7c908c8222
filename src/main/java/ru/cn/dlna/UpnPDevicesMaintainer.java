/*
 * Keeps a name-keyed set of TVDevice wrappers for UPnP renderers found through a bound Android
 * UPnP service, and tells registered listeners when one is added or removed. Start binds
 * MyUpnpService. Once it connects, a BrowseRegistryListener is created, fed every remote device
 * already in the registry, attached to the registry, and then a search is sent. AddDevice and
 * DelDevice maintain the map and notify the listeners. AddDevice needs the service to be
 * connected, because it takes the control point from it.
 */
package ru.cn.dlna;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.Log;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import org.teleal.cling.android.AndroidUpnpService;
import org.teleal.cling.model.meta.Device;
import org.teleal.cling.model.meta.RemoteDevice;

public class UpnPDevicesMaintainer {
	private static final String LOG_TAG = "UpnPDevicesMaintainer";
	
	private Context context;
	private AndroidUpnpService upnpService = null;
	private BrowseRegistryListener registryListener;
	/**
	 * Keyed by TVDevice.getName, so AddDevice ignores a second renderer whose name is already in
	 * use.
	 */
	private Map<String, TVDevice> devices = new HashMap<String, TVDevice>();
	
	public interface DeviceListChangeListener {		
	    public void onDeviceAdded(TVDevice Device);
	    public void onDeviceRemoved(TVDevice Device);
	}
	
	private HashSet<DeviceListChangeListener> listeners = new HashSet<DeviceListChangeListener>();
	
	public UpnPDevicesMaintainer(Context ctx) {
		 this.context = ctx;
	}
	
	public void AddDeviceListChangeListener (DeviceListChangeListener listener) {
		if(!listeners.contains(listener)) {
			listeners.add(listener);
		}
	}
	 
	public void RemoveDeviceListChangeListener (DeviceListChangeListener listener) {
		listeners.remove(listener);
	}
	 
	public void Start() {
		context.bindService(new Intent(context, MyUpnpService.class), serviceConnection, Context.BIND_AUTO_CREATE);	
	}
	
	public void Stop() {
		context.unbindService(serviceConnection);
	}
	
	public int deviceCount() {
		return devices.size();
	}
	
	public Collection<TVDevice> devicesCollection() {
		// Returns the map's live values view, so later adds and removals show through it.
		return devices.values();
	}
	
	public TVDevice getDevice(CharSequence name) {
		return devices.get(name);
	}
	
	public void AddDevice(final RemoteDevice device) {
        final String deviceName = TVDevice.getName(device);
		if(!devices.containsKey(deviceName)) {
			TVDevice tvDevice = new TVDevice(upnpService.getControlPoint(), device);
			devices.put(deviceName, tvDevice);
			Log.e(LOG_TAG, "Devide added: " + tvDevice.getName() + " (" + device.getIdentity().getUdn().toString() + ")");
	   	    for (DeviceListChangeListener listener : listeners) {
	   	    	listener.onDeviceAdded(tvDevice);
    	    }
		}
	}
	
	public void DelDevice(final RemoteDevice device) {
        final String deviceName = TVDevice.getName(device);
        TVDevice tvDevice =  devices.get(deviceName);
        if(tvDevice != null) {
        	// Invalidating first stops the removed device's subscription and polling timers before
        	// the listeners hear of the removal.
        	tvDevice.Valid(false);
        	devices.remove(deviceName);
			Log.e(LOG_TAG, "Devide removed: " + tvDevice.getName() + " (" + device.getIdentity().getUdn().toString() + ")");
    		for (DeviceListChangeListener listener : listeners) {
    			listener.onDeviceRemoved(tvDevice);
    		}
        }
	}
	
	private ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			upnpService = (AndroidUpnpService) service;
			registryListener = new BrowseRegistryListener(UpnPDevicesMaintainer.this);
			// Devices registered before the listener is attached are replayed through it so none
			// are missed; only RemoteDevice instances are passed on.
			for (Device<?, ?, ?> device : upnpService.getRegistry().getDevices())
			{
				if(device instanceof RemoteDevice) {
					registryListener.deviceAdded((RemoteDevice)device);
				}
			}
			upnpService.getRegistry().addListener(registryListener);
			upnpService.getControlPoint().search();
        }

		@Override
		public void onServiceDisconnected(ComponentName className) {
			// Detaches the listener and drops the service reference; the stored TVDevice entries
			// stay in the map.
			upnpService.getRegistry().removeListener(registryListener);
			upnpService = null;
			registryListener = null;
        }		
	};
	

}

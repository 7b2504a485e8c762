/*
 * Detects once per process whether the device has a pen and of which kind, caching the answer in
 * static fields filled lazily by init on the first getter call. Detection first checks model names
 * and system features, then scans input devices, and the first match sets the type and device id.
 * ExternalDeviceClient connects to an external pen driver service chosen by an id in local
 * preferences: create picks the subclass, the constructor binds the service, onServiceConnected
 * registers the client, and the driver then pushes pressure samples that getPressure buffers and
 * interpolates. shutdown unregisters and unbinds, and rebind starts over.
 */
package com.soltenia.artflow;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.FeatureInfo;
import android.os.Build;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.InputDevice;
import android.view.KeyEvent;

import androidx.annotation.Keep;

import com.soltenia.artflow.input.InputDeviceServer;
import com.soltenia.artflow.input.InputDeviceClient;

import math.Interpolator;

import base.LocalSettings;

import java.util.LinkedList;
import java.util.Locale;

@Keep
public class PenHelper {
	private static final String 
			TAG = "ArtFlow::PenHelper";
	
	public static final String 
			KEY_CONNECTED_EXTERNAL_DEVICE = "local.external_device_driver";
	
	/**
	 * Raw source values: SOURCE_GNOTE_PEN is matched by exact equality with a device's sources,
	 * not as a bit mask.
	 */
	private static final int
			SOURCE_GNOTE2_PEN = 0x80006103,
			SOURCE_GNOTE_PEN = 0x80002103;
	
	/**
	 * Driver package names; each is also the id stored under KEY_CONNECTED_EXTERNAL_DEVICE and the
	 * package of its service component.
	 */
	private static final String
			EXTERNAL_DEVICE_SONARPEN = "com.soltenia.artflow.input.sonarpen",
			EXTERNAL_DEVICE_SCRIBA = "com.soltenia.artflow.input.scriba";
	
	/**
	 * null means detection has not run; after init it is never null, which keeps the unboxing in
	 * isPenSupported safe. When no pen is found, penType and penDeviceId keep PEN_NONE and -1, and
	 * the override path sets the type but leaves the id at -1.
	 */
	private static Boolean hasPen = null;
	private static int penType = PenHelper.PEN_NONE;
	private static int penDeviceId = -1;
	
	private PenHelper() { }
	
	public static int getPenDeviceId(Context context) {
		init(context);
		return penDeviceId;
	}
	
	public static int getPenType(Context context) {
		init(context);
		return penType;
	}
	
	public static boolean isPenSupported(Context context) {
		init(context);
		return hasPen;
	}

	/**
	 * Synchronized so concurrent first calls run detection once, and the null check makes later
	 * calls return the cached result.
	 */
	private static synchronized void init(Context context) {
		if(hasPen == null) {
			boolean penPresent;
			
			// check for override capability
			penPresent = overridePenCapability(context);
			
			if(!penPresent) {
				int[] deviceIds = InputDevice.getDeviceIds();
				
				for(int deviceId : deviceIds) {
					InputDevice device = InputDevice.getDevice(deviceId);
					int sources = device.getSources();
					
					// Matches when the stylus bit is present among the sources, or the sources
					// equal SOURCE_GNOTE_PEN exactly.
					if(InputDevice.SOURCE_STYLUS == (sources & InputDevice.SOURCE_STYLUS) ||
							SOURCE_GNOTE_PEN == sources) {
						
						penPresent = true;
						
					} else if(device.getName().equalsIgnoreCase("atmel_mxt_ts")) {
						penType = PEN_ASSUS_ZENPAD_PEN;
						penDeviceId = deviceId;
						penPresent = true;
						break;
					}
					
					if(penPresent) {
						penDeviceId = deviceId;
						
						// Only an exact match of either constant gives PEN_GNOTE; for example, a
						// device reporting SOURCE_STYLUS plus other bits becomes PEN_GENERIC.
						if(SOURCE_GNOTE_PEN == sources ||
								SOURCE_GNOTE2_PEN == sources) {
							
							penType = PEN_GNOTE;
							
						} else {
							penType = PEN_GENERIC;
						}
						
						break;
					}
				}
			}
			
			hasPen = penPresent;
		}
	}
	
	/**
	 * Detects devices known to have a pen from the model name or system features
	 * 
	 * @return true if a pen is known to be present (penType is set),
	 * 			false otherwise
	 */
	
	private static boolean overridePenCapability(Context context) {
		// Locale.US keeps the lowercasing, and so the substring checks, independent of the device
		// language.
		String buildModel = Build.MODEL.toLowerCase(Locale.US);
		String buildDevice = Build.DEVICE.toLowerCase(Locale.US);
		
		// ThinkPad tablet
		if(buildModel.contains("thinkpad tablet")) {
			penType = PEN_THINK_PAD;
			return true;
		}
		
		// NVIDIA DirectStylus feature
		FeatureInfo[] features = context.getPackageManager()
				.getSystemAvailableFeatures();

		if(features == null) {
			return false;
		}
		
		for(FeatureInfo feature : features) {
			if("com.nvidia.nvsi.feature.DirectStylus".equalsIgnoreCase(feature.name) ||
					"com.nvidia.feature.DirectStylus".equalsIgnoreCase(feature.name)) {
				
				penType = PEN_DIRECT_STYLUS;
				return true;
			}
		}
		
		if(buildModel.contains("tegranote") || buildDevice.contains("tegranote")) {
			penType = PEN_DIRECT_STYLUS;
			return true;
		}
		
		return false;
	}
	
	/**
	 * The client is both the callback stub handed to the driver and the ServiceConnection used for
	 * binding. device is non-null only between onServiceConnected and disconnection, connecting is
	 * true while registered, and bound holds the last bindService result.
	 */
	@Keep
	public static abstract class ExternalDeviceClient extends 
			InputDeviceClient.Stub implements ServiceConnection {
		
		private static final String TAG = PenHelper.TAG.concat("::Ext");
		
		private final Editor editor;
		private final LocalSettings settings;
		private final ComponentName driver;
		
		private InputDeviceServer device = null;
		private boolean connecting = false;
		private boolean bound = false;
		
		/**
		 * While buffering, up to 33 samples are kept, because the trim to 32 happens before each
		 * new sample is added.
		 */
		private boolean bufferPressureData = true;
		private final LinkedList<PressureSample> pressureData = new LinkedList<>();
		
		/**
		 * Returns null when no driver is selected or the id matches neither package, and also when
		 * construction, which already binds, throws.
		 */
		public static ExternalDeviceClient create(Editor editor) {
			try {
				ExternalDeviceClient client = null;
				String externalDevice = getCurrentExternalDeviceId(editor);
				
				if(EXTERNAL_DEVICE_SCRIBA.equals(externalDevice)) {
					client = new ScribaClient(editor, ScribaClient.SERVICE_COMPONENT);
					
				} else if(EXTERNAL_DEVICE_SONARPEN.equals(externalDevice)) {
					client = new SonarPenClient(editor, SonarPenClient.SERVICE_COMPONENT);
				}

				return client;
				
			} catch(Throwable e) {
				Log.w(TAG, "Error while bounding input device server service", e);
				return null;
			}
		}
		
		public synchronized void connect() {
			// Registers only once the service is connected and not already registered; the buffer
			// is emptied so samples from an earlier session are not interpolated.
			if(device != null && !connecting) {
				onConnecting();
				connecting = true;
				
				synchronized(pressureData) {
					pressureData.clear();
				}
				
				try {
					device.register(this);
					
				} catch(RemoteException ex) {
					Log.e(TAG, "Error occur while connecting client to input server, shutting down", ex);
					connecting = false;
					device = null;
					// After a failed register the device reference is dropped and the binding
					// released.
					shutdown();
				}
			}
		}

		public synchronized void disconnect() {
			if(device != null) {
				if(connecting) {
					synchronized(pressureData) {
						pressureData.clear();
					}
					
					try {
						device.unregister(this);
						
					} catch(RemoteException ex) {
						Log.e(TAG, "Error occur while disconnecting client from input server", ex);
					}
					
					connecting = false;
				}
			}

			// Runs even when nothing was registered, so the editor is always told the device is
			// gone.
			editor.setExternalInputDeviceConnected(false);
		}

		public String getCurrentExternalDeviceId() {
			return getCurrentExternalDeviceId(editor);
		}

		public float getPressure(double timestamp) {
			float pressure = 0f;
			
			synchronized(pressureData) {
				if(bufferPressureData) {
					// Walks samples oldest first to find the first one newer than the query, then
					// drops all but the sample just before it so the next query can still
					// interpolate. Example: samples at 1.0, 1.1 and 1.2 seconds with query 1.15
					// remove only 1.0, and time = (1.15 - 1.1) / (1.2 - 1.1) = 0.5. The method
					// returns right after removing, so the iterator is not used again.
					int framesPassed = 0;
					PressureSample sample = null;
					
					for(PressureSample frame : pressureData) {
						if(frame.timestamp > timestamp) {
							while(--framesPassed > 0) {
								pressureData.removeFirst();
							}
							
							// When the very first sample is already newer than the query there is
							// nothing before it, and 0 is returned.
							if(sample != null) {
								double time = (timestamp - sample.timestamp) 
										/ (frame.timestamp - sample.timestamp);
								
								pressure = Interpolator.lerp(frame.pressure, sample.pressure, 
										(float) time, sample.pressure);
							}
							
							return pressure;
						}
						
						framesPassed++;
						sample = frame;
					}
				}
				
				// No sample is newer than the query, or buffering is off: the buffer is collapsed
				// to its latest sample, whose pressure is returned; an empty buffer gives 0.
				if(!pressureData.isEmpty()) {
					if(pressureData.size() > 1) {
						PressureSample last = pressureData.getLast();
						pressureData.clear();
						pressureData.offer(last);
					}
					
					return pressureData.get(0).pressure;
				}
			}
			
			return pressure;
		}
		
		public LocalSettings getSettings() {
			return settings;
		}

		public boolean isBound() {
			return bound;
		}
		
		@Override
		public void onConnected() {
			editor.setExternalInputDeviceConnected(true);
		}
		
		public void onConnecting() { }
		
		@Override
		public void onError(int errorCode) {
			// Any non-zero code ends the session; SonarPenClient narrows this to negative codes.
			if(errorCode != 0) {
				shutdown();
			}
		}
		
		@Override
		public void onLowBattery(float level) { }

		@Override
		public void onPressureChanged(float pressure, double timestamp) {
			PressureSample sample;
			
			// Non-positive timestamps are replaced by the monotonic clock in seconds, the unit
			// getPressure compares in.
			if(timestamp > 0D) {
				sample = new PressureSample(pressure, timestamp);
				
			} else {
				sample = new PressureSample(pressure, System.nanoTime() / 1E9D);
			}
			
			// The device curve is applied on arrival, so the buffer and getPressure deal only in
			// adjusted values.
			sample.pressure = adjust(sample.pressure);
			
			synchronized(pressureData) {
				if(bufferPressureData) {
					while(pressureData.size() > 32) {
						pressureData.removeFirst();
					}
					
				} else {
					// Unbuffered mode keeps just the newest sample.
					pressureData.clear();
				}
				
				pressureData.offer(sample);
			}
		}
		
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			InputDeviceServer device = null;
			
			if(service != null) {
				String descriptor = "com.soltenia.artflow.input.IInputDeviceServer";
				
				// In the same process the binder yields the server object itself; otherwise the
				// raw binder is wrapped in a proxy. A null binder leaves device null, so connect
				// does nothing.
				IInterface iface = service.queryLocalInterface(descriptor);
				
				if((iface != null) && iface instanceof InputDeviceServer) {
					device = (InputDeviceServer) iface;
					
				} else {
					device = new InputDeviceServer.Stub.Proxy();
					((InputDeviceServer.Stub.Proxy) device).remote = service;
				}
			}
			
			this.device = device;
			connect();
		}
		
		@Override
		public void onServiceDisconnected(ComponentName name) {
			// The service dropped without an unbind: bound stays true, so the next rebind first
			// runs shutdown to release the binding.
			device = null;
			connecting = false;
		}

		public synchronized void rebind() {
			if(bound) {
				shutdown();
			}
			
			Intent serviceIntent = new Intent().setComponent(driver);
			// bound holds the bindService result, so a failed bind makes shutdown skip unbinding.
			bound = editor.bindService(serviceIntent, this, 
					Context.BIND_AUTO_CREATE);
		}
		
		public void sendInputAction(String action) {
			if(!TextUtils.isEmpty(action)) {
				editor.sendInputAction(action);
			}
		}
		
		// returns true if the key code belongs to the pen
		public abstract boolean isPenKey(int keyCode);
		
		public void setInputBufferingEnabled(boolean enabled) {
			synchronized(pressureData) {
				// Switching mode clears the buffer so samples kept under one mode are not read
				// under the other.
				bufferPressureData = enabled;
				pressureData.clear();
			}
		}
		
		/**
		 * Does nothing while no service is connected; remote failures are swallowed, so a property
		 * may silently not reach the driver.
		 */
		public synchronized void setProperty(String key, String value) {
			if(device != null) {
				try {
					device.setProperty(key, value);
					
				} catch(RemoteException e) {
					// ignore
				}
			}
		}
		
		public synchronized void shutdown() {
			disconnect();
			
			// bound is cleared before unbinding so a repeated shutdown unbinds only once.
			if(bound) {
				bound = false;
				device = null;
				
				try {
					editor.unbindService(this);
					
				} catch(Throwable e) {
					Log.w(TAG, "Error while unbinding input server service", e);
				}
			}
		}

		/**
		 * Private, so only the nested subclasses exist, and binding starts as soon as one is
		 * built.
		 */
		private ExternalDeviceClient(Editor editor, ComponentName driver) {
			this.editor = editor;
			this.settings = new LocalSettings(editor);
			
			this.driver = driver;
			rebind();
		}
		
		public abstract float adjust(float pressure);
		
		public abstract boolean inUse();
		
		@Override
		public abstract void onInputAction(int action, float param);

		public static final class ScribaClient extends ExternalDeviceClient {
			public static final ComponentName SERVICE_COMPONENT = 
					new ComponentName(EXTERNAL_DEVICE_SCRIBA, 
					EXTERNAL_DEVICE_SCRIBA.concat(".DeviceServerService"));

			public String clickAction;
			public String doubleClickAction;
			public String holdAction;
			
			private ScribaClient(Editor editor, ComponentName identifier) {
				super(editor, identifier);
			}

			@Override
			public final float adjust(float pressure) {
				// Cubic curve: 0 and 1 are unchanged, and a raw 0.5 becomes 0.125.
				return (float) Math.pow(pressure, 3D);
			}

			@Override
			public final boolean inUse() {
				// In use only while bound and while the stored selection still names this driver.
				return isBound() && EXTERNAL_DEVICE_SCRIBA.equals(
						getCurrentExternalDeviceId());
			}
			
			@Override
			public final boolean isPenKey(int keyCode) {
				return false;
			}

			@Override
			public final void onConnected() {
				super.onConnected();
				
				clickAction = getSettings().getString(
						"input_scriba_click_action", null);

				doubleClickAction = getSettings().getString(
						"input_scriba_double_click_action", null);

				holdAction = getSettings().getString(
						"input_scriba_hold_action", null);
				
				// Properties travel as strings, so boolean settings are sent as "true" or "false".
				setProperty("scriba.smart.lock", 
						getBooleanSetting("input_scriba_smart_lock", false));
				
				// Hold detection is enabled only when a hold action is set and is not ACTION_NONE,
				// in any letter case.
				setProperty("scriba.hold.enabled", String.valueOf(
						!TextUtils.isEmpty(holdAction) && 
						!"ACTION_NONE".equalsIgnoreCase(holdAction)));
			}
			
			@Override
			public final void onConnecting() {
				super.onConnecting();
				// Sent during connect, before register, unlike the properties set in onConnected.
				setProperty("scriba.haptic.enabled", 
						getBooleanSetting("input_scriba_haptic", true));
			}

			@Override
			public final void onInputAction(int action, float param) {
				// Action 1 is a click whose count arrives in param (1 single, 2 double, others
				// ignored) and action 3 is a hold; sendInputAction skips unset actions.
				switch(action) {
				// click, param holds the click count
				case 1:
					switch((int) param) {
					case 1:
						sendInputAction(clickAction);
						break;
						
					case 2:
						sendInputAction(doubleClickAction);
						break;
					}
					break;
					
				// hold
				case 3:
					sendInputAction(holdAction);
					break;
				}
			}
			
			public final String getBooleanSetting(String key, boolean def) {
				LocalSettings settings = getSettings();
				
				// Keys with the "local." prefix come from local preferences; others from app
				// preferences, where a stored non-boolean keeps the default.
				if(key.startsWith("local.")) {
					def = settings.localPrefs.getBoolean(key, def);
					
				} else {
					try {
						def = settings.appPrefs.getBoolean(key, def);
						
					} catch(ClassCastException e) {
						// keep the default for a non-boolean value
					}
				}
				
				return String.valueOf(def);
			}
		}

		public static final class SonarPenClient extends ExternalDeviceClient {
			public static final ComponentName SERVICE_COMPONENT = 
					new ComponentName(EXTERNAL_DEVICE_SONARPEN, 
					EXTERNAL_DEVICE_SONARPEN.concat(".DeviceServerService"));
			
			private SonarPenClient(Editor editor, ComponentName identifier) {
				super(editor, identifier);
			}
			
			@Override
			public final float adjust(float pressure) {
				return pressure;
			}
			
			@Override
			public final boolean inUse() {
				return isBound() && EXTERNAL_DEVICE_SONARPEN.equals(
						getCurrentExternalDeviceId());
			}
			
			@Override
			public final boolean isPenKey(int keyCode) {
				// The headset-hook key is reported as belonging to this pen.
				return KeyEvent.KEYCODE_HEADSETHOOK == keyCode;
			}
			
			@Override
			public final void onError(int errorCode) {
				// Only negative codes end the session; positive codes are tolerated.
				if(errorCode < 0) {
					shutdown();
				}
			}

			@Override
			public final void onInputAction(int action, float param) {
				// stub
			}
		}

		public static final class PressureSample {
			/**
			 * Mutable so adjust can replace the raw value in place after the sample is built.
			 */
			public float pressure;
			public final double timestamp;

			public PressureSample(float pressure, double timestamp) {
				this.pressure = pressure;
				this.timestamp = timestamp;
			}
		}
		
		protected static String getCurrentExternalDeviceId(Editor editor) {
			PreferenceManager.getDefaultSharedPreferences(editor);
			// Returns null when no device has been selected.
			SharedPreferences prefs = editor.getSharedPreferences(
					"local_settings.prefs", Context.MODE_PRIVATE);
			
			// The selection is read from the local_settings.prefs file under
			// KEY_CONNECTED_EXTERNAL_DEVICE.
			return prefs.getString(
					KEY_CONNECTED_EXTERNAL_DEVICE, 
					null);
		}
	}

	/**
	 * Type codes returned by getPenType; PEN_NONE is the default when detection finds nothing.
	 */
	public static final int PEN_NONE = 0;
	
	/**
	 * used to recognize unknown pen device
	 */
	
	public static final int PEN_GENERIC = 1;
	
	/*
	 *	supported devices
	 */
	
	public static final int PEN_GNOTE = 2;
	public static final int PEN_THINK_PAD = 3;
	public static final int PEN_DIRECT_STYLUS = 4;
	public static final int PEN_ASSUS_ZENPAD_PEN = 6;
}

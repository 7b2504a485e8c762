package com.soltenia.artflow.settings;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.content.res.TypedArray;
import android.net.Uri;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ViewFlipper;

import androidx.annotation.IdRes;
import androidx.preference.Preference;
import androidx.preference.PreferenceGroup;

import com.soltenia.artflow.R;
import com.soltenia.artflow.Styleables;
import com.soltenia.artflow.input.InputDeviceServer;

import callbacks.DevicePreferenceListener;
import base.LocalSettings;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.preference.PreferenceViewHolder;

import java.util.ArrayList;

/**
 * Widget intended to host settings for external services 
 */
public class ExternalDevicePreference extends Preference implements ServiceConnection {
	
	/** Local settings store */
	public LocalSettings prefs;
	
	/** Driver package name */
	public String driverPackage;
	/** Request code used when starting the driver setup */
	public int requestCode;
	/** Enable switch */
	public CompoundButton toggle;
	/** View flipper controlling UI page shown */
	public ViewFlipper flipper;
	/** Error string to be presented as summary */
	public String errorText;
	/** Indicates the widget is bound with the service */
	public boolean bound;
	/** Reference to the driver service */
	public InputDeviceServer driver;
	/** Host fragment */
	public SettingsActivity.SettingsFragment host;
	
	public ExternalDevicePreference(Context context)
	{
		super(context);
		setWidgetLayoutResource(R.layout.preference_external_device);
	}

	/**
	 * A missing package attribute makes construction fail with a RuntimeException.
	 */
	public final void init(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes)
	{
		TypedArray ta = context.obtainStyledAttributes(attrs,
			Styleables.externalDevicePreference, defStyleAttr, defStyleRes);
		
		driverPackage = ta.getString(R.styleable.ExternalDevicePreference_driverPackage);
			// The default request code is the hash with its sign bit cleared, so it is never
			// negative: 0x80000005 becomes 5.
			requestCode = ta.getInteger(R.styleable.ExternalDevicePreference_requestCode, hashCode() & 0x7fffffff);			
			if (null == driverPackage) {
				// package attribute is always needed
				throw new RuntimeException("Driver package is missing");
			}
		ta.recycle();
		
		setWidgetLayoutResource(R.layout.preference_external_device);
		setEnabled(false);
		setOnPreferenceClickListener(new DevicePreferenceListener(this));
		prefs = new LocalSettings(context);
	}
	
	public ExternalDevicePreference(Context context, AttributeSet attrs, int defStyleAttr)
	{
		super(context, attrs, defStyleAttr);
		init(context, attrs, defStyleAttr, 0);
	}

	public ExternalDevicePreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes)
	{
		super(context, attrs, defStyleAttr, defStyleRes);
		init(context, attrs, defStyleAttr, defStyleRes);
	}
	
	public ExternalDevicePreference(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		init(context, attrs, 0, 0);
	}

	/**
	 * Binds only when the driver package declares its single service.
	 */
	@Override
	public final void onAttached()
	{
		if (isDriverInstalled()) {	
			bindDriverService();
		} else {
			setEnabled(true);
		}
	}

	@Override
	public final void onDetached()
	{
		// Unbinds even after the service died, since the binding stays registered; any failure here is ignored.
		try
		{
			getContext().unbindService(this);
		} catch (Throwable ignore) {}
	}

	/**
	 * Priority order: a stored error first, then the installed-state text, then the not-installed
	 * text.
	 */
	@Override
	public final CharSequence getSummary()
	{
		if (!TextUtils.isEmpty(errorText)) {
			return errorText;
		}
		if (isDriverInstalled()) {
			return isEnabled() ? "" : 
				getContext().getString(R.string.external_device_connecting);
		} else {  
			return getContext().getString(R.string.external_device_not_installed);
		}
	}
	
	@Override
	public final void onBindViewHolder(PreferenceViewHolder holder)
	{
		super.onBindViewHolder(holder);
		
		flipper = (ViewFlipper) holder.findViewById(R.id.external_device_preference_flipper);
		
		toggle = (CompoundButton) holder.findViewById(R.id.external_device_status_switch);
		
		// select summary page
		if (null != errorText) {
			// page with error description
			showPage(R.id.external_device_error_page);
		} else if (isDriverInstalled()) {
			// Bound without a driver means onServiceConnected has not arrived yet.
			if (bound) {
				if (null == driver) {
					// page for status check
					showPage(R.id.external_device_connecting_page);
				} else {
					// page running active
					showPage(R.id.external_device_connected_page);
				}
			} else {
				// page with error description
				errorText = getContext().getString(R.string.external_device_bind_error);
				// Once set, errorText is returned as the summary and selects the error page on
				// later binds.
				showPage(R.id.external_device_error_page);
			}
		} else {
			// page with "install now" button
			showPage(R.id.external_device_driver_install_page);
		}

		// The listener is detached first, so restoring the switch state below neither activates
		// the driver nor clears the stored one.
		toggle.setOnCheckedChangeListener(null);
		// now toggle state
		if (null != driver) {
				// verify the state of the bound driver
				String actualDriver = prefs.localPrefs.getString("local.external_device_driver", null);
				try
				{
					// The switch is on only when this package is the stored active driver and the
					// service reports it is running.
					toggle.setChecked(driverPackage.equals(actualDriver) && driver.isRunning());
				} catch (RemoteException e) {
					toggle.setChecked(false);
					errorText = getContext().getString(R.string.external_device_error);
					showPage(R.id.external_device_error_page);
				}
		} else {
			// This driver cannot be activated - its service is not bound
			toggle.setChecked(false);
		}
		toggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
		{
			@Override
			public final void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
			{
				if (isChecked) {
					// new state: on
					activateDriver(ExternalDevicePreference.this);
				} else {
					// new state: off
					prefs.localPrefs.edit().remove("local.external_device_driver").apply();
					notifyChanged();
				}
			}
		});
		
		ImageButton btn = (ImageButton) holder.findViewById(R.id.external_device_options_menu_button);
		// While checked, the button shows an icon only if a fragment or an intent is set, otherwise
		// it is hidden.
		// While unchecked, it uninstalls the driver.
		if (toggle.isChecked()) {
			// hide the button if there is nothing to open
			if (null != getFragment() || null != getIntent()) {
				btn.setImageDrawable(AppCompatResources.getDrawable(getContext(), 
						R.drawable.ic_external_device_options));
			} else {
				btn.setVisibility(View.INVISIBLE);
			}
		} else {
			btn.setVisibility(View.VISIBLE);
			btn.setImageDrawable(AppCompatResources.getDrawable(getContext(), 
					R.drawable.ic_external_device_uninstall));
		}
		btn.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public final void onClick(View v)
			{
				if (toggle.isChecked()) {
					performClick();
				} else {
					// uninstall the driver package
					Intent uninstallIntent = new Intent(Intent.ACTION_DELETE);
					// ACTION_DELETE with a "package:" URI asks the system to uninstall that
					// package.
					uninstallIntent.setData(Uri.parse("package:" +
							ExternalDevicePreference.this.driverPackage));
					ExternalDevicePreference.this.getContext().startActivity(uninstallIntent);
				}
			}
		});
		View v = holder.findViewById(R.id.external_device_driver_install_page);
		v.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public final void onClick(View v)
			{
				ExternalDevicePreference.openStorePage(ExternalDevicePreference.this);
			}
		});
	}

	/**
	 * Opens drivers page in google play
	 */
	public static void openStorePage(ExternalDevicePreference self)
	{
		try
		{
			Intent storeIntent = new Intent(Intent.ACTION_VIEW);
			storeIntent.setData(Uri.parse("https://play.google.com/store/apps/details?id=" + 
					self.driverPackage));
			// Pinning the store package makes startActivity throw when it is absent. That
			// throwable is swallowed, so nothing opens.
			storeIntent.setPackage("com.android.vending");
			self.getContext().startActivity(storeIntent);
		} catch (Throwable err) {
		}
	}
	
	
	/**
	 * Tells whether corresponding driver is installed
	 * @return	<code>true</code> if installed
	 */
	public final boolean isDriverInstalled()
	{
		return null != findDriverService();
	}
	
	/**
	 * Looks for driver service within defined package
	 */
	public final String findDriverService()
	{
		try
		{
			// A driver counts as installed only if its package declares exactly one service; zero
			// or several services count as not installed.
			ServiceInfo[] services = getContext().getPackageManager().
				getPackageInfo(driverPackage, PackageManager.GET_SERVICES).services;
			//
			if (null != services && 1 == services.length) {
				return services[0].name; // only the very one
			}
		} catch (PackageManager.NameNotFoundException e) {}
		
		return null;
	}
	
	/**
	 * Collects service preferences included within the specified group. Multi-level search 
	 * (e.g. recursive) is provided.
	 * @param group		group to be examined
	 * @return			collected preferences
	 */
	public static ArrayList<ExternalDevicePreference> collectExternalDevicePreferences(
			PreferenceGroup group)
	{
		final ArrayList<ExternalDevicePreference> res = new ArrayList<>();
		// Nested groups are searched depth first, so the result keeps tree order.
		for (int i = 0, size = group.getPreferenceCount(); i < size; ++i)
		{
			final Preference pref = group.getPreference(i);
			if (pref instanceof PreferenceGroup) {
				// try recursively
				res.addAll(collectExternalDevicePreferences((PreferenceGroup) pref));
			} else if (pref instanceof ExternalDevicePreference) {
				res.add((ExternalDevicePreference) pref);
			}
		}
		
		return res;
	}
		
	/**
	 * Displays corresponding page
	 * @param id		ID of corresponding view defined within the layout
	 */
	public final void showPage(@IdRes int id)
	{
		// The flipper is null until the first view bind, so earlier calls do nothing.
		if (null != flipper) {
			flipper.setDisplayedChild(flipper.indexOfChild(flipper.findViewById(id)));
		}
	}

	/**
	 * Activates specified preference driver
	 * @param instance		preference to be enabled
	 */
	public static void activateDriver(ExternalDevicePreference instance)
	{
		// Outcome: a running driver is stored and the switch turned on; every other path leaves it
		// off and clears the stored driver.
		try
		{
			if (null != instance.driver) {
				// bound - check state
				if (!instance.driver.isRunning()) {
					// not running yet - open the driver setup
					if (null != instance.host) {
						Intent setup = instance.driver.getSetupIntent();
						int code = instance.requestCode;
						// A null setup intent ends up in the generic error through the catch
						// below.
						if (null == setup) {
							throw new NullPointerException("Null setup intent");
						}
						instance.host.startActivityForResult(setup, code);
					}
				} else {
					instance.toggle.setChecked(true);
					// register already running driver
					instance.prefs.localPrefs.edit()
						.putString("local.external_device_driver", instance.driverPackage).apply();
					instance.notifyChanged();
					// Returning here skips the reset at the end.
					return; // done
				}
			} else {
				// not bound? Bind it now!
				if (instance.isDriverInstalled()) {
					// Installed and bound but with no driver means the connection is pending or
					// lost, so the bind error is shown instead of binding twice.
					if (instance.bound) {
						instance.errorText = instance.getContext().getString(R.string.external_device_bind_error);
						instance.notifyChanged();
					} else {
						// driver service bind
						instance.bindDriverService();
					}
				} else {
					// the driver has to be installed first
					instance.notifyChanged();
				}
			}
			// leave unchecked to wait till driver is running
			instance.toggle.setChecked(false);
			// Clearing the key keeps the stored driver in step with the unchecked switch.
			instance.prefs.localPrefs.edit().remove("local.external_device_driver").apply(); // reset driver
		} catch (Throwable err) {
			// Any failure, including RemoteException or the null setup intent, shows the generic
			// error.
			instance.errorText = instance.getContext().getString(R.string.external_device_error);
			instance.notifyChanged();
		}
	}
	
	/**
	 * Binds selected driver service
	 */
	public final void bindDriverService()
	{
		final String service = findDriverService();
		if (null == service) {
   			// Without a unique service nothing is bound and bound keeps its value.
   			return;
    	}
		try
		{
	        Intent serviceIntent = new Intent().setComponent(new ComponentName(driverPackage, service));
	        // bound takes bindService's result; false makes the next view bind show the bind
	        // error.
	        bound = getContext().bindService(serviceIntent, this, Context.BIND_AUTO_CREATE);
	        // disabled until the service connects
	        setEnabled(false);
			notifyChanged();
		} catch (Throwable err) {
	        bound = false;
	        errorText = getContext().getString(R.string.external_device_bind_error);
			notifyChanged();
		}
    }
	
	@Override
	public final void onServiceConnected(ComponentName name, IBinder service)
	{
		InputDeviceServer server;
		if (null == service) {
			server = null;
		} else {
			// Same descriptor as InputDeviceServer.Stub: an in-process service is used directly,
			// otherwise it is wrapped in a proxy.
			IInterface local = service.queryLocalInterface("com.soltenia.artflow.input.IInputDeviceServer");
			if (local != null && local instanceof InputDeviceServer) {
				server = (InputDeviceServer) local;
			} else {
				InputDeviceServer.Stub.Proxy proxy = new InputDeviceServer.Stub.Proxy();
				server = proxy;
				proxy.remote = service;
			}
		}
		driver = server;
		errorText = null;
		setEnabled(true);
		notifyChanged();
	}

	@Override
	public final void onServiceDisconnected(ComponentName name)
	{
		// mark as unbound
		bound = false;
		// With both cleared, the views show no active driver and the next activation binds again.
		driver = null;
	}

	/**
	 * Opened to the settings screen, which refreshes the row on resume.
	 */
	@Override
	public final void notifyChanged()
	{
		super.notifyChanged();
	}
}

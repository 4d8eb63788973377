/*
 * Keeps one shared best-known device location, fed by Android's LocationManager, and pushes each
 * improvement to registered callbacks. register adds a callback, seeds the estimate from each
 * enabled provider's last known fix and subscribes this tracker to updates from those providers;
 * unregister stops all updates once no callback remains. pause and resume park a callback on a
 * side list so it can be registered again later. Incoming fixes pass through updateLocation, which
 * decides by age and accuracy whether they replace the current best. getAddress turns a location
 * into a comma-joined address with Android's Geocoder.
 */
package com.jalvedex.cache;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import com.jalvedex.Papaya;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public final class LocationTracker implements LocationListener
{
	private ArrayList<LocationCallback> listeners = new ArrayList<LocationCallback>(4);
	/**
	 * Callbacks removed by pause; resume re-registers only callbacks found here.
	 */
	private ArrayList<LocationCallback> pausedListeners = new ArrayList<LocationCallback>(4);
	private static LocationTracker instance = new LocationTracker();
	/**
	 * Null until the first non-null fix arrives; getPosition returns it as is, so callers may
	 * receive null.
	 */
	private Location bestLocation;

	public static LocationTracker getInstance()
	{
		return instance;
	}

	/**
	 * Stores the new best fix and calls each registered callback in registration order; a null fix
	 * changes nothing.
	 */
	private void onBestLocationChanged(Location newLocation)
	{
		if (newLocation != null)
		{
			bestLocation = newLocation;
			newLocation.getLatitude();
			newLocation.getLongitude();
			for (int i = 0; i < listeners.size(); i ++)
			{
				listeners.get(i).onBestLocation(newLocation);
			}
		}
	}

	/**
	 * The first non-null fix always becomes the best one, whatever its age or accuracy.
	 */
	private void updateLocation(Location location)
	{
		if (location != null && bestLocation == null)
		{
			onBestLocationChanged(location);
		}
		else if (location != null)
		{
			long now = new Date().getTime();
			// Five minutes in milliseconds; a fix older than this counts as stale.
			long maxAge = 5 * 60 * 1000;
			long deltaT = now - location.getTime();
			long bestDeltaT = now - bestLocation.getTime();
			boolean isMoreRecent = (deltaT <= maxAge);
			boolean isBestRecent = (bestDeltaT <= maxAge);
			boolean isMoreAccurate = false;
			boolean accuracyKnown = false;
			boolean isBetterThanBestLocation = false;
			// A fix wins on accuracy when only it reports one, or both report one and its radius
			// is no larger, and it must also be fresh: a 20 m fix from 1 minute ago replaces a 50
			// m best.
			if (location.hasAccuracy() || bestLocation.hasAccuracy())
			{
				accuracyKnown = true;
				if (location.hasAccuracy() && !bestLocation.hasAccuracy())
				{
					isMoreAccurate = true;
				}
				else if (!location.hasAccuracy() && bestLocation.hasAccuracy())
				{
					isMoreAccurate = false;
				}
				else if (location.getAccuracy() <= bestLocation.getAccuracy())
				{
					isMoreAccurate = true;
				}
				if (accuracyKnown && isMoreAccurate && isMoreRecent)
				{
					isBetterThanBestLocation = true;
				}
			}
			// Otherwise a fresh fix still replaces a stale best regardless of accuracy: a 100 m
			// fix from 1 minute ago replaces a 10 m fix from 10 minutes ago.
			if (isBetterThanBestLocation)
			{
				onBestLocationChanged(location);
			}
			else if (isMoreRecent && !isBestRecent)
			{
				onBestLocationChanged(location);
			}
		}
	}

	/**
	 * Asks the Geocoder for at most one result and joins its address lines; a null location or an
	 * empty result gives an empty string, and on an exception it logs and returns whatever was
	 * built so far.
	 */
	public final String getAddress(Location location)
	{
		String address = "";
		if (location != null)
		{
			Geocoder geocoder = new Geocoder(Papaya.getApplicationContext(), Locale.getDefault());
			try
			{
				List<Address> addresses = geocoder.getFromLocation(location.getLatitude(), location.getLongitude(), 1);
				if (addresses.size() > 0)
				{
					int maxLines = addresses.get(0).getMaxAddressLineIndex() + 1; // the index is the last line's
					for (int i = 0; i < maxLines; i ++)
					{
						address += addresses.get(0).getAddressLine(i);
						// No separator follows the last line, so three lines give "L0, L1, L2".
						if (i != maxLines - 1)
						{
							address += ", ";
						}
					}
				}
			}
			catch (Exception e)
			{
				Logger.e(e, "Failed in getAddress");
			}
		}
		Logger.i("Map view get addess:%s", address);
		return address;
	}

	public final String getCurrentAddress()
	{
		return getAddress(bestLocation);
	}

	public final Location getPosition()
	{
		return bestLocation;
	}

	/*
	 * (non-Javadoc)
	 * @see android.location.LocationListener#onLocationChanged(android.location.Location)
	 */
	public final void onLocationChanged(Location location)
	{
		updateLocation(location);
	}

	/*
	 * (non-Javadoc)
	 * @see android.location.LocationListener#onProviderDisabled(java.lang.String)
	 */
	public final void onProviderDisabled(String provider)
	{
		// Shows the localized "gps_dis" message for whichever provider is switched off.
		AppNavigator.showInfo(Papaya.getString("gps_dis"));
	}

	/*
	 * (non-Javadoc)
	 * @see android.location.LocationListener#onProviderEnabled(java.lang.String)
	 */
	public final void onProviderEnabled(String provider)
	{
	}

	/*
	 * (non-Javadoc)
	 * @see android.location.LocationListener#onStatusChanged(java.lang.String, int, android.os.Bundle)
	 */
	public final void onStatusChanged(String provider, int status, Bundle extras)
	{
	}

	/**
	 * Only a callback that is currently registered is remembered for resume; unregister runs in
	 * every case and may stop all updates.
	 */
	public final void pause(LocationCallback callback)
	{
		if (listeners.indexOf(callback) != -1 && pausedListeners.indexOf(callback) == -1)
		{
			pausedListeners.add(callback);
		}
		unregister(callback);
	}

	/**
	 * A callback already registered is ignored. Otherwise it leaves the paused list, is told to
	 * resumeMyLocation, and the tracker subscribes to every enabled provider with zero minimum
	 * time and distance.
	 */
	public synchronized final void register(LocationCallback callback)
	{
		if (listeners.indexOf(callback) == -1)
		{
			// remove from paused listener list
			if (pausedListeners.indexOf(callback) != -1)
			{
				pausedListeners.remove(callback);
			}
			listeners.add(callback);

			LocationManager locationMgr = (LocationManager) Papaya.getApplicationContext()
					.getSystemService(Context.LOCATION_SERVICE);
			callback.resumeMyLocation();

			List<String> providers = locationMgr.getProviders(true);
			for (int i = 0; i < providers.size(); i ++)
			{
				String provider = providers.get(i);
				boolean enabled = locationMgr.isProviderEnabled(provider);
				if (enabled)
				{
					// Seeding from the last known fix gives callbacks a position before any fresh
					// update; a null result is dropped by updateLocation.
					Location lastKnown = locationMgr.getLastKnownLocation(provider);
					updateLocation(lastKnown);
				}
				locationMgr.requestLocationUpdates(provider, 0, 0, this);
			}
		}
	}

	/**
	 * Callbacks that pause never recorded are ignored.
	 */
	public final void resume(LocationCallback callback)
	{
		if (pausedListeners.indexOf(callback) != -1)
		{
			register(callback);
		}
	}

	/**
	 * Removing an unregistered callback leaves the list unchanged; updates stop only when the list
	 * becomes empty, and any failure in doing so is swallowed.
	 */
	public synchronized final void unregister(LocationCallback callback)
	{
		listeners.remove(callback);
		try
		{
			if (listeners.isEmpty())
			{
				LocationManager locationMgr = (LocationManager) Papaya.getApplicationContext().getSystemService(
						Context.LOCATION_SERVICE);
				locationMgr.removeUpdates(this);
			}
		}
		catch (Exception e)
		{
		}
	}
}

package com.syromex.advertising.apps.android.baseutils;

import android.Manifest;
import android.content.Context;
import android.location.Address;
import android.location.Criteria;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.telephony.TelephonyManager;

import com.syromex.advertising.apps.android.baseutils.logging.Logger;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Works out candidate locales for the user's country from the SIM, a geocoded address or the
 * handset configuration.
 */
public class LocationUtils {

	public enum Detection_Mode {
		Geo_Location, Handset_Config, Sim_Config
	}

	public static final String TAG = "LocationUtils";
	/**
	 * Caches results per country code, including the null key that HashMap allows. The map is
	 * synchronized so that concurrent callers can share it.
	 */
	private static final Map<String, List<Locale>> cLanguagesByCountry = Collections
			.synchronizedMap(new HashMap<String, List<Locale>>());

	private static List<Locale> cAvailableLocaleList;

	/**
	 * 
	 * Get the Device Location dependent to called data implementation
	 * 
	 * @param context
	 *            current application context
	 * @return a List of All Region informations for the current Location
	 * @throws IllegalArgumentException
	 */
	public static List<Locale> getUserLocation(Context context)
			throws IllegalArgumentException {
		if (context == null) {
			throw new IllegalArgumentException("context must not be null");
		}
		List<Locale> userLocales;

		// Fallback order: SIM country first, then the first geocoded address, then the handset
		// locale.
		ApplicationLocationData locations = getApplicationLocation(context);

		userLocales = LocationUtils.languagesByCountry(locations
				.getSimCountryIso());
		// languagesByCountry returns an empty list, not null, for a missing or unknown code. This
		// check is therefore what moves on to the next source.
		if (userLocales == null || userLocales.isEmpty()) {
			// if no sim locales lets try to get current Geolocation
			userLocales = getLocationByGeoPosition(locations);

		}
		if (userLocales == null || userLocales.isEmpty()) {
			// if there is no Location at all let's try the handset
			// configuration data
			Locale locale = locations.getConfigLocale();
			if (locale != null) {
				userLocales = new ArrayList<Locale>(1);
				userLocales.add(locations.getConfigLocale());
			}
		}

		return userLocales;
	}

	/**
	 * Get user location by implementation of
	 * 
	 * @see Detection_Mode
	 * @param context
	 *            context the current application context
	 * @param detModus
	 *            the location detection mode
	 * @return a List of All Region informations for the current Location
	 * @throws IllegalArgumentException
	 */
	public static List<Locale> getUserLocation(Context context,
			Detection_Mode detModus) throws IllegalArgumentException {
		if (context == null) {
			throw new IllegalArgumentException("context must not be null");
		}

		if (detModus == null) {
			throw new IllegalArgumentException("mode must not be null");
		}

		List<Locale> userLocales = null;
		ApplicationLocationData locations = getApplicationLocation(context);
		// This variant has no fallback. Geo_Location gives null when there are no addresses, and
		// Sim_Config gives an empty list when there is no SIM country.
		switch (detModus) {
		case Geo_Location:
			userLocales = getLocationByGeoPosition(locations);
			break;
		case Sim_Config:
			userLocales = LocationUtils.languagesByCountry(locations
					.getSimCountryIso());
			break;
		case Handset_Config:
			Locale locale = locations.getConfigLocale();
			if (locale != null) {
				userLocales = new ArrayList<Locale>(1);
				userLocales.add(locations.getConfigLocale());
			}
			break;
		default:
			break;
		}
		return userLocales;

	}

	private static List<Locale> getLocationByGeoPosition(
			ApplicationLocationData locations) {
		List<Locale> userLocales = null;
		if (locations != null) {
			List<Address> addressList = locations.getAdressLocations();
			if (addressList != null && !addressList.isEmpty()) {
				Logger.i(TAG,
						"use geo address: " + addressList.get(0));
				// Only the first address is used, even though up to ten are requested.
				userLocales = LocationUtils.languagesByCountry(addressList.get(0)
						.getCountryCode());
				Logger.i(TAG,
						"Got user locations by GEO Decoder: " + userLocales);
			}
		}
		return userLocales;
	}

	/**
	 * Get only the Application Location Data for the current context
	 * 
	 * @param context
	 *            the current client application context
	 * @return current contries , Address and Config Location details
	 */
	public static ApplicationLocationData getApplicationLocation(Context context) {
		ApplicationLocationData returnValue = new ApplicationLocationData();
		// get SIM memory location iso
		TelephonyManager mgr = DeviceUtils.getTelephonyManager(context);
		if (mgr != null) {
			// The SIM country is recorded only when getSubscriberId also returns non-null.
			if (mgr.getSimCountryIso() != null
					&& mgr.getSubscriberId() != null) {
				Logger.i(TAG, "SIM definded country "
						+ mgr.getSimCountryIso());
				returnValue.setSimCountryIso(mgr.getSimCountryIso());
			}
			if (mgr.getNetworkCountryIso() != null) {
				Logger.i(TAG,
						"Network definded country "
								+ mgr.getNetworkCountryIso());
				returnValue.setNetworkCountryIso(mgr.getNetworkCountryIso());
			}
		}
		// get handset location
		if (context != null && context.getResources() != null
				&& context.getResources().getConfiguration() != null
				&& context.getResources().getConfiguration().locale != null) {
			// The handset locale falls back to Locale.getDefault(), so the config locale is always
			// set.
			returnValue.setConfigLocale(context.getResources()
					.getConfiguration().locale);
		} else {
			returnValue.setConfigLocale(Locale.getDefault());
		}
		// check if we have fine or rougth permissions
		if (DeviceUtils.checkPermission(Manifest.permission.ACCESS_COARSE_LOCATION, context)
				|| DeviceUtils.checkPermission(
				Manifest.permission.ACCESS_FINE_LOCATION, context)) {
			// Coarse accuracy selects a provider that either permission allows. Without either
			// permission, the address list stays null.
			Criteria criteria = new Criteria();
			criteria.setAccuracy(Criteria.ACCURACY_COARSE);
			returnValue
					.setAdressLocations(findAdressByGPSLocation(context,
							criteria));
		}
		return returnValue;

	}

	/**
	 * method will find all locales available on the device for the given
	 * <code>countryCode</code> that have no variant. Results are cached per
	 * country code.
	 * 
	 * @param countryCode
	 *            The country code on which locales should be returned
	 * @return a list of locales of the given country, empty list in case
	 *         <code>countryCode</code> is <code>null</code> or not known
	 */
	public static List<Locale> languagesByCountry(String countryCode) {
		// Lookups are case-sensitive, so "de" and "DE" are cached separately, although both match
		// the same locales. The returned lists are unmodifiable.
		List<Locale> langs = cLanguagesByCountry.get(countryCode);
		if (langs == null) {
			if (countryCode != null) {
				langs = new ArrayList<Locale>();
				List<Locale> locales = availableLocaleList();
				for (int i = 0; i < locales.size(); i++) {
					Locale locale = locales.get(i);
					if (countryCode.equalsIgnoreCase(locale.getCountry())
							&& locale.getVariant().length() == 0) {
						langs.add(locale);
					}
				}
				langs = Collections.unmodifiableList(langs);
			} else {
				langs = Collections.emptyList();
			}
			// Two threads may compute the same code at once. The later put stores an equal list.
			cLanguagesByCountry.put(countryCode, langs);
		}
		return langs;
	}

	private static List<Address> findAdressByGPSLocation(Context context,
			Criteria criteria) {
		List<Address> resultLocations = null;
		if (context != null) {
			LocationManager locationManager = (LocationManager) context
					.getSystemService(Context.LOCATION_SERVICE);
			if (locationManager != null) {
				// Passing false allows disabled providers, so the last known location can be
				// stale.
				String providerName = locationManager.getBestProvider(criteria,
						false);
				if (providerName != null) {
					Logger.i(TAG,
							"get user location by provider: " + providerName);
					Location location = locationManager
							.getLastKnownLocation(providerName);
					if (location != null) {
						// If the geocoder backend fails with IOException, the result stays null.
						Geocoder geo = new Geocoder(context);
						try {
							// we want up to ten matching addresses
							resultLocations = geo.getFromLocation(
									location.getLatitude(),
									location.getLongitude(), 10);
							Logger.i(TAG,
									"find list with geo address: "
																+ (resultLocations != null ? resultLocations.size() : 0));
						} catch (IOException e) {
							Logger.w(TAG,
									"Failed to detect location by GEO position"
											+ e.getMessage());
						}
					}
				}
			}
		}

		return resultLocations;
	}

	/**
	 * Returns a list of all languages available on the device. The returned
	 * list is unmutable.
	 * 
	 * @return a list of all available languages, never <code>null</code>
	 * @see Locale#getAvailableLocales()
	 */
	private static List<Locale> availableLocaleList() {
		// The first caller builds the list under the lock. The second null check inside keeps it
		// from being built twice.
		if (cAvailableLocaleList == null) {
			initAvailableLocaleList();
		}
		return cAvailableLocaleList;
	}

	private synchronized static void initAvailableLocaleList() {
		if (cAvailableLocaleList == null) {
			final List<Locale> list = Arrays.asList(Locale.getAvailableLocales());
			cAvailableLocaleList = Collections.unmodifiableList(list);
		}
	}
}

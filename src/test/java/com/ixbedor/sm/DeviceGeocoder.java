package com.ixbedor.sm;

import android.location.Address;
import android.location.Geocoder;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * The device's geocoding service: every Geocoder finds the address of the device's place (AppHarness.locate).
 * Robolectric's own Geocoder shadow keeps its answer per Geocoder, and the app makes its Geocoder itself.
 */
@Implements(Geocoder.class)
public class DeviceGeocoder {

	/** The device's place with its address line, or null. */
	static Address place;

	/** Whether the last lookup was asked on the main thread. */
	static boolean onMainThread;

	@Implementation
	protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
		// Recorded on every call, so a test can check the lookup ran off the main thread.
		onMainThread = Looper.myLooper() == Looper.getMainLooper();
		List<Address> found = new ArrayList<Address>();
		// Coordinates must match the place exactly; any other position, or maxResults 0, finds
		// nothing.
		if (place != null && maxResults > 0 && place.getLatitude() == latitude && place.getLongitude() == longitude)
			found.add(place);
		return found;
	}
}

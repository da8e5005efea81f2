// Stand-in for the Baidu Map SDK 2: geocoding from the address table baidu/addresses.properties (address=latitude,longitude).
package com.baidu.mapapi.search;

import android.os.Handler;
import android.os.Looper;

import com.baidu.mapapi.BMapManager;
import com.baidu.platform.comapi.basestruct.GeoPoint;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Properties;

public class MKSearch {
	/** Error reported for an address that is not in the table. */
	private static final int ERROR_RESULT_NOT_FOUND = 100;

	private MKSearchListener mListener;

	public void init(BMapManager manager, MKSearchListener listener) {
		mListener = listener;
	}

	/** Answers later on the main thread: (info with type 0 and geoPt, 0), or (null, 100) if the address is unknown. */
	public void geocode(String address, String city) {
		String value = null;
		if (address != null) {
			value = loadAddresses().getProperty(address.trim());
		}
		final MKAddrInfo info;
		final int error;
		if (value != null) {
			String[] latLon = value.split(",");
			info = new MKAddrInfo();
			info.type = 0;
			info.geoPt = new GeoPoint((int) Math.round(Double.parseDouble(latLon[0].trim()) * 1E6),
					(int) Math.round(Double.parseDouble(latLon[1].trim()) * 1E6));
			error = 0;
		} else {
			info = null;
			error = ERROR_RESULT_NOT_FOUND;
		}
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (mListener != null) {
					mListener.onGetAddrResult(info, error);
				}
			}
		});
	}

	public void destory() {
		mListener = null;
	}

	private static Properties loadAddresses() {
		Properties addresses = new Properties();
		InputStream in = MKSearch.class.getResourceAsStream("/baidu/addresses.properties");
		try {
			addresses.load(new InputStreamReader(in, "UTF-8"));
			in.close();
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
		return addresses;
	}
}

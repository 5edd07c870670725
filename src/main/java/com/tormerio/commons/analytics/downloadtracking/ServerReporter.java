/*
 * Reports this app's installation to a server once. report starts a background thread that checks
 * a stored flag, gathers the package name, device, network, Android and advertising identifiers,
 * the platform and the OS release into a map, then builds a query string in which each non-empty
 * value is AES-encrypted, Base64-encoded and URL-encoded. The thread then fetches that URL
 * synchronously. The stored flag is set only after a successful response, so failed attempts leave
 * later reports possible.
 */
package com.tormerio.commons.analytics.downloadtracking;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Base64;

import com.tormerio.app.framework.HSApplication;
import com.tormerio.commons.connection.HSHttpConnection;
import com.tormerio.commons.utils.HSLog;
import com.tormerio.commons.utils.HSPreferenceHelper;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Method;
import java.net.URLEncoder;
import java.security.Key;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

class ServerReporter {
	private static final int REMOTE_FETCHING_CONNECT_TIMEOUT = 10 * 1000;
	private static final int REMOTE_FETCHING_READ_TIMEOUT = 30 * 1000;

	/**
	 * Preference key whose stored value becomes true once a report succeeds; it is read before any
	 * data is gathered.
	 */
	private static final String HSAnalyticsInstallationReportHasReportedKey = "HSAnalyticsAppOpenHasReportedKey";

	private static final String HSAnalyticsInstallationReportSecretKey =
        "YOUR_SECRET_KEY_";
	/**
	 * Single-letter query parameter names; each value put into the map is sent under one of these.
	 */
	private static final String HSAnalyticsInstallationReportPackageNameKey = "a";
	private static final String HSAnalyticsInstallationReportDeviceIDKey = "d";
	private static final String HSAnalyticsInstallationReportMACAddressKey = "m";
	private static final String HSAnalyticsInstallationReportAndroidIDKey = "i";
	private static final String HSAnalyticsInstallationReportPlatformKey = "p";
	private static final String HSAnalyticsInstallationReportSystemVersionKey = "s";
	private static final String HSAnalyticsInstallationReportAdvertisingIDKey = "n";
	private static final String HSInstallationReportURLIHandy = "http://report-primary.example/rao";
	private static final String HSInstallationReportURLOthers = "http://report-secondary.example/rao";

	private static final String CIPHER_ALGORITHM = "AES/ECB/PKCS7Padding";
	private static final String KEY_ALGORITHM = "AES";
	/**
	 * Set inside the class-locked report method and never cleared here, so report starts at most
	 * one thread per process.
	 */
	private static volatile boolean isReporting = false;

	public synchronized static void report() {
		if (isReporting) {
			return;
		}
		isReporting = true;

		new Thread(new Runnable() {
			public void run() {
				// The preference check runs on the worker thread, so report itself returns at
				// once.
				boolean isReported = HSPreferenceHelper.getDefault(HSApplication.getContext()).getBoolean(HSAnalyticsInstallationReportHasReportedKey, false);
				if (isReported) {
					HSLog.d("Already sent successful Server-Side download tracking. Package Name " + HSApplication.getContext().getPackageName());
					return;
				}
				String packageName = HSApplication.getContext().getPackageName();

				// Each identifier starts as an empty string; if a lookup throws, the empty value
				// stays and the query builder drops that parameter.
				String deviceID = "";
				try {
					// getDeviceId throws a SecurityException without the phone-state permission;
					// the generic catch absorbs it.
					TelephonyManager telephonyManager =((TelephonyManager)HSApplication.getContext().getSystemService( Context.TELEPHONY_SERVICE ));
					deviceID = telephonyManager.getDeviceId();
					if (TextUtils.isEmpty(deviceID)) {
						deviceID = "";
					}
				} catch (Exception e) {
					HSLog.d("Could not get Device ID.");
				}

				String macAddress = "";
				try {
					WifiManager wifiManager = (WifiManager) HSApplication.getContext().getSystemService(Context.WIFI_SERVICE);
					macAddress = wifiManager.getConnectionInfo().getMacAddress();
				} catch (Exception e) {
					HSLog.d("Could not get MAC address.");
				}

				// Not guarded by a try; a null result is simply skipped when the query string is
				// built.
				String androidID = Settings.Secure.getString(HSApplication.getContext().getContentResolver(), Settings.Secure.ANDROID_ID);

				String advertisingID = "";
				try {
					// Play services is reached through reflection, so the app runs without that
					// library; a missing class or method ends in the catch. getAdvertisingIdInfo
					// blocks, which is acceptable only because this runs off the main thread.
					Class<?> adIdClientClass = Class.forName("com.google.android.gms.ads.identifier.AdvertisingIdClient");
					Method getAdvertisingIdInfoMethod = adIdClientClass.getDeclaredMethod("getAdvertisingIdInfo", Context.class);
					Object info = getAdvertisingIdInfoMethod.invoke(null, HSApplication.getContext());
					Class<?> adIdClientInfoClass = Class.forName("com.google.android.gms.ads.identifier.AdvertisingIdClient$Info");
					Method getIdMethod = adIdClientInfoClass.getDeclaredMethod("getId");
					advertisingID = (String) getIdMethod.invoke(info);
				} catch (Exception e) {
					HSLog.d("Could not get Advertising ID.");
				}

				String platform = "Android";
				String systemVersion = Build.VERSION.RELEASE;

				Map<String, String> params = new HashMap<String, String>();
				params.put(HSAnalyticsInstallationReportPackageNameKey, packageName);
				params.put(HSAnalyticsInstallationReportDeviceIDKey, deviceID);
				params.put(HSAnalyticsInstallationReportAndroidIDKey, androidID);
				params.put(HSAnalyticsInstallationReportMACAddressKey, macAddress);
				params.put(HSAnalyticsInstallationReportPlatformKey, platform);
				params.put(HSAnalyticsInstallationReportSystemVersionKey, systemVersion);
				params.put(HSAnalyticsInstallationReportAdvertisingIDKey, advertisingID);

				// Packages with the prefix checked below go to the primary report URL; every other
				// package goes to the secondary one.
				String serverAddress = HSInstallationReportURLOthers;
				if (packageName.startsWith("com.ihandysoft.")) {
					serverAddress = HSInstallationReportURLIHandy;
				}

				// When every value is empty the query string is empty and the bare address is
				// fetched.
				String url = serverAddress + encypptedQueryString(params);

				HSHttpConnection connection = new HSHttpConnection(url)
						.setConnectTimeout(REMOTE_FETCHING_CONNECT_TIMEOUT)
						.setReadTimeout(REMOTE_FETCHING_READ_TIMEOUT);

				// Blocks this worker thread until the request finishes or a timeout expires.
				connection.startSync();
				if (connection.isSucceeded()) {
					HSLog.d("update finsihed");
					// Written only here, so a failed or timed-out request lets a later process
					// report again.
					HSPreferenceHelper.getDefault(HSApplication.getContext()).putBoolean(HSAnalyticsInstallationReportHasReportedKey, true);
				} else {
					HSLog.d("update failed");
				}
			}
		}).start();

	}

	/**
	 * Entries come from a HashMap, so parameter order is unspecified. Values are encoded with the
	 * platform default charset before encryption. If URL encoding throws, the "key=" part is
	 * already appended and stays without a value.
	 */
	private static String encypptedQueryString(Map<String, String> params) {
		StringBuilder sb = new StringBuilder();

		// The key is derived once and reused for every parameter.
		String secret = getAESKey(HSAnalyticsInstallationReportSecretKey);

		boolean isFirst = true;
		for(Map.Entry<String, String> entry : params.entrySet()) {
			if (null == entry.getValue() || entry.getValue().length() == 0) {
				continue;
			}

			if (isFirst) {
				sb.append("?");
				isFirst = false;
			} else {
				sb.append("&");
			}
			sb.append(entry.getKey());
			sb.append("=");
			try {
				sb.append(URLEncoder.encode(encrypt(secret, entry.getValue().getBytes()), "UTF-8"));
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}

		HSLog.d("Final Query String: " + sb.toString());

		return sb.toString();
	}

	// Builds the AES key by reordering the four 4-character blocks of the given string.
	private static String getAESKey(String debugStr) {
		// The input must be at least 16 characters or subSequence throws. For blocks B0 B1 B2 B3
		// the result is B3 B1 B0 B2.
		StringBuffer sb = new StringBuffer();
		sb.append(debugStr.subSequence(12, 16));
		sb.append(debugStr.subSequence(4, 8));
		sb.append(debugStr.subSequence(0, 4));
		sb.append(debugStr.subSequence(8, 12));
		return sb.toString();
	}

	/**
	 * AES accepts 16, 24 or 32 key bytes; a 16-character ASCII string gives 16 bytes, an AES-128
	 * key.
	 */
	private static Key toKey(byte[] key) throws Exception {
		SecretKey secretKey = new SecretKeySpec(key, KEY_ALGORITHM);
		return secretKey;
	}

	@SuppressLint({ "InlinedApi", "TrulyRandom", "NewApi" })
	private static String encrypt(String seed, byte[] decrypted) {
		try {
			Cipher cipher = Cipher.getInstance(CIPHER_ALGORITHM);

			Key key = toKey(seed.getBytes("UTF-8"));
			cipher.init(Cipher.ENCRYPT_MODE, key);
			byte[] encryptedbytes = cipher.doFinal(decrypted);

			// android.util.Base64 exists from API level 8; older devices use the bundled encoder
			// instead.
			if (android.os.Build.VERSION.SDK_INT >= 8) {
				return Base64.encodeToString(encryptedbytes, Base64.DEFAULT);
			} else {
				return com.tormerio.commons.utils.Base64.encodeToString(encryptedbytes, 0);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Reached only when cipher setup or encryption threw; callers then get null for that
		// value.
		return null;
	}
}

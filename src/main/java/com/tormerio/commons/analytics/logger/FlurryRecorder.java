/*
 * Buffers Flurry event parameters as event name → (parameter → value) maps, and sends them through
 * FlurryLogger with one logEvent call per event name. commit sends and clears the recorder's own
 * buffer. storeFlurry instead moves the buffer into a static list shared by all recorders, and
 * commitStoredFlurry later sends every stored buffer and empties that list. The methods that
 * change the buffer lock the recorder, and the shared list is guarded by its own lock.
 */
package com.tormerio.commons.analytics.logger;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class FlurryRecorder {
	private HashMap<String, HashMap<String, String>> flurryMaps;
	private FlurryLogger logger;
	private static List<HashMap<String, HashMap<String, String>>> storedFlurryList =
			new ArrayList<HashMap<String, HashMap<String, String>>>();

	public FlurryRecorder(FlurryLogger logger) {
		flurryMaps = new HashMap<String, HashMap<String, String>>();
		this.logger = logger;
	}

	public synchronized void addFlurry(String mapKey, String itemKey, String value) {
		// The event entry is created before the value check, so an event still gets committed with
		// an empty map. For example, addFlurry("open", "", "x") followed by commit logs "open"
		// with no parameters.
		HashMap<String, String> flurryMap = flurryMaps.get(mapKey);
		if (null == flurryMap) {
			flurryMap = new HashMap<String, String>();
			flurryMaps.put(mapKey, flurryMap);
		}

		if (TextUtils.isEmpty(value) || TextUtils.isEmpty(itemKey)) {
			return;
		}
		flurryMap.put(itemKey, value);
	}

	/**
	 * Not synchronized, unlike the methods that change the buffer.
	 */
	public boolean isFlurryExist(String mapKey, String itemKey) {
		HashMap<String, String> flurryMap = flurryMaps.get(mapKey);
		if (null == flurryMap) {
			return false;
		}
		return null != flurryMap.get(itemKey);
	}

	private void commit(HashMap<String, HashMap<String, String>> maps) {

		Iterator<String> iterator = maps.keySet().iterator();
		while (iterator.hasNext()) {
			String mapKey = iterator.next();
			HashMap<String, String> flurryMap = maps.get(mapKey);
			logger.logEvent(mapKey, flurryMap);
		}
	}

	public synchronized void commit() {
		// Sends first, then clears, so the events in the buffer are sent once each.
		commit(flurryMaps);
		flurryMaps.clear();
	}

	public synchronized void storeFlurry() {
		if (null == storedFlurryList) {
			storedFlurryList = new ArrayList<HashMap<String, HashMap<String, String>>>();
		}
		synchronized (storedFlurryList) {
			// The buffer is handed over and replaced rather than copied, so later addFlurry calls
			// cannot change what was stored.
			HashMap<String, HashMap<String, String>> storeFlurryMaps = flurryMaps;
			storedFlurryList.add(storeFlurryMaps);
			flurryMaps = new HashMap<String, HashMap<String, String>>();
		}
	}

	public static void commitStoredFlurry(FlurryLogger logger) {
		if (null == storedFlurryList || storedFlurryList.isEmpty()) {
			return;
		}
		synchronized (storedFlurryList) {
			// A temporary recorder exists only to reach the private commit with the supplied
			// logger; buffers are sent in the order they were stored.
			FlurryRecorder recorder = new FlurryRecorder(logger);
			for (HashMap<String, HashMap<String, String>> maps : storedFlurryList) {
				recorder.commit(maps);
			}
			storedFlurryList.clear();
		}
	}

	public synchronized void clear() {
		flurryMaps.clear();
	}

	public boolean isEmpty() {
		return flurryMaps.isEmpty();
	}

    public synchronized void remove(String mapKey) {
        HashMap<String, String> flurryMap = flurryMaps.get(mapKey);
        if (null == flurryMap) {
            return;
        }
        flurryMaps.remove(mapKey);
    }
}

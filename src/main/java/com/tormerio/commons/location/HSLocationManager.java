/*
 * Finds the device's position either from the platform location providers or from a configured
 * server that is sent nearby cell-tower identities. It then turns that position into country,
 * state, city, sublocality and neighborhood names plus a center point, using a reverse-geocoding
 * web service. fetchLocation stores the listener and a Handler; the server and geocoding requests
 * run on new threads that write results into this object's fields and then post their outcome to
 * that Handler. A run normally reports twice through doCallback, first onLocationFetched and then
 * onGeographyInfoFetched, and both report false when the position cannot be found. Callers read
 * the results through the getters, and stopFetching silences later callbacks.
 */
package com.tormerio.commons.location;

import android.annotation.SuppressLint;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.Handler;
import android.telephony.CellInfo;
import android.telephony.CellInfoCdma;
import android.telephony.CellInfoGsm;
import android.telephony.CellInfoLte;
import android.telephony.CellInfoWcdma;
import android.telephony.NeighboringCellInfo;
import android.telephony.TelephonyManager;
import android.telephony.cdma.CdmaCellLocation;
import android.telephony.gsm.GsmCellLocation;
import android.text.TextUtils;
import android.util.Base64;

import com.tormerio.commons.config.HSConfig;
import com.tormerio.commons.connection.HSHttpConnection;
import com.tormerio.commons.connection.httplib.HttpRequest;
import com.tormerio.commons.utils.HSLog;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HSLocationManager {
    /**
     * Results are read from the passed manager's getters, not from the callback arguments.
     * onGeographyInfoFetched follows onLocationFetched, and when the location step fails it is
     * also sent with false right away.
     */
    public interface HSLocationListener {
        void onLocationFetched(boolean success, HSLocationManager locManager);
        void onGeographyInfoFetched(boolean success, HSLocationManager locManager);
    }

    /**
     * Converts between three forms: enum constants, int codes (-1, 0, 1) and the string names held
     * in the SOURCE_ constants. Unknown ints and unknown non-empty strings fall back to IP.
     */
    public static enum LocationSource {
        NO_VALUE(-1),
        IP(0),
        DEVICE(1);

        private int value = -1;
        /**
         * Maps each SOURCE_ string name to its int code, filled once by the static block;
         * valueOfString reads it forward and stringValue reads it in reverse.
         */
        static HashMap<String, Integer> map = null;

        static {
            map = new HashMap<String, Integer>();

            map.put(HSLocationManager.SOURCE_NO_VALUE, -1);
            map.put(HSLocationManager.SOURCE_IP, 0);
            map.put(HSLocationManager.SOURCE_DEVICE, 1);
        }

        private LocationSource(int value) {
            this.value = value;
        }

        /**
         * An overload next to the enum's generated valueOf(String); any code other than -1, 0 or 1
         * (for example 5) gives IP, not NO_VALUE.
         */
        public static LocationSource valueOf(int value) {
            switch (value) {
                case -1:
                    return NO_VALUE;
                case 0:
                    return IP;
                case 1:
                    return DEVICE;
            }

            return IP;
        }

        /**
         * Example: null or "" gives NO_VALUE; "device" finds code 1 in map and gives DEVICE; "gps"
         * is not in map and gives IP.
         */
        public static LocationSource valueOfString(String stringValue) {
            if (TextUtils.isEmpty(stringValue))
                return NO_VALUE;

            Integer value = map.get(stringValue);
            if (value == null)
                return IP;

            return LocationSource.valueOf(value);
        }

        public int value() {
            return this.value;
        }

        /**
         * Reverse lookup by scanning map for this constant's code; each code occurs once in map,
         * so DEVICE gives "device" and IP gives "ip".
         */
        public String stringValue() {
            for (String key : map.keySet()) {
                if (map.get(key) == value) {
                    return key;
                }
            }

            return HSLocationManager.SOURCE_IP;
        }
    }

    private static final String TAG = HSLocationListener.class.getSimpleName();
    /**
     * Selects which listener method doCallback invokes: 0 for the location step, 1 for the
     * geography step.
     */
    private int CALLBACK_TYPE_LOCATION = 0, CALLBACK_TYPE_GEOINFO = 1;
    private String country;
    private String countryCode;
    private String state;
    private String city;
    private String sublocality;
    private String neighborhood;
    /**
     * Raw offset of the default time zone in seconds, set by fetchLocation; getRawOffset excludes
     * daylight saving, so UTC+8 gives 28800000 ms / 1000 = 28800.
     */
    private int timezone;
    /**
     * Written by whichever path finished last; the server path stores null here when it fails.
     */
    private Location location;
    /**
     * Set by the geocoding thread from the first country, state-level or locality result that has
     * a geometry point; it can stay null.
     */
    private Location cityCenterLocation;
    /**
     * Non-null only while a device fetch runs; getDeviceLocation refuses to start a second one,
     * and the fetcher callbacks and stopFetching release it.
     */
    private HSLocationFetcher locationFetcher;
    public static final String SOURCE_NO_VALUE = "";
    public static final String SOURCE_DEVICE = "device";
    public static final String SOURCE_IP = "ip";  // default;
    private Context context;
    /**
     * Created by fetchLocation, so fetchLocation must run before either background thread posts
     * its outcome here.
     */
    private Handler callbackHandler = null;
    /**
     * Both %f slots take latitude then longitude and print six decimals each.
     */
    private static final String REVERSE_GEOCODING_URL = "https://maps.googleapis.com/maps/api/geocode/json?latlng=%f,%f&sensor=true";

    /**
     * The text getters return "" in place of null, so callers need no null check; getLocation and
     * getCityCenterLocation can return null.
     */
    public String getCity() {
        return city != null? city : "";
    }

    public String getCountry() {
        return country != null? country : "";
    }

    public String getState() {
        return state != null? state : "";
    }

    public int getTimezone() {
        return timezone;
    }

    public Location getLocation() { return location; }

    public String getNeighborhood() {
        return neighborhood != null? neighborhood : "";
    }

    public String getSublocality() {
        return sublocality != null? sublocality : "";
    }

    public String getCountryCode() {
        return countryCode != null? countryCode : "";
    }

    public Location getCityCenterLocation() {
        return cityCenterLocation;
    }

    /**
     * One cell identity as sent to the location server; -1 in a number field means the value was
     * not found, and radio stays "" for an unrecognized cell type.
     */
    private class CellIDInfo {
        public int mcc;
        public int mnc;
        public int lac;
        public int cid;
        public String radio;

        public CellIDInfo (int MCC, int MNC, int LAC, int CID, String RADIO) {
            mcc = MCC;
            mnc = MNC;
            lac = LAC;
            cid = CID;
            radio = RADIO;
        }

        @Override
        public String toString() {
            return "mcc: " + mcc + "\nmnc: " + mnc + "\nlac: " + lac + "\ncid: " + cid + "\nradio: " + radio;
        }
    }

    /**
     * Used only below API 17 to decide which CellLocation kind to read; NETWORK_TYPE_LTE sits in
     * cdma_types, so an LTE network is read through getCdmaCellList there.
     */
    private static int gsm_types[] = {TelephonyManager.NETWORK_TYPE_GPRS, TelephonyManager.NETWORK_TYPE_EDGE, TelephonyManager.NETWORK_TYPE_HSDPA, TelephonyManager.NETWORK_TYPE_UMTS};
    @SuppressLint("InlinedApi")
    private static int cdma_types[] = {TelephonyManager.NETWORK_TYPE_CDMA, TelephonyManager.NETWORK_TYPE_1xRTT, TelephonyManager.NETWORK_TYPE_EVDO_0, TelephonyManager.NETWORK_TYPE_EVDO_A, TelephonyManager.NETWORK_TYPE_LTE};

    /**
     * From API 17, getAllCellInfo gives one entry per reported cell; a cell of an unrecognized
     * type is still added, with every number -1. Below 17, the serving cell plus its neighbors are
     * read by network type. A null getAllCellInfo gives an empty list, while the older branch can
     * return null; the caller handles both, and also the SecurityException thrown without
     * permission.
     */
    private List<CellIDInfo> getCellIDInfoList() {
        List<CellIDInfo> cellIDInfoList = new ArrayList<>();
        TelephonyManager manager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
        int type = manager.getNetworkType();
        HSLog.i(TAG, "NetworkType = " + type);
        // getAllCellInfo and the CellInfo classes exist from API 17, which is why older devices
        // take the CellLocation branch.
        if (Build.VERSION.SDK_INT >= 17) {
            List<CellInfo> allCellList = manager.getAllCellInfo();
            if (allCellList == null)
                return cellIDInfoList;

            HSLog.i(TAG, "all cells count: " + allCellList.size());
            for (int i = 0; i < allCellList.size(); i++) {
                CellInfo cellInfo = allCellList.get(i);
                int mcc=-1, mnc=-1, lac=-1, cid=-1;
                String radio = "";
                if (cellInfo instanceof CellInfoGsm) {
                    CellInfoGsm info = (CellInfoGsm)cellInfo;
                    mcc = info.getCellIdentity().getMcc();
                    mnc = info.getCellIdentity().getMnc();
                    lac = info.getCellIdentity().getLac();
                    cid = info.getCellIdentity().getCid();
                    radio = "gsm";
                } else if (cellInfo instanceof CellInfoLte) {
                    CellInfoLte info = (CellInfoLte)cellInfo;
                    mcc = info.getCellIdentity().getMcc();
                    mnc = info.getCellIdentity().getMnc();
                    // LTE tracking area code and cell identity go into the lac and cid slots, so
                    // every radio type sends the same four keys.
                    lac = info.getCellIdentity().getTac();
                    cid = info.getCellIdentity().getCi();
                    radio = "lte";
                } else if (cellInfo instanceof CellInfoCdma) {
                    CellInfoCdma info = (CellInfoCdma)cellInfo;
                    // The CDMA identity carries no country code, so mcc comes from the first three
                    // digits of the operator string; for "310120" that gives 310, and a shorter
                    // string leaves -1.
                    if (manager.getNetworkOperator().length() >= 3) {
                        mcc = Integer.parseInt((manager.getNetworkOperator()).substring(0, 3));
                    }
                    // CDMA system, network and base station ids fill the mnc, lac and cid slots.
                    mnc = info.getCellIdentity().getSystemId();
                    lac = info.getCellIdentity().getNetworkId();
                    cid = info.getCellIdentity().getBasestationId();
                    radio = "cdma";
                } else if (cellInfo instanceof CellInfoWcdma) {
                    CellInfoWcdma info = (CellInfoWcdma)cellInfo;
                    mcc = info.getCellIdentity().getMcc();
                    mnc = info.getCellIdentity().getMnc();
                    lac = info.getCellIdentity().getLac();
                    cid = info.getCellIdentity().getCid();
                    radio = "wcdma";
                }

                CellIDInfo cell = new CellIDInfo(mcc, mnc, lac, cid, radio);
                cellIDInfoList.add(cell);
            }
            return cellIDInfoList;
        } else {
            if (isGsm(type))
                return getGsmCellList(manager, type);
            else if (isCdma(type))
                return getCdmaCellList(manager, type);
            else {
                // For a network type in neither table, CDMA is tried first and GSM second; each
                // returns null when the current cell location is of the other kind.
                List<CellIDInfo> cellIDInfoList1 = getCdmaCellList(manager, type);
                if (cellIDInfoList1 == null)
                    cellIDInfoList1 = getGsmCellList(manager, type);
                return cellIDInfoList1;
            }
        }
    }

    /**
     * Returns null when the current cell location is not GSM. Otherwise the serving cell comes
     * first, followed by one entry per neighbor.
     */
    private List<CellIDInfo> getGsmCellList(TelephonyManager manager, int type) {
        List<CellIDInfo> cellGsmList = new ArrayList<>();
        if (!(manager.getCellLocation() instanceof GsmCellLocation)) {
            return null;
        }
        GsmCellLocation gsm = (GsmCellLocation)manager.getCellLocation();
        if (gsm == null) {
            HSLog.i(TAG, "GsmCellLocation is null");
            return null;
        }

        // cell id info
        int lac =  gsm.getLac();
        int mcc=-1, mnc = -1;
        // The operator string starts with a three-digit country code and then the network code:
        // "46001" gives mcc 460 and mnc parseInt("01") = 1. Only two network digits are read, and
        // a string too short leaves -1.
        if (manager.getNetworkOperator().length() >= 3) {
            mcc = Integer.parseInt((manager.getNetworkOperator()).substring(0, 3));
        }
        if (manager.getNetworkOperator().length() >= 5) {
            mnc = Integer.parseInt((manager.getNetworkOperator()).substring(3, 5));
        }
        int cid = gsm.getCid();
        String radio = "gsm";
        // LTE and UMTS get their own labels; every other type keeps "gsm".
        if (type == TelephonyManager.NETWORK_TYPE_LTE)
            radio = "lte";
        else if (type == TelephonyManager.NETWORK_TYPE_UMTS)
            radio = "umts";

        CellIDInfo currentCell = new CellIDInfo(mcc, mnc, lac, cid, radio);
        cellGsmList.add(currentCell);

        // add neighbor cell List
        List<NeighboringCellInfo> neighboringList = manager.getNeighboringCellInfo();
        if (neighboringList == null)
            return cellGsmList;

        HSLog.i(TAG, "gsm neighbor cells count: " + neighboringList.size());
        // Only cid is read from each neighbor; mcc, mnc, lac and radio are copied from the serving
        // cell.
        for (int i = 0; i < neighboringList.size(); i++) {
            cid = neighboringList.get(i).getCid();
            CellIDInfo info = new CellIDInfo(mcc, mnc, lac, cid, radio);
            cellGsmList.add(info);
        }
        return cellGsmList;
    }

    /**
     * Same shape as getGsmCellList for CDMA: null when the current cell location is not CDMA, the
     * serving cell first, then each neighbor's cid with the serving cell's other values.
     */
    private List<CellIDInfo> getCdmaCellList(TelephonyManager manager, int type) {
        List<CellIDInfo> cdmaCellList = new ArrayList<>();
        if (!(manager.getCellLocation() instanceof CdmaCellLocation)) {
            return null;
        }
        CdmaCellLocation cdma = (CdmaCellLocation)manager.getCellLocation();
        if (cdma == null) {
            HSLog.i(TAG, "CdmaCellLocation is null");
            return null;
        }

        int lac = cdma.getNetworkId();
        int mcc=-1;
        if (manager.getNetworkOperator().length() >= 3) {
            mcc = Integer.parseInt((manager.getNetworkOperator()).substring(0, 3));
        }
        int mnc = cdma.getSystemId();
        int cid = cdma.getBaseStationId();
        String radio = "cdma";
        if (type == TelephonyManager.NETWORK_TYPE_LTE)
            radio = "lte";

        CellIDInfo currentCell = new CellIDInfo(mcc, mnc, lac, cid, radio);
        cdmaCellList.add(currentCell);

        // add neighbor cell List
        List<NeighboringCellInfo> neighboringList = manager.getNeighboringCellInfo();
        if (neighboringList == null)
            return cdmaCellList;

        HSLog.i(TAG, "cdma neighbor cells count: " + neighboringList.size());
        for (int i = 0; i < neighboringList.size(); i++) {
            cid = neighboringList.get(i).getCid();
            CellIDInfo info = new CellIDInfo(mcc, mnc, lac, cid, radio);
            cdmaCellList.add(info);
        }

        return cdmaCellList;
    }

    private boolean isGsm(int type) {
        return checkType(type, gsm_types);
    }

    private boolean isCdma(int type) {
        return checkType(type, cdma_types);
    }

    /**
     * Linear scan; returns true on the first equal entry, false for an empty table.
     */
    private boolean checkType(int type, int [] types) {
        for (int t : types)
            if (type == t)
                return true;

        return false;
    }

    /**
     * new Handler() binds to the calling thread's Looper, so this must be called on a thread that
     * has one. Each call replaces the listener and the handler. Only DEVICE uses the platform
     * providers; IP and NO_VALUE both go to the cell/IP server.
     */
    public void fetchLocation(LocationSource locationSource, final HSLocationListener listener) {
        callbackHandler = new Handler();
        this.listener = listener;
        // Set the time zone in seconds
        this.timezone = TimeZone.getDefault().getRawOffset() / 1000;

        if (locationSource == LocationSource.DEVICE) {
            getDeviceLocation();
        } else {
            getIPLocation();
            HSLog.i(TAG, "start getting IP/Cell/Wifi location.");
        }
    }

    /**
     * If a fetch is already running, it returns with no callback. When neither the GPS nor the
     * network provider is enabled, both false results are posted rather than called directly, so
     * the listener receives them after fetchLocation returns. In every fetcher outcome the fetcher
     * is stopped and cleared before any callback, so a listener may start a new fetch from inside
     * a callback.
     */
    private void getDeviceLocation() {
        if (locationFetcher != null)
            return;

        LocationManager locationManager = (LocationManager)this.context.getSystemService(Context.LOCATION_SERVICE);

        boolean bNetworkEnable = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        boolean bGpsEnable = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);

        if (!bGpsEnable && !bNetworkEnable) {
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    doCallback(false, CALLBACK_TYPE_LOCATION);
                    doCallback(false, CALLBACK_TYPE_GEOINFO);
                }
            });

            return;
        }

        locationFetcher = new HSLocationFetcher(this.context);
        locationFetcher.startLocation(new HSLocationFetcherListener() {
            @Override
            public void onLocationSuccess(Location location) {
                if (null == location) {
                    locationFetcher.stopLocation();
                    locationFetcher = null;
                    doCallback(false, CALLBACK_TYPE_LOCATION);
                    doCallback(false, CALLBACK_TYPE_GEOINFO);
                    HSLog.i(TAG, "Get Device Location Failed with NULL location.");
                } else {
                    locationFetcher.stopLocation();
                    locationFetcher = null;
                    HSLog.i(TAG, "Get Device Location Succeeds, start reversing.");
                    // Stored before the callback so getLocation already returns it inside
                    // onLocationFetched; geocoding starts only after that callback.
                    HSLocationManager.this.location = location;
                    doCallback(true, CALLBACK_TYPE_LOCATION);
                    startReverseGeocoding(location);
                }
            }

            @Override
            public void onLocationFailed(String errorMessage) {
                HSLog.i(TAG, "Get Device Location Failed.");
                locationFetcher.stopLocation();
                locationFetcher = null;
                doCallback(false, CALLBACK_TYPE_LOCATION);
                doCallback(false, CALLBACK_TYPE_GEOINFO);
            }
        });
    }

    /**
     * A null list, which also happens after a SecurityException, gives an empty array, and the
     * caller then sends no body. A number field is left out when it is negative (the -1 marker) or
     * Integer.MAX_VALUE, which the platform CellIdentity classes return for an unavailable value.
     * Example: mcc 460, mnc -1, lac 9, cid 77 gives {"radio":"gsm","mcc":460,"lac":9,"cid":77}.
     */
    private JSONArray getCellIDInfoJSONArray() {
        List<CellIDInfo> cellIDInfoList = null;
        try {
            cellIDInfoList = getCellIDInfoList();
        } catch (SecurityException e) { // no phone or location permission: the server locates by address
        }
        JSONArray cells = new JSONArray();
        if (cellIDInfoList != null) {
            for (int i = 0; i < cellIDInfoList.size(); i++) {
                JSONObject cell = new JSONObject();
                try {
                    CellIDInfo cellIDInfo = cellIDInfoList.get(i);
                    if (cellIDInfo != null) {
                        HSLog.i(TAG, cellIDInfo.toString());
                        if (!TextUtils.isEmpty(cellIDInfo.radio))
                            cell.put("radio", cellIDInfo.radio);

                        if (cellIDInfo.mcc >= 0 && cellIDInfo.mcc < Integer.MAX_VALUE)
                            cell.put("mcc", cellIDInfo.mcc);

                        if (cellIDInfo.mnc >= 0 && cellIDInfo.mnc < Integer.MAX_VALUE)
                            cell.put("mnc", cellIDInfo.mnc);

                        if (cellIDInfo.lac >= 0 && cellIDInfo.lac < Integer.MAX_VALUE)
                            cell.put("lac", cellIDInfo.lac);

                        if (cellIDInfo.cid >= 0 && cellIDInfo.cid < Integer.MAX_VALUE)
                            cell.put("cid", cellIDInfo.cid);
                    }
                    // Added even when every field was skipped, so a null list entry becomes {}; a
                    // JSONException drops only that one cell.
                    cells.put(cell);
                } catch (JSONException e) {
                }
            }
        }
        return cells;
    }

    /**
     * Reads the server address from the libCommons/LocationManager config and makes sure it ends
     * in '/': a value ending in "/loc" becomes "/loc/".
     */
    private String getIPLocationServerURL() {
        String ipLocationServerURL = HSConfig.getString("libCommons", "LocationManager", "IPLocationServerURL");

        if (!ipLocationServerURL.endsWith("/"))
            ipLocationServerURL += '/';

        return ipLocationServerURL;
    }

    /**
     * Runs on a new thread. It POSTs "data=" plus {"cell":[...]} when any cell was found, or an
     * empty POST otherwise. The reply body is Base64 AES ciphertext, which is decrypted with the
     * configured key into JSON whose result.statusCode must be 200 and whose data holds latitude
     * and longitude. Whatever happens, finally stores the result in location and posts the outcome
     * to callbackHandler.
     */
    private void getIPLocation() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                boolean success = false;
                Location location = null;
                HSHttpConnection request = null;
                try {
                    JSONArray cells = getCellIDInfoJSONArray();

                    String ipLocationServerURL = getIPLocationServerURL();
                    HSLog.d("ipLocationServerURL= " + ipLocationServerURL);

                    if (cells.length() > 0) {
                        JSONObject params = new JSONObject();
                        params.put("cell", cells);
                        HSLog.i(TAG, "get request data: " + params.toString());

                        request = new HSHttpConnection(ipLocationServerURL, HttpRequest.Method.POST);
                        request.setRequestBody("data=" + params.toString());
                    } else { // no cell info found, let the server locate by the connection's source ip
                        request = new HSHttpConnection(ipLocationServerURL, HttpRequest.Method.POST);
                    }

                    request.startSync();
                    if (request.isSucceeded()) {
                        String encryptedString = request.getBodyString();
                        HSLog.i(TAG, "encryptedString = " + encryptedString);

                        String decryptedString = decryptUpload(encryptedString, HSConfig.getString("libCommons", "LocationManager", "IPLocationKey"));
                        HSLog.d(TAG, "decryptedString = " + decryptedString);
                        // Returning inside try still runs finally, so a null result, for example a
                        // key that is not 16 characters, is reported as a failed location.
                        if (decryptedString == null)
                            return;

                        JSONObject jsonObject = new JSONObject(decryptedString);
                        // getJSONObject, getInt and getDouble throw JSONException when a key is
                        // missing; the catch below turns that into a failure report.
                        int statusCode = jsonObject.getJSONObject("result").getInt("statusCode");
                        if (statusCode == 200) {
                            JSONObject dataObject = jsonObject.getJSONObject("data");

                            location = new Location("IP_Location");
                            location.setLatitude(dataObject.getDouble("latitude"));
                            location.setLongitude(dataObject.getDouble("longitude"));
                            success = true;
                        }
                    }else {
                        // Any status the connection does not count as success lands here, and the
                        // run is reported as failed.
                        HSLog.i(TAG, "Non-200 response code: " +request.getResponseCode() + request.getError().toString());
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    // Copied into a final local so the posted Runnable can read it.
                    final boolean fSuccess = success;
                    HSLocationManager.this.location = location;
                    callbackHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (fSuccess) {
                                doCallback(true, CALLBACK_TYPE_LOCATION);
                                // Runs on the handler's thread, so geocoding starts only after the
                                // listener has seen the location.
                                startReverseGeocoding(HSLocationManager.this.location);
                            } else {
                                doCallback(false, CALLBACK_TYPE_LOCATION);
                                doCallback(false, CALLBACK_TYPE_GEOINFO);
                            }
                        }
                    });
                }
            }
        }).start();
    }

    /**
     *
     * @param jsonArray the target to be checked
     * @param jsonStr the expected item
     * @return true if contains the expected item
     * @throws JSONException
     */
    private boolean doesJSONArrayContain(JSONArray jsonArray, String jsonStr) throws JSONException {
        // A null array or null string gives false; getString also converts number or boolean
        // elements to text before the comparison.
        if (jsonArray == null || jsonStr == null)
            return false;

        for (int i = 0; i < jsonArray.length(); i++) {
            String s = jsonArray.getString(i);
            if (s.equals(jsonStr)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Clears all six fields first, so values from an earlier run never survive into this one. Each
     * field takes the name most results agree on for one component type, with fallbacks: state
     * uses area level 1, then level 2, then the country; city uses locality, then postal_town,
     * then the state. An exception keeps whatever was assigned before it. Example: no locality or
     * postal_town and state "X" gives city "X".
     */
    private void retrieveGeoInformationFromGoogleGeoResponseResult(JSONArray arrayResult) {
        city = null;
        state = null;
        country = null;
        sublocality = null;
        neighborhood = null;
        countryCode = null;
        try {
            country = getCountry(arrayResult);
            countryCode = getCountryCode(arrayResult);

            state = getMostMatchedLocalityLongName(arrayResult, "administrative_area_level_1");
            // getMostMatchedLocalityLongName returns "" when nothing matches, never null, so the
            // isEmpty checks are what trigger each fallback.
            if (TextUtils.isEmpty(state)) {
                state = getMostMatchedLocalityLongName(arrayResult, "administrative_area_level_2");
            }

            city = getMostMatchedLocalityLongName(arrayResult, "locality");
            if (TextUtils.isEmpty(city)) {
                city = getMostMatchedLocalityLongName(arrayResult, "postal_town");
            }

            sublocality = getMostMatchedLocalityLongName(arrayResult, "sublocality_level_1");
            if (TextUtils.isEmpty(sublocality)) {
                sublocality = getMostMatchedLocalityLongName(arrayResult, "administrative_area_level_3");
            }

            neighborhood = getMostMatchedLocalityLongName(arrayResult, "neighborhood");
            if (TextUtils.isEmpty(neighborhood)) {
                neighborhood = getMostMatchedLocalityLongName(arrayResult, "sublocality_level_2");
            }

            // A third level: if both neighborhood and sublocality_level_2 came back empty,
            // administrative_area_level_4 is tried.
            if (TextUtils.isEmpty(neighborhood)) {
                neighborhood = getMostMatchedLocalityLongName(arrayResult, "administrative_area_level_4");
            }

            if (TextUtils.isEmpty(state)) {
                state = country;
            }

            if (TextUtils.isEmpty(city)) {
                city = state;
            }
        }
        catch(Exception e) {
        }
    }

    /**
     * Returns the long_name of the first component across all results whose types include
     * "country", or null if none does; a result lacking address_components throws.
     */
    private String getCountry(JSONArray arrayResult) throws JSONException{
        for(int i = 0; i < arrayResult.length(); i++) {
            JSONArray arrayComponent = arrayResult.getJSONObject(i).getJSONArray("address_components");
            for(int j = 0; j < arrayComponent.length(); j++) {
                JSONObject jsonItem = arrayComponent.getJSONObject(j);
                JSONArray types = jsonItem.getJSONArray("types");
                if(doesJSONArrayContain(types,"country")) {
                    return jsonItem.getString("long_name");
                }
            }
        }

        return null;
    }

    /**
     * Same scan as getCountry, but it returns the short_name of the first "country" component.
     */
    private String getCountryCode(JSONArray arrayResult) throws JSONException{
        for(int i = 0; i < arrayResult.length(); i++) {
            JSONArray arrayComponent = arrayResult.getJSONObject(i).getJSONArray("address_components");
            for(int j = 0; j < arrayComponent.length(); j++) {
                JSONObject jsonItem = arrayComponent.getJSONObject(j);
                JSONArray types = jsonItem.getJSONArray("types");
                if(doesJSONArrayContain(types,"country")) {
                    return jsonItem.getString("short_name");
                }
            }
        }
        return null;
    }

    /**
     * Each result adds at most one vote, for the first of its components whose types include the
     * requested type (break ends that result's scan). The name with the most votes wins; because
     * the comparison is strict, a tie goes to whichever the HashMap yields first. Example: results
     * giving "A", "A", "B" return "A" with 2 votes; no match returns "".
     */
    private String getMostMatchedLocalityLongName(JSONArray arrayResult, String localInformationType) throws JSONException {
        HashMap<String, Integer> mapNameCount = new HashMap<String, Integer>();
        for (int i = 0; i < arrayResult.length(); i++) {
            JSONArray arrayComponent = arrayResult.getJSONObject(i).getJSONArray("address_components");
            for (int j = 0; j < arrayComponent.length(); j++) {
                JSONObject jsonItem = arrayComponent.getJSONObject(j);
                JSONArray types = jsonItem.getJSONArray("types");
                if (doesJSONArrayContain(types, localInformationType)) {
                    String longName = jsonItem.getString("long_name");
                    Integer count = mapNameCount.get(longName);
                    if (count == null)
                        count = 1;
                    else
                        ++count;

                    mapNameCount.put(longName, count);
                    break;
                }
            }
        }

        String maxLongName = "";
        int maxCount = 0;
        Set<Map.Entry<String, Integer>> mappings = mapNameCount.entrySet();
        for (Map.Entry<String, Integer> mapping : mappings) {
            Integer currentCount = mapping.getValue();
            if (currentCount > maxCount) {
                maxCount = currentCount;
                maxLongName = mapping.getKey();
            }
        }
        return maxLongName;
    }

    /**
     * Reads geometry.location.lat and lng into a Location; returns null if geometry, location or
     * either coordinate is missing.
     */
    private Location getLocationFromLevelInfo(JSONObject levelInfo) {
        JSONObject geometry = levelInfo.optJSONObject("geometry");
        if (geometry != null) {
            JSONObject location = geometry.optJSONObject("location");
            if (location != null && location.has("lat") && location.has("lng")) {
                Location l = new Location("CityCenter");
                l.setLatitude(location.optDouble("lat"));
                l.setLongitude(location.optDouble("lng"));
                return l;
            }
        }

        return null;
    }

    /**
     * Scans results in order and keeps the first point found on any result typed country,
     * administrative_area_level_1 or locality; later results never replace it, and a match without
     * geometry leaves the search open. Null results give null.
     */
    private Location cityCenterFromGoogleGeoResponseResults(JSONArray results) throws JSONException {
        if (results == null)
            return null;

        Location center = null;
        for (int i = 0; i < results.length(); i++) {
            JSONObject levelInfo = results.optJSONObject(i);
            JSONArray types = levelInfo.optJSONArray("types");
            if (doesJSONArrayContain(types, "country")) {
                if (null == center) {
                    center = getLocationFromLevelInfo(levelInfo);
                }
            }

            if (doesJSONArrayContain(types, "administrative_area_level_1")) {
                if (null == center) {
                    center = getLocationFromLevelInfo(levelInfo);
                }
            }

            if (doesJSONArrayContain(types, "locality")) {
                if (null == center) {
                    center = getLocationFromLevelInfo(levelInfo);
                }
            }
        }

        return center;
    }

    /**
     * Runs on a new thread: a GET with 30-second connect and read timeouts, then the fields are
     * filled only when status is "OK" and results is non-empty. The fields are written on this
     * thread before the outcome is posted, so the listener reads finished values in
     * onGeographyInfoFetched.
     */
    private void startReverseGeocoding(Location location) {
        // using google reverse http api
        HSLog.d("startReverseGeocoding");
        new Thread(new Runnable() {
            @Override
            public void run() {
                boolean success = false;
                try {
                    // Locale.US keeps '.' as the decimal separator: 31.2304, 121.4737 becomes
                    // latlng=31.230400,121.473700.
                    String url = String.format(Locale.US, REVERSE_GEOCODING_URL, location.getLatitude(), location.getLongitude());

                    HSHttpConnection request = new HSHttpConnection(url, HttpRequest.Method.GET);
                    request.setConnectTimeout(30 * 1000);
                    request.setReadTimeout(30 * 1000);
                    request.startSync();

                    if (request.isSucceeded()) {
                        String body = request.getBodyString();

                        HSLog.d(TAG, "google reversing json = " + body);

                        JSONObject response = new JSONObject(body);
                        String status = response.optString("status");

                        if ("OK".equals(status)) {
                            JSONArray results = response.optJSONArray("results");
                            if (results != null) {
                                if (results.length() > 0) {
                                    retrieveGeoInformationFromGoogleGeoResponseResult(results);
                                    cityCenterLocation = cityCenterFromGoogleGeoResponseResults(results);

                                    success = true;
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    final boolean fSuccess = success;
                    callbackHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            doCallback(fSuccess, CALLBACK_TYPE_GEOINFO);
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * Returns null unless the key has exactly 16 characters, which gives a 128-bit AES key. The
     * source is Base64-decoded, copied through the streams and decrypted with the provider's
     * default mode and padding for "AES", then read as UTF-8. Key bytes come from the default
     * charset here. Bad padding or Base64 throws to the caller.
     */
    private String decryptUpload(String sSrc, String sKey) throws Exception {
        if ((sKey == null) || (sKey.length() != 16))
            return null;

        byte[] temp = Base64.decode(sSrc, Base64.DEFAULT);
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        ByteArrayInputStream bais = new ByteArrayInputStream(temp);
        byte[] buffer = new byte[1024];
        int count = 0;
        // ByteArrayInputStream.read returns -1 only at the end, so the loop copies every decoded
        // byte into baos.
        while ((count = bais.read(buffer)) >= 0) {
            baos.write(buffer, 0, count);
        }
        bais.close();
        //Constructs a secret key from the given byte array
        byte[] raw = sKey.getBytes();
        SecretKeySpec skeySpec = new SecretKeySpec(raw, "AES");
        Cipher cipher = Cipher.getInstance("AES");
        //Initializes this cipher instance
        cipher.init(Cipher.DECRYPT_MODE, skeySpec);
        //Finish multi-part transformation
        byte[] decrypted = cipher.doFinal(baos.toByteArray());
        baos.close();
        String decryptedStr = new String(decrypted, "utf-8");
        return decryptedStr;

    }

    /**
     * The inverse of decryptUpload: the key is taken as UTF-8 bytes, the text is AES-encrypted,
     * and the result is Base64-encoded with DEFAULT flags, which insert line breaks into long
     * output.
     */
    private String encryptUpload(String sSrc, String sKey) throws Exception {
        SecretKeySpec skeySpec = new SecretKeySpec(sKey.getBytes("UTF-8"), "AES");
        Cipher cipher = Cipher.getInstance("AES");
        //Initializes this cipher instance
        cipher.init(Cipher.ENCRYPT_MODE, skeySpec);
        //Finish multi-part transformation
        byte[] encrypted = cipher.doFinal(sSrc.getBytes("UTF-8"));
        //Base64 encode before return
        return Base64.encodeToString(encrypted, Base64.DEFAULT);
    }

    /**
     * Set by fetchLocation and cleared by stopFetching; doCallback drops every outcome while it is
     * null.
     */
    private HSLocationListener listener = null;
    /**
     * Shares the lock with doCallback, so a callback never runs while the listener is being
     * cleared. Background threads already running still finish and write fields, but their
     * outcomes go nowhere.
     */
    public synchronized void stopFetching() {
        listener = null;

        if (locationFetcher != null) {
            locationFetcher.stopLocation();
            locationFetcher = null;
        }
    }

    /**
     * Synchronized against stopFetching; any type other than CALLBACK_TYPE_LOCATION is treated as
     * the geography step.
     */
    private synchronized void doCallback(boolean success, int callbackType) {
        if (listener == null)
            return;

        if (callbackType == CALLBACK_TYPE_LOCATION)
            listener.onLocationFetched(success, this);
        else // callbackType == CALLBACK_TYPE_GEOINFO
            listener.onGeographyInfoFetched(success, this);
    }

    /**
     * The context is used for the telephony and location services and is passed to
     * HSLocationFetcher.
     */
    public HSLocationManager(Context context) {
        this.context = context;
    }

    @Override
    public String toString() {
        // Uses the getters, so missing names print as empty text rather than "null".
        return "neighborhood: " + getNeighborhood() + " sublocality: " + getSublocality() + "city: = " + getCity() + " state: " + getState() + " country: " + getCountry() + " country code: " + getCountryCode();
    }
}

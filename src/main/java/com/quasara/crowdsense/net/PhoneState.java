/*
 * Tracks the phone's radio state for the CrowdSense service by handling the telephony callbacks it
 * receives as a PhoneStateListener. On each signal-strength update it reduces the reading to a
 * 0..31 ASU-style value, with fallbacks through other SignalStrength getters. It keeps a running
 * minimum, maximum and average, and notifies CrowdSenseService.instance when the value changes and
 * broadcasts are wanted. Cell-location updates record lac, cid and psc plus the roaming flag, and,
 * when displayCell is on, start AsyncHttpCellTask to post cid and lac to a lookup server and store
 * the returned coordinates. Service-state updates mark the radio as off or on, which forces dBm to
 * 99 and persists it to the "CrowdSense" preferences.
 */
package com.quasara.crowdsense.net;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.PowerManager;
import android.os.StrictMode;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.telephony.CellLocation;
import android.telephony.PhoneStateListener;
import android.telephony.ServiceState;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;
import android.util.Log;

import com.quasara.crowdsense.common.Common;
import com.quasara.crowdsense.service.CrowdSenseService;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;

public class PhoneState extends PhoneStateListener implements Parcelable {
    public static final String TAG = "PhoneState";

    /**
     * Static, so shared by every instance; holds "state:networkType" from the last data-connection
     * callback, for example "2:13", and stays "unknown" until the first one arrives.
     */
    private static String tech = "unknown";
    /**
     * Static last known network type code; starts at -1, is seeded by the constructor from
     * TelephonyManager and is replaced on each data-connection callback, so setNetworkType always
     * has a value to label.
     */
    private static int networkTypeL = -1;
    /**
     * Static switch, loaded from the default preference "display_cell_checkbox"; when true, a cell
     * change triggers the remote coordinate lookup in AsyncHttpCellTask.
     */
    private static boolean displayCell = false;

    /**
     * Current network is GPRS
     */
    public static final int NETWORK_TYPE_GPRS = 1;

    /**
     * Current network is EDGE
     */
    public static final int NETWORK_TYPE_EDGE = 2;

    /**
     * Current network is UMTS
     */
    public static final int NETWORK_TYPE_UMTS = 3;

    /**
     * Current network is CDMA: Either IS95A or IS95B
     */
    public static final int NETWORK_TYPE_CDMA = 4;

    /**
     * Current network is EVDO revision 0
     */
    public static final int NETWORK_TYPE_EVDO_0 = 5;

    /**
     * Current network is EVDO revision A
     */
    public static final int NETWORK_TYPE_EVDO_A = 6;

    /**
     * Current network is 1xRTT
     */
    public static final int NETWORK_TYPE_1xRTT = 7;

    /**
     * Current network is HSDPA
     */
    public static final int NETWORK_TYPE_HSDPA = 8;

    /**
     * Current network is HSUPA
     */
    public static final int NETWORK_TYPE_HSUPA = 9;

    /**
     * Current network is HSPA
     */
    public static final int NETWORK_TYPE_HSPA = 10;

    /**
     * Current network is iDen
     */
    public static final int NETWORK_TYPE_IDEN = 11;

    /**
     * Current network is EVDO revision B
     */
    public static final int NETWORK_TYPE_EVDO_B = 12;

    /**
     * Current network is LTE
     */
    public static final int NETWORK_TYPE_LTE = 13;

    /**
     * Current network is eHRPD
     */
    public static final int NETWORK_TYPE_EHRPD = 14;

    /**
     * Current network is HSPA+
     */
    public static final int NETWORK_TYPE_HSPAP = 15;

    /**
     * Current network is unknown
     */
    public static final int NETWORK_TYPE_UNKNOWN = 0;

    public int lac; //Location area code
    private int cid; //cell id
    private int psc;
    /**
     * Current signal level on the 0..31 ASU scale after clamping in onSignalStrengthsChanged; 99
     * is assigned while the radio is off, and the value is restored from preferences key "dBm" at
     * construction.
     */
    public int dBm;
    /**
     * Lowest reading since the window was last reset by resetdBm or by a zero average in
     * onSignalStrengthsChanged.
     */
    private int mindBm;
    /**
     * Highest reading since the same reset point as mindBm.
     */
    private int maxdBm;
    /**
     * Running average that halves toward each new reading; a value of 0 makes the next reading
     * restart the average, min and max.
     */
    private int avgdBm;
    /**
     * Last ServiceState from onServiceStateChanged; onSignalStrengthsChanged reads its state when
     * the reading is 99.
     */
    private ServiceState serviceState;
    private Context context;
    private String text;
    /**
     * Time of the last signal update in SystemClock.elapsedRealtime milliseconds, which counts
     * from boot and does not jump when the wall clock changes.
     */
    protected long ts;
    /**
     * "CrowdSense" preferences opened with MODE_MULTI_PROCESS; dBm is read from and written to key
     * "dBm" here.
     */
    private SharedPreferences sp;
    /**
     * Default preferences of the context, used only to read the display_cell_checkbox flag.
     */
    private SharedPreferences dsp;
    /**
     * Set once by setReceiver; the null check there stops the same receiver from being registered
     * twice.
     */
    private BroadcastReceiver receiver;
    /**
     * Latitude in degrees from the last successful lookup, or the fixed fallback value when the
     * server code is not 0.
     */
    private double cell_lat;
    /**
     * Longitude in degrees, set alongside cell_lat by displayCellInfo.
     */
    private double cell_long;
    /**
     * Cell id the stored coordinates belong to, kept as a double copy of cid.
     */
    private double cell_id;

    // mGsmSignalStrength: 2G service signal strength, ranges from 0-31 and 99 is unknown
    protected int mGsmSignalStrength;

    // mGsmBitErrorRate: Bit error rate (0-7, 99) as defined in TS 27.007 8.5
    protected int mGsmBitErrorRate;

    // mCdmaDbm: Cdma Dbm
    protected int mCdmaDbm;

    // mCdmaEcio: Cdma Ec/Io
    protected int mCdmaEcio;

    // mEvdoDbm: Evdo Dbm
    protected int mEvdoDbm;

    // mEvdoEcio: Evdo Ec/Io
    protected int mEvdoEcio;

    // mEvdoSnr: Evdo signal to noise ratio
    protected int mEvdoSnr;

    // mLteSignalStrength: LTE signal strength, ranges from 0-33, 99 is unknown
    protected int mLteSignalStrength;

    // mLteRsrp: LTE reference signal received power, ranges from {-44 to -140} dbm
    protected int mLteRsrp;

    // mLteRsrq: LTE reference signal received quality
    protected int mLteRsrq;

    // mLteRssnr: LTE signal to noise ratio, ranges 30dB
    protected int mLteRssnr;

    // mLteCqi: LTE modem reported reported signal strength, ranges from 0-13, 99 is unknown
    protected int mLteCqi;

    // mIsGsm: true if the registered network is GSM, false means 3GPP2
    protected boolean isGsm;
    /**
     * Refreshed from TelephonyManager.isNetworkRoaming only when the serving cell changes, not on
     * every callback.
     */
    protected boolean isRoaming = false;

    /**
     * Obtained once in the constructor; used for the network type, for the roaming flag and for
     * the reflective getITelephony call.
     */
    private TelephonyManager mTelephonyManager;
    private int mIndex;
    private Object result;
    /**
     * Set by onServiceStateChanged when the state is STATE_POWER_OFF and cleared on any other
     * state; while set, each signal update first forces dBm to 99 and notifies the app.
     */
    private boolean radioOff = false;
    /**
     * Latched true on any lac, cid or psc change; nothing in this class clears it, so callers
     * reset it through setCellChanged after handling the change.
     */
    private boolean cellChanged = false;


    /**
     * Instantiates the phone state listener.
     *
     * @param context the context
     */
    public PhoneState(Context context) {
        // MODE_MULTI_PROCESS makes this handle see "dBm" values written by other processes that
        // share the same preference file.
        sp = context.getSharedPreferences("CrowdSense", Context.MODE_MULTI_PROCESS);
        this.context = context;

        // Restores the last persisted level so the first signal update is compared against it; 0
        // is used when nothing has been stored yet.
        dBm = sp.getInt("dBm",0);
        mTelephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // Seeds networkTypeL so the first signal update can label the network before any
        // data-connection callback arrives.
        networkTypeL = mTelephonyManager.getNetworkType();
        dsp = PreferenceManager.getDefaultSharedPreferences(context);
        // Read once here; later changes take effect only through the static setDisplayCell.
        displayCell = dsp.getBoolean("display_cell_checkbox", false);
    }

    /**
     * Gets the internal telephony binder interface by calling TelephonyManager's declared
     * getITelephony through reflection, with access checks disabled; on any exception it logs and
     * returns null, so callers must handle null.
     */
    private IInterface getItel() {
        IInterface retval = null;
        try {
            Method m0 = Class.forName(mTelephonyManager.getClass().getName())
                    .getDeclaredMethod("getITelephony");
            m0.setAccessible(true);
            retval = (IInterface) m0.invoke(mTelephonyManager);
        } catch (Exception ex) {
            ex.printStackTrace();
            Log.e(TAG, "FATAL ERROR: could not connect to telephony subsystem");
            Log.e(TAG, "Exception object: " + ex);
        }
        return retval;
    }

    private Object introver(Object server) {
        String allClassData = "";

        try {
            if (server != null) {
                allClassData += "";
            }
            // only the first declared field and its own fields are read
            Field[] fields = server.getClass().getDeclaredFields();
            int i = 0;
            if (i < fields.length) {
                fields[i].setAccessible(true);
                String fieldData = allClassData + fields[i].getName() + "=";
                Object result2 = fields[i].get(server);
                fieldData += fields[i].get(server).toString() + ",";

                Field[] innerFields = result2.getClass().getDeclaredFields();

                for (int j = 0; j < innerFields.length; j++) {
                    innerFields[j].setAccessible(true);
                    fieldData = fieldData + innerFields[j].getName() + "=";
                    innerFields[j].get(result2);
                    fieldData += innerFields[j].get(result2).toString() + ",";
                }

            }


            // now get all the methods
            Method[] temp_methods = server.getClass().getDeclaredMethods();
            for (int methodIndex = 0; methodIndex < temp_methods.length; methodIndex++) {
                temp_methods[methodIndex].setAccessible(true);

                Method method = temp_methods[methodIndex];
                // get the method name
                String methodName = temp_methods[methodIndex].getName();
                // get the method parameter(s)
                temp_methods[methodIndex].getGenericParameterTypes();
                // get the method return type
                temp_methods[methodIndex].getGenericReturnType();

                // get the method annotations
                temp_methods[methodIndex].getParameterAnnotations();

                // Using simple methods
                if (methodName.equals("xgetBand")) {
                    method.setAccessible(true);
                    Object[] arglist = {0, 0};
                    result = method.invoke(server, null);
                }
                if (methodName.equals("getQosStatus")) {
                    method.setAccessible(true);
                    Object[] arglist = {0};
                    result = method.invoke(server, arglist);
                }
                if (methodName.equals("getLastError")) {
                    method.setAccessible(true);
                    Object[] arglist = {0};
                    result = method.invoke(server, null);
                    Log.e(TAG, "getLastError " + (Integer) result);
                }
                if (methodName.equals("invokeOemRilRequestRaw")) {
                    byte[] bytesEnable = {1, 0, 0, 0, 0, 0, 0, 0};
                    byte[] bytesCid = new BigInteger("010300060001", 16).toByteArray();
                    byte[] bytesSel = new BigInteger("5155414c434f4d4d", 16).toByteArray();
                    byte[] bytesIP = new BigInteger("ee03080004000000", 16).toByteArray();
                    byte[] bytesIP2 = new BigInteger("0101000804000001", 16).toByteArray();
                    byte[] bytesP = new BigInteger("120a0004", 16).toByteArray();

                    byte[] bytesPass = new byte[16];

                    bytesPass[8] = 1;
                    for (int k = 0; k < 8; k++) {
                        bytesPass[k] = bytesSel[k];
                    }
                    method.setAccessible(true);
                }

                Log.e(TAG, "listSignalFields " + methodName);

            }
        } catch (SecurityException e) {
            allClassData = "";
            Log.e(TAG, "SecurityException " + e);
        } catch (Exception e2) {
            allClassData = "";
            while (true)
                Log.e(TAG, "LocalException " + e2);
        }
        return allClassData;
    }

    /**
     * Registers at most one receiver for "android.intent.action.SIG_STR" on the stored context;
     * each matching broadcast copies its extras into the per-technology fields, and a missing key
     * yields 0, or false for isGsm, because of the Bundle getter defaults.
     */
    private void setReceiver(final PhoneState phoneState) {
        if (receiver == null) {

            receiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // The action is compared before the extras are read, so other intents
                    // delivered to this receiver leave the fields unchanged.
                    if (intent != null && intent.getAction().equals("android.intent.action.SIG_STR")) {
                        Bundle extras = intent.getExtras();
                        if (extras != null) {
                            setmGsmSignalStrength(extras.getInt("GsmSignalStrength"));
                            setmGsmBitErrorRate(extras.getInt("GsmBitErrorRate"));
                            setmCdmaDbm(extras.getInt("CdmaDbm"));
                            setmCdmaEcio(extras.getInt("CdmaEcio"));
                            setmEvdoDbm(extras.getInt("EvdoDbm"));
                            setmEvdoEcio(extras.getInt("EvdoEcio"));
                            setmEvdoSnr(extras.getInt("EvdoSnr"));
                            setmLteSignalStrength(extras.getInt("LteSignalStrength"));
                            setmLteRsrp(extras.getInt("LteRsrp"));
                            setmLteRsrq(extras.getInt("LteRsrq"));
                            setmLteRssnr(extras.getInt("LteRssnr"));
                            setmLteCqi(extras.getInt("LteCqi"));
                            setGsm(extras.getBoolean("isGsm"));
                        }
                    }
                }
            };

            IntentFilter intentFilter = new IntentFilter("android.intent.action.SIG_STR");
            context.registerReceiver(receiver, intentFilter);
        }
    }

    public int getmGsmSignalStrength() {
        return mGsmSignalStrength;
    }

    public void setmGsmSignalStrength(int mGsmSignalStrength) {
        this.mGsmSignalStrength = mGsmSignalStrength;
    }

    public int getmGsmBitErrorRate() {
        return mGsmBitErrorRate;
    }

    public void setmGsmBitErrorRate(int mGsmBitErrorRate) {
        this.mGsmBitErrorRate = mGsmBitErrorRate;
    }

    public int getmCdmaDbm() {
        return mCdmaDbm;
    }

    public void setmCdmaDbm(int mCdmaDbm) {
        this.mCdmaDbm = mCdmaDbm;
    }

    public int getmCdmaEcio() {
        return mCdmaEcio;
    }

    public void setmCdmaEcio(int mCdmaEcio) {
        this.mCdmaEcio = mCdmaEcio;
    }

    public int getmEvdoDbm() {
        return mEvdoDbm;
    }

    public void setmEvdoDbm(int mEvdoDbm) {
        this.mEvdoDbm = mEvdoDbm;
    }

    public int getmEvdoEcio() {
        return mEvdoEcio;
    }

    public void setmEvdoEcio(int mEvdoEcio) {
        this.mEvdoEcio = mEvdoEcio;
    }

    public int getmEvdoSnr() {
        return mEvdoSnr;
    }

    public void setmEvdoSnr(int mEvdoSnr) {
        this.mEvdoSnr = mEvdoSnr;
    }

    public int getmLteSignalStrength() {
        return mLteSignalStrength;
    }

    public void setmLteSignalStrength(int mLteSignalStrength) {
        this.mLteSignalStrength = mLteSignalStrength;
    }

    public int getmLteRsrp() {
        return mLteRsrp;
    }

    public void setmLteRsrp(int mLteRsrp) {
        this.mLteRsrp = mLteRsrp;
    }

    public int getmLteRsrq() {
        return mLteRsrq;
    }

    public void setmLteRsrq(int mLteRsrq) {
        this.mLteRsrq = mLteRsrq;
    }

    public int getmLteRssnr() {
        return mLteRssnr;
    }

    public void setmLteRssnr(int mLteRssnr) {
        this.mLteRssnr = mLteRssnr;
    }

    public int getmLteCqi() {
        return mLteCqi;
    }

    public void setmLteCqi(int mLteCqi) {
        this.mLteCqi = mLteCqi;
    }

    public boolean isGsm() {
        return isGsm;
    }

    public void setGsm(boolean isGsm) {
        this.isGsm = isGsm;
    }

    public boolean isDisplayCell() {
        return displayCell;
    }

    /**
     * Static setter, so the change applies to every instance and gates the lookup in
     * onCellLocationChanged from the next cell change onward.
     */
    public static void setDisplayCell(boolean displayCell) {
        PhoneState.displayCell = displayCell;
    }

    public double getCell_lat() {
        return cell_lat;
    }

    public void setCell_lat(double cell_lat) {
        this.cell_lat = cell_lat;
    }

    public double getCell_long() {
        return cell_long;
    }

    public void setCell_long(double cell_long) {
        this.cell_long = cell_long;
    }

    public double getCell_id() {
        return cell_id;
    }

    public void setCell_id(double cell_id) {
        this.cell_id = cell_id;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    /**
     * Gets the location area code.
     *
     * @return the lac
     */
    public int getLac() {
        return lac;
    }

    /**
     * Gets the strength.
     *
     * @return the strength
     */
    public int getdBm() {
        return dBm;
    }


    public int getMindBm() {
        return mindBm;
    }

    public int getMaxdBm() {
        return maxdBm;
    }

    /**
     * Starts a new measurement window by collapsing min, max and average to the current level; for
     * example, with dBm 14 all three become 14.
     */
    public void resetdBm() {
        this.maxdBm = dBm;
        this.mindBm = dBm;
        this.avgdBm = dBm;
    }

    /**
     * Gets the cell identifier.
     *
     * @return the cid
     */
    public int getCid() {
        return cid;
    }

    public int getPsc() {
        return psc;
    }

    /**
     * Gets the avgdBm.
     */
    public int getAvgdBm() {
        return avgdBm;
    }

    public void setAvgdBm(int avgdBm) {
        this.avgdBm = avgdBm;
    }

    /**
     * Gets the technology string.
     *
     * @return "state:networkType" of the data connection, or "unknown"
     */
    public String getTech() {
        return tech;
    }

    public void setTech(String tech) {
        PhoneState.tech = tech;
    }

    /**
     * Checks if is roaming.
     *
     * @return true, if is roaming
     */
    public boolean isRoaming() {
        return isRoaming;
    }

    public ServiceState getServiceState() {
        return serviceState;
    }

    /**
     * Maps a network type code to a label in text, for example 13 to "LTE" and 15 to "HSPA+"; 0
     * gives "0", and any code outside 0..15, including the initial -1, leaves text unchanged.
     */
    private void setNetworkType(int s) {
        if (s == NETWORK_TYPE_UNKNOWN) //0
            setText("0");
        else if (s == NETWORK_TYPE_GPRS) // 1
            setText("GPRS");
        else if (s == NETWORK_TYPE_EDGE) // 2
            setText("EDGE");
        else if (s == NETWORK_TYPE_UMTS) // 3
            setText("UMTS");
        else if (s == NETWORK_TYPE_HSDPA) // 8
            setText("HSDPA");
        else if (s == NETWORK_TYPE_CDMA) // 4
            setText("CDMA");
        else if (s == NETWORK_TYPE_EVDO_0) //5
            setText("EVDO 0");
        else if (s == NETWORK_TYPE_EVDO_A) //6
            setText("EVDO A");
        else if (s == NETWORK_TYPE_1xRTT) //7
            setText("1xRTT");
        else if (s == NETWORK_TYPE_HSUPA) //9
            setText("HSUPA");
        else if (s == NETWORK_TYPE_HSPA) //10
            setText("HSPA");
        else if (s == NETWORK_TYPE_IDEN) //11
            setText("IDEN");
        else if (s == NETWORK_TYPE_EVDO_B) //12
            setText("EVDO B");
        else if (s == NETWORK_TYPE_LTE) //13
            setText("LTE");
        else if (s == NETWORK_TYPE_EHRPD) //14
            setText("EHRPD");
        else if (s == NETWORK_TYPE_HSPAP) //15
            setText("HSPA+");
    }

    /**
     * Posts cid and lac to the lookup server and stores the returned coordinates in cell_lat,
     * cell_long and cell_id; returns true only when the response status code is 0, and lets I/O
     * errors propagate to AsyncHttpCellTask.
     */
    private boolean displayCellInfo(int cid, int lac) throws Exception {
        boolean ret = true;
        // Permits all operations for the calling thread's StrictMode policy, so the network I/O
        // below is not rejected by a stricter policy that is already active on that thread.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);
        HttpURLConnection httpConn = (HttpURLConnection) new URL(Common.serverUrl("https://www.google.com/glm/mmap")).openConnection();
        // POST with both output and input enabled, because the request body is written by
        // WriteData and the binary reply is then read from the same connection.
        httpConn.setRequestMethod("POST");
        httpConn.setDoOutput(true);
        httpConn.setDoInput(true);
        httpConn.connect();

        //Write
        OutputStream outputStream = httpConn.getOutputStream();
        WriteData(outputStream, cid, lac);

        //Read
        DataInputStream dataInputStream = new DataInputStream(httpConn.getInputStream());

        // The reply begins with a short and a byte that are skipped, followed by an int status
        // code, where 0 means coordinates follow.
        dataInputStream.readShort();
        dataInputStream.readByte();
        int code = dataInputStream.readInt();
        if (code == 0) {

            // Coordinates arrive as integers in millionths of a degree, so a value of 48856613
            // becomes 48.856613.
            double lat = dataInputStream.readInt() / 1000000D;
            double lon = dataInputStream.readInt() / 1000000D;
            // Two more ints and a UTF string follow the coordinates; they are read only to consume
            // the record.
            dataInputStream.readInt();
            dataInputStream.readInt();
            dataInputStream.readUTF();

            cell_lat = lat;
            cell_long = lon;
            cell_id = cid;
        } else {
            // On a non-zero status code, fixed coordinates are stored for this cid and false is
            // returned, so callers can tell the stored position did not come from the server.
            cell_lat = 90;
            cell_long = 2.156;
            cell_id = cid;
            ret = false;
        }
        httpConn.disconnect();
        return ret;
    }

    /**
     * Writes the binary request body in big-endian order through DataOutputStream; each writeUTF
     * emits a two-byte length followed by modified UTF-8, so the field order and widths here make
     * up the whole request layout.
     */
    private void WriteData(OutputStream outputStream, int cid, int lac) throws IOException {
        DataOutputStream dataOutputStream = new DataOutputStream(outputStream);

        dataOutputStream.writeShort(21);
        dataOutputStream.writeLong(0);
        dataOutputStream.writeUTF("de");
        dataOutputStream.writeUTF("Android");
        dataOutputStream.writeUTF("1.3.1");
        dataOutputStream.writeUTF("Web");
        dataOutputStream.writeByte(27);
        dataOutputStream.writeInt(0);
        dataOutputStream.writeInt(0);
        dataOutputStream.writeInt(3);
        dataOutputStream.writeUTF("");

        // cid and lac are the only fields that vary between requests; everything before and after
        // them is constant.
        dataOutputStream.writeInt(cid);
        dataOutputStream.writeInt(lac);

        dataOutputStream.writeInt(0);
        dataOutputStream.writeInt(0);
        dataOutputStream.writeInt(0);
        dataOutputStream.writeInt(0);
        // Flushes so the buffered request bytes reach the connection before the reply is read from
        // its input stream.
        dataOutputStream.flush();
    }


    /*
     * (non-Javadoc)
     *
     * @see android.os.Parcelable#describeContents()
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /*
     * (non-Javadoc)
     *
     * @see android.os.Parcelable#writeToParcel(android.os.Parcel, int)
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
    }

    /*
     * (non-Javadoc)
     *
     * @see
     * android.telephony.PhoneStateListener#onCellLocationChanged(android.telephony
     * .CellLocation)
     */
    @Override
    public void onCellLocationChanged(CellLocation location) {
        try {
            // The cast assumes a GSM-style location; any other CellLocation type throws
            // ClassCastException, which the catch below logs, leaving lac, cid and psc unchanged.
            GsmCellLocation gsmLocation = (GsmCellLocation) location;
            // Acts only when at least one of lac, cid or psc differs, so repeated callbacks for
            // the same cell neither reset the roaming flag nor start another lookup.
            if (lac != gsmLocation.getLac()
                    || cid != gsmLocation.getCid()
                    || psc != gsmLocation.getPsc()) {
                cid = gsmLocation.getCid();
                psc = gsmLocation.getPsc();
                lac = gsmLocation.getLac();

                if (mTelephonyManager != null) {
                    isRoaming = mTelephonyManager.isNetworkRoaming();
                }
                cellChanged = true;

                if (displayCell) {

                    // Passes cid and lac as the two Integer parameters that AsyncHttpCellTask
                    // reads by position, so the HTTP round trip runs on a background thread.
                    new AsyncHttpCellTask().execute(cid, lac);
                }

            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, e.getMessage());
        }
    }

    public boolean isCellChanged() {
        return cellChanged;
    }

    /**
     * Callers use this to acknowledge a cell change, since onCellLocationChanged only ever sets
     * the flag to true.
     */
    public void setCellChanged(boolean cellChanged) {
        this.cellChanged = cellChanged;
    }

    @Override
    public void onDataConnectionStateChanged(int state, int networkType) {
        // Updates the shared static type first, so both the tech string and the text label use it;
        // for example, state 2 with type 13 gives tech "2:13" and text "LTE".
        networkTypeL = networkType;
        this.setTech(state + ":" + networkTypeL);
        this.setNetworkType(networkTypeL);
        super.onDataConnectionStateChanged(state, networkType);
    }

    @Override
    public void onServiceStateChanged(ServiceState state) {
        serviceState = state;
        // Hands the operator's long alphabetic name to the object returned by
        // CrowdSenseService.getSr on every service-state change.
        CrowdSenseService.getSr().setOpName(state.getOperatorAlphaLong());
        // When the radio is powered off, the level becomes 99 and, if broadcasts are wanted, is
        // committed synchronously to key "dBm" so other processes reading the shared preferences
        // see it.
        if (state.getState() == ServiceState.STATE_POWER_OFF) {
            dBm = 99;
            if (CrowdSenseService.broadcastsWanted)
                sp.edit().putInt("dBm", dBm).commit();
            radioOff = true;
        } else {
            radioOff = false;
        }
        // The app is notified on every service-state change while broadcasts are wanted, whether
        // or not the level changed.
        if (CrowdSenseService.broadcastsWanted) {
            Log.d("SIGNALMAP", "SendToApp on serviceState change phone");
            CrowdSenseService.instance.sendToApp(null);
        }
        super.onServiceStateChanged(state);
    }

    @Override
    public void onSignalStrengthsChanged(SignalStrength signalStrength) {
        // The timestamp is taken before any filtering, so ts marks the arrival of every update,
        // including ones that leave dBm unchanged.
        setTs(SystemClock.elapsedRealtime());

        // While the radio is flagged off, dBm is forced to 99 and the app is notified, but
        // processing continues with the new reading, which may then replace that 99.
        if (radioOff) {
            dBm = 99;
            if (CrowdSenseService.broadcastsWanted) {
                Log.d("SIGNALMAP", "sendToApp onSignalStrengthsChanged radioOff");
                CrowdSenseService.instance.sendToApp(null);
            }
        }
        // The GSM value, on the 0..31 scale with 99 for unknown, is the first candidate.
        int newdBm = signalStrength.getGsmSignalStrength();
        // Refreshes the text label from the last known network type on every update.
        setNetworkType(networkTypeL);

        /*
         * value: 0..31, 99 is unknown
		 */
        if (signalStrength.isGsm() && (newdBm > 31 || newdBm <= 0)) {
            // Reached when the reading is GSM-typed but its GSM value is 0 or above 31 (for
            // example 99); the candidate starts at 0 and the public SignalStrength getters are
            // tried instead.
            newdBm = 0;

            //- здесь смотрим аксесс методы, может и здесь lte уровень
            Method[] ms = null;

            int len = 0;
            try {
                // getMethods returns the public methods, including inherited ones, in no
                // particular order, so which of the getters below is tried first, and therefore
                // which one wins, can vary.
                ms = SignalStrength.class.getMethods();
                len = ms.length;
            } catch (SecurityException e) {
				/* ничего не делается */
            } catch (IllegalArgumentException i) {
                i.printStackTrace();
            }

            // len stays 0 when reading the method list failed, which skips the scan and keeps the
            // candidate at 0.
            for (int i = 0; i < len; i++) {
                try {

                    Method method = ms[i];
                    if (method.getName().equals("getDbm")) {

                        try {
                            method.setAccessible(true);
                            int canNewdBm = (int) method.invoke(signalStrength);
                            // Converts a negative dBm result to ASU, for example -85 becomes
                            // (−85+113)/2 = 14; results of -2 or above pass through unchanged, so
                            // a getter that already returns ASU keeps its value.
                            canNewdBm = dBm2Asu(canNewdBm);
                            // Only a result in 1..31 is accepted, and the break ends the scan at
                            // the first such getter; 0 or an out-of-range value lets the scan
                            // continue.
                            if (canNewdBm < 32 && canNewdBm > 0) {
                                newdBm = canNewdBm;
                                break;
                            }
                        } catch (SecurityException e) {
                            e.printStackTrace();
                        } catch (IllegalArgumentException e) {
                            e.printStackTrace();
                        } catch (IllegalAccessException e) {
                            e.printStackTrace();
                        } catch (InvocationTargetException e) {
                            e.printStackTrace();
                        }
                    }

                    if (method.getName().equals("getAsuLevel")) {

                        try {
                            method.setAccessible(true);
                            int canNewdBm = (int) method.invoke(signalStrength);
                            // getAsuLevel results are usually already ASU and pass through the
                            // conversion unchanged, unless they are below -2.
                            canNewdBm = dBm2Asu(canNewdBm);
                            if (canNewdBm < 32 && canNewdBm > 0) {
                                newdBm = canNewdBm;
                                break;
                            }
                        } catch (SecurityException e) {
                            e.printStackTrace();
                        } catch (IllegalArgumentException e) {
                            e.printStackTrace();
                        } catch (IllegalAccessException e) {
                            e.printStackTrace();
                        } catch (InvocationTargetException e) {
                            e.printStackTrace();
                        }
                    }

                    if (method.getName().equals("getLteSignalStrength")) {

                        try {
                            method.setAccessible(true);
                            int canNewdBm = (int) method.invoke(signalStrength);
                            // Same acceptance rule as getDbm: the first converted value in 1..31
                            // ends the scan.
                            canNewdBm = dBm2Asu(canNewdBm);
                            if (canNewdBm < 32 && canNewdBm > 0) {
                                newdBm = canNewdBm;
                                break;
                            }
                        } catch (SecurityException e) {
                            e.printStackTrace();
                        } catch (IllegalArgumentException e) {
                            e.printStackTrace();
                        } catch (IllegalAccessException e) {
                            e.printStackTrace();
                        } catch (InvocationTargetException e) {
                            e.printStackTrace();
                        }

                    }

                    if (method.getName().equals("getLteRssi")) {

                        try {
                            method.setAccessible(true);
                            int canNewdBm = (int) method.invoke(signalStrength);
                            // An RSSI returned in negative dBm is mapped to ASU before the 1..31
                            // check, for example -73 becomes 20.
                            canNewdBm = dBm2Asu(canNewdBm);
                            if (canNewdBm < 32 && canNewdBm > 0) {
                                newdBm = canNewdBm;
                                break;
                            }
                        } catch (SecurityException e) {
                            e.printStackTrace();
                        } catch (IllegalArgumentException e) {
                            e.printStackTrace();
                        } catch (IllegalAccessException e) {
                            e.printStackTrace();
                        } catch (InvocationTargetException e) {
                            e.printStackTrace();
                        }

                    }

                    if (method.getName().equals("getLteRsrp")) {

                        try {
                            method.setAccessible(true);
                            int canNewdBm = (int) method.invoke(signalStrength);
                            // RSRP uses the same formula, for example -105 becomes (−105+113)/2 =
                            // 4; values below -113 go negative and are clamped to 0, which is then
                            // rejected by the 1..31 check.
                            canNewdBm = dBm2Asu(canNewdBm);
                            if (canNewdBm < 32 && canNewdBm > 0) {
                                newdBm = canNewdBm;
                                break;
                            }
                        } catch (SecurityException e) {
                            e.printStackTrace();
                        } catch (IllegalArgumentException e) {
                            e.printStackTrace();
                        } catch (IllegalAccessException e) {
                            e.printStackTrace();
                        } catch (InvocationTargetException e) {
                            e.printStackTrace();
                        }

                    }


                    // Used only when the raw GSM strength is exactly 99: the bar count is mapped
                    // to a representative level (4→18, 3→9, 2→3, 1→1, anything else→99). There is
                    // no break here, so a later getter in the scan can still replace this value.
                    if (method.getName().equals("getGsmSignalBar")) {
                        try {
                            method.setAccessible(true);
                            int canNewdBm = (int) method.invoke(signalStrength);
                            if (signalStrength.getGsmSignalStrength() == 99) {
                                if (canNewdBm == 4) {
                                    newdBm = 18;
                                } else if (canNewdBm == 3) {
                                    newdBm = 9;
                                } else if (canNewdBm == 2) {
                                    newdBm = 3;
                                } else if (canNewdBm == 1) {
                                    newdBm = 1;
                                } else {
                                    newdBm = 99;
                                }
                            }

                        } catch (SecurityException e) {
                            e.printStackTrace();
                        } catch (IllegalArgumentException e) {
                            e.printStackTrace();
                        } catch (IllegalAccessException e) {
                            e.printStackTrace();
                        } catch (InvocationTargetException e) {
                            e.printStackTrace();
                        }

                    }

                } catch (SecurityException e) {
                    e.printStackTrace();
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                }

            }
        }
        // An unknown reading while in service with the screen off keeps the previous level, so
        // readings taken while the screen is off do not overwrite it with 99.
        if (newdBm == 99 && serviceState.getState() == ServiceState.STATE_IN_SERVICE) {
            PowerManager pm = (PowerManager) context.getSystemService(
                    Context.POWER_SERVICE);
            boolean isScreenOn = pm.isScreenOn();

            if (!isScreenOn) {
                newdBm = dBm;
            }
        }

        // Clamps the candidate to at most 31 and to no less than -1, which is kept as it is; for
        // example -5 becomes 0 and 40 becomes 31.
        if (newdBm < -1) {
            newdBm = 0;
        }
        if (newdBm > 31) {
            newdBm = 31;
        }

        // The app is notified only when the level actually changes, and dBm is assigned after the
        // notification call.
        if (newdBm != dBm) {
            if (CrowdSenseService.broadcastsWanted) {
                Log.d("SIGNALMAP", "sendToApp onSignalStrengthsChanged newdBM:" + newdBm + " dBm:" + dBm);
                CrowdSenseService.instance.sendToApp(null);
            }
            dBm = newdBm;
        }

        // Halving average with integer division: an average of 15 and a reading of 10 give 12. An
        // average of 0 restarts the window, setting avg, min and max to the reading.
        if (getAvgdBm() != 0) {
            setAvgdBm((getAvgdBm() + newdBm) / 2);
        } else {
            setAvgdBm(newdBm);
            mindBm = newdBm;
            maxdBm = newdBm;
        }

        // These checks widen the range after the average step, so in a restarted window they never
        // fire on the first reading.
        if (newdBm < mindBm)
            mindBm = newdBm;

        if (newdBm > maxdBm)
            maxdBm = newdBm;

        super.onSignalStrengthsChanged(signalStrength);

    }

    // converts a dBm value (below -2) to the 0..31 ASU scale; other values pass through
    private int dBm2Asu(int newdBm) {
        // Only values below -2 are treated as dBm: for example -113 maps to 0, -51 maps to 31, and
        // -40 maps to 36, which is clamped to 31.
        if (newdBm < -2) {
            newdBm = (newdBm + 113) / 2;
            newdBm = Math.round(newdBm);
            if (newdBm < 0) {
                newdBm = 0;
            }
            if (newdBm > 31) {
                newdBm = 31;
            }
        }
        return newdBm;
    }

    @Override
    public String toString() {
        // Includes the context, both preference objects and the receiver through their own
        // toString, so the output depends on those types.
        return "PhoneState [" +
                "sp=" + sp +
                ", c=" + context +
                ", ts=" + ts +
                ", lac=" + lac +
                ", cid=" + cid +
                ", psc=" + psc +
                ", dBm=" + dBm +
                ", mindBm=" + mindBm +
                ", maxdBm=" + maxdBm +
                ", avgdBm=" + avgdBm +
                ", serviceState=" + serviceState +
                ", text=" + text +
                ", dsp=" + dsp +
                ", receiver=" + receiver +
                ", mGsmSignalStrength=" + mGsmSignalStrength +
                ", mGsmBitErrorRate=" + mGsmBitErrorRate +
                ", mCdmaDbm=" + mCdmaDbm +
                ", mCdmaEcio=" + mCdmaEcio +
                ", mEvdoDbm=" + mEvdoDbm +
                ", mEvdoEcio=" + mEvdoEcio +
                ", mEvdoSnr=" + mEvdoSnr +
                ", mLteSignalStrength=" + mLteSignalStrength +
                ", mLteRsrp=" + mLteRsrp +
                ", mLteRsrq=" + mLteRsrq +
                ", mLteRssnr=" + mLteRssnr +
                ", mLteCqi=" + mLteCqi +
                ", isGsm=" + isGsm +
                ", isRoaming=" + isRoaming +
                ", m=" + mIndex +
                ", result=" + result +
                ", radioOff=" + radioOff +
                ", cellChanged=" + cellChanged +
                "]";
    }

    /**
     * These overrides only delegate to the base listener and do not touch this class's state.
     */
    @Override
    public void onCallForwardingIndicatorChanged(boolean cfi) {
        super.onCallForwardingIndicatorChanged(cfi);
    }

    @Override
    public void onCallStateChanged(int state, String incomingNumber) {
        super.onCallStateChanged(state, incomingNumber);
    }

    @Override
    public void onDataActivity(int direction) {
        super.onDataActivity(direction);
    }

    @Override
    public void onDataConnectionStateChanged(int state) {
        super.onDataConnectionStateChanged(state);
    }

    @Override
    public void onMessageWaitingIndicatorChanged(boolean mwi) {
        super.onMessageWaitingIndicatorChanged(mwi);
    }

    public long getTs() {
        return ts;
    }

    /**
     * Called with SystemClock.elapsedRealtime at the start of every signal update, so ts is
     * comparable only with other elapsedRealtime values.
     */
    public void setTs(long ts) {
        this.ts = ts;
    }

    /**
     * Runs displayCellInfo off the main thread with params[0] as cid and params[1] as lac; it
     * needs both parameters, and any exception, including a network failure, is logged and turns
     * into a false result.
     */
    public class AsyncHttpCellTask extends AsyncTask<Integer, Void, Boolean> {
        @Override
        protected Boolean doInBackground(Integer... params) {
            boolean responseCode = false;
            try {
                // The boolean from displayCellInfo is returned unchanged; the coordinates
                // themselves are already stored on the outer PhoneState by then.
                responseCode = displayCellInfo(params[0], params[1]);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return responseCode;
        }

    }
}

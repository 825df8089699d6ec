package com.quasara.crowdsense.net;

import android.app.Application;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.provider.Settings;

import com.quasara.crowdsense.common.Utils;
import com.quasara.crowdsense.db.NetInfoRecord;
import com.quasara.crowdsense.objects.CellGeoPoint;
import com.quasara.crowdsense.service.CSLPoint;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.shadows.ShadowWifiInfo;

import java.net.InetAddress;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** NetInfo over the shadowed Wi-Fi and connectivity managers, Utils.isModeAirplaneOn and E6 coordinates. */
@RunWith(RobolectricTestRunner.class)
public class NetInfoTest {

	private Application app;
	private WifiManager wifi;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		wifi = app.getSystemService(WifiManager.class);
		WifiInfo info = ShadowWifiInfo.newInstance();
		// The shadow takes an InetAddress; NetInfo must render its four bytes in dotted order.
		shadowOf(info).setInetAddress(InetAddress.getByAddress(new byte[] {(byte) 192, (byte) 168, 0, 1}));
		shadowOf(info).setSSID("home");
		shadowOf(info).setBSSID("aa:bb:cc:dd:ee:ff");
		shadowOf(info).setLinkSpeed(54);
		shadowOf(info).setRssi(-60);
		shadowOf(wifi).setConnectionInfo(info);
	}

	@Test
	public void connectedWifiAddressSsidLinkSpeedAndRssi() {
		NetInfo n = new NetInfo(app);
		assertEquals("192.168.0.1", n.getWifiIpAddress());
		// The SSID comes back with the surrounding quotes WifiInfo reports, and NetInfo keeps
		// them.
		assertEquals("\"home\"", n.getWiFiSSID());
		assertEquals(54, n.getLinkSpeed());
		assertEquals(-60, n.getRssi());
	}

	@Test
	public void accessPointsAreNormalisedAndOnlyConnectedOneGetsLinkSpeed() {
		List<ScanResult> scan = Arrays.asList(
				ShadowScanResult.newInstance("it's \"q\"", "AA:BB:CC:DD:EE:FF", "[WPA2]", -40, 2412),
				ShadowScanResult.newInstance("", "11:22:33:44:55:66", "", -70, 5180));
		shadowOf(wifi).setScanResults(scan);
		NetInfo n = new NetInfo(app);
		List<NetInfoRecord> aps = n.getWiFiAPs(true);
		assertEquals(2, aps.size());
		NetInfoRecord a = aps.get(0), b = aps.get(1);
		// Apostrophes and double quotes in a scanned SSID become dollar signs.
		assertEquals("it$s $q$", a.getWiFiSSID());
		assertEquals("[WPA2]", a.getNetworkType());
		assertEquals(-40, a.getRssi());
		// Only the access point whose BSSID matches the connection gets its link speed; the match
		// ignores case, since the scan gives upper-case AA:BB:… and the connection lower-case
		// aa:bb:….
		assertEquals(54, a.getLinkSpeed());
		// An empty SSID is stored as Empty and empty capabilities as Open; this unmatched network
		// gets link speed 0.
		assertEquals("Empty", b.getWiFiSSID());
		assertEquals("Open", b.getNetworkType());
		assertEquals("11:22:33:44:55:66", b.getWiFiBSSID());
		assertEquals(0, b.getLinkSpeed());
		// The JSON keeps the field order networkType, wiFiSSID, wiFiBSSID, frequency, linkSpeed,
		// rssi, with the normalised values.
		assertEquals("[{\"networkType\":\"[WPA2]\",\"wiFiSSID\":\"it$s $q$\",\"wiFiBSSID\":\"AA:BB:CC:DD:EE:FF\","
				+ "\"frequency\":2412,\"linkSpeed\":54,\"rssi\":-40},{\"networkType\":\"Open\",\"wiFiSSID\":\"Empty\","
				+ "\"wiFiBSSID\":\"11:22:33:44:55:66\",\"frequency\":5180,\"linkSpeed\":0,\"rssi\":-70}]", n.toJson());
	}

	@Test
	public void internetCheckAndNetworkTypeFollowConnectivity() {
		ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
		NetworkInfo mobileOn = net(ConnectivityManager.TYPE_MOBILE, true), wifiOn = net(ConnectivityManager.TYPE_WIFI, true);
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, net(ConnectivityManager.TYPE_MOBILE, false));
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifiOn);
		// checkInternet is true when either the Wi-Fi or the mobile entry is connected;
		// getCurrentNetworkType follows the active network.
		shadowOf(cm).setActiveNetworkInfo(wifiOn);
		NetInfo n = new NetInfo(app);
		assertTrue(n.checkInternet());
		assertEquals(ConnectivityManager.TYPE_WIFI, n.getCurrentNetworkType());
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, net(ConnectivityManager.TYPE_WIFI, false));
		// The shadow changes after construction and the result follows, so NetInfo asks the
		// connectivity manager on each call.
		assertFalse(n.checkInternet());
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, mobileOn);
		shadowOf(cm).setActiveNetworkInfo(mobileOn);
		assertTrue(n.checkInternet());
		assertEquals(ConnectivityManager.TYPE_MOBILE, n.getCurrentNetworkType());
		// no connection at all, then a Wi-Fi-only device
		shadowOf(cm).setActiveNetworkInfo(null);
		// With no active network the type comes back as 0.
		assertEquals(0, n.getCurrentNetworkType());
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifiOn);
		// A device with no mobile entry at all still reports internet through a connected Wi-Fi
		// entry.
		assertTrue(n.checkInternet());
	}

	private static NetworkInfo net(int type, boolean on) {
		// Builds a NetworkInfo whose detailed and plain states both say connected or both
		// disconnected, with subtype 0 and available true.
		return ShadowNetworkInfo.newInstance(on ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
				type, 0, true, on ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
	}

	@Test
	public void airplaneModeReadsGlobalSetting() {
		// The value is read from Settings.Global.AIRPLANE_MODE_ON, where 1 means on and 0 off.
		Settings.Global.putInt(app.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 1);
		assertTrue(Utils.isModeAirplaneOn(app));
		Settings.Global.putInt(app.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 0);
		assertFalse(Utils.isModeAirplaneOn(app));
	}

	@Test
	public void e6ValuesTruncateTowardZero() {
		CSLPoint p = new CSLPoint(41.3850649, -3.7037909);
		CellGeoPoint g = new CellGeoPoint(41.3850649, -3.7037909);
		// E6 multiplies by a million and truncates toward zero: 41.3850649 gives 41385064.9, kept
		// as 41385064, and -3.7037909 gives -3703790.9, kept as -3703790 rather than floored to
		// -3703791.
		assertEquals(41385064, p.getLatitudeE6());
		assertEquals(-3703790, p.getLongitudeE6());
		assertEquals(41385064, g.getLatitudeE6());
		assertEquals(-3703790, g.getLongitudeE6());
	}
}

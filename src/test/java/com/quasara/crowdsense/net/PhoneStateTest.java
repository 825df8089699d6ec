/*
 * Checks PhoneState, the telephony listener. Signal callbacks become ASU values with a minimum,
 * maximum and average. Service-state changes set the operator on CrowdSenseService's shared record
 * and, on power off, store 99 in the CrowdSense preferences for later instances. Cell-location
 * changes look the cell up over HTTP at the server named by the crowdsense.server property when
 * display_cell_checkbox is on. lte and state are public so RecordingServiceTest can reuse them,
 * and tearDown resets the static display-cell and broadcast switches and stops the server.
 */
package com.quasara.crowdsense.net;

import android.app.Application;
import android.preference.PreferenceManager;
import android.telephony.CellInfo;
import android.telephony.ServiceState;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;

import com.quasara.crowdsense.service.CrowdSenseService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.CellSignalStrengthLteBuilder;
import org.robolectric.shadows.SignalStrengthBuilder;

import java.io.File;
import java.util.Collections;
import java.util.concurrent.TimeUnit;

import standin.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

/** PhoneState: signal readings (ASU, window, radio off, network type) and the cell lookup. */
@RunWith(RobolectricTestRunner.class)
public class PhoneStateTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private StandInServer server;

	/** An LTE reading whose only value is its RSRP in dBm (CellInfo.UNAVAILABLE: no reading). */
	public static SignalStrength lte(int rsrp) {
		// Robolectric's builders give a SignalStrength holding one LTE cell strength with only
		// RSRP set.
		return SignalStrengthBuilder.newBuilder().setCellSignalStrengths(Collections.singletonList(
				CellSignalStrengthLteBuilder.newBuilder().setRsrp(rsrp).build())).build();
	}

	public static ServiceState state(int state) {
		ServiceState s = new ServiceState();
		s.setState(state);
		// Sets the operator name the tests later expect from CrowdSenseService.getSr().
		s.setOperatorName("Movistar", "MOV", "21407");
		return s;
	}

	@After
	public void tearDown() {
		PhoneState.setDisplayCell(false);
		CrowdSenseService.setWantBroadcasts(true);
		System.clearProperty("crowdsense.server");
		if (server != null) server.stop();
	}

	private static String read(PhoneState ps, int rsrp) {
		ps.onSignalStrengthsChanged(lte(rsrp));
		// Joins current, minimum, maximum and average, in that order, for a one-line comparison.
		return ps.getdBm() + " " + ps.getMindBm() + " " + ps.getMaxdBm() + " " + ps.getAvgdBm();
	}

	@Test
	public void readingsBecomeAsuWithMinMaxAverageAndNetworkText() {
		CrowdSenseService.setWantBroadcasts(false);
		PhoneState ps = new PhoneState(app);
		ps.onServiceStateChanged(state(ServiceState.STATE_IN_SERVICE));
		assertEquals("Movistar", CrowdSenseService.getSr().getOpName());
		assertEquals("0 0 0 0", read(ps, CellInfo.UNAVAILABLE));
		// average 0: the window restarts at this reading; (-93 + 113) / 2 = 10
		assertEquals("10 10 10 10", read(ps, -93));
		// -73 gives (-73 + 113) / 2 = 20, which raises the maximum while the minimum stays 10.
		assertEquals("20 10 20 15", read(ps, -73));
		// 35 and -13 clamp to 31 and 0
		assertEquals("31 10 31 23", read(ps, -43));
		ps.resetdBm();
		// After resetdBm, -140 gives (-140 + 113) / 2 = -13, clamped to 0: current and minimum
		// drop to 0 while the maximum of 31 is kept.
		assertEquals("0 0 31 15", read(ps, -140));
		ps.onDataConnectionStateChanged(TelephonyManager.DATA_CONNECTED, TelephonyManager.NETWORK_TYPE_LTE);
		assertEquals("LTE", ps.getText());
		// The tech text joins data state and network type, DATA_CONNECTED being 2 and
		// NETWORK_TYPE_LTE 13.
		assertEquals("2:13", ps.getTech());
	}

	@Test
	public void radioOffKeeps99ForLaterListeners() {
		ServiceController<CrowdSenseService> service = Robolectric.buildService(CrowdSenseService.class).create();
		PhoneState ps = service.get().getPhoneState();
		ps.onServiceStateChanged(state(ServiceState.STATE_IN_SERVICE));
		ps.onSignalStrengthsChanged(lte(-93));
		ps.onServiceStateChanged(state(ServiceState.STATE_POWER_OFF));
		// Power off gives 99 whatever the last reading was, clears coverage and writes 99 under
		// dBm in the CrowdSense preferences, where a new PhoneState picks it up.
		assertEquals(99, ps.getdBm());
		assertFalse(CrowdSenseService.isCovered());
		assertEquals(99, app.getSharedPreferences("CrowdSense", 0).getInt("dBm", 0));
		assertEquals(99, new PhoneState(app).getdBm());
		service.destroy();
	}

	@Test
	public void cellChangeLooksCellUpOnlyWithSettingOn() throws Exception {
		server = new StandInServer(new File(System.getProperty("stubs.dir"), "server/cells.csv")).start(0);
		System.setProperty("crowdsense.server", server.getUrl());
		GsmCellLocation cell = new GsmCellLocation();
		cell.setLacAndCid(8001, 12345);
		PhoneState off = new PhoneState(app);
		// This instance gets the change while display_cell_checkbox is still off, so it asks the
		// server nothing and keeps cell id 0.
		off.onCellLocationChanged(cell);
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("display_cell_checkbox", true).commit();
		PhoneState ps = new PhoneState(app);
		ps.onCellLocationChanged(cell);
		// The lookup runs in the background, so the test polls up to 250 times 20 ms, about five
		// seconds.
		for (int i = 0; i < 250 && ps.getCell_id() == 0; i++) {
			Thread.sleep(20);
		}
		assertEquals(12345, ps.getCell_id(), 0);
		assertEquals(41.385064, ps.getCell_lat(), 1e-9);
		assertEquals(2.173404, ps.getCell_long(), 1e-9);
		assertEquals(0, off.getCell_id(), 0);
		// the same cell again asks nothing; an unknown cell gives false and the fallback position
		ps.onCellLocationChanged(cell);
		// Runs the lookup task directly for a cell absent from the server's table; it must finish
		// within five seconds.
		assertFalse(ps.new AsyncHttpCellTask().execute(99999, 1).get(5, TimeUnit.SECONDS));
		// Two requests in all, for the first cell and for 99999; the repeated cell asked nothing.
		assertEquals(2, server.getCellRequests());
		assertEquals(90, ps.getCell_lat(), 0);
		assertEquals(2.156, ps.getCell_long(), 0);
		assertEquals(99999, ps.getCell_id(), 0);
	}
}

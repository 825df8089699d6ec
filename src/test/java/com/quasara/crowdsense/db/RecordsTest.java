/*
 * Checks how records turn into text and how DBManager's table behaves. SignalRecord.toCSV gives
 * one line of 35 quoted fields joined by semicolons, two of which hold JSON: the access point list
 * and the static CrowdSenseService.mPhonebuild, which tearDown clears. MicRecord and NetInfoRecord
 * give KML placemarks, and ProblemReportRecord reads its fields from a Bundle. The DBManager test
 * walks insert, list, delete, drop and create in that order.
 */
package com.quasara.crowdsense.db;

import android.database.Cursor;
import android.database.SQLException;
import android.os.Bundle;

import com.quasara.crowdsense.model.PhoneBuild;
import com.quasara.crowdsense.service.CrowdSenseService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;

import static org.junit.Assert.*;

/** Record serialisation (CSV, KML, JSON columns) and the DBManager table life cycle. */
@RunWith(RobolectricTestRunner.class)
public class RecordsTest {

	@After
	public void tearDown() {
		CrowdSenseService.mPhonebuild = null;
	}

	@Test
	public void signalRecordCsvKeepsColumnOrderWithConstantAndJsonColumns() throws Exception {
		SignalRecord r = new SignalRecord();
		r.setTs(1); r.setUuid("u"); r.setLatitude(41.5); r.setLongitude(2.5); r.setdBm(-80); r.setMindBm(-90);
		r.setMaxdBm(-70); r.setAvgdBm(-85); r.setOpName("op"); r.setLac(7); r.setCid(8); r.setPsc(9); r.setTech("LTE");
		r.setSpeed(1.5); r.setSatelites(4); r.setPrecision(12); r.setProvider("gps"); r.setServiceState(2);
		r.setActivity(3); r.setSndDbm(4.5); r.setPressure(5.5); r.setAmb_temperature(6.5); r.setRel_humidity(7.5);
		r.setAltitude(8.5); r.setRoaming(true); r.setDistance(12.4); r.setAdvancedMode(true); r.setmProblemType("pt");
		r.setmProblemText("tx"); r.setmDownloadSpeed("dl"); r.setmUploadSpeed("ul");
		NetInfoRecord ap = new NetInfoRecord();
		ap.setNetworkType("WPA");
		ap.setRssi(-50);
		ArrayList<NetInfoRecord> aps = new ArrayList<>();
		aps.add(ap);
		r.setmListNetInfoRecord(aps);
		CrowdSenseService.mPhonebuild = new PhoneBuild();
		// a record that went through serialisation writes the same line
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		// Writing the record out and reading it back through Java serialisation must give an
		// identical CSV line, so every field toCSV uses survives serialisation.
		new ObjectOutputStream(bytes).writeObject(r);
		String csv = ((SignalRecord) new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject()).toCSV();
		assertEquals(r.toCSV(), csv);
		// Strips the opening quote and the closing quote plus newline, then splits on the
		// quote-semicolon-quote separators; the limit of -1 keeps empty trailing fields so the
		// count stays 35.
		String[] c = csv.substring(1, csv.length() - 2).split("\";\"", -1);
		assertTrue(csv.endsWith("\"\n"));
		assertEquals(35, c.length);
		// quotes inside a quoted field are doubled
		assertTrue(c[28].startsWith("{\"\"mManufacturer\"\":") && c[28].contains("\"\"mVersion\"\":35"));
		// The phone build JSON depends on the PhoneBuild defaults, so it is swapped for a marker
		// before comparing the rest; columns 2 and 21 hold constants, 26 the access point JSON and
		// 28 the build.
		c[28] = "B";
		assertEquals("1|u|CTTI|41.5|2.5|-80|-90|-70|-85|op|7|8|9|LTE|1.5|4|12|gps|2|3|4.5|android|5.5|6.5|7.5|8.5|"
				+ "[{\"\"networkType\"\":\"\"WPA\"\",\"\"frequency\"\":0,\"\"linkSpeed\"\":0,\"\"rssi\"\":-50}]|true|B|12.4|true|pt|tx|dl|ul",
				String.join("|", c));

		CrowdSenseService.mPhonebuild = null;
		// With no phone build and an empty record, the access point column is an empty JSON array
		// and the build column and last field hold the text null; a plain split works since no
		// field here contains a semicolon.
		c = new SignalRecord().toCSV().split(";");
		assertEquals("\"[]\"", c[26]);
		assertEquals("\"null\"", c[28]);
		assertEquals("\"null\"\n", c[34]);
	}

	@Test
	public void kmlPlacemarksCarryLonLatAndDescription() {
		assertEquals("<Placemark><name>Sound dB</name><description>55.5</description>"
				+ "<Point><coordinates>2.17,41.38</coordinates></Point></Placemark>",
				new MicRecord(55.5, new Loc(41.38, 2.17), 1).toKml());
		NetInfoRecord n = new NetInfoRecord();
		n.setNetworkType("[WPA2]");
		n.setLoc(new Loc(-1.5, 3.25));
		assertEquals("<Placemark><name>SignalStrength</name><description>[WPA2]</description>"
				+ "<Point><coordinates>3.25,-1.5</coordinates></Point></Placemark>", n.toKml());
	}

	@Test
	public void problemReportCsvFromBundleWithAndWithoutKeys() {
		Bundle b = new Bundle();
		b.putLong("kReportProblemTimestamp", 5);
		b.putString("kReportProblemUuid", "u");
		b.putString("kReportProblemProblemType", "t");
		b.putString("kReportProblemProblemText", "x");
		b.putDouble("kReportProblemLat", 1.5);
		b.putDouble("kReportProblemLong", -2.5);
		assertEquals("\"5\";\"u\";\"t\";\"x\";\"1.5\";\"-2.5\"--", new ProblemReportRecord(b).toCSV());
		// Missing keys fall back to 0, null and 0.0, and the line ends in two dashes rather than a
		// newline.
		assertEquals("\"0\";\"null\";\"null\";\"null\";\"0.0\";\"0.0\"--", new ProblemReportRecord(new Bundle()).toCSV());
	}

	@Test
	public void dbManagerStoresDeletesDropsAndRecreatesTable() {
		DBManager db = new DBManager(RuntimeEnvironment.getApplication());
		db.insertItem("signal", "it's \"quoted\"");
		db.insertItem("mic", "2");
		Cursor cur = db.showItems();
		assertEquals(2, cur.getCount());
		cur.moveToFirst();
		assertEquals("signal", cur.getString(0));
		// Column 0 holds the type and column 1 the value; quotes and apostrophes come back
		// unchanged.
		assertEquals("it's \"quoted\"", cur.getString(1));
		cur.close();

		db.deleteItems();
		assertEquals(0, count(db));
		db.insertItem("a", "b");
		assertEquals(1, count(db));

		db.dropTable();
		// After the drop, insert and delete still return without an exception, while listing
		// raises SQLException until CreateTable runs.
		db.insertItem("a", "b");
		db.deleteItems();
		try {
			count(db);
			fail("table dropped");
		} catch (SQLException expected) {
		}
		db.CreateTable();
		db.insertItem("a", "b");
		assertEquals(1, count(db));
	}

	private static int count(DBManager db) {
		// try-with-resources closes the cursor once it is counted.
		try (Cursor cur = db.showItems()) {
			return cur.getCount();
		}
	}
}

/*
 * A plain holder for cell signal readings and cell identifiers; the technology name and network
 * type are static, shared by all instances.
 */
package com.quasara.crowdsense.net;

import android.telephony.ServiceState;

public class PhoneLog {

	private ServiceState serviceState;
	public int dBm;
	private int mindBm;
	private int maxdBm;
	private int avgdBm;
	private static String tech = "unknown";
	private static int networkTypeL = -1;
	private int cid; // Cell ID
	public int lac; // Location Area Code
	private int psc; 

}

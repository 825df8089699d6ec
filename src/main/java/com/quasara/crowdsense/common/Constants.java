/*
 * Fixed values shared across the app: service addresses, push registration fields, key names for
 * problem reports and stored flags, and analytics category and action pairs. The analytics fields
 * are public static but not final, so any code can reassign them at runtime; all the other fields
 * are final.
 */
package com.quasara.crowdsense.common;

public class Constants {
	public static final boolean PRE = false;
	
	/**
	 * If passed through Common.serverUrl, the path /mobileData/uploadFile stays while a configured
	 * scheme, host and port replace the ones here.
	 */
	public static final String FINAL_URL_UPLOAD = "http://services.example/mobileData/uploadFile";
    public static final String FINAL_URL_PUSH = "https://push.example/mobi_push/AppJava/rest/pushserver";
    
    /** Constantes para Push */
	public static final String PUSH_DEVICE_TYPE 			= "ANDROID";
	public static final String PUSH_APPLICATION_CODE 		= "COBERTURA_M";
	public static final String PUSH_VERSION 				= "0";
	
	/** Claves para reportar problemas */
	public static final String KEY_REPORT_PROB_TIMESTAMP 	= "kReportProblemTimestamp";
	/**
	 * The keys for one reported problem: its time, position, type, text and id.
	 */
	public static final String KEY_REPORT_PROB_LAT 			= "kReportProblemLat";
	public static final String KEY_REPORT_PROB_LONG 		= "kReportProblemLong";
	public static final String KEY_REPORT_PROB_PROBLEM_TYPE	= "kReportProblemProblemType";
	public static final String KEY_REPORT_PROB_PROBLEM_TEXT	= "kReportProblemProblemText";
	public static final String KEY_REPORT_PROB_UUID 		= "kReportProblemUuid";
	
	/** Push boolean */
	public static final String PUSH_ENABLE_BOOLEAN = "PUSH_ENABLE_BOOLEAN";
	
	public static final String SO_VERSION = "android";
	public static final String ACTUAL_DELTA_VALUE = "ACTUAL_DELTA_VALUE";
	/**
	 * These are the same strings as Common's constants of the same name, so the two are
	 * interchangeable as keys.
	 */
	public static final String REGISTRATION_COMPLETE = "REGISTRATION_COMPLETE";
    public static final String SENT_TOKEN_TO_SERVER = "SENT_TOKEN_TO_SERVER";
    public static final String KEY_PUSH_TOKEN = "KEY_PUSH_TOKEN";
    public static final String LAST_TIME_TOKEN_REFRESH = "LAST_TIME_TOKEN_REFRESH";
    public static final String TIME_START_TIMER_ADVANCED_MODE = "TIME_START_TIMER_ADVANCED_MODE";
    
    /**
     * Every analytics category below is the same string; only the action name tells the events
     * apart.
     */
    public static String GA_MM_01_CATEGORY_ID = "CTTI-Cobertura m\u00f2bil";
    public static String GA_MM_01_ACTION_ID = "OpenView_UserMeasures";
    
    public static String GA_SH_01_CATEGORY_ID = "CTTI-Cobertura m\u00f2bil";
    public static String GA_SH_01_ACTION_ID = "Share_Facebook";
    public static String GA_SH_02_CATEGORY_ID = "CTTI-Cobertura m\u00f2bil";
    public static String GA_SH_02_ACTION_ID = "Share_Gmail";
    public static String GA_SH_03_CATEGORY_ID = "CTTI-Cobertura m\u00f2bil";
    public static String GA_SH_03_ACTION_ID = "Share_Mail_Client";
    public static String GA_SH_04_CATEGORY_ID = "CTTI-Cobertura m\u00f2bil";
    public static String GA_SH_04_ACTION_ID = "Share_GooglePlus";
    public static String GA_SH_05_CATEGORY_ID = "CTTI-Cobertura m\u00f2bil";
    public static String GA_SH_05_ACTION_ID = "Share_Generic";
    
    public static String GA_ST_01_CATEGORY_ID = "CTTI-Cobertura m\u00f2bil";
    public static String GA_ST_01_ACTION_ID = "OpenView_StopApp";
    
    public static String GA_INF_01_CATEGORY_ID = "CTTI-Cobertura m\u00f2bil";
    public static String GA_INF_01_ACTION_ID = "OpenView_InfoApp";
    
}

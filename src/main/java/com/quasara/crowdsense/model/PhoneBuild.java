/*
 * Copies the device's build properties from android.os.Build into plain fields when it is
 * constructed, and gives each field a getter and a setter. Setters change only this object, so a
 * caller can override a value, for example in a report or a test, without affecting what Build
 * reports.
 */
package com.quasara.crowdsense.model;

import android.os.Build;

public class PhoneBuild {

	private String mManufacturer;
	private String mModel;
	private String mBoard;
	private String mBrand;
	private String mHardware;
	private int mVersion;
	private String mBootloader;
	private String mFingerprint;
	
	/**
	 * The values are read once, here. A later setter call overwrites only the copy held by this
	 * object.
	 */
	public PhoneBuild(){
		mManufacturer 		= android.os.Build.MANUFACTURER;
		mModel				= android.os.Build.MODEL;
		mBoard				= android.os.Build.BOARD;
		mBrand				= android.os.Build.BRAND;
		mHardware			= android.os.Build.HARDWARE;
		// This is the numeric SDK API level, not the release name string.
		mVersion			= android.os.Build.VERSION.SDK_INT;
		mBootloader			= android.os.Build.BOOTLOADER;
		mFingerprint		= android.os.Build.FINGERPRINT;
	}

	
	public String getmManufacturer() {
		return mManufacturer;
	}


	public void setmManufacturer(String mManufacturer) {
		this.mManufacturer = mManufacturer;
	}


	public String getmModel() {
		return mModel;
	}


	public void setmModel(String mModel) {
		this.mModel = mModel;
	}


	public String getmBoard() {
		return mBoard;
	}


	public void setmBoard(String mBoard) {
		this.mBoard = mBoard;
	}


	public String getmBrand() {
		return mBrand;
	}


	public void setmBrand(String mBrand) {
		this.mBrand = mBrand;
	}


	public String getmHardware() {
		return mHardware;
	}


	public void setmHardware(String mHardware) {
		this.mHardware = mHardware;
	}


	public int getmVersion() {
		return mVersion;
	}


	public void setmVersion(int mVersion) {
		this.mVersion = mVersion;
	}


	public String getmBootloader() {
		return mBootloader;
	}


	public void setmBootloader(String mBootloader) {
		this.mBootloader = mBootloader;
	}


	public String getmFingerprint() {
		return mFingerprint;
	}


	public void setmFingerprint(String mFingerprint) {
		this.mFingerprint = mFingerprint;
	}
}

package com.quasara.crowdsense.activities;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;

import com.quasara.crowdsense.LibMain;
import com.quasara.crowdsense.presenter.MainActivityPresenter;

public abstract class BaseActivity extends FragmentActivity {

	/*
	 * Class variables
	 */
	protected SharedPreferences dsp;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		/*
		 * Class variables initialization
		 */
		dsp = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
	}

	/**
	 * Common functionality for the on start method
	 */
	@Override
	protected void onStart(){
		super.onStart();
		/*
		 * Controlling the Notifications
		 */
		if(getApplicationContext().getSharedPreferences(LibMain.PREFS_NAME, Context.MODE_MULTI_PROCESS).getBoolean("notification", false)){
			// The notification flag is only read here, then cleared below, so each pending
			// notification opens its dialog once per onStart.
			MainActivityPresenter.getInstance().setMessageProcessed(getApplicationContext().getSharedPreferences(LibMain.PREFS_NAME, Context.MODE_MULTI_PROCESS).getString("messageIdIdentifier", ""));
			MainActivityPresenter.getInstance().launchDialogSctivity(getApplicationContext().getSharedPreferences(LibMain.PREFS_NAME, Context.MODE_MULTI_PROCESS).getString("messageIdentifier", ""));
			// Clearing the flag stops the dialog from relaunching on every later onStart; apply
			// writes asynchronously.
			getApplicationContext().getSharedPreferences(LibMain.PREFS_NAME, Context.MODE_MULTI_PROCESS).edit().putBoolean("notification", false).apply();
		}
	}

	/**
	 * Common behaviour for situations where the action bar is non
	 * configurable or otherwise necessary
	 * @param idStringTitle String resource id for the title to display
	 */
	protected void setUpActionBar(int idStringTitle){
		// The title resource id is not applied; the action bar is only fetched.
		getActionBar();
	}

	/**
	 * Terminate the actual activity
	 */
	protected void terminateActivity() {
		finish();
	}
}

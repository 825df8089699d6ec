/*
 * A dialog preference for how long advanced mode lasts. The dialog lists
 * SettingsActivity.valueSet, and each pick is first offered to the change listener. An accepted
 * pick is stored, shown as the summary, and the advanced-mode alarm is set again from now with the
 * new time.
 */
package com.quasara.crowdsense.preferences;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.TypedArray;
import android.preference.DialogPreference;
import android.util.AttributeSet;

import cat.gencat.mobi.coberturamobil.R;

import com.quasara.crowdsense.activities.SettingsActivity;
import com.quasara.crowdsense.service.FuncionesExtraServiciosCtti;

import java.util.Arrays;

/**
 * How long advanced mode lasts: the dialog offers the minutes of SettingsActivity.valueSet, and the
 * choice is stored as a string of minutes and shown as the summary.
 */
public class TimeAdvancedModePreference extends DialogPreference {

	/**
	 * Minutes as a string; null until onSetInitialValue runs.
	 */
	private String value;

	public TimeAdvancedModePreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
		super.onPrepareDialogBuilder(builder);
		// A value that is null or not in valueSet gives -1, and no row is checked.
		int checked = Arrays.asList(SettingsActivity.valueSet).indexOf(value);
		builder.setSingleChoiceItems(SettingsActivity.valueSet, checked, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				String chosen = SettingsActivity.valueSet[which];
				// callChangeListener lets a registered listener refuse the pick; if refused,
				// nothing is stored and the alarm stays as it was.
				if (callChangeListener(chosen)) {
					setValue(chosen);
					// The row shows only while advanced mode is on: the running mode takes the new time
					FuncionesExtraServiciosCtti.getInstance().startStopAlarmAdvacedMode(true);
				}
				dialog.dismiss();
			}
		});
		// The choice itself closes the dialog
		builder.setPositiveButton(null, null);
	}

	public void setValue(String value) {
		this.value = value;
		persistString(value);
		// The value must be a whole number as a string, or parseInt throws NumberFormatException.
		setSummary(getContext().getString(R.string.minutes, Integer.parseInt(value)));
	}

	@Override
	protected Object onGetDefaultValue(TypedArray a, int index) {
		return a.getString(index);
	}

	@Override
	protected void onSetInitialValue(boolean restorePersistedValue, Object defaultValue) {
		// With nothing stored, the restore falls back to 30 minutes.
		setValue(restorePersistedValue ? getPersistedString("30") : (String) defaultValue);
	}
}

package com.quasara.crowdsense.presenter;

import android.preference.ListPreference;
import android.preference.PreferenceManager;

import com.quasara.crowdsense.activities.SettingsActivity;

public class CrowdSenseSettingsPresenter {

    /**
     * Public and mutable, so any caller can replace or clear the shared instance; getInstance only
     * creates one when it is null.
     */
    public static CrowdSenseSettingsPresenter INSTANCE = null;
    private SettingsActivity activity;


    private CrowdSenseSettingsPresenter() {
    }

    public static CrowdSenseSettingsPresenter getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new CrowdSenseSettingsPresenter();
        }
        return INSTANCE;
    }


    public SettingsActivity getActivity() {
        return activity;
    }

    public void setActivity(SettingsActivity activity) {
        this.activity = activity;
    }

    /**
     * Adding the time preference and checking advanced mode also resets bat_list to its first entry
     * and refreshes its summary from the stored value. Does nothing when no activity is attached.
     */
    public void activateDesactivateAdvancedModeInterface(boolean switched) {
        if(activity!=null){
            if (switched) {
                activity.advancedModeCategory.addPreference(activity.timeAdvancedMode);
                activity.advancedMode.setChecked(switched);
                ((ListPreference)activity.findPreference("bat_list")).setValueIndex(0);
                activity.findPreference("bat_list").getSummary();
                // Calls the summary listener directly, because setValueIndex alone does not update
                // the shown summary; the stored value falls back to an empty string when missing.
                activity.sBindPreferenceSummaryToValueListener.onPreferenceChange(
                        activity.findPreference("bat_list"),
                        PreferenceManager
                                .getDefaultSharedPreferences(activity.findPreference("bat_list")
                                .getContext())
                                .getString(activity.findPreference("bat_list")
                                        .getKey(), ""));}
            else {
                  // Removes the time preference and unchecks advanced mode; bat_list is left as it was.
                  activity.advancedModeCategory.removePreference(activity.timeAdvancedMode);
                  activity.advancedMode.setChecked(switched);

            }
        }
    }
}

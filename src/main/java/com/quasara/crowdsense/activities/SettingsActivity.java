package com.quasara.crowdsense.activities;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.DialogPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.preference.RingtonePreference;
import android.preference.SwitchPreference;
import android.support.v4.app.NotificationCompat;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;

import cat.gencat.mobi.coberturamobil.R;

import com.quasara.crowdsense.application.CrowdSenseApplication;
import com.quasara.crowdsense.common.Constants;
import com.quasara.crowdsense.presenter.CrowdSenseSettingsPresenter;
import com.quasara.crowdsense.presenter.MainActivityPresenter;
import com.quasara.crowdsense.service.CrowdSenseService;
import com.quasara.crowdsense.service.FuncionesExtraServiciosCtti;
import com.quasara.crowdsense.services.RegistrationIntentService;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.iid.InstanceID;

import java.util.List;
import java.util.Locale;

/**
 * A {@link PreferenceActivity} that presents the application settings as a
 * single list, including the 'Modo avanzado' fields and the language choice.
 */
@SuppressWarnings("deprecation")
public class SettingsActivity extends PreferenceActivity implements
		Preference.OnPreferenceChangeListener {

	/**
	 * Determines whether to always show the simplified settings UI, where
	 * settings are presented in a single list. When false, settings are shown
	 * as a master/detail two-pane view on tablets. When true, a single pane is
	 * shown on tablets.
	 */
	private static final boolean ALWAYS_SIMPLE_PREFS = true;
	private CrowdSenseApplication myApp;
	private String myLocale;
	public SharedPreferences dsp;

	public PreferenceCategory advancedModeCategory;
	public SwitchPreference advancedMode;
	public DialogPreference timeAdvancedMode;
	
	public final static int MAX_VALUE=60;
	public final static int MIN_VALUE=5;
	public final static int STEP=5;
	
	public static String[] valueSet;

	/**
	 * Rebuilds the shared static array on every call, so every instance sees the last fill. It is
	 * called from onCreate before the preferences are loaded.
	 */
	public void fillExpertModedataSet() {
		
		// Twelve slots hold 5, 10, ..., 60: (MAX_VALUE - MIN_VALUE) / STEP + 1 = 12. Changing
		// MAX_VALUE, MIN_VALUE or STEP without resizing this array overflows it or leaves null
		// entries.
		valueSet = new String[12];

		for (int i = MIN_VALUE; i <= MAX_VALUE; i += STEP) {
			// Maps each value to its slot, e.g. 5 -> 0, 30 -> 5, 60 -> 11. This only holds while
			// MIN_VALUE equals STEP; otherwise the first index is not 0.
			valueSet[i / STEP - 1] = String.valueOf(i);
		}

	}

	@Override
	protected void onStart() {
		super.onStart();

		// Obtención de notificaciones de la cola de notificaciones guardada en
		// sharedPreferences
		if (getApplicationContext().getSharedPreferences("CrowdSense",
				Context.MODE_MULTI_PROCESS).getBoolean("notification", false)) {

			MainActivityPresenter
					.getInstance()
					.setMessageProcessed(
							getApplicationContext()
									.getSharedPreferences("CrowdSense",
											Context.MODE_MULTI_PROCESS)
									.getString("messageIdIdentifier", ""));
			MainActivityPresenter
					.getInstance()
					.launchDialogSctivity(
							getApplicationContext()
									.getSharedPreferences("CrowdSense",
											Context.MODE_MULTI_PROCESS)
									.getString("messageIdentifier", ""));

			// The flag is cleared only after both presenter calls. If either throws, the message
			// is processed again on the next start.
			getApplicationContext()
					.getSharedPreferences("CrowdSense",
							Context.MODE_MULTI_PROCESS).edit()
					.putBoolean("notification", false).apply();
		}
	}

	private static Locale current;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		CrowdSenseSettingsPresenter.getInstance().setActivity(this);
		fillExpertModedataSet();
		myApp = CrowdSenseApplication.getApplication();
		dsp = PreferenceManager.getDefaultSharedPreferences(this
				.getApplicationContext());
		// Defaults to "ca" when no language has been chosen yet. The same code is what the summary
		// listener compares against the current locale.
		myLocale = dsp.getString("language_list", "ca");

		// The locale is applied to the base context before any preference XML is inflated, so
		// titles and entries load in the chosen language.
		Locale locale = new Locale(myLocale);
		Locale.setDefault(locale);
		Configuration config = new Configuration(getBaseContext()
				.getResources().getConfiguration());
		config.locale = locale;
		getBaseContext().getResources().updateConfiguration(config,
				getBaseContext().getResources().getDisplayMetrics());

		// With readAgain false, XML defaults are written only for keys that have never been set.
		// User choices are never overwritten.
		PreferenceManager.setDefaultValues(this, R.xml.pref_general, false);

		// Walks three levels up from the list view to the activity's root LinearLayout so the
		// toolbar can be inserted above the list. This depends on the framework's
		// PreferenceActivity layout, and the cast fails if that hierarchy differs.
		LinearLayout root = (LinearLayout) findViewById(android.R.id.list)
				.getParent().getParent().getParent();
		Toolbar bar = (Toolbar) LayoutInflater.from(this).inflate(
				R.layout.toolbar, root, false);
		root.addView(bar, 0); // insert at top

		bar.setNavigationOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
        
        bar.setTitle(R.string.title_activity_crowd_sense_settings);
        bar.setTitleTextColor(Color.WHITE);
        bar.setNavigationIcon(R.drawable.ic_navigation_arrow_back);


	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);

		// Preferences are added in onPostCreate, after the toolbar has been attached in onCreate.
		setupSimplePreferencesScreen();
	}

	/**
	 * Shows the simplified settings UI if the device configuration dictates
	 * that a simplified, single-pane UI should be shown.
	 */
	@SuppressWarnings("deprecation")
	private void setupSimplePreferencesScreen() {
		// ALWAYS_SIMPLE_PREFS is true, so this early return is never taken and the headers path is
		// unused.
		if (!isSimplePreferences(this)) {
			return;
		}

		// In the simplified UI, fragments are not used at all and we instead
		// use the older PreferenceActivity APIs.

		getResources().getString(R.string.menu_settings);
		addPreferencesFromResource(R.xml.pref_general);

		// Campos necesarios para el tratamiento del 'Modo avanzado'
		advancedMode = (SwitchPreference) findPreference(getString(R.string.advancedMode));
		// findPreference returns null when a key is missing from pref_general. advancedMode is
		// dereferenced right below without a check.
		advancedModeCategory = (PreferenceCategory) findPreference(getString(R.string.modo_avanzado));
		timeAdvancedMode = (DialogPreference) findPreference(getString(R.string.timeAdvancedMode));

		// Al pulsar el 'Modo avanzado' se arranca o detiene su servicio y su alarma
		advancedMode
				.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
					@Override
					public boolean onPreferenceClick(Preference preference) {
						// On click the SwitchPreference has already toggled, so isChecked() gives
						// the new state.
						boolean newValue = ((SwitchPreference) preference)
								.isChecked();
						FuncionesExtraServiciosCtti.getInstance()
								.stopStartAdvancedModeService(newValue);
						FuncionesExtraServiciosCtti.getInstance()
								.startStopAlarmAdvacedMode(newValue);
						CrowdSenseSettingsPresenter.getInstance()
								.activateDesactivateAdvancedModeInterface(
										newValue);
						// The informational dialog is shown only when the mode is switched on.
						if (newValue) {
							runOnUiThread(new Runnable() {

								@Override
								public void run() {
									AlertDialog.Builder builder = new AlertDialog.Builder(
											SettingsActivity.this);
									builder.setMessage(
											R.string.mensaje_modo_avanzado)
											.setCancelable(false)
											.setPositiveButton(R.string.ok,
													new DialogInterface.OnClickListener() {
														@Override
														public void onClick(
																DialogInterface dialog,
																int id) {
														}

													});
									builder.setTitle(R.string.app_name)
											.setIcon(R.drawable.ic_launcher);
									AlertDialog alert = builder.create();
									alert.show();
								}
							});

						}
						return true;
					}
				});
		// Captures the locale in effect now. The language listener compares against it to decide
		// whether a restart is needed.
		current = getResources().getConfiguration().locale;
		// Binding immediately runs the summary listener with the stored value. For "bat_list" that
		// can switch advanced mode off, so advancedMode must already be assigned here.
		bindPreferenceSummaryToValue(findPreference("language_list"));
		bindPreferenceSummaryToValue(findPreference("bat_list"));

		Preference buttonpref = findPreference("help");
		buttonpref
				.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
					@Override
					public boolean onPreferenceClick(Preference preference) {
						Intent tutorial = new Intent(SettingsActivity.this,
								TutorialActivity.class);
						tutorial.putExtra("hasParentActivity", true);
						startActivity(tutorial);
						return true;
					}
				});

		Preference pushPrefs = findPreference("pushPrefs");
		pushPrefs
				.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
					@Override
					public boolean onPreferenceClick(Preference preference) {
						boolean enablePush = ((SwitchPreference) preference)
								.isChecked();

						if (enablePush) {

							int available = GooglePlayServicesUtil
									.isGooglePlayServicesAvailable(SettingsActivity.this);
							if (available == ConnectionResult.SUCCESS) {
								Intent intent = new Intent(
										SettingsActivity.this,
										RegistrationIntentService.class);
								startService(intent);
							}
						} else {
							// Deleting the InstanceID does blocking network work, so it runs off
							// the UI thread. Any failure is silently dropped, and the push token
							// flags are then left unchanged.
							Thread hilo = new Thread(new Runnable() {

								@Override
								public void run() {
									try {
										SharedPreferences sharedPreferences = SettingsActivity.this
												.getSharedPreferences(
														"CrowdSense",
														Context.MODE_MULTI_PROCESS);
										InstanceID instanceID = InstanceID
												.getInstance(SettingsActivity.this);
										instanceID.deleteInstanceID();
										// Reseteamos la marca de haber subido
										// el Token al servidor y ponemos la
										// fecha de ultima renovacion a cero
										sharedPreferences
												.edit()
												.putBoolean(
														Constants.SENT_TOKEN_TO_SERVER,
														false).apply();
										sharedPreferences
												.edit()
												.putLong(
														Constants.LAST_TIME_TOKEN_REFRESH,
														0L).apply();

										// Reseteamos el alarm Manager
										FuncionesExtraServiciosCtti
												.getInstance().setRealAlarm(
														false, 0L);
									} catch (Exception e) {

									}
								}
							});
							hilo.start();
						}
						dsp = PreferenceManager
								.getDefaultSharedPreferences(SettingsActivity.this
										.getApplicationContext());
						// The enable flag is stored regardless of whether Play Services was
						// available or registration started.
						dsp.edit().putBoolean(Constants.PUSH_ENABLE_BOOLEAN, enablePush)
								.apply();
						return true;
					}
				});

		// asignación inicial
		CrowdSenseSettingsPresenter.getInstance()
				.activateDesactivateAdvancedModeInterface(
						advancedMode.isChecked());

	}

	@Override
	public boolean onIsMultiPane() {
		return isXLargeTablet(this) && !isSimplePreferences(this);
	}

	/**
	 * Helper method to determine if the device has an extra-large screen. For
	 * example, 10" tablets are extra-large.
	 */
	private static boolean isXLargeTablet(Context context) {
		return (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_XLARGE;
	}

	/**
	 * Determines whether the simplified settings UI should be shown. It is
	 * always shown.
	 */
	private static boolean isSimplePreferences(Context context) {
		return ALWAYS_SIMPLE_PREFS || !isXLargeTablet(context);
	}

	@Override
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public void onBuildHeaders(List<Header> target) {
		if (!isSimplePreferences(this)) {
			loadHeadersFromResource(R.xml.pref_headers, target);
		}
	}

	/**
	 * A preference value change listener that updates the preference's summary
	 * to reflect its new value.
	 */
	public Preference.OnPreferenceChangeListener sBindPreferenceSummaryToValueListener = new Preference.OnPreferenceChangeListener() {
		@Override
		public boolean onPreferenceChange(Preference preference, Object value) {
			// Newlines are stripped so values compare and display on one line.
			String stringValue = value.toString().replace("\n", "");

			if (preference instanceof ListPreference) {
				// For list preferences, look up the correct display value in
				// the preference's 'entries' list.
				ListPreference listPreference = (ListPreference) preference;
				int index = listPreference.findIndexOfValue(stringValue);

				if (preference.getKey().equals("bat_list")) {
					// Index 0 is the only battery option compatible with advanced mode. Any other
					// index, including -1 for an unknown value, turns the mode off.
					if (index != 0) {
						// Cualquier opción de batería distinta de la primera
						// desactiva el 'Modo avanzado'
						advancedMode.setChecked(false);
						FuncionesExtraServiciosCtti.getInstance()
								.stopStartAdvancedModeService(false);
						FuncionesExtraServiciosCtti.getInstance()
								.startStopAlarmAdvacedMode(false);
						CrowdSenseSettingsPresenter
								.getInstance()
								.activateDesactivateAdvancedModeInterface(false);
					}
				}

				// Los '%' de la entrada se escapan antes de usarla como resumen
				if (index >= 0 && listPreference.getEntries()[index].toString().contains("%")) {
					preference
							.setSummary(index < 0 ? null
									: listPreference
											.getEntries()[index].toString()
											.replace("%", "%%")
											.replace("\n", ""));
				} else {
					preference
							.setSummary(index < 0 ? null
									: listPreference
											.getEntries()[index].toString()
											.replace("\n", ""));
				}

				// tema de el language
				if (preference
						.getTitle()
						.toString()
						.equalsIgnoreCase(
								getResources().getString(
										R.string.change_language_title))) {

					// Restart only when the chosen language differs from the locale captured at
					// setup. Otherwise the immediate bind on every start would recreate the
					// activity endlessly.
					if (!stringValue
							.equalsIgnoreCase(current.toString())) {
						myApp.setLanguageChanged(true);
						Handler handler = new Handler();
						// Posted rather than run inline so the preference change finishes
						// committing before the activity is torn down.
						handler.postDelayed(new Runnable() {
							@Override
							public void run() {
								// Before API 11 recreate() does not exist, so the activity is
								// finished and restarted with its own intent instead.
								if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
									finish();
									startActivity(getIntent());

								} else {
									recreate();
								}
								FuncionesExtraServiciosCtti.registerDevice(
										CrowdSenseService.token);
							}
						}, 1L);
					}

				}

			} else if (preference instanceof RingtonePreference) {
				// For ringtone preferences, look up the correct display value
				// using RingtoneManager.
				if (TextUtils.isEmpty(stringValue)) {
					// Empty values correspond to 'silent' (no ringtone).
					preference.setSummary(R.string.pref_ringtone_silent);

				} else {
					Ringtone ringtone = RingtoneManager.getRingtone(
							preference.getContext(), Uri.parse(stringValue));

					if (ringtone == null) {
						// Clear the summary if there was a lookup error.
						preference.setSummary(null);
					} else {
						// Set the summary to reflect the new ringtone display
						// name.
						String name = ringtone
								.getTitle(preference.getContext());
						preference.setSummary(name);
					}
				}

			} else {
				// For all other preferences, set the summary to the value's
				// simple string representation.
				preference.setSummary(stringValue);
			}
			return true;
		}
	};

	/**
	 * Binds a preference's summary to its value. More specifically, when the
	 * preference's value is changed, its summary (line of text below the
	 * preference title) is updated to reflect the value. The summary is also
	 * immediately updated upon calling this method. The exact display format is
	 * dependent on the type of preference.
	 * 
	 * @see #sBindPreferenceSummaryToValueListener
	 */
	private void bindPreferenceSummaryToValue(Preference preference) {
		// Set the listener to watch for value changes.
		preference
				.setOnPreferenceChangeListener(sBindPreferenceSummaryToValueListener);
		preference.getSummary();

		// Trigger the listener immediately with the preference's
		// current value.
		sBindPreferenceSummaryToValueListener.onPreferenceChange(
				preference,
				PreferenceManager.getDefaultSharedPreferences(
						preference.getContext()).getString(
						preference.getKey(), ""));
	}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		int id = item.getItemId();
		switch (id) {
		case android.R.id.home:
			finish();
			break;
		}
		return true;
	}

	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue) {
		// Returning false would reject any change routed here. Only the summary listener is
		// actually attached to preferences.
		return false;
	}

	/**
	 * Notifies that advanced mode was turned off and refreshes the settings UI. It relies on
	 * CrowdSenseService.instance being non-null.
	 */
	public static class UpdateScreenBroadcast extends BroadcastReceiver {

		@SuppressWarnings("deprecation")
		@Override
		public void onReceive(Context context, Intent intent) {
			SharedPreferences dsp = PreferenceManager
					.getDefaultSharedPreferences(CrowdSenseService.instance
							.getApplicationContext());
			CrowdSenseSettingsPresenter.getInstance()
					.activateDesactivateAdvancedModeInterface(
							dsp.getBoolean(CrowdSenseApplication.getApplication().getString(R.string.advancedMode), false));

			Uri defaultSoundUri = RingtoneManager
					.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

			// The PendingIntent to launch our activity if the user selects this
			// notification
			Intent notificationIntent = new Intent(
					CrowdSenseService.instance.getApplicationContext(),
					MainActivity.class);
			PendingIntent contentIntent = PendingIntent
					.getActivity(
							CrowdSenseService.instance.getApplicationContext(),
							0, notificationIntent, 0);

			// Construimos el mensaje
			NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(
					context)
					.setSmallIcon(R.drawable.ico_actionbar)
					.setContentTitle(context.getString(R.string.app_name))
					.setContentText(
							context.getString(R.string.mensaje_modo_avanzado_off))
					.setAutoCancel(true).setSound(defaultSoundUri)
					.setContentIntent(contentIntent);
			// La id de notificación es "0"
			NotificationManager notificationManager = (NotificationManager) context
					.getSystemService(Context.NOTIFICATION_SERVICE);
			// Fixed id 0, so each new broadcast replaces the previous notification instead of
			// stacking.
			notificationManager.notify(0, notificationBuilder.build());

			// Añadimos el mensaje a la cola de mensajes a gestionar
			context.getSharedPreferences("CrowdSense",
					Context.MODE_MULTI_PROCESS)
					.edit()
					.putString(
							"messageIdentifier",
							context.getString(R.string.mensaje_modo_avanzado_off))
					.apply();
			// Written after messageIdentifier, so onStart never sees the flag without a message. A
			// new broadcast overwrites any earlier pending message.
			context.getSharedPreferences("CrowdSense",
					Context.MODE_MULTI_PROCESS).edit()
					.putBoolean("notification", true).apply();

		}
	}
	

}

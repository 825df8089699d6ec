/*
 * Shows a legal notice in a WebView, picked by device language, and on a first visit makes the
 * user tick a conditions checkbox before an accept button appears. Ticking stages the
 * infoScreenfirst flag as false in the default shared preferences. Accepting commits it, opens
 * TutorialActivity and finishes. Later visits read the flag as false, hide the checkbox and
 * button, and only show the text. The preferences object comes from BaseActivity.onCreate, so
 * super.onCreate must run before the editor is taken.
 */
package com.quasara.crowdsense.activities;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;

import cat.gencat.mobi.coberturamobil.R;

import java.util.Locale;

public class FirstInfoViewActivity extends BaseActivity implements View.OnClickListener{

	/*
	 * Class Variables
	 */
	private WebView webView;
	private CheckBox checkConditions;
	private Button aceptarBtn;
	private SharedPreferences.Editor editorDsp;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// One editor is kept for the activity's whole life, so values staged by the checkbox
		// listener survive until onClick commits them; if the user leaves without accepting,
		// nothing is written.
		editorDsp = dsp.edit();

		setContentView(R.layout.activity_first_info_view);

		/*
		 * Action bar configuration
		 */
		setUpActionBar(R.string.avis_legal);
		
		/*
		 * Class variables
		 */
		webView = (WebView) findViewById(R.id.webInfoView);
		configureWebView();
		checkConditions = (CheckBox) findViewById(R.id.checkBoxInfoView);
		aceptarBtn = (Button) findViewById(R.id.aceptarBtnInfoView);
		configureConditionsLayout();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.aceptarBtnInfoView:
			// In close mode the button only ends the activity; its text is compared
			// case-insensitively with the cerrar string resource.
			if(aceptarBtn.getText().toString().equalsIgnoreCase(getResources().getString(R.string.cerrar))){
				terminateActivity();
			}
			else{
				// A checked box commits the staged false flag, so later launches take the
				// display-only path; an unchecked box gets a highlight background instead of
				// proceeding.
				if(checkConditions.isChecked()){
					/*
					 * Commit the Editor for the shared preferences to save the choices and launch the tutorial
					 */
					editorDsp.commit();
					displayTutorial();
				}
				else{
					checkConditions.setBackgroundResource(R.drawable.actionbar_background);
				}
			}
			break;

		default:
			break;
		}
	}

	@Override
	public void onBackPressed() {
		// The flag defaults to true when absent, so a fresh install counts as a first visit.
		if(!dsp.getBoolean("infoScreenfirst", true)){
			super.onBackPressed();
		}
		else{
			terminateActivity();
		}
	}

	/**
	 * Display the tutorial
	 */
	private void displayTutorial() {
		Intent displayTutorialIntent = new Intent(FirstInfoViewActivity.this, TutorialActivity.class);		
		startActivity(displayTutorialIntent);
		terminateActivity();
	}

	/**
	 * Method for initializing and configuring the webview showing the legal information
	 */
	@SuppressLint("SetJavaScriptEnabled")
	private void configureWebView(){
		/*
		 * Java Script configuration
		 */
		webView.getSettings().setJavaScriptEnabled(true);

		/*
		 * Language specific loading
		 */
		String legalPageURL = "file:///android_asset/info/legal_ca.html";
		Locale resourcesLang = getResources().getConfiguration().locale;

		String lang = resourcesLang.getLanguage();

		// Only the language code is matched: en gets English, es gets Spanish, and anything else,
		// such as ca or fr, falls back to Catalan.
		if(lang.contains("en")){
			legalPageURL = "file:///android_asset/info/legal_en.html";
		}
		else if(lang.contains("es")){
			legalPageURL = "file:///android_asset/info/legal_es.html";
		}
		else{
			legalPageURL = "file:///android_asset/info/legal_ca.html";
		}

		webView.loadUrl(legalPageURL);
	}

	/**
	 * Method to manage the operability of the conditions selection for this activity
	 */
	private void configureConditionsLayout(){
		/*
		 * Calling this activity not for first time. Only display info
		 */
		if(!dsp.getBoolean("infoScreenfirst", true)){
			// Display-only path: the conditions controls are made invisible rather than gone, so
			// they still take up their layout space.
			RelativeLayout.LayoutParams webViewParams = (RelativeLayout.LayoutParams) webView.getLayoutParams();
			webViewParams.addRule(RelativeLayout.ABOVE);
			checkConditions.setVisibility(View.INVISIBLE);
			aceptarBtn.setVisibility(View.INVISIBLE);
		}
		else{
			aceptarBtn.setText(getResources().getString(R.string.aceptar));
		}

		/*
		 * CheckBox integration with the UI
		 */
		checkConditions.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// The accept button is visible only while the box is ticked, and each toggle
				// stages the matching flag value without saving it.
				if(isChecked){
					aceptarBtn.setVisibility(View.VISIBLE);
					editorDsp.putBoolean("infoScreenfirst", false);
				}
				else{
					aceptarBtn.setVisibility(View.INVISIBLE);
					editorDsp.putBoolean("infoScreenfirst", true);
				}
			}
		});

		/*
		 * OnClickListener configuration
		 */
		aceptarBtn.setOnClickListener(this);
	}
}

/*
 * Shows the tutorial layout and finishes when its close button is pressed, first opening
 * MainActivity unless the starting intent carries hasParentActivity set to true.
 */
package com.quasara.crowdsense.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import cat.gencat.mobi.coberturamobil.R;

/**
 * A few lines on how the app works. Opened from the legal notice it goes on to the main screen;
 * opened from the settings' help ("hasParentActivity") it goes back there.
 */
public class TutorialActivity extends BaseActivity implements View.OnClickListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_tutorial);
		findViewById(R.id.tutorialCloseBtn).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// A missing extra counts as false, so the path from the legal notice opens the main
		// screen.
		if (!getIntent().getBooleanExtra("hasParentActivity", false)) {
			startActivity(new Intent(TutorialActivity.this, MainActivity.class));
		}
		terminateActivity();
	}
}

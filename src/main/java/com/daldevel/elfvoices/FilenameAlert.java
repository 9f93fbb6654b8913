/*
 * Shows a name field and a save button, switched to French text when the globals' lang is "fr" in
 * any case. Pressing save puts the typed name and a save request into the Vdom_globals singleton
 * and closes the screen.
 */
package com.daldevel.elfvoices;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

/**
 * Asks the name to save the elf voice under; RecordingInterface.onResume does the saving.
 */
public class FilenameAlert extends Activity {

	private Vdom_globals vdom_globals;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.filename_alert);
		this.vdom_globals = Vdom_globals.INSTANCE;
		if (vdom_globals.lang.equalsIgnoreCase("fr")){
			EditText filename_input = (EditText) findViewById(R.id.filename_input);
			filename_input.setHint(R.string.filename_hint_fr);
			Button save_btn = (Button) findViewById(R.id.filename_save_btn);
			save_btn.setText(R.string.save_fr);
		}
	}

	public void save_filename(View v){
		EditText filename_input = (EditText) findViewById(R.id.filename_input);
		this.vdom_globals.new_filename = filename_input.getText().toString();
		// Set after the name, as the resumed recording screen acts on this flag.
		this.vdom_globals.requires_file_saving = true;
		this.finish();
	}
}

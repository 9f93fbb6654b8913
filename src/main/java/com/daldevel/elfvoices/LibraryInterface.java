package com.daldevel.elfvoices;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.io.IOException;

/**
 * Lists the recordings that RecordingInterface.save_soundfile stored in the default shared
 * preferences, and plays the one chosen.
 */
public class LibraryInterface extends Activity {

	private Vdom_globals vdom_globals;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.library_interface);
		this.vdom_globals = Vdom_globals.INSTANCE;

		// The list runs from filename_0 / fileurl_0 up to the first slot where either is empty.
		vdom_globals.sound_files.clear();
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		int counter = 0;
		String file_name = settings.getString("filename_"+counter, "");
		String file_url = settings.getString("fileurl_"+counter, "");
		while (!file_name.equalsIgnoreCase("") && !file_url.equalsIgnoreCase("")){
			vdom_globals.sound_files.add(new SoundFile(file_name, file_url));
			counter += 1;
			file_name = settings.getString("filename_"+counter, "");
			file_url = settings.getString("fileurl_"+counter, "");
		}

		ListView library_list = (ListView) findViewById(R.id.library_list);
		library_list.setAdapter(new ArrayAdapter<SoundFile>(this, android.R.layout.simple_list_item_1, vdom_globals.sound_files));
		library_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				play_soundfile(vdom_globals.sound_files.get(position));
			}
		});
	}

	private void play_soundfile(SoundFile sound_file){
		MediaPlayer player = new MediaPlayer();
		try {
			player.setDataSource(sound_file.fileurl);
			player.prepare();
			player.start();
			// The player is released once the file has played.
			player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				@Override
				public void onCompletion(MediaPlayer mp) {
					mp.release();
				}
			});
		} catch (IOException e) {
			player.release();
			Log.e("vdom_elf_voices", "prepare() failed to play from library");
		}
	}

	// load_library finished the recording screen, so going back starts it again.
	public void back_to_recording(View v){
		Intent intent = new Intent(this, RecordingInterface.class);
		this.startActivity(intent);
		this.finish();
	}
}

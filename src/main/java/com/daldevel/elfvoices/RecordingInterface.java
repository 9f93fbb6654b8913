/*
 * Records microphone audio to a WAV file on external storage, writes a pitch-shifted copy, plays
 * that copy back, and saves it under a name the user chooses. onCreate stores the file paths and
 * language in the shared Vdom_globals singleton. The Stop button's handler stops either the
 * recorder or the player, and the Play handler builds and plays the transformed file; each step
 * enables and disables buttons through change_buttons_state, so Record, Stop and Play follow one
 * another. Saving opens FilenameAlert, and the copy itself happens in onResume when
 * requires_file_saving is set: save_soundfile copies the file into an elfvoice folder and adds it
 * to a numbered list in SharedPreferences.
 */
package com.daldevel.elfvoices;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.media.AudioTrack;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;

import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareDialog;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.channels.FileChannel;
import java.util.Locale;

public class RecordingInterface extends Activity {

		/**
		 * Path of the raw recording: the external storage root plus "/audiorecordtest.wav", set in
		 * onCreate. Each new recording overwrites it.
		 */
		private static String mFileName = null;
	    private static final int SAMPLE_RATE = 11025;
	    /**
	     * Path of the pitch-shifted copy. play_current_save writes and plays it, and onResume
	     * copies it when the user saves.
	     */
	    private static String outFileName = null;
	    /**
	     * Shows whether the six menu views are visible; open_close_menu flips it on each tap.
	     */
	    boolean menu_is_open;

	    private MediaPlayer mPlayer = null;
	   
	    /**
	     * Chooses what stop_play_record stops: the recorder when true, the media player when
	     * false.
	     */
	    private boolean is_recording;
	    /**
	     * Becomes true once a recording has started; play_current_save enables Save only when it
	     * is true.
	     */
	    private boolean recordedPressed;
	    private boolean playPressed;
	    SeekBar pitch_slider;
	    /**
	     * Filled by transformAudio with the samples of the raw recording.
	     */
	    private short[] audio;
	    /**
	     * Created anew by each start_recording call. save_current_audio and load_library release
	     * it and set it to null, and play_current_save reads its buffer size.
	     */
	    private ExtAudioRecorder extAudioRecorder;
	    /**
	     * Shared singleton that carries the pitch, the language, the file paths and the saving
	     * flag between activities.
	     */
	    private Vdom_globals vdom_globals;

	    private AudioTrack audioTracker;
	    
	    /**
	     * Copies the slider's progress into current_pitch on every change; play_current_save reads
	     * that value when it computes the playback rate.
	     */
	    private SeekBar.OnSeekBarChangeListener seekBarChangeListener = new SeekBar.OnSeekBarChangeListener() {

	        public void onProgressChanged(SeekBar s, int progress, boolean fromUser) {
	            vdom_globals.current_pitch = pitch_slider.getProgress();
	           

	        }

	    
			public void onStartTrackingTouch(SeekBar s) {
	        }

	        public void onStopTrackingTouch(SeekBar seekBar) {
	        }
	    };
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.recording_interface);
        menu_is_open = false;
        View decorView = getWindow().getDecorView();
        //hides the status bar
        int uiOptions = View.SYSTEM_UI_FLAG_FULLSCREEN;

        decorView.setSystemUiVisibility(uiOptions);
        
        //hides the action bar at the top
        ActionBar actionBar = this.getActionBar();
		actionBar.hide();
		
        
		recordedPressed = false;
	    playPressed = false;
	    // The first state lets only Record be used; Save stays disabled until a recording has been
	    // played.
	    change_buttons_state(false,false,true);
	    disableSaving();
	    
	    this.pitch_slider = (SeekBar) findViewById(R.id.pitch_slider);
        this.pitch_slider.setOnSeekBarChangeListener(seekBarChangeListener);
        this.vdom_globals = Vdom_globals.INSTANCE;
        //setting the locale language
        this.vdom_globals.lang = Locale.getDefault().getLanguage();
		
	    
	    // Both working files sit directly in the external storage root, so each recording and each
	    // playback overwrites the one before.
	    mFileName = Environment.getExternalStorageDirectory().getAbsolutePath();
	    this.vdom_globals.base_recorded_folder = mFileName;
	    outFileName = mFileName;
	    mFileName += "/audiorecordtest.wav";
	    this.vdom_globals.base_recorded_file = mFileName;
	    outFileName += "/audiotrasformout.wav";
	    this.vdom_globals.base_transformed_file = outFileName;
	    
	    //language redundancy checkpoint
	    if (vdom_globals.lang.equalsIgnoreCase("fr")){
	    	switchToFrenchLayout();
	    }
	    
	    
    }

	/**
	 * Replaces the intro background, every button background and the follow label with their
	 * French drawables. It runs in both onCreate and onResume, so the French art is applied again
	 * whenever the activity comes back.
	 */
	private void switchToFrenchLayout() {
		RelativeLayout layout_intro = (RelativeLayout) findViewById(R.id.intro_screen);
    	Drawable drawable = getResources().getDrawable(R.drawable.recording_bg_fr);
    	layout_intro.setBackground(drawable);
    	
    	Button red_btn = (Button) findViewById(R.id.record_btn);
    	Drawable red_btn_draw = getResources().getDrawable(R.drawable.record_btn_fr);
    	red_btn.setBackground(red_btn_draw);
    	
    	Button play_btn = (Button) findViewById(R.id.play_btn);
    	Drawable play_btn_draw = getResources().getDrawable(R.drawable.play_btn_fr);
    	play_btn.setBackground(play_btn_draw);
    	
    	Button stop_btn = (Button) findViewById(R.id.stop_btn);
    	Drawable stop_btn_draw = getResources().getDrawable(R.drawable.stop_btn_fr);
    	stop_btn.setBackground(stop_btn_draw);
    	
    	ImageView follow_us_label = (ImageView) findViewById(R.id.follow_us_label);
    	follow_us_label.setImageResource(R.drawable.follow_us_label_fr);
    	
    	Button save_btn = (Button) findViewById(R.id.save_btn);
    	Drawable save_btn_draw = getResources().getDrawable(R.drawable.save_btn_fr);
    	save_btn.setBackground(save_btn_draw);
    	
    	Button menu_library_btn = (Button) findViewById(R.id.menu_library_btn);
    	Drawable menu_library_btn_draw = getResources().getDrawable(R.drawable.menu_library_fr);
    	menu_library_btn.setBackground(menu_library_btn_draw);
    	
    	Button menu_others_btn = (Button) findViewById(R.id.menu_others_btn);
    	Drawable menu_others_btn_draw = getResources().getDrawable(R.drawable.menu_others_fr);
    	menu_others_btn.setBackground(menu_others_btn_draw);
    	
    	Button menu_website_btn = (Button) findViewById(R.id.menu_website_btn);
    	Drawable menu_website_btn_draw = getResources().getDrawable(R.drawable.menu_website_fr);
    	menu_website_btn.setBackground(menu_website_btn_draw);
    	
    	Button menu_facebook_btn = (Button) findViewById(R.id.menu_facebook_btn);
    	Drawable menu_facebook_btn_draw = getResources().getDrawable(R.drawable.menu_facebook_fr);
    	menu_facebook_btn.setBackground(menu_facebook_btn_draw);
	}




    @Override
    protected void onResume(){
        super.onResume();
        
        //language redundancy checkpoint
	    if (vdom_globals.lang.equalsIgnoreCase("fr")){
	    	switchToFrenchLayout();
	    }
        
        // The flag is cleared before the copy, so each save request is tried only once. A false
        // return and an IOException both show the same generic error dialog.
        if (this.vdom_globals.requires_file_saving){
        	this.vdom_globals.requires_file_saving = false;
        	File src = new File(outFileName);
        	try {
				// save_soundfile also returns true when the target name already exists, after
				// showing its own dialog, so this generic error is not shown in that case.
				boolean saving_status = this.save_soundfile(src, this.vdom_globals.new_filename+".wav");
				if (saving_status == false){
					AlertDialog.Builder builder = new AlertDialog.Builder(this);
					if (vdom_globals.lang.equalsIgnoreCase("fr")){
						builder.setMessage(R.string.saving_error_generic_message_fr)
				        		.setTitle(R.string.saving_error_title_fr);
					}
					else{
						builder.setMessage(R.string.saving_error_generic_message)
				        		.setTitle(R.string.saving_error_title);
					} 
					AlertDialog dialog = builder.create();
					dialog.show();
				}
			} catch (IOException e) {
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				if (vdom_globals.lang.equalsIgnoreCase("fr")){
					builder.setMessage(R.string.saving_error_generic_message_fr)
			        		.setTitle(R.string.saving_error_title_fr);
				}
				else{
					builder.setMessage(R.string.saving_error_generic_message)
			        		.setTitle(R.string.saving_error_title);
				} 
				AlertDialog dialog = builder.create();
				dialog.show();
			}
        }
        // Every resume returns the screen to a Record-only state with Save disabled, so the user
        // must record again before playing.
        change_buttons_state(false,false,true);
        disableSaving();
    }

    
/**
 * Makes Save usable and draws it at full opacity (alpha 255); disableSaving draws it at half
 * opacity (128).
 */
private void enableSaving() {
	    Button save_btn = (Button) findViewById(R.id.save_btn);
        save_btn.setEnabled(true);
        save_btn.getBackground().setAlpha(255);
		
	}
    
    private void disableSaving() {
    	Button save_btn = (Button) findViewById(R.id.save_btn);
        save_btn.setEnabled(false);
        save_btn.getBackground().setAlpha(128);	
		
	}


	/**
	 * Each button is enabled or disabled and drawn at alpha 255 or 128 to match. For example,
	 * (false, true, false) while recording leaves only Stop usable.
	 */
	private void change_buttons_state(boolean play_enabled, boolean stop_enabled,
    		boolean record_enabled) {
    	Button play_btn = (Button) findViewById(R.id.play_btn);
    	play_btn.setEnabled(play_enabled);
    	if (play_enabled == true){
    		play_btn.getBackground().setAlpha(255);
    	}
    	else{
    		play_btn.getBackground().setAlpha(128);
    	}
    	Button stop_btn = (Button) findViewById(R.id.stop_btn);
    	stop_btn.setEnabled(stop_enabled);
    	if (stop_enabled == true){
    		stop_btn.getBackground().setAlpha(255);
    	}
    	else{
    		stop_btn.getBackground().setAlpha(128);
    	}
    	Button record_btn = (Button) findViewById(R.id.record_btn);
    	record_btn.setEnabled(record_enabled);
    	if (record_enabled == true){
    		record_btn.getBackground().setAlpha(255);
    	}
    	else{
    		record_btn.getBackground().setAlpha(128);
    	}
		
	}

	/**
	 * Does nothing while a recording is already running. Otherwise it creates a fresh recorder
	 * aimed at mFileName, calls prepare before start, and leaves only Stop enabled.
	 */
	public void start_recording(View v) {
	    if (is_recording == false){
	    	extAudioRecorder = ExtAudioRecorder.getInstance(false);
	    	extAudioRecorder.setOutputFile(mFileName);
	    	extAudioRecorder.prepare();
	    	extAudioRecorder.start();
	    	change_buttons_state(false,true,false);
	    	disableSaving();
	    	is_recording = true;
	    	recordedPressed = true;
	    }
	}
	
	/**
	 * Stop is enabled only while recording or playing. When is_recording is false, this branch
	 * therefore stops the player created by play_current_save. Afterwards both Play and Record are
	 * enabled.
	 */
	public void stop_play_record(View v) {
		//stop both player / recorder
		if (is_recording){
			extAudioRecorder.stop();
	    	// The recorder is reset here, not released; save_current_audio and load_library
	    	// release it.
	    	extAudioRecorder.reset();
	    	is_recording = false;
		}
		else{
			mPlayer.stop();
			mPlayer.release();
			mPlayer = null;
		}
		change_buttons_state(true,false,true);

	}
	
	
	//reads the recorded file as 16-bit samples into the audio buffer
	public void transformAudio(){
		File file = new File(mFileName);
	    // Two bytes per 16-bit sample: a 44,100-byte file gives 22,050 shorts. The whole file is
	    // read, header included, and readShort reads each pair big-endian.
	    int audioLength = (int) (file.length()/2);
	    audio = new short[audioLength];
	    DataInputStream dis = null;
	    
	    try {
	        InputStream is = new FileInputStream(file);
	        BufferedInputStream bis = new BufferedInputStream(is);
	        dis = new DataInputStream(bis);

	        int i = 0;
	        // A last odd byte is left unread. A failure in the loop is logged below, the stream is
	        // closed, and audio keeps whatever samples were read so far.
	        while (dis.available() > 1) {
	            audio[i] = dis.readShort();
	            i++;
	        }

	    } catch (Throwable t) {
	        Log.e("vdom_elf_voices", "reading the recording failed", t);
	    } finally {
	        if (dis != null) try { dis.close(); } catch (IOException e) {}
	    }
	}
	
	/**
	 * Disables Record, enables Stop, writes a pitch-shifted copy of the recording to outFileName,
	 * and plays that copy. When the copy or the prepare step fails, Play and Record are enabled
	 * again.
	 */
	public void play_current_save(View v) throws IOException, WavFileException {
		
		Button record_btn = (Button) findViewById(R.id.record_btn);
	    record_btn.setEnabled(false);
	    change_buttons_state(false,true,false);
	    
	    // Save becomes available only when a recording exists to be transformed.
	    if (recordedPressed){
	    	playPressed = true;
	    	enableSaving();
	    }
	    
	    /*
	     * writes a pitch-shifted copy of the recording to outFileName
	     * and plays it with a MediaPlayer
	     */
	    
	    
	    File file = new File(mFileName);
	    WavFile wf = WavFile.openWavFile(file);
	    
	    wf.display();
	    
	    float rate = wf.getSampleRate();

	    
	    
	    // Play is first enabled by stop_play_record, which runs after start_recording, and
	    // onResume disables it again after the recorder is released. So the recorder exists
	    // whenever this line runs.
	    int bufferSize = this.extAudioRecorder.getBufferSize();
	    
	    
	    //playback rate coefficient derived from the pitch slider
	    float rate_coef = 1.3f + (this.vdom_globals.current_pitch/100.0f)*0.5f;

	    // The fourth argument equals rate × rate_coef / 2. At 11,025 Hz with slider progress 0
	    // (coefficient 1.3), 11025 / (2 / 1.3) = 7166.25, which the cast truncates to 7166. At
	    // progress 100 (coefficient 1.8) it becomes 9922.
	    FileTransformer file_trans = new FileTransformer(bufferSize,mFileName, outFileName, (int) (rate/(2.0f/rate_coef)));
	    boolean copy_status = file_trans.copyWaveFile();
	     
	    if (copy_status){
		    mPlayer = new MediaPlayer();
		    try {
		        mPlayer.setDataSource(outFileName);
		        mPlayer.prepare();
		        mPlayer.start();
		        // When playback ends, the player is released and Play and Record are enabled
		        // again, the same state that a Stop tap leaves.
		        mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
		            @Override
		            public void onCompletion(MediaPlayer mp) {
		                mp.release();
		                change_buttons_state(true,false,true);
		            }
		        });
		    } catch (IOException e) {
		        Log.e("vdom_elf_voices", "prepare() failed to play from recording interface");
		        mPlayer.release();
		        mPlayer = null;
		        change_buttons_state(true,false,true);
		    }
	    }
	    else{
	    	Log.e("vdom_elf_voices", "File copy was not succesfull");
	    	change_buttons_state(true,false,true);
	    }
	    
	}
	
	/*
	 * Buttons controllers
	 */
	
	public void share_facebook(View v){
		ShareDialog.show(this, new ShareLinkContent.Builder()
				.setContentUrl(Uri.parse("https://developers.facebook.com"))
				.build());
	}
	
	public void follow_facebook(View v){
		String facebook_url = "https://www.facebook.com/ExampleStudio";
		this.load_external_url(facebook_url);
		
	}
	
	public void follow_twitter(View v){
		String twitter_url = "https://twitter.com/ExampleStudio";
		this.load_external_url(twitter_url);
	}
	
	/**
	 * Opens FilenameAlert for a name. The copy itself is done in onResume once
	 * requires_file_saving is set.
	 */
	public void save_current_audio(View v){
		if (this.extAudioRecorder != null){
			//must release to finish recording
			//releasing only if needed
			Log.i("vdom_elf_voices", "releasing recorder");
			this.extAudioRecorder.release();
			this.extAudioRecorder = null;
		}
		Intent intent = new Intent(this, FilenameAlert.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    	this.startActivity(intent);
	}
	
	/**
	 * Also finishes this activity, so it does not stay on the back stack below the library.
	 */
	public void load_library(View v){
		if (this.extAudioRecorder != null){
			//must release to finish recording
			//releasing only if needed
			Log.i("vdom_elf_voices", "releasing recorder");
			this.extAudioRecorder.release();
			this.extAudioRecorder = null;
		}
		
		Intent intent = new Intent(this, LibraryInterface.class);
	    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		this.startActivity(intent);
		this.finish();
	}
	
	//Loads the game's store page
	public void load_other_games(View v){
		String website_url = "https://play.google.com/store/apps/details?id=com.example.game";
		this.load_external_url(website_url);
	}
	
	public void load_visit_website(View v){
		String website_url = "http://www.studio.example/";
		this.load_external_url(website_url);
	}
	
	/**
	 * Sends an ACTION_VIEW intent for the URL, which opens it in whichever app handles that link.
	 */
	public void load_external_url(String url){
		Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		this.startActivity(browserIntent);
	}
	
	
	/**
	 * Shows or hides the background, the arrow and the four menu buttons together, then flips
	 * menu_is_open.
	 */
	public void open_close_menu(View v){
		View menu_bg = findViewById(R.id.menu_background);
		View menu_top_arrow = findViewById(R.id.menu_top_arrow);
		View menu_library = findViewById(R.id.menu_library_btn);
		View menu_others = findViewById(R.id.menu_others_btn);
		View menu_website = findViewById(R.id.menu_website_btn);
		View menu_facebook = findViewById(R.id.menu_facebook_btn);
		
		
		if (this.menu_is_open){
			//close the options menu
			menu_bg.setVisibility(View.GONE);
			menu_top_arrow.setVisibility(View.GONE);
			menu_library.setVisibility(View.GONE);
			menu_others.setVisibility(View.GONE);
			menu_website.setVisibility(View.GONE);
			menu_facebook.setVisibility(View.GONE);
			menu_is_open = false;
		}
		else{
			//open the options menu
			menu_bg.setVisibility(View.VISIBLE);
			menu_top_arrow.setVisibility(View.VISIBLE);
			menu_library.setVisibility(View.VISIBLE);
			menu_others.setVisibility(View.VISIBLE);
			menu_website.setVisibility(View.VISIBLE);
			menu_facebook.setVisibility(View.VISIBLE);
			menu_is_open = true;
		}
	}
	
	/**
	 * Returns false when the folder cannot be created or the copy to the destination fails. It
	 * returns true after a successful copy, and also when the destination already exists; in that
	 * case nothing is copied and it shows its own error dialog.
	 */
	public boolean save_soundfile(File src, String filename) throws IOException {
		
		//create folder if it doesn't exist
		boolean success = true;
		// mkdir creates only this last folder level, inside the external storage root.
		File folder = new File(Environment.getExternalStorageDirectory() + "/elfvoice");
		if (!folder.exists()) {
		    success = folder.mkdir();
		}
		
		if (success) {
			
			File dst = new File(Environment.getExternalStorageDirectory() + "/elfvoice/"+filename);
			 //attempt to save file here
			if (dst.exists()){
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				if (vdom_globals.lang.equalsIgnoreCase("fr")){
					builder.setMessage(R.string.saving_error_existing_file_message_fr)
			       	.setTitle(R.string.saving_error_existing_file_title_fr);
				}
				else{
					builder.setMessage(R.string.saving_error_existing_file_message)
			       		.setTitle(R.string.saving_error_existing_file_title);
				}
				AlertDialog dialog = builder.create();
				dialog.show();
				return true;
			}
			
			
			// If the source is missing, this throws before the try block, and the IOException
			// reaches the caller's catch instead of returning false. A destination that cannot be
			// opened returns false, and inChannel is closed.
			FileChannel inChannel = new FileInputStream(src).getChannel();
			FileChannel outChannel = null;
			try
			{
			   outChannel = new FileOutputStream(dst).getChannel();
			   inChannel.transferTo(0, inChannel.size(), outChannel);
			   //now save file into shared preferences
			   SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
			   
			   // Scans the filename_N and fileurl_N pairs upward from 0 and writes the new entry
			   // at the first index where either value is empty. For example, with entries 0 and 1
			   // filled, the file is stored at filename_2 and fileurl_2. If only one half of a
			   // pair is empty, that pair is overwritten.
			   int counter = 0;
			   boolean found_end_of_list = false;
			   while (!found_end_of_list){
				   String current_filename_key = "filename_"+counter;
				   String current_fileurl_key = "fileurl_"+counter;
				   String current_file_name = settings.getString(current_filename_key, "");
				   String current_file_url = settings.getString(current_fileurl_key, "");
				   Log.i("vdom_elf_voices", "verifying file at: "+current_filename_key);
				   if ( (current_file_name.equalsIgnoreCase("")) || (current_file_url.equalsIgnoreCase(""))){
					   found_end_of_list = true;
					   Log.i("vdom_elf_voices", "reached empty point, saving file here at key: "+current_filename_key);
					   SharedPreferences.Editor editor = settings.edit();
					   editor.putString(current_filename_key, filename);
					   editor.commit();
					   editor.putString(current_fileurl_key,dst.getAbsolutePath());
					   editor.commit();
				   }
				   counter += 1;
			   }
			   
			}
			catch (IOException e){
			   return false;
			}
			finally
			{
			   if (inChannel != null)
			      inChannel.close();
			   if (outChannel != null)
			      outChannel.close();
			}
			return true;
		}
		else{
			return false;
		}
	}

}

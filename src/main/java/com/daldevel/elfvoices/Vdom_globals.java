/*
 * Holds app-wide mutable state in one shared instance, INSTANCE, whose public fields any class in
 * the package can read and overwrite directly, with no synchronization.
 */
package com.daldevel.elfvoices;

import java.util.ArrayList;

public class Vdom_globals {
public static final Vdom_globals INSTANCE = new Vdom_globals();
	  /**
	   * The private constructor leaves INSTANCE as the only instance.
	   */
	  private Vdom_globals(){}
	  public static final String PREFS_NAME = "Elfvoices";
	  
	  public String lang = "en";
	  public ArrayList<SoundFile> sound_files = new ArrayList<SoundFile>();
	  public String base_recorded_file, base_recorded_folder, new_filename, base_transformed_file;
	  public boolean requires_file_saving;
	  public int last_recorded_sample_rate;
	  public int current_pitch = 3;

}

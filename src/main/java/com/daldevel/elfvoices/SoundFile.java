/*
 * Pairs a recording's name with its path; toString prints both on two lines, and pitch_rate stays
 * at zero.
 */
package com.daldevel.elfvoices;

public class SoundFile {
	public String filename;
	public String fileurl;
	public float pitch_rate;
	
	public SoundFile(String name, String url){
		super();
		filename = name;
		fileurl = url;
	}
	
	 public String toString(){
		 return "name: "+filename+" \n url: "+fileurl;
	 }
}

package com.daldevel.elfvoices;

import android.util.Log;

import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Copies a WAV file with the canonical 44-byte header that ExtAudioRecorder writes, giving the
 * copy another sample rate, so that a player plays the same samples faster and higher.
 */
public class FileTransformer {

	private int bufferSize;
	private String inFile;
	private String outFile;
	private int sampleRate;

	public FileTransformer(int bufferSize, String inFile, String outFile, int sampleRate) {
		this.bufferSize = bufferSize;
		this.inFile = inFile;
		this.outFile = outFile;
		this.sampleRate = sampleRate;
	}

	public boolean copyWaveFile() {
		byte[] data = new byte[bufferSize];
		try (DataInputStream in = new DataInputStream(new FileInputStream(inFile));
				FileOutputStream out = new FileOutputStream(outFile)) {
			byte[] header = new byte[WavFile.HEADER_SIZE];
			in.readFully(header);
			ByteBuffer fields = ByteBuffer.wrap(header).order(ByteOrder.LITTLE_ENDIAN);
			// the sample rate, then the byte rate: the rate times the block align
			fields.putInt(24, sampleRate);
			fields.putInt(28, sampleRate * fields.getShort(32));
			out.write(header);
			int read;
			while ((read = in.read(data)) != -1) {
				out.write(data, 0, read);
			}
			return true;
		} catch (IOException e) {
			Log.e("vdom_elf_voices", "failed to copy " + inFile + " to " + outFile);
			return false;
		}
	}
}

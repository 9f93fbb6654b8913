/*
 * Calls must run setOutputFile, prepare, start, then stop. prepare opens the file that the
 * recording thread later writes to, and stop rewrites the header only after that thread has ended.
 * The caller thread and the recording thread share randomAccessWriter and payloadSize, and the
 * volatile recording flag is the only signal between them. The join in stop is what makes the
 * final byte count safe to read, and reset and release call stop only while the flag is set.
 */
package com.daldevel.elfvoices;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.util.Log;

import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Records the microphone into a WAV file: mono 16-bit PCM at 11025 Hz.
 * prepare writes the header, start reads AudioRecord into the file on a thread of its own, and
 * stop writes the final sizes into the header.
 */
public class ExtAudioRecorder {

	/**
	 * These three values describe the data in the header and must match the mono, 16-bit, 11025 Hz
	 * setup passed to AudioRecord in the constructor.
	 */
	private static final int SAMPLE_RATE = 11025;
	private static final int CHANNELS = 1;
	private static final int BITS = 16;

	private AudioRecord audioRecorder;
	private int bufferSize;
	private String filePath;
	private RandomAccessFile randomAccessWriter;
	private int payloadSize;
	private Thread recordingThread;
	private volatile boolean recording;

	/**
	 * Only the uncompressed recorder is written; the flag is not read.
	 */
	public static ExtAudioRecorder getInstance(boolean recordingCompressed) {
		return new ExtAudioRecorder();
	}

	private ExtAudioRecorder() {
		bufferSize = AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
		audioRecorder = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
				AudioFormat.ENCODING_PCM_16BIT, bufferSize);
	}

	public void setOutputFile(String path) {
		filePath = path;
	}

	public int getBufferSize() {
		return bufferSize;
	}

	public void prepare() {
		try {
			randomAccessWriter = new RandomAccessFile(filePath, "rw");
			// Truncating drops any tail left by a longer earlier recording at the same path.
			randomAccessWriter.setLength(0);
			randomAccessWriter.write(WavFile.header(CHANNELS, SAMPLE_RATE, BITS, 0));
			payloadSize = 0;
		} catch (IOException e) {
			Log.e("vdom_elf_voices", "prepare() failed to open " + filePath);
		}
	}

	public void start() {
		recording = true;
		audioRecorder.startRecording();
		recordingThread = new Thread(new Runnable() {
			@Override
			public void run() {
				byte[] buffer = new byte[bufferSize];
				while (recording) {
					int read = audioRecorder.read(buffer, 0, buffer.length);
					if (read > 0) {
						try {
							randomAccessWriter.write(buffer, 0, read);
							payloadSize += read;
						} catch (IOException e) {
							Log.e("vdom_elf_voices", "failed to write " + filePath);
						}
					}
				}
			}
		});
		recordingThread.start();
	}

	public void stop() {
		recording = false;
		try {
			// Waiting for the thread means no write can land after the seek below; for example,
			// 6000 bytes read give a data size of 6000 and a RIFF size of 6036.
			recordingThread.join();
			audioRecorder.stop();
			randomAccessWriter.seek(0);
			randomAccessWriter.write(WavFile.header(CHANNELS, SAMPLE_RATE, BITS, payloadSize));
			randomAccessWriter.close();
		} catch (IOException | InterruptedException e) {
			Log.e("vdom_elf_voices", "stop() failed to finish " + filePath);
		}
	}

	public void reset() {
		if (recording) {
			stop();
		}
		filePath = null;
	}

	public void release() {
		if (recording) {
			stop();
		}
		audioRecorder.release();
	}
}

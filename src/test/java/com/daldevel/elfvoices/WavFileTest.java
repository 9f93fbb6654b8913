/*
 * Plain JUnit tests of the WAV code, with no Android runtime: a file written by WriteExample is
 * read back through its header and bytes, and a text file is rejected.
 */
package com.daldevel.elfvoices;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class WavFileTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void writeExampleWritesTwoTonesThatReadBack() throws Exception {
		File tones = folder.newFile("tones.wav");
		WriteExample.main(new String[] {tones.getPath()});

		assertEquals(44100, WavFile.openWavFile(tones).getSampleRate());
		ByteBuffer wav = ByteBuffer.wrap(Files.readAllBytes(tones.toPath())).order(ByteOrder.LITTLE_ENDIAN);
		assertEquals(2, wav.getShort(22));
		assertEquals(16, wav.getShort(34));
		// 220500 frames of 4 bytes each, 2 channels of 16 bits, which is 5 seconds at 44100 Hz.
		assertEquals(220500 * 4, wav.getInt(40));
		assertEquals(44 + 220500 * 4, wav.capacity());
		// frame 1: sin(2 pi 400 / 44100) left, sin(2 pi 500 / 44100) right, at full 16-bit scale
		assertEquals(Math.round(Math.sin(2 * Math.PI * 400 / 44100) * 32767), wav.getShort(48));
		assertEquals(Math.round(Math.sin(2 * Math.PI * 500 / 44100) * 32767), wav.getShort(50));
	}

	@Test
	public void openWavFileRejectsAFileThatIsNotAWav() throws Exception {
		File text = folder.newFile("notes.wav");
		// These 22 bytes are shorter than the 44-byte header, so readFully fails and openWavFile
		// throws.
		Files.write(text.toPath(), "not a wave file at all".getBytes());
		try {
			WavFile.openWavFile(text);
			fail();
		} catch (WavFileException expected) {
		}
	}
}

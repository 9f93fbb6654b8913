/*
 * Robolectric tests that press RecordingInterface's buttons while ShadowAudioRecord feeds
 * AudioRecord a fixed byte pattern and ShadowMediaPlayer plays registered files. Each test records
 * into recorded, plays a pitched copy from transformed, and checks headers, bytes, players, button
 * states and shared preferences. saveAs walks the FilenameAlert screen and then resumes the
 * recording screen, which is where the save happens.
 */
package com.daldevel.elfvoices;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * Record, stop, elf playback, save and library, through the app's own buttons.
 */
@RunWith(RobolectricTestRunner.class)
public class ElfVoiceTest {

	/**
	 * External storage root, under which the app keeps the base recording, the pitched copy and
	 * the elfvoice folder of saved files.
	 */
	private final String root = Environment.getExternalStorageDirectory().getAbsolutePath();
	private final File recorded = new File(root, "audiorecordtest.wav");
	private final File transformed = new File(root, "audiotrasformout.wav");
	private MediaPlayer lastPlayer;

	@Before
	public void setUp() {
		// The flag lives in a process-wide singleton, so a save request left by an earlier test
		// would otherwise run on the next resume.
		Vdom_globals.INSTANCE.requires_file_saving = false;
		ShadowMediaPlayer.setCreateListener((player, shadow) -> lastPlayer = player);
		// ShadowMediaPlayer can prepare only data sources with registered media info; this one
		// lasts 500 ms and prepares with no delay.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(transformed.getAbsolutePath()),
				new ShadowMediaPlayer.MediaInfo(500, 0));
	}

	private static void click(RecordingInterface activity, int id) {
		activity.findViewById(id).performClick();
	}

	// Records through the buttons while AudioRecord hands over these 16-bit samples, then silence.
	private static byte[] recordAndStop(RecordingInterface activity) throws InterruptedException {
		ByteBuffer fed = ByteBuffer.allocate(6000).order(ByteOrder.LITTLE_ENDIAN);
		while (fed.hasRemaining()) {
			// putShort moves the position by 2, so values are 0, 74, 148 and so on, wrapping to
			// negative once past 32767: position 1000 gives 37000, stored as -28536.
			fed.putShort((short) (fed.position() * 37));
		}
		fed.flip();
		CountDownLatch drained = new CountDownLatch(1);
		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
			@Override
			public int readInByteArray(byte[] buf, int off, int len, boolean blocking) {
				// Once the buffer is empty this returns 0, which the recorder skips, so the file
				// holds exactly the 6000 fed bytes.
				int n = Math.min(len, fed.remaining());
				fed.get(buf, off, n);
				if (!fed.hasRemaining()) {
					drained.countDown();
				}
				return n;
			}
		});
		click(activity, R.id.record_btn);
		// Stop is pressed only after the recording thread took the last byte, so no fed data is
		// lost.
		assertTrue(drained.await(10, TimeUnit.SECONDS));
		click(activity, R.id.stop_btn);
		return fed.array();
	}

	private static void playAt(RecordingInterface activity, int pitch) {
		((SeekBar) activity.findViewById(R.id.pitch_slider)).setProgress(pitch);
		click(activity, R.id.play_btn);
	}

	private static byte[] data(File wav) throws Exception {
		byte[] bytes = Files.readAllBytes(wav.toPath());
		return Arrays.copyOfRange(bytes, WavFile.HEADER_SIZE, bytes.length);
	}

	private static long sampleRate(File wav) throws Exception {
		return WavFile.openWavFile(wav).getSampleRate();
	}

	// The save button, a name typed in FilenameAlert, then the recording screen resumes.
	private String saveAs(ActivityController<RecordingInterface> controller, String name) {
		click(controller.get(), R.id.save_btn);
		// The save button starts FilenameAlert; its intent is built here by hand, since
		// Robolectric only records started activities.
		Intent next = shadowOf(controller.get()).getNextStartedActivity();
		FilenameAlert alert = Robolectric.buildActivity(FilenameAlert.class, next).setup().get();
		((EditText) alert.findViewById(R.id.filename_input)).setText(name);
		alert.findViewById(R.id.filename_save_btn).performClick();
		assertTrue(alert.isFinishing());
		// onResume performs the save requested through the globals; the returned path is where the
		// saved copy is expected.
		controller.pause().resume();
		return root + "/elfvoice/" + name + ".wav";
	}

	@Test
	public void recordThenStopWritesTheMicrophoneToAWav() throws Exception {
		RecordingInterface activity = Robolectric.setupActivity(RecordingInterface.class);
		byte[] samples = recordAndStop(activity);

		assertEquals(11025, sampleRate(recorded));
		// the data chunk's size, written by stop
		assertEquals(samples.length, ByteBuffer.wrap(Files.readAllBytes(recorded.toPath())).order(ByteOrder.LITTLE_ENDIAN).getInt(40));
		assertArrayEquals(samples, data(recorded));
		assertTrue(activity.findViewById(R.id.play_btn).isEnabled());
		assertTrue(activity.findViewById(R.id.record_btn).isEnabled());
	}

	@Test
	public void playWritesThePitchedCopyAndPlaysIt() throws Exception {
		RecordingInterface activity = Robolectric.setupActivity(RecordingInterface.class);
		byte[] samples = recordAndStop(activity);

		playAt(activity, 100);
		assertEquals(9922, sampleRate(transformed));
		assertArrayEquals(samples, data(transformed));
		assertTrue(lastPlayer.isPlaying());
		assertEquals(DataSource.toDataSource(transformed.getAbsolutePath()), shadowOf(lastPlayer).getDataSource());
		assertTrue(activity.findViewById(R.id.save_btn).isEnabled());
		assertFalse(activity.findViewById(R.id.record_btn).isEnabled());

		click(activity, R.id.stop_btn);
		assertTrue(activity.findViewById(R.id.play_btn).isEnabled());

		playAt(activity, 0);
		assertEquals(7166, sampleRate(transformed));
		// Idling past the 500 ms duration lets playback complete, which re-enables play and
		// record.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertTrue(activity.findViewById(R.id.play_btn).isEnabled());
		assertTrue(activity.findViewById(R.id.record_btn).isEnabled());
	}

	@Test
	public void fileTransformerFailsOnAMissingInput() {
		// A missing input throws FileNotFoundException inside copyWaveFile, which is caught and
		// reported as false.
		assertFalse(new FileTransformer(5512, root + "/missing.wav", transformed.getAbsolutePath(), 7166).copyWaveFile());
	}

	@Test
	public void savedRecordingsAreListedAndPlayedInTheLibrary() throws Exception {
		ActivityController<RecordingInterface> controller = Robolectric.buildActivity(RecordingInterface.class).setup();
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(controller.get());
		recordAndStop(controller.get());
		playAt(controller.get(), 0);
		String first = saveAs(controller, "first");
		// The saved file is a byte-for-byte copy of the pitched file, header included.
		assertArrayEquals(Files.readAllBytes(transformed.toPath()), Files.readAllBytes(new File(first).toPath()));
		assertEquals("first.wav", settings.getString("filename_0", ""));
		assertEquals(first, settings.getString("fileurl_0", ""));

		recordAndStop(controller.get());
		playAt(controller.get(), 0);
		String second = saveAs(controller, "second");
		// The second save takes the next slot, and the library lists slots up to the first empty
		// one.
		assertEquals(second, settings.getString("fileurl_1", ""));

		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(second), new ShadowMediaPlayer.MediaInfo(500, 0));
		click(controller.get(), R.id.menu_btn);
		click(controller.get(), R.id.menu_library_btn);
		Intent next = shadowOf(controller.get()).getNextStartedActivity();
		LibraryInterface library = Robolectric.buildActivity(LibraryInterface.class, next).setup().get();
		ListView library_list = (ListView) library.findViewById(R.id.library_list);
		// Position 1 is the second save, so clicking it must play that file.
		assertEquals(2, library_list.getAdapter().getCount());
		shadowOf(library_list).performItemClick(1);
		assertTrue(lastPlayer.isPlaying());
		assertEquals(DataSource.toDataSource(second), shadowOf(lastPlayer).getDataSource());
	}

	@Test
	public void savingUnderAnExistingNameShowsTheDialogAndChangesNothing() throws Exception {
		ActivityController<RecordingInterface> controller = Robolectric.buildActivity(RecordingInterface.class).setup();
		File taken = new File(root, "elfvoice/taken.wav");
		// A 3-byte file already holding the name: the save must leave it as is and record no
		// preference entry.
		taken.getParentFile().mkdir();
		Files.write(taken.toPath(), new byte[] {1, 2, 3});
		recordAndStop(controller.get());
		playAt(controller.get(), 0);
		saveAs(controller, "taken");

		ShadowAlertDialog dialog = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
		assertEquals(controller.get().getString(R.string.saving_error_existing_file_message), dialog.getMessage().toString());
		assertArrayEquals(new byte[] {1, 2, 3}, Files.readAllBytes(taken.toPath()));
		assertEquals("", PreferenceManager.getDefaultSharedPreferences(controller.get()).getString("filename_0", ""));
	}
}

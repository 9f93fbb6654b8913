/*
 * Robolectric tests of the recording screen on its own: the starting button states, French
 * resources and dialogs under a French default locale, the menu toggle, and the two link buttons
 * in that menu. Tests that change the locale rely on the @After method to put it back.
 */
package com.daldevel.elfvoices;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.widget.Button;

import java.util.Locale;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class RecordingInterfaceTest {

	/**
	 * Views the menu button shows and hides together.
	 */
	private static final int[] MENU_VIEWS = {R.id.menu_background, R.id.menu_top_arrow, R.id.menu_library_btn,
			R.id.menu_others_btn, R.id.menu_website_btn, R.id.menu_facebook_btn};

	@After
	public void restoreLocale() {
		// Locale.setDefault is JVM-wide, so a French test would otherwise change the resources of
		// later tests.
		Locale.setDefault(Locale.ENGLISH);
	}

	private static void assertButton(RecordingInterface activity, int id, boolean enabled) {
		Button button = (Button) activity.findViewById(id);
		assertEquals(enabled, button.isEnabled());
		// A disabled button is also drawn at half opacity, 128 of 255.
		assertEquals(enabled ? 255 : 128, button.getBackground().getAlpha());
	}

	@Test
	public void opensFullScreenWithOnlyRecordEnabled() {
		RecordingInterface activity = Robolectric.setupActivity(RecordingInterface.class);

		assertFalse(activity.getActionBar().isShowing());
		assertButton(activity, R.id.record_btn, true);
		assertButton(activity, R.id.play_btn, false);
		assertButton(activity, R.id.stop_btn, false);
		assertButton(activity, R.id.save_btn, false);
		assertEquals(Environment.getExternalStorageDirectory().getAbsolutePath() + "/audiorecordtest.wav",
				Vdom_globals.INSTANCE.base_recorded_file);
	}

	@Test
	public void frenchDeviceGetsFrenchImages() {
		Locale.setDefault(Locale.FRENCH);
		RecordingInterface activity = Robolectric.setupActivity(RecordingInterface.class);

		View record_btn = activity.findViewById(R.id.record_btn);
		// getCreatedFromResId tells which drawable the background was inflated from.
		assertEquals(R.drawable.record_btn_fr, shadowOf(record_btn.getBackground()).getCreatedFromResId());
	}

	@Test
	public void failedSaveShowsTheErrorDialogInFrench() {
		Locale.setDefault(Locale.FRENCH);
		// a name was given, but no elf file was ever written
		Vdom_globals.INSTANCE.new_filename = "nothing";
		// Set before setupActivity, since its resume step is what acts on the request.
		Vdom_globals.INSTANCE.requires_file_saving = true;
		RecordingInterface activity = Robolectric.setupActivity(RecordingInterface.class);

		ShadowAlertDialog dialog = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
		assertEquals(activity.getString(R.string.saving_error_generic_message_fr), dialog.getMessage().toString());
		// The request is cleared even though the save failed, so it is not retried on the next
		// resume.
		assertFalse(Vdom_globals.INSTANCE.requires_file_saving);
	}

	@Test
	public void menuButtonShowsThenHidesTheMenu() {
		RecordingInterface activity = Robolectric.setupActivity(RecordingInterface.class);
		View menu_btn = activity.findViewById(R.id.menu_btn);

		menu_btn.performClick();
		for (int id : MENU_VIEWS) {
			assertEquals(View.VISIBLE, activity.findViewById(id).getVisibility());
		}
		menu_btn.performClick();
		for (int id : MENU_VIEWS) {
			// The second click hides the views as GONE, not just INVISIBLE.
			assertEquals(View.GONE, activity.findViewById(id).getVisibility());
		}
	}

	@Test
	public void linkButtonOpensItsUrl() {
		RecordingInterface activity = Robolectric.setupActivity(RecordingInterface.class);
		activity.findViewById(R.id.menu_btn).performClick();
		activity.findViewById(R.id.menu_website_btn).performClick();

		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals("http://www.studio.example/", intent.getDataString());
	}

	@Test
	public void facebookButtonHandsTheLinkToTheShareDialog() {
		RecordingInterface activity = Robolectric.setupActivity(RecordingInterface.class);
		activity.findViewById(R.id.menu_btn).performClick();
		activity.findViewById(R.id.menu_facebook_btn).performClick();

		// ShareDialog.show logs under the tag ShareDialog the word share plus the link, so the
		// first such log proves which link the button handed over.
		assertTrue(ShadowLog.getLogsForTag("ShareDialog").get(0).msg.contains("https://developers.facebook.com"));
	}
}

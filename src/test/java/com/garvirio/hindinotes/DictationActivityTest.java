/*
 * Robolectric tests of the dictation screen, each opening DictationActivity with type, title and
 * content extras. They check the note text and word-count label, the extra keys, and the keyboard
 * key. They also cover Hindi dictation through the shadow recognizer with muted and restored
 * volumes, saving on back into a NotesApp folder on external storage, and pinch zoom. Restarts of
 * listening are detected by swapping in a recording service proxy and seeing whether the
 * recognizer replaced it.
 */
package com.garvirio.hindinotes;

import static android.view.MotionEvent.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Binder;
import android.os.Bundle;
import android.os.Environment;
import android.speech.IRecognitionService;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.view.MotionEvent;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.garvirio.hindinotes.activities.DictationActivity;
import com.garvirio.hindinotes.model.ZoomEditTextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSpeechRecognizer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DictationActivityTest {

	private DictationActivity a;
	/**
	 * Names of the methods called on the recording service proxy, in call order.
	 */
	private final List<String> calls = new ArrayList<>();

	private void open(String type, String title, String content) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), DictationActivity.class)
				.putExtra("type", type).putExtra("title", title).putExtra("content", content);
		// setup takes the activity through create, start and resume, so its views are ready.
		a = Robolectric.buildActivity(DictationActivity.class, intent).setup().get();
	}

	private String text(int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private ZoomEditTextView note() {
		return a.findViewById(R.id.textView1);
	}

	private ToggleButton record() {
		return a.findViewById(R.id.Button1);
	}

	private static File saved(String title) {
		return new File(Environment.getExternalStorageDirectory(), "NotesApp/" + title + ".txt");
	}

	private int count() {
		// Reads the same preferences that SharedPref writes, so the default-title counter can be
		// checked.
		return a.getSharedPreferences("HindiNotesPref", Context.MODE_PRIVATE).getInt("count", 0);
	}

	private static SpeechRecognizer recognizer() {
		return ShadowSpeechRecognizer.getLatestSpeechRecognizer();
	}

	private static Bundle heard(String match) {
		Bundle results = new Bundle();
		results.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(List.of(match)));
		return results;
	}

	// Puts a recording service under the recognizer; each start of listening replaces it.
	private Object recordService() {
		// Runs queued main-looper work first, so the proxy is installed after it.
		ShadowLooper.idleMainLooper();
		Object service = Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {IRecognitionService.class},
				(proxy, method, args) -> calls.add(method.getName()) && method.getName().equals("asBinder") ? new Binder() : null);
		// Both fields inside the recognizer are reached by reflection.
		ReflectionHelpers.setField(ReflectionHelpers.getField(recognizer(), "mDelegate"), "mService", service);
		return service;
	}

	private boolean restarted(Object service) {
		ShadowLooper.idleMainLooper();
		// A different service object means listening was started again after the proxy went in.
		return ReflectionHelpers.getField(ReflectionHelpers.getField(recognizer(), "mDelegate"), "mService") != service;
	}

	@Test
	public void opensUpdateAndNewNotes() {
		open("update", "खरीद", "दूध और चाय");
		assertEquals("खरीद", text(R.id.current_title));
		assertEquals("दूध और चाय ", text(R.id.textView1));
		// The ten chars of "दूध और चाय" put the cursor at index 10, before the added trailing
		// space.
		assertEquals(10, note().getSelectionStart());
		assertEquals("3 WORDS", text(R.id.words_count));

		open("new", "नोट 1", null);
		assertEquals("नोट 1", text(R.id.current_title));
		assertEquals("", text(R.id.textView1));
	}

	@Test
	public void countsWordsWhileTyping() {
		open("new", "t", null);
		// Leading and trailing spaces do not count as words.
		note().setText("  एक दो तीन ");
		assertEquals("3 WORDS", text(R.id.words_count));
		note().setText("");
		assertEquals("0 WORDS", text(R.id.words_count));
	}

	@Test
	public void keysInsertAtCursorAndDelete() {
		open("update", "t", "ab");
		// Each press starts with the cursor right after 'a', so inserts stack in reverse order and
		// the last press removes that 'a'.
		for (int key : new int[] {R.id.bb1, R.id.bb2, R.id.bb5, R.id.bb6, R.id.bb3}) {
			note().setSelection(1);
			a.findViewById(key).performClick();
		}
		assertEquals("? '| , b ", text(R.id.textView1));
	}

	@Test
	public void keyboardKeySwapsIconAndStopsDictation() {
		open("new", "t", null);
		ImageView bb4 = a.findViewById(R.id.bb4);
		// Dictation is switched on first so the test can see the keyboard key switch it off.
		record().performClick();
		bb4.performClick();
		assertEquals(R.drawable.ic_keyboard_down, shadowOf(bb4.getDrawable()).getCreatedFromResId());
		assertEquals(1, note().keyboardActive);
		assertFalse(record().isChecked());

		bb4.performClick();
		assertEquals(R.drawable.ic_keyboard, shadowOf(bb4.getDrawable()).getCreatedFromResId());
		assertEquals(0, note().keyboardActive);
	}

	@Test
	public void dictatesInHindiMutedAndStopsRestoringVolumes() {
		open("new", "t", null);
		AudioManager audio = a.getSystemService(AudioManager.class);
		audio.setStreamVolume(AudioManager.STREAM_MUSIC, 7, 0);
		audio.setStreamVolume(AudioManager.STREAM_NOTIFICATION, 5, 0);
		record().performClick();
		Intent intent = shadowOf(recognizer()).getLastRecognizerIntent();
		assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, intent.getAction());
		assertEquals("hi-IN", intent.getStringExtra(RecognizerIntent.EXTRA_LANGUAGE));
		assertEquals(RecognizerIntent.LANGUAGE_MODEL_FREE_FORM, intent.getStringExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL));
		// Both streams must read zero while listening, whatever they were before.
		assertEquals(0, audio.getStreamVolume(AudioManager.STREAM_MUSIC) + audio.getStreamVolume(AudioManager.STREAM_NOTIFICATION));

		shadowOf(recognizer()).triggerOnRmsChanged(8f);
		// An rms of 8 dB scales each bar to (8+2)/12, about 0.83.
		assertTrue(a.findViewById(R.id.hangoutTvThree).getScaleY() > 0.5f);

		recordService();
		// Switching off may only reach the proxy with the binder lookup and then stopListening.
		record().performClick();
		ShadowLooper.idleMainLooper();
		assertEquals(List.of("asBinder", "stopListening"), calls);
		assertEquals(7, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
		assertEquals(5, audio.getStreamVolume(AudioManager.STREAM_NOTIFICATION));
		// Stopping resets the bars to their lowest height, 0.1.
		assertEquals(0.1f, a.findViewById(R.id.hangoutTvThree).getScaleY(), 0f);
	}

	@Test
	public void dictatedPhrasesLandAtCursorAndListeningGoesOn() {
		open("update", "t", "एक दो");
		record().performClick();
		Object service = recordService();
		shadowOf(recognizer()).triggerOnResults(heard("तीन चार"));
		// The first result restarts listening because the toggle is still on.
		assertTrue(restarted(service));
		note().setSelection(0);
		shadowOf(recognizer()).triggerOnResults(heard("पाँच"));
		// "तीन चार" lands at index 5, before the trailing space, with a leading space added;
		// "पाँच" at index 0 gets only a trailing space.
		assertEquals("पाँच एक दो तीन चार ", text(R.id.textView1));
		assertEquals("5 WORDS", text(R.id.words_count));
	}

	@Test
	public void silenceGoesOnAndOtherErrorsSwitchOff() {
		open("new", "t", null);
		record().performClick();
		Object service = recordService();
		shadowOf(recognizer()).triggerOnError(SpeechRecognizer.ERROR_SPEECH_TIMEOUT);
		// A speech timeout counts as silence, so listening restarts and the toggle stays on.
		assertTrue(restarted(service));
		assertTrue(record().isChecked());

		shadowOf(recognizer()).triggerOnError(SpeechRecognizer.ERROR_AUDIO);
		// An audio error switches dictation off instead.
		assertFalse(record().isChecked());
	}

	@Test
	public void backSavesTrimmedNoteUnderNewTitle() throws Exception {
		open("update", "पुराना", "x");
		((TextView) a.findViewById(R.id.current_title)).setText("नया");
		note().setText("  नमस्ते दुनिया \n");
		saved("नया").mkdirs(); // a folder in the way: writing fails
		// An empty file under the old title, which a successful save under the new title removes.
		saved("पुराना").createNewFile();
		a.onBackPressed();
		// The failed save leaves the old file in place.
		assertTrue(saved("पुराना").exists());
		assertEquals("Note not saved", ShadowToast.getTextOfLatestToast());
		saved("नया").delete();
		a.onBackPressed();
		// The saved text is trimmed of its surrounding spaces and the newline.
		assertEquals("नमस्ते दुनिया", Files.readString(saved("नया").toPath()));
		assertFalse(saved("पुराना").exists());
		// A typed title does not raise the default-title counter.
		assertEquals(0, count());
	}

	@Test
	public void backFallsBackToOpeningTitleAndCountsDefaultTitles() {
		open("new", "नोट 2", null);
		((TextView) a.findViewById(R.id.current_title)).setText("  ");
		note().setText("क");
		a.onBackPressed();
		assertTrue(saved("नोट 2").exists());
		assertEquals(1, count());
	}

	@Test
	public void backSavesNoBlankNoteAndStopsDictation() {
		open("new", "खाली", null);
		record().performClick();
		note().setText(" \n ");
		a.onBackPressed();
		// Content made only of whitespace is not written at all.
		assertFalse(saved("खाली").exists());
		assertFalse(record().isChecked());
	}

	// Two fingers on the note, moved from one distance apart to the other.
	private float pinch(float from, float to) {
		// Step -1 puts the second finger down, steps 0 to 5 move it in five even parts, and step 6
		// lifts it; the first finger stays at x 0.
		for (int step = -1; step <= 6; step++) {
			PointerCoords[] coords = {new PointerCoords(), new PointerCoords()};
			coords[1].x = from + (to - from) * Math.max(0, Math.min(step, 5)) / 5;
			// Shifts pointer index 1 into the action so the down and up events refer to the second
			// finger.
			int second = 1 << ACTION_POINTER_INDEX_SHIFT;
			int action = step < 0 ? ACTION_POINTER_DOWN | second : step > 5 ? ACTION_POINTER_UP | second : ACTION_MOVE;
			note().dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 2, new int[] {0, 1}, coords, 0, 1, 1, 0, 0, 0, 0));
		}
		return note().getTextSize();
	}

	@Test
	public void pinchZoomsText() {
		open("new", "t", null);
		float size = note().getTextSize();
		float bigger = pinch(200, 400);
		assertTrue(bigger > size);
		// Pinching back in from 400 to 200 must shrink the text again.
		assertTrue(pinch(400, 200) < bigger);
	}
}

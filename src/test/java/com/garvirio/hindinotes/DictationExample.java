/*
 * Runs the dictation screen once as a command-line example rather than a check: it asserts nothing
 * and only prints. Unset properties fall back to a new note titled नोट 1 with empty content and no
 * speech.
 */
package com.garvirio.hindinotes;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.speech.SpeechRecognizer;
import android.widget.TextView;

import com.garvirio.hindinotes.activities.DictationActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSpeechRecognizer;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

// The start: opens the screen as the notes list does (-Dtype, -Dtitle, -Dcontent), hands each phrase
// of -Dspeech (split at ';') to the recognizer, prints the screen, presses back and prints the saved note.
@RunWith(RobolectricTestRunner.class)
public class DictationExample {

	@Test
	public void dictate() throws Exception {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), DictationActivity.class)
				.putExtra("type", System.getProperty("type", "new"))
				.putExtra("title", System.getProperty("title", "नोट 1"))
				.putExtra("content", System.getProperty("content", ""));
		DictationActivity activity = Robolectric.buildActivity(DictationActivity.class, intent).setup().get();
		// Switches dictation on first, since results go to the latest recognizer.
		activity.findViewById(R.id.Button1).performClick();
		// With no speech property, the split yields one empty string, which is still handed over
		// as a single empty match.
		for (String phrase : System.getProperty("speech", "").split(";")) {
			Bundle results = new Bundle();
			results.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(List.of(phrase.trim())));
			shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnResults(results);
		}
		// Prints the title, the note text and the word-count label, one per line.
		for (int id : new int[] {R.id.current_title, R.id.textView1, R.id.words_count}) {
			System.out.println(((TextView) activity.findViewById(id)).getText());
		}
		activity.onBackPressed();
		String title = ((TextView) activity.findViewById(R.id.current_title)).getText().toString().trim();
		File saved = new File(Environment.getExternalStorageDirectory(), "NotesApp/" + title + ".txt");
		// Prints "nothing" in place of the content when no file exists, as for a blank note.
		System.out.println("Saved " + saved + ":\n" + (saved.exists() ? Files.readString(saved.toPath()) : "nothing"));
	}
}

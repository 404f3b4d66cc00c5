/*
 * Drives continuous Hindi dictation into a ZoomEditTextView. The constructor zeroes the music and
 * notification volumes, creates a recognizer with this object as its listener, and builds a
 * free-form hi-IN intent. The caller starts listening through the two getters. Each result is
 * inserted at the cursor, and listening starts again while the toggle stays checked. Silence and
 * no-match errors also restart listening, any other error unchecks the toggle, and sound-level
 * changes scale four bars.
 */
package com.garvirio.hindinotes.model;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.text.Editable;
import android.widget.TextView;
import android.widget.ToggleButton;

import java.util.ArrayList;

public class SpeechRecog implements RecognitionListener {

	/**
	 * Music volume as read before muting, kept so it can be set back after dictation.
	 */
	public int initial_volume;
	public int initial_volume_notification;
	public ToggleButton button;
	private ZoomEditTextView returnedText;
	private TextView[] bars;
	private SpeechRecognizer speech;
	private Intent recognizerIntent;

	public SpeechRecog(Context context, ZoomEditTextView returnedText,
			ToggleButton button, AudioManager audioManager,
			TextView hangoutTvOne, TextView hangoutTvTwo,
			TextView hangoutTvThree, TextView hangoutTvFour) {
		this.returnedText = returnedText;
		this.button = button;
		bars = new TextView[] {hangoutTvOne, hangoutTvTwo, hangoutTvThree, hangoutTvFour};

		// The recognizer beeps at every restart, so both streams stay muted while dictation runs;
		// the activity sets them back from these fields when it stops.
		initial_volume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
		initial_volume_notification = audioManager
				.getStreamVolume(AudioManager.STREAM_NOTIFICATION);
		audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);
		audioManager.setStreamVolume(AudioManager.STREAM_NOTIFICATION, 0, 0);

		speech = SpeechRecognizer.createSpeechRecognizer(context);
		speech.setRecognitionListener(this);

		recognizerIntent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
		recognizerIntent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL,
				RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
		recognizerIntent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, "hi-IN");
	}

	public SpeechRecognizer getSpeechRe() {
		return speech;
	}

	public Intent getSpeechIn() {
		return recognizerIntent;
	}

	@Override
	public void onResults(Bundle results) {
		ArrayList<String> matches = results
				.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
		if (matches != null && !matches.isEmpty()) {
			// The best match goes in at the cursor, a space apart from the words around it.
			Editable editable = returnedText.getText();
			int start = returnedText.getSelectionStart();
			// A negative selection start means there is no cursor, so the phrase is appended at
			// the end.
			if (start < 0) {
				start = editable.length();
			}
			String match = matches.get(0);
			// For "एक दो" with the cursor at 0, "पाँच" becomes "पाँच " because the next char is
			// not whitespace; at the end, after "दो", it gets a leading space instead.
			if (start > 0 && !Character.isWhitespace(editable.charAt(start - 1))) {
				match = " " + match;
			}
			if (start < editable.length() && !Character.isWhitespace(editable.charAt(start))) {
				match = match + " ";
			}
			editable.insert(start, match);
		}
		// Runs even when no match came back, so as long as the toggle is on, dictation goes on
		// phrase after phrase.
		if (button.isChecked()) {
			speech.startListening(recognizerIntent);
		}
	}

	@Override
	public void onError(int error) {
		if (error == SpeechRecognizer.ERROR_NO_MATCH
				|| error == SpeechRecognizer.ERROR_SPEECH_TIMEOUT) {
			// Silence or an unclear word: dictation goes on until it is switched off.
			if (button.isChecked()) {
				speech.startListening(recognizerIntent);
			}
		} else {
			// Unchecking the toggle is the only action taken here; listening is not started again.
			button.setChecked(false);
		}
	}

	@Override
	public void onRmsChanged(float rmsdB) {
		// The level, about -2 to 10 dB, sets the height of the four bars.
		float level = Math.max(0.1f, Math.min(1f, (rmsdB + 2f) / 12f));
		for (TextView bar : bars) {
			bar.setScaleY(level);
		}
	}

	/**
	 * The remaining callbacks ignore their events.
	 */
	@Override
	public void onReadyForSpeech(Bundle params) {
	}

	@Override
	public void onBeginningOfSpeech() {
	}

	@Override
	public void onBufferReceived(byte[] buffer) {
	}

	@Override
	public void onEndOfSpeech() {
	}

	@Override
	public void onPartialResults(Bundle partialResults) {
	}

	@Override
	public void onEvent(int eventType, Bundle params) {
	}
}

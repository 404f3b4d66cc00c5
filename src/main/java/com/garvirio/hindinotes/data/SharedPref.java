/*
 * Keeps a private preferences store for the app and raises its stored count by one on each
 * setCount call.
 */
package com.garvirio.hindinotes.data;

import android.content.Context;
import android.content.SharedPreferences;

public class SharedPref {

	private static final String PREF_NAME = "HindiNotesPref";
	// How many default titles ("नोट 1", "नोट 2", ...) have been used.
	private static final String KEY_COUNT = "count";

	private SharedPreferences pref;

	public SharedPref(Context context) {
		pref = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
	}

	public void setCount() {
		// Reads the count, which is zero if never written, and stores it plus one; apply saves in
		// the background.
		pref.edit().putInt(KEY_COUNT, pref.getInt(KEY_COUNT, 0) + 1).apply();
	}
}

/*
 * Hosts a note editor that fills its title and body from the launching intent, lets the user type
 * or dictate into the body, and writes the body to a text file under a NotesApp folder on external
 * storage when Back is pressed. onCreate wires every view: punctuation buttons insert at the
 * cursor, a text watcher keeps the word counter current, and the record toggle builds a
 * SpeechRecog around the body field and four level bars and starts it. The keyboard button, the
 * layout listener from keyboardCheck and the body field's keyboardActive flag together decide
 * which keyboard icon shows. saveNote relies on noteTitle, set in onCreate, to find the file it
 * replaces.
 */
package com.garvirio.hindinotes.activities;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.garvirio.hindinotes.R;
import com.garvirio.hindinotes.data.SharedPref;
import com.garvirio.hindinotes.model.SpeechRecog;
import com.garvirio.hindinotes.model.ZoomEditTextView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class DictationActivity extends Activity {

	private String LOG_TAG = "VoiceRecognActivity";
	public String text = "";
	private TextView bb1;
	private TextView bb2;
	private ImageView bb3;
	private ImageView bb4;
	private TextView bb5;
	public String finalText = "";
	private TextView bb6;
	private TextView hangoutTvOne, hangoutTvTwo, hangoutTvThree,
			hangoutTvFour;
	private ValueAnimator waveOneAnimator;
	private ObjectAnimator waveFourAnimator;
	private ObjectAnimator waveThreeAnimator;
	private LinearLayout blink_layout;
	private ToggleButton Button1;
	/**
	 * Ends with a slash so saveNote can append the title and extension directly, e.g. title
	 * Groceries becomes .../NotesApp/Groceries.txt.
	 */
	public String filepath = Environment.getExternalStorageDirectory().getPath()
			+ "/NotesApp/";
	InputMethodManager imm;
	private String noteTitle;
	private String noteContent;
	private String type;
	private EditText titleText;
	private ZoomEditTextView returnedText;
	private ImageView rightB;
	private ImageView leftB;
	private LinearLayout linear;
	SharedPref session;
	private ObjectAnimator waveTwoAnimator;
	private TextView words_count;
	AudioManager audioManager;
	int keyboardActive = 0;

	private SpeechRecog speech;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(R.layout.activity_main);

		// Expects the intent to carry title, content and type extras; type picks the update or new
		// branch below, and any other value leaves both fields blank.
		noteTitle = getIntent().getExtras().getString("title");
		noteContent = getIntent().getExtras().getString("content");
		type = getIntent().getExtras().getString("type");

		titleText = (EditText) findViewById(R.id.current_title);
		session = new SharedPref(getApplicationContext());

		audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

		hangoutTvOne = (TextView) findViewById(R.id.hangoutTvOne);
		hangoutTvTwo = (TextView) findViewById(R.id.hangoutTvTwo);
		hangoutTvThree = (TextView) findViewById(R.id.hangoutTvThree);
		hangoutTvFour = (TextView) findViewById(R.id.hangoutTvFour);

		bb1 = (TextView) findViewById(R.id.bb1);
		bb2 = (TextView) findViewById(R.id.bb2);
		bb3 = (ImageView) findViewById(R.id.bb3);
		bb4 = (ImageView) findViewById(R.id.bb4);
		bb5 = (TextView) findViewById(R.id.bb5);
		bb6 = (TextView) findViewById(R.id.bb6);
		leftB = (ImageView) findViewById(R.id.left_bracket);
		rightB = (ImageView) findViewById(R.id.right_bracket);
		words_count = (TextView) findViewById(R.id.words_count);

		blink_layout = (LinearLayout) findViewById(R.id.blinking_layout);

		Button1 = (ToggleButton) findViewById(R.id.Button1);
		linear = (LinearLayout) findViewById(R.id.linearLayout);

		returnedText = (ZoomEditTextView) findViewById(R.id.textView1);

		imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

		// Registers the layout listener that keeps the keyboard icon in step with whether the
		// keyboard is visible.
		keyboardCheck(returnedText);

		returnedText.requestFocus();

		if (type.equals("update")) {
			titleText.setText(noteTitle);
			titleText.setSelection(noteTitle.length());
			// The cursor is placed at noteContent.length(), just before the appended space. For
			// content "ek do teen" the counter reads 3 WORDS.
			returnedText.setText(noteContent + " ");
			returnedText.setSelection(noteContent.length());
			words_count.setText(noteContent.split(" ").length + " WORDS");
		} else if (type.equals("new")) {
			titleText.setText(noteTitle);
			titleText.setSelection(noteTitle.length());
		}

		Button1.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				imm.hideSoftInputFromWindow(returnedText.getWindowToken(), 0);
			}
		});

		returnedText.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			@Override
			public void afterTextChanged(Editable editable) {
				String currentText = editable.toString().trim();
				String[] words = currentText.split(" ");
				// An empty string still splits into one element, so the blank case is handled
				// apart to show 0. Splitting is on single spaces, so "a  b" gives three parts and
				// counts 3.
				if (!currentText.equals("")) {
					words_count.setText(words.length + " WORDS");
				} else {
					words_count.setText("0 WORDS");
				}
			}
		});

		bb1.setOnClickListener(new View.OnClickListener() {
			public void onClick(final View view) {
				// Inserts at the selection start, so the text goes in at the cursor without
				// replacing any selected range; bb2, bb5 and bb6 do the same with their own
				// strings.
				returnedText.getText().insert(returnedText.getSelectionStart(),
						", ");
			}
		});
		bb2.setOnClickListener(new View.OnClickListener() {
			public void onClick(final View view) {
				returnedText.getText().insert(returnedText.getSelectionStart(),
						"| ");
			}
		});
		bb3.setOnClickListener(new View.OnClickListener() {
			public void onClick(final View view) {
				// Only an ACTION_DOWN event is sent, which acts like a single backspace key press
				// on the body field.
				returnedText.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN,
						KeyEvent.KEYCODE_DEL));
			}
		});
		bb5.setOnClickListener(new View.OnClickListener() {
			public void onClick(final View view) {
				returnedText.getText().insert(returnedText.getSelectionStart(),
						"'");
			}
		});
		bb6.setOnClickListener(new View.OnClickListener() {
			public void onClick(final View view) {
				returnedText.getText().insert(returnedText.getSelectionStart(),
						"? ");
			}
		});
		bb4.setOnClickListener(new View.OnClickListener() {
			public void onClick(final View view) {
				Drawable.ConstantState old_constants;
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
					old_constants = getApplicationContext().getResources()
							.getDrawable(R.drawable.ic_keyboard,
									getApplicationContext().getTheme())
							.getConstantState();
				} else {
					old_constants = getApplicationContext().getResources()
							.getDrawable(R.drawable.ic_keyboard)
							.getConstantState();
				}

				// If bb4 currently shows ic_keyboard, the keyboard is forced open on both fields
				// and dictation is switched off through setChecked(false), which fires the
				// checked-change listener when the toggle was on; otherwise the keyboard is hidden
				// and the icon reset.
				if (bb4.getDrawable().getConstantState() == old_constants) {
					bb4.setImageResource(R.drawable.ic_keyboard_down);
					imm.showSoftInput(returnedText, InputMethodManager.SHOW_FORCED);
					imm.showSoftInput(titleText, InputMethodManager.SHOW_FORCED);
					Button1.setChecked(false);
					// Marks the keyboard as opened from this button so the layout listener keeps
					// the down icon while it stays visible.
					returnedText.keyboardActive = 1;

				} else {
					imm.hideSoftInputFromWindow(returnedText.getWindowToken(),
							0);
					bb4.setImageResource(R.drawable.ic_keyboard);
					returnedText.keyboardActive = 0;

				}
			}
		});

		Button1.setOnCheckedChangeListener(new ToggleButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton compoundButton,
					boolean b) {

				Animation blinking = AnimationUtils.loadAnimation(
						getApplicationContext(), R.anim.blinking_animation);

				if (b) {
					Log.v("TAGe", b + "");
					// A new recognizer is built on every switch-on and stored in speech, which the
					// off branch and onBackPressed then use, so the off branch relies on an
					// earlier switch-on.
					speech = new SpeechRecog(getApplicationContext(),
							returnedText, Button1, audioManager, hangoutTvOne,
							hangoutTvTwo, hangoutTvThree, hangoutTvFour);
					speech.getSpeechRe().startListening(speech.getSpeechIn());
					blink_layout.startAnimation(blinking);
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
						Button1.setBackground(getResources().getDrawable(
								R.drawable.circle_red));
					}

				} else {
					Log.v("TAGc", b + "");
					// Sets the music and notification streams to the volumes held in the
					// recognizer object's initial_volume fields.
					audioManager.setStreamVolume(AudioManager.STREAM_MUSIC,
							speech.initial_volume, 0);
					audioManager.setStreamVolume(AudioManager.STREAM_NOTIFICATION,
							speech.initial_volume_notification,
							0);

					speech.getSpeechRe().stopListening();
					blink_layout.clearAnimation();
					// Shrinks the four level bars to a tenth of their height so they rest flat
					// once listening stops.
					hangoutTvOne.setScaleY(0.1f);
					hangoutTvTwo.setScaleY(0.1f);
					hangoutTvThree.setScaleY(0.1f);
					hangoutTvFour.setScaleY(0.1f);

					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {

						Button1.setBackground(getResources().getDrawable(
								R.drawable.circle));
					}
				}
			}
		});

	}

	public void saveNote(String content) {

		File folder = new File(Environment.getExternalStorageDirectory()
				+ "/NotesApp");

		// If mkdirs cannot create the folder, file creation below throws an IOException and the
		// Note not saved toast appears.
		if (folder.exists() && folder.isDirectory()) {
			Log.v("TAG", "Folder already exists");
		} else {
			folder.mkdirs();
		}

		// The file under the original title is removed once the note is written, so a renamed note
		// leaves no old copy behind. With an unchanged title, the same file is written again.
		File oldFile = new File(Environment.getExternalStorageDirectory()
				+ "/NotesApp/" + noteTitle + ".txt");

		try {
			// A blank title falls back to the title passed in, so the file name is empty only when
			// that extra was empty too.
			if (titleText.getText().toString().trim().equals("")) {
				titleText.setText(noteTitle);
			}
			String fileName = titleText.getText().toString();

			// Titles containing this text call session.setCount on each save.
			if (titleText.getText().toString().contains("नोट ")){
				session.setCount();
			}
			File file = new File(filepath + fileName.trim() + ".txt");
			file.createNewFile();
			FileOutputStream fos = new FileOutputStream(filepath
					+ fileName.trim() + ".txt");
			byte[] buffer = content.getBytes();
			fos.write(buffer, 0, buffer.length);
			fos.close();
			// Storage ignores case.
			if (!oldFile.getPath().equalsIgnoreCase(file.getPath())) {
				// Example: renaming Groceries to Weekly writes Weekly.txt and deletes
				// Groceries.txt, while renaming it to groceries leaves the paths equal ignoring
				// case, so the fresh file is kept. Deletion comes after the write, so a failed
				// write leaves the old file in place.
				oldFile.delete();
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			// Both failures end the same way: the stack trace is printed and a long toast tells
			// the user nothing was saved.
			Toast.makeText(this, "Note not saved", Toast.LENGTH_LONG).show();
		} catch (IOException e) {
			e.printStackTrace();
			Toast.makeText(this, "Note not saved", Toast.LENGTH_LONG).show();
		}
	}

	@Override
	public void onBackPressed() {

		Log.v("s", finalText);
		// Only a body with non-space text is saved, and it is saved trimmed; an empty note writes
		// no file.
		if (!(returnedText.getText().toString().trim().equals(""))) {
			saveNote(returnedText.getText().toString().trim());
		}
		// When dictation is still on, the toggle is cleared through the recognizer object before
		// the activity finishes.
		if (Button1.isChecked()){
			speech.button.setChecked(false);
		}


		super.onBackPressed();

	}

	public boolean keyboardCheck(final View view){

		// A one-element array lets the anonymous listener store a result; the method returns
		// whatever it holds at registration, and later layout passes change only the array.
		final boolean[] check = new boolean[1];
		view.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				Rect r = new Rect();
				view.getWindowVisibleDisplayFrame(r);
				int screenHeight = view.getRootView().getHeight();
				// r.bottom is the position above soft keypad or device button.
				// if keypad is shown, the r.bottom is smaller than that before.
				int keypadHeight = screenHeight - r.bottom;

				Log.d("TAG", "keypadHeight = " + keypadHeight);

				// With a 2000-pixel root view the keyboard counts as open when more than 300
				// pixels lie below the visible frame: r.bottom 1200 gives 800, open; r.bottom 1950
				// gives 50, closed.
				if (keypadHeight > screenHeight * 0.15) {
					// 0.15 ratio is perhaps enough to determine keypad height.
					// keyboard is opened
					if (returnedText.keyboardActive == 1){
						// The down icon is set here only when the keyboard was opened from bb4.
						bb4.setImageResource(R.drawable.ic_keyboard_down);
					}
					check[0] = true;
				}
				else {
					// keyboard is closed
					bb4.setImageResource(R.drawable.ic_keyboard);
					// Once the keyboard closes the flag is cleared, so a later keyboard opened by
					// tapping a field does not bring back the down icon.
					if (returnedText.keyboardActive == 1){
						returnedText.keyboardActive = 0;
					}
					check[0] = false;
				}
			}
		});

		return check[0];
	}

}

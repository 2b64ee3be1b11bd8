/*
 * Walks the user through a decision flowchart stored in the local SQLite database, one question at
 * a time. onCreate finds the starting flowchart id for the given file id and calls showStep, which
 * has loadQuestion append question views to the scrolling panel (or, going back, remove them) and
 * fill the choice buttons, links and linked file id, then sets button visibility and plays that
 * step's audio. Each choice click stores its button text in currentStep, pushes it onto history
 * and shows the linked step; a back step pops history and reloads that id. The transitioning flag
 * blocks back steps while the removal animation runs, and the file button opens another activity
 * chosen by the linked file's type.
 */
package com.garderio.verybasic;

import static android.util.TypedValue.COMPLEX_UNIT_SP;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.animation.ValueAnimator;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import app.core.AppConfig;
import app.db.DatabaseHelper;
import app.db.StringPair;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Hashtable;

public class AlgorithmActivity extends AppCompatActivity {

	// the panel of the flowchart
	public ScrollView scrollView;
	public LinearLayout upperLayout;

	// button of the flowchart
	public Button choiceButton1;
	public Button choiceButton2;
	public Button choiceButton3;
	public Button choiceButton4;
	public Button choiceButton5;
	public Button choiceButton6;

	// leading button to other pages
	public TextView fileText;
	public ImageButton fileButton;
	public ImageButton backButton;

	// the destination page
	public String[] destinationNames;
	/**
	 * Keyed by the entries of destinationNames, so a file type resolves to an activity intent in
	 * two lookups.
	 */
	public Hashtable<String, Intent> destinationIntents;

	// the next question of each choice
	public String[] links;

	// following variables are transition , animation, audio playing and the current step of the state
	public ArrayList<StringPair> history;
	/**
	 * Holds only the first five buttons; the sixth is hidden or relabelled directly and never gets
	 * a click handler.
	 */
	public ArrayList<Button> choiceButtons;
	public MediaPlayer mediaPlayer;
	public String startFileId;
	/**
	 * Set by loadQuestion from LINKTOFILE; the value "0" means the step links to no file.
	 */
	public String linkedFileId;
	public int choiceCount = 0;                  // number of choices of the current question
	/**
	 * Pixel equivalent of 8dp, applied on all four sides of each question view.
	 */
	public int padding;
	/**
	 * The step on screen: its first value is the flowchart id that goBackStep reloads, and its
	 * second is set to the chosen button text before it is pushed onto history.
	 */
	public StringPair currentStep = null;
	public boolean transitioning = false;       // state of the transition

	// scroll to the bottom of the whole view
	private void scrollToBottom() {
		scrollView.fullScroll(View.FOCUS_DOWN);
	}

	// scroll up by the given difference
	private void scrollUpBy(final int diff) {
		scrollView.smoothScrollBy(0, -diff);
	}

	// scroll the currentview to the corresponded difference
	private void scrollByDifference(int diff, int removeViewHeight) {
		// A negative amount scrolls up; the going-back branch of loadQuestion picks between this
		// and scrollUpBy.
		scrollView.smoothScrollBy(0, diff - removeViewHeight);
	}

	// the following button are for the transition operation, e.g. next choice, back choice and corresponded messages
	private void chooseChoice1(View v) {
		// Each choice handler records the pressed button's text as the answer of the current step,
		// so the next question's arrow row can show it, then follows the matching link.
		currentStep.setSecond(choiceButton1.getText().toString());
		history.add(currentStep);
		showStep(links[0], false);
	}

	private void chooseChoice2(View v) {
		currentStep.setSecond(choiceButton2.getText().toString());
		history.add(currentStep);
		showStep(links[1], false);
	}

	private void chooseChoice3(View v) {
		currentStep.setSecond(choiceButton3.getText().toString());
		history.add(currentStep);
		showStep(links[2], false);
	}

	private void chooseChoice4(View v) {
		currentStep.setSecond(choiceButton4.getText().toString());
		history.add(currentStep);
		showStep(links[3], false);
	}

	private void chooseChoice5(View v) {
		currentStep.setSecond(choiceButton5.getText().toString());
		history.add(currentStep);
		showStep(links[4], false);
	}

	// the back button 
	private void goBackStep(View v) {
		// The back button is disabled whenever history is empty, so the last element read below
		// exists when a click gets through.
		if (transitioning) return;

		// The popped entry is the question answered before the current one; reloading its id with
		// goingBack set removes the newest question and its arrow row from the panel.
		String id = history.get(history.size() - 1).getFirst();
		history.remove(history.size() - 1);
		showStep(id, true);
	}

	private void openLinkedFile(View v) {
		boolean success = true;
		String fileType = "0";

		// look up the type of the linked file
		try (SQLiteDatabase db = DatabaseHelper.openLocalDatabase()) {
			// If several rows match, the type of the last one is kept.
			Cursor c = db.rawQuery("Select * from FILE where FID = ?", new String[]{linkedFileId});
			while (c.moveToNext()) {
				fileType = c.getString(c.getColumnIndex("FILETYPE_INDEX"));
			}

			c.close();
		}
		catch (SQLiteException e) {
			success = false;
		}

		if (success) {
			// FILETYPE_INDEX is one-based: a type of "3" selects destinationNames[2], "Audio",
			// whose intent starts PlaySoundActivity with the file id as the fid extra.
			Intent i = destinationIntents.get(destinationNames[Integer.parseInt(fileType) - 1]);
			if (i != null) {
				i.putExtra("fid", linkedFileId);
				// With CLEAR_TOP, if the target activity is already in the task, the activities
				// above it are closed instead of a new copy being stacked.
				i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(i);
			}
		}
	}

	public void showStep(String id, boolean goingBack) {
		// loadQuestion must run first, because it sets choiceCount, linkedFileId and the button
		// texts used below.
		loadQuestion(id, goingBack);

		// hide all choices first
		for (int i = 0; i < choiceButtons.size(); i++) {
			choiceButtons.get(i).setVisibility(View.GONE);
		}

		// show the buttons of the available choices
		for (int i = 0; i < choiceCount; i++) {
			choiceButtons.get(i).setVisibility(View.VISIBLE);
		}

		// INVISIBLE rather than GONE keeps the button's space in the layout: with no choices the
		// first button holds the slot, with three the fourth becomes an X placeholder, and with
		// five the sixth does.
		if (choiceCount == 0) choiceButtons.get(0).setVisibility(View.INVISIBLE);
		if (choiceCount == 3) {
			choiceButtons.get(3).setText("X");
			choiceButtons.get(3).setVisibility(View.INVISIBLE);
		}
		if (choiceCount == 5) {
			choiceButton6.setText("X");
			choiceButton6.setVisibility(View.INVISIBLE);
		}

		// check for the back button available

		if (history.size() >= 1) {
			// The alpha checks skip a fade when the button is already in the target state; it is
			// enabled before fading in and disabled before fading out, so it cannot be pressed
			// while fading away.
			if (backButton.getAlpha() != 1.0f) {
				backButton.setEnabled(true);
				ObjectAnimator oa = ObjectAnimator.ofFloat(backButton, "alpha", 1.0f);
				oa.setDuration(50);
				androidx.interpolator.view.animation.FastOutSlowInInterpolator interpolator = new androidx.interpolator.view.animation.FastOutSlowInInterpolator();
				oa.setInterpolator(interpolator);
				oa.start();
			}
		}
		else {
			if (backButton.getAlpha() >= 1.0f) {
				backButton.setEnabled(false);
				ObjectAnimator oa = ObjectAnimator.ofFloat(backButton, "alpha", 0.0f);
				oa.setDuration(50);
				androidx.interpolator.view.animation.FastOutSlowInInterpolator interpolator = new androidx.interpolator.view.animation.FastOutSlowInInterpolator();
				oa.setInterpolator(interpolator);
				oa.start();
			}
		}

		// hide the "file" button and the paired text if the file id does not exist
		if (linkedFileId.equalsIgnoreCase("0")) {
			fileButton.setVisibility(View.INVISIBLE);
			fileText.setVisibility(View.INVISIBLE);
		} else {
			fileButton.setVisibility(View.VISIBLE);
			fileText.setVisibility(View.VISIBLE);
		}

		// Audio is looked up by the flowchart id, not by the file id.
		playAudio(id);
	}

	// get id of the Flowchart according to the file id
	public final String findFlowChartIndex(String fid) {
		// Returns null when no row matches or the query fails; with several matches the last id
		// wins.
		String id = null;
		try (SQLiteDatabase db = DatabaseHelper.openLocalDatabase()) {
			// find and return id
			Cursor c = db.rawQuery("Select F.FC_INDEX as id from FLOWCHARTINDEX F, FILE_FLOWCHART C where FID = ? and F.FC_INDEX = C.FC_INDEX", new String[]{String.valueOf(fid)});
			while (c.moveToNext()) {
				id = c.getString(c.getColumnIndex("id"));
			}
			c.close();
		}
		catch (SQLiteException e) {
			Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG).show();
		}

		return id;
	}

	@Override
	public void onBackPressed() {
		// Routing the system back key through the back button's click handler steps back through
		// the flowchart, with its animation and transitioning check, until history is empty; only
		// then does the activity close.
		if (history.size() >= 1)
			backButton.performClick();
		else
			super.onBackPressed();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_algorithm);

		if (getSupportActionBar() != null)
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		// Converted once here and reused for the padding of every question view.
		padding = AppConfig.dpToPx(this, 8.0f);
		setTitle(getIntent().getStringExtra("title"));
		startFileId = getIntent().getStringExtra("fid");

		// the maximum possible links, ui resources 
		links = new String[5];
		scrollView = (ScrollView) findViewById(R.id.scrollView);
		upperLayout = (LinearLayout) findViewById(R.id.llUpper);

		fileText = (TextView) findViewById(R.id.fcTxtFile);

		// The button is for choice, part of the conditional link in the flowchart
		choiceButton1 = (Button) findViewById(R.id.fcBtn1);
		choiceButton2 = (Button) findViewById(R.id.fcBtn2);
		choiceButton3 = (Button) findViewById(R.id.fcBtn3);
		choiceButton4 = (Button) findViewById(R.id.fcBtn4);
		choiceButton5 = (Button) findViewById(R.id.fcBtn5);
		choiceButton6 = (Button) findViewById(R.id.fcBtn6);

		backButton = (ImageButton) findViewById(R.id.fcBtnBack);
		fileButton = (ImageButton) findViewById(R.id.fcBtnFile);
		// The sixth button is never made visible in this code; it starts hidden and only serves as
		// a placeholder.
		choiceButton6.setVisibility(View.INVISIBLE);

		// store all buttons in a collection
		choiceButtons = new ArrayList<>();
		choiceButtons.add(choiceButton1);
		choiceButtons.add(choiceButton2);
		choiceButtons.add(choiceButton3);
		choiceButtons.add(choiceButton4);
		choiceButtons.add(choiceButton5);

		// page to other things
		destinationNames = new String[4];
		destinationNames[0] = "Quick Ref.";
		destinationNames[1] = "Algorithm";
		destinationNames[2] = "Audio";
		destinationNames[3] = "Calculator";

		// create the destinationIntents
		destinationIntents = new Hashtable<>();
		destinationIntents.put("Quick Ref.", new Intent(this, ViewPdfActivity.class));
		destinationIntents.put("Audio", new Intent(this, PlaySoundActivity.class));
		destinationIntents.put("Algorithm", new Intent(this, AlgorithmActivity.class));
		destinationIntents.put("Calculator", new Intent(this, CalculateActivity.class));

		// set up the listener for the following items
		choiceButton1.setOnClickListener(this::chooseChoice1);
		choiceButton2.setOnClickListener(this::chooseChoice2);
		choiceButton3.setOnClickListener(this::chooseChoice3);
		choiceButton4.setOnClickListener(this::chooseChoice4);
		choiceButton5.setOnClickListener(this::chooseChoice5);
		backButton.setOnClickListener(this::goBackStep);
		fileButton.setOnClickListener(this::openLinkedFile);

		// start from the flowchart of the given file
		history = new ArrayList<>();
		mediaPlayer = new MediaPlayer();
		showStep(findFlowChartIndex(startFileId), false);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Frees the single player that playAudio resets and reuses for every step.
		mediaPlayer.release();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The up arrow calls the superclass back handling directly, so it leaves the flowchart at
		// once instead of stepping back through history.
		if (item.getItemId() == android.R.id.home)
			super.onBackPressed();

		return super.onOptionsItemSelected(item);
	}

	/**
	 * Load question from the database.
	 * @param id ID of FLOWCHARTINDEX table
	 * @param goingBack Whether it is returning back to a question
	 */
	public final void loadQuestion(String id, boolean goingBack) {
		try (SQLiteDatabase db = DatabaseHelper.openLocalDatabase()) {
			Cursor c = db.rawQuery("Select * from FLOWCHARTINDEX where FC_INDEX = ?", new String[]{String.valueOf(id)});
			while (c.moveToNext()) {
				String question = c.getString(c.getColumnIndex("QUESTION"));
				// The bold tags are parked as placeholders while &, < and > are escaped, then
				// restored. The & must be replaced first so the later &lt; and &gt; are not
				// escaped again. For example, "a<b>x</b></br>1<2" becomes "a<b>x</b><br />1&lt;2".
				// Raw newlines are dropped; only </br> yields a line break.
				question = question.replaceAll("\n", "")
						.replaceAll("</br>", "\n")
						.replaceAll("<b>", "#BOLD#")
						.replaceAll("</b>", "#/BOLD#")
						.replaceAll("&", "&amp")
						.replaceAll("<", "&lt;")
						.replaceAll(">", "&gt;")
						.replaceAll("#BOLD#", "<b>")
						.replaceAll("#/BOLD#", "</b>")
						.replaceAll("\n", "<br />");

				final float scale = getResources().getDisplayMetrics().density;

				// No view is added when going back, because the question being returned to is
				// already the newest view left in the panel.
				if (goingBack) {
					transitioning = true;
					AnimatorSet set = new AnimatorSet();

					PropertyValuesHolder alphaVh = PropertyValuesHolder.ofFloat("alpha", 0.0f);
					// The last two panel children are the current question and the arrow row added
					// above it when it was reached; both fade out together and are removed when
					// their animations end.
					View view = upperLayout.getChildAt(upperLayout.getChildCount() - 1);
					View view2 = upperLayout.getChildAt(upperLayout.getChildCount() - 2);
					// This is the combined height from the arrow row's top to the question's
					// bottom, the amount of content about to disappear.
					int totalRemoveViewHeight = view.getBottom() - view2.getTop();

					System.out.println("view2.getTop(): "+view2.getTop());
					System.out.println("view.getBottom(): "+view.getBottom());

					ObjectAnimator oa = ObjectAnimator.ofPropertyValuesHolder(view, alphaVh);
					oa.setDuration(120);
					oa.addListener(new AnimatorListenerAdapter() {
						@Override
						public void onAnimationEnd(Animator animation) {
							super.onAnimationEnd(animation);
							upperLayout.removeView(view);
						}
					});
					// animate the top margin
					final LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) view2.getLayoutParams();
					// While the arrow row fades, its top margin is animated from its current value
					// to 40 pixels.
					final ValueAnimator marginAnimator = ValueAnimator.ofInt(params.topMargin, 40);
					marginAnimator.addUpdateListener(animation1 -> {
						params.topMargin = (int) marginAnimator.getAnimatedValue();
						view2.requestLayout();
					});
					marginAnimator.setDuration(120);

					ObjectAnimator oa2 = ObjectAnimator.ofPropertyValuesHolder(view2, alphaVh);
					oa2.setDuration(120);
					oa2.addListener(new AnimatorListenerAdapter() {
						@Override
						public void onAnimationEnd(Animator animation) {
							super.onAnimationEnd(animation);
							upperLayout.removeView(view2);
							// Back steps are allowed again only after this second removal has
							// finished.
							transitioning = false;
						}
					});

					set.playTogether(oa, oa2, marginAnimator);
					set.start();

					// diff is how far the removed question's bottom lies below the visible bottom
					// edge. If it is fully visible the view scrolls up by the whole removed
					// height; if it is partly hidden, by the height minus the hidden part, e.g.
					// height 300 and diff 100 scroll up by 200; if more than the height is hidden,
					// nothing scrolls.
					int diff = view.getBottom() - (scrollView.getHeight() + scrollView.getScrollY());
					System.out.println("diff: "+diff);
					System.out.println("totalRemoveViewHeight: "+totalRemoveViewHeight);
					if (diff <= 0) {
						scrollView.postDelayed(() -> scrollUpBy(totalRemoveViewHeight), 60);
					}
					else if (diff <= totalRemoveViewHeight) {
						scrollView.postDelayed(() -> scrollByDifference(diff, totalRemoveViewHeight), 60);
					}
				}
				else {
					AnimatorSet set = new AnimatorSet();
					PropertyValuesHolder alphaVh = PropertyValuesHolder.ofFloat("alpha", 1.0f);

					// From the second question on, an arrow row with the previous answer is placed
					// before the new question; the answer is left out when it is empty or "next",
					// so such steps show only the arrow.
					if (history.size() >= 1) {
						// add the arrow and the chosen answer before the next question
						LinearLayout ll = new LinearLayout(this);
						ll.setOrientation(LinearLayout.HORIZONTAL);
						ll.setGravity(Gravity.CENTER);

						ImageView iv = new ImageView(this);
						iv.setImageDrawable(getResources().getDrawable(R.drawable.vector_down_arrow));
						ll.addView(iv);

						String s = history.get(history.size() - 1).getSecond();
						if (!s.isEmpty() && !s.equalsIgnoreCase("next")) {
							TextView tv = new TextView(this);
							tv.setText(history.get(history.size() - 1).getSecond());
							// getDimension returns pixels, so dividing by density gives a dp
							// figure that is applied as sp; for example 32px at density 2 gives 16
							// sp.
							tv.setTextSize(COMPLEX_UNIT_SP, getResources().getDimension(R.dimen.textSize_normal)/scale);
							tv.setTextColor(Color.BLACK);
							ll.addView(tv);
						}

						ll.setAlpha(0.0f);
						upperLayout.addView(ll);
						set.playTogether(ObjectAnimator.ofPropertyValuesHolder(ll, alphaVh));
					}

					TextView tv = new TextView(this);

					// the formatting for the flowchart page
					LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
					tv.setLayoutParams(params);

					tv.setPadding(padding, padding, padding, padding);
					tv.setText(Html.fromHtml(question));
					tv.setTextSize(COMPLEX_UNIT_SP, getResources().getDimension(R.dimen.textSize_normal)/scale);
					tv.setTextColor(Color.BLACK);
					tv.setBackgroundResource(R.drawable.bg_algorithm_question);
					// The first question appears at full opacity with no fade.
					if (history.size() > 0) {
						tv.setAlpha(0.0f);
						set.playTogether(ObjectAnimator.ofPropertyValuesHolder(tv, alphaVh));
					}
					upperLayout.addView(tv);
					set.setDuration(100);
					set.start();

					// auto scroll to the newest question
					scrollView.postDelayed(() -> scrollToBottom(), 50);
				}

				// Choice texts and links are read on both branches, so after a back step the
				// buttons again match the question being returned to.
				choiceButton1.setText(c.getString(c.getColumnIndex("CHOICE1")));
				choiceButton2.setText(c.getString(c.getColumnIndex("CHOICE2")));
				choiceButton3.setText(c.getString(c.getColumnIndex("CHOICE3")));
				choiceButton4.setText(c.getString(c.getColumnIndex("CHOICE4")));
				choiceButton5.setText(c.getString(c.getColumnIndex("CHOICE5")));

				// the file linked to the present question
				linkedFileId = c.getString(c.getColumnIndex("LINKTOFILE"));

				// the next question of each choice in the flowchart
				links[0] = c.getString(c.getColumnIndex("LINK1"));
				links[1] = c.getString(c.getColumnIndex("LINK2"));
				links[2] = c.getString(c.getColumnIndex("LINK3"));
				links[3] = c.getString(c.getColumnIndex("LINK4"));
				links[4] = c.getString(c.getColumnIndex("LINK5"));

				// This count decides how many of the five buttons showStep shows; a non-numeric
				// value throws NumberFormatException, which the SQLiteException handler does not
				// catch.
				choiceCount = Integer.parseInt(c.getString(c.getColumnIndex("NUMBEROFCHOICE")));

				// update the corresponded value for the current step
				currentStep = new StringPair(id, question, "");
			}
			c.close();
		}
		catch (SQLiteException e) {
			Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG).show();
		}
	}

	//Play audio file
	public void playAudio(String flowchartId) {
		String TAG = "playSong";

		try {
			// reset stops the previous step's audio first, so a step without an mp3 plays nothing
			// instead of letting the earlier clip continue.
			mediaPlayer.reset();
			// The file name is f plus the flowchart id, e.g. id 12 reads f12.mp3 under
			// AppConfig.dataDirectory; prepare blocks until the file is ready to play.
			if ((new File(AppConfig.dataDirectory + "f" + flowchartId + ".mp3")).exists()) 
			{
				mediaPlayer.setDataSource(AppConfig.dataDirectory + "f" + flowchartId + ".mp3");

				mediaPlayer.prepare();
				mediaPlayer.start();
			}
		} catch (IllegalArgumentException e) {
			Log.e(TAG, e.toString());
		} catch (IllegalStateException e) {
			Log.e(TAG, e.toString());
		} catch (IOException e) {
			Log.e(TAG, e.toString());
		}
	}
}

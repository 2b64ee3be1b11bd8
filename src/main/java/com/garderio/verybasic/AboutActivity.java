/*
 * Shows an about screen whose TouchImageView displays a picture loaded from the app's assets, and
 * leaves the screen through a goBack click handler or the action bar home item.
 */
package com.garderio.verybasic;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.garderio.verybasic.view.TouchImageView;

import java.io.IOException;
import java.io.InputStream;

public class AboutActivity extends AppCompatActivity {

	/**
	 * Returns null when the asset cannot be opened or decoded, and onCreate passes that result
	 * straight to the image view, which then shows no picture.
	 */
	public final Drawable loadAboutImage()
	{
		Drawable d = null;
		try (InputStream in = getAssets().open("about2.png")) {
			d = Drawable.createFromStream(in, null);
		}
		catch (IOException e) {
			// no image is shown if the asset cannot be opened
		}
		return d;
	}

	public void goBack(View v)
	{
		onBackPressed();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_about);
		TouchImageView touchImageView = (TouchImageView) findViewById(R.id.touchImage);
		touchImageView.setImageDrawable(loadAboutImage());
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The home arrow goes through the normal back handling, which closes this screen.
		if (item.getItemId() == android.R.id.home)
			super.onBackPressed();

		return super.onOptionsItemSelected(item);
	}

}

/*
 * Builds the outline screen in code with no layout file: a padded text view holding the outline
 * string inside a scroll view, plus an up arrow that closes the screen.
 */
package com.garderio.verybasic.aePractical;

import android.os.Bundle;
import android.view.MenuItem;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.garderio.verybasic.R;

/**
 * Shows the outline of the A&E practical: what each record screen asks for.
 */
public class AEPracticalOutlineActivity extends AppCompatActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView outline = new TextView(this);
        outline.setPadding(32, 32, 32, 32);
        outline.setText(R.string.ae_practical_outline);
        ScrollView scrollView = new ScrollView(this);
        scrollView.addView(outline);
        setContentView(scrollView);
        // The action bar can be absent, depending on the theme, so the up arrow is enabled only
        // when one exists.
        if (getSupportActionBar() != null) getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // finish() returns to whichever screen started this one; no parent is started
            // explicitly.
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}

/*
 * Displays the image named by the "img" extra in a zoomable view, with a text panel from the
 * "description" extra laid over it. Tapping the image fades the panel out or in. With no
 * description, the panel starts hidden and taps do nothing. The panel's alpha from the layout is
 * captured in onCreate so that a fade-in returns to it.
 */
package com.garderio.verybasic;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.view.MenuItem;
import android.view.View;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.garderio.verybasic.view.TouchImageView;

public class ManualTouchImageActivity extends AppCompatActivity {

    public TouchImageView image;
    public TextView descriptionView;
    public ScrollView descriptionLayer;
    public float defaultAlpha = 1;
    /**
     * Cleared in onCreate when there is no description, which turns toggleDescription into a
     * no-op.
     */
    public boolean overlayEnabled = true;

    private void toggleDescription(View v){
        if(!overlayEnabled){
            return;
        }
        // A panel that is still fading out counts as visible until its end callback hides it.
        if(descriptionLayer.getVisibility() == View.VISIBLE){
            fadeOut(descriptionLayer);
        }else{
            fadeIn(descriptionLayer);
        }

    }

    public final void fadeOut(View v){

        // Slides the view down by half its height while fading it to transparent over 200 ms, then
        // sets it to GONE so it takes no space.
        v.animate().translationY(v.getHeight()/2.0f)
                .alpha(0.0f).setDuration(200)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {

                        super.onAnimationEnd(animation);
                        v.setVisibility(View.GONE);
                    }

                });
    }

    public final void fadeIn(View v){

        v.setVisibility(View.VISIBLE);
        // The animator and its listener belong to the view and persist between runs. Installing
        // this empty listener replaces fadeOut's, which would otherwise set GONE when the fade-in
        // ends. The 200 ms duration set by fadeOut carries over here as well.
        v.animate().translationY(0)
                .alpha(defaultAlpha).setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {

                        super.onAnimationEnd(animation);
                    }
        });
    }

    public void goBack(View v) {
        onBackPressed();
    }

    @Override
    public void onBackPressed() {

        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lecture_touch_image_view);
        image = (TouchImageView) findViewById(R.id.touchImage);
        descriptionLayer = findViewById(R.id.description_layer);
        descriptionView = (TextView) findViewById(R.id.description);
        defaultAlpha = descriptionLayer.getAlpha();

        // Get intent data
        String imagePath = getIntent().getStringExtra("img");
        String description = getIntent().getStringExtra("description");


        if(description == null || description.isEmpty()){
            overlayEnabled = false;
            descriptionLayer.setVisibility(View.GONE);
        }else{
            // Html.fromHtml turns the markup into styled text, and toString keeps only its plain
            // characters, so tags and styling are dropped.
            description = Html.fromHtml(description).toString();
            System.out.println("description: " + description);
        }

        // A missing "img" extra or a failed load is only logged; the description is shown either way.
        descriptionView.setText(description);
        try{
            image.setImageURI(Uri.parse(imagePath));
        }catch(Exception e){
            System.out.println("Error to open " + imagePath);
            System.out.println(e.toString());
        }

        image.setOnClickListener(view -> {

            toggleDescription(view);

        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        if(item.getItemId() == android.R.id.home){
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

}

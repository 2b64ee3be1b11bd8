/*
 * Shows a startup splash while preparing the app. onCreate sets the server address, the storage
 * directories and the local database, then a background thread waits 750 ms before the animations
 * start on the UI thread. The app logo fades out and the faculty logo fades in, each over 750 ms.
 * The progress bar then appears, and after a further 400 ms navigateNext opens login or the menu,
 * about 2.65 seconds after onCreate.
 */
package com.garderio.verybasic;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import app.core.AppConfig;
import app.db.DatabaseHelper;

import java.io.File;

public class LoadingActivity extends AppCompatActivity {
    public ImageView appLogo;
    public ImageView facultyLogo;
    public ProgressBar progressBar;

    private void updateAppLogoAlpha(ValueAnimator animation){
        float alpha = (float) animation.getAnimatedValue();
        appLogo.setAlpha(alpha);
    }

    private void fadeOutAppLogo(){

        ValueAnimator fadeOutAnim = ValueAnimator.ofFloat(1f,0f);
        fadeOutAnim.addUpdateListener(this::updateAppLogoAlpha);

        fadeOutAnim.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                startFadeIn();
            }
        });
        fadeOutAnim.setInterpolator(new LinearInterpolator());
        fadeOutAnim.setDuration(750);
        fadeOutAnim.start();
    }

    private void waitThenFadeOut() {
        try{
            Thread.sleep(750);
        }catch(Exception e){
            Log.e("sleep in loading", e.toString());
        }finally{
            // Posting from finally means the fade still starts if the sleep is interrupted, and
            // the animator is started on the UI thread rather than this worker thread.
            runOnUiThread(this::fadeOutAppLogo);
        }
    }

    private void updateFacultyLogoAlpha(ValueAnimator animation){
        float alpha = (float) animation.getAnimatedValue();
        facultyLogo.setAlpha(alpha);
    }

    public final void startFadeIn(){
        ValueAnimator fadeInAnim = ValueAnimator.ofFloat(0f,1f);
        fadeInAnim.addUpdateListener(this::updateFacultyLogoAlpha);

        fadeInAnim.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                progressBar.setVisibility(View.VISIBLE);
                // The 400 ms pause runs on a new thread so the UI thread is not blocked; goToNext
                // is then posted back to the UI thread.
                new Thread(this::waitThenGoToNext).start();
            }

            private void waitThenGoToNext(){
                try{
                    Thread.sleep(400);
                }catch(Exception e){
                    Log.e("sleep in loading", e.toString());
                }
                LoadingActivity.this.runOnUiThread(this::goToNext);
            }

            private void goToNext(){
                navigateNext();
            }
        });
        fadeInAnim.setInterpolator(new LinearInterpolator());
        fadeInAnim.setDuration(750);
        fadeInAnim.start();
    }

    //Jump to corresponding page
    public void navigateNext(){
        Intent intent;
        // A null or empty AppConfig.userName means no stored session, so login opens. Otherwise,
        // when AppConfig.isDateValid fails, a toast is shown, resetState clears the session and
        // login opens; only a valid session reaches the menu.
        if(AppConfig.userName == null || AppConfig.userName.length() == 0){
            intent = new Intent(LoadingActivity.this, LoginActivity.class);
        }else{
            // If the activation expired, reset the state and return to login
            if(!AppConfig.isDateValid()){
                Toast.makeText(LoadingActivity.this,"Activation Expired", Toast.LENGTH_LONG).show();
                AppConfig.resetState();
                intent = new Intent(LoadingActivity.this, LoginActivity.class);
            }else{
                intent = new Intent(LoadingActivity.this, MenuActivity.class);
            }
        }
        // With CLEAR_TOP, if the target already runs in the task, the activities above it are
        // closed.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_loading);

        //UI elements
        appLogo = findViewById(R.id.ivApp);
        facultyLogo = findViewById(R.id.ivFaculty);
        progressBar = findViewById(R.id.progressBar);

        //Server location
        AppConfig.serverUrl = "https://server.example/apps/";
        Log.i("SYSTEM_SERVER_LINK", AppConfig.serverUrl);

        //Local Database
        DatabaseHelper dbHelper = new DatabaseHelper(getApplicationContext());

        AppConfig.setDbDirectory(getFilesDir()+File.separator+"Database"+File.separator);
        AppConfig.setDataDirectory(getFilesDir()+File.separator+"Materials"+File.separator);
        File dbDir = new File(AppConfig.dbDirectory);

        if(!dbDir.exists()){
            // A failed mkdirs is only logged, and startup continues.
            if(!dbDir.mkdirs()){
                Log.e("Error", "Cannot create dbDirectory");
            }
        }

        // These calls run synchronously in onCreate, so they finish before the fade thread starts
        // and well before navigateNext reads AppConfig.
        dbHelper.upgradeLocalData();
        dbHelper.loadLocalData();
        dbHelper.createAeTables();

        new Thread(this::waitThenFadeOut).start();
    }
}

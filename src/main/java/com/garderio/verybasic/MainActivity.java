/*
 * Hosts five tab screens behind a bottom navigation bar, swapping the fragment inside frameLayout
 * and the action bar title together. In onCreate, the launching intent's "tab_id" extra picks the
 * starting tab: onCreate marks the matching bar item and then calls showTab. Bar taps reach
 * showTab through handleNavigationItem. The currentTab field, shared by both paths, stops a tab
 * from being rebuilt when the same index is shown twice in a row.
 */
package com.garderio.verybasic;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.lecture.ui.AlgorithmFragment;
import app.lecture.ui.AudioFragment;
import app.lecture.ui.CalculatorFragment;
import app.lecture.ui.LectureListFragment;
import app.lecture.ui.QuickRefFragment;

import com.google.android.material.bottomnavigation.BottomNavigationView;

public class MainActivity extends AppCompatActivity {

    // Listener for the items of the bottom navigation bar
    public BottomNavigationView.OnNavigationItemSelectedListener navigationListener
            = this::handleNavigationItem;


    /**
     * Maps a bar item id to a tab index from 0 to 4. Returning true lets the bar mark the item as
     * selected; returning false for any other id leaves the selection unchanged.
     */
    private boolean handleNavigationItem(@NonNull MenuItem item){
        switch (item.getItemId()){
            case R.id.navigation_all:
                showTab(0);
                return true;

            case R.id.navigation_quick_ref:
                showTab(1);
                return true;

            case R.id.navigation_algorithm:
                showTab(2);
                return true;

            case R.id.navigation_audio:
                showTab(3);
                return true;

            case R.id.navigation_calculator:
               showTab(4);
                return true;
        }
        return false;
    }

    /**
     * Index last passed to showTab. The initial -1 matches no tab, so the first call from onCreate
     * or a tap builds a fragment.
     */
    public int currentTab = -1;

    public void showTab(int index){
        if(index == currentTab){
            return;
        }
        String title;
        Fragment fragment = null;

        // Any index outside 0 to 4 falls back to the lecture list, yet currentTab below still
        // records the raw index. For example, 5 shows the list but stores 5.
        switch(index) {
            case 0:
                fragment = new LectureListFragment();
                title = getString(R.string.menu_all);
                break;
            case 1:
                fragment = new QuickRefFragment();
                title = getString(R.string.menu_quick_ref);
                break;
            case 2:
                fragment = new AlgorithmFragment();
                title = getString(R.string.menu_algorithm);
                break;
            case 3:
                fragment = new AudioFragment();
                title = getString(R.string.menu_audio);
                break;
            case 4:
                fragment = new CalculatorFragment();
                title = getString(R.string.menu_calculator);
                break;
            default:
                fragment = new LectureListFragment();
                title = getString(R.string.menu_all);
        }

        currentTab = index;

        // replace the content of frameLayout with the specified fragment
        FragmentManager fm = getSupportFragmentManager();
        // A new fragment instance replaces the old one on every switch and nothing is added to the
        // back stack, so a tab's fragment is rebuilt each time it is revisited.
        FragmentTransaction transaction = fm.beginTransaction();
        transaction.replace(R.id.frameLayout, fragment);
        transaction.commit();

        ActionBar actionBar = getSupportActionBar();
        if(actionBar != null){
            actionBar.setTitle(title);
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Obtain Main Tab ID
        Intent intent = getIntent();
        // Defaults to 0, the lecture list, when the extra is absent.
        int tabId = intent.getIntExtra("tab_id", 0);
        Log.d("tab_id", tabId + "");

        if (tabId < 0 || tabId > 5){
            tabId = 0;
        }


        if(getSupportActionBar() != null){
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        BottomNavigationView navView = findViewById(R.id.navigation);
        navView.setOnNavigationItemSelectedListener(navigationListener);

        // Selecting the bar item can trigger navigationListener and show the tab already; the
        // showTab call below then returns early on the currentTab check. A tabId of 5 passes the
        // range check but matches no case, so no item is selected here.
        switch(tabId){
            case 0:
                navView.setSelectedItemId(R.id.navigation_all);
                break;
            case 1:
                navView.setSelectedItemId(R.id.navigation_quick_ref);
                break;
            case 2:
                navView.setSelectedItemId(R.id.navigation_algorithm);
                break;
            case 3:
                navView.setSelectedItemId(R.id.navigation_audio);
                break;
            case 4:
                navView.setSelectedItemId(R.id.navigation_calculator);
                break;
        }


        showTab(tabId);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // The up arrow enabled in onCreate acts as back, and the item is still passed to the
        // superclass afterwards.
        if(item.getItemId() == android.R.id.home){
            super.onBackPressed();
        }

        return super.onOptionsItemSelected(item);
    }
}

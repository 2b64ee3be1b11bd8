/*
 * Shows all lectures as swipeable pages under a tab strip of their names, starting on the lecture
 * whose id came in the "lid" extra. onCreate reloads the lecture list and stores its size in the
 * static pageCount, which PageAdapter.getCount reads. It then wires the adapter and the tabs to
 * the pager. Each page is a LectureFragment built on demand from its lecture's id, name and file
 * path.
 */
package com.garderio.verybasic;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import app.core.LectureFragment;
import app.db.Lecture;
import app.db.LectureLoader;

import com.google.android.material.tabs.TabLayout;

import java.util.List;

public class ManualPageViewerActivity extends AppCompatActivity {

    public ViewPager viewPager;
    public static int pageCount = 1;
    public List<Lecture> lectures;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lecture_view_pager);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if(getSupportActionBar() != null){
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        String strLectureId = getIntent().getStringExtra("lid");
        // Without an id, the method stops before the pager is set up and viewPager stays null;
        // onPause checks for that.
        if(strLectureId == null || strLectureId.isEmpty()){
            return;
        }

        lectures = LectureLoader.loadLectures();

        // Lecture ids start at 1, pages at 0
        int selectedIndex = Integer.valueOf(strLectureId) - 1;
        // pageCount is static, so it holds the size from the most recent onCreate across all
        // instances.
        pageCount = lectures.size();

        viewPager = (ViewPager) findViewById(R.id.pager);
        PageAdapter adapter = new PageAdapter(getSupportFragmentManager());

        viewPager.setAdapter(adapter);
        viewPager.setCurrentItem(selectedIndex);

        TabLayout tabLayout = (TabLayout) findViewById(R.id.tabs);
        // Called after the adapter is set, so the tabs are created from getPageTitle.
        tabLayout.setupWithViewPager(viewPager);

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        if(item.getItemId() == android.R.id.home){
            super.onBackPressed();
        }

        return super.onOptionsItemSelected(item);
    }

    public static int getPageCount(){
        return pageCount;
    }



    public class PageAdapter extends FragmentPagerAdapter{

        public PageAdapter(FragmentManager fragmentManager){
            // Only the visible page's fragment reaches the resumed state; neighbouring pages held
            // by the pager stay started.
            super(fragmentManager, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        }

        @Override
        public Fragment getItem(int index){
            // FragmentPagerAdapter calls this only when no fragment exists yet for the position,
            // so each page's arguments are set when its fragment is first built.
            Fragment fragment = new LectureFragment();
            Lecture lecture = lectures.get(index);

            Bundle bundle = new Bundle();
            bundle.putString("id", lecture.getId());
            bundle.putString("lecture_name", lecture.getName());
            bundle.putString("filepath", lecture.getFilepath());

            System.out.println("Detail: " + index + ", " + lecture.getName());
            fragment.setArguments(bundle);

            return fragment;
        }

        @Override
        public int getCount(){
            return getPageCount();
        }

        @Override
        public CharSequence getPageTitle(int position){

            return lectures.get(position).getName();
        }


    }

    @Override
    public void onPause(){

        super.onPause();
        if(viewPager != null){
            System.out.println("Current Page: " + viewPager.getCurrentItem());
        }
    }

    @Override
    public void onResume(){

        super.onResume();
        System.out.println("RESUME FROM CONTENT PAGE VIEWER");
    }
}

/*
 * Shows every lecture returned by LectureLoader in a vertical RecyclerView, narrowed by a search
 * box in the action bar, and opens the page viewer on the tapped lecture. onCreate loads the list
 * and builds the adapter only when the list has entries; otherwise it hides the list and inflates
 * an empty-state view. Search text arrives through onQueryTextChange, which swaps the adapter's
 * items between the full list and a filtered copy. After each swap the adapter's cached count is
 * refreshed before the view is notified. A tap sends the lecture's id, name and file path to
 * ManualPageViewerActivity.
 */
package com.garderio.verybasic;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.db.Lecture;
import app.db.LectureLoader;

import java.util.ArrayList;
import java.util.List;

public class ManualListActivity extends AppCompatActivity implements SearchView.OnQueryTextListener {

    public RecyclerView recyclerView;
    /**
     * Full list from LectureLoader. Filtering builds new lists and never changes this one, so
     * clearing the search can restore it.
     */
    public List<Lecture> lectures;
    public LectureAdapter adapter;
    public ViewStub emptyViewStub;
    /**
     * Set to this activity in onCreate before initRecyclerView and openLecture use it.
     */
    public Context context;

    @Override
    public boolean onQueryTextChange(String query) {

        // Both the query and the names are lowercased, so matching is a case-insensitive substring
        // test. The query "sort" keeps "Heap Sort" and "Bubble sort" but drops "Graphs".
        query = query.toLowerCase();
        List<Lecture> filteredLectures;

        if(query.length() > 0 && !query.isEmpty()){
            filteredLectures = new ArrayList<>();

            for (int i = 0; i < lectures.size(); i++){
                final Lecture lecture = lectures.get(i);
                final String lectureName = lecture.getName().toLowerCase();

                if(lectureName.contains(query)) {
                    filteredLectures.add(lecture);
                }
            }

            adapter.items = filteredLectures;
            // getItemCount reads the cached itemCount, not items.size(), so without this call the
            // old count would stay in place after the list shrinks or grows.
            adapter.refreshItemCount();
        } else {
            adapter.items = lectures;
            adapter.refreshItemCount();
        }

        adapter.notifyDataSetChanged();

        // Returning false leaves the SearchView free to run its default suggestion handling.
        return false;
    }

    @Override
    public boolean onQueryTextSubmit(String query) {

        // Filtering already happens on every keystroke, so a submit adds nothing; false lets the
        // SearchView take its default submit action.
        return false;
    }


    public final void initRecyclerView(){

        // Tells the RecyclerView that adapter content changes do not alter its own size, so it can
        // skip a relayout on updates.
        recyclerView.setHasFixedSize(true);
        LinearLayoutManager layoutManager = new LinearLayoutManager(context);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(layoutManager);
        // The adapter starts with the full list, which is also what onQueryTextChange restores
        // when the query is empty.
        adapter = new LectureAdapter(lectures);
        recyclerView.setAdapter(adapter);

    }

    /**
     * Binds lectures to rows of a single layout. Its items may be replaced from outside, and
     * refreshItemCount must run after each replacement.
     */
    public class LectureAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        public List<Lecture> items;
        /**
         * Cached size of items, or 0 when items is null.
         */
        public int itemCount;

        public LectureAdapter(List<Lecture> items){

            this.items = items;
            itemCount = items.size();
            refreshItemCount();
        }

        // All items share a single view type
        @Override
        public int getItemViewType(int position) {

            return 0;
        }

        public void refreshItemCount(){

            itemCount = items == null ? 0 : items.size();
        }

        @Override
        public int getItemCount() {
            return itemCount;
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {

            LectureViewHolder lectureViewHolder = ((LectureViewHolder) holder);

            // If System tries to rebind view holder where it is not needed anymore
            if(position > items.size()){
                return;
            }

            final Lecture lecture = items.get(position);

            lectureViewHolder.setName(lecture.getName());
            // The listener is attached on every bind so that a recycled row opens the lecture it
            // currently shows, not the one it was first bound to.
            LectureViewHolder.getContainer(lectureViewHolder).setOnClickListener(
                    view -> {
                        openLecture(lecture, view);
                    }
            );
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

            final RecyclerView.ViewHolder returnViewHolder;
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            View view;

            view = inflater.inflate(R.layout.item_lecture, parent, false);
            returnViewHolder = new LectureViewHolder(view);

            return returnViewHolder;
        }

        private void openLecture(Lecture lecture, View view){

            Intent intent = new Intent(context, ManualPageViewerActivity.class);
            // The id is used to look up the position of the specific lecture
            intent.putExtra("lid", lecture.getId());
            // The viewer also receives the name and file path; the id travels as a string, which
            // the viewer parses.
            intent.putExtra("lecture_name", lecture.getName());
            intent.putExtra("filepath", lecture.getFilepath());

            System.out.println("Selected in List: " + lecture.getId() + ", " + lecture.getName());
            startActivity(intent);
        }


        public class LectureViewHolder extends RecyclerView.ViewHolder {

            public LinearLayout container;
            public TextView nameView;

            public LectureViewHolder(View view) {

                super(view);
                this.container = view.findViewById(R.id.LinearLayoutItemLecture);
                this.nameView = view.findViewById(R.id.TextViewItemLectureName);
            }

            /**
             * Static accessor for a holder's row container, the view that receives the click
             * listener.
             */
            public static LinearLayout getContainer(LectureViewHolder lectureViewHolder){

                return lectureViewHolder.container;
            }

            public void setName(String name){

                // Tolerates a row layout without the name view instead of throwing.
                if(this.nameView == null){
                    return;
                }
                this.nameView.setText(name);
            }

        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lecture_list);
        context = this;

        ActionBar actionBar = getSupportActionBar();
        if(actionBar != null){
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        recyclerView = findViewById(R.id.recyclerView);
        emptyViewStub = findViewById(R.id.viewStub);

        lectures = LectureLoader.loadLectures();
        // A null or empty list replaces the RecyclerView with the stub's layout and puts the
        // manual icon in it. The imageView lookup only finds the view after the stub is inflated.
        if(lectures == null || lectures.size() <= 0){
            recyclerView.setVisibility(View.GONE);
            emptyViewStub.inflate();
            ImageView emptyImage = (ImageView) findViewById(R.id.imageView);
            emptyImage.setImageResource(R.drawable.ic_manual);
        }else{
            initRecyclerView();
        }

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Inflate the menu option; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.lectures_list, menu);

        // Get the search menu
        MenuItem searchMenu = menu.findItem(R.id.action_search);
        SearchView searchView = (SearchView) searchMenu.getActionView();
        // This activity receives the query callbacks through its SearchView.OnQueryTextListener implementation.
        searchView.setOnQueryTextListener(this);

        // Change color of search query text
        EditText query = (EditText) searchView.findViewById(R.id.search_src_text);
        // search_src_text is the SearchView's inner text field; recoloring it makes both typed
        // text and hint white.
        query.setTextColor(getResources().getColor(R.color.white));
        query.setHintTextColor(getResources().getColor(R.color.white));

        // Hidden when empty because there is nothing to filter and onQueryTextChange would reach a null adapter.
        if(lectures == null || lectures.size() <= 0){
            searchMenu.setVisible(false);
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        if(item.getItemId() == android.R.id.home){
            super.onBackPressed();
        }

        return super.onOptionsItemSelected(item);
    }

}

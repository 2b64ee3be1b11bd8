/*
 * Shows the local database's files as an expandable list grouped by category, narrows it as the
 * user types, and opens a screen for the tapped file. onCreateView runs loadCategories, which
 * fills two index-aligned lists (header i owns file list i). filterLectures then derives the shown
 * lists and a new adapter from them, and it runs again on every keystroke. onChildClick looks up
 * the tapped row in filteredLectures by position, so that list must match the current adapter.
 * Subclasses set filterClause and iconResId in onCreate, before the view is built.
 */
package app.lecture.ui;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;

import app.core.AppConfig;
import app.db.DatabaseHelper;
import app.db.ExpandableListItemAdapter;
import app.db.LectureItem;

import com.garderio.verybasic.AlgorithmActivity;
import com.garderio.verybasic.Calculate2GCSActivity;
import com.garderio.verybasic.CalculateActivity;
import com.garderio.verybasic.CalculateProActivity;
import com.garderio.verybasic.LoginActivity;
import com.garderio.verybasic.PlaySoundActivity;
import com.garderio.verybasic.R;
import com.garderio.verybasic.ViewPdfActivity;
import com.garderio.verybasic.WebViewActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.Hashtable;

import javax.annotation.Nonnull;

public class LectureListFragment extends Fragment implements ExpandableListView.OnChildClickListener {

    public ViewGroup rootView;
    public ExpandableListView listView;
    public EditText searchBox;
    /**
     * One header per category that returned rows; entry i always pairs with lecturesByCategory
     * entry i.
     */
    public ArrayList<LectureItem> categories;
    public ArrayList<ArrayList<LectureItem>> lecturesByCategory;
    /**
     * The lists the adapter currently shows. For an empty search it is the same object as
     * lecturesByCategory.
     */
    public ArrayList<ArrayList<LectureItem>> filteredLectures;
    /**
     * Maps FILETYPE_INDEX minus one to a label that becomes each file's fileType and is also the
     * key of the intent table in onChildClick; entries 6 to 9 stay null.
     */
    public String[] categoryNames;
    public Context context;
    /**
     * Shown in the placeholder when no database file exists; subclasses replace it.
     */
    public int iconResId = R.drawable.ic_search;
    /**
     * Appended verbatim after "CATID = ?" in the file query, so it must begin with "and" and end
     * with a space before "order by". Empty means all types.
     */
    public String filterClause = "";

    public static void applyFilter(LectureListFragment fragment, String searchText) {
        fragment.filterLectures(searchText);
    }

    @Override
    public View onCreateView(@Nonnull LayoutInflater inflater,
                             ViewGroup container, Bundle bundle) {
        rootView = (ViewGroup) inflater.inflate(R.layout.activity_list_flow, container, false);

        // Set before loadCategories, because the adapter and the intents built later both take
        // this context.
        context = getActivity();
        categoryNames = new String[10];
        categoryNames[0] = "Quick Ref.";
        categoryNames[1] = "Algorithm";
        categoryNames[2] = "Audio";
        categoryNames[3] = "Calculator";
        categoryNames[4] = "Calculator/n";
        categoryNames[5] = "Calculator/n/n";

        searchBox = rootView.findViewById(R.id.inputSearch);
        listView = (ExpandableListView) rootView.findViewById(R.id.expandableListView1);
        // Must run before filterLectures, which reads categories; with no database the lists stay
        // empty and no adapter is set.
        loadCategories();

        filterLectures("");
        searchBox.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start,
                                      int before, int count) {
                // Every keystroke rebuilds the adapter from the full lists, so filters never
                // stack.
                applyFilter(LectureListFragment.this, s.toString());
            }
        });
        return rootView;
    }

    @Override
    public boolean onChildClick(ExpandableListView parent, View v,
                                int groupPosition, final int childPosition, long id) {
        // The keys match the categoryNames labels stored in each file row's fileType.
        Hashtable<String, Intent> intents = new Hashtable<>();
        intents.put("Quick Ref.", new Intent(context, ViewPdfActivity.class));
        intents.put("Audio", new Intent(context, PlaySoundActivity.class));
        intents.put("Algorithm", new Intent(context, AlgorithmActivity.class));
        intents.put("Calculator", new Intent(context, CalculateActivity.class));
        intents.put("UserInfo", new Intent(context, LoginActivity.class));
        intents.put("Calculator/n", new Intent(context, Calculate2GCSActivity.class));
        intents.put("Calculator/n/n",new Intent(context, CalculateProActivity.class));

        // Header items carry fileType "Empty"; rows with that marker open nothing.
        if (!filteredLectures.get(groupPosition).get(childPosition).fileType.equals("Empty")) {

            String fid = filteredLectures.get(groupPosition).get(childPosition).fileId;
            DatabaseHelper.saveEvent(filteredLectures.get(groupPosition).get(childPosition).fileTypeIndex, fid);
            Intent nextPage;
            // An HTML file named after the id wins over the type mapping: fid "17" checks
            // dataDirectory + "17.html" and opens WebViewActivity with the label as "cat".
            if (new File(AppConfig.dataDirectory + fid + ".html").exists()) {
                nextPage = new Intent(context, WebViewActivity.class);
                nextPage.putExtra("cat", filteredLectures.get(groupPosition).get(childPosition).fileType);
                System.out.println("cat:" + filteredLectures.get(groupPosition).get(childPosition).fileType);
            } else {
                // An unknown label gives null, and nothing is started.
                nextPage = intents.get(filteredLectures.get(groupPosition).get(childPosition).fileType);
            }
            if (nextPage != null) {
                nextPage.putExtra("title", filteredLectures.get(groupPosition).get(childPosition).title);
                nextPage.putExtra("ftype", filteredLectures.get(groupPosition).get(childPosition).fileType);
                nextPage.putExtra("fid", filteredLectures.get(groupPosition).get(childPosition).fileId);
                startActivity(nextPage);
            }
        }

        // Returning false leaves the click unconsumed by this listener.
        return false;
    }


    public final void loadCategories() {
        categories = new ArrayList<>();
        lecturesByCategory = new ArrayList<>();

        // Whether the database file exists decides between building the list and showing the
        // placeholder.
        File f = new File(AppConfig.dbDirectory + "database.db");
        if (f.exists()) {
            try (SQLiteDatabase db = DatabaseHelper.openLocalDatabase();) {
                String catquery = "SELECT * FROM CATEGORYINDEX order by CATNAME";
                Cursor catcursor = db.rawQuery(catquery, null);
                while (catcursor.moveToNext()) {
                    String cid = catcursor.getString(catcursor.getColumnIndex("CATID"));
                    String cname = catcursor.getString(catcursor.getColumnIndex("CATNAME"));
                    ArrayList<LectureItem> lectures = new ArrayList<>();
                    // cid is bound as a parameter, while filterClause is concatenated into the SQL
                    // text.
                    String query = "select FID as id,FILENAME , UPDATE_DATE,FILETYPE_INDEX from FILE where CATID = ? " + filterClause + " order by FILENAME ";

                    Cursor cursor = db.rawQuery(query, new String[]{cid});
                    // A category with no rows under the filter gets neither a header nor a list,
                    // which keeps both lists aligned.
                    if (cursor.getCount() > 0) {
                        // The count in the subtitle is taken before the calculatorLevelLimit cut,
                        // so it can exceed the rows listed.
                        categories.add(new LectureItem(cname,
                                "(" + cursor.getCount() + ")", AppConfig.categoryRowLayout, "Empty"));
                        while (cursor.moveToNext()) {
                            // A row is kept only when FILETYPE_INDEX minus one is below
                            // calculatorLevelLimit; a limit of 4 keeps types 1 to 4.
                            String filename = cursor.getString(cursor.getColumnIndex("FILENAME"));
                            String filetype = cursor.getString(cursor.getColumnIndex("FILETYPE_INDEX"));
                            String fileid = cursor.getString(cursor.getColumnIndex("id"));
                            // FILETYPE_INDEX must be numeric text or parseInt throws. With this
                            // argument order, fileType gets the category name and fileTypeIndex gets
                            // the type digit.
                            if (Integer.parseInt(filetype) - 1 < AppConfig.calculatorLevelLimit) {
                                lectures.add(new LectureItem(filename, "",
                                        categoryNames[Integer.parseInt(filetype) - 1], filetype, fileid));
                            }
                        }
                        lecturesByCategory.add(lectures);
                    }
                    cursor.close();
                }
                catcursor.close();
            }
        } else {

            // The placeholder path inflates the ViewStub, which then leaves the layout, so it
            // relies on running once per view.
            searchBox.setVisibility(View.GONE);
            listView.setVisibility(View.GONE);
            ViewStub stub = rootView.findViewById(R.id.viewStub);
            stub.inflate();
            ImageView imageView = rootView.findViewById(R.id.imageView);
            imageView.setImageResource(iconResId);

        }

    }

    public final void filterLectures(String searchText) {
        // With no categories the method returns without setting an adapter, and filteredLectures
        // is left unassigned.
        if (categories.size() > 0) {
            ArrayList<LectureItem> filteredCategories = new ArrayList<>();
            filteredLectures = new ArrayList<>();

            if (searchText.isEmpty()) {
                filteredCategories = categories;
                filteredLectures = lecturesByCategory;
            } else {

                for (int i = 0; i < lecturesByCategory.size(); i++) {
                    ArrayList<LectureItem> currentList = new ArrayList<>();
                    for (int j = 0; j < lecturesByCategory.get(i).size(); j++) {
                        // Matching is a case-insensitive substring test on the title in the
                        // default locale: "alg" matches "Algorithms".
                        if (lecturesByCategory.get(i).get(j).title.toLowerCase().contains(searchText.toLowerCase())) {
                            currentList.add(lecturesByCategory.get(i).get(j));
                        }
                    }
                    // Categories with no match are dropped together with their header, so group
                    // positions still line up.
                    if (currentList.size() > 0) {
                        filteredCategories.add(categories.get(i));
                        filteredLectures.add(currentList);
                    }
                }
            }
            ExpandableListItemAdapter listAdapter = new ExpandableListItemAdapter(context, filteredCategories, filteredLectures);
            // The no-result view appears when the adapter has no groups.
            listView.setEmptyView(rootView.findViewById(R.id.tv_no_result));
            listView.setAdapter(listAdapter);
            listView.setOnChildClickListener(this);

            int count = listAdapter.getGroupCount();

            // With expandList set, every group starts expanded.
            if (AppConfig.expandList) {
                // Counting from 1 and expanding i - 1 covers groups 0 to count - 1.
                for (int i = 1; i <= count; i++)
                    listView.expandGroup(i - 1);
            }
        }

    }

}

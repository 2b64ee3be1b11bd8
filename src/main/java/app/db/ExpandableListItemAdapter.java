/*
 * Supplies an expandable list with LectureItem headers and their children from two parallel lists:
 * groups holds the headers, and children.get(i) holds the items under header i, so children needs
 * at least as many entries as groups. Each row is inflated from the layout id stored in the item's
 * viewType. Text is filled in only when that id is AppConfig.categoryRowLayout for headers or
 * AppConfig.listRowLayout for children. Ids are plain positions.
 */
package app.db;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import app.core.AppConfig;

import com.garderio.verybasic.R;

import java.util.ArrayList;

public class ExpandableListItemAdapter extends BaseExpandableListAdapter
{
    public Context ctx = null;
    public ArrayList<LectureItem> groups = null; // group header items
    public ArrayList<ArrayList<LectureItem>> children = null; // item in a group


    public ExpandableListItemAdapter(Context context,
                                 ArrayList<LectureItem> groups,
                                 ArrayList<ArrayList<LectureItem>> children
    ){
        this.ctx = context;
        this.groups = groups;
        this.children = children;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition,
                             boolean isLastChild, View convertView, ViewGroup parent) {

        LectureItem child = (LectureItem) getChild(groupPosition, childPosition);

        // A recycled convertView is used as it is, so its layout is the one inflated for whichever
        // item first created it. Only a null view is inflated from this child's viewType, with no
        // parent attached.
        if(convertView == null){
            LayoutInflater inflater  = (LayoutInflater) this.ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate( child.viewType, null );
        }

        // A view with any other layout id is returned without any text set.
        if(child.viewType == AppConfig.listRowLayout){
            TextView itemText =  (TextView) convertView.findViewById(R.id.ll_title);
            TextView descText = (TextView)convertView.findViewById(R.id.ll_fileDesc);
            TextView typeText = (TextView)convertView.findViewById(R.id.ll_fileType);

            if(child.title != null && itemText != null){
                itemText.setText( child.title );
            }

            // Visibility is set on both branches because a recycled view may still be GONE from an
            // earlier row that had no subtitle.
            if(child.subtitle == null || child.subtitle.isEmpty()){
                if(descText != null){
                    descText.setVisibility(View.GONE);
                }
            }else{
                if(descText != null) {
                    descText.setVisibility(View.VISIBLE);
                    descText.setText(child.subtitle);
                }
            }

            if(child.fileType!=null && typeText!=null){
                // replaceAll treats /n as a regex for a slash followed by n, so PDF/n shows as
                // PDF; real newline characters are left in place.
                typeText.setText(child.fileType.replaceAll("/n", ""));
            }

        }
        return convertView;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        return children.get(groupPosition).size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return groups.get(groupPosition);
    }

    @Override
    public int getGroupCount() {
        return groups.size();
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded,
                             View convertView, ViewGroup parent) {
        LectureItem group = (LectureItem) getGroup(groupPosition);

        if(convertView == null){
            LayoutInflater inflater  = (LayoutInflater) this.ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate( group.viewType, null );
        }

        if(group.viewType == AppConfig.categoryRowLayout){
            TextView itemText =  (TextView) convertView.findViewById(R.id.txtCname);

            if(group.title != null && itemText != null){
                itemText.setText(group.title);
            }
            // The header layout holds its subtitle in a view with the ll_fileDesc id, the same id
            // the child rows use for their description.
            TextView countText = (TextView) convertView.findViewById(R.id.ll_fileDesc);
            if(group.subtitle != null && countText != null){
                countText.setText(group.subtitle);
            }

        }
        return convertView;
    }

    @Override
    public boolean hasStableIds() {
        // False matches the ids above, which are positions and change whenever the lists are
        // reordered.
        return false;
    }
    @Override
    public boolean areAllItemsEnabled() {
        return true;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return children.get(groupPosition).get(childPosition);
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // The id is the position within its group, so children at the same index in different
        // groups share an id.
        return childPosition;
    }
}

/*
 * Holds one row of the lecture list: either a file row built by the five-argument constructor with
 * the list row layout, or a category header built by the four-argument one with an explicit layout
 * and no file fields.
 */
package app.db;

import app.core.AppConfig;

public class LectureItem {

    public String title, subtitle, fileType, fileTypeIndex, fileId;
    public int viewType;

    public LectureItem(
            String title,
            String subtitle,
            String ftype,
            String typeIndex,
            String fid
    ) {
        this.title = title;
        this.subtitle = subtitle;
        this.fileType = ftype;
        this.fileTypeIndex = typeIndex;
        this.fileId = fid;
        this.viewType = AppConfig.listRowLayout;
    }

    /**
     * Header form: fileTypeIndex and fileId are left null.
     */
    public LectureItem(String title, String subtitle, int viewType, String ftype) {
        this.title = title;
        this.subtitle = subtitle;
        this.fileType = ftype;
        this.viewType = viewType;
    }
}

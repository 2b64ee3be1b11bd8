package app.db;

import app.core.AppConfig;

public class LectureItem {

    public String title, subtitle, fileType, filePath, fileId;
    public int viewType;

    /**
     * viewType always comes from AppConfig.listRowLayout in this form.
     */
    public LectureItem(
            String title,
            String subtitle,
            String ftype,
            String fpath,
            String fid
    ) {
        this.title = title;
        this.subtitle = subtitle;
        this.fileType = ftype;
        this.filePath = fpath;
        this.fileId = fid;
        this.viewType = AppConfig.listRowLayout;
        // read but not used
        int altLayout = AppConfig.listRowLayoutAlt;
    }

    /**
     * Header form: filePath and fileId are left null.
     */
    public LectureItem(String title, String subtitle, int viewType, String ftype) {
        this.title = title;
        this.subtitle = subtitle;
        this.fileType = ftype;
        this.viewType = viewType;
    }
}

package app.db;

/**
 * One LECTURE_INDEX row: its LID, name and the page's path under Materials/Lecture/.
 */
public class Lecture {
    private String id;
    private String name;
    private String filepath;

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getFilepath() {
        return filepath;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setFilePath(String filepath) {
        this.filepath = filepath;
    }
}

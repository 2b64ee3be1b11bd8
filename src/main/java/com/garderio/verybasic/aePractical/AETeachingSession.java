/*
 * Holds one teaching-session record as plain fields with getters and setters and no logic of its
 * own. AETeachingSessionDAO copies it to and from one table row, with one field per column.
 */
package com.garderio.verybasic.aePractical;

public class AETeachingSession {
    /**
     * The DAO never puts id into its ContentValues. Insert therefore leaves it for SQLite to
     * assign, and update uses it only to pick the row.
     */
    private int id;
    private String sid;
    private String datetime;
    private String status;
    private int isUpload;
    /**
     * The four per-topic datetimes start as empty strings rather than null, so a fresh session
     * saved by the DAO stores empty text in those columns. The other String fields start as null.
     */
    private String suturingDatetime="";
    private String sepsisDatetime="";
    private String traumaDatetime="";
    private String chestPainDatetime="";

    public String getChestPainDatetime() {
        return chestPainDatetime;
    }

    public String getDatetime() {
        return datetime;
    }

    public int getId() {
        return id;
    }

    public int getIsUpload() {
        return isUpload;
    }

    public String getSepsisDatetime() {
        return sepsisDatetime;
    }

    public String getSid() {
        return sid;
    }

    public String getStatus() {
        return status;
    }

    public String getSuturingDatetime() {
        return suturingDatetime;
    }

    public String getTraumaDatetime() {
        return traumaDatetime;
    }

    public void setChestPainDatetime(String chestPainDatetime) {
        this.chestPainDatetime = chestPainDatetime;
    }

    public void setDatetime(String datetime) {
        this.datetime = datetime;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setIsUpload(int isUpload) {
        this.isUpload = isUpload;
    }

    public void setSepsisDatetime(String sepsisDatetime) {
        this.sepsisDatetime = sepsisDatetime;
    }

    public void setSid(String sid) {
        this.sid = sid;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public void setSuturingDatetime(String suturingDatetime) {
        this.suturingDatetime = suturingDatetime;
    }

    public void setTraumaDatetime(String traumaDatetime) {
        this.traumaDatetime = traumaDatetime;
    }
}

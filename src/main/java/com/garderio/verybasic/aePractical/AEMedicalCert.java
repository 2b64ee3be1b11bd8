/*
 * Holds one medical-certificate row as mutable fields, with a getter and setter for each and no
 * logic of its own. Whatever reads or writes that table fills the row and reads it back through
 * these accessors.
 */
package com.garderio.verybasic.aePractical;

/**
 * Plain holder for one row of the medical-certificate table. status is 0 before the attendance is
 * saved, 1 when saved and waiting for upload, 2 approving and 3 rejected.
 */
public class AEMedicalCert {
    private String mid;
    private String sid;
    /**
     * A new instance starts at 0, since an int field defaults to zero, which the class comment
     * reads as not yet saved.
     */
    private int status;
    /**
     * The date, the time and the image are kept as text exactly as given; nothing here parses them
     * or checks their format.
     */
    private String date;
    private String period;
    private String type;
    private String batch;
    private String timestamp;
    private String image;

    public String getBatch() {
        return batch;
    }

    public String getDate() {
        return date;
    }

    public String getImage() {
        return image;
    }

    public String getMid() {
        return mid;
    }

    public String getPeriod() {
        return period;
    }

    public String getSid() {
        return sid;
    }

    public int getStatus() {
        return status;
    }

    public String getTimestamp() {
        return timestamp;
    }

    public String getType() {
        return type;
    }

    public void setBatch(String batch) {
        this.batch = batch;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public void setMid(String mid) {
        this.mid = mid;
    }

    public void setPeriod(String period) {
        this.period = period;
    }

    public void setSid(String sid) {
        this.sid = sid;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public void setTimestamp(String timestamp) {
        this.timestamp = timestamp;
    }

    public void setType(String type) {
        this.type = type;
    }
}

/*
 * Holds one case record as strings: a primary diagnosis plus three fixed slots each for
 * differential diagnoses and learning points. Every setter turns null into an empty string, so a
 * value read back after a set is never null, while a getter called before any set returns null.
 * AECaseDAO fills these fields from a table row, one setter per column, and reads them back with
 * the getters to build insert and update values.
 */
package com.garderio.verybasic.aePractical;

public class AECase {
	private String id;
	private String sid;
	private String remoteID;
	private String status;
	private String uploaded;
	private String remark;
	private String datetime;
	private String patientNumber;
	private String doctor;
	private String cases;
	private String primaryDiagnosis;
	/**
	 * Slots 0 to 2 match the differential_diagnosis_1 to _3 columns; a slot that was never set
	 * stays null.
	 */
	private String[] differentialDiagnosis = new String[3]; // DD can have upto 3 items
	private String[] learningPoint = new String[3]; // LP can have upto 3 items

	public String getId() {
		return id;
	}
	public void setId(String id) {
		this.id = (id == null) ? "" : id;
	}
	public String getPatientNumber() {
		return patientNumber;
	}
	public void setPatientNumber(String patientNumber) {
		this.patientNumber = (patientNumber == null) ? "" : patientNumber;
	}
	public String getDatetime() {
		return datetime;
	}
	public void setDatetime(String datetime) {
		this.datetime = ( datetime == null ) ? "" : datetime;
	}
	public String getCases() {
		return cases;
	}
	public void setCases(String cases) {
		this.cases = ( cases == null ) ? "" : cases;
	}
	public String getSid() {
		return sid;
	}
	public void setSid(String sid) {
		this.sid = ( sid == null ) ? "" : sid;
	}
	public String getRemoteID() {
		return remoteID;
	}
	public void setRemoteID(String remoteID) {
		this.remoteID = ( remoteID == null ) ? "" : remoteID;
	}
	public String getStatus() {
		return status;
	}
	public void setStatus(String status) {
		this.status = ( status == null ) ? "" : status;
	}
	public String getUploaded() {
		return uploaded;
	}
	public void setUploaded(String uploaded) {
		this.uploaded = ( uploaded == null ) ? "" : uploaded;
	}
	public String getDoctor() {
		return doctor;
	}
	public void setDoctor(String doctor) {
		this.doctor = ( doctor == null ) ? "" : doctor;
	}
	public String getRemark() {
		return remark;
	}
	public void setRemark(String remark) {
		this.remark = ( remark == null ) ? "" : remark;
	}
	
	public String getPrimaryDiagnosis() {
		return primaryDiagnosis;
	}

	public void setPrimaryDiagnosis(String primaryDiagnosis) {
		this.primaryDiagnosis = ( primaryDiagnosis == null ) ? "" : primaryDiagnosis;
	}

	/**
	 * Returns the stored array itself, so writing into it changes this case and bypasses the
	 * setter's null-to-empty rule.
	 */
	public String[] getDifferentialDiagnosisList() {
		return differentialDiagnosis;
	}

	/**
	 * Only the upper bound is checked: i = 3 is ignored without error, while a negative i throws
	 * ArrayIndexOutOfBoundsException.
	 */
	public void setDifferentialDiagnosis(int i, String differentialDiagnosis) {
		if ( i < this.differentialDiagnosis.length ) {
			this.differentialDiagnosis[i] = ( differentialDiagnosis == null ) ? "" : differentialDiagnosis;
		}
	}

	public String[] getLearningPointList() {
		return learningPoint;
	}

	public void setLearningPoint(int i, String learningPoint) {
		if ( i < this.learningPoint.length ) {
			this.learningPoint[i] = (learningPoint == null) ? "" : learningPoint;
		}
	}

	/**
	 * Gives null both for i of 3 or more and for a slot never set, so getDifferentialDiagnosis(3)
	 * is null, and so is slot 1 of a new case.
	 */
	public String getDifferentialDiagnosis(int i) {
		return (i < differentialDiagnosis.length) ? differentialDiagnosis[i] : null;
	}

	public String getLearningPoint(int i) {
		return (i < learningPoint.length) ? learningPoint[i] : null;
	}
}

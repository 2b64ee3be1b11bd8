/*
 * Shared constants for the AE practical code: a table name, image directory paths, a batch suffix,
 * numeric status and upload codes, and status labels.
 */
package com.garderio.verybasic.aePractical;

import java.io.File;

public class AEConfig {
	public static final String IMAGE_TYPE_MED_CERT = "MED CERT";
	public static final String TABLE_MEDICAL_CERT = "AE_PRACTICAL_MEDICAL_CERT";
	/**
	 * Both directory paths end with the platform separator, so a file name can be appended
	 * directly; the thumbnail folder sits inside the certificate folder.
	 */
	public static final String DIRECTORY_MEDICAL_CERT = "AE_MEDICAL_CERT"
			+ File.separator;
	public static final String DIRECTORY_MEDICAL_CERT_THUMBNAIL = DIRECTORY_MEDICAL_CERT
			+ "thumbnail" + File.separator;
	
	/**
	 * AECaseDAO appends this to its table name.
	 */
	public static final String MED_CERT_BATCH = "2017";

	public static final int MED_CERT_STATUS_TEMP = 0;
	public static final int MED_CERT_STATUS_SAVED = 1;
	public static final int MED_CERT_STATUS_UPLOADED = 2;
	public static final int MED_CERT_STATUS_REJECT = 3;

	public static final int IS_NOT_UPLOAD = 0;
	public static final int IS_UPLOADED = 1;
	
	public static final int UPLOAD_VERSION_TEACHING_SESSION = 3;
	
	public static final String STATUS_APPROVED = "Approved";
	public static final String STATUS_APPROVING = "Approving";
	public static final String STATUS_REJECT = "Reject";
	public static final String STATUS_DELETE = "Delete";
	public static final String STATUS_FAIL = "Fail";
}

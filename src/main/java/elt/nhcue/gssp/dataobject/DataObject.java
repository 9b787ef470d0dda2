package elt.nhcue.gssp.dataobject;

import java.io.Serializable;

/**
 * One request or reply between the app and the GSSP server: a code number, the user's name and
 * password, and what goes with the code.
 */
public class DataObject implements Serializable {
	private static final long serialVersionUID = 1L;
	private String userName;
	private String userPW;
	private String codeNum;
	private String contentData;
	private byte[] fileData;
	private String auth;
	private String registrationId;

	public DataObject(String userName, String userPW, String codeNum) {
		this.userName = userName;
		this.userPW = userPW;
		this.codeNum = codeNum;
	}

	public String getUserName() {
		return userName;
	}

	public String getUserPW() {
		return userPW;
	}

	public String getCodeNum() {
		return codeNum;
	}

	public String getContentData() {
		return contentData;
	}

	public void setContentData(String contentData) {
		this.contentData = contentData;
	}

	public byte[] getFileData() {
		return fileData;
	}

	public void setFileData(byte[] fileData) {
		this.fileData = fileData;
	}

	public String getAuth() {
		return auth;
	}

	public void setAuth(String auth) {
		this.auth = auth;
	}

	public String getRegistrationId() {
		return registrationId;
	}

	public void setRegistrationId(String registrationId) {
		this.registrationId = registrationId;
	}
}

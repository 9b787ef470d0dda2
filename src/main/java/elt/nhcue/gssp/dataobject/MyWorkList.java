package elt.nhcue.gssp.dataobject;

import java.io.Serializable;

/**
 * One row of a team's work list: its number, the user it is assigned to, the mission, and
 * whether it is done ("true" or "false").
 */
public class MyWorkList implements Serializable {
	private static final long serialVersionUID = 1L;
	private int workNum;
	private String userId;
	private String missionName;
	private String isDone;

	public MyWorkList(int workNum, String userId, String missionName, String isDone) {
		this.workNum = workNum;
		this.userId = userId;
		this.missionName = missionName;
		this.isDone = isDone;
	}

	public int getWorkNum() {
		return workNum;
	}

	public String getUserId() {
		return userId;
	}

	public String getMissionName() {
		return missionName;
	}

	public String getIsDone() {
		return isDone;
	}
}

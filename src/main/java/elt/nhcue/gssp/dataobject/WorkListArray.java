/*
 * Holds a fixed-size array of MyWorkList entries, sized at construction and filled by callers,
 * plus an optional code string. It is Serializable so it can be read from an object stream as a
 * reply.
 */
package elt.nhcue.gssp.dataobject;

import java.io.Serializable;

public class WorkListArray implements Serializable {
	public MyWorkList[] workList;
	private String codeNum;
	
	public WorkListArray(int ArraySize) {
		workList = new MyWorkList[ArraySize];
	}
	
	public WorkListArray(String codeNum, int ArraySize) {
		this.codeNum = codeNum;
		workList = new MyWorkList[ArraySize];
	}
	
	public String getCodeNum() {
		return codeNum;
	}
	
	public void setCodeNum(String codeNum) {
		this.codeNum = codeNum;
	}
}

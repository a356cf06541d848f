/*
 * Holds one dex entry read from a plugin config: its name, file path, main entry, priority and
 * list of entries. It is also a comparator that orders dex records from highest to lowest
 * priority.
 */
package com.veltevio.sdk.plugin.model;

import java.util.ArrayList;
import java.util.Comparator;

public class GPSDKDexInfo implements Comparator<GPSDKDexInfo>{
	private String mDexName;
	private String mDexPath;
	private String mEntry;
	private int mPriority;
	private ArrayList<String> mEntrys;
	
	public String getEntry() {
		return mEntry;
	}
	public void setEntry(String mEntry) {
		this.mEntry = mEntry;
	}
	public String getDexName() {
		return mDexName;
	}
	public void setDexName(String mDexName) {
		this.mDexName = mDexName;
	}
	public String getDexPath() {
		return mDexPath;
	}
	public void setDexPath(String mDexPath) {
		this.mDexPath = mDexPath;
	}
	public ArrayList<String> getEntrys() {
		return mEntrys;
	}
	public void setEntrys(ArrayList<String> mEntrys) {
		this.mEntrys = mEntrys;
	}
	public int getPriority() {
		return mPriority;
	}
	public void setPriority(int mPriority) {
		this.mPriority = mPriority;
	}
	
	@Override
	public int compare(GPSDKDexInfo lhs,GPSDKDexInfo rhs) {
		// Sorts in descending order: with priorities 5 and 2 this returns -1, so the 5 comes
		// first, and equal priorities return 0.
		return (lhs.getPriority() > rhs.getPriority() )? -1:(lhs.getPriority() < rhs.getPriority() )?1:0;
		
	}
	
	
}

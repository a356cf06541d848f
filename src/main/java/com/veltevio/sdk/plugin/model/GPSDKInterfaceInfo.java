/*
 * Tracks one readiness flag per SDK call, and every flag starts false. Callers set flags one at a
 * time, or all at once with setAllFinish, and isAllInterfaceReady reports whether every tracked
 * call is ready. The float flag is handled on its own: setAllFinish does not change it and
 * isAllInterfaceReady does not read it.
 */
package com.veltevio.sdk.plugin.model;

public class GPSDKInterfaceInfo {
	/**
	 * Because every flag starts false, a new instance reports nothing ready until setters run.
	 */
	private boolean isInitReady = false;
	private boolean isGetVersionReady = false;
	private boolean isSetLogOpenReady = false;
	private boolean isLoginReady = false;
	private boolean isBuyReady = false;
	private boolean isGetLoginTokenReady = false;
	private boolean isGetLoginUinReady = false;
	private boolean isGetAccountNameReady = false;
	private boolean isExitReady = false;
	private boolean isIsLoginReady = false;
	private boolean isLogoutReady = false;
	private boolean isUploadPlayerInfoReady = false;
	/**
	 * This is the only flag left out of both the bulk setter and the combined check, so it is read
	 * only through isFloatReady.
	 */
	private boolean isFloatReady = false;

	public boolean isFloatReady() {
		return isFloatReady;
	}

	public void setIsFloatReady(boolean isFloatReady) {
		this.isFloatReady = isFloatReady;
	}

	public boolean isUploadPlayerInfoReady() {
		return isUploadPlayerInfoReady;
	}

	public void setUploadPlayerInfoReady(boolean uploadPlayerInfoReady) {
		isUploadPlayerInfoReady = uploadPlayerInfoReady;
	}

	public boolean isLogoutReady() {
		return isLogoutReady;
	}

	public void setIsLogoutReady(boolean isLogoutReady) {
		this.isLogoutReady = isLogoutReady;
	}

	public boolean isIsLoginReady() {
		return isIsLoginReady;
	}

	public void setIsIsLoginReady(boolean isIsLoginReady) {
		this.isIsLoginReady = isIsLoginReady;
	}

	public boolean isInitReady() {
		return isInitReady;
	}
	public void setIsInitReady(boolean isInitReady) {
		this.isInitReady = isInitReady;
	}
	public boolean isGetVersionReady() {
		return isGetVersionReady;
	}
	public void setIsGetVersionReady(boolean isGetVersionReady) {
		this.isGetVersionReady = isGetVersionReady;
	}
	public boolean isSetLogOpenReady() {
		return isSetLogOpenReady;
	}
	public void setIsSetLogOpenReady(boolean isSetLogOpenReady) {
		this.isSetLogOpenReady = isSetLogOpenReady;
	}
	public boolean isLoginReady() {
		return isLoginReady;
	}
	public void setIsLoginReady(boolean isLoginReady) {
		this.isLoginReady = isLoginReady;
	}
	public boolean isBuyReady() {
		return isBuyReady;
	}
	public void setIsBuyReady(boolean isBuyReady) {
		this.isBuyReady = isBuyReady;
	}
	public boolean isGetLoginTokenReady() {
		return isGetLoginTokenReady;
	}
	public void setIsGetLoginTokenReady(boolean isGetLoginTokenReady) {
		this.isGetLoginTokenReady = isGetLoginTokenReady;
	}
	public boolean isGetLoginUinReady() {
		return isGetLoginUinReady;
	}
	public void setIsGetLoginUinReady(boolean isGetLoginUinReady) {
		this.isGetLoginUinReady = isGetLoginUinReady;
	}
	public boolean isGetAccountNameReady() {
		return isGetAccountNameReady;
	}
	public void setIsGetAccountNameReady(boolean isGetAccountNameReady) {
		this.isGetAccountNameReady = isGetAccountNameReady;
	}
	public boolean isExitReady() {
		return isExitReady;
	}
	public void setIsExitReady(boolean isExitReady) {
		this.isExitReady = isExitReady;
	}
	
	
	/**
	 * Sets twelve of the thirteen flags to true and leaves isFloatReady as it was, so
	 * isAllInterfaceReady returns true right after this call.
	 */
	public void setAllFinish()
	{
		 isInitReady = true;
		 isGetVersionReady = true;
		 isSetLogOpenReady = true;
		 isLoginReady = true;
		 isBuyReady = true;
		 isGetLoginTokenReady = true;
		 isGetLoginUinReady = true;
		 isGetAccountNameReady = true;
		 isExitReady = true;
		 isIsLoginReady = true;
		 isLogoutReady = true;
		 isUploadPlayerInfoReady = true;
	}
	
	/**
	 * True only when all twelve flags that setAllFinish sets are true; one false flag, such as
	 * logout not yet set, makes it false, and the float flag has no effect.
	 */
	public boolean isAllInterfaceReady()
	{
		return isInitReady &&
			 isGetVersionReady&&
		 isSetLogOpenReady&&
		 isLoginReady&&
		 isBuyReady&&
		 isGetLoginTokenReady&&
		 isExitReady&&
		 isIsLoginReady&&
		 isLogoutReady&&
		 isGetLoginUinReady&&
		 isGetAccountNameReady&&
		 isUploadPlayerInfoReady;
	}
}

package com.misarel.acsdk.api;

/**
 * What ProcessMonitorService asks about running third-party apps.
 */
public interface NewProcessCaller {
	/** Checks an app seen running for the first time; true when it was found cheating. */
	Boolean findNewProcess(String pkg);

	/** Reports an app found cheating earlier that is still running. */
	void isVirus(String pkg);
}

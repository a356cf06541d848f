package com.veltevio.sdk.access;

/**
 * The game's player and role that the channel is told of.
 */
public class GPSDKPlayerInfo {
	public String mPlayerId;
	public String mPlayerNickName;
	public String mServerId;
	/**
	 * The level is kept as text, like the ids, and nothing here parses it.
	 */
	public String mGameLevel;
}

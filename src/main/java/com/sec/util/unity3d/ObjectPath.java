package com.sec.util.unity3d;

/**
 * One object of a Unity serialized file: where its data starts in the file and how long it is.
 */
public class ObjectPath {
	/**
	 * Package-private: read directly within this package, while length has a getter.
	 */
	final long offset;
	private final long length;

	ObjectPath(long offset, long length) {
		this.offset = offset;
		this.length = length;
	}

	public long getLength() {
		return length;
	}
}

/*
 * Reads little-endian values by reversing DataInputStream's big-endian ones.
 */
package com.sec.util.axml;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Little-endian reads that take exactly the bytes they return from the stream.
 */
public class LEDataInputStream {
	private final DataInputStream in;

	public LEDataInputStream(InputStream in) {
		this.in = new DataInputStream(in);
	}

	public int readInt() throws IOException {
		// Bytes 01 00 00 00 read as 0x01000000; reversing gives 1.
		return Integer.reverseBytes(in.readInt());
	}

	public int readUnsignedShort() throws IOException {
		return Short.reverseBytes(in.readShort()) & 0xffff;
	}

	public void readFully(byte[] bytes) throws IOException {
		in.readFully(bytes);
	}

	public void skipBytes(int count) throws IOException {
		// Reads the full count or throws EOFException, unlike DataInputStream.skipBytes; a
		// negative count throws NegativeArraySizeException.
		in.readFully(new byte[count]);
	}
}

/*
 * Wraps an LEDataInputStream and exposes only its little-endian readInt.
 */
package com.sec.util.axml;

import java.io.IOException;

public class ExtDataInput {
	private final LEDataInputStream in;

	public ExtDataInput(LEDataInputStream in) {
		this.in = in;
	}

	public int readInt() throws IOException {
		return in.readInt();
	}
}

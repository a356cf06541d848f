package com.sec.util.hash;

import java.util.BitSet;

import net.openhft.hashing.LongHashFunction;

/**
 * 64-bit CityHash64 (version 1.1) hashes as BitSets.
 */
public class CityHash {
	public static BitSet hash64(byte[] data) {
		// Bit i of the BitSet is bit i of the hash, least significant first.
		return BitSet.valueOf(new long[] {LongHashFunction.city_1_1().hashBytes(data)});
	}
}

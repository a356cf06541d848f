/*
 * Walks resources.arsc chunk by chunk. The first string pool seen becomes the value strings, a
 * package chunk only sets the package id, and each type chunk's simple entries become values keyed
 * by 0xPPTTEEEE ids. Package sub-chunks are met as siblings in the same loop, and
 * AXmlResourceParser reuses readStringPool and valueOf.
 */
package com.sec.util.axml;

import java.io.ByteArrayInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * Decodes resources.arsc into resource id -> value (the first configuration's value of each
 * simple entry).
 */
public class ARSCDecoder {
	/**
	 * Chunk type codes sit in the low 16 bits of a chunk's first int; the others are Res_value
	 * data types.
	 */
	static final int RES_STRING_POOL = 0x0001;
	private static final int RES_TABLE = 0x0002;
	private static final int RES_TABLE_PACKAGE = 0x0200;
	private static final int RES_TABLE_TYPE = 0x0201;
	private static final int TYPE_REFERENCE = 0x01;
	private static final int TYPE_ATTRIBUTE = 0x02;
	private static final int TYPE_STRING = 0x03;
	private static final int TYPE_FLOAT = 0x04;
	private static final int TYPE_INT_DEC = 0x10;
	private static final int TYPE_INT_BOOLEAN = 0x12;
	private static final int TYPE_FIRST_COLOR = 0x1c;
	private static final int TYPE_LAST_COLOR = 0x1f;

	public static Map<Integer, ResContent> decode(InputStream resourceStream) throws IOException {
		LEDataInputStream in = new LEDataInputStream(resourceStream);
		Map<Integer, ResContent> contents = new HashMap<Integer, ResContent>();
		int header = in.readInt();
		if ((header & 0xffff) != RES_TABLE) {
			throw new IOException("not a resource table");
		}
		in.skipBytes(8); // size, package count
		String[] values = null;
		int packageId = 0;
		while (true) {
			int type;
			try {
				type = in.readInt();
			} catch (EOFException e) {
				// Only end of stream between chunks ends normally; a truncated chunk throws
				// EOFException.
				return contents;
			}
			int headerSize = type >>> 16;
			type &= 0xffff;
			int size = in.readInt();
			// Later pools, such as the package's type and key name pools, fall to the skip branch.
			if (type == RES_STRING_POOL && values == null) {
				values = readStringPool(in, size);
			} else if (type == RES_TABLE_PACKAGE) {
				packageId = in.readInt();
				// Twelve header bytes are already read: type, header size, size and id.
				in.skipBytes(headerSize - 12); // the package header; its chunks follow
			} else if (type == RES_TABLE_TYPE) {
				// The chunk is copied out so readType can stop early without losing alignment with
				// the next chunk.
				byte[] chunk = new byte[size - 8];
				in.readFully(chunk);
				readType(new LEDataInputStream(new ByteArrayInputStream(chunk)), headerSize, packageId,
						values, contents);
			} else {
				in.skipBytes(size - 8);
			}
		}
	}

	private static void readType(LEDataInputStream in, int headerSize, int packageId, String[] values,
			Map<Integer, ResContent> contents) throws IOException {
		int typeId = in.readInt() & 0xff;
		int entryCount = in.readInt();
		int entriesStart = in.readInt();
		in.skipBytes(headerSize - 20); // the configuration
		int[] offsets = new int[entryCount];
		for (int i = 0; i < entryCount; i++) {
			offsets[i] = in.readInt();
		}
		// Positions count from the chunk's start, 8 bytes before this copy, as entriesStart does.
		int position = headerSize + entryCount * 4;
		in.skipBytes(entriesStart - position);
		position = entriesStart;
		for (int i = 0; i < entryCount; i++) {
			if (offsets[i] == -1) {
				continue;
			}
			// Offsets must rise, since a backward skip would be negative.
			in.skipBytes(entriesStart + offsets[i] - position);
			int flags = in.readInt() >>> 16; // size, flags
			in.readInt(); // key
			position = entriesStart + offsets[i] + 8;
			if ((flags & 1) != 0) {
				continue; // a complex (bag) entry
			}
			// The type byte is the last of four little-endian bytes, so it lands on top.
			int dataType = in.readInt() >>> 24; // after the value's size and res0
			int data = in.readInt();
			position += 8;
			// Package 0x7f, type 2, entry 5 gives 0x7f020005.
			int id = (packageId << 24) | (typeId << 16) | i;
			// The first type chunk holding an id wins; later configurations of it are ignored.
			if (!contents.containsKey(id)) {
				contents.put(id, new ResContent(valueOf(dataType, data, values, contents)));
			}
		}
	}

	/** Reads a string pool chunk after its type and size. */
	static String[] readStringPool(LEDataInputStream in, int size) throws IOException {
		int count = in.readInt();
		int styleCount = in.readInt();
		boolean utf8 = (in.readInt() & 0x100) != 0;
		int stringsStart = in.readInt();
		in.readInt(); // styles start
		int[] offsets = new int[count];
		for (int i = 0; i < count; i++) {
			offsets[i] = in.readInt();
		}
		in.skipBytes(styleCount * 4);
		byte[] data = new byte[size - 28 - count * 4 - styleCount * 4];
		in.readFully(data);
		int base = stringsStart - 28 - count * 4 - styleCount * 4;
		String[] strings = new String[count];
		for (int i = 0; i < count; i++) {
			int at = base + offsets[i];
			if (utf8) {
				// Each UTF-8 string starts with its character count, then its byte count, each one
				// or two bytes with the high bit marking two.
				at += (data[at] & 0x80) != 0 ? 2 : 1; // length in characters
				int length = data[at] & 0xff;
				if ((length & 0x80) != 0) {
					// Bytes 81 05 give (0x01 << 8) | 0x05 = 261 bytes.
					length = ((length & 0x7f) << 8) | (data[++at] & 0xff);
				}
				strings[i] = new String(data, at + 1, length, StandardCharsets.UTF_8);
			} else {
				int length = (data[at] & 0xff) | ((data[at + 1] & 0xff) << 8);
				if ((length & 0x8000) != 0) {
					// A high bit widens the length to two 16-bit words, skipped together by the
					// extra at += 2.
					length = ((length & 0x7fff) << 16) | (data[at + 2] & 0xff) | ((data[at + 3] & 0xff) << 8);
					at += 2;
				}
				strings[i] = new String(data, at + 2, length * 2, StandardCharsets.UTF_16LE);
			}
		}
		return strings;
	}

	/** A value as text: strings and references resolved, numbers written out. */
	static String valueOf(int dataType, int data, String[] strings, Map<Integer, ResContent> resources) {
		if (dataType == TYPE_STRING && strings != null && data >= 0 && data < strings.length) {
			return strings[data];
		} else if (dataType == TYPE_REFERENCE || dataType == TYPE_ATTRIBUTE) {
			// Only ids decoded earlier resolve, so a reference into a later chunk stays as
			// @7f020005 text.
			ResContent content = resources.get(data);
			return content != null ? content.value : String.format("@%08x", data);
		} else if (dataType == TYPE_INT_DEC) {
			return String.valueOf(data);
		} else if (dataType == TYPE_INT_BOOLEAN) {
			return String.valueOf(data != 0);
		} else if (dataType == TYPE_FLOAT) {
			// The bits are reinterpreted, so 0x3f800000 gives 1.0.
			return String.valueOf(Float.intBitsToFloat(data));
		} else if (dataType >= TYPE_FIRST_COLOR && dataType <= TYPE_LAST_COLOR) {
			return String.format("#%08x", data);
		}
		// Dimensions, fractions, hex ints and strings with a bad index fall through as raw hex.
		return String.format("0x%08x", data);
	}
}

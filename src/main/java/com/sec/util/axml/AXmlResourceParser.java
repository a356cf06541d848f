package com.sec.util.axml;

import com.sec.util.hash.Md5Hash;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.List;
import java.util.Map;

/**
 * Decodes the rest of a binary XML file (after its first 4 bytes) into one text line per element,
 * {@code <name attr="value" ...>}, with resource references resolved, and hashes each line.
 */
public class AXmlResourceParser {
	private static final int RES_XML_START_ELEMENT = 0x0102;
	private final LEDataInputStream in;
	private final Map<Integer, ResContent> resources;

	public AXmlResourceParser(InputStream stream, Map<Integer, ResContent> resources) {
		this.in = new LEDataInputStream(stream);
		this.resources = resources;
	}

	public List<BitSet> parse() throws IOException {
		List<BitSet> hashes = new ArrayList<BitSet>();
		// One 128-bit MD5 is produced per element line, in document order.
		for (String line : lines()) {
			hashes.add(Md5Hash.hash128(line));
		}
		return hashes;
	}

	List<String> lines() throws IOException {
		List<String> lines = new ArrayList<String>();
		// This is empty until a pool arrives, so an element before any pool throws.
		String[] strings = new String[0];
		in.readInt(); // file size
		while (true) {
			int type;
			try {
				// Only the type is kept; the header size is dropped.
				type = in.readInt() & 0xffff;
			} catch (EOFException e) {
				return lines;
			}
			int size = in.readInt();
			if (type == ARSCDecoder.RES_STRING_POOL) {
				// A later pool replaces the earlier one.
				strings = ARSCDecoder.readStringPool(in, size);
			} else if (type == RES_XML_START_ELEMENT) {
				in.skipBytes(12); // line, comment, namespace
				StringBuilder line = new StringBuilder("<").append(strings[in.readInt()]);
				// Attribute start and size are two 16-bit values in one int.
				in.readInt(); // attribute start and size
				int count = in.readUnsignedShort();
				in.skipBytes(6); // id, class and style indexes
				for (int i = 0; i < count; i++) {
					// Each attribute is 20 bytes: namespace, name, raw value and a typed value.
					in.readInt(); // namespace
					String name = strings[in.readInt()];
					in.readInt(); // raw value
					int dataType = in.readInt() >>> 24;
					String value = ARSCDecoder.valueOf(dataType, in.readInt(), strings, resources);
					line.append(' ').append(name).append("=\"").append(value).append('"');
				}
				lines.add(line.append('>').toString());
			} else {
				in.skipBytes(size - 8);
			}
		}
	}
}

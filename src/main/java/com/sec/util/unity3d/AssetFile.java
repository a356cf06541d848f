package com.sec.util.unity3d;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * A Unity serialized file (format version 9) from an APK, whole or as its .splitN parts: its
 * object table, and the objects' data in file order.
 */
public class AssetFile {
	private static final int VERSION = 9;
	private final byte[] data;
	private final List<ObjectPath> paths = new ArrayList<ObjectPath>();

	public AssetFile(ZipFile zip, ZipEntry entry) throws IOException {
		this(zip, Collections.singletonList(entry));
	}

	public AssetFile(ZipFile zip, List<ZipEntry> parts) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Parts are joined in list order, so the caller passes .split0, .split1 and so on in that
		// order.
		for (ZipEntry part : parts) {
			InputStream in = zip.getInputStream(part);
			byte[] buffer = new byte[8192];
			int len;
			while ((len = in.read(buffer)) != -1) {
				out.write(buffer, 0, len);
			}
			in.close();
		}
		data = out.toByteArray();
	}

	/** Reads the header and the object table. */
	public void load() throws IOException {
		try {
			// A new ByteBuffer is big-endian, like the header.
			ByteBuffer buffer = ByteBuffer.wrap(data); // the header is big-endian
			buffer.getInt(); // metadata size
			buffer.getInt(); // file size
			int version = buffer.getInt();
			if (version != VERSION) {
				throw new IOException("Unity serialized file version " + version + " is not read");
			}
			// Read unsigned, so an offset above 2 GiB stays positive.
			long dataOffset = buffer.getInt() & 0xffffffffL;
			// Byte 16 is the endian flag; 0 means the metadata is little-endian.
			buffer.order(buffer.get() == 0 ? ByteOrder.LITTLE_ENDIAN : ByteOrder.BIG_ENDIAN);
			// This skips the three bytes after the flag. Metadata starts at 20.
			buffer.position(20);
			readString(buffer); // Unity version
			buffer.getInt(); // target platform
			int typeCount = buffer.getInt();
			for (int i = 0; i < typeCount; i++) {
				buffer.getInt(); // class id
				skipTypeTree(buffer);
			}
			// A non-zero flag means 8-byte object ids.
			boolean bigIds = buffer.getInt() != 0;
			int objectCount = buffer.getInt();
			// load can run again; the table is rebuilt, not appended.
			paths.clear();
			for (int i = 0; i < objectCount; i++) {
				if (bigIds) {
					buffer.getLong();
				} else {
					buffer.getInt();
				}
				long start = buffer.getInt() & 0xffffffffL;
				long size = buffer.getInt() & 0xffffffffL;
				buffer.getInt(); // type id
				buffer.getInt(); // class id, destroyed flag
				// start counts from dataOffset, so the sum is a position in data.
				paths.add(new ObjectPath(dataOffset + start, size));
			}
			// Sorting by offset makes getInputStream return the objects in file order.
			Collections.sort(paths, new Comparator<ObjectPath>() {
				@Override
				public int compare(ObjectPath a, ObjectPath b) {
					return Long.compare(a.offset, b.offset);
				}
			});
		} catch (BufferUnderflowException e) {
			// A table running past the end surfaces as an IOException.
			throw new IOException("truncated Unity serialized file");
		}
	}

	private static void readString(ByteBuffer buffer) {
		// Skips a NUL-terminated string.
		while (buffer.get() != 0) {
		}
	}

	private static void skipTypeTree(ByteBuffer buffer) {
		readString(buffer); // type
		readString(buffer); // name
		// Skips 20 bytes of fixed node fields.
		buffer.position(buffer.position() + 20); // size, index, array flag, version, meta flags
		int children = buffer.getInt();
		for (int i = 0; i < children; i++) {
			skipTypeTree(buffer);
		}
	}

	/** Each object in file order, as load() found it. */
	public List<ObjectPath> getPaths() {
		return paths;
	}

	/** The objects' data one after another, in the order of getPaths(). */
	public InputStream getInputStream() throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (ObjectPath path : paths) {
			// This check runs before the int casts. One object past the end fails the whole
			// stream.
			if (path.offset + path.getLength() > data.length) {
				throw new IOException("object data past the end of the file");
			}
			out.write(data, (int) path.offset, (int) path.getLength());
		}
		return new ByteArrayInputStream(out.toByteArray());
	}
}

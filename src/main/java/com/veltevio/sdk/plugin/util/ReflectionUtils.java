package com.veltevio.sdk.plugin.util;

import java.lang.reflect.Field;

/**
 * Reads and writes fields by name, private ones of superclasses too; a dotted name such as
 * "mBase.mPackageInfo" follows each field in turn.
 */
public class ReflectionUtils {
	public static Object getFieldValue(Object obj, String path, boolean accessible) throws Exception {
		// Each step searches the runtime class of the current value, so a null value partway along
		// the path throws.
		for (String name : path.split("\\.")) {
			Field field = findField(obj.getClass(), name);
			// With accessible false, private fields cannot be read.
			field.setAccessible(accessible);
			obj = field.get(obj);
		}
		return obj;
	}

	public static void setFieldValue(Object obj, String path, Object value, boolean accessible) throws Exception {
		// For "a.b.c" the object at "a.b" is read first and field c is set on it; with no dot,
		// last is -1 and the whole path is the name.
		int last = path.lastIndexOf('.');
		if (last >= 0) {
			obj = getFieldValue(obj, path.substring(0, last), accessible);
		}
		Field field = findField(obj.getClass(), path.substring(last + 1));
		field.setAccessible(accessible);
		field.set(obj, value);
	}

	private static Field findField(Class<?> type, String name) throws NoSuchFieldException {
		// The nearest declaration wins when a superclass declares a field of the same name.
		for (Class<?> c = type; c != null; c = c.getSuperclass()) {
			try {
				return c.getDeclaredField(name);
			} catch (NoSuchFieldException e) {
				// look in the superclass
			}
		}
		throw new NoSuchFieldException(type.getName() + "." + name);
	}
}

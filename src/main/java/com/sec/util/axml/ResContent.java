package com.sec.util.axml;

/**
 * A resource's decoded value: a string's text, a file resource's path, or a number as text.
 */
public class ResContent {
	/**
	 * An unresolved reference holds its @-prefixed id text.
	 */
	public final String value;

	public ResContent(String value) {
		this.value = value;
	}
}
